/*
 * Fills the cached views of a ticket list row with one ticket's data and wires the row's tap, long
 * press and status-icon actions. createViewHolder looks up the row's views once, and
 * updateViewHolder is then called for each ticket bound to that row. updateViewHolder sets texts,
 * visibilities and status colors, and builds the option list through createTicketOptionItems. A
 * tap goes through handleTicketClick, which shows a download-failure dialog, a transfer
 * confirmation or the ticket itself. Option items open receipt, rebuy or favorite screens through
 * the holder's TicketViewHolderCallback, which createViewHolder stores before any update reads it.
 */
package de.rendavia.mticket.fragment.ticketlist;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import de.rendavia.mticket.TickeosLibrary;
import de.rendavia.mticket.backend.BackendManager;
import de.rendavia.mticket.buyticket.product.ExternalProductFragment;
import de.rendavia.mticket.buyticket.product.FavoriteManager;
import de.rendavia.mticket.buyticket.product.FavoriteSavedCallback;
import de.rendavia.mticket.buyticket.product.ProductFragment;
import de.rendavia.mticket.common.ConvertUtils;
import de.rendavia.mticket.common.ListDialogUtils;
import de.rendavia.mticket.database.DatabaseProvider;
import de.rendavia.mticket.exception.TicketNotFoundException;
import de.rendavia.mticket.fragment.receipt.ReceiptFragment;
import de.rendavia.mticket.helper.EosViewUtils;
import de.rendavia.mticket.internal.TickeosLibraryInternal;
import de.rendavia.mticket.model.cartprice.CartProduct;
import de.rendavia.mticket.model.ticket.BaseTicketMeta;
import de.rendavia.mticket.model.ticket.action.TicketAction;
import de.rendavia.mticket.model.ticket.action.TicketActionExternal;
import de.rendavia.mticket.model.ticket.action.TicketActionInternal;
import de.rendavia.mticket.peer.product.ProductPeer;
import de.rendavia.mticket.ticket.ClaimTicketCallback;
import de.rendavia.mticket.ticket.TicketNotifier;
import de.rendavia.mticket.tracking.Tracking;
import de.tickeos.mobile.android.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Helper class for generating a view holder to a ticket list row as well as updating the data
 * inside a ticket list row view.
 */
public class TicketRowHelper {

    private static final String TAG = "TicketRowHelper";
    private static final long MINUTE_MS = 60L * 1000L;
    /**
     * Derived durations: one hour is 3,600,000 ms and one day is 86,400,000 ms.
     */
    private static final long HOUR_MS = MINUTE_MS * 60L;
    private static final long DAY_MS = HOUR_MS * 24L;

    /**
     * Private so the class is never instantiated; every member is static.
     */
    private TicketRowHelper() {

    }

    /**
     * Create view holder object based on a found view inside a list adapter view.
     */
    public static TicketViewHolder createViewHolder(View root, TicketViewHolderCallback callback) {
        // Looking each child view up once here lets updateViewHolder rebind the row without
        // repeated findViewById calls.
        TicketViewHolder viewHolder = new TicketViewHolder();

        viewHolder.root = root;
        viewHolder.name = (TextView) root.findViewById(R.id.tickeos_row_ticket_name);
        viewHolder.validity = (TextView) root.findViewById(R.id.tickeos_row_ticket_validity);
        viewHolder.number = (TextView) root.findViewById(R.id.tickeos_row_ticket_nr);
        viewHolder.desc = (TextView) root.findViewById(R.id.tickeos_row_ticket_desc);
        viewHolder.status = (TextView) root.findViewById(R.id.tickeos_row_ticket_status);
        viewHolder.statusBackground = (ViewGroup) root.findViewById(R.id.tickeos_row_ticket_status_background);
        viewHolder.statusIconArea = (ViewGroup) root.findViewById(R.id.tickeos_ticket_row_status_icon_area);
        viewHolder.statusArrow = root.findViewById(R.id.tickeos_row_ticket_arrow);
        viewHolder.progressbar = root.findViewById(R.id.tickeos_ticket_row_progressbar);
        viewHolder.imageButton = root.findViewById(R.id.tickeos_ticket_row_image_button);
        viewHolder.whitePart = root.findViewById(R.id.tickeos_list_row_ticket);
        // The view with id bg must be a TicketBackground, or this cast throws ClassCastException.
        viewHolder.shadowBg = (TicketBackground) root.findViewById(R.id.bg);
        // Option items built in updateViewHolder read this callback to open receipt and product
        // screens.
        viewHolder.callback = callback;

        return viewHolder;
    }

    private static StatusObject getStatusObject(Context context, BaseTicketMeta ticketMeta) {
        // Returns the status object of the ticket state for this context; updateViewHolder handles
        // a null result by leaving the status views untouched.
        return ticketMeta.getTicketState(context, 0).getStatusObject(context);
    }

    private static String getTicketNumber(Context context, BaseTicketMeta ticketMeta) {
        String ret = ticketMeta.getPurchaseId();

        // add distribution type in braces
        if (ticketMeta.isPrintTicket() && context.getResources().getString(R.string.ticket_distribution_print).length() > 0) {
            ret += " (" + context.getResources().getString(R.string.ticket_distribution_print) + ")";
        }

        return ret;
    }

    private static String getTicketValidity(Context context, BaseTicketMeta ticketMeta) {
        // if there is a backend provided validity than simply display it
        if (ticketMeta.getValidDatetimeString() != null && TextUtils.isGraphic(ticketMeta.getValidDatetimeString())) {
            return ticketMeta.getValidDatetimeString() + " ";
        }

        // create validity string from validitiy begin and end timestamp
        Calendar cal = Calendar.getInstance();

        cal.setTimeInMillis(ticketMeta.getValidityBegin());

        // Each of the five format specifiers consumes one Calendar argument, giving
        // day.month.two-digit-year hours:minutes in the default locale.
        String validityBegin = ConvertUtils.convertCalendarToString(null, "%td.%tm.%ty %tH:%tM", cal, cal, cal, cal, cal) + " ";

        cal.setTimeInMillis(ticketMeta.getValidityEnd());

        String validityEnd = ConvertUtils.convertCalendarToString(null, "%td.%tm.%ty %tH:%tM", cal, cal, cal, cal, cal) + " ";

        String res = context.getResources().getString(R.string.ticket_validity);

        // The resource string is expected to hold two placeholders, filled with the begin and end
        // texts, each already ending in a space.
        return String.format(res, validityBegin, validityEnd) + " ";
    }

    private static void handleTicketClick(final Context context, final BaseTicketMeta ticketMeta, String trackingAction, @NonNull ClaimTicketCallback claimTicketCallback) {
        // The tap is tracked before any branch, so it is recorded even when none of the cases
        // below applies.
        Tracking.getTracker().trackListItemEvent(trackingAction, null);

        // The order matters: a download error wins over everything, then a ticket bound to another
        // device, and only then is the ticket shown. A ticket with none of these cases and no
        // template does nothing on tap.
        if (ticketMeta.hasDownloadError()) {
            Dialog dialog = TickeosLibrary.buildDownloadFailedTicketDialog(context, ticketMeta).create();

            dialog.show();

            Tracking.getTracker().trackErrorEvent("global", context.getString(R.string.error_ticket_downlaod_failed));
        } else if (!ticketMeta.isTicketForThisDevice(context)) {
            showConfirmTicketTransferDialog(context, ticketMeta, claimTicketCallback);
        } else if (ticketMeta.hasTemplate()) {
            try {
                TickeosLibrary.showTicket(context, ticketMeta.getPurchaseId());
            } catch (TicketNotFoundException e) {
                // this should never happen
            }
        }
    }

    private static void showConfirmTicketTransferDialog(final Context context, final BaseTicketMeta ticketMeta, @NonNull ClaimTicketCallback claimTicketCallback) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        builder.setTitle(R.string.tickeos_dialog_transfer_ticket_title);
        builder.setMessage(R.string.tickeos_dialog_transfer_ticket_message);
        // A null listener means the cancel button only dismisses the dialog.
        builder.setNegativeButton(R.string.dialog_cancel, null);
        builder.setPositiveButton(R.string.tickeos_dialog_transfer_ticket_action_1, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();

                // The claim runs only after the user confirms, and its outcome is reported to the
                // caller's ClaimTicketCallback.
                TickeosLibraryInternal.claimTicket(context, ticketMeta, claimTicketCallback);
            }
        });

        builder.show();
    }

    /**
     * Builds the option items. The order of the additions is the order in which the list dialog
     * presents them.
     */
    private static ArrayList<ListDialogUtils.DialogItem> createTicketOptionItems(Context context, BaseTicketMeta ticketMeta, String trackingAction, TicketViewHolderCallback callback, ClaimTicketCallback claimTicketCallback) {
        // Items are added only when their feature flag and ticket condition hold, so the list may
        // be empty.
        ArrayList<ListDialogUtils.DialogItem> dialogItems = new ArrayList<>();
        // When present, this is always the first item; updateViewHolder relies on that when it
        // counts the items.
        if (ticketMeta.hasTemplate()) {
            dialogItems.add(new ListDialogUtils.DialogItem(context.getText(R.string.tickeos_btn_show_ticket)) {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // This logs the dialog's own tracking event; handleTicketClick then logs
                    // trackingAction as well, so choosing this item records two events.
                    Tracking.getTracker().trackListItemEvent(context.getString(R.string.tickeos_tracking_ticket_list_listitem_purchase_dialog), null);

                    handleTicketClick(context, ticketMeta, trackingAction, claimTicketCallback);
                }
            });
        }
        // Notification requires both the backend feature and a ticket template.
        if (BackendManager.getActiveBackend().hasFeatureTicketNotifications() && ticketMeta.hasTemplate()) {
            dialogItems.add(new ListDialogUtils.DialogItem(context.getText(R.string.tickeos_btn_show_notification)) {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    TicketNotifier.getInstance(context).sendNotification(ticketMeta);
                }
            });
        }
        // A receipt can only be requested for a ticket with a purchase id, because the fragment is
        // built from it.
        if (BackendManager.getActiveBackend().hasFeatureRequestReceipt() && ticketMeta.getPurchaseId() != null) {
            dialogItems.add(new ListDialogUtils.DialogItem(context.getText(R.string.tickeos_btn_request_receipt)) {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    ReceiptFragment receiptFragment = new ReceiptFragment(ticketMeta.getPurchaseId());
                    callback.showReceiptFragment(receiptFragment);
                }
            });
        }

        if (BackendManager.getActiveBackend().hasFeatureBuyAgain() && ticketMeta.canBuyAgain()) {
            dialogItems.add(new ListDialogUtils.DialogItem(context.getText(R.string.tickeos_btn_buy_again)) {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // With no rebuy action yet, an internal one is built from the ticket's
                    // parameters and added to its actions, so the getRebuyNextAction calls below
                    // read the ticket after this addition.
                    if (ticketMeta.getRebuyNextAction() == null) {
                        TicketActionInternal rebuyAction = new TicketActionInternal();
                        rebuyAction.setAction("PRODUCT_TICKEOS_REBUY");
                        rebuyAction.setCartProduct(ticketMeta.getParameters());

                        List<TicketAction> actions = ticketMeta.getTicketActions();
                        actions.add(rebuyAction);
                        ticketMeta.setTicketActions(actions);
                    }
                    // Expired tickets are tagged "rebuy_history" and current ones
                    // "rebuy_ticketlist".
                    String rebuyOrigin = (ticketMeta.isExpired())
                            ? "rebuy_history"
                            : "rebuy_ticketlist";
                    ticketMeta.getRebuyNextAction().setOrigin(rebuyOrigin);

                    // The action type decides the screen: an internal action opens
                    // ProductFragment, an external one opens ExternalProductFragment, each with
                    // the matching cast.
                    if (!ticketMeta.getRebuyNextAction().isExternal()) {
                        ProductFragment pf = new ProductFragment();
                        pf.setTicketAction((TicketActionInternal) ticketMeta.getRebuyNextAction());
                        callback.showProductFragment(pf);
                    } else {
                        ExternalProductFragment epf = new ExternalProductFragment();
                        epf.setTicketAction((TicketActionExternal) ticketMeta.getRebuyNextAction());
                        callback.showExternalProductFragment(epf);
                    }
                }
            });
        }

        // Both favorite feature flags must be on, and the ticket must carry a favorite cart
        // product.
        if (BackendManager.getActiveBackend().hasFeatureFavorites() && BackendManager.getActiveBackend().hasFeatureCreateFavoriteFromTicket()) {
            if (ticketMeta.getFavoriteCartProduct() != null) {
                final CartProduct cartProduct = ticketMeta.getFavoriteCartProduct();
                if (!cartProduct.isExternalProduct()) {
                    // For an internal product, the option is offered only when its identifier is
                    // found in the local product database.
                    ProductPeer peer = new ProductPeer(DatabaseProvider.getInstance(context));
                    if (cartProduct.getProductIdentifier() != null && peer.getProductByIdentifier(cartProduct.getProductIdentifier()) != null) {
                        dialogItems.add(new ListDialogUtils.DialogItem(context.getText(R.string.tickeos_btn_save_as_fav)) {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                ProductFragment productFragment = new ProductFragment();
                                // A freshly created fragment may have no arguments yet, so a new
                                // Bundle is created rather than writing into null.
                                Bundle extras = productFragment.getArguments();

                                if (extras == null) {
                                    extras = new Bundle();
                                }
                                extras.putParcelable(ProductFragment.ARG_CART_PRODUCT, cartProduct);
                                productFragment.setArguments(extras);
                                // The fragment is put into add-to-favorite-and-close mode before
                                // the callback shows it.
                                productFragment.addToFavoriteAndClose();
                                callback.showProductFragment(productFragment);
                            }
                        });
                    }
                } else {
                    dialogItems.add(new ListDialogUtils.DialogItem(context.getText(R.string.tickeos_btn_save_as_fav)) {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Both callback methods are empty, so the result of saving an external
                            // favorite is ignored here.
                            FavoriteSavedCallback emptyCallback = new FavoriteSavedCallback() {
                                @Override
                                public void onFavoriteSaved(Integer result) {
                                    // no use
                                }

                                @Override
                                public void onAddToFavoriteAndClose() {
                                    // no use
                                }
                            };
                            FavoriteManager.buildAddFavoriteDialog(emptyCallback, context, ticketMeta.getTitle(), ticketMeta.getFavoriteNextAction(), ticketMeta.getProductIdentifier(), null).show();

                        }
                    });
                }
            }
        }

        // A ticket bound to another device can also be claimed from the options list, through the
        // same confirmation dialog a tap shows.
        if (!ticketMeta.isTicketForThisDevice(context)) {
            dialogItems.add(new ListDialogUtils.DialogItem(context.getText(R.string.tickeos_btn_transfer_ticket)) {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    showConfirmTicketTransferDialog(context, ticketMeta, claimTicketCallback);
                }
            });
        }

        return dialogItems;
    }

    /**
     * update a ticket list adapter view holder object based on the data of {@link BaseTicketMeta}
     */
    public static void updateViewHolder(final Context context, TicketViewHolder viewHolder, final BaseTicketMeta ticketMeta, final String trackingAction, @NonNull ClaimTicketCallback claimTicketCallback) {
        // Row views are reused for other tickets, so every listener and visibility below is set on
        // each call to replace the state left by the previous ticket.
        viewHolder.root.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleTicketClick(context, ticketMeta, trackingAction, claimTicketCallback);
            }
        });

        // The same list backs both the long-press dialog and the status-icon dialog.
        final ArrayList<ListDialogUtils.DialogItem> items = createTicketOptionItems(context, ticketMeta, trackingAction,
                viewHolder.callback, claimTicketCallback);

        // long click handler
        boolean processOptionsItems = (ticketMeta.hasTemplate() && (items.size() > 1)) // "show ticket" + more options
                || (!ticketMeta.hasTemplate() && items.size() > 0);
        // With a template, the first item is "show ticket", which a tap already does, so options
        // appear only when more than one item exists. For example, a template ticket with only
        // "show ticket" gives a size of 1 and no options dialog, while a ticket without a template
        // needs just one item.
        if (processOptionsItems) {
            viewHolder.root.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    ListDialogUtils.newMaybeList(context, items)
                            .setNegativeButton(R.string.dialog_cancel, null)
                            .setTitle(ticketMeta.getTitle())
                            .show();
                    // Returning true consumes the long press, so no regular click fires after it.
                    return true;
                }
            });
        } else {
            // Clearing the listener and long-clickable flag removes a long press left from a
            // previous binding of this reused row.
            viewHolder.root.setOnLongClickListener(null);
            viewHolder.root.setLongClickable(false);
        }

        viewHolder.name.setText(ticketMeta.getTitle());

        if (ticketMeta.isExternalEntitlement()) {
            // External entitlements show no ticket number.
            viewHolder.number.setVisibility(View.GONE);
        } else {
            viewHolder.number.setText(getTicketNumber(context, ticketMeta));
            viewHolder.number.setVisibility(View.VISIBLE);
        }

        viewHolder.validity.setText(getTicketValidity(context, ticketMeta));

        StatusObject statusObject = getStatusObject(context, ticketMeta);
        if (statusObject != null) {
            viewHolder.statusBackground.setBackgroundColor(EosViewUtils.getThemeColor(context,
                    statusObject.getColorId()));
            viewHolder.status.setText(statusObject.getText());
            // A value of -1 means no button background, and the current background is kept.
            if (statusObject.getButtonBackgroundId() != -1) {
                viewHolder.imageButton.setBackgroundResource(statusObject.getButtonBackgroundId());
            }
        }

        // "open" ticket if template available
        if (ticketMeta.hasTemplate()) {
            viewHolder.statusArrow.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE rather than GONE keeps the arrow's space, so the row layout does not shift
            // between tickets.
            viewHolder.statusArrow.setVisibility(View.INVISIBLE);
        }

        if (ticketMeta.hasDescription()) {
            viewHolder.desc.setText(ticketMeta.getDescription());
            viewHolder.desc.setVisibility(View.VISIBLE);
        } else {
            viewHolder.desc.setVisibility(View.GONE);
        }

        if (ticketMeta.isLoading()) {
            viewHolder.progressbar.setVisibility(View.VISIBLE);
            // While loading, the progress bar takes the place of the options button.
            viewHolder.imageButton.setVisibility(View.GONE);

            // no options while loading
            viewHolder.statusIconArea.setOnClickListener(null);
        } else {
            viewHolder.progressbar.setVisibility(View.GONE);

            // External entitlements never get the options button, although the long press above
            // can still open the same items.
            if (!ticketMeta.isExternalEntitlement() && processOptionsItems) {
                viewHolder.statusIconArea.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ListDialogUtils.newMaybeList(context, items)
                                .setNegativeButton(R.string.dialog_cancel, null)
                                .setTitle(ticketMeta.getTitle())
                                .show();
                    }
                });
                viewHolder.imageButton.setVisibility(View.VISIBLE);
            } else {
                viewHolder.imageButton.setVisibility(View.GONE);
            }
        }
    }
}
