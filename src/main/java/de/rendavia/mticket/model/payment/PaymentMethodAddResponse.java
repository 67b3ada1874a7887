/*
 * Result of adding a payment method: validation errors, optional browser data, the added payment
 * and a list of payments. It implements PaymentListContainer through the methods list. Parceling
 * writes errors, browser data, method and methods in that order, and the Parcel constructor reads
 * them back the same way. hasErrors and hasPaymentList count only non-empty lists.
 */
package de.rendavia.mticket.model.payment;

import android.os.Parcel;
import android.os.Parcelable;

import de.rendavia.mticket.model.BrowserData;
import de.rendavia.mticket.model.price.ValidationError;

import java.util.ArrayList;
import java.util.List;

public class PaymentMethodAddResponse implements PaymentListContainer {

    private List<ValidationError> errors;

    private BrowserData browser;

    private Payment method;

    private List<Payment> methods;

    public PaymentMethodAddResponse() {
    }

    /**
     * Creates fresh ArrayLists for errors and methods before readList fills them, so a response
     * rebuilt from a parcel has non-null lists; the read order must match writeToParcel.
     */
    public PaymentMethodAddResponse(Parcel in) {

        errors = new ArrayList<>();
        in.readList(errors, ValidationError.class.getClassLoader());
        // Browser data and the single payment are read as typed Parcelables with their own class
        // loaders and may be null.
        browser = in.readParcelable(BrowserData.class.getClassLoader());
        method = in.readParcelable(Payment.class.getClassLoader());
        methods = new ArrayList<>();
        in.readList(methods, Payment.class.getClassLoader());
    }

    public boolean hasBrowserData() {
        return browser != null;
    }

    public BrowserData getBrowserData() {
        return browser;
    }

    /**
     * A null or empty error list both give false; only at least one entry gives true.
     */
    public boolean hasErrors() {
        return errors != null && errors.size() > 0;
    }

    public List<ValidationError> getErrors() {
        return errors;
    }

    public void setErrors(List<ValidationError> errors) {
        this.errors = errors;
    }

    @Override
    public boolean hasPaymentList() {
        return methods != null && methods.size() > 0;
    }

    @Override
    public List<Payment> getPaymentList() {
        return methods;
    }

    public Payment getPaymentMethod() {
        return method;
    }

    public void setPaymentMethod(Payment method) {
        this.method = method;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order errors, browser, method, methods must stay in step with the Parcel
        // constructor.
        dest.writeList(errors);
        dest.writeParcelable(browser, flags);
        dest.writeParcelable(method, flags);
        dest.writeList(methods);
    }

    public static final Creator<PaymentMethodAddResponse> CREATOR = new Creator<PaymentMethodAddResponse>() {
        @Override
        public PaymentMethodAddResponse createFromParcel(Parcel in) {
            return new PaymentMethodAddResponse(in);
        }

        @Override
        public PaymentMethodAddResponse[] newArray(int size) {
            return new PaymentMethodAddResponse[size];
        }
    };
}
