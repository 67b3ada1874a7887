package de.rendavia.mticket.view.draggablelistview;

/**
 * Notified once a reorder session ends.
 */
public interface DraggableListViewReorderListener {

    /**
     * Called when the user is finished with reordering the elements.
     */
    public void onReorderFinished();
}
