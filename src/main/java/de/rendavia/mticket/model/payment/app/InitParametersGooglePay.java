/*
 * Holds the settings needed to set up Google Pay: gateway and merchant identifiers, merchant name,
 * public key, currency and the allowed card networks, on top of whatever the InitParameters base
 * class stores. writeToParcel writes the base fields first and then these in a fixed order, and
 * the private Parcel constructor, reached through CREATOR, reads them back in the same order.
 */
package de.rendavia.mticket.model.payment.app;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class InitParametersGooglePay extends InitParameters {
    public static final Parcelable.Creator<InitParametersGooglePay> CREATOR =
            new Parcelable.Creator<InitParametersGooglePay>() {
                @Override
                public InitParametersGooglePay createFromParcel(Parcel in) {
                    return new InitParametersGooglePay(in);
                }

                @Override
                public InitParametersGooglePay[] newArray(int size) {
                    return new InitParametersGooglePay[size];
                }
            };

    private String gateway;
    private String gatewayMerchantId;
    private String merchantId;
    private String merchantName;
    private String publicKey;
    private String currency;
    private List<String> supportedCardNetworks;

    public InitParametersGooglePay() {
    }

    /**
     * Private, so instances are rebuilt from a Parcel only through CREATOR; super(in) consumes the
     * base class fields, which writeToParcel writes before this class's strings.
     */
    private InitParametersGooglePay(Parcel in) {
        super(in);
        gateway = in.readString();
        gatewayMerchantId = in.readString();
        merchantId = in.readString();
        merchantName = in.readString();
        publicKey = in.readString();
        currency = in.readString();
        // A presence byte keeps null distinct from an empty list: 1 means a list follows, and any
        // other value leaves the field null.
        if (in.readByte() == 1) {
            supportedCardNetworks = new ArrayList<>();
            in.readList(supportedCardNetworks, String.class.getClassLoader());
        } else {
            supportedCardNetworks = null;
        }
    }

    public String getCurrency() {
        return currency;
    }

    public String getGateway() {
        return gateway;
    }

    public String getGatewayMerchantId() {
        return gatewayMerchantId;
    }

    public String getMerchantId() {
        return merchantId;
    }

    public String getMerchantName() {
        return merchantName;
    }

    public String getPublicKey() {
        return publicKey;
    }

    public List<String> getSupportedCardNetworks() {
        return supportedCardNetworks;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(gateway);
        dest.writeString(gatewayMerchantId);
        dest.writeString(merchantId);
        dest.writeString(merchantName);
        dest.writeString(publicKey);
        dest.writeString(currency);
        // Writes 0 alone for a null list, or 1 followed by the list; for example a list of two
        // networks becomes byte 1 then the list, while null becomes just byte 0, and the
        // constructor restores each case.
        if (supportedCardNetworks == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeList(supportedCardNetworks);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Includes the base type from getType() and every field of this class, with the card networks
     * list printed by its own toString.
     */
    @Override
    public String toString() {
        return "InitParametersGooglePay{" +
                "type='" + getType() + '\'' +
                ", gateway='" + gateway + '\'' +
                ", gatewayMerchantId='" + gatewayMerchantId + '\'' +
                ", merchantId='" + merchantId + '\'' +
                ", merchantName='" + merchantName + '\'' +
                ", publicKey='" + publicKey + '\'' +
                ", currency='" + currency + '\'' +
                ", supportedCardNetworks=" + supportedCardNetworks +
                '}';
    }
}
