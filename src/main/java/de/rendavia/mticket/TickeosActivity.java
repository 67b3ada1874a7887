/*
 * Single activity behind the library's screens. On create it initialises the library and the
 * theme, then either restores fragments, browser registrations and settings from saved state, or
 * starts a fresh session that loads fullscreen launch messages and syncs products. After that it
 * interprets the intent. Browser flows register a done URI through generateRedirectUrl or
 * putBrowserData; when that URI comes back as a new intent, handleIntent hands it to the
 * registered fragment as an activity result. A back press goes first to the screen's local
 * listener, then to the drawer, then to the default handling.
 */
package de.rendavia.mticket;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;

import com.google.gson.JsonElement;

import de.rendavia.mticket.dialog.PurchaseFinishedHandler;
import de.rendavia.mticket.fragment.web.information.ViewInformationFragment;
import de.rendavia.mticket.helper.EosViewUtils;
import de.rendavia.mticket.internal.TickeosLibraryInternal;
import de.rendavia.mticket.model.BrowserData;
import de.rendavia.mticket.model.manifest.Message;
import de.rendavia.mticket.options.InfoOptionFragment;
import de.rendavia.mticket.options.ServiceOptionFragment;
import de.rendavia.mticket.shortcut.ApplicationShortcutHandler;
import de.rendavia.mticket.view.NavigationViewController;
import de.tickeos.mobile.android.R;

import java.util.List;
import java.util.Map;

/**
 * The activity that hosts every screen of the mTicket library. It forwards the library action of
 * its intent to the matching fragment, shows the root screen (dashboard or ticket list) and routes
 * browser re-entry URIs back to the fragment that started the browser.
 */
public class TickeosActivity extends TickeosFragmentActivity implements MessageListLoadedCallback, MessagesHandlerInterface {
    public static final String TAG = "TickeosActivity";

    /**
     * Key of the library data bundle: in the intent that starts this activity, and in the result
     * that a browser round trip hands back to the fragment that asked for it.
     */
    public static final String EXTRA_DATA = TickeosLibrary.EXTRA_DATA;

    /**
     * When set, back presses are not offered to the local back listener of the current screen.
     */
    public static final String EXTRA_NO_BACK_LISTENER = TickeosActivity.class.getName() + ".NO_BACK_LISTENER";

    /**
     * Bundle key under which the library settings are written in onSaveInstanceState and read back
     * in onCreate.
     */
    private static final String KEY_SETTINGS = TickeosActivity.class.getName() + ".SETTINGS";

    /**
     * Maps done URIs to the fragment, request code and extras waiting for them. It is created in
     * onCreate and is saved and restored with the instance state, so pending browser round trips
     * survive the activity being recreated.
     */
    private BrowserUris mBrowserUris;
    /**
     * Holds only one listener; setting a new one replaces the old one.
     */
    private OnBackPressedListener mLocalOnBackPressedListener;
    /**
     * Set when a fullscreen message dialog is shown, so that the cancel callback can dismiss it;
     * it is not cleared after dismissal.
     */
    private Dialog mFullscreenMessageDialog;

    /**
     * A screen that wants to handle back presses itself, e.g. to go back in a web view.
     */
    public interface OnBackPressedListener {
        /**
         * @return true when the back press was consumed
         */
        boolean onBackPressed();
    }

    public EosFragmentManager getEosFragmentManager() {
        return mFragmentManager;
    }

    public NavigationViewController getNavigationController() {
        return mNavigationController;
    }

    public void setLocalOnBackPressedListener(final OnBackPressedListener listener) {
        mLocalOnBackPressedListener = listener;
    }

    /**
     * Clears the listener only if it is still the given one. A screen that leaves late therefore
     * does not remove a listener that a newer screen has already set.
     */
    public void unsetLocalOnBackPressedListener(final OnBackPressedListener listener) {
        if (mLocalOnBackPressedListener == listener) {
            mLocalOnBackPressedListener = null;
        }
    }

    /**
     * Delegates to mBrowserUris, which exists only once onCreate has run.
     */
    public BrowserUris.UriPair generateUriPair() {
        return mBrowserUris.generateUriPair();
    }

    /**
     * Registers the fragment to receive a result when doneUri comes back in an intent; see
     * handleIntent.
     */
    public void putBrowserData(final Uri doneUri, final Fragment fragment, final int requestCode, final Bundle extras) {
        mBrowserUris.put(doneUri, fragment, requestCode, extras);
    }

    /**
     * Registers the done URL of the browser data for the fragment and builds the URL to open: the
     * redirect URL with the redirect parameters as its query.
     */
    public Uri generateRedirectUrl(final BrowserData browserData, final Fragment fragment, final int requestCode, final Parcelable body) {
        // Without a done URL, nothing is registered here for the fragment; the redirect URL is
        // still built.
        if (browserData.getDoneUrl() != null) {
            mBrowserUris.put(Uri.parse(browserData.getDoneUrl()), fragment, requestCode, body);
        }
        final Uri.Builder builder = Uri.parse(browserData.getRedirectUrl()).buildUpon();
        if (browserData.getRedirectParameters() != null) {
            for (Map.Entry<String, JsonElement> entry : browserData.getRedirectParameters().entrySet()) {
                // Each value is read with getAsString and encoded by appendQueryParameter. For
                // example, parameters a=1 and b=x turn redirect URL R into R?a=1&b=x.
                builder.appendQueryParameter(entry.getKey(), entry.getValue().getAsString());
            }
        }
        return builder.build();
    }

    public void removeDoneUri(final Intent intent) {
        mBrowserUris.remove(intent);
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        // The library must be initialised before setTheme reads the active theme, and the theme
        // must be set before super.onCreate.
        TickeosLibraryInternal.init(this);
        setTheme(EosViewUtils.getActiveThemeId(this));
        super.onCreate(savedInstanceState);

        // Built on every create, whether fresh or restored; on a restore, the branch below fills
        // it from the saved state.
        mBrowserUris = new BrowserUris(this, mFragmentManager);

        if (savedInstanceState != null) {
            mBrowserUris.restoreInstanceState(savedInstanceState);
            final Bundle settings = savedInstanceState.getBundle(KEY_SETTINGS);
            if (settings != null) {
                TickeosLibraryInternal.weakRestoreSettings(settings);
            }
            // When the fragment manager reports that it restored its screens, the intent is not
            // handled again, so the intent's screen is not opened on top of the restored back
            // stack.
            if (mFragmentManager.restoreInstanceState(savedInstanceState)) {
                return;
            }
        } else {
            // First create only: starts a message session, requests fullscreen_launch messages
            // with this activity as the callback (see onMessageListLoaded), and starts a product
            // sync.
            MessagesChecker.getInstance().initNewSession(this);
            MessagesChecker.getInstance().getMessagesOfType(this, this, "fullscreen_launch");
            TickeosLibraryInternal.syncProducts(this, true, false);
        }

        // Also reached after a restore in which the fragment manager returned false. enterTab is
        // true here, so an intent without data still forwards an empty bundle.
        handleIntent(getIntent(), true);
    }

    @Override
    protected void onNewIntent(final Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls, such as the one in onBackPressed, see this intent
        // instead of the launching one.
        setIntent(intent);
        // enterTab is false here, so an intent that carries no data and no shortcut action leaves
        // the current screen unchanged.
        handleIntent(intent, false);
    }

    /**
     * A browser re-entry URI goes back to the fragment that registered it; a shortcut action or
     * the library data bundle opens its screen; anything else shows the root screen.
     */
    private void handleIntent(final Intent intent, final boolean enterTab) {
        // A non-null request means the intent carries a done URI that was registered earlier.
        final BrowserUris.BrowserRequest request = mBrowserUris.get(intent);
        if (request != null) {
            // The fragment is held weakly. If it is gone, the result is dropped, but the intent
            // still counts as handled.
            final Fragment fragment = request.fragment.get();
            if (fragment != null) {
                final Intent result = new Intent();
                result.setData(intent.getData());
                result.putExtra(EXTRA_DATA, request.data);
                // The result code is derived from the returned URI by BrowserUris.uriToResultCode.
                // The result intent carries that URI and, under EXTRA_DATA, the data stored at
                // registration.
                fragment.onActivityResult(request.requestCode, BrowserUris.uriToResultCode(intent.getData()), result);
            }
            return;
        }

        Bundle data = intent.getBundleExtra(EXTRA_DATA);
        // A shortcut action replaces any data bundle the intent carries.
        if (ApplicationShortcutHandler.TICKET_LIST.equals(intent.getAction())) {
            data = new TickeosIntentBuilder().action(TickeosLibrary.LibraryAction.SHOW_TICKET_LIST_SCREEN).createData();
        } else if (ApplicationShortcutHandler.PRODUCT_LIST.equals(intent.getAction())) {
            data = new TickeosIntentBuilder().action(TickeosLibrary.LibraryAction.SHOW_PRODCUT_LIST_SCREEN).createData();
        }
        // Example: a TICKET_LIST shortcut launch builds data for the ticket list screen and
        // forwards it, while a plain launch with no extra and enterTab true forwards an empty
        // bundle.
        if (data != null) {
            TickeosLibraryInternal.forwardToFragment(this, data, enterTab);
        } else if (enterTab) {
            TickeosLibraryInternal.forwardToFragment(this, new Bundle(), true);
        }
    }

    @Override
    public void onBackPressed() {
        // The flag is read from the current intent, so an intent delivered through onNewIntent can
        // change it.
        if (!getIntent().getBooleanExtra(EXTRA_NO_BACK_LISTENER, false)
                && mLocalOnBackPressedListener != null && mLocalOnBackPressedListener.onBackPressed()) {
            return;
        }
        // Default back handling runs only when onDrawerBackPressed returns true.
        if (onDrawerBackPressed()) {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        getMenuInflater().inflate(R.menu.tickeos_main_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        if (item.getItemId() == R.id.tickeos_main_menu_info) {
            mFragmentManager.performFragmentTransaction(new InfoOptionFragment(), true, "InfoOptionFragment");
            return true;
        } else if (item.getItemId() == R.id.tickeos_main_menu_services) {
            mFragmentManager.performFragmentTransaction(new ServiceOptionFragment(), true, "ServiceOptionFragment");
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // updateActivity is called before onStart, so the shared handler is bound to this activity
        // instance when it starts.
        final PurchaseFinishedHandler purchaseFinishedHandler = PurchaseFinishedHandler.getInstance(this);
        purchaseFinishedHandler.updateActivity(this);
        purchaseFinishedHandler.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Fragment transactions recorded as failed are retried once the activity is resumed again.
        mFragmentManager.performFailedTransactions();
    }

    @Override
    protected void onSaveInstanceState(final Bundle outState) {
        // Flags the fragment manager first, then writes fragments, browser registrations and
        // library settings, all before super saves the rest.
        mFragmentManager.setInstanceStateSaved(true);
        mFragmentManager.saveInstanceState(outState);
        mBrowserUris.saveInstanceState(outState);
        outState.putBundle(KEY_SETTINGS, TickeosLibraryInternal.getSettings());
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onStop() {
        // Stops the shared purchase handler before the activity's own stop, mirroring onStart.
        PurchaseFinishedHandler.getInstance(this).onStop();
        super.onStop();
    }

    @Override
    public void onMessageListLoaded(final List<Message> messageList) {
        // Messages are first filtered against the stored history. Nothing is shown when none
        // remain or when the activity is finishing, since a dialog cannot be shown on a closing
        // activity.
        final List<Message> filtered = MessagesChecker.getInstance().filterMessagesByHistory(this, messageList);
        if (filtered == null || filtered.isEmpty() || isFinishing()) {
            return;
        }
        // Only the first remaining message is shown. The layout is inflated without a parent
        // because the dialog's setContentView attaches it.
        final LinearLayout layout = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.tickeos_message_fullscreen, null);
        final MessagesHandler messagesHandler = new MessagesHandler();
        messagesHandler.setListener(this);
        messagesHandler.createFullscreenDialogMessage(this, filtered.get(0), layout);
        // Each call creates a new dialog and replaces the stored reference, so the cancel callback
        // can dismiss only the most recent dialog.
        mFullscreenMessageDialog = new Dialog(this, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        mFullscreenMessageDialog.setContentView(layout);
        mFullscreenMessageDialog.show();
    }

    @Override
    public void notifyMessageInlineDialogCancelClick() {
    }

    @Override
    public void notifyMessageFullscreenDialogCancelClick() {
        // Still null when no fullscreen message has been shown.
        if (mFullscreenMessageDialog != null) {
            mFullscreenMessageDialog.dismiss();
        }
    }

    @Override
    public void notifyMessageOpenWebLinkClicked(final String url) {
        // A null URL is ignored; otherwise the page opens in the library's information screen
        // under the information headline.
        if (url != null) {
            final String headline = getResources().getString(R.string.headline_information);
            mFragmentManager.performFragmentTransaction(new ViewInformationFragment(url, headline), null, true, "ViewInformationFragment");
        }
    }

    @Override
    public void notifyMessageOpenStoreLinkClicked(final String url) {
        // Hands the URL to another app through an ACTION_VIEW intent.
        if (url != null) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        }
    }
}
