/*
 * Wraps the activity's bottom navigation bar, its main button, two journey planner buttons, a hint
 * text, a divider and the support action bar, so screens can change them through one object. The
 * constructor looks up every view by id from the activity's layout and starts with both journey
 * planner buttons hidden and an empty title. Callers then switch the bar, divider and elevation on
 * or off and swap the button's text and click listener as screens change. The action bar must
 * exist when the constructor runs and on each title or elevation call, because those calls use it
 * directly.
 */
package de.rendavia.mticket.view;

import android.annotation.TargetApi;
import android.os.Build;
import android.transition.TransitionManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import de.rendavia.mticket.backend.BackendManager;
import de.tickeos.mobile.android.R;

import java.util.Locale;
import java.util.Objects;

public class NavigationViewController {

    private static final String TAG = NavigationViewController.class.getSimpleName();

    /**
     * Never read or written in the shown code.
     */
    private boolean mProgressSpinnerVisible = false;
    private final AppCompatActivity mActivity;
    private final FrameLayout mFragmentContainer;
    private final ViewGroup mNavigation;
    private final Button mButton;
    private final Button mJourneyPlannerButton;
    private final Button mSecondaryJourneyPlannerButton;
    private final TextView mBottomNavigationHintText;
    private final View mDivider;

    /**
     * The activity's content view must already contain the navigation views, because each
     * findViewById here runs once and its result is kept for the object's lifetime.
     */
    public NavigationViewController(final AppCompatActivity activity, final FrameLayout fragmentContainer) {
        mActivity = Objects.requireNonNull(activity, "activity == null");
        mFragmentContainer = fragmentContainer;
        mNavigation = activity.findViewById(R.id.tickeos_navigation);
        mButton = activity.findViewById(R.id.tickeos_navigation_button);
        mJourneyPlannerButton = activity.findViewById(R.id.tickeos_navigation_button_journey_planner);
        mSecondaryJourneyPlannerButton = activity.findViewById(R.id.tickeos_navigation_button_secondary_journey_planner);
        mBottomNavigationHintText = activity.findViewById(R.id.bottom_navigation_hint_text);
        // These two calls use the journey planner button fields, so they must stay after the
        // lookups that assign them.
        setJourneyPlannerButtonVisibility(View.GONE);
        setSecondaryJourneyPlannerButtonVisibility(View.GONE);
        // The divider may be absent from a layout, so this can be null; the divider methods check
        // for that.
        mDivider = activity.findViewById(R.id.tickeos_divider);
        // A String literal binds to the CharSequence overload, not the int one, so this clears the
        // action bar title and applies the all-caps rule to an empty string.
        setHeadline("");

        activity.getSupportActionBar().setHomeAsUpIndicator(R.drawable.tickeos_ab_back_material);
    }

    /**
     * Must be called before the view changes it should animate. beginDelayedTransition records the
     * current state of the hint's parent, and the changes made right after are animated from that
     * state.
     */
    private void slideInAnimation() {
        ViewGroup root = (ViewGroup)mBottomNavigationHintText.getParent();
        TransitionManager.beginDelayedTransition(root);
    }

    public void hide() {
        mNavigation.setVisibility(View.GONE);
    }

    public void hideButton() {
        mButton.setOnClickListener(null);
        mButton.setVisibility(View.GONE);
    }

    @TargetApi(21)
    public void hideDivider() {
        if (mDivider != null) {
            mDivider.setVisibility(View.GONE);
        }
        // The @TargetApi annotation only quiets lint; this runtime check keeps setElevation from
        // running on older devices.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mNavigation.setElevation(0);
        }
    }

    /**
     * From the next level above Lollipop the action bar's own elevation is zeroed; below Lollipop
     * the shadow is the container's foreground drawable, so that is removed instead.
     */
    public void removeActionBarElevation() {
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
            mActivity.getSupportActionBar().setElevation(0);
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            mFragmentContainer.setForeground(null);
        }
    }

    /**
     * Undoes removeActionBarElevation by restoring whichever shadow the same version ranges use:
     * the elevation dimension or the foreground shadow drawable.
     */
    public void resetActionBarElevation() {
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
            mActivity.getSupportActionBar().setElevation(mActivity.getResources().getDimension(R.dimen.tickeos_actionbar_elevation));
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            mFragmentContainer.setForeground(mActivity.getResources().getDrawable(R.drawable.ab_solid_shadow_holo));
        }
    }

    public void setBottomNavigationHint(final String hintText) {
        slideInAnimation();
        // Null and "" both count as no hint; the view is hidden and its text cleared rather than
        // left showing an empty line.
        if(hintText != null && !"".equals(hintText)) {
            mBottomNavigationHintText.setVisibility(View.VISIBLE);
            mBottomNavigationHintText.setText(hintText);
        } else {
            mBottomNavigationHintText.setVisibility(View.GONE);
            mBottomNavigationHintText.setText("");
        }
    }

    public void setButtonContentDescription(final CharSequence contentDescription) {
        mButton.setContentDescription(contentDescription);
    }

    public void setButtonEnabled(final boolean enabled) {
        mButton.setEnabled(enabled);
    }


    /**
     * Sets the headline of the current fragment.
     *
     * @param headline resource id of a string
     */
    public void setHeadline(final int headline) {
        setHeadline(mActivity.getString(headline));
    }

    /**
     * Takes a View visibility constant such as View.GONE.
     */
    public void setJourneyPlannerButtonVisibility(final int visibility) {
        mJourneyPlannerButton.setVisibility(visibility);
    }

    /**
     * One listener serves both journey planner buttons, so callers can't tell which one was tapped
     * from this wiring alone.
     */
    public void setJourneyPlannerButtonsOnClickListener(final View.OnClickListener listener) {
        mJourneyPlannerButton.setOnClickListener(listener);
        mSecondaryJourneyPlannerButton.setOnClickListener(listener);
    }

    public void setSecondaryJourneyPlannerButtonVisibility(final int visibility) {
        mSecondaryJourneyPlannerButton.setVisibility(visibility);
    }

    public void setText(final String text) {
        mButton.setText(text);
    }

    /**
     * Also restores the divider and the bar's elevation, so a bar hidden with hideDivider comes
     * back with its shadow after show.
     */
    public void show() {
        mNavigation.setVisibility(View.VISIBLE);
        showDivider();
    }

    @TargetApi(21)
    public void showDivider() {
        if (mDivider != null) {
            mDivider.setVisibility(View.VISIBLE);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mNavigation.setElevation(mNavigation.getResources().getDimensionPixelSize(R.dimen.tickeos_nav_elevation));
        }
    }

    /**
     * Shows the button with the given text and click listener.
     */
    public void updateButton(final String text, final View.OnClickListener clickListener) {

        mButton.setVisibility(View.VISIBLE);
        mButton.setText(text);
        mButton.setContentDescription(null);
        mButton.setOnClickListener(clickListener);
        mButton.setContentDescription(text);
    }

    /**
     * Sets the headline of the current fragment.
     *
     * @param headline
     */
    public void setHeadline(CharSequence headline) {

        if (BackendManager.getActiveBackend().hasFeatureTitleTextAllCaps()) {
            headline = headline.toString().toUpperCase(Locale.GERMANY);
        }
        mActivity.getSupportActionBar().setTitle(headline);
    }

}
