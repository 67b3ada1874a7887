/*
 * Holds the result of evaluating a payment method: validation errors, optional browser data, a
 * method id, the single evaluated method and a list of methods. It moves between Android
 * components as a Parcelable. The CREATOR rebuilds an instance through the Parcel constructor,
 * which must read the fields in exactly the order writeToParcel writes them. The has* checks let
 * callers test for content before using getters that may return null on an instance made with the
 * no-argument constructor.
 */
package de.rendavia.mticket.model.payment;

import android.os.Parcel;
import android.os.Parcelable;

import de.rendavia.mticket.model.BrowserData;
import de.rendavia.mticket.model.price.ValidationError;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("unused")
public class PaymentMethodEvalResponse implements PaymentListContainer
{

    /**
     * Required by the Parcelable contract; unmarshalling code looks up this static field to
     * recreate instances.
     */
    public static final Parcelable.Creator<PaymentMethodEvalResponse> CREATOR =
            new Parcelable.Creator<PaymentMethodEvalResponse>()
            {
                @Override
                public PaymentMethodEvalResponse createFromParcel(Parcel source)
                {
                    return new PaymentMethodEvalResponse(source);
                }

                @Override
                public PaymentMethodEvalResponse[] newArray(int size)
                {
                    return new PaymentMethodEvalResponse[size];
                }
            };

    private List<ValidationError> errors;
    private BrowserData browser;
    private String method_id;
    private Payment method;
    private List<Payment> methods;

    public PaymentMethodEvalResponse()
    {
    }

    public BrowserData getBrowserData()
    {
        return browser;
    }

    public List<ValidationError> getErrors()
    {
        return errors;
    }

    public String getMethodId()
    {
        return method_id;
    }

    @Override
    public List<Payment> getPaymentList()
    {
        return methods;
    }

    public Payment getPaymentMethod()
    {
        return method;
    }

    public boolean hasBrowserData()
    {
        return browser != null;
    }

    /**
     * Treats a null list and an empty list alike, so a caller only sees true when at least one
     * error is present.
     */
    public boolean hasErrors()
    {
        return errors != null && errors.size() > 0;
    }

    @Override
    public boolean hasPaymentList()
    {
        return methods != null && methods.size() > 0;
    }

    public void setErrors(List<ValidationError> errors)
    {
        this.errors = errors;
    }

    public void setMethodId(String method_id)
    {
        this.method_id = method_id;
    }

    public void setPaymentMethod(Payment method)
    {
        this.method = method;
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        // The order is errors, browser, method id, method, methods; the Parcel constructor reads
        // in this same order, so changing one side alone misaligns every later field.
        dest.writeList(errors);
        dest.writeParcelable(browser, flags);
        dest.writeString(method_id);
        dest.writeParcelable(method, flags);
        dest.writeList(methods);
    }

    public PaymentMethodEvalResponse(Parcel in)
    {
        // The lists are created before reading, so after unparceling they are non-null even when
        // the written list had no entries.
        errors = new ArrayList<>();
        in.readList(errors, ValidationError.class.getClassLoader());
        browser = in.readParcelable(BrowserData.class.getClassLoader());
        method_id = in.readString();
        method = in.readParcelable(Payment.class.getClassLoader());
        methods = new ArrayList<>();
        in.readList(methods, Payment.class.getClassLoader());
    }

}
