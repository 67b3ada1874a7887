/*
 * Carries the response to choosing a default payment method, holding one method and the full list
 * of methods, and moves it between Android components as a Parcelable. The CREATOR calls the
 * Parcel constructor, which reads the method and then the list in the order writeToParcel writes
 * them.
 */
package de.rendavia.mticket.model.payment;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("unused")
public class PaymentMethodSetDefaultResponse implements PaymentListContainer
{

    public static final Parcelable.Creator<PaymentMethodSetDefaultResponse> CREATOR =
            new Parcelable.Creator<PaymentMethodSetDefaultResponse>()
            {
                @Override
                public PaymentMethodSetDefaultResponse createFromParcel(Parcel source)
                {
                    return new PaymentMethodSetDefaultResponse(source);
                }

                @Override
                public PaymentMethodSetDefaultResponse[] newArray(int size)
                {
                    return new PaymentMethodSetDefaultResponse[size];
                }
            };

    private Payment method;
    private List<Payment> methods;

    public PaymentMethodSetDefaultResponse()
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
        // A list that is null or has zero entries both yield false.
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
        // The method goes first and the list second; the Parcel constructor depends on this order.
        dest.writeParcelable(method, flags);
        dest.writeList(methods);
    }

    public PaymentMethodSetDefaultResponse(Parcel in)
    {
        method = in.readParcelable(Payment.class.getClassLoader());
        // Created fresh so readList has a target; unparceled instances therefore always hold a
        // non-null list.
        methods = new ArrayList<>();
        in.readList(methods, Payment.class.getClassLoader());
    }

}
