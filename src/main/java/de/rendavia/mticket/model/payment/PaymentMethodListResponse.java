/*
 * Wraps the list of available payment methods in a Parcelable so it can be passed between Android
 * components; the CREATOR forwards to the Parcel constructor, which reads back the single list
 * that writeToParcel writes.
 */
package de.rendavia.mticket.model.payment;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("unused")
public class PaymentMethodListResponse implements PaymentListContainer
{

    public static final Parcelable.Creator<PaymentMethodListResponse> CREATOR =
            new Parcelable.Creator<PaymentMethodListResponse>()
            {
                @Override
                public PaymentMethodListResponse createFromParcel(Parcel source)
                {
                    return new PaymentMethodListResponse(source);
                }

                @Override
                public PaymentMethodListResponse[] newArray(int size)
                {
                    return new PaymentMethodListResponse[size];
                }
            };

    private List<Payment> methods;

    public PaymentMethodListResponse()
    {
    }

    @Override
    public List<Payment> getPaymentList()
    {
        return methods;
    }

    @Override
    public boolean hasPaymentList()
    {
        // Null and empty lists both count as no payment list.
        return methods != null && methods.size() > 0;
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeList(methods);
    }

    public PaymentMethodListResponse(Parcel in)
    {
        // The list is allocated before reading, so an unparceled instance never has a null list,
        // unlike one made with the no-argument constructor.
        methods = new ArrayList<>();
        in.readList(methods, Payment.class.getClassLoader());
    }

}
