/*
 * Hosts a ViewPager of rendered ticket pages with a circle page indicator, and keeps a dynamic
 * Aztec barcode fresh for secure-ticketing backends. configure must run after construction: it
 * sets the pager background from the template, creates the TicketPagerAdapter on the first call
 * and only refreshes it afterwards, and wires page-view tracking. While the window has focus and
 * secure ticketing is enabled, a Timer regenerates the barcode every ten seconds on its own thread
 * and hands it to the adapter on the UI thread. Detaching stops the timer, releases the adapter
 * and unregisters it from beacon inspection.
 */
package de.rendavia.mticket.ticket.pager;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.ViewPager;

import de.rendavia.mticket.backend.BackendManager;
import de.rendavia.mticket.beacon.BeaconTicketInspection;
import de.rendavia.mticket.common.GraphicUtils;
import de.rendavia.mticket.common.LogCat;
import de.rendavia.mticket.model.ticket.BaseTicket;
import de.rendavia.mticket.model.ticket.BaseTicketMeta;
import de.rendavia.mticket.model.ticket.BaseTicketTemplate;
import de.rendavia.mticket.model.ticket.TicketHeader;
import de.rendavia.mticket.model.ticket.TicketHeaderCompilation;
import de.rendavia.mticket.model.ticket.TicketHeaderContentColor;
import de.rendavia.mticket.model.ticket.TicketHeaderContentGradient;
import de.rendavia.mticket.secureticketing.SecureTicketingAccessor;
import de.rendavia.mticket.view.pageindicator.TickeosCirclePageIndicator;
import de.tickeos.mobile.android.R;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Timer;
import java.util.TimerTask;

public class TicketPager extends RelativeLayout {

    private static final String TAG = "TicketPager";

    /**
     * Period of the barcode refresh in milliseconds: 1000 * 10 = 10 000 ms.
     */
    private static final long SMT_BARCODE_UPDATE_FREQUENCY = 1000L * 10L; // every 10 seconds

    private ViewPager mPager;
    private TicketPagerAdapter mPagerAdapter;
    private TickeosCirclePageIndicator mPageIndicator;

    /**
     * Timer and task are created and cleared together; both null means no refresh is running.
     */
    private Timer mTimer;
    private UpdateAztecImageTask mUpdateTask;

    private TicketViewPageTracker mPageViewTracker;

    /**
     * Stored by configure and captured by each new UpdateAztecImageTask, so the timer should only
     * start after configure has run.
     */
    private BaseTicket mTicket;
    private Activity mActivity;

    /**
     * Non-null only when setup found all beacon conditions met; every listener add and remove is
     * guarded by it.
     */
    private BeaconTicketInspection mBeaconTicketInspection;

    /**
     * Passed to the adapter only when configure creates it, so it has to be set before the first
     * configure call.
     */
    private View.OnClickListener mOnWebviewClickListener;

    public TicketPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        setup();
    }

    public TicketPager(Context context) {
        super(context);
        setup();
    }

    private void setup() {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        // Inflating with attachToRoot true puts the layout's children inside this view, so the
        // following findViewById calls find them.
        inflater.inflate(R.layout.tickeos_ticket_pager, this, true);
        mPager = findViewById(R.id.tickeos_ticket_view_pager);
        mPageIndicator = findViewById(R.id.tickeos_ticket_page_indicator);

        // Scan for BLE beacons
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
                && BackendManager.getActiveBackend().hasFeatureBeaconTicketInspection()
                && ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_COARSE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) {
            // The conditions are checked once per construction: Android 5.0 or newer, a backend
            // offering beacon ticket inspection, and coarse location permission already granted; a
            // permission granted later has no effect on this instance.
            mBeaconTicketInspection = BeaconTicketInspection.getInstance();
        }
    }

    private void startUpdateImageTask() {
        // Stops any running timer first, so repeated focus gains never leave two tasks producing
        // barcodes.
        if (mTimer != null || mUpdateTask != null) {
            stopUpdateImageTask();
        }
        mTimer = new Timer();
        mUpdateTask = new UpdateAztecImageTask(mActivity, mTicket);
        // Delay 0 renders the first barcode immediately, then again every
        // SMT_BARCODE_UPDATE_FREQUENCY ms.
        mTimer.scheduleAtFixedRate(mUpdateTask, 0, SMT_BARCODE_UPDATE_FREQUENCY);
    }

    private void stopUpdateImageTask() {
        if (mUpdateTask != null) {
            mUpdateTask.cancel();
            mUpdateTask = null;
        }
        if (mTimer != null) {
            // cancel ends the timer thread and purge drops cancelled tasks; the fields are nulled
            // so a later start sees a stopped state.
            mTimer.cancel();
            mTimer.purge();
            mTimer = null;
        }
    }

    public void configure(Activity activity, BaseTicket ticket, BaseTicketMeta meta, String dynamicColor) {
        mActivity = activity;
        mTicket = ticket;
        BaseTicketTemplate template = ticket.getTemplateObject();

        mPager.setBackground(getBackgroundDrawable(template));

        // The adapter is built only once; later calls keep the meta, template and colour from the
        // first call and only reload the existing pages through notifyDataSetChanged, while the
        // background and ticket are replaced.
        if (mPagerAdapter == null) {
            mPagerAdapter = new TicketPagerAdapter(activity, meta, template, dynamicColor);
            mPagerAdapter.setOnWebviewClickListener(mOnWebviewClickListener);
            mPager.setAdapter(mPagerAdapter);

            if(mBeaconTicketInspection != null) {
                // The adapter is itself the inspection listener, so beacon results flow straight
                // into page rendering.
                mBeaconTicketInspection.addTicketInspectionListener(activity, mPagerAdapter);
            }

        } else {
            mPagerAdapter.notifyDataSetChanged();
        }
        // A new tracker is made per call so its page count matches the adapter's current count.
        mPageViewTracker = new TicketViewPageTracker(mActivity, mPagerAdapter.getCount());
        mPageIndicator.setOnPageChangeListener(mPageViewTracker);

        // The indicator is bound and coloured only for more than one page; a single-page ticket
        // hides it entirely.
        if (mPager.getAdapter() != null && mPager.getAdapter().getCount() > 1) {
            mPageIndicator.setViewPager(mPager);
            mPageIndicator.setFillColor(getPagerIndicatorFillColor(meta, template));
        } else {
            mPageIndicator.setVisibility(GONE);
        }

        // Reports the first page as viewed right away, since the tracker otherwise only hears
        // about later page changes.
        mPageViewTracker.onPageSelected(0);
    }

    /**
     * Get a {@link Drawable} background for the pager from the template.
     *
     * @param template the {@link BaseTicketTemplate} to get the image from.
     * @return a Drawable with or without background image
     */
    public Drawable getBackgroundDrawable(BaseTicketTemplate template) {

        // Fallback drawable returned when the template has no background image or decoding throws.
        BitmapDrawable bitmap = (BitmapDrawable) getResources().getDrawable(R.drawable.fallback_pixel);

        if (template.getContent() != null
                && template.getContent().getBackgroundImage() != null) {
            try {
                // The image arrives as a Base64 string; decoding it yields the raw image bytes for
                // BitmapFactory.
                ByteArrayInputStream is = new ByteArrayInputStream(Base64.decode(
                        template.getContent().getBackgroundImage(),
                        Base64.DEFAULT
                ));
                Bitmap bitmapImage = BitmapFactory.decodeStream(is);
                bitmap = new BitmapDrawable(getResources(), bitmapImage);
                is.close();
            } catch (Exception e) {
                LogCat.stackTrace(TAG, e);
            }
        }
        return bitmap;
    }

    /**
     * Get a fill color for the pager indicator from the template.
     *
     * @return color value
     */
    public int getPagerIndicatorFillColor(BaseTicketMeta ticketMeta, BaseTicketTemplate template) {
        // The header's warn time decides the ticket state, and that state picks which header
        // compilation, and so which background, applies.
        TicketHeader ticketHeader = (TicketHeader) template.getContent().getHeader();
        TicketHeaderCompilation headerCompilation = ticketMeta.getTicketState(
                getContext(), ticketHeader.getWarnTime()).getTicketHeaderCompilation(ticketHeader);

        // Black stays when the background is neither a solid colour nor a gradient; for a gradient
        // the first colour wins, so ["#ff0000", "#0000ff"] gives red.
        int color = Color.BLACK;
        if (headerCompilation.getBackground() instanceof TicketHeaderContentColor) {
            TicketHeaderContentColor colorObj
                    = (TicketHeaderContentColor) headerCompilation.getBackground();
            color = GraphicUtils.parseColor(colorObj.getColor());
        }

        if (headerCompilation.getBackground() instanceof TicketHeaderContentGradient) {
            TicketHeaderContentGradient gradientObj
                    = (TicketHeaderContentGradient) headerCompilation.getBackground();
            String gradientColor = gradientObj.getColors().get(0);
            color = GraphicUtils.parseColor(gradientColor);
        }

        return color;
    }

    @Override
    protected void onDetachedFromWindow() {

        // Stops barcode refresh before teardown so no task posts into a pager whose adapter is
        // gone.
        stopUpdateImageTask();

        if (mPager != null)
        {
            // Clearing the adapter lets the pager remove its pages through the adapter's
            // destroyItem, which destroys each WebView.
            mPager.setAdapter(null);
        }

        if(mBeaconTicketInspection != null)
        {
            // Removes the same adapter instance that configure registered.
            mBeaconTicketInspection.removeTicketInspectionListener(getContext(), mPagerAdapter);
        }
        super.onDetachedFromWindow();

    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // Only secure-ticketing backends refresh the barcode, and only while this window has
        // focus, so a covering dialog or leaving the screen stops the timer.
        if (BackendManager.getActiveBackend().hasFeatureSecureTicketing()) {
            if (hasFocus) {
                startUpdateImageTask();
            } else {
                stopUpdateImageTask();
            }
        }

        super.onWindowFocusChanged(hasFocus);
    }

    /**
     * Runs on the Timer thread: turns the ticket's Aztec content into a dynamic bitmap through
     * SecureTicketingAccessor, encodes it as Base64 PNG and posts it to the adapter on the UI
     * thread. Exceptions are only printed, so a failed tick leaves the previous image in place and
     * the next tick tries again.
     */
    private class UpdateAztecImageTask extends TimerTask {

        private final String TAG = "UpdateAztecImageTask";

        /**
         * Captured at construction, so a later configure takes effect only when the timer is
         * restarted.
         */
        private Activity mActivity;

        private BaseTicket mTicket;

        private UpdateAztecImageTask(Activity activity, BaseTicket ticket) {
            mActivity = activity;
            mTicket = ticket;
        }

        @Override
        public void run() {
            try {
                Thread.currentThread().setName("UpdateAztecImageTask");
                Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
                SecureTicketingAccessor stAccessor
                        = SecureTicketingAccessor.getInstance(getContext());
                String aztecBarcodeString = mTicket.getAztecContent();

                Bitmap dynamicBitmap = stAccessor.getDynamicTicketBitmap(aztecBarcodeString);
                final String imageStringBase64 = convertBitmapToBase64(dynamicBitmap);

                // The adapter reloads WebViews, which has to happen on the UI thread.
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mPagerAdapter.updateAztecImage(imageStringBase64);
                    }

                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * PNG is lossless, so the quality value 100 has no effect; the bytes are Base64 encoded
         * for embedding in the page HTML.
         */
        private String convertBitmapToBase64(Bitmap bitmapBarcode) {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            bitmapBarcode.compress(Bitmap.CompressFormat.PNG, 100, baos);
            byte[] imageBytes = baos.toByteArray();
            return Base64.encodeToString(imageBytes, Base64.DEFAULT);
        }
    }

    public void setOnWebviewClickListener(View.OnClickListener listener) {
        this.mOnWebviewClickListener = listener;
    }
}
