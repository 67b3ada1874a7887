/*
 * Builds the dialogs used to save a product configuration as a named favorite, and runs the
 * background tasks that write favorites to the database. The add dialog collects a name, and its
 * positive button starts SaveFavoriteTask with the name, product identifier, ticket action,
 * summary and the dialog itself. The task checks that the name is unique, stores the favorite, and
 * hands back one of its three result codes through FavoriteSavedCallback once it has dismissed the
 * dialog. The name-exists, error and success builders cover the follow-up messages.
 * UpdateFavoriteTask rewrites an existing favorite with a new cart configuration and summary.
 */
package de.rendavia.mticket.buyticket.product;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;

import de.rendavia.mticket.backend.BackendManager;
import de.rendavia.mticket.common.GraphicUtils;
import de.rendavia.mticket.common.GsonUtils;
import de.rendavia.mticket.common.LogCat;
import de.rendavia.mticket.database.DatabaseProvider;
import de.rendavia.mticket.helper.EosViewUtils;
import de.rendavia.mticket.model.SummaryResult;
import de.rendavia.mticket.model.cartprice.CartProduct;
import de.rendavia.mticket.model.product.BaseFavorite;
import de.rendavia.mticket.model.product.ProductIdentifier;
import de.rendavia.mticket.model.ticket.action.TicketAction;
import de.rendavia.mticket.peer.product.FavoritePeer;
import de.tickeos.mobile.android.R;

import java.lang.ref.WeakReference;

public class FavoriteManager {

    /**
     * Log tag shared by both nested tasks.
     */
    public final static String TAG = "FavoriteManager";
    /**
     * Not instantiable; everything here is reached through static builders and the nested task
     * classes.
     */
    private FavoriteManager() {
    }

    /**
     * Returns the builder, not a shown dialog, so the caller must call show(). The name field is
     * prefilled with pName. The negative button dismisses the dialog and reports
     * onAddToFavoriteAndClose. The positive button starts a save only when the typed name is
     * non-empty.
     */
    public static AlertDialog.Builder buildAddFavoriteDialog(final FavoriteSavedCallback favoriteSavedCallback, final Context context, String pName, final TicketAction ticketAction, final ProductIdentifier pProductIdentifier, final SummaryResult pResult) {

        final AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(context.getString(R.string.fav_prod_save_title));
        builder.setMessage(context.getString(R.string.fav_prod_save_text));

        //set up edit text to view
        final LinearLayout l = new LinearLayout(context);
        final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        );
        // Margins are given in dp and converted to pixels: 20 dp left and right, 0 top, 10 bottom.
        params.setMargins(
                GraphicUtils.convertDipToPix(20, context),
                GraphicUtils.convertDipToPix(0, context),
                GraphicUtils.convertDipToPix(20, context),
                GraphicUtils.convertDipToPix(10, context)
        );
        final EditText inputText = new EditText(context);
        inputText.setLayoutParams(params);
        inputText.setText(pName);
        // While the field is empty an error is set and the bottom margin grows from 10 dp to 50
        // dp, leaving space below the field. As soon as text is present again the margin returns
        // to 10 dp.
        inputText.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s.length() == 0) {
                    inputText.setError(context.getString(R.string.favorite_dialog_not_empty_error));
                    params.setMargins(
                            GraphicUtils.convertDipToPix(20, context),
                            GraphicUtils.convertDipToPix(0, context),
                            GraphicUtils.convertDipToPix(20, context),
                            GraphicUtils.convertDipToPix(50, context)
                    );
                }
                else {
                    params.setMargins(
                            GraphicUtils.convertDipToPix(20, context),
                            GraphicUtils.convertDipToPix(0, context),
                            GraphicUtils.convertDipToPix(20, context),
                            GraphicUtils.convertDipToPix(10, context)
                    );
                }
                // setMargins only mutates the shared params object, so the params are assigned
                // again to make the field pick up the new margin.
                inputText.setLayoutParams(params);
            }
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            @Override
            public void afterTextChanged(Editable s) { }
        });
        l.addView(inputText);
        builder.setView(l);

        // Set up the buttons
        builder.setPositiveButton(context.getString(R.string.dialog_set), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, int which) {
                if (context != null) {
                    String inputName = inputText.getText().toString();
                    // With an empty name no task is started, nothing is saved and no callback is
                    // invoked.
                    if (inputName.length() > 0) {
                        // The argument order must match the casts in
                        // SaveFavoriteTask.doInBackground: String, ProductIdentifier,
                        // TicketAction, SummaryResult, DialogInterface. The dialog is passed along
                        // so the task can dismiss it after saving.
                        new SaveFavoriteTask(favoriteSavedCallback, new WeakReference<>(context)).execute(
                                inputName,
                                pProductIdentifier,
                                ticketAction,
                                pResult,
                                dialog
                        );
                    }
                }
                else {
                    //Close Dialog if Context is unreachable
                    dialog.dismiss();
                    favoriteSavedCallback.onAddToFavoriteAndClose();
                }
            }
        });

        builder.setNegativeButton(context.getString(R.string.dialog_cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                favoriteSavedCallback.onAddToFavoriteAndClose();
            }
        });
        // Back and outside taps cannot close the dialog, so it only closes through its buttons.
        builder.setCancelable(false);

        // This created dialog is referenced only by the focus listener below, which uses its
        // window to keep the soft keyboard visible while the field has focus.
        final Dialog dialog = builder.create();

        inputText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    //noinspection ConstantConditions
                    dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                }
            }
        });

        // Focuses the field with the cursor after the prefilled name.
        EosViewUtils.setKeyboardFocusAndCursorToEnd(inputText);

        return builder;
    }

    /**
     * The positive button rebuilds and shows the add dialog with the same pName and arguments, so
     * the user can choose another name. This dialog has no negative button.
     */
    public static AlertDialog.Builder buildFavoriteNameExistsDialog(final FavoriteSavedCallback favoriteSavedCallback, final Context context, final String pName, final TicketAction ticketAction, final ProductIdentifier pProductIdentifier, final SummaryResult pResult) {
        return new AlertDialog.Builder(context).setTitle(R.string.fav_prod_name_exists_title)
                   .setMessage(context.getString(R.string.fav_prod_name_exists, pName))
                   .setPositiveButton(R.string.dialog_set, new DialogInterface.OnClickListener() {
                       public void onClick(DialogInterface dialog, int id) {
                           buildAddFavoriteDialog(favoriteSavedCallback, context, pName, ticketAction, pProductIdentifier, pResult).show();
                       }
                   });
    }

    /**
     * Message-only dialog with no buttons; the caller shows it.
     */
    public static AlertDialog.Builder buildFavoriteSaveErrorDialog(Context context) {
        return new AlertDialog.Builder(context).setTitle(R.string.fav_prod_name_error_title)
                   .setMessage(context.getString(R.string.fav_prod_name_error));
    }

    /**
     * pMessage is formatted into the success text, and the positive button has no listener, so it
     * only closes the dialog.
     */
    public static AlertDialog.Builder buildFavoriteSavedSuccessfulDialog(Context pContext, String pMessage) {
        return new AlertDialog.Builder(pContext).setTitle(R.string.favorite_dialog_saved_successful_title)
                   .setMessage(pContext.getString(R.string.favorite_dialog_saved_successful_msg, pMessage))
                   .setPositiveButton(R.string.dialog_set, null);
    }

    /**
     * The callback and context come through the constructor, while the favorite data comes through
     * the varargs of execute().
     */
    public static class SaveFavoriteTask extends AsyncTask<Object, Void, Integer> {

        /**
         * Result codes passed to FavoriteSavedCallback.onFavoriteSaved: 0 error, 1 saved, 2 name
         * already taken.
         */
        public static int resultCodeError   = 0;
        public static int resultCodeOk      = 1;
        public static int resultCodeExists  = 2;

        private WeakReference<Context> weakContext;
        private FavoriteSavedCallback favoriteSavedCallback;
        private SummaryResult summaryResult;
        private TicketAction ticketAction;
        private ProductIdentifier productIdentifier;
        private String name;
        /**
         * Kept as a field so onPostExecute, which runs on the main thread, can dismiss the dialog
         * after the background work.
         */
        private DialogInterface dialogInterface;

        SaveFavoriteTask(FavoriteSavedCallback favoriteSavedCallback, WeakReference<Context> weakContext) {
            this.favoriteSavedCallback = favoriteSavedCallback;
            this.weakContext = weakContext;
        }

        @Override
        protected Integer doInBackground(Object... params) {
            // Starts as the error code, so any early return reports an error.
            int result = resultCodeError;
            try {
                name = (String) params[0];
                productIdentifier = (ProductIdentifier) params[1];
                ticketAction = (TicketAction) params[2];
                summaryResult = (SummaryResult) params[3];
                dialogInterface = (DialogInterface) params[4];

            } catch (ClassCastException ex) {
                LogCat.e(TAG, ex.getMessage());
                return result;
            }

            FavoritePeer favoritePeer = new FavoritePeer(DatabaseProvider.getInstance(weakContext.get()));
            // The uniqueness check comes before any write, so a duplicate name returns
            // resultCodeExists and stores nothing.
            if (!favoritePeer.existsFavoriteName(name)) {
                try {
                    BaseFavorite favorite = new BaseFavorite();
                    favorite.setFavoriteName(name);
                    // The favorite is tied to the backend active at save time, and the summary is
                    // stored as Gson JSON.
                    favorite.setBackendKey(BackendManager.getActiveBackend().getKey());
                    favorite.setProductIdentifier(productIdentifier);
                    favorite.setFavoriteJsonFieldSummary(GsonUtils.getGson().toJson(summaryResult));
                    favorite.setTicketAction(ticketAction);
                    favoritePeer.save(favorite);
                    // Change notification is sent only after a successful save, never on the
                    // exists or error paths.
                    FavoritePeer.notifyChanges(weakContext.get());

                    result = resultCodeOk;
                } catch (Exception ex) {
                    LogCat.e(TAG, ex.getMessage());
                    result = resultCodeError;
                }
            } else {
                result = resultCodeExists;
            }
            return result;
        }

        @Override
        protected void onPostExecute(Integer result) {
            // Null when the argument casts failed before index 4.
            if (dialogInterface != null) {
                dialogInterface.dismiss();
            }
            // Called on every outcome, including errors, with one of the three result codes.
            favoriteSavedCallback.onFavoriteSaved(result);
        }
    }

    /**
     * Writes a replacement for an existing favorite on a background thread. There is no callback
     * or result, so callers get no report of success.
     */
    public static class UpdateFavoriteTask extends AsyncTask<Object, Void, Void> {

        private WeakReference<Context> weakContext;
        private SummaryResult summaryResult;
        private CartProduct prodConfig;
        private BaseFavorite favorite;

        UpdateFavoriteTask(WeakReference<Context> weakContext) {
            this.weakContext = weakContext;
        }

        @Override
        protected Void doInBackground(Object... params) {
            try {
                // Expected order is BaseFavorite, SummaryResult, CartProduct.
                favorite = (BaseFavorite) params[0];
                summaryResult = (SummaryResult) params[1];
                prodConfig = (CartProduct) params[2];

                // The new object reuses the old favorite's id, backend key, name and product
                // identifier. Both JSON fields come from the new cart configuration and summary.
                BaseFavorite temp = new BaseFavorite();
                temp.setFavoriteId(favorite.getFavoriteId());
                temp.setBackendKey(favorite.getBackendKey());
                temp.setFavoriteName(favorite.getFavoriteName());
                temp.setProductIdentifier(favorite.getProductIdentifier());
                temp.setFavoriteJsonFields(GsonUtils.getGson().toJson(prodConfig));
                temp.setFavoriteJsonFieldSummary(GsonUtils.getGson().toJson(summaryResult));

                new FavoritePeer(DatabaseProvider.getInstance(weakContext.get())).save(temp);
                FavoritePeer.notifyChanges(weakContext.get());

            } catch (ClassCastException ex) {
                LogCat.e(TAG, ex.getMessage());
            }
            return null;
        }
    }

}
