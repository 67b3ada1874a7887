package de.rendavia.mticket.helper;

import android.graphics.Typeface;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.text.style.URLSpan;
import android.view.View;

import de.rendavia.mticket.EosFragmentManager;
import de.rendavia.mticket.TickeosActivity;
import de.rendavia.mticket.fragment.web.information.ViewInformationFragment;

/**
 * A utility class for span elements.
 */
public class SpanUtils {

    /**
     * Tag for logging.
     */
    public static final String TAG = "SpanUtils";

    /**
     * {@link android.text.style.RelativeSizeSpan} for special text size.
     */
    public static final RelativeSizeSpan SPAN_HEAD = new RelativeSizeSpan(1.20f),
            SPAN_HEAD2 = new RelativeSizeSpan(1.4f),
            SPAN_SMALL = new RelativeSizeSpan(0.9f),
            SPAN_SMALL2 = new RelativeSizeSpan(0.7f);

    /**
     * {@link StyleSpan} for special style type.
     */
    public static final StyleSpan SPAN_ITALIC = new StyleSpan(Typeface.ITALIC);

    /**
     * Constructor.
     */
    private SpanUtils() {

    }

    /**
     * Clear span and string from the {@link SpannableStringBuilder}.
     *
     * @param ssb {@link SpannableStringBuilder}
     *
     * @return cleared {@link SpannableStringBuilder}
     */
    public static SpannableStringBuilder clear(SpannableStringBuilder ssb) {

        // Spans are removed before the text so no span outlives the cleared content.
        ssb.clearSpans();

        // The same builder instance is returned so callers can reuse it.
        ssb.clear();

        return ssb;
    }

    /**
     * This method converts a HTML string like <code>&#60;p>Foo&#60;/p>&#60;br /> &#60;a
     * href="..." >Link&#60;/a></code> to a {@link SpannableStringBuilder}.
     *
     * @param activity a parent {@link TickeosActivity}.
     * @param html     a HTML string to be converted.
     * @return a SpannableStringBuilder containing the original html with converted links
     */
    public static SpannableStringBuilder getHTMLSpannable(
            final TickeosActivity activity, String html) {
        // Every link in the result opens inside the app instead of an external browser.
        Spanned spanned = Html.fromHtml(html);
        SpannableStringBuilder strBuilder = new SpannableStringBuilder(spanned);

        // search  for "<a href=..."-Elements
        for (URLSpan span : strBuilder.getSpans(0, spanned.length(), URLSpan.class)) {
            makeLinkClickable(activity, strBuilder, span);
        }
        return strBuilder;
    }

    /**
     * Make a link clickable within a HTML string.
     *
     * @param activity   a parent {@link TickeosActivity}.
     * @param strBuilder a SpannableStringBuilder containing the original html with converted links
     * @param span       {@link URLSpan} which is about being replaced.
     */
    private static void makeLinkClickable(final TickeosActivity activity,
            SpannableStringBuilder strBuilder, final URLSpan span) {
        // The original range and flags are copied so the clickable span covers exactly the link
        // text.
        int start = strBuilder.getSpanStart(span);
        int end = strBuilder.getSpanEnd(span);
        int flags = strBuilder.getSpanFlags(span);
        ClickableSpan clickable = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                // The URL is read at click time from the removed span, which the closure still
                // holds.
                String url = span.getURL();
                ViewInformationFragment browserFragment = new ViewInformationFragment(url,
                        "", true, true);
                EosFragmentManager fragmentManager = activity.getEosFragmentManager();
                // The tag "BaseWebFragment" names this transaction on the fragment back stack.
                fragmentManager.performFragmentTransaction(browserFragment, "BaseWebFragment");
            }
        };
        // The new span is added before the old one is removed; the positions were already read.
        strBuilder.setSpan(clickable, start, end, flags);
        strBuilder.removeSpan(span);
    }

}
