package de.rendavia.mticket.view;

import android.content.Context;
import android.view.ViewGroup;

import de.rendavia.mticket.BaseFragment;
import de.rendavia.mticket.model.product.BaseLayoutBlock;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds one LayoutBlockView per layout block inside a single container and keeps flat lists of
 * the blocks and of all their field views in insertion order.
 */
public class LayoutBlockManager
{
    private final boolean isCalledFromSubProduct;
    private final ViewGroup mContainer;
    private final Context mContext;
    private BaseFragment mFragment;

    private List<LayoutBlockView> mBlocks = new ArrayList<>();
    private List<LayoutFieldView> mFields = new ArrayList<>();

    public LayoutBlockManager(BaseFragment fragment, ViewGroup container, boolean isCalledFromSubProduct)
    {
        this.mContext = container.getContext();
        this.mFragment = fragment;
        this.mContainer = container;
        this.isCalledFromSubProduct = isCalledFromSubProduct;
    }

    public void addBlocks(List<BaseLayoutBlock> blocks)
    {
        for (BaseLayoutBlock block : blocks)
        {
            LayoutBlockView blockView = new LayoutBlockView(mContext, block, mFragment, isCalledFromSubProduct);
            // Only field views the block actually attached are collected, because getFieldViews
            // returns the block's filtered list.
            mFields.addAll(blockView.getFieldViews());
            mBlocks.add(blockView);

            mContainer.addView(blockView);
        }
    }

    public void clear()
    {
        // Views are removed first so the container and both lists stay in step; addBlocks after
        // clear starts from an empty layout.
        mContainer.removeAllViews();
        mBlocks.clear();
        mFields.clear();
    }

    public List<LayoutBlockView> getBlocks()
    {
        // The live list is returned, so callers see later addBlocks and clear calls.
        return mBlocks;
    }

    public List<LayoutFieldView> getFields()
    {
        return mFields;
    }

    public boolean hasVisibleChild()
    {
        for (LayoutBlockView lbv : mBlocks)
        {
            if (lbv.hasVisibleChild())
            {
                return true;
            }
        }
        return false;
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
        // mBlocks is assigned at declaration and never set to null in this class, so this guard
        // does not fire on its own.
        if (mBlocks == null)
        {
            return;
        }

        for (LayoutBlockView blockView : mBlocks)
        {
            blockView.setLayoutFieldViewsDisabledTemporary(disabledTemporary);
        }
    }
}
