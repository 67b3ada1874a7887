/*
 * Builds error dialogs as AlertDialog.Builder instances on top of the shared CustomDialog setup,
 * with the error title preset. For an HttpResponseStatus, getMessage picks a title and message
 * from the status code and may add a Wi-Fi settings button. setupResponseStatus then lets an
 * attached ErrorDialogInfo override the message and add up to three action buttons. Buttons are
 * placed through BUTTON_INDICES and setButton, and getButtonListener supplies their click
 * listeners.
 */
package de.rendavia.mticket;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;

import de.rendavia.mticket.common.DeviceUtils;
import de.rendavia.mticket.dialog.DialogAction;
import de.rendavia.mticket.helper.StringUtils;
import de.rendavia.mticket.model.error.DialogActionInfo;
import de.rendavia.mticket.model.error.ErrorDialogInfo;
import de.rendavia.mticket.request.HttpResponseStatus;
import de.tickeos.mobile.android.R;

import java.util.List;

public class CustomErrorDialog extends CustomDialog {

    /**
     * Row n lists the button slots used when n actions are given. For example, two actions fill
     * neutral and then positive, and three fill negative, neutral and positive. The empty first
     * row means no actions give no buttons.
     */
    private static final int[][] BUTTON_INDICES = new int[][]{
            new int[]{},
            new int[]{AlertDialog.BUTTON_NEUTRAL},
            new int[]{AlertDialog.BUTTON_NEUTRAL, AlertDialog.BUTTON_POSITIVE},
            new int[]{AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_NEUTRAL, AlertDialog.BUTTON_POSITIVE}};

    private static final String TAG = "CustomErrorDialog";

    /**
     * The builder starts from CustomDialog's shared setup with the error title. Later setTitle
     * calls, such as the one in getMessage, replace this title.
     */
    public static AlertDialog.Builder build(Context context) {
        return CustomDialog.build(context).setTitle(R.string.error);
    }

    public static AlertDialog.Builder build(Context context, CharSequence message) {
        return build(context).setMessage(message);
    }

    public static AlertDialog.Builder build(Context context, int message) {
        return build(context).setMessage(message);
    }

    /**
     * An action of type "action" gets a listener created from its "identifier" content entry. Any
     * other type yields a null listener, so the button only closes the dialog.
     */
    private static DialogInterface.OnClickListener getButtonListener(Context context, DialogActionInfo action) {
        if ("action".equals(action.getType())) {
            return DialogAction.createFromIdentifier(context, (String) action.getContent().get("identifier"));
        } else if ("cancel".equals(action.getType())) {
        }
        return null;
    }

    /**
     * Resolves the status code to a title and message resource, writes the title and the optional
     * settings button into the builder, and returns the message text. A server message accepted by
     * StringUtils.isGraphic replaces the resource text.
     */
    public static CharSequence getMessage(Context context, HttpResponseStatus responseStatus, @Nullable AlertDialog.Builder builder) {
        // Default values only. Every case reassigns the title, and the default branch covers the
        // rest. NETWORK_NO_INTERNET keeps this message.
        int message = R.string.error_network_no_internet;
        int title = R.string.error_app_version_outdated_title;

        boolean showWifiSettings = false;

        switch (responseStatus.getStatusCode()) {
            case 1: // HttpResponseStatus.NETWORK_NO_HTTP_RESPONSE, which is deprecated
                message = R.string.error_network_no_http_response;
                title = R.string.error_network_unreachable_title;
                break;

            case HttpResponseStatus.NETWORK_SOCKET_TIMEOUT:
                message = R.string.error_network_socket_timeout;
                title = R.string.error_network_unreachable_title;
                break;

            case HttpResponseStatus.NETWORK_CONNECTION_TIMEOUT:
                message = R.string.error_network_connection_timeout;
                title = R.string.error_network_unreachable_title;
                break;

            // NETWORK_UNREACHABLE checks live connectivity. Without internet the user is offered
            // Wi-Fi settings; otherwise the host counts as unreachable.
            case HttpResponseStatus.NETWORK_UNREACHABLE:
                if (!DeviceUtils.isConnectedToInternet(context)) {
                    title = R.string.error_network_unreachable_title;
                    message = R.string.error_network_no_internet;
                    showWifiSettings = true;
                } else {
                    message = R.string.error_network_unreachable;
                    title = R.string.error_network_unreachable_title;
                }
                break;

            case HttpResponseStatus.NETWORK_NO_INTERNET:
                title = R.string.error_network_unreachable_title;
                showWifiSettings = true;
                break;

            case HttpResponseStatus.OUTDATED_APP_VERSION:
                message = R.string.error_app_version_outdated;
                title = R.string.error_app_version_outdated_title;
                break;

            case HttpResponseStatus.OUTDATED_OS_VERSION:
                message = R.string.error_os_version_outdated;
                title = R.string.error_app_version_outdated_title;
                break;

            case HttpResponseStatus.INVALID_SIGNATURE:
                message = R.string.error_invalid_signature;
                title = R.string.error_network_unreachable_title;
                break;

            case HttpResponseStatus.BAD_REQUEST:
                message = R.string.error_request_structure_wrong;
                title = R.string.error_unknown_error_occured_title;
                break;

            case HttpResponseStatus.NOT_FOUND:
                message = R.string.error_not_found;
                title = R.string.error_network_unreachable_title;
                break;

            case HttpResponseStatus.INTERNAL_SERVER_ERROR:
                message = R.string.error_internal_server_error;
                title = R.string.error_internal_server_error_title;
                break;

            case HttpResponseStatus.SYSTEM_MAINTENANCE:
                message = R.string.error_system_maintenance;
                title = R.string.error_system_maintenance_title;
                break;

            case HttpResponseStatus.UNAUTHORIZED:
                title = R.string.error_wrong_auth_title;
                message = R.string.error_wrong_auth;
                break;

            default:
                message = R.string.error_unknown_error_occured;
                title = R.string.error_unknown_error_occured_title;
                break;
        }

        // With a null builder, only the message is computed, and the title and settings button are
        // skipped.
        if (builder != null) {
            builder.setTitle(title);
            if (showWifiSettings) {
                builder.setPositiveButton(R.string.dialog_settings, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Opens the system Wi-Fi settings screen, using the context captured from
                        // getMessage.
                        final Intent intent1 = new Intent("android.settings.WIFI_SETTINGS");
                        context.startActivity(intent1);
                    }
                });
            }
        }

        CharSequence msg = context.getText(message);
        // The server's own text wins over the generic resource message when StringUtils.isGraphic
        // accepts it.
        if (StringUtils.isGraphic(responseStatus.getServerMessage())) {
            msg = responseStatus.getServerMessage();
        }

        return msg;
    }

    /**
     * Slot constants other than the three AlertDialog button constants are ignored.
     */
    private static void setButton(AlertDialog.Builder builder, int which, CharSequence text, DialogInterface.OnClickListener listener) {
        switch (which) {
            case AlertDialog.BUTTON_NEGATIVE:
                builder.setNegativeButton(text, listener);
                break;

            case AlertDialog.BUTTON_NEUTRAL:
                builder.setNeutralButton(text, listener);
                break;

            case AlertDialog.BUTTON_POSITIVE:
                builder.setPositiveButton(text, listener);
                break;
        }
    }

    private static void setupActions(AlertDialog.Builder builder, Context context, List<DialogActionInfo> actions) {
        // The action count is clamped to the last row, so any actions beyond the third get no
        // button. For example, five actions use row 3 and only the first three are placed.
        final int[] indices = BUTTON_INDICES[Math.min(actions.size(), BUTTON_INDICES.length - 1)];
        int i = 0;
        for (int button : indices) {
            // The counter i advances in step with the slots, so the i-th action goes to the i-th
            // slot of the chosen row.
            final DialogActionInfo actionInfo = actions.get(i++);
            setButton(builder, button, actionInfo.getLabel(), getButtonListener(context, actionInfo));
        }
    }

    /**
     * getMessage runs first, so a positive action button set later by setupActions replaces the
     * Wi-Fi settings button. The message priority is dialog info message, then server message,
     * then resource text.
     */
    private static AlertDialog.Builder setupResponseStatus(AlertDialog.Builder builder, Context context, HttpResponseStatus status) {
        CharSequence message = getMessage(context, status, builder);

        if (status.getErrorDialog() != null) {
            final ErrorDialogInfo dialogInfo = status.getErrorDialog();
            if (dialogInfo.getMessage() != null) {
                message = dialogInfo.getMessage();
            }
            setupActions(builder, context, dialogInfo.getActions());
        }

        // The message is set last, after any override from the dialog info.
        return builder.setMessage(message);
    }

    @Deprecated
    public CustomErrorDialog(Context context, String title, String message) {
        super(context, title, message);
    }

    @Deprecated
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Main entry point for HTTP errors: error-titled base builder plus status-derived title,
     * message and buttons.
     */
    public static AlertDialog.Builder build(Context context, HttpResponseStatus status) {
        return setupResponseStatus(build(context), context, status);
    }
}
