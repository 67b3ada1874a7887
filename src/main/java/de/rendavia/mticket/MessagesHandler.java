/*
 * Shows messages in one of three forms (a standard alert dialog, a fullscreen layout with an HTML
 * web view, or an inline panel) and binds each action button to behaviour chosen by its action
 * type. Each form records the message as shown when it is displayed. Cancel and never-show-again
 * choices update the message's history, which background tasks write to the database. Link opening
 * and the closing of inline and fullscreen views go to the listener passed to setListener. That
 * listener must be set before inline or fullscreen messages are created, or their buttons get no
 * handlers.
 */
package de.rendavia.mticket;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.rendavia.mticket.common.ServiceUtils;
import de.rendavia.mticket.model.manifest.Message;
import de.rendavia.mticket.model.manifest.MessageAction;
import de.rendavia.mticket.model.manifest.MessageHistory;
import de.tickeos.mobile.android.R;

import java.util.Date;

public class MessagesHandler {
    public static final String TAG = "MessagesHandler";

    /**
     * The standard dialog last shown by this handler; a new standard message dismisses it first,
     * so at most one such dialog from this instance stays open.
     */
    private AlertDialog mDialog;
    private AlertDialog.Builder builder;
    /**
     * Pending background write for shown and never-show-again records; each new write requests
     * cancellation of the one held here.
     */
    private AsyncTask<?, ?, ?> mMessageHistorySaveDBTask;
    /**
     * Pending background write for cancellation records, kept apart so recording a cancel does not
     * cancel a pending shown record, and the other way round.
     */
    private AsyncTask<?, ?, ?> mMessageHistoryUpdateDBTask;
    /**
     * Receives link and close events; while null, action handlers do nothing.
     */
    private MessagesHandlerInterface listener;

    public void createDialogMessage(final Context context, final Message message) {
        builder = new AlertDialog.Builder(context);
        // Dismissing the earlier dialog keeps only the latest message on screen.
        if (mDialog != null) {
            mDialog.dismiss();
       }
        String title = message.getTitle();
        if (title != null) builder.setTitle(title);
        String content = message.getContent();
        if (content != null) builder.setMessage(content);
        // Actions map by position to the positive, negative and neutral slots, and anything past
        // the third is not shown; for example, four actions give three buttons.
        if (message.getActions() != null ) {
            if (message.getActions().size() > 0) {
                createActionItemStandardDialog(context, builder,
                        message.getActions().get(0), message, 0);
            }
            if (message.getActions().size() > 1) {
                createActionItemStandardDialog(context, builder,
                        message.getActions().get(1), message, 1);
            }
            if (message.getActions().size() > 2) {
                createActionItemStandardDialog(context, builder,
                        message.getActions().get(2), message, 2);
            }
        }

        // Without any actions the dialog still gets a cancel button
        if (message.getActions() == null || message.getActions().size() == 0) {
            // A synthetic action of type cancel takes the positive slot, so its button records a
            // cancellation just like a real cancel action.
            MessageAction ma = new MessageAction();
            ma.setType("cancel");
            ma.setTitle(context.getResources().getString(R.string.dialog_cancel));
            createActionItemStandardDialog(context, builder,
                    ma, message, 0);
        }

        builder.setCancelable(true);
        // Cancelling the dialog without a button, for example with the back key, is also stored as
        // a cancellation with date and session.
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                messageCanceled(context, message);
            }
        });

        messageShown(context, message);
        mDialog = builder.show();
    }

    public void createFullscreenDialogMessage(final Context context,
                                              final Message message, final LinearLayout layout) {
        // The layout must contain a web view, three action buttons and a cancel button with these
        // ids; otherwise findViewById returns null and the calls below fail.
        WebView webview = layout.findViewById(R.id.webview);
        Button button1 = layout.findViewById(R.id.button1);
        Button button2 = layout.findViewById(R.id.button2);
        Button button3 = layout.findViewById(R.id.button3);
        Button cancel = layout.findViewById(R.id.cancel);

        // The content is treated as HTML in UTF-8 and loaded with an empty base URL and an empty
        // history URL.
        webview.loadDataWithBaseURL("", message.getContent(),"text/html", "UTF-8", "");

        // Cancel actions are kept apart from up to three other actions, and unused buttons are
        // hidden; for example, two actions show button1 and button2 and hide button3.
        if (message.getActionButtonsWithoutCancel() != null) {
            if (message.getActionButtonsWithoutCancel().size() > 0) {
                button1.setText(message.getActionButtonsWithoutCancel().get(0).getTitle());
                createActionItems(context, button1, message.getActionButtonsWithoutCancel().get(0), message);
            } else {
                button1.setVisibility(View.GONE);
            }
            if (message.getActionButtonsWithoutCancel().size() > 1) {
                button2.setText(message.getActionButtonsWithoutCancel().get(1).getTitle());
                createActionItems(context, button2, message.getActionButtonsWithoutCancel().get(1), message);
            } else {
                button2.setVisibility(View.GONE);
            }
            if (message.getActionButtonsWithoutCancel().size() > 2) {
                button3.setText(message.getActionButtonsWithoutCancel().get(2).getTitle());
                createActionItems(context, button3, message.getActionButtonsWithoutCancel().get(2), message);
            } else {
                button3.setVisibility(View.GONE);
            }
        }

        // Without a cancel action, the cancel button is removed from the layout.
        if (message.getActionCancel() != null) {
            cancel.setText(message.getActionCancel().getTitle());
            createActionItems(context, cancel, message.getActionCancel(), message);
            cancel.setVisibility(View.VISIBLE);
        } else {
            cancel.setVisibility(View.GONE);
        }

        messageShown(context, message);
    }

    public void createInlineMessage(final Context context, final Message message, final ViewGroup layout) {
        // Expects the same button ids as the fullscreen layout, plus text views for title and
        // content.
        TextView title = layout.findViewById(R.id.title);
        TextView content = layout.findViewById(R.id.content);
        Button button1 = layout.findViewById(R.id.button1);
        Button button2 = layout.findViewById(R.id.button2);
        Button button3 = layout.findViewById(R.id.button3);
        Button cancel = layout.findViewById(R.id.cancel);

        String titleMessage = message.getTitle();
        // Each view is set to visible or gone on every call, so a reused layout does not keep
        // state from an earlier message.
        if (titleMessage != null) {
            title.setText(titleMessage);
            title.setVisibility(View.VISIBLE);
        } else {
            title.setVisibility(View.GONE);
        }

        String contentMessage = message.getContent();
        if (contentMessage != null) {
            content.setText(contentMessage);
            content.setVisibility(View.VISIBLE);
        } else {
            content.setVisibility(View.GONE);
        }

        if (message.getActionButtonsWithoutCancel() != null) {
            if (message.getActionButtonsWithoutCancel().size() > 0) {
                button1.setVisibility(View.VISIBLE);
                button1.setText(message.getActionButtonsWithoutCancel().get(0).getTitle());
                createActionItems(context, button1, message.getActionButtonsWithoutCancel().get(0), message);
            } else {
                button1.setVisibility(View.GONE);
            }
            if (message.getActionButtonsWithoutCancel().size() > 1) {
                button2.setVisibility(View.VISIBLE);
                button2.setText(message.getActionButtonsWithoutCancel().get(1).getTitle());
                createActionItems(context, button2, message.getActionButtonsWithoutCancel().get(1), message);
            } else {
                button2.setVisibility(View.GONE);
            }
            if (message.getActionButtonsWithoutCancel().size() > 2) {
                button3.setVisibility(View.VISIBLE);
                button3.setText(message.getActionButtonsWithoutCancel().get(2).getTitle());
                createActionItems(context, button3, message.getActionButtonsWithoutCancel().get(2), message);
            } else {
                button3.setVisibility(View.GONE);
            }
        } else {
            // With no action list, all three action buttons are hidden.
            button1.setVisibility(View.GONE);
            button2.setVisibility(View.GONE);
            button3.setVisibility(View.GONE);
        }

        if (message.getActionCancel() != null) {
            createActionItems(context, cancel, message.getActionCancel(), message);
            cancel.setVisibility(View.VISIBLE);
        } else {
            cancel.setVisibility(View.GONE);
        }

        messageShown(context, message);
    }

    public void setListener(MessagesHandlerInterface listener) {
        this.listener = listener;
    }

    /**
     * itemFlag picks the dialog slot: 0 is positive, 1 is negative and 2 is neutral, and other
     * values add no button. Each slot holds one button, so calling twice with the same flag keeps
     * only the later one.
     */
    private void createActionItemStandardDialog(final Context context, AlertDialog.Builder builder,
                                                final MessageAction messageAction,
                                                final Message message, int itemFlag) {
        String title = messageAction.getTitle();
        if (itemFlag == 0) {
            builder.setPositiveButton(title, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    performDialogAction(context, message, messageAction, dialog);
                }
            });
        }

        if (itemFlag == 1) {
            builder.setNegativeButton(title, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    performDialogAction(context, message, messageAction, dialog);
                }
            });
        }

        if (itemFlag == 2) {
            builder.setNeutralButton(title, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    performDialogAction(context, message, messageAction, dialog);
                }
            });
        }
    }

    /**
     * Binds a click handler by action type at bind time. Without a listener the button gets no
     * handler and clicks do nothing. A null action type makes the switch throw a
     * NullPointerException, and unknown types leave the button unbound.
     */
    private void createActionItems(Context context, Button button, MessageAction messageAction, Message message) {
        if (listener == null) return;

        switch (messageAction.getType()) {
            case "cancel":
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The cancellation is recorded first; after that, only inline dashboard or
                        // cart messages and fullscreen launch messages are closed through the
                        // listener.
                        messageCanceled(context, message);
                        if (message.getType().equals("inline_dashboard")
                                || message.getType().equals("inline_cart")) {
                            listener.notifyMessageInlineDialogCancelClick();
                        }
                        if (message.getType().equals("fullscreen_launch")) {
                            listener.notifyMessageFullscreenDialogCancelClick();
                        }
                    }
                });
                break;
            case "web":
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        listener.notifyMessageOpenWebLinkClicked(messageAction.getLink());
                        // On a fullscreen launch message, following a link also closes it and is
                        // recorded as a cancellation; inline messages stay open.
                        if (message.getType().equals("fullscreen_launch")) {
                            listener.notifyMessageFullscreenDialogCancelClick();
                            messageCanceled(context, message);
                        }
                    }
                });
                break;
            case "store":
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        listener.notifyMessageOpenStoreLinkClicked(messageAction.getLink());
                        if (message.getType().equals("fullscreen_launch")) {
                            listener.notifyMessageFullscreenDialogCancelClick();
                            messageCanceled(context, message);
                        }
                    }
                });
                break;
            case "never-show-again":
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Persists the never-show-again flag, then closes the view the same way a
                        // cancel does, but without storing a cancellation date.
                        messageNeverShowAgain(context, message);
                        if (message.getType().equals("inline_dashboard")
                                || message.getType().equals("inline_cart")) {
                            listener.notifyMessageInlineDialogCancelClick();
                        }
                        if (message.getType().equals("fullscreen_launch")) {
                            listener.notifyMessageFullscreenDialogCancelClick();
                        }
                    }
                });
                break;
            default:
                break;
        }
    }

    /**
     * Handles a standard dialog button click. The listener is checked at click time, so one set
     * after the dialog was built still works. Only cancel and never-show-again dismiss explicitly
     * and write history; web and store only pass the link on.
     */
    private void performDialogAction(Context context, Message message, MessageAction messageAction,
                                     DialogInterface dialog) {
        if (listener == null) return;

        switch (messageAction.getType()) {
            case "cancel":
                messageCanceled(context, message);
                dialog.dismiss();
                break;
            case "web":
                listener.notifyMessageOpenWebLinkClicked(messageAction.getLink());
                break;
            case "store":
                listener.notifyMessageOpenStoreLinkClicked(messageAction.getLink());
                break;
            case "never-show-again":
                messageNeverShowAgain(context, message);
                dialog.dismiss();
                break;
            default:
                break;
        }
    }

    /**
     * Returns the message's existing history when there is one, else a new empty one; every caller
     * then sets the id so the record is tied to the message.
     */
    private MessageHistory getHistory(Message message) {
        if (message.getHistory() != null) {
            return message.getHistory();
        }
        return new MessageHistory();
    }

    private void messageCanceled(Context context, Message message) {
        // Stores the current time and current session id as the last cancellation, and writes
        // through the update task rather than the save task.
        long cancelTimestamp = ServiceUtils.getCurrentTimestamp();
        Date date = new Date(cancelTimestamp);
        String cancelSessionId = MessagesChecker.getInstance().getCurrentSessionId(context);
        MessageHistory history = getHistory(message);
        history.setId(message.getId());
        history.setLastCancelSessionId(cancelSessionId);
        history.setLastCancelDate(date);
        updateMessageHistoryInDb(context, history);
    }

    private void messageNeverShowAgain(Context context, Message message){
        // Only the flag and id are set; other fields keep whatever this history already holds.
        MessageHistory history = getHistory(message);
        history.setId(message.getId());
        history.setNeverShowAgain(true);
        saveMessageHistoryToDb(context, history);
    }

    private void messageShown(Context context, Message message) {
        // Stamps the current time and session as last shown; each of the three display methods
        // calls this every time it displays a message.
        long nowTimestamp = ServiceUtils.getCurrentTimestamp();
        Date date = new Date(nowTimestamp);
        String nowSessionId = MessagesChecker.getInstance().getCurrentSessionId(context);
        MessageHistory history = getHistory(message);
        history.setId(message.getId());
        history.setLastShownDate(date);
        history.setLastShownSessionId(nowSessionId);
        saveMessageHistoryToDb(context, history);
    }

    private void saveMessageHistoryToDb(Context context, MessageHistory history) {
        // Cancellation of the previous save is requested even when context is null, in which case
        // nothing new is written. The application context is passed so the background task does
        // not hold the caller's context.
        if (mMessageHistorySaveDBTask != null) {
            mMessageHistorySaveDBTask.cancel(true);
        }
        if (context != null) {
            mMessageHistorySaveDBTask = new MessageHistorySaveDBTask(context.getApplicationContext(),
                    history).execute();
        }
    }

    private void updateMessageHistoryInDb(Context context, MessageHistory history) {
        // Same pattern as the save path, but with its own task field and the update task.
        if (mMessageHistoryUpdateDBTask != null) {
            mMessageHistoryUpdateDBTask.cancel(true);
        }
        if (context != null) {
            mMessageHistoryUpdateDBTask = new MessageHistoryUpdateDBTask(
                    context.getApplicationContext(), history).execute();
        }
    }
}
