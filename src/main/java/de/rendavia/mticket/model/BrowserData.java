/*
 * Holds the URLs and JSON parameters for a browser-based step and carries them between Android
 * components as a Parcelable. writeToParcel writes the four URL strings and then the two
 * JsonObject fields in a fixed order, and the private Parcel constructor reads them back in that
 * same order, so both must change together. getPaypalToken pulls one value out of the parameters
 * object.
 */
package de.rendavia.mticket.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import de.rendavia.mticket.common.GsonParcelUtils;
import de.rendavia.mticket.common.GsonUtils;

public class BrowserData implements Parcelable {
    /**
     * Assigned only by the Parcel constructor in this class; there is no setter.
     */
    private String type;
    private String redirect_url;
    private String done_url;
    private String cancel_url;
    private JsonObject redirect_parameters;
    private JsonObject parameters;

    public String getType() {
        return type;
    }

    public String getRedirectUrl() {
        return redirect_url;
    }

    public void setRedirectUrl(String url) {
        redirect_url = url;
    }

    public JsonObject getRedirectParameters() {
        return redirect_parameters;
    }

    public void setDoneUrl(String done_url) {
        this.done_url = done_url;
    }

    public String getDoneUrl() {
        return done_url;
    }

    public void setCancelUrl(String cancel_url) {
        this.cancel_url = cancel_url;
    }

    public String getCancelUrl() {
        return cancel_url;
    }

    public void setParameters(JsonObject parameters) {
        this.parameters = parameters;
    }

    public JsonObject getParameters() {
        return parameters;
    }

    /**
     * Returns the token only when parameters holds paypal_token as a JSON primitive; a missing
     * key, JSON null, object or array yields null. A numeric primitive such as 42 comes back as
     * "42".
     */
    public String getPaypalToken() {
        if (parameters == null) {
            return null;
        }

        JsonElement tokenElement = parameters.get("paypal_token");
        if (tokenElement instanceof JsonPrimitive) {
            return tokenElement.getAsString();
        }

        return null;
    }

    @Override
    public int describeContents() {
        return 0;
    }


    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(type);
        dest.writeString(redirect_url);
        dest.writeString(done_url);
        dest.writeString(cancel_url);
        // The JsonObject fields follow the strings here, matching the order in which the Parcel
        // constructor reads them.
        GsonParcelUtils.writeToParcel(redirect_parameters,dest);
        GsonParcelUtils.writeToParcel(parameters,dest);
    }

    public static final Creator<BrowserData> CREATOR = new Creator<BrowserData>() {
        @Override
        public BrowserData createFromParcel(Parcel in) {
            return new BrowserData(in);
        }

        @Override
        public BrowserData[] newArray(int size) {
            return new BrowserData[size];
        }
    };

    private BrowserData(Parcel in) {
        type = in.readString();
        redirect_url = in.readString();
        done_url = in.readString();
        cancel_url = in.readString();
        redirect_parameters=GsonUtils.asObjectOrNull(GsonParcelUtils.readFromParcel(in));
        parameters=GsonUtils.asObjectOrNull(GsonParcelUtils.readFromParcel(in));
    }

    /**
     * Leaves every field null; callers fill the URLs and parameters through the setters.
     */
    public BrowserData() {

    }

}
