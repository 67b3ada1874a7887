/*
 * Carries the response to removing a payment method: a single method and the updated list of
 * methods, parcelable for transfer between Android components. writeToParcel and the Parcel
 * constructor must keep the same field order, method first and list second, or the list would be
 * read from the wrong bytes.
 */
package de.rendavia.mticket.model.payment;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("unused")
public class PaymentMethodRemoveResponse implements PaymentListContainer
{

    public static final Parcelable.Creator<PaymentMethodRemoveResponse> CREATOR =
            new Parcelable.Creator<PaymentMethodRemoveResponse>()
            {
                @Override
                public PaymentMethodRemoveResponse createFromParcel(Parcel source)
                {
                    return new PaymentMethodRemoveResponse(source);
                }

                @Override
                public PaymentMethodRemoveResponse[] newArray(int size)
                {
                    return new PaymentMethodRemoveResponse[size];
                }
            };

    private Payment method;
    private List<Payment> methods;

    public PaymentMethodRemoveResponse()
    {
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

    @Override
    public boolean hasPaymentList()
    {
        // Returns false for both a null and an empty list, so callers need not check for null
        // first.
        return methods != null && methods.size() > 0;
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
        dest.writeParcelable(method, flags);
        dest.writeList(methods);
    }

    public PaymentMethodRemoveResponse(Parcel in)
    {
        method = in.readParcelable(Payment.class.getClassLoader());
        // Allocated before readList fills it, so the list is never null after unparceling.
        methods = new ArrayList<>();
        in.readList(methods, Payment.class.getClassLoader());
    }

}
