/*
 * Holds the result of a sync: the ids of changed tickets, credit infos and an optional resource
 * with ticket template colors. It is moved between Android components as a Parcelable. The list
 * getters replace a null field with an empty list, so callers can iterate without null checks.
 * writeToParcel and the private Parcel constructor must keep the same field order: tickets, then
 * credits, then the color resource.
 */
package de.rendavia.mticket.model.ticketlist;

import android.os.Parcel;
import android.os.Parcelable;

import de.rendavia.mticket.common.ParcelUtils;
import de.rendavia.mticket.model.BaseModel;
import de.rendavia.mticket.model.credit.CreditInfo;
import de.rendavia.mticket.model.resource.Resource;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * This container hosts sync data:
 * changed ticket ids, credit infos and an optional ticket template colors resource.
 */
public class SyncResponse extends BaseModel implements Parcelable {
    public static final String TAG = "SyncResponse";
    /**
     * Android uses this to rebuild instances, and it delegates to the private Parcel constructor.
     */
    public static final Parcelable.Creator<SyncResponse> CREATOR = new Creator<SyncResponse>() {

        @Override
        public SyncResponse createFromParcel(final Parcel source) {
            return new SyncResponse(source);
        }

        @Override
        public SyncResponse[] newArray(final int size) {
            return new SyncResponse[size];
        }

    };
    private ArrayList<String> tickets;
    private ArrayList<CreditInfo> credits;
    /**
     * This is null when the sync carries no template color resource, and writeParcelable and
     * readParcelable carry that null through the parcel.
     */
    private Resource ticket_template_colors;

    public SyncResponse() {
        tickets = new ArrayList<>();
        credits = new ArrayList<>();
    }

    /**
     * @return the creditInfos
     */
    public List<CreditInfo> getCredits() {
        // The empty list returned for null cannot be modified, while a present list is the live
        // field itself.
        return (credits == null) ? Collections.<CreditInfo>emptyList() : credits;
    }

    /**
     * @return if the SyncData specifies a resource with TicketTemplateColors, it will be returned. Else, null is returned.
     */
    public Resource getTicketTemplateColorsResource() {
        return this.ticket_template_colors;
    }

    /**
     * @return ArrayList with Strings identifying changed tickets.
     */
    public List<String> getTickets() {
        return (tickets == null) ? Collections.<String>emptyList() : tickets;
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        dest.writeStringList(tickets);
        ParcelUtils.writeCollection(dest, credits, flags);
        dest.writeParcelable(ticket_template_colors, flags);
    }

    private SyncResponse(Parcel source) {
        tickets = source.createStringArrayList();
        credits = ParcelUtils.readArrayList(source, CreditInfo.class.getClassLoader());
        ticket_template_colors = source.readParcelable(Resource.class.getClassLoader());
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
