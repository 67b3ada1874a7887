/*
 * Describes a product the customer buys repeatedly: display name and description, customer code,
 * backend key, the product identifier, the cart parameters for rebuying with their hash, a decimal
 * weight and the follow-up ticket action. It can be built empty and filled through setters, built
 * from a BaseTicketMeta plus a backend key and parameters hash, or rebuilt from a Parcel.
 * writeToParcel and the Parcel constructor share one fixed field order, so both must change
 * together.
 */
package de.rendavia.mticket.model.product;

import android.os.Parcel;
import android.os.Parcelable;

import de.rendavia.mticket.model.BaseModel;
import de.rendavia.mticket.model.cartprice.CartProduct;
import de.rendavia.mticket.model.ticket.BaseTicketMeta;
import de.rendavia.mticket.model.ticket.action.TicketAction;

import java.math.BigDecimal;

public class BasePersonalTopSeller extends BaseModel implements StandardProductIdentification, Parcelable {

    public static final String TAG = "BasePersonalTopSeller";
    public static final Creator<BasePersonalTopSeller> CREATOR = new Creator<BasePersonalTopSeller>() {
        @Override
        public BasePersonalTopSeller createFromParcel(Parcel in) {
            return new BasePersonalTopSeller(in);
        }

        @Override
        public BasePersonalTopSeller[] newArray(int size) {
            return new BasePersonalTopSeller[size];
        }
    };

    /**
     * Stays -1 until setPersonalTopSellerId assigns a real id; the ticket constructor never sets
     * it.
     */
    private int personal_top_seller_id = -1;
    private String backend_key;
    private String customer_code;
    private String personal_top_seller_name;
    private String personal_top_seller_ticket_description;
    private CartProduct personal_top_seller_parameters;
    private String personal_top_seller_parameters_hash;
    private BigDecimal personal_top_seller_weight;
    private TicketAction ticketAction;
    private ProductIdentifier mProductIdentifier;

    public BasePersonalTopSeller() {
    }

    /**
     * Field order must match writeToParcel exactly. The nullable object fields go through
     * readValue, which restores whatever writeValue stored, including null.
     */
    protected BasePersonalTopSeller(Parcel in) {
        personal_top_seller_id = in.readInt();
        mProductIdentifier = in.readParcelable(ProductIdentifier.class.getClassLoader());
        backend_key = in.readString();
        customer_code = in.readString();
        personal_top_seller_name = in.readString();
        personal_top_seller_ticket_description = in.readString();
        personal_top_seller_parameters = (CartProduct) in.readValue(CartProduct.class.getClassLoader());
        personal_top_seller_parameters_hash = in.readString();
        personal_top_seller_weight = (BigDecimal) in.readValue(BigDecimal.class.getClassLoader());
        ticketAction = (TicketAction) in.readValue(TicketAction.class.getClassLoader());
    }

    /**
     * Copies customer code, title, description, product identifier, rebuy cart product and next
     * action from the ticket. The id keeps its default of -1 and the weight stays null, so callers
     * set both afterwards if they need them.
     */
    public BasePersonalTopSeller(BaseTicketMeta ticket, String backendKey, String parametersHash) {
        this.customer_code = ticket.getCustomerCode();
        this.backend_key = backendKey;
        this.personal_top_seller_name = ticket.getTitle();
        this.personal_top_seller_ticket_description = ticket.getDescription();

        mProductIdentifier = ticket.getProductIdentifier();

        this.personal_top_seller_parameters = ticket.getRebuyCartProduct();

        this.personal_top_seller_parameters_hash = parametersHash;

        this.ticketAction = ticket.getTopSellerNextAction();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public String getBackendKey() {
        return backend_key;
    }

    public String getCustomerCode() {
        return customer_code;
    }

    public CartProduct getParameters() {
        return personal_top_seller_parameters;
    }

    public String getParametersHash() {
        return personal_top_seller_parameters_hash;
    }

    public int getPersonalTopSellerId() {
        return this.personal_top_seller_id;
    }

    public String getPersonalTopSellerName() {
        return this.personal_top_seller_name;
    }

    public String getPersonalTopSellerTicketDescription() {
        return this.personal_top_seller_ticket_description;
    }

    public BigDecimal getPersonalTopSellerWeight() {
        return personal_top_seller_weight;
    }

    /**
     * Null stays null; otherwise BigDecimal.toString keeps the scale, so a weight parsed from
     * "1.50" is returned as "1.50", not "1.5".
     */
    public String getPersonalTopSellerWeightString() {
        return personal_top_seller_weight == null ? null : this.personal_top_seller_weight.toString();
    }

    @Override
    public ProductIdentifier getProductIdentifier() {
        return mProductIdentifier;
    }

    public TicketAction getTicketAction() {
        return ticketAction;
    }

    public void setBackendKey(String backendKey) {
        this.backend_key = backendKey;
    }

    public void setCustomerCode(String customerCode) {
        this.customer_code = customerCode;
    }

    public void setParameters(CartProduct parameters) {
        this.personal_top_seller_parameters = parameters;
    }

    public void setParametersHash(String parametersHash) {
        this.personal_top_seller_parameters_hash = parametersHash;
    }

    public void setPersonalTopSellerId(int personalTopSellerId) {
        this.personal_top_seller_id = personalTopSellerId;
    }

    public void setPersonalTopSellerName(String name) {
        this.personal_top_seller_name = name;
    }

    public void setPersonalTopSellerTicketDescription(String description) {
        this.personal_top_seller_ticket_description = description;
    }

    public void setPersonalTopSellerWeight(BigDecimal weight) {
        this.personal_top_seller_weight = weight;
    }

    /**
     * Counterpart of getPersonalTopSellerWeightString; a null string clears the weight, and a
     * non-numeric string such as "abc" makes the BigDecimal constructor throw
     * NumberFormatException.
     */
    public void setPersonalTopSellerWeightString(String weight) {
        this.personal_top_seller_weight = weight == null ? null : new BigDecimal(weight);
    }

    public void setProductIdentifier(ProductIdentifier productIdentifier) {
        this.mProductIdentifier = productIdentifier;
    }

    public void setTicketAction(TicketAction ticketAction) {
        this.ticketAction = ticketAction;
    }

    /**
     * The id is written first and the product identifier second, as a Parcelable. writeValue is
     * used for the cart parameters, weight and action so that null values survive the round trip.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(personal_top_seller_id);
        dest.writeParcelable(mProductIdentifier, flags);
        dest.writeString(backend_key);
        dest.writeString(customer_code);
        dest.writeString(personal_top_seller_name);
        dest.writeString(personal_top_seller_ticket_description);
        dest.writeValue(personal_top_seller_parameters);
        dest.writeString(personal_top_seller_parameters_hash);
        dest.writeValue(personal_top_seller_weight);
        dest.writeValue(ticketAction);
    }
}
