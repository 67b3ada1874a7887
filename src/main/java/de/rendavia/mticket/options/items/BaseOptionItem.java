/*
 * Base type for one entry of an option menu. The serialized fields come from JSON, while context,
 * fragment and resolved texts are transient and set afterwards through the setters and
 * resolveTextAndInfo. Subclasses supply the licence check and the click action, and may override
 * visibility, checkbox state and update.
 */
package de.rendavia.mticket.options.items;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;

import de.rendavia.mticket.backend.structure.Backend;
import de.rendavia.mticket.helper.EosViewUtils;
import de.rendavia.mticket.helper.ResourceUtils;
import de.rendavia.mticket.options.BaseOptionFragment;
import de.rendavia.mticket.session.MobileShopAuthType;

import java.util.Objects;

public abstract class BaseOptionItem {

    /**
     * Values returned by getCheckboxState; the base class returns CHECK_NONE.
     */
    public static final int CHECK_NONE = 0;
    public static final int CHECK_UNCHECKED = 1;
    public static final int CHECK_CHECKED = 2;

    /**
     * the type of the item, needed for deserialization
     */
    protected String type;
    /**
     * the text of the item
     */
    protected String text;
    /**
     * some additional informations of the item
     */
    protected String info;

    /**
     * icon string for the drawable
     */
    protected String icon;

    /**
     * Read from JSON like the other fields and part of equals and hashCode.
     */
    protected String requiredBackend;

    private transient Context mContext;
    private transient BaseOptionFragment mFragment;
    private transient CharSequence mResolvedText;
    private transient CharSequence mResolvedInfo;

    /**
     * Items are equal only when they have the same runtime class and equal type, text, info, icon
     * and requiredBackend; transient state is ignored, as in hashCode.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        BaseOptionItem that = (BaseOptionItem) o;
        return Objects.equals(type, that.type) &&
                Objects.equals(text, that.text) &&
                Objects.equals(info, that.info) &&
                Objects.equals(icon, that.icon) &&
                Objects.equals(requiredBackend, that.requiredBackend);
    }

    public Context getContext() {
        return mContext;
    }

    public String getIcon() {
        return icon;
    }

    /**
     * Looks the icon up by name through mContext, so setContext must have run first.
     */
    public Drawable getIconDrawable() {
        return EosViewUtils.getDrawableByName(mContext, icon);
    }

    /**
     * Once resolveTextAndInfo has run, the resolved info is returned; before that, the raw JSON
     * value is.
     */
    public CharSequence getInfo() {
        return mResolvedInfo == null ? info : mResolvedInfo;
    }

    public BaseOptionFragment getOptionFragment() {
        return mFragment;
    }

    public String getRequiredBackend() {
        return requiredBackend;
    }

    /**
     * Same rule as getInfo, applied to the item text.
     */
    public CharSequence getText() {
        return (mResolvedText == null) ? text : mResolvedText;
    }

    public String getType() {
        return type;
    }

    /**
     * An empty icon string counts as no icon.
     */
    public boolean hasIcon() {
        return icon != null && icon.length() >= 1;
    }

    @Override
    public int hashCode() {
        return Objects.hash(type, text, info, icon, requiredBackend);
    }

    public void resolveTextAndInfo(Resources resources) {
        mResolvedText = ResourceUtils.resolveStringOrCopy(resources, text);
        mResolvedInfo = ResourceUtils.resolveStringOrCopy(resources, info);
    }

    public void setContext(Context context) {
        mContext = context;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public void setOptionFragment(BaseOptionFragment fragment) {
        mFragment = fragment;
    }

    public void setRequiredBackend(String requiredBackend) {
        this.requiredBackend = requiredBackend;
    }

    @Override
    public String toString() {
        return "BaseOptionItem{" +
                ", text=" + text +
                ", info=" + info +
                ", icon='" + icon + '\'' +
                '}';
    }

    public int getCheckboxState() {
        return CHECK_NONE;
    }

    /**
     * Visible for every auth type unless a subclass narrows it.
     */
    public boolean isVisible(MobileShopAuthType authType) {
        return true;
    }

    public abstract boolean isRequiredLicenceActive(Backend activeBackend);

    public abstract void onAction(BaseOptionFragment fragment);

    /**
     * Empty hook for subclasses to override.
     */
    public void update() {
    }
}
