package de.rendavia.mticket.buyticket.payment;

import android.os.Parcel;
import android.os.Parcelable;

import de.rendavia.mticket.model.payment.Payment;

import java.util.ArrayList;
import java.util.List;

/**
 * A named list of payments that can be passed through a Parcel; the name starts as "" and the list
 * as empty.
 */
public class PaymentCategory implements Parcelable {

    private String name = "";
    private List<Payment> mPayments;

    public PaymentCategory() {
        mPayments = new ArrayList<Payment>();
    }

    public PaymentCategory(String categorieName) {
        this();
        setCategorieName(categorieName);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public void addPayment(Payment payment) {
        if (payment != null) {
            mPayments.add(payment);
        }
    }

    public String getCategorieName() {
        return name;
    }

    /**
     * Out-of-range indexes return null instead of throwing.
     */
    public Payment getPayment(int paymentIndex) {
        if (paymentIndex >= 0 && paymentIndex < mPayments.size()) {
            return mPayments.get(paymentIndex);
        }

        return null;
    }

    /**
     * Returns the backing list itself, so changes made through it alter this category.
     */
    public List<Payment> getPayments() {
        return mPayments;
    }

    /**
     * Matches by payment id rather than identity, so an equal-id copy from a server response
     * removes the local entry; returns true if at least one entry matched.
     */
    public boolean removePayment(final Payment payment) {
        boolean succeded = false;
        // iterate through all payments
        for (int i = 0; i < mPayments.size(); i++) {
            // if entry matches removed one, remove it
            if (mPayments.get(i).getId().equals(payment.getId())) {
                mPayments.remove(i);
                succeded = true;
            }
        }
        return succeded;
    }

    public void setCategorieName(String name) {
        if (this.name != null) {
            this.name = name;
        }
    }

    /**
     * Sets customerDefault on every entry: true where the id matches and false elsewhere, so the
     * previous default is cleared in the same pass.
     */
    public void setPaymentAsDefault(Payment payment) {
        for (Payment paymentIt : mPayments) {
            if (paymentIt.getId().equals(payment.getId())) {
                paymentIt.setCustomerDefault(true);
            } else {
                paymentIt.setCustomerDefault(false);
            }
        }
    }

    public int size() {
        return mPayments.size();
    }

    // ############## PARCELABLE ##############

    protected PaymentCategory(Parcel in) {
        name = in.readString();
        // The flag byte written by writeToParcel tells whether a list follows; 0x00 restores a
        // null list, which the methods that read mPayments do not expect.
        if (in.readByte() == 0x01) {
            mPayments = new ArrayList<Payment>();
            in.readList(mPayments, Payment.class.getClassLoader());
        } else {
            mPayments = null;
        }
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        if (mPayments == null) {
            dest.writeByte((byte) (0x00));
        } else {
            dest.writeByte((byte) (0x01));
            // Written after the name and flag byte; the Parcel constructor must read the fields in
            // this exact order.
            dest.writeList(mPayments);
        }
    }

    public static final Creator<PaymentCategory> CREATOR = new Creator<PaymentCategory>() {
        @Override
        public PaymentCategory createFromParcel(Parcel in) {
            return new PaymentCategory(in);
        }

        @Override
        public PaymentCategory[] newArray(int size) {
            return new PaymentCategory[size];
        }
    };
}
