/*
 * Extends CartProduct with an optional raw JSON object of season-ticket data. getSeasonTicketName
 * reads one named entry out of that object. toJson, fromJson and toString go through the shared
 * Gson from GsonUtils, and the serialised output includes the inherited CartProduct fields. For
 * Parcelable transport, the CartProduct part is written first and the JSON object after it,
 * through GsonParcelUtils; the Parcel constructor reads them back in the same order.
 */
package de.rendavia.mticket.model.seasonticket;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.Nullable;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import de.rendavia.mticket.common.GsonParcelUtils;
import de.rendavia.mticket.common.GsonUtils;
import de.rendavia.mticket.model.cartprice.CartProduct;

/**
 * SeasonTicket data passed through by the core server.
 */
public class SeasonTicketConfig extends CartProduct {

    /**
     * Kept as an untyped JsonObject, so any keys sent by the server survive a round trip.
     */
    @Nullable
    private JsonObject season_ticket;

    public JsonObject getSeasonTicket() {
        return season_ticket;
    }

    /**
     * Read the season ticket name, it must be a "season_ticket_name" into JsonObject.
     *
     * @return name of season ticket or empty string,
     * if the mandatory "season_ticket_name" is absent into JsonObject
     * or isn't primitive of JsonObject.
     */
    public String getSeasonTicketName() {
        // Example: {"season_ticket_name":"Gold"} gives "Gold". A number such as 12 gives "12". An
        // object, an array or a JSON null value gives "", because none of these is a primitive.
        if (season_ticket != null && season_ticket.has("season_ticket_name")) {
            JsonElement name = season_ticket.get("season_ticket_name");
            if (name.isJsonPrimitive()) {
                return name.getAsString();
            }
        }
        return "";
    }

    public void setSeasonTicket(@Nullable JsonObject season_ticket) {
        this.season_ticket = season_ticket;
    }

    protected SeasonTicketConfig(Parcel in) {
        // super(in) must consume the CartProduct part first, matching the order in writeToParcel.
        super(in);
        // The element read back is passed through GsonUtils.asObjectOrNull before it is stored in
        // the nullable field.
        this.season_ticket = GsonUtils.asObjectOrNull(GsonParcelUtils.readFromParcel(in));
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The superclass data goes first; moving this line would misalign the reader.
        super.writeToParcel(dest, flags);
        GsonParcelUtils.writeToParcel(season_ticket, dest);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public String toJson() {
        return GsonUtils.getGson().toJson(this);
    }

    public static SeasonTicketConfig fromJson(String json) {
        return GsonUtils.getGson().fromJson(json, SeasonTicketConfig.class);
    }

    @Override
    public String toString() {
        // Every call runs a full Gson serialisation, inherited fields included.
        return "SeasonTicketConfig:" + toJson();
    }

    public static final Creator<SeasonTicketConfig> CREATOR = new Creator<SeasonTicketConfig>() {
        @Override
        public SeasonTicketConfig createFromParcel(Parcel in) {
            return new SeasonTicketConfig(in);
        }

        @Override
        public SeasonTicketConfig[] newArray(int size) {
            return new SeasonTicketConfig[size];
        }
    };
}
