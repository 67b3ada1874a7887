/*
 * Shows a voucher field as a labelled row that opens ProductVoucherFragment when tapped, with the
 * block's fragment as the target for the result under REQUEST_VOUCHER. putJsonValue adds the
 * current value, when it is non-empty, as an object with a "code" property to the array for the
 * model's request block.
 */
package de.rendavia.mticket.view.viewtypes;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import de.rendavia.mticket.buyticket.productvoucher.ProductVoucherFragment;
import de.rendavia.mticket.model.product.BaseLayoutField;
import de.rendavia.mticket.view.LayoutFieldView;
import de.rendavia.mticket.view.viewholder.DialogViewHolder;
import de.rendavia.mticket.view.viewholder.ViewHolder;
import de.tickeos.mobile.android.R;

public class ViewTypeVoucher extends ViewType{

    private static final String TAG = "ViewTypeVoucher";

    /**
     * Request code for the voucher fragment.
     */
    private static final int REQUEST_VOUCHER = 10;
    private static final String KEY_VOUCHER_CODE = "code";

    public ViewTypeVoucher(LayoutFieldView fieldView) {
        super(fieldView);
    }

    @Override
    protected ViewHolder onCreateView(LayoutInflater inflater, BaseLayoutField model) {
        ViewGroup layout = (ViewGroup) inflater.inflate(R.layout.tickeos_layoutfield_default, getFieldView(), false);
        ViewHolder viewHolder = new DialogViewHolder(layout);
        viewHolder.setLabelText(model.getLabel());
        return viewHolder;
    }

    @Override
    public void onViewClick(ViewHolder viewHolder) {
        // Clearing the focused view first lets other fields run their focus-loss handling, such as
        // ViewTypeText's commit of typed text, before the voucher screen opens.
        View view = getFieldView().getBlock().getFragment().getActivity().getCurrentFocus();
        if (view != null) {
            view.clearFocus();
        }

        ProductVoucherFragment fragment = new ProductVoucherFragment();
        fragment.initArguments().putString("origin", "direct");
        // The target is the block's fragment, not this view type, so the voucher result is
        // delivered to that fragment's onActivityResult.
        fragment.setTargetFragment(getFieldView().getBlock().getFragment(), REQUEST_VOUCHER);
        getFieldView().getBlock().getFragment().getEosFragmentManager().performFragmentTransaction(fragment, "ProductVoucherFragment");
    }

    @Override
    public void putJsonValue(JsonObject result, boolean ignoreLocalErrors, boolean forFavourite) {
        // A null or empty value adds nothing; the value "ABC" appends {"code":"ABC"} to the
        // request block's array.
        if (getValue() != null && getValue().length() > 0) {
            JsonArray array = getRequestBlockArray(result, getModel().getRequestBlock());
            JsonObject obj = new JsonObject();
            obj.addProperty(KEY_VOUCHER_CODE, getValue());
            array.add(obj);
        }
    }
}
