/*
 * Parcelable contract, implemented by PaymentMethodAddResponse, for objects exposing an optional
 * payment list.
 */
package de.rendavia.mticket.model.payment;

import android.os.Parcelable;

import java.util.List;

public interface PaymentListContainer extends Parcelable {
    boolean hasPaymentList();

    List<Payment> getPaymentList();
}
