/*
 * Shows the saved favorites in a draggable list where the user can open, reorder, rename or delete
 * them. Loading, deletion, renaming and order updates each run in their own background task, and a
 * new request cancels the previous task of the same kind. The list is loaded when the view is
 * created and is handed to both the adapter and the list view; edits go to mFavorites and are
 * followed by notifyDataSetChanged. Clicking an external favorite opens its external product
 * screen directly, while other favorites first load their product from the database and continue
 * in onProductLoaded.
 */
package de.rendavia.mticket.buyticket.productlist;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import de.rendavia.mticket.BaseCartFragment;
import de.rendavia.mticket.buyticket.dashboard.GetProductByIdentifierDbTask;
import de.rendavia.mticket.buyticket.product.ExternalProductFragment;
import de.rendavia.mticket.buyticket.product.ProductClickedHandler;
import de.rendavia.mticket.common.LogCat;
import de.rendavia.mticket.helper.EosViewUtils;
import de.rendavia.mticket.model.product.BaseFavorite;
import de.rendavia.mticket.model.product.BaseProduct;
import de.rendavia.mticket.model.ticket.action.TicketActionExternal;
import de.rendavia.mticket.tracking.Tracking;
import de.rendavia.mticket.view.draggablelistview.DraggableListView;
import de.rendavia.mticket.view.draggablelistview.DraggableListViewActionListener;
import de.rendavia.mticket.view.draggablelistview.DraggableListViewReorderListener;
import de.tickeos.mobile.android.R;

import java.util.ArrayList;

/**
 * Shows a list of favorite products.
 * Allows the user to select a favorite by clicking it or modify a favorites list order or name.
 *
 * @see de.rendavia.mticket.view.draggablelistview.DraggableArrayAdapter
 */
public class FavoriteListFragment extends BaseCartFragment
        implements AdapterView.OnItemClickListener, FavoriteListLoadedCallback,
        DraggableListViewActionListener, DraggableListViewReorderListener,
        GetProductByIdentifierDbTask.GetPoductByIdentifierCallback {

    public static final String TAG = "FavoriteListFragment";

    /**
     * One handle per task kind, kept so that a newer request can cancel an older one that is still
     * pending.
     */
    private AsyncTask<?, ?, ?> mFavoriteListDBTask;
    private AsyncTask<BaseFavorite, ?, ?> mFavoriteDeleteDBTask;
    private AsyncTask<BaseFavorite, ?, ?> mFavoriteRenameDBTask;
    private AsyncTask<ArrayList<BaseFavorite>, ?, ?> mFavoriteListUpdateDBTask;
    private AsyncTask<Void, Void, BaseProduct> mGetProductByIdentifierDbTask;

    /**
     * Current favorites in display order. It is null until the first load completes, so delete and
     * rename expect a loaded list.
     */
    private ArrayList<BaseFavorite> mFavorites;
    private DraggableListView<BaseFavorite> mListView;
    private ViewGroup mListViewActions;
    private FavoriteListAdapter mListAdapter;
    /**
     * Favorite whose product is being loaded; it is passed on together with the product when the
     * load returns.
     */
    private BaseFavorite mSelectedFavorite;

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.favoritetlist, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        RelativeLayout rootView = (RelativeLayout) inflater.inflate(R.layout.fragment_favoritelist,
                container, false);

        // Listview initializing
        mListView = rootView.findViewById(R.id.tickeos_favorite_listview);
        // The empty view is shown while the list has no items, including before the load finishes.
        mListView.setEmptyView(rootView.findViewById(R.id.tickeos_empty_view));

        // Listview actions
        mListViewActions = rootView.findViewById(R.id.tickeos_listview_actions);

        // Loading starts here, and the list is filled asynchronously once onFavoriteListLoaded
        // runs; the adapter and listeners are set only at that point.
        loadFavoritesFromDB();

        return rootView;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        BaseFavorite favoriteClicked = mListAdapter.getItem(position);
        // External favorites carry their own ticket action and open the external screen without a
        // database lookup. The cast expects such a favorite's action to be an external one.
        if (favoriteClicked.getProductIdentifier().isExternalProduct()) {
            ExternalProductFragment externalProductFragment = new ExternalProductFragment();
            externalProductFragment.setTicketAction((TicketActionExternal) favoriteClicked.getTicketAction());
            getEosFragmentManager().performFragmentTransaction(externalProductFragment, "ExternalProductFragment");
        } else {
            loadProductByBaseFavorite(mListAdapter.getItem(position));
        }
    }

    private void loadProductByBaseFavorite(BaseFavorite item) {
        // Cancels a lookup still pending from an earlier click before starting the one for this
        // favorite.
        if (mGetProductByIdentifierDbTask != null) {
            mGetProductByIdentifierDbTask.cancel(true);
        }
        // Stored before execute so that onProductLoaded can pair the product with the favorite
        // that was clicked.
        mSelectedFavorite = item;
        mGetProductByIdentifierDbTask = new GetProductByIdentifierDbTask(this, getContext(), mSelectedFavorite.getProductIdentifier());
        mGetProductByIdentifierDbTask.execute();
    }

    @Override
    public void onProductLoaded(BaseProduct product) {
        // A null product leaves the screen unchanged.
        if (product != null) {
            gotoProductFragment(product, mSelectedFavorite);
        }
    }

    @Override
    public void onFavoriteListLoaded(@NonNull ArrayList<BaseFavorite> favorites) {
        Context context = getContext();
        // The fragment may be detached when the task finishes, which leaves no context to build
        // the adapter with, so the result is dropped.
        if (context == null) {
            return;
        }
        mFavorites = favorites;

        // Listview initializing
        mListAdapter = new FavoriteListAdapter(context, mFavorites);
        // The adapter, click listener, item list, action area and reorder listener are set
        // together each time a list arrives, so a reload replaces all of them.
        mListView.setAdapter(mListAdapter);
        mListView.setOnItemClickListener(this);
        mListView.setListItems(mFavorites);
        mListView.setListViewActionsView(mListViewActions, this);
        mListView.setReorderListener(this);
    }

    /**
     * Load all favorites from the database.
     */
    private void loadFavoritesFromDB() {
        if (mFavoriteListDBTask != null) {
            mFavoriteListDBTask.cancel(true);
        }

        // The application context is passed so that the task does not hold the fragment's
        // activity; with no context, nothing is loaded.
        if (getContext() != null) {
            mFavoriteListDBTask = new FavoriteListDBTask(this, getContext().getApplicationContext())
                    .execute();
        }
    }

    /**
     * Delete one favorite from the database
     */
    private void deleteFavoriteFromDB(BaseFavorite favorite) {
        if (mFavoriteDeleteDBTask != null) {
            mFavoriteDeleteDBTask.cancel(true);
        }

        if (getContext() != null) {
            mFavoriteDeleteDBTask = new FavoriteDeleteDBTask(getContext().getApplicationContext())
                    .execute(favorite);
        }
    }

    /**
     * Updates one favorite the database
     */
    private void renameFavoriteFromDB(BaseFavorite favorite) {
        if (mFavoriteRenameDBTask != null) {
            mFavoriteRenameDBTask.cancel(true);
        }

        if (getContext() != null) {
            mFavoriteRenameDBTask = new FavoriteRenameDBTask(getContext().getApplicationContext())
                    .execute(favorite);
        }
    }

    /**
     * Update the order of all favorites in the database
     */
    private void updateFavoriteListFromDB(ArrayList<BaseFavorite> favorites) {
        if (mFavoriteListUpdateDBTask != null) {
            mFavoriteListUpdateDBTask.cancel(true);
        }

        if (getContext() != null) {
            mFavoriteListUpdateDBTask = new FavoriteListUpdateDBTask(getContext().getApplicationContext())
                    .execute(favorites);
        }
    }

    /**
     * Removes with the specified position in the favorite list from the database.
     * <p>
     * The user will get asked for confirmation.
     * <p>
     * The listview and its adapter will get updated, too.
     */
    private void deleteFavorite(final int position) {
        // Out-of-range positions from the drop handler are ignored, as is a null entry.
        if (position < 0 || position >= mFavorites.size()) {
            return;
        }

        final BaseFavorite fav = mFavorites.get(position);
        if (fav == null) {
            return;
        }

        final AlertDialog.Builder deleteDialog = new AlertDialog.Builder(getActivity());
        // The confirmation text is formatted with the favorite's current name.
        deleteDialog.setMessage(String.format(
                mActivity.getResources().getString(R.string.fav_prod_delete_confirm),
                fav.getFavoriteName()));

        deleteDialog.setPositiveButton(getActivity().getString(R.string.dialog_set),
                new DialogInterface.OnClickListener() {
                    /**
                     * If the user chooses to delete the favorite, remove it from data sources.
                     */
                    public void onClick(DialogInterface dialog, int which) {
                        // The database delete runs in the background while the in-memory list and
                        // the adapter are updated at once, so the row disappears before the write
                        // completes.
                        deleteFavoriteFromDB(fav);

                        mFavorites.remove(fav);
                        // The adapter rebuilds its hash map after the removal, before it is told
                        // that the data changed.
                        mListAdapter.buildHashMap();
                        mListAdapter.notifyDataSetChanged();
                        // Persists the order of the remaining favorites as the adapter now shows
                        // them.
                        reorderFavorites();
                    }
                }
        );
        // A null listener makes the cancel button simply close the dialog.
        deleteDialog.setNegativeButton(getActivity().getString(R.string.dialog_cancel), null);

        deleteDialog.create().show();
    }

    /**
     * Changes the name with the specified position in the favorite list from the database.
     * <p>
     * The user will get asked for the new name.
     * <p>
     * The listview and its adapter will get updated, too.
     */
    private void renameFavorite(final int itemPosition) {
        if (itemPosition < 0 || itemPosition >= mFavorites.size()) {
            return;
        }
        final BaseFavorite fav = mFavorites.get(itemPosition);
        if (fav == null) {
            return;
        }
        final EditText input = new EditText(getActivity());
        input.setText(fav.getFavoriteName());

        final AlertDialog.Builder renameDialog = new AlertDialog.Builder(getActivity());
        renameDialog.setTitle(getActivity().getString(R.string.fav_prod_rename_title));
        renameDialog.setMessage(getActivity().getString(R.string.fav_prod_rename_text));
        renameDialog.setView(input);

        renameDialog.setPositiveButton(getActivity().getString(R.string.dialog_set),
                new DialogInterface.OnClickListener() {
                    /**
                     * Update the favorite's name in the data sources.
                     */
                    public void onClick(DialogInterface dialog, int which) {
                        // The favorite object is renamed in memory first because the rename task
                        // stores whatever name the object holds; an empty name is accepted.
                        fav.setFavoriteName(input.getText().toString());
                        renameFavoriteFromDB(fav);

                        // Writes the same object back at its position, and the adapter then
                        // redraws the new name.
                        mFavorites.set(itemPosition, fav);
                        mListAdapter.notifyDataSetChanged();
                    }
                }
        );
        renameDialog.setNegativeButton(getActivity().getString(R.string.dialog_cancel), null);

        final Dialog dialog = renameDialog.create();
        // When the input gains focus, the dialog window asks for the soft keyboard to stay
        // visible, so the user can type the new name at once.
        input.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if (b) {
                    dialog.getWindow().setSoftInputMode(
                            WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                }
            }
        });

        dialog.show();
        // Called after show, and moves focus and the cursor into the prefilled name field.
        EosViewUtils.setKeyboardFocusAndCursorToEnd(input);
    }

    @Override
    public void onDropped(View view, int position) {
        if (view == null) {
            return;
        }

        int viewId = view.getId();
        if (viewId == R.id.tickeos_listview_action_delete) {
            deleteFavorite(position);
        } else if (viewId == R.id.tickeos_listview_action_rename) {
            renameFavorite(position);
        } else {
            LogCat.w(TAG, "onDropped: unknown view: " + viewId);
        }
    }

    @Override
    public void onReorderFinished() {
        reorderFavorites();
    }

    /**
     * Updates the data sources to match each favorite's listview position.
     */
    private void reorderFavorites() {
        // Reads the favorites back from the adapter in its current order, so the stored order
        // follows what the user sees. For example, moving the third row to the top stores that
        // favorite first.
        int favsAmount = mListView.getAdapter().getCount();
        ArrayList<BaseFavorite> favs = new ArrayList<>(favsAmount);
        for (int i = 0; i < favsAmount; i++) {
            favs.add(i, (BaseFavorite) mListView.getAdapter().getItem(i));
        }

        updateFavoriteListFromDB(favs);
    }

    private void gotoProductFragment(@NonNull final BaseProduct product, final BaseFavorite favorite) {
        ProductClickedHandler.onProductClicked(product, favorite, null,
                mActivity, null);
    }

    @Override
    protected void setupNavigation() {
        // This screen hides the navigation bar and its divider.
        getNavigationController().hide();
        getNavigationController().hideDivider();
    }

    @Override
    public void onTouchHoverChanged(View dragView, boolean hovered) {
        // Only text views can show the hover state, because their start drawable and text color
        // are the parts that change.
        if (!(dragView instanceof TextView)) {
            LogCat.e(TAG, "updateDragHover: invalid view: " + dragView);
            return;
        }

        TextView tv = (TextView) dragView;
        Drawable[] drawables = tv.getCompoundDrawables();
        // Index 0 of getCompoundDrawables is the left drawable.
        Drawable startDrawable = drawables[0];

        if (startDrawable != null) {
            // Hovering darkens the icon with a gray multiply filter, and leaving clears the
            // filter.
            if (hovered) {
                startDrawable.setColorFilter(Color.GRAY, PorterDuff.Mode.MULTIPLY);
            } else {
                startDrawable.clearColorFilter();
            }
        }

        // Uses the description color normally and the primary text color while hovered.
        int colorId = R.attr.tickeos_text_color_description;
        if (hovered) {
            colorId = android.R.attr.textColorPrimary;
        }
        tv.setTextColor(EosViewUtils.getThemeColor(getActivity(), colorId));

        // Sets the same drawable again as the only compound drawable, with its intrinsic bounds.
        tv.setCompoundDrawablesWithIntrinsicBounds(startDrawable, null, null, null);
    }

    @Override
    public boolean isAuthenticationRequired() {
        // The favorites list can be opened without logging in.
        return false;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Tracks a page view each time the screen resumes. The cast expects the fragment to be
        // attached to an Activity.
        Tracking.getTracker().trackPageEvent((Activity) getContext(),
                getString(R.string.tickeos_tracking_view_favorite_list));
    }

}
