/*
 * Shows a display field whose icon is loaded asynchronously. onCreateView reads a resource
 * identifier from the model content and asks TickeosLibraryInternal to open it, passing this
 * object both as sender and as listener. When onOpen receives a stream, it decodes it into a
 * Drawable and puts it into the icon view; a null stream leaves the icon as it is. onDestroy
 * removes the listeners registered for this sender before the superclass cleans up.
 */
package de.rendavia.mticket.view.viewtypes;

import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.Nullable;

import com.google.gson.JsonElement;
import de.rendavia.mticket.common.GsonUtils;
import de.rendavia.mticket.internal.TickeosLibraryInternal;
import de.rendavia.mticket.model.product.BaseLayoutField;
import de.rendavia.mticket.view.LayoutFieldView;
import de.rendavia.mticket.view.viewholder.DialogViewHolder;
import de.rendavia.mticket.view.viewholder.ViewHolder;
import de.tickeos.mobile.android.R;

import java.io.InputStream;

/**
 * Layoutfield with custom icon. The icon resource is chosen by the "icon_resource_identifier" key in the layoutfields content.
 * 
 */
public class ViewTypeDisplayIcon extends ViewTypeDisplayText implements TickeosLibraryInternal.ResourceOpenListener {

    private static final String KEY_ICON_RESOURCE_IDENT = "icon_resource_identifier";

    /**
     * Assigned in onCreateView before the asynchronous request starts, so onOpen always finds it
     * set.
     */
    private ImageView mImgIcon;

    public ViewTypeDisplayIcon(final LayoutFieldView fieldView) {
        super(fieldView);
    }

    @Override
    protected ViewHolder onCreateView(final LayoutInflater inflater, final BaseLayoutField model) {

        final JsonElement iconElement = getModel().getContent().get(KEY_ICON_RESOURCE_IDENT);

        final ViewGroup iconRootView = (ViewGroup) inflater.inflate(R.layout.tickeos_layoutfield_display_icon, getFieldView(), false);

        mImgIcon = (ImageView) iconRootView.findViewById(R.id.img_icon);
        // A missing key or a JSON null clears the icon instead of loading one.
        if (!GsonUtils.isNull(iconElement)) {
            final String iconIdent = iconElement.getAsString();
            // The first this is the sender, the key by which onDestroy removes pending listeners;
            // the second receives onOpen.
            TickeosLibraryInternal.asyncOpenResourceByKey(getContext(), this, iconIdent, this);
        } else {
            mImgIcon.setImageDrawable(null);
        }

        final DialogViewHolder viewHolder = new DialogViewHolder(iconRootView);
        postprocessLayout(viewHolder, model);
        return viewHolder;
    }

    @Override
    public void onDestroy() {
        // Unregistering first keeps late results from reaching the icon view of a destroyed field.
        TickeosLibraryInternal.removeResourceListenersFromSender(this);
        super.onDestroy();
    }

    @Override
    public void onOpen(final String resourceIdent, final @Nullable InputStream inputData) {
        if (inputData != null) {
            // Drawable.createFromStream returns null for undecodable data, and the icon is then
            // cleared.
            final Drawable drawable = Drawable.createFromStream(inputData, "");
            mImgIcon.setImageDrawable(drawable);
        }
    }
 
}
