/*
 * Models one payment method offered to the customer. It covers identity (id, method, provider,
 * type), display data (name, logos, colors, hint texts), flags for storage, defaults, deletion and
 * selection, an optional fee, layout blocks, an HTML form, needed features and init parameters.
 * Payment is Parcelable: writeToParcel writes every field in a fixed order, and the Parcel
 * constructor reads them back in exactly that order. Nullable lists carry a presence byte, and
 * booleans travel as single bytes. Helpers such as getLayoutBlocks(boolean) and
 * hasChangeableFields pass the layout blocks to BlockUtils with the flag true.
 */
package de.rendavia.mticket.model.payment;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import androidx.annotation.VisibleForTesting;

import de.rendavia.mticket.common.ListUtils;
import de.rendavia.mticket.model.HtmlForm;
import de.rendavia.mticket.model.payment.app.InitParameters;
import de.rendavia.mticket.model.product.BaseLayoutBlock;
import de.rendavia.mticket.modelutils.BlockUtils;

import java.util.ArrayList;
import java.util.List;

public class Payment implements Parcelable {

    private String id;

    private String method;

    private String provider;

    private String name;

    private String logo_resource_identifier;

    private String logo_resource_identifier_quickcheckout;

    private String logo_url;

    private boolean quick_checkout_supported;

    private String hint_text;

    private Fee fee;

    private List<BaseLayoutBlock> layout_blocks;

    private HtmlForm form;

    /**
     * Defaults to false for instances built with the no-argument constructor.
     */
    private boolean has_additional_step = false;

    private List<String> needed_features;

    private boolean stored;

    private boolean storable;

    private boolean storable_standalone;

    private boolean customer_default;

    private boolean system_default;

    private String type;

    private boolean deletable;

    private boolean default_settable;

    private String hint_text_for_anonymous_quick_checkout;

    private String tint_color;

    private String text_color;

    private InitParameters init_parameters;

    /**
     * Defaults to true, so a Payment built without a parcel is selectable unless data sets it
     * otherwise; the Parcel constructor overwrites it with the stored byte.
     */
    private boolean selectable = true;

    public Payment() {

    }

    /**
     * Reads fields in the exact sequence writeToParcel writes them; adding, removing or reordering
     * a field in only one of the two methods shifts every later read and corrupts the object.
     */
    public Payment(Parcel in) {
        id = in.readString();
        method = in.readString();
        provider = in.readString();
        name = in.readString();
        logo_resource_identifier = in.readString();
        logo_resource_identifier_quickcheckout = in.readString();
        logo_url = in.readString();
        // Booleans are stored as one byte each, and any non-zero byte reads as true.
        quick_checkout_supported = in.readByte() != 0;
        hint_text = in.readString();
        // The fee is read with Fee's class loader and may be null if none was written.
        fee = in.readParcelable(Fee.class.getClassLoader());
        // 0x01 means a layout block list follows; otherwise the list is restored as null, which
        // keeps null and empty apart.
        if (in.readByte() == 0x01) {
            layout_blocks = new ArrayList<>();
            in.readList(layout_blocks, BaseLayoutBlock.class.getClassLoader());
        } else {
            layout_blocks = null;
        }
        // The form goes through readValue/writeValue rather than as a typed Parcelable, so a null
        // form round-trips as null.
        form = (HtmlForm) in.readValue(HtmlForm.class.getClassLoader());
        has_additional_step = in.readByte() != 0;
        // Same presence-byte scheme as the layout blocks, applied to the needed feature strings.
        if (in.readByte() == 0x01) {
            needed_features = new ArrayList<>();
            in.readList(needed_features, String.class.getClassLoader());
        } else {
            needed_features = null;
        }
        stored = in.readByte() != 0;
        storable = in.readByte() != 0;
        storable_standalone = in.readByte() != 0;
        customer_default = in.readByte() != 0;
        system_default = in.readByte() != 0;
        type = in.readString();
        deletable = in.readByte() != 0;
        default_settable = in.readByte() != 0;
        hint_text_for_anonymous_quick_checkout = in.readString();
        tint_color = in.readString();
        text_color = in.readString();
        init_parameters = in.readParcelable(InitParameters.class.getClassLoader());
        selectable = in.readByte() != 0;
    }

    /**
     * Defers the emptiness rule to ListUtils.isLayoutBlockListEmpty, matching Fee.hasLayoutBlocks.
     */
    public boolean hasLayoutBlocks() {
        return !ListUtils.isLayoutBlockListEmpty(layout_blocks);
    }

    public List<BaseLayoutBlock> getLayoutBlocks() {
        return layout_blocks;
    }

    /**
     * Passes true as BlockUtils' second argument, unlike Fee, which passes false;
     * hasChangeableFields uses the same true flag.
     */
    public List<BaseLayoutBlock> getLayoutBlocks(boolean changeableFieldsOnly) {
        return changeableFieldsOnly ? BlockUtils.getChangeableFieldsOnly(layout_blocks, true) : layout_blocks;
    }

    public boolean hasFee() {
        return fee != null;
    }

    public Fee getFee() {
        return fee;
    }

    public String getId() {
        return id;
    }

    /**
     * Marked for tests only; production code reads the id but is not meant to change it.
     */
    @VisibleForTesting
    public void setId(String id) {
        this.id = id;
    }

    public String getMethod() {
        return method;
    }

    public String getProvider() {
        return provider;
    }

    public String getName() {
        return name;
    }

    public String getLogoResourceIdentifier() {
        return logo_resource_identifier;
    }

    public String getLogoResourceIdentifierQuickcheckout() {
        return logo_resource_identifier_quickcheckout;
    }

    public String getLogoUrl() {
        return logo_url;
    }

    public boolean isQuickCheckoutSupported() {
        return quick_checkout_supported;
    }

    /**
     * Requires at least one visible character, so whitespace-only hint text counts as missing; the
     * tint color, text color and anonymous quick-checkout hint checks behave the same.
     */
    public boolean hasHintText() {
        return hint_text != null && TextUtils.isGraphic(hint_text);
    }

    public String getHintText() {
        return hint_text;
    }

    public void setHtmlForm(HtmlForm form) {
        this.form = form;
    }

    public HtmlForm getHtmlForm() {
        return form;
    }

    public boolean hasHtmlForm() {
        return form != null;
    }

    public boolean hasAdditionalStep() {
        return has_additional_step;
    }

    public List<String> getNeededFeatures() {
        return needed_features;
    }

    public boolean isStored() {
        return stored;
    }

    public boolean isStorable() {
        return storable;
    }

    @VisibleForTesting
    public void setStorable(boolean storable) {
        this.storable = storable;
    }

    public boolean isStorableStandalone() {
        return storable_standalone;
    }

    public boolean isCustomerDefault() {
        return customer_default;
    }

    /**
     * Unlike the system-default and storable setters, this one is not limited to tests, so app
     * code may switch the customer default flag.
     */
    public void setCustomerDefault(boolean customer_default) {
        this.customer_default = customer_default;
    }

    public boolean isSystemDefault() {
        return system_default;
    }

    @VisibleForTesting
    public void setSystemDefault(boolean system_default) {
        this.system_default = system_default;
    }

    public String getType() {
        return type;
    }

    public boolean isDeletable() {
        return deletable;
    }

    public boolean isDefaultSettable() {
        return default_settable;
    }

    public String getHintTextForAnonymousQuickCheckout() {
        return hint_text_for_anonymous_quick_checkout;
    }

    public boolean hasHintTextForAnonymousQuickCheckout() {
        return hint_text_for_anonymous_quick_checkout != null && TextUtils.isGraphic(hint_text_for_anonymous_quick_checkout);
    }

    public String getTintColor() {
        return tint_color;
    }

    public boolean hasTintColor() {
        return tint_color != null && TextUtils.isGraphic(tint_color);
    }

    public String getTextColor() {
        return text_color;
    }

    public boolean hasTextColor() {
        return text_color != null && TextUtils.isGraphic(text_color);
    }

    public InitParameters getInitParameters() {
        return init_parameters;
    }

    public boolean isSelectable() {
        return selectable;
    }

    /**
     * Runs getLayoutBlocks() through ListUtils.safe before the BlockUtils check, with true as the
     * same flag used by getLayoutBlocks(boolean).
     */
    public boolean hasChangeableFields() {
        return BlockUtils.containsChangeableField(ListUtils.safe(getLayoutBlocks()), true);
    }

    /**
     * Lists only part of the fields; fee, form, colors, needed features and init parameters are
     * left out.
     */
    @Override
    public String toString() {
        return "Payment [id=" + id + ", method=" + method + ", provider=" + provider + ", name=" + name + ", logo_resource_identifier=" + logo_resource_identifier + ", hint_text=" + hint_text + ", layout_blocks=" + layout_blocks + ", has_additional_step=" + has_additional_step + ", stored=" + stored + ", storable=" + storable + ", storable_standalone=" + storable_standalone + ", customer_default=" + customer_default + ", system_default=" + system_default + ", type=" + type + "]";
    }

    public static final Creator<Payment> CREATOR = new Creator<Payment>() {
        @Override
        public Payment createFromParcel(Parcel in) {
            return new Payment(in);
        }

        @Override
        public Payment[] newArray(int size) {
            return new Payment[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Each field is written in the order the Parcel constructor expects. Keep both lists in step
     * when changing fields.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(method);
        dest.writeString(provider);
        dest.writeString(name);
        dest.writeString(logo_resource_identifier);
        dest.writeString(logo_resource_identifier_quickcheckout);
        dest.writeString(logo_url);
        dest.writeByte((byte) (quick_checkout_supported ? 0x01 : 0x00));
        dest.writeString(hint_text);
        dest.writeParcelable(fee, flags);
        // A 0x00 marker stands for a null list and 0x01 for a list that follows, matching the
        // check in the constructor.
        if (layout_blocks == null) {
            dest.writeByte((byte) (0x00));
        } else {
            dest.writeByte((byte) (0x01));
            dest.writeList(layout_blocks);
        }
        dest.writeValue(form);
        dest.writeByte((byte) (has_additional_step ? 0x01 : 0x00));
        if (needed_features == null) {
            dest.writeByte((byte) (0x00));
        } else {
            dest.writeByte((byte) (0x01));
            dest.writeList(needed_features);
        }
        dest.writeByte((byte) (stored ? 0x01 : 0x00));
        dest.writeByte((byte) (storable ? 0x01 : 0x00));
        dest.writeByte((byte) (storable_standalone ? 0x01 : 0x00));
        dest.writeByte((byte) (customer_default ? 0x01 : 0x00));
        dest.writeByte((byte) (system_default ? 0x01 : 0x00));
        dest.writeString(type);
        dest.writeByte((byte) (deletable ? 0x01 : 0x00));
        dest.writeByte((byte) (default_settable ? 0x01 : 0x00));
        dest.writeString(hint_text_for_anonymous_quick_checkout);
        dest.writeString(tint_color);
        dest.writeString(text_color);
        // Init parameters are written as a Parcelable and may be null; selectable follows as the
        // final byte, which is also the last value the constructor reads.
        dest.writeParcelable(init_parameters, flags);
        dest.writeByte((byte) (selectable ? 0x01 : 0x00));
    }
}
