package de.rendavia.mticket.ticket.header;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import de.rendavia.mticket.common.GraphicUtils;
import de.rendavia.mticket.common.LogCat;
import de.rendavia.mticket.common.LogHelper;
import de.rendavia.mticket.helper.EosViewUtils;
import de.rendavia.mticket.model.log.LogMessage;
import de.rendavia.mticket.model.ticket.BaseTicketMeta;
import de.rendavia.mticket.model.ticket.BaseTicketTemplate;
import de.rendavia.mticket.model.ticket.TicketHeader;
import de.rendavia.mticket.model.ticket.TicketHeaderAnimationParamsCircular;
import de.rendavia.mticket.model.ticket.TicketHeaderAnimationParamsLinear;
import de.rendavia.mticket.model.ticket.TicketHeaderCompilation;
import de.rendavia.mticket.model.ticket.TicketHeaderContent;
import de.rendavia.mticket.model.ticket.TicketHeaderContentAnalogClock;
import de.rendavia.mticket.model.ticket.TicketHeaderContentColor;
import de.rendavia.mticket.model.ticket.TicketHeaderContentCountDown;
import de.rendavia.mticket.model.ticket.TicketHeaderContentCountUp;
import de.rendavia.mticket.model.ticket.TicketHeaderContentGradient;
import de.rendavia.mticket.model.ticket.TicketHeaderContentImage;
import de.rendavia.mticket.model.ticket.TicketHeaderContentImageAnimated;
import de.rendavia.mticket.model.ticket.TicketHeaderContentImageGyroscope;
import de.rendavia.mticket.model.ticket.TicketHeaderContentSecurityDots;
import de.rendavia.mticket.model.ticket.TicketHeaderContentText;
import de.rendavia.mticket.model.ticket.ticketstate.TicketState;
import de.rendavia.mticket.view.Destroyable;
import de.rendavia.mticket.view.clock.TickeosTicketClock;
import de.rendavia.mticket.view.ticket.AcceleratorView;
import de.rendavia.mticket.view.ticket.AnimationView;
import de.rendavia.mticket.view.ticket.CircularAnimationView;
import de.rendavia.mticket.view.ticket.CountDownView;
import de.rendavia.mticket.view.ticket.CountUpView;
import de.rendavia.mticket.view.ticket.LinearAnimationView;
import de.rendavia.mticket.view.ticket.SecurityDotsView;
import de.tickeos.mobile.android.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The abstract base class TicketHeaderView represents the ticket header area
 * which is on the ticket display. The subclass has to
 * override {@link #inflateAreaViews(TicketHeaderCompilation)} and {@link #getLayoutResId()}.
 * These two methods define, which xml view is used for the output. Further it has
 * to describe how the views has to be filled.
 *
 */
public abstract class TicketHeaderView extends RelativeLayout implements Destroyable {

    private static final String TAG = "TicketHeaderView";
    // we store the ids of the different areas
    private static List<Integer> sAreaIds = new ArrayList<>(5);

    static {
        sAreaIds.add(R.id.tickeos_ticket_header_background);
        sAreaIds.add(R.id.tickeos_ticket_header_left);
        sAreaIds.add(R.id.tickeos_ticket_header_right);
        sAreaIds.add(R.id.tickeos_ticket_header_top);
        sAreaIds.add(R.id.tickeos_ticket_header_bottom);
    }

    // Views which have to be destroyed in destroy()
    private Set<Destroyable> mDestoryableViews = new HashSet<>();
    /**
     * Holds only areas actually found in the inflated layout, so a layout may omit any of the five
     * areas; lookups for a missing one return null.
     */
    private HashMap<Integer, ViewGroup> mViewAreas = new HashMap<>(5);
    private BaseTicketMeta mMeta;
    private BaseTicketTemplate mTemplate;

    /**
     * Creates the TicketHeaderView
     *
     * @param context instance of the context
     */
    public TicketHeaderView(Context context) {
        super(context);
        // Runs from the superclass constructor, so the subclass's getLayoutResId() is called
        // before any subclass field initializers run; overrides must return a constant and must
        // not read instance fields.
        setup();
    }

    /**
     * Creates the TicketHeaderView
     *
     * @param context instance of the context
     * @param attrs instance of the attribut set
     */
    public TicketHeaderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setup();
    }

    private TickeosTicketClock createAnalogClockView(TicketHeaderContentAnalogClock content) {
        return new TickeosTicketClock(
                getContext(),
                GraphicUtils.parseColor(content.getColor()));
    }

    private View createColorView(TicketHeaderContentColor content) {
        View view = new View(getContext());
        view.setBackgroundColor(GraphicUtils.parseColor(content.getColor()));
        return view;
    }

    private View createCountDownView(TicketHeaderContentCountDown content) {
        // The count-down end time comes from the ticket state for the header's warn time, the same
        // state inflateAreaViews() uses to pick the compilation.
        int warnTime = mTemplate.getContent().getHeader().getWarnTime();
        TicketState state = mMeta.getTicketState(getContext(), warnTime);
        CountDownView view = new CountDownView(getContext(),
                content, state.getEnd().getTime());
        styleTextView(view, content);
        return view;
    }

    private View createCountUpView(TicketHeaderContentCountUp content) {
        CountUpView view = new CountUpView(getContext(), content, mTemplate, mMeta);
        styleTextView(view, content);
        // Called after styleTextView so the count-up view sees the final text style.
        view.onAfterStyle();
        return view;
    }

    /**
     * Creates a view with a gradient background for a TicketHeaderContentGradient
     *
     * @param gradient the TicketHeaderContentGradient
     * @return a new View
     */
    private View createGradientView(TicketHeaderContentGradient gradient) {
        View view = new View(getContext());
        GradientDrawable.Orientation orientation;
        if (gradient.getDirection().equalsIgnoreCase("horizontal")) {
            orientation = GradientDrawable.Orientation.LEFT_RIGHT;
        } else {
            orientation = GradientDrawable.Orientation.TOP_BOTTOM;
        }
        int numColors = gradient.getColors().size();
        // Only one to three colors are accepted; any other count logs an error and returns a plain
        // view with no background instead of failing.
        if (numColors < 1 || numColors > 3) {
            LogCat.e(TAG, "Error in createGradientView: " + numColors + " colors found.");
        } else {
            int[] colors = new int[numColors];
            // Each color string is parsed in list order, so the first entry is the left or top end
            // of the gradient.
            for (int i = 0; i < gradient.getColors().size(); i++) {
                colors[i] = GraphicUtils.parseColor(gradient.getColors().get(i));
            }
            GradientDrawable gradientDrawable = new GradientDrawable(orientation, colors);
            view.setBackground(gradientDrawable);
        }
        return view;
    }

    private View createGyroscopeImageView(TicketHeaderContentImageGyroscope content) {
        AcceleratorView view = new AcceleratorView(getContext(),
                getDrawable(content.getKey()));
        // register the view so it gets destroyed in destroy()
        mDestoryableViews.add(view);
        return view;
    }

    private TextView createTextView(TicketHeaderContentText content) {
        TextView view = new TextView(getContext());
        // set text
        view.setText(content.getText());
        styleTextView(view, content);
        return view;
    }

    private Drawable getDrawable(String key) {
        Drawable image;

        // check if image is available
        if (mTemplate.getContent().getImages().containsKey(key)) {
            // convert base64 string to drawable
            String src = mTemplate.getContent().getImages().get(key);
            // Image sources are base64 strings held in the template, keyed by the content's image
            // key.
            image = EosViewUtils.convertBase64ToDrawable(getContext(), src);
        }
        // try to use fallback image
        else {
            // A missing key does not throw: it logs, stores a display-failure log for the
            // purchase, and shows the fallback pixel so the header still renders.
            String msg = "The image \"" + key
                    + "\" could not be found. Probably the TicketTemplate is configured wrong. Using \"fallback_pixel\" image.";
            LogCat.e(TAG, "getDrawable(String): " + msg);
            // Save a failure log message
            LogMessage logMessage = LogHelper.createTicketDisplayFailureLog(
                    mMeta.getPurchaseId(),
                    msg);
            LogHelper.saveLogMessage(getContext(), logMessage);
            // Load the fallback image
            image = getResources().getDrawable(R.drawable.fallback_pixel);
        }
        return image;
    }

    private void setup() {
        Context context = getContext();
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // choose inflate layout, depending on type

        int inflateLayoutId = getLayoutResId();

        // Attaches the layout to this view, so the returned root is this view itself and the area
        // lookups search the inflated children.
        ViewGroup root = (ViewGroup) inflater.inflate(inflateLayoutId, this, true);
        // Initialize all views
        for (Integer areaId : sAreaIds) {
            ViewGroup area = root.findViewById(areaId);
            if (area != null) {
                mViewAreas.put(areaId, area);
            }
        }
    }

    private void styleTextView(TextView view, TicketHeaderContentText content) {
        view.setTextColor(GraphicUtils.parseColor(content.getColor()));
        view.setTextSize(content.getSize());
        // The three checks run in sequence so the last matching one wins; bold plus italic ends as
        // BOLD_ITALIC rather than whichever single style ran last.
        if (content.isBold()) {
            view.setTypeface(null, Typeface.BOLD);
        }
        if (content.isItalic()) {
            view.setTypeface(null, Typeface.ITALIC);
        }
        if (content.isBold() && content.isItalic()) {
            view.setTypeface(null, Typeface.BOLD_ITALIC);
        }
        // Any alignment other than "center" or "right", ignoring case, falls back to left.
        if (content.getAlignment().equalsIgnoreCase("center")) {
            view.setGravity(Gravity.CENTER_HORIZONTAL);
        } else if (content.getAlignment().equalsIgnoreCase("right")) {
            view.setGravity(Gravity.RIGHT);
        } else {
            view.setGravity(Gravity.LEFT);
        }
        // Header text is always one line, cut with an ellipsis at the end.
        view.setSingleLine(true);
        view.setLines(1);
        view.setEllipsize(TextUtils.TruncateAt.END);
    }

    /**
     * Add a given {@link View} to the child of a composition item in
     * {@link TicketHeaderCompilation} is identified by it's view id. This method
     * is used by this class and {@link #inflateAreaViews(TicketHeaderCompilation)}
     *
     * @param areaId id of composition
     * @param child content view
     */
    protected void addChildToHeaderArea(int areaId, View child) {
        ViewGroup area = getHeaderArea(areaId);
        if (area != null) {
            // Existing children are removed even when child is null, so a null child leaves the
            // area empty rather than keeping the old content.
            area.removeAllViews();
            if (child != null) {
                area.addView(child);
            } else {
                LogCat.i(TAG, "addChildToHeaderArea: child of area " + getResources().getResourceName(areaId) + " is null");
            }
        } else {
            LogCat.e(TAG, "addChildToHeaderArea: area with id " + areaId + " not found!");
        }
    }

    /**
     * Configures the ticketHeaderView with the {@link BaseTicketMeta} and
     * the {@link BaseTicketTemplate}.
     *
     * @param meta instance of the {@link BaseTicketMeta}
     * @param template instance of the {@link BaseTicketTemplate}
     */
    public void configure(BaseTicketMeta meta, BaseTicketTemplate template) {
        mMeta = meta;
        mTemplate = template;
        // Needs mMeta and mTemplate set first; every create method reads them.
        inflateAreaViews();
    }

    /**
     * Creates an animated image view for an animation type header.
     *
     * @param content TicketHeaderContentImageAnimated
     * @return a new AnimationView
     */
    public AnimationView createAnimatedImageView(
            TicketHeaderContentImageAnimated content) {
        Drawable image = getDrawable(content.getKey());
        AnimationView view;
        // Any animation params that are not linear are cast to circular, so a third params type
        // would fail here with a ClassCastException caught by createView.
        if (content.getAnimation() instanceof TicketHeaderAnimationParamsLinear) {
            view = new LinearAnimationView(getContext());
            ((LinearAnimationView) view).setAnimationAndDrawable((TicketHeaderAnimationParamsLinear) content.getAnimation(), image);
        } else {
            view = new CircularAnimationView(getContext());
            ((CircularAnimationView) view).setAnimationAndDrawable((TicketHeaderAnimationParamsCircular) content.getAnimation(), image);
        }

        return view;
    }

    /**
     * Creates an ImageView for a TicketHeaderContentImage.
     *
     * @param content the TicketHeaderContentImage
     * @return a new ImageView
     */
    public ImageView createImageView(TicketHeaderContentImage content) {
        ImageView view = new ImageView(getContext());
        view.setImageDrawable(getDrawable(content.getKey()));
        view.setScaleType(ImageView.ScaleType.CENTER_CROP);
        return view;
    }

    /**
     * Creates the security dots view for the specified
     * {@link TicketHeaderContentSecurityDots}. The view gets the height
     * of the header.
     *
     * @param content TicketHeaderContentSecurityDots
     * @return a new SecurityDotsView
     */
    public SecurityDotsView createSecurityDotsView(TicketHeaderContentSecurityDots content) {
        SecurityDotsView view = new SecurityDotsView(getContext(),
                content, getTicketHeader().getHeight());
        return view;
    }

    /**
     * Creates a view with the specified type of content
     *
     * @param content the TicketHeaderContent
     * @return a new View, null if content is not supported or creation failed
     */
    public View createView(TicketHeaderContent content) {
        View view = null;
        // Any exception during creation is logged and stored as a display-failure log, and null is
        // returned so the remaining areas still fill.
        try {
            if (content instanceof TicketHeaderContentCountDown) {
                view = createCountDownView((TicketHeaderContentCountDown) content);
            } else if (content instanceof TicketHeaderContentCountUp) {
                view = createCountUpView((TicketHeaderContentCountUp) content);
            } else if (content instanceof TicketHeaderContentText) {
                view = createTextView((TicketHeaderContentText) content);
            } else if (content instanceof TicketHeaderContentColor) {
                view = createColorView((TicketHeaderContentColor) content);
            } else if (content instanceof TicketHeaderContentGradient) {
                view = createGradientView((TicketHeaderContentGradient) content);
            } else if (content instanceof TicketHeaderContentAnalogClock) {
                view = createAnalogClockView((TicketHeaderContentAnalogClock) content);
            } else if (content instanceof TicketHeaderContentImage) {
                // The animated and gyroscope checks must come before the plain image case because
                // both are handled as images in this branch.
                if (content instanceof TicketHeaderContentImageAnimated) {
                    view = createAnimatedImageView((TicketHeaderContentImageAnimated) content);
                } else if (content instanceof TicketHeaderContentImageGyroscope) {
                    view = createGyroscopeImageView((TicketHeaderContentImageGyroscope) content);
                } else {
                    view = createImageView((TicketHeaderContentImage) content);
                }
            } else if (content instanceof TicketHeaderContentSecurityDots) {
                view = createSecurityDotsView((TicketHeaderContentSecurityDots) content);
            }
        } catch (Exception e) {
            String msg = "Creation of view \"" + content.getType()
                    + "\" for Ticket " + mMeta.getPurchaseId()
                    + " failed. " + e.getClass().getSimpleName() + ": " + e.getMessage();
            LogCat.e(TAG, "createView: " + msg);
            // Save a failure log message
            LogMessage logMessage = LogHelper.createTicketDisplayFailureLog(
                    mMeta.getPurchaseId(),
                    msg);
            LogHelper.saveLogMessage(getContext(), logMessage);
        }
        return view;
    }

    @Override
    public void destroy() {
        // Only the registered gyroscope views are destroyed; the set is not cleared, so a second
        // call destroys them again.
        if (mDestoryableViews != null) {
            for (Destroyable view : mDestoryableViews) {
                if (view != null) {
                    view.destroy();
                }
            }
        }
    }

    /**
     * Get the {@link ViewGroup} of the specified id
     *
     * @param id view's id
     * @return the requested child view, null if it could not be found
     */
    protected ViewGroup getHeaderArea(int id) {
        return mViewAreas.get(id);
    }

    /**
     * @return the {@link TicketHeader}
     */
    protected TicketHeader getTicketHeader() {
        return (TicketHeader) mTemplate.getContent().getHeader();
    }

    /**
     * Fills the header areas with the compilation of the current ticket state.
     */
    public void inflateAreaViews() {
        int warningTime = getTicketHeader().getWarnTime();
        // The ticket state depends on the warn time, so the compilation shown can change as the
        // ticket nears its end; calling this again rebuilds all areas.
        TicketState state = mMeta.getTicketState(getContext(), warningTime);
        TicketHeaderCompilation compilation = state.getTicketHeaderCompilation(getTicketHeader());
        inflateAreaViews(compilation);
    }

    /**
     * Get the layout resource id which is used in this view
     *
     * @return resource of an layout file
     */
    abstract int getLayoutResId();

    /**
     * Fills the header areas with the views of the given compilation.
     *
     * @param compilation the header compilation to show
     */
    protected abstract void inflateAreaViews(TicketHeaderCompilation compilation);
}
