package de.rendavia.mticket.view.draggablelistview;

import android.view.View;

/**
 * Receives drop and hover events from a draggable list.
 */
public interface DraggableListViewActionListener {
    /**
     * Called whenever a view is put down after dragging it
     * @param targetView The action view the dragged item was dropped on
     * @param position The list position of the item that was dropped
     */
    public void onDropped(View targetView, int position);

    /**
     * Called when the view being dragged starts or stops hovering over another view
     * @param hoveredOver The view that is being hovered over
     * @param nowHovering True if the view started hovering, False if it stopped hovering.
     */
    public void onTouchHoverChanged(View hoveredOver, boolean nowHovering);
}
