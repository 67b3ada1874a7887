/*
 * Shows one stored ticket. The purchase id from the launching intent starts an async load of the
 * ticket meta. Its callback then starts the ticket load, and setTemplate runs only after both have
 * arrived: it picks a layout, checks signatures and fills the header and pager. Menu, timer and
 * redraw code all read the shared meta, ticket and template fields that this load chain sets. A
 * Handler timer reruns updateTicketTemplate just after the current ticket state ends and
 * reschedules itself until the template expires; losing window focus cancels it.
 */
package de.rendavia.mticket.ticket;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.google.gson.reflect.TypeToken;
import de.rendavia.mticket.CustomErrorDialog;
import de.rendavia.mticket.TickeosIntentBuilder;
import de.rendavia.mticket.backend.BackendManager;
import de.rendavia.mticket.buyticket.dashboard.TicketMetaDbCallback;
import de.rendavia.mticket.buyticket.dashboard.TicketMetaDbTask;
import de.rendavia.mticket.common.GsonUtils;
import de.rendavia.mticket.common.LogCat;
import de.rendavia.mticket.common.ServiceUtils;
import de.rendavia.mticket.crypto.SymmetricKeyDecryption;
import de.rendavia.mticket.helper.EosViewUtils;
import de.rendavia.mticket.helper.ResourceUtils;
import de.rendavia.mticket.helper.SignatureVerifier;
import de.rendavia.mticket.internal.TickeosLibraryInternal;
import de.rendavia.mticket.model.ticket.BaseTicket;
import de.rendavia.mticket.model.ticket.BaseTicketMeta;
import de.rendavia.mticket.model.ticket.BaseTicketTemplate;
import de.rendavia.mticket.model.ticket.TicketHeader;
import de.rendavia.mticket.model.ticket.TicketHeader2;
import de.rendavia.mticket.model.ticket.TicketTemplateDynamicColor;
import de.rendavia.mticket.model.ticket.action.TicketAction;
import de.rendavia.mticket.model.ticket.ticketstate.TicketState;
import de.rendavia.mticket.network.HttpUtils;
import de.rendavia.mticket.peer.ticket.TicketMetaUpdateDbCallback;
import de.rendavia.mticket.peer.ticket.TicketStorageHelper;
import de.rendavia.mticket.services.sync.tickets.TicketSyncService;
import de.rendavia.mticket.sharedprefs.MobileShopPrefKey;
import de.rendavia.mticket.sharedprefs.SharedPrefs;
import de.rendavia.mticket.ticket.header.TicketHeader2Factory;
import de.rendavia.mticket.ticket.header.TicketHeaderView;
import de.rendavia.mticket.ticket.pager.TicketPager;
import de.rendavia.mticket.tracking.Tracking;
import de.tickeos.mobile.android.R;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Implements the three database callbacks so the async tasks can report back here; the click
 * listener serves both WebView taps from the pager and the activation button.
 */
public class TickeosTicketActivity extends AppCompatActivity implements View.OnClickListener, TicketMetaDbCallback,
        TicketDbCallback, TicketMetaUpdateDbCallback {
    private static final String TAG = "TickeosTicketActivity";
    /**
     * Intent extra key holding the purchase id; the not-found log message in onTicketLoaded also
     * uses it.
     */
    public static final String TICKET_ID = "ticket";
    private static final String NFC_MIME_TYPE = "data/de.eos.uptrade.mobile_ticket";
    private static SimpleDateFormat sDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.GERMANY);
    private ViewGroup mHeader;
    private TicketPager mPager;
    private ViewGroup mNavigationContainer;
    private Button mActivation;
    private String mPurchaseId;
    private BaseTicketMeta mMeta;
    private BaseTicket mTicket;
    private BaseTicketTemplate mTemplate;
    /**
     * End of the current ticket state plus 500 ms, set by initTimer; onStart compares it with the
     * clock to redraw after that time has passed while the screen was stopped.
     */
    private Date mNextChangeDate;
    /**
     * Recreated on each initTimer run that schedules a change, and set to null when focus is lost
     * so the pending redraw is dropped.
     */
    private Handler mHandler;
    private Runnable mTemplateUpdateRunnable;
    /**
     * Kept so that a repeated load call does not start a second task while one is in flight, and
     * so onWindowFocusChanged can tell whether the ticket has loaded.
     */
    private TicketDbTask mTicketDbTask;
    private TicketMetaDbTask mTicketMetaDbTask;

    private void buyAgain(final TicketAction ticketAction) {
        // Leaves this screen: startMTicketAction opens the product screen with the rebuy action
        // and then finishes this activity.
        startMTicketAction(new TickeosIntentBuilder().privShowProduct(ticketAction, "rebuy_ticket"));
    }

    private void checkSignature() {
        SignatureVerifier sv = new SignatureVerifier(getApplicationContext());
        // When verification fails, a dialog that cannot be cancelled makes the user close the
        // ticket. The error is tracked and a fresh template download is requested for this single
        // purchase.
        if (!sv.verifyTicketSignature(mTicket, mMeta, mTemplate)) {

            AlertDialog.Builder alertDialog = CustomErrorDialog.build(this, R.string.error_ticket_signature_invalid);
            alertDialog.setCancelable(false);
            alertDialog.setNeutralButton(R.string.dialog_set, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    TickeosTicketActivity.this.finish();
                }
            });
            alertDialog.create().show();

            Tracking.getTracker()
                    .trackErrorEvent("global", getString(R.string.error_ticket_signature_invalid));
            ArrayList<String> ids = new ArrayList<>(1);
            ids.add(mPurchaseId);
            TickeosLibraryInternal.downloadTicketTemplates(this, ids);
        }
    }

    /**
     * Reads the template colour file (encrypted, then gzipped JSON) and returns the colour whose
     * year and week match the current timestamp. It returns null when the file is missing, the
     * list parses to null or no entry matches this week.
     */
    private String getDynamicColor() {
        //Hack: Dynamic color of ticket view
        InputStream fis = null;
        try {
            fis = new FileInputStream(TicketSyncService.getTicketTemplateColorFile(this));
        } catch (FileNotFoundException ignore) {

        }

        // A missing file leaves fis null, which means no dynamic colour.
        if (fis == null) {
            return null;
        }

        String json = null;
        final byte[] encrypted = HttpUtils.convertInputStreamToByteArray(fis);
        final byte[] gzipedJson = SymmetricKeyDecryption.decrypt(encrypted, SymmetricKeyDecryption.getAESKey());
        try {
            json = SymmetricKeyDecryption.gunzip(gzipedJson);
            fis.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        final Type listType = new TypeToken<ArrayList<TicketTemplateDynamicColor>>() {
        }.getType();
        final List<TicketTemplateDynamicColor> color = GsonUtils.getGson().fromJson(json, listType);

        // Weeks come from a German-locale calendar with Monday as the first day, so a Monday and
        // the Sunday after it map to the same year/week entry.
        final Calendar c = Calendar.getInstance(Locale.GERMAN);
        c.setTimeInMillis(ServiceUtils.getCurrentTimestamp());
        c.setFirstDayOfWeek(Calendar.MONDAY);
        int year = c.get(Calendar.YEAR);
        int weekOfYear = c.get(Calendar.WEEK_OF_YEAR);
        // If gunzip threw, json stays null and Gson returns null for null input, so that case ends
        // here too.
        if (color == null) {
            return null;
        }
        for (TicketTemplateDynamicColor i : color) {
            if (i.getYear() == year && i.getWeek() == weekOfYear) {
                return i.getColor();
            }
        }
        return null;
    }

    /**
     * Throws when the key is absent, so every intent that opens this screen must carry TICKET_ID.
     */
    private String getTicketIdFromExtras() {
        final Bundle extras = getIntent().getExtras();
        if (!extras.containsKey(TICKET_ID)) {
            throw new RuntimeException("No ticket_id found. You have to provide this argument here.");
        }
        return extras.getString(TICKET_ID);
    }

    private boolean hasNfcPermission() {
        final PackageManager pm = getPackageManager();
        return pm.checkPermission(Manifest.permission.NFC, getPackageName()) == PackageManager.PERMISSION_GRANTED;
    }

    private void loadTicketFromDb(@NonNull String purchaseId) {
        // Starts a new load only when no task is in flight, so onTicketLoaded is not delivered
        // twice for overlapping calls.
        if (mTicketDbTask == null || !mTicketDbTask.isRunning()) {
            mTicketDbTask = new TicketDbTask(this, getApplicationContext(), purchaseId);
            mTicketDbTask.execute();
        }
    }

    private void loadTicketMetaFromDb(@NonNull String purchaseId) {
        if (mTicketMetaDbTask != null && mTicketMetaDbTask.isRunning()) {
            return;
        }
        if (getApplicationContext() != null) {
            mTicketMetaDbTask = new TicketMetaDbTask(this, getApplicationContext(), purchaseId);
            mTicketMetaDbTask.execute();
        }
    }

    private void requestReceipt(String id) {
        startMTicketAction(new TickeosIntentBuilder().requestReceipt(id));
    }

    private void restoreScreenBrightnessToUserDefault() {
        WindowManager.LayoutParams layout = getWindow().getAttributes();
        // -1 means the window sets no brightness of its own, which hands control back to the
        // system setting.
        layout.screenBrightness = -1F;
        getWindow().setAttributes(layout);
    }

    private void setScreenMaxBrightness() {
        WindowManager.LayoutParams layout = this.getWindow().getAttributes();
        // 1F is full brightness for this window only.
        layout.screenBrightness = 1F;
        this.getWindow().setAttributes(layout);
    }

    /**
     * Runs once the ticket has loaded and needs both mTicket and mMeta to be set, which the
     * meta-then-ticket load order provides. It chooses the layout, binds the views and draws the
     * first ticket state.
     */
    private void setTemplate() {
        mTemplate = mTicket.getTemplateObject();

        boolean enforceSignature = false;
        long ticketosVersionDate = SharedPrefs.readLong(this, MobileShopPrefKey.TICKEOS_VERSION_DATE, 0L);
        final long enforceDate = BackendManager.getActiveBackend().getSignatureEnforceDate();
        // Signatures become mandatory from the backend's enforce date onward, and zero or less
        // turns enforcement off. With an enforce date of 1000 and now at 999, the check runs only
        // if the ticket carries a full signature set.
        if (enforceDate > 0 && ServiceUtils.getCurrentTimestamp() >= enforceDate) {
            enforceSignature = true;
        }

        boolean hasSignature = false;
        // A ticket counts as signed only when the certificate, meta signature and template
        // signature are all present.
        if (mTicket.getCertificate() != null && mTicket.getMetaSignature() != null
                && mTicket.getTemplateSignature() != null) {
            hasSignature = true;
        }

        if (enforceSignature || hasSignature) {
            checkSignature();
        }

        // The vdv content type wins first, then a TicketHeader2 header; otherwise the default
        // layout is used, and it is also used when the template or its content is missing.
        if (mTemplate != null && mTemplate.getContent() != null) {
            if ("vdv".equals(mTemplate.getContent().getType())) {
                setContentView(R.layout.tickeos_ticket_activity_vdv);
            } else if (mTemplate.getContent().getHeader() instanceof TicketHeader2) {
                setContentView(R.layout.tickeos_ticket_activity2);
            } else {
                setContentView(R.layout.tickeos_ticket_activity);
            }
        } else {
            setContentView(R.layout.tickeos_ticket_activity);
        }
        Toolbar toolbar = findViewById(R.id.tickeos_toolbar);
        // The toolbar shows only for a non-external entitlement that offers a receipt request
        // (with a purchase id) or buy-again, the same conditions onCreateOptionsMenu uses for its
        // items.
        final boolean showActionBar =
                !mMeta.isExternalEntitlement() && ((BackendManager.getActiveBackend().hasFeatureRequestReceipt()
                        && mMeta.getPurchaseId() != null) || (BackendManager.getActiveBackend()
                        .hasFeatureBuyAgain() && mMeta.canBuyAgain()));
        if (toolbar != null) {
            setSupportActionBar(toolbar);
            if (showActionBar) {
                getSupportActionBar().show();
            } else {
                getSupportActionBar().hide();
            }
        }

        // These lookups must follow setContentView, since which views exist depends on the chosen
        // layout.
        mNavigationContainer = findViewById(R.id.grp_navigation);
        mActivation = findViewById(R.id.btn_activation);

        mPager = findViewById(R.id.tickeos_ticket_pager);

        if (mTemplate != null && mTemplate.getContent() != null) {
            // For ipsi content the header is adjusted and the pager's BELOW rule is set to anchor
            // 0, which removes its placement under the header.
            if ("ipsi".equals(mTemplate.getContent().getType())) {
                mTemplate.getContent().ipsiHeaderHack();
                ((RelativeLayout.LayoutParams) mPager.getLayoutParams()).addRule(RelativeLayout.BELOW, 0);
            }
            // a fixed header drops the pager's placement below the header
            if (mTemplate.getContent().getHeader() instanceof TicketHeader
                    && (((TicketHeader) mTemplate.getContent().getHeader()).isFixed())) {
                ((RelativeLayout.LayoutParams) mPager.getLayoutParams()).addRule(RelativeLayout.BELOW, 0);
            }
        }
        mHeader = findViewById(R.id.tickeos_ticket_header);

        mPager.setOnWebviewClickListener(this);
        mPager.setBackgroundColor(ContextCompat.getColor(this, R.color.tickeos_text_white));
        // Must come after the view lookups, because it configures mHeader, mPager and the
        // activation views.
        updateTicketTemplate();
        setStatusBarGradient();
    }

    /**
     * Called on meta load and on resume; when the template has expired, a dialog that cannot be
     * cancelled closes the activity.
     */
    private void showExpiredDialog() {
        if (mMeta.isTemplateExpired()) {
            final AlertDialog.Builder alert = new AlertDialog.Builder(this);
            alert.setCancelable(false);
            alert.setMessage(R.string.ticket_expired).setPositiveButton(R.string.dialog_set,
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            TickeosTicketActivity.this.finish();
                        }
                    });
            alert.create().show();
        }
    }

    /**
     * Every menu action ends here. CLEAR_TOP brings an existing instance of the target screen to
     * the front, and this ticket screen always finishes.
     */
    private void startMTicketAction(TickeosIntentBuilder builder) {
        final Intent intent = builder.create(this);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

    private void toggleScreenMaxBrightness() {
        WindowManager.LayoutParams layout = this.getWindow().getAttributes();
        // Any positive value counts as bright, so each tap switches between the system default
        // (-1) and full brightness (1).
        if (layout.screenBrightness > 0) {
            layout.screenBrightness = -1F;
        } else {
            layout.screenBrightness = 1F;
        }
        this.getWindow().setAttributes(layout);
    }

    /**
     * Redraws the ticket for the current time: the header, then the pager with this week's colour,
     * then the activation button according to the state computed with the header's warn time.
     */
    private void updateTicketTemplate() {
        if (mHeader != null) {
            // A TicketHeaderView reconfigures itself in place; any other container gets a fresh
            // header view from the factory, which replaces its old children.
            if (mHeader instanceof TicketHeaderView) {
                ((TicketHeaderView) mHeader).configure(mMeta, mTemplate);
            } else {
                mHeader.removeAllViews();
                View v = TicketHeader2Factory.INSTANCE.createTicketHeaderLayout(this, mMeta, mTemplate);
                mHeader.addView(v);
            }
        }

        mPager.configure(this, mTicket, mMeta, getDynamicColor());


        final TicketState state = mMeta.getTicketState(this, mTemplate.getContent().getHeader().getWarnTime());
        // When activation is possible, the button shows the return-trip text and its taps reach
        // onClick, which activates the return trip.
        if (state.isActivationPossible(mMeta)) {
            mActivation.setText(mMeta.getActivation().getReturnTrip().getButtonText());
            mActivation.setOnClickListener(this);
            mNavigationContainer.setVisibility(View.VISIBLE);
        } else if (mNavigationContainer != null) {
            mNavigationContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Schedules a redraw 500 ms after the current state ends, so the state read at that point has
     * already moved on. With an end of 12:00:00.000 and now 11:59:50.000, the delay is 10500 ms.
     * Nothing is scheduled without meta, with an expired template, without template content or
     * without an end date.
     */
    protected void initTimer() {
        if (mMeta == null || mMeta.isTemplateExpired() || mTemplate == null || mTemplate.getContent() == null) {
            return;
        }

        int warnTime = mTemplate.getContent().getHeader().getWarnTime();

        final TicketState state = mMeta.getTicketState(this, warnTime);

        if (state.getEnd() == null) {
            return;
        }
        long nextChangeDateInMS = state.getEnd().getTime() + 500;
        mNextChangeDate = new Date(nextChangeDateInMS);
        // A change time that has already passed schedules nothing.
        if (mNextChangeDate.after(ServiceUtils.getCurrentDate())) {
            final long time = mNextChangeDate.getTime();
            final long currentTimestamp = ServiceUtils.getCurrentTimestamp();
            long delay = time - currentTimestamp;
            mHandler = new Handler();
            mTemplateUpdateRunnable = new Runnable() {
                @Override
                public void run() {
                    // When the timer fires, an expired template closes the screen; otherwise the
                    // ticket is redrawn and the next change is scheduled.
                    if (mMeta.isTemplateExpired()) {
                        if (mHandler != null) {
                            mHandler.removeCallbacks(this);
                        }
                        TickeosTicketActivity.this.finish();
                    } else {
                        updateTicketTemplate();
                        initTimer();
                    }
                }
            };
            mHandler.postDelayed(mTemplateUpdateRunnable, delay);
        }
    }

    @Override
    public void onClick(View v) {
        // Taps on the pager's WebView toggle brightness unless the backend keeps tickets at full
        // brightness all the time.
        if (v instanceof WebView) {
            if (!BackendManager.getActiveBackend().hasFeatureTicketAllwaysFullbrightness()) {
                toggleScreenMaxBrightness();
            }
        } else {
            if (R.id.btn_activation == v.getId()) {
                // The result comes back through onTicketMetaUpdated, which redraws on success.
                TicketStorageHelper.activateReturnTrip(this, this, mMeta, ServiceUtils.getCurrentDate());
            }
        }
    }

    @SuppressLint("SourceLockedOrientationActivity")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Library init and the theme come before super.onCreate so the theme applies to the
        // window.
        TickeosLibraryInternal.init(this);
        setTheme(EosViewUtils.getActiveThemeId(this));
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        mPurchaseId = getTicketIdFromExtras();
        // Starts the load chain: the meta first, then the ticket from onTicketMetaLoaded.
        loadTicketMetaFromDb(mPurchaseId);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // External entitlements get no menu; otherwise each item is visible only when its backend
        // feature is on and the meta supports it.
        if (mMeta.isExternalEntitlement()) {
            return false;
        } else {
            getMenuInflater().inflate(R.menu.ticket_actions, menu);
            MenuItem requestReceiptItem = menu.findItem(R.id.action_request_receipt);
            if (requestReceiptItem != null) {
                final boolean visible =
                        BackendManager.getActiveBackend().hasFeatureRequestReceipt() && mMeta.getPurchaseId() != null;
                requestReceiptItem.setVisible(visible);
            }
            MenuItem buyAgainItem = menu.findItem(R.id.action_buy_again);
            if (buyAgainItem != null) {
                final boolean visible =
                        BackendManager.getActiveBackend().hasFeatureBuyAgain() && mMeta.canBuyAgain();
                buyAgainItem.setVisible(visible);
            }
            return true;
        }
    }

    @Override
    protected void onDestroy() {
        // A TicketHeaderView is destroyed explicitly; any other header only has its reference
        // dropped.
        if (mHeader instanceof TicketHeaderView) {
            TicketHeaderView header = (TicketHeaderView) mHeader;
            header.destroy();
        } else {
            mHeader = null;
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        int itemId = item.getItemId();
        if (itemId == android.R.id.home) {
            onBackPressed();
            return true;
        }
        if (itemId == R.id.action_request_receipt) {
            requestReceipt(mMeta.getPurchaseId());
            return true;
        }
        if (itemId == R.id.action_buy_again) {
            buyAgain(mMeta.getRebuyNextAction());
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        // Full brightness applies only while the screen is in front: pausing restores the system
        // value and resuming sets full brightness again.
        if (BackendManager.getActiveBackend().hasFeatureTicketAllwaysFullbrightness()) {
            restoreScreenBrightnessToUserDefault();
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (BackendManager.getActiveBackend().hasFeatureTicketAllwaysFullbrightness()) {
            setScreenMaxBrightness();
        }

        // Shows the expiry dialog only when the meta task is not running; during the first load,
        // onTicketMetaLoaded shows it instead.
        if (mTicketMetaDbTask == null || !mTicketMetaDbTask.isRunning()) {
            showExpiredDialog();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // If the scheduled change passed while the timer was cancelled, redraw right away.
        if (mNextChangeDate != null && mNextChangeDate.getTime() < ServiceUtils.getCurrentTimestamp()) {
            updateTicketTemplate();
        }
    }

    @Override
    public void onTicketLoaded(BaseTicket ticket) {
        mTicket = ticket;
        // A missing ticket is logged and the screen closes; otherwise the template is set up and
        // the change timer started.
        if (mTicket == null) {
            LogCat.e(TAG, "TicketId " + mPurchaseId + " not found in Table " + TICKET_ID);
            finish();
        } else {
            setTemplate();
            initTimer();
        }
    }

    @Override
    public void onTicketMetaLoaded(BaseTicketMeta ticketMeta) {
        mMeta = ticketMeta;
        // A missing meta is logged and the screen closes; otherwise expiry is checked and the
        // ticket load begins.
        if (mMeta == null) {
            LogCat.e(TAG,
                    "onCreate() TicketId " + mPurchaseId + " not found in Table " + "ticket_meta");
            finish();
        } else {
            showExpiredDialog();
            loadTicketFromDb(mPurchaseId);
        }
    }

    @Override
    public void onTicketMetaUpdated(Boolean res) {
        // Redraws only when the meta update reports success.
        if (res) {
            updateTicketTemplate();
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        // The timer runs only while the window has focus. Gaining focus schedules it once the
        // ticket task is no longer running; losing focus cancels it and drops the handler.
        if (hasFocus) {
            if (mTicketDbTask == null || !mTicketDbTask.isRunning()) {
                initTimer();
            }
        } else {
            if (mHandler != null) {
                mHandler.removeCallbacks(mTemplateUpdateRunnable);
                mHandler = null;
            }
        }
    }

    /**
     * From Lollipop on, the window draws the system bar backgrounds and takes as its background
     * the drawable named by the backend's status bar file.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void setStatusBarGradient() {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            Drawable background =
                    getResources().getDrawable(ResourceUtils.getIdentifier(getResources(),
                            BackendManager.getActiveBackend().getStatusBarFile(), "drawable"));

            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

            window.setBackgroundDrawable(background);
        }
    }
}
