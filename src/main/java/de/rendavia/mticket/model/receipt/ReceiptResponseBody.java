/*
 * Wraps the list of Receipt entries returned for a receipt request. Gson fills the list field, and
 * getReceipts hands it out through ListUtils.safe. For Parcelable transport, the whole list is
 * written through ParcelUtils.writeCollection. The Parcel constructor restores it with
 * ParcelUtils.readArrayList, using Receipt's class loader to recreate each element.
 */
package de.rendavia.mticket.model.receipt;

import android.os.Parcel;
import android.os.Parcelable;

import de.rendavia.mticket.common.ListUtils;
import de.rendavia.mticket.common.ParcelUtils;

import java.util.ArrayList;
import java.util.List;

public class ReceiptResponseBody implements Parcelable, Cloneable {

    /**
     * Singular name matching the JSON key, although it holds the whole list.
     */
    private ArrayList<Receipt> receipt;


    public ReceiptResponseBody() {
        //Gson
    }


    public List<Receipt> getReceipts() {
        return ListUtils.safe(receipt);
    }


    // ------------------------- Parcelable ------------------------- //

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel out, final int flags) {
        // This must stay paired with the readArrayList call in the Parcel constructor, because
        // both sides only agree on layout through ParcelUtils.
        ParcelUtils.writeCollection(out, receipt, flags);
    }

    protected ReceiptResponseBody(final Parcel in) {
        // Receipt's class loader is passed so that the Parcelable elements can be instantiated.
        this.receipt = ParcelUtils.readArrayList(in, Receipt.class.getClassLoader());
    }

    public static final Creator<ReceiptResponseBody> CREATOR = new Creator<ReceiptResponseBody>() {
        @Override
        public ReceiptResponseBody createFromParcel(final Parcel in) {
            return new ReceiptResponseBody(in);
        }

        @Override
        public ReceiptResponseBody[] newArray(final int size) {
            return new ReceiptResponseBody[size];
        }
    };
}
