/*
 * Renders each page of a ticket template as a WebView inside a ViewPager. A page's HTML is the
 * template page with placeholders replaced: the cached CSS, the Aztec barcode, return-trip
 * validity dates, a beacon security code and a colour code. The CSS depends on the ticket state
 * and any beacon scan result, so it is cached until notifyDataSetChanged clears it and reloads
 * every live WebView. Beacon inspection callbacks and new barcode images update state and then
 * trigger that reload, and each WebView reports short taps to the click listener.
 */
package de.rendavia.mticket.ticket.pager;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Color;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.viewpager.widget.PagerAdapter;

import de.rendavia.mticket.backend.BackendManager;
import de.rendavia.mticket.beacon.BeaconColorMapper;
import de.rendavia.mticket.beacon.BeaconScanResult;
import de.rendavia.mticket.beacon.BeaconTicketInspectionListener;
import de.rendavia.mticket.common.LogCat;
import de.rendavia.mticket.helper.DateFormatter;
import de.rendavia.mticket.model.ticket.BaseTicketMeta;
import de.rendavia.mticket.model.ticket.BaseTicketTemplate;

import java.util.Locale;

public class TicketPagerAdapter extends PagerAdapter implements
        BeaconTicketInspectionListener {

    /**
     * The default color code if there is no color code set.
     */
    private static final String COLOR_CODE_FALLBACK = "#7b7c7c";

    /**
     * Slides the ipsi logo across the page and back every 4 s. Each "%f" is replaced as plain text
     * with the template's logo width, so a width of "120" yields "width: 120px" and
     * "margin-left:-120px", putting the logo's right edge at the right border at the halfway
     * point.
     */
    private static final String IPSI_CSS = "img.ipsi_animation { "
            + "width: %fpx; "
            + "position: relative; "
            + "-webkit-animation-name: animation; "
            + "animation-name: animation; "
            + "-webkit-animation-iteration-count: infinite; "
            + "animation-iteration-count: infinite; "
            + "-webkit-animation-duration: 4s; "
            + "animation-duration: 4s; "
            + "} "
            + "@-webkit-keyframes animation { "
            + "0% {left: 0px; top: 0px;} "
            + "50% {left: 100%; top: 0px; margin-left:-%fpx;} "
            + "100% {left: 0px; top: 0px;} "
            + "} "
            + "@keyframes animation { "
            + "0% {left: 0px; top: 0px;} "
            + "50% {left: 100%; top: 0px; margin-left:-%fpx;} "
            + "100% {left: 0px; top: 0px;} "
            + "}";

    private static final String TAG = "TicketPagerAdapter";

    /**
     * Live WebViews keyed by page position, filled in instantiateItem and emptied in destroyItem;
     * notifyDataSetChanged reloads exactly these.
     */
    private final SparseArray<WebView> mViews = new SparseArray<>(3);

    private Activity mActivity;

    private BaseTicketMeta mMeta;
    private BaseTicketTemplate mTemplate;
    private String mDynamicColor;

    private static final float SCROLL_THRESHOLD_DIP = 10f;
    /**
     * Tap movement tolerance in pixels: density 2.0 gives 20 px, density 0.75 gives 7 because the
     * cast truncates 7.5.
     */
    private final int mScrollThreshold;

    /**
     * Latest beacon result; while set it colours the beacon CSS classes and fills the security
     * code.
     */
    private BeaconScanResult mBeaconScanResult = null;
    /**
     * Base64 PNG from TicketPager's refresh task; null until the first update.
     */
    private String mAztecImage;

    /**
     * Built once per refresh cycle; null forces getCssStyle to rebuild.
     */
    private String mCachedCss = null;

    private View.OnClickListener mOnWebviewClickListener;

    /**
     * Instantiate ticket pager adapter
     */
    public TicketPagerAdapter(
            Activity activity, BaseTicketMeta meta, BaseTicketTemplate template, String dynamicColor) {
        this.mActivity = activity;
        this.mMeta = meta;
        this.mTemplate = template;
        this.mDynamicColor = dynamicColor;
        this.mScrollThreshold = (int) (activity.getResources().getDisplayMetrics().density
                * SCROLL_THRESHOLD_DIP);
    }

    /**
     * Create and load Webview with configured style
     */
    @SuppressLint("NewApi")
    private WebView createWebView(int page) {
        final WebView webView = new WebView(mActivity.getApplicationContext());
        webView.setAlpha(1);
        // JavaScript is enabled only for the ipsi and vdv template types; all other types render
        // without it.
        if ("ipsi".equals(mTemplate.getContent().getType())
                || "vdv".equals(mTemplate.getContent().getType())) {
            webView.getSettings().setJavaScriptEnabled(true);
        }
        webView.loadDataWithBaseURL(
                "http://ignore", getPageContent(page), "text/html", "utf-8", null);
        webView.setBackgroundColor(Color.TRANSPARENT);


        // Detects taps: ACTION_DOWN records the start, a move farther than mScrollThreshold from
        // it cancels the tap, and ACTION_UP with the tap still open calls the click listener. With
        // a 20 px threshold, a move of 12 px across and 16 px down is exactly 20 px and still
        // counts as a tap.
        webView.setOnTouchListener(new View.OnTouchListener() {

            float startX = 0;
            float startY = 0;
            boolean touchStarted = false;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        startX = event.getX();
                        startY = event.getY();
                        touchStarted = true;
                        break;
                    case MotionEvent.ACTION_MOVE:
                        if (touchStarted) {
                            float scrollDistance = (float) Math.hypot(startX - event.getX(),
                                    startY - event.getY());

                            //Dismiss gesture if user scrolled above threshold.
                            if (scrollDistance > mScrollThreshold) {
                                touchStarted = false;
                            }
                        }
                        break;
                    case MotionEvent.ACTION_UP:
                        if (touchStarted) {
                            touchStarted = false;
                            if (mOnWebviewClickListener != null) {
                                mOnWebviewClickListener.onClick(webView);
                            }
                        }
                        break;
                    case MotionEvent.ACTION_CANCEL:
                        touchStarted = false;
                }

                // Returning false leaves every event to the WebView, so scrolling and paging keep
                // working.
                return false;
            }
        });

        return webView;
    }

    /**
     * Get css style
     */
    private String getCssStyle(BaseTicketMeta meta, BaseTicketTemplate template) {
        // Combines the ipsi animation, the global style, the style for the current ticket state
        // and, with a beacon result whose major maps to a colour, rules for the beacon and
        // beacon_text classes.
        if (mCachedCss == null) {
            StringBuilder css = new StringBuilder();

            if ("ipsi".equals(template.getContent().getType())) {
                css.append(
                        IPSI_CSS.replace("%f", template.getContent().getLogoWidth()));
            }

            // Insert global style sheet
            css.append(template.getContent().getStyle("global"));

            int warnTime = template.getContent().getHeader().getWarnTime();
            meta.getTicketState(mActivity, warnTime);
            // Determine current ticket status and add the style
            String styleName = meta.getTicketState(mActivity, warnTime).getCSSStyleName();
            css.append("\n\n").append(template.getContent().getStyle(styleName));

            if (mBeaconScanResult != null) {
                String color = BeaconColorMapper.getColorHex(mBeaconScanResult.getMajor());
                if (color != null) {
                    css.append("\n\n")
                            .append(".beacon { background-color: ").append(color).append("; }")
                            .append("\n\n")
                            .append(".beacon_text { color: ").append(color).append("; }");
                }
            }

            mCachedCss = css.toString();
        }

        return mCachedCss;
    }

    /**
     * Get page html content
     */
    private String getPageContent(int page) {
        // {css} is filled first; the other placeholders are replaced in the resulting text.
        String pageContent = mTemplate.getContent().getPages().get(page);
        pageContent = pageContent.replace("{css}", getCssStyle(mMeta, mTemplate));

        /* Replace aztec barcode placeholder */
        if (mTemplate.getContent().getImages().containsKey("aztec_barcode")) {
            // With secure ticketing only the dynamic image is used, and until it arrives the
            // placeholder stays in the page; otherwise the template's static image is inserted.
            if (BackendManager.getActiveBackend().hasFeatureSecureTicketing()) {
                if (mAztecImage != null) {
                    pageContent = pageContent.replace("{aztec_barcode}", mAztecImage);
                }
            } else {
                pageContent = pageContent.replace("{aztec_barcode}",
                        mTemplate.getContent().getImages().get("aztec_barcode"));
            }
        }

        /*
         * Replace activation dates
         */
        if (mMeta.getReturnTripValidityBegin() != null) {
            pageContent = pageContent.replace(
                    "{activation_begin}",
                    DateFormatter.getReadableDateTime(
                            mMeta.getReturnTripValidityBegin(),
                            "dd.MM.yyyy HH:mm",
                            Locale.getDefault()
                    )
            );
        }
        if (mMeta.getReturnTripValidityEnd() != null) {
            pageContent = pageContent.replace(
                    "{activation_end}",
                    DateFormatter.getReadableDateTime(
                            mMeta.getReturnTripValidityEnd(),
                            "dd.MM.yyyy HH:mm",
                            Locale.getDefault()
                    )
            );
        }

        // The security code is the beacon's minor value, and is blanked when no beacon result is
        // present.
        if (mBeaconScanResult != null) {
            pageContent = pageContent.replace("{SECURITY_CODE}",
                    String.valueOf(mBeaconScanResult.getMinor()));
        } else {
            pageContent = pageContent.replace("{SECURITY_CODE}", "");
        }

        // The fallback is stored in the field, so later pages reuse it without checking again.
        if (mDynamicColor == null) {
            mDynamicColor = COLOR_CODE_FALLBACK;
        }

        return pageContent.replace("{color_code}",mDynamicColor);
    }

    /**
     * Update webview
     */
    private void updateWebView(WebView webView, int page) {
        // Positions without a live view are skipped.
        if (webView == null) {
            return;
        }

        webView.loadDataWithBaseURL(
                "http://ignore", getPageContent(page), "text/html", "utf-8", null);
        webView.setBackgroundColor(Color.TRANSPARENT);
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Removes the page from the container and the map before destroying it, so
        // notifyDataSetChanged never reloads a destroyed WebView.
        WebView webView = (WebView) object;
        container.removeView(webView);
        mViews.remove(position);
        webView.destroy();
    }

    @Override
    public int getCount() {
        return mTemplate.getContent().getPages().size();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // Positions above the page count are logged and produce no view.
        if (position > mTemplate.getContent().getPages().size()) {
            LogCat.e(TAG, "instantiateItem postion " + position + "does not exists.");
            return null;
        }
        WebView webView = createWebView(position);
        container.addView(webView);
        mViews.put(position, webView);

        return webView;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // Pages are the WebViews themselves, so identity suffices.
        return view == object;
    }

    @Override
    public void notifyDataSetChanged() {
        //Clear css cache
        mCachedCss = null;
        // Reloads every live page so new CSS, barcode or beacon state shows at once; pages created
        // later pick it up in createWebView.
        for (int i = 0, size = mViews.size(); i < size; i++) {
            updateWebView(mViews.valueAt(i), mViews.keyAt(i));
        }
        super.notifyDataSetChanged();
    }

    @Override
    public void onTicketInspectionFinished() {
        // Clears the beacon result and refreshes on the UI thread, which renders the pages without
        // beacon colour and with an empty security code.
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mBeaconScanResult = null;
                notifyDataSetChanged();
            }
        });
    }

    @Override
    public void onTicketInspectionInProgress(BeaconScanResult scanResult) {
        // Storing the scan result and refreshing renders its colour and minor code into every live
        // page.
        mBeaconScanResult = scanResult;
        notifyDataSetChanged();
    }

    public void setOnWebviewClickListener(View.OnClickListener listener) {
        this.mOnWebviewClickListener = listener;
    }

    /**
     * Called on the UI thread by TicketPager's refresh task; the new image replaces the barcode
     * placeholder on the reload.
     */
    public void updateAztecImage(String aztecImage) {
        mAztecImage = aztecImage;
        notifyDataSetChanged();
    }
}
