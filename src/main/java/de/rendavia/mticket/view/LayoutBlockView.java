/*
 * Builds one block of a product form as a vertical view. It picks a layout resource named after
 * the active backend's block file, falling back to a built-in default, then fills its content area
 * with one LayoutFieldView per field, an optional hint and an optional headline on top. The
 * constructor runs these steps in a fixed order and finally tells each added field's view type
 * that its view exists. The block listens to its added fields and recomputes the field dividers
 * whenever a value changes, so that the last visible field carries no divider. Callers reach
 * fields through getFieldViews or getFieldByName and can disable them all temporarily.
 */
package de.rendavia.mticket.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;

import de.rendavia.mticket.BaseFragment;
import de.rendavia.mticket.backend.BackendManager;
import de.rendavia.mticket.helper.ResourceUtils;
import de.rendavia.mticket.model.product.BaseLayoutBlock;
import de.rendavia.mticket.model.product.BaseLayoutField;
import de.rendavia.mticket.view.layouts.DividedLinearLayout;
import de.rendavia.mticket.view.viewtypes.IViewTypePersonalizationSwitch;
import de.tickeos.mobile.android.R;

import java.util.ArrayList;
import java.util.List;

public class LayoutBlockView extends LinearLayout implements LayoutFieldView.OnFieldValueChangedListener
{

    private static final String TAG = "LayoutBlockView";
    private static final String TICKEOS_LAYOUTBLOCK_FILENAME = "tickeos_layoutblock_default";
    private static final String TICKEOS_LAYOUTBLOCK_NO_BG_FILENAME = "tickeos_layoutblock_default_no_bg";
    private static final String TICKEOS_LAYOUTBLOCK_HEADLINE_FILENAME = "tickeos_layoutblock_default_headline";
    /**
     * Area that receives field views, the hint and, when no headline frame is found, the headline;
     * in the sub-product variant it is the inflated root itself, otherwise a child of the root.
     */
    private final DividedLinearLayout content;

    private BaseLayoutBlock mModel;
    /**
     * Field views actually added to content, in model order; null until createFieldViews runs,
     * which hasVisibleChild and setLayoutFieldViewsDisabledTemporary check for.
     */
    private ArrayList<LayoutFieldView> mViewList = null;
    private BaseFragment mFragment;
    /**
     * Last personalization switch view type found among the fields, including one not added to the
     * layout; stays null if the block has none, which LayoutFieldView.isSkipped treats as not
     * skipped.
     */
    private IViewTypePersonalizationSwitch mPersoSwitch = null;

    /**
     * Frame the headline text is inserted into; looked up by id in both layout variants and hidden
     * in the sub-product variant.
     */
    private FrameLayout headline;

    public LayoutBlockView(Context context, BaseLayoutBlock model, @NonNull BaseFragment fragment, boolean isCalledFromSubProduct)
    {
        super(context);


        mModel = model;
        mFragment = fragment;

        // setup layout parameters to full width
        LayoutParams params = (LayoutParams) getLayoutParams();
        // A freshly constructed view normally has no layout params yet, so new ones are created;
        // width and height are then forced in both cases.
        if (params == null)
        {
            params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        }
        params.width = LayoutParams.MATCH_PARENT;
        params.height = LayoutParams.WRAP_CONTENT;
        setLayoutParams(params);
        setClipToPadding(false);

        // If we are called from a SubProduct we inflate the layout variant without background
        if (isCalledFromSubProduct)
        {
            // The backend-specific variant is looked up by appending _no_bg; when the lookup
            // yields 0 the built-in default name is tried instead, the same fallback the other
            // branch and insertHeadline use.
            String ticketEosLayoutBlockNoBg = BackendManager.getActiveBackend().getLayoutBlockFile() + "_no_bg";
            int noBgResId = ResourceUtils.getIdentifier(getResources(), ticketEosLayoutBlockNoBg, "layout");
            if (noBgResId == 0)
            {
                noBgResId = ResourceUtils.getIdentifier(getResources(), TICKEOS_LAYOUTBLOCK_NO_BG_FILENAME, "layout");
            }

            // inflate this layout
            DividedLinearLayout noBgRootView = (DividedLinearLayout) LayoutInflater.from(context).inflate(noBgResId, null, false);
            // Here the inflated root must itself be a DividedLinearLayout, as the cast requires,
            // and only this variant clears its last divider.
            content = noBgRootView;
            content.setDividerId(R.id.tickeos_layout_field_divider);
            content.clearLastDivider();
            noBgRootView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
            headline = noBgRootView.findViewById(R.id.tickeos_layoutblock_headLine);

            // The headline frame is hidden here, so a headline inserted into it later is not shown
            // in sub-product blocks.
            headline.setVisibility(GONE);

            addView(noBgRootView);
        } else
        {
            String ticketEosLayoutBlockFile = BackendManager.getActiveBackend().getLayoutBlockFile();
            int resId = ResourceUtils.getIdentifier(getResources(), ticketEosLayoutBlockFile, "layout");
            if (resId == 0)
            {
                resId = ResourceUtils.getIdentifier(getResources(), TICKEOS_LAYOUTBLOCK_FILENAME, "layout");
            }

            LinearLayout rootView = (LinearLayout) LayoutInflater.from(context).inflate(resId, null, false);

            rootView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

            // In the default variant the root is a plain LinearLayout and fields go into its
            // inflation area child, which must be a DividedLinearLayout.
            content = rootView.findViewById(R.id.tickeos_layoutblock_inflation_area);
            content.setDividerId(R.id.tickeos_layout_field_divider);
            headline = rootView.findViewById(R.id.tickeos_layoutblock_headLine);


            addView(rootView);
        }



        // Order matters: fields come first so the hint lands below them, hasVisibleChild needs
        // mViewList filled, and the headline is inserted at index 0 afterwards so it sits above
        // everything.
        createFieldViews(context, mModel);
        createHintView();

        if (mModel.hasHeadline() || hasVisibleChild())
        {
            insertHeadline(context, mModel);
        }

        // Runs last so each view type is notified only after its view sits inside the finished
        // block.
        notifyViewCreated();
    }

    /**
     * Null field models are skipped. A field view is created for every other model, but it is only
     * added to content and listened to when its view type asks to be placed in the block; the
     * personalization switch is captured either way. Dividers are set once at the end.
     */
    private void createFieldViews(Context context, BaseLayoutBlock blockModel)
    {
        mViewList = new ArrayList<>(blockModel.getFields().size());

        for (BaseLayoutField fieldModel : mModel.getFields())
        {
            if (fieldModel != null)
            {
                LayoutFieldView fieldView = new LayoutFieldView(context, mFragment, fieldModel, this);
                if (fieldView.getViewType().shouldBeAddedToLayoutBlockView())
                {
                    // Registering the block means every value change of this field reruns
                    // updateDivider.
                    fieldView.addOnFieldValueChangedListener(this);
                    mViewList.add(fieldView);
                    content.addView(fieldView);
                }

                if (fieldView.getViewType() instanceof IViewTypePersonalizationSwitch)
                {
                    mPersoSwitch = (IViewTypePersonalizationSwitch) fieldView.getViewType();
                }
            }
        }
        updateDivider();
    }

    private void createHintView()
    {
        final String hint = mModel.getHintText();
        if (mModel.hasHintText())
        {
            // The hint is inflated with this block as parent only for its layout params, then
            // added to content after the fields.
            final TextView hintView = (TextView) LayoutInflater.from(getContext()).inflate(R.layout.tickeos_layoutblock_default_hint, this, false);
            hintView.setText(hint);
            content.addView(hintView);
        }
    }

    private boolean hasCardBackground()
    {
        for (BaseLayoutField fieldModel : mModel.getFields())
        {
            if (fieldModel != null && !"display".equals(fieldModel.getType()))
            {
                return true;
            }
        }
        return false;
    }

    private void insertHeadline(Context context, BaseLayoutBlock blockModel)
    {
        // Nothing is added unless the model has a headline.
        if (mModel.hasHeadline())
        {
            String ticketEosLayoutBlockFile = BackendManager.getActiveBackend().getLayoutBlockFile() + "_headline";
            int resId = ResourceUtils.getIdentifier(getResources(), ticketEosLayoutBlockFile, "layout");
            if (resId == 0)
            {
                resId = ResourceUtils.getIdentifier(getResources(), TICKEOS_LAYOUTBLOCK_HEADLINE_FILENAME, "layout");
            }

            // The headline layout must inflate to an AppCompatTextView, as the cast requires;
            // index 0 places it before any field or hint already added.
            TextView headlineView = (AppCompatTextView) LayoutInflater.from(context).inflate(resId, null, false);
            headlineView.setText(blockModel.getHeadline());
            if (headline != null)
            {
                headline.addView(headlineView, 0);
            } else
            {
                content.addView(headlineView, 0);
            }

        }
    }

    private void notifyViewCreated()
    {
        for (LayoutFieldView view : mViewList)
        {
            view.getViewType().onViewCreated();
        }
    }

    @Nullable
    public LayoutFieldView getFieldByName(String inputName)
    {
        // Linear search returning the first added field whose model name equals inputName;
        // inputName must not be null, since equals is called on it. Fields not added to the block
        // are not found.
        for (LayoutFieldView layoutFieldView : mViewList)
        {
            if (layoutFieldView != null && layoutFieldView.getModel() != null && inputName.equals(layoutFieldView.getModel().getName()))
            {
                return layoutFieldView;
            }
        }

        return null;
    }

    @NonNull
    public List<LayoutFieldView> getFieldViews()
    {
        // Returns the live internal list, not a copy; LayoutBlockManager copies its entries into
        // its own list.
        return mViewList;
    }

    public BaseFragment getFragment()
    {
        return mFragment;
    }

    public BaseLayoutBlock getModel()
    {
        return mModel;
    }

    public IViewTypePersonalizationSwitch getPersoSwitch()
    {
        return mPersoSwitch;
    }

    public boolean hasVisibleChild()
    {
        if (mViewList == null)
        {
            return false;
        }
        for (LayoutFieldView fieldView : mViewList)
        {
            // A field counts as visible when it built a view and its view type is configured
            // visible, regardless of its current View visibility.
            if (fieldView.hasView() && fieldView.getViewType().isVisibleConfigured())
            {
                return true;
            }
        }
        return false;
    }

    @Override
    public void onFieldValueChanged(LayoutFieldView field)
    {
        updateDivider();
    }

    /**
     * Method to disable/enable Views just temporary.
     * <p>
     * ¡ATTENTION! Be aware, that the enabled/disabled state of the Views which calls this method will be also temporary changed.
     * Some Views will change their enabled/disabled state by their own, for example if an exception occurs.
     * Therefore it is strongly suggested to save the state in onPause and restore them onResume.
     *
     * @param disabledTemporary true to disable, false to enable.
     */
    public void setLayoutFieldViewsDisabledTemporary(boolean disabledTemporary)
    {
        if (mViewList == null)
        {
            return;
        }

        for (LayoutFieldView fieldView : mViewList)
        {
            fieldView.getViewType().setViewDisabledTemporary(disabledTemporary);
        }
    }

    /**
     * Shows the divider of every field whose view type and View are both visible, hides it again
     * where an error divider is not GONE, then takes the normal divider away from the last visible
     * field. Example: A and B visible, C gone gives lastVisibleIndex 1, so only A keeps its
     * divider. Fields without a view holder are skipped.
     */
    public void updateDivider()
    {
        int lastVisibleIndex = -1;
        for (LayoutFieldView layoutField : mViewList)
        {

            if (layoutField.getViewType().getViewHolder() != null)
            {
                if (layoutField.getViewType().isVisible() && layoutField.getVisibility() == VISIBLE)
                {
                    layoutField.getViewType().getViewHolder().showDivider();
                    // indexOf finds this exact field because each field view is added to the list
                    // once.
                    lastVisibleIndex = mViewList.indexOf(layoutField);
                }
                // disallow divider if error divider is used
                if (layoutField.getViewType().getViewHolder().getErrorDividerView() != null)
                {
                    if (layoutField.getViewType().getViewHolder().getErrorDividerView().getVisibility() != GONE)
                    {
                        layoutField.getViewType().getViewHolder().hideDivider();
                    }
                }
            }
        }

        // A value of -1 means no field was visible, so no divider needs removing.
        if (lastVisibleIndex >= 0)
        {
            LayoutFieldView lastField = mViewList.get(lastVisibleIndex);
            lastField.getViewType().getViewHolder().setHasNormalDivider(false);
            lastField.getViewType().getViewHolder().hideDivider();
        }
    }
}
