/*
 * Holds the metadata of one purchased ticket and derives validity, display and rebuy decisions
 * from it. Time checks compare epoch-millisecond values against ServiceUtils' current time. A
 * display end date, when set and non-negative, takes the place of the raw validity end. Product
 * lookups try the deprecated parameters product first and then the first matching entry of the
 * next-action list. A TicketState from TicketStateFactory is cached in mTicketState. It is rebuilt
 * when the cache is empty, when the cached state's end has passed, or after the loading,
 * download-error, template or return-trip setters clear it.
 */
package de.rendavia.mticket.model.ticket;

import android.content.Context;
import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;
import de.rendavia.mticket.backend.BackendManager;
import de.rendavia.mticket.common.LogCat;
import de.rendavia.mticket.common.ServiceUtils;
import de.rendavia.mticket.model.BaseModel;
import de.rendavia.mticket.model.cartprice.CartProduct;
import de.rendavia.mticket.model.product.ProductIdentifier;
import de.rendavia.mticket.model.ticket.action.TicketAction;
import de.rendavia.mticket.model.ticket.activation.Activation;
import de.rendavia.mticket.model.ticket.ticketstate.TicketState;
import de.rendavia.mticket.model.ticket.ticketstate.TicketStateFactory;
import de.rendavia.mticket.secureticketing.SecureTicketingAccessor;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Basic Data Model for the mTicket Meta Data.
 */
public class BaseTicketMeta extends BaseModel {

    /**
     * Log tag for the warnings written when validity_begin or validity_end is missing.
     */
    private static final String TAG = "BaseTicketMeta";

    private String purchase_id;
    private String backend_key;
    private String customer_code;
    private String vu_name;
    private String vu_role;
    private String description;
    private String distribution_method;
    private String master_type;
    /**
     * Filled lazily by getMetaId from purchase_id and backend_key, unless setMetaId stored a value
     * first.
     */
    private String meta_id;
    private BigDecimal price;
    private BigDecimal vat;
    private String currency;
    private String device_identifier;

    private String title;

    /**
     * Still read first by canBuyAgain, getFavoriteCartProduct, getRebuyCartProduct and
     * getProductIdentifier, ahead of any next action.
     */
    @Deprecated
    private CartProduct parameters;

    private Activation activation;

    private Date validity_begin;
    private Date validity_end;

    private Date return_trip_validity_begin;
    private Date return_trip_validity_end;

    /**
     * When non-null and not before 1970, this replaces validity_end as the effective end. The long
     * setters store negative input as null.
     */
    private Date display_valid_end;
    private Date display_ticket_template_end;

    private String valid_datetime_string;

    private Date purchase_datetime;
    private boolean anonymous;

    /**
     * Gson reads this list from the "next_actions" key. It can stay null after reading, which
     * getTicketActions turns into an empty list.
     */
    @SerializedName(value = "next_actions")
    private List<TicketAction> ticketActions;

    /**
     * These three flags are transient, so Gson skips them. They are set at runtime only, and each
     * setter for them also clears mTicketState.
     */
    private transient boolean hasTemplate = false;
    private transient boolean loading = false;
    private transient boolean hasDownloadError = false;
    /**
     * Cached result of getTicketState. Null means the next call recomputes it.
     */
    private TicketState mTicketState;

    private void invalidateTicketState() {
        mTicketState = null;
    }

    /**
     * True for a non-external parameters product, or for any rebuy action. For example, an
     * external product that also has a rebuy action still returns true through the second clause.
     */
    public boolean canBuyAgain() {
        return (parameters != null
                && !parameters.getProductIdentifier().isExternalProduct())
                || getRebuyNextAction() != null;
    }

    /**
     * Accepts subclasses through instanceof. Leaves out backend_key, meta_id, both return-trip
     * dates, the transient flags and the cached state.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof BaseTicketMeta)) return false;

        BaseTicketMeta meta = (BaseTicketMeta) o;

        if (anonymous != meta.anonymous) return false;
        if (purchase_id != null ? !purchase_id.equals(meta.purchase_id) : meta.purchase_id != null)
            return false;
        if (title != null ? !title.equals(meta.title) : meta.title != null) return false;
        if (description != null ? !description.equals(meta.description) : meta.description != null)
            return false;
        if (customer_code != null ? !customer_code.equals(meta.customer_code) : meta.customer_code != null)
            return false;
        if (vu_name != null ? !vu_name.equals(meta.vu_name) : meta.vu_name != null) return false;
        if (vu_role != null ? !vu_role.equals(meta.vu_role) : meta.vu_role != null) return false;
        if (validity_begin != null ? !validity_begin.equals(meta.validity_begin) : meta.validity_begin != null)
            return false;
        if (validity_end != null ? !validity_end.equals(meta.validity_end) : meta.validity_end != null)
            return false;
        if (display_valid_end != null ? !display_valid_end.equals(meta.display_valid_end) : meta.display_valid_end != null)
            return false;
        if (display_ticket_template_end != null ? !display_ticket_template_end.equals(meta.display_ticket_template_end) : meta.display_ticket_template_end != null)
            return false;
        if (valid_datetime_string != null ? !valid_datetime_string.equals(meta.valid_datetime_string) : meta.valid_datetime_string != null)
            return false;
        if (purchase_datetime != null ? !purchase_datetime.equals(meta.purchase_datetime) : meta.purchase_datetime != null)
            return false;
        if (distribution_method != null ? !distribution_method.equals(meta.distribution_method) : meta.distribution_method != null)
            return false;
        if (parameters != null ? !parameters.equals(meta.parameters) : meta.parameters != null)
            return false;
        // getTicketActions on both sides makes a null list equal to an empty one. It also stores
        // an empty list in any field that was null.
        if (!getTicketActions().equals(meta.getTicketActions())) return false;
        if (master_type != null ? !master_type.equals(meta.master_type) : meta.master_type != null)
            return false;
        // BigDecimal.equals also compares scale, so a price of 2.0 does not equal 2.00.
        if (price != null ? !price.equals(meta.price) : meta.price != null) return false;
        if (vat != null ? !vat.equals(meta.vat) : meta.vat != null) return false;
        if (currency != null ? !currency.equals(meta.currency) : meta.currency != null)
            return false;
        if (device_identifier != null ? !device_identifier.equals(meta.device_identifier) : meta.device_identifier != null)
            return false;
        return activation != null ? activation.equals(meta.activation) : meta.activation == null;
    }

    public Activation getActivation() {
        return activation;
    }

    public String getBackendKey() {
        return backend_key;
    }

    public String getCurrency() {
        return currency;
    }

    public String getCustomerCode() {
        return customer_code;
    }

    public String getDescription() {
        return description;
    }

    public String getDeviceIdentifier() {
        return device_identifier;
    }

    /**
     * Returns -1 when the date is unset. The long setter turns -1 back into null.
     */
    public long getDisplayTicketTemplateEnd() {

        if (display_ticket_template_end != null) {
            return display_ticket_template_end.getTime();
        } else {
            return -1;
        }
    }

    public long getDisplayValidEnd() {

        if (display_valid_end != null) {
            return display_valid_end.getTime();
        } else {
            return -1;
        }
    }

    public String getDistributionMethod() {
        return distribution_method;
    }

    /**
     * Falls back in this order: the template end, then the display valid end, then validity_end,
     * then 0 when validity_end is missing.
     */
    public long getEffectiveTemplateExpiredTime() {
        if (hasDisplayTicketTemplateEnd()) {
            return getDisplayTicketTemplateEnd();
        } else {
            return getEffectiveValidityEnd();
        }
    }

    /**
     * Example: validity_end at 10:00 and display_valid_end at 12:00 give 12:00. With no display
     * end, the result is validity_end, or 0 when that is missing too.
     */
    public long getEffectiveValidityEnd() {
        if (hasDisplayValidEnd()) {
            return display_valid_end.getTime();
        } else {
            return getValidityEnd();
        }
    }

    /**
     * Gets the Product to favorite this ticket.
     * <ol>
     * <li>If there is a cart product, return it</li>
     * <li>If there is a next action containing a cart product, return it</li>
     * <li>Otherwise return null</li>
     * </ol>
     *
     * @return CartProduct to favorite this ticket
     */
    public CartProduct getFavoriteCartProduct() {
        // Unlike getProductIdentifier, this never looks at rebuy or top-seller actions.
        if (parameters != null) {
            return parameters;
        } else if (getFavoriteNextAction() != null) {
            return getFavoriteNextAction().getCartProduct();
        }
        return null;
    }

    /**
     * Returns the first non-null action flagged for favorites, so the list order decides between
     * several matches.
     */
    public TicketAction getFavoriteNextAction() {
        for (TicketAction action : getTicketActions()) {
            if (action != null && action.forFavorites()) {
                return action;
            }
        }
        return null;
    }

    public String getMasterType() {
        return master_type;
    }

    /**
     * Needs a non-null activation whose getReturnTrip() is non-null; otherwise it throws
     * NullPointerException.
     */
    public Date getMaxReturnTripValidityEnd() {
        return activation.getReturnTrip().getMaxValidityEnd();
    }

    /**
     * Built once and cached. For example, purchase_id "A1" and backend_key "b" give "A1_b", and a
     * null part becomes the text "null". A later setBackendKey does not change an id that is
     * already cached.
     */
    public String getMetaId() {

        if (meta_id == null) {
            meta_id = purchase_id + "_" + backend_key;
        }

        return meta_id;
    }

    /**
     * Gets the product that was used to buy this ticket if present.
     *
     * @return CartProduct used to buy or null
     */
    @Deprecated
    public CartProduct getParameters() {
        return parameters;
    }

    public BigDecimal getPrice() {
        return price;
    }

    public String getPriceString() {
        return price == null ? null : price.toString();
    }

    /**
     * Tries four sources in order: parameters, then the rebuy action, then the favorite action,
     * then the top-seller action. It returns null only when all four are missing.
     */
    public ProductIdentifier getProductIdentifier() {
        CartProduct cartProduct;
        if (parameters != null) {
            cartProduct = parameters;
        } else if (getRebuyNextAction() != null) {
            cartProduct = getRebuyNextAction().getCartProduct();
        } else if (getFavoriteNextAction() != null) {
            cartProduct = getFavoriteNextAction().getCartProduct();
        } else if (getTopSellerNextAction() != null) {
            cartProduct = getTopSellerNextAction().getCartProduct();
        } else {
            return null;
        }
        return cartProduct.getProductIdentifier();
    }

    /**
     * Throws NullPointerException if no purchase date has been set.
     */
    public long getPurchaseDatetime() {
        return purchase_datetime.getTime();
    }

    public Date getPurchaseDatetimeAsDate() {
        return purchase_datetime;
    }

    public String getPurchaseId() {
        return purchase_id;
    }

    /**
     * Gets the Product to rebuy this ticket.
     * <ol>
     * <li>If there is a cart product, return it</li>
     * <li>If there is a next action containing a cart product, return it</li>
     * <li>Otherwise return null</li>
     * </ol>
     *
     * @return CartProduct to buy this ticket again
     */
    public CartProduct getRebuyCartProduct() {
        if (parameters != null) {
            return parameters;
        } else if (getRebuyNextAction() != null) {
            return getRebuyNextAction().getCartProduct();
        }
        return null;
    }

    /**
     * Returns the first non-null action flagged for rebuy, in list order.
     */
    public TicketAction getRebuyNextAction() {
        for (TicketAction action : getTicketActions()) {
            if (action != null && action.forRebuy()) {
                return action;
            }
        }
        return null;
    }

    public Date getReturnTripValidityBegin() {
        return return_trip_validity_begin;
    }

    public Date getReturnTripValidityEnd() {
        return return_trip_validity_end;
    }

    /**
     * Stores the empty list it creates in the field, so elements that callers add stay on this
     * object.
     */
    public List<TicketAction> getTicketActions() {
        if (ticketActions == null) {
            ticketActions = new ArrayList<>();
        }
        return ticketActions;
    }

    /**
     * Creates a new identifier on each call, from purchase_id, customer_code and anonymous.
     */
    public TicketIdentifier getTicketIdentifier() {
        TicketIdentifier identifier = new TicketIdentifier();
        identifier.setTicketId(purchase_id);
        identifier.setCustomerCode(customer_code);
        identifier.setAnonymous(anonymous);
        return identifier;
    }

    public TicketState getTicketState(Context context, int warnSeconds) {
        return getTicketState(context, ServiceUtils.getCurrentDate(), warnSeconds);
    }

    public String getTitle() {
        return title;
    }

    /**
     * Returns the first non-null action flagged as top seller, in list order.
     */
    public TicketAction getTopSellerNextAction() {
        for (TicketAction action : getTicketActions()) {
            if (action != null && action.forTopSeller()) {
                return action;
            }
        }
        return null;
    }

    public String getVUName() {
        return vu_name;
    }

    public String getVURole() {
        return vu_role;
    }

    public String getValidDatetimeString() {
        return valid_datetime_string;
    }

    /**
     * A missing begin gives 0, so isFuture returns false and isValid's lower bound always holds.
     */
    public long getValidityBegin() {
        if (validity_begin == null) {
            LogCat.w(TAG, "getValidityBegin(): The parameter validity_begin of the ticket " + getPurchaseId() + " is null. Using Fallback 01.01.1970 00:00:00.");
            return new Date(0).getTime();
        }
        return validity_begin.getTime();
    }

    /**
     * A missing end gives 0. Without a display end, isExpired then reports the ticket as expired.
     */
    public long getValidityEnd() {
        if (validity_end == null) {
            LogCat.w(TAG, "getValidityEnd(): The parameter validity_end of the ticket " + getPurchaseId() + " is null. Using Fallback 01.01.1970 00:00:00.");
            return new Date(0).getTime();
        }
        return validity_end.getTime();
    }

    public BigDecimal getVat() {
        return vat;
    }

    public String getVatString() {
        return vat == null ? null : vat.toString();
    }

    /**
     * Example: a purchase at T with warnSeconds 300 ends at T + 300000 ms. The product is computed
     * as an int, so warnSeconds must stay at or below 2147483.
     */
    public long getWarnTimeEnd(int warnSeconds) {
        return purchase_datetime.getTime() + (warnSeconds * 1000);
    }

    /**
     * Needs both an activation object and its hasReturnTrip() to be true.
     */
    public boolean hasActivation() {
        return (activation != null && activation.hasReturnTrip());
    }

    public boolean hasAnyDeviceId() {
        return (getDeviceIdentifier() != null && !TextUtils.isEmpty(getDeviceIdentifier()));
    }

    /**
     * TextUtils.isGraphic returns false when the text has only whitespace or control characters,
     * so a blank description counts as absent.
     */
    public boolean hasDescription() {
        return (description != null && TextUtils.isGraphic(description));
    }

    /**
     * A date before 1970 counts as absent, which matches the -1 sentinel the getter returns.
     */
    public boolean hasDisplayTicketTemplateEnd() {
        return (display_ticket_template_end != null && display_ticket_template_end.getTime() >= 0);
    }

    public boolean hasDisplayValidEnd() {
        return (display_valid_end != null && display_valid_end.getTime() >= 0);
    }

    public boolean hasDownloadError() {
        return hasDownloadError;
    }

    public boolean hasTemplate() {
        return hasTemplate;
    }

    /**
     * Mixes the same fields that equals compares, so a field added to one of the two methods must
     * be added to the other.
     */
    @Override
    public int hashCode() {
        int result = purchase_id != null ? purchase_id.hashCode() : 0;
        result = 31 * result + (title != null ? title.hashCode() : 0);
        result = 31 * result + (description != null ? description.hashCode() : 0);
        result = 31 * result + (anonymous ? 1 : 0);
        result = 31 * result + (customer_code != null ? customer_code.hashCode() : 0);
        result = 31 * result + (vu_name != null ? vu_name.hashCode() : 0);
        result = 31 * result + (vu_role != null ? vu_role.hashCode() : 0);
        result = 31 * result + (validity_begin != null ? validity_begin.hashCode() : 0);
        result = 31 * result + (validity_end != null ? validity_end.hashCode() : 0);
        result = 31 * result + (display_valid_end != null ? display_valid_end.hashCode() : 0);
        result = 31 * result + (display_ticket_template_end != null ? display_ticket_template_end.hashCode() : 0);
        result = 31 * result + (valid_datetime_string != null ? valid_datetime_string.hashCode() : 0);
        result = 31 * result + (purchase_datetime != null ? purchase_datetime.hashCode() : 0);
        result = 31 * result + (distribution_method != null ? distribution_method.hashCode() : 0);
        result = 31 * result + (parameters != null ? parameters.hashCode() : 0);
        result = 31 * result + (ticketActions != null ? ticketActions.hashCode() : 0);
        result = 31 * result + (master_type != null ? master_type.hashCode() : 0);
        result = 31 * result + (price != null ? price.hashCode() : 0);
        result = 31 * result + (vat != null ? vat.hashCode() : 0);
        result = 31 * result + (currency != null ? currency.hashCode() : 0);
        result = 31 * result + (device_identifier != null ? device_identifier.hashCode() : 0);
        result = 31 * result + (activation != null ? activation.hashCode() : 0);
        return result;
    }

    public boolean isAnonymous() {
        return anonymous;
    }

    public boolean isExpired() {
        return isExpired(ServiceUtils.getCurrentTimestamp());
    }

    public boolean isExternalEntitlement() {
        return "external_entitlement".equals(distribution_method);
    }

    /**
     * Strictly after now, so a ticket whose begin equals the current millisecond is not in the
     * future.
     */
    public boolean isFuture() {
        long currentTimestamp = ServiceUtils.getCurrentTimestamp();

        return getValidityBegin() > currentTimestamp;
    }

    public boolean isLoading() {
        return loading;
    }

    public boolean isPrintTicket() {
        return ("print".equals(distribution_method));
    }

    /**
     * Both dates must be set. Setting only one still counts as not activated.
     */
    public boolean isReturnTripActivated() {
        return (return_trip_validity_begin != null && return_trip_validity_end != null);
    }

    /**
     * Example: validity ended at 10:00, display valid end is 12:00, and no return trip is set. At
     * 11:00 this is true. Without a display end, the getter returns -1, so it is never true.
     */
    public boolean isReturnTripPending() {
        long currentTimestamp = ServiceUtils.getCurrentTimestamp();
        return (!isReturnTripActivated() && currentTimestamp > getValidityEnd() && currentTimestamp < getDisplayValidEnd());
    }

    /**
     * Checks only that now is strictly before the return-trip end; the return-trip begin is not
     * compared.
     */
    public boolean isReturnTripValid() {
        Date currentDate = ServiceUtils.getCurrentDate();
        return (isReturnTripActivated() && currentDate.before(getReturnTripValidityEnd()));
    }

    public boolean isTemplateExpired() {
        return isTemplateExpired(ServiceUtils.getCurrentTimestamp());
    }

    /**
     * Applies only when the active backend has secure ticketing; otherwise every ticket counts as
     * belonging to this device. A missing client id is replaced by "none", so it then matches only
     * a stored identifier of "none".
     */
    public boolean isTicketForThisDevice(Context c) {
        if (BackendManager.getActiveBackend().hasFeatureSecureTicketing()) {
            String id = SecureTicketingAccessor.getInstance(c).getTechnicalClientId();
            if (id == null) {
                id = "none";
            }
            return id.equals(getDeviceIdentifier());
        }
        return true;
    }

    /**
     * Inclusive at both ends, and the upper bound is the effective end, which includes the display
     * end.
     */
    public boolean isValid() {
        long currentTimestamp = ServiceUtils.getCurrentTimestamp();

        return (getValidityBegin() <= currentTimestamp && getEffectiveValidityEnd() >= currentTimestamp);
    }

    /**
     * Returns false for future tickets and for purchase times later than the clock. Otherwise it
     * is true until purchase time plus warnSeconds, so it needs a non-null purchase date.
     */
    public boolean isWarn(int warnSeconds) {
        if (isFuture()) {
            return false;
        }
        long currentTimestamp = ServiceUtils.getCurrentTimestamp();
        if (purchase_datetime.getTime() > currentTimestamp) {
            return false;
        }
        return getWarnTimeEnd(warnSeconds) > currentTimestamp;
    }

    public void setActivation(Activation activation) {
        this.activation = activation;
    }

    public void setAnonymous(boolean anonymous) {
        this.anonymous = anonymous;
    }

    public void setBackendKey(String backend_key) {
        this.backend_key = backend_key;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public void setCustomerCode(String customer_code) {
        this.customer_code = customer_code;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setDeviceIdentifier(String device_identifier) {
        this.device_identifier = device_identifier;
    }

    /**
     * Negative input clears the date, so passing the getter's -1 back here keeps it unset.
     */
    public void setDisplayTicketTemplateEnd(long display_ticket_template_end) {

        if (display_ticket_template_end >= 0) {
            this.display_ticket_template_end = new Date(display_ticket_template_end);
        } else {
            this.display_ticket_template_end = null;
        }
    }

    public void setDisplayValidEnd(long display_valid_end) {

        if (display_valid_end >= 0) {
            this.display_valid_end = new Date(display_valid_end);
        } else {
            this.display_valid_end = null;
        }
    }

    public void setDistributionMethod(String distribution_method) {
        this.distribution_method = distribution_method;
    }

    /**
     * Clears the cache so that the next getTicketState recomputes with the new flag.
     */
    public void setDownloadError(boolean hasDownloadError) {
        this.hasDownloadError = hasDownloadError;
        invalidateTicketState();
    }

    public void setLoading(boolean loading) {
        this.loading = loading;
        invalidateTicketState();
    }

    public void setMasterType(String master_type) {
        this.master_type = master_type;
    }

    /**
     * A value set here is returned as is by getMetaId; no id is derived for it.
     */
    public void setMetaId(String meta_id) {
        this.meta_id = meta_id;
    }

    /**
     * Sets the product to buy this ticket again.
     * Since this is deprecated only error-safe getters
     * should be used, e.g. {@link BaseTicketMeta#getRebuyCartProduct()}
     *
     * @param parameters product used to buy this ticket
     */
    @Deprecated
    public void setParameters(CartProduct parameters) {
        this.parameters = parameters;
    }

    public void setPrice(BigDecimal price) {
        this.price = price;
    }

    /**
     * Null clears the price. Text that is not a number makes the BigDecimal constructor throw
     * NumberFormatException.
     */
    public void setPriceString(String priceString) {
        this.price = priceString == null ? null : new BigDecimal(priceString);
    }

    /**
     * Unlike the display setters, a negative value is stored as a date rather than cleared.
     */
    public void setPurchaseDatetime(long purchase_datetime) {
        this.purchase_datetime = new Date(purchase_datetime);
    }

    public void setPurchaseId(String purchase_id) {
        this.purchase_id = purchase_id;
    }

    /**
     * Setting either return-trip date clears the cached state, because isReturnTripActivated
     * depends on both dates.
     */
    public void setReturnTripValidityBegin(Date return_trip_validity_begin) {
        this.return_trip_validity_begin = return_trip_validity_begin;
        invalidateTicketState();
    }

    public void setReturnTripValidityEnd(Date return_trip_validity_end) {
        this.return_trip_validity_end = return_trip_validity_end;
        invalidateTicketState();
    }

    public void setTemplate(boolean hasTemplate) {
        this.hasTemplate = hasTemplate;
        invalidateTicketState();
    }

    /**
     * May store null; getTicketActions replaces null with an empty list when it is next read.
     */
    public void setTicketActions(List<TicketAction> ticketActions) {
        this.ticketActions = ticketActions;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setVUName(String vu_name) {
        this.vu_name = vu_name;
    }

    public void setVURole(String vu_role) {
        this.vu_role = vu_role;
    }

    public void setValidDatetimeString(String valid_datetime_string) {
        this.valid_datetime_string = valid_datetime_string;
    }

    /**
     * Unlike the return-trip setters, this does not clear the cached TicketState.
     */
    public void setValidityBegin(long validity_begin) {
        this.validity_begin = new Date(validity_begin);
    }

    public void setValidityEnd(long validity_end) {
        this.validity_end = new Date(validity_end);
    }

    public void setVat(BigDecimal vat) {
        this.vat = vat;
    }

    public void setVatString(String vatString) {
        this.vat = vatString == null ? null : new BigDecimal(vatString);
    }

    /**
     * Keeps the cached state until now passes its end. Example: a state ending at 12:00 is reused
     * at 11:59 and rebuilt at 12:00:01. A state with no end is only rebuilt after one of the
     * invalidating setters runs.
     */
    public TicketState getTicketState(Context context, Date now, int warnSeconds) {
        if (mTicketState == null || (mTicketState.hasEnd() && now.after(mTicketState.getEnd()))) {
            mTicketState = TicketStateFactory.getCurrentState(context, now, this, warnSeconds);
        }

        return mTicketState;
    }

    /**
     * Strict comparison, so at exactly the effective end the ticket is not yet expired, which
     * matches isValid's inclusive bound.
     */
    public boolean isExpired(long timestamp) {
        return getEffectiveValidityEnd() < timestamp;
    }

    /**
     * Uses the template-end chain, so the template can expire at a different time from the ticket.
     */
    public boolean isTemplateExpired(long timestamp) {
        return getEffectiveTemplateExpiredTime() < timestamp;
    }
}
