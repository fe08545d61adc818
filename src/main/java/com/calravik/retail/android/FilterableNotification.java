/*
 * Carries one matched notification to the app's filter and back. It is written into a Parcel in a
 * fixed field order and rebuilt by CREATOR reading in that same order. Only message and data can
 * change in between. Identity rests on id and matchId alone, so the filter's edits never change
 * which notification an object stands for.
 */
package com.calravik.retail.android;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Objects;

/**
 * A notification about to be shown, as the app's NotificationFilter sees it. The filter may change
 * the message and data before selecting it.
 */
public final class FilterableNotification implements Parcelable {
    private final String id;
    private final String matchId;
    /**
     * Not final: setMessage and setData are the only writes after construction.
     */
    private String message;
    private String data;
    private final String trigger;
    private final String regionType;

    public FilterableNotification(String id, String matchId, String message, String data,
                                  String trigger, String regionType) {
        this.id = id;
        this.matchId = matchId;
        this.message = message;
        this.data = data;
        this.trigger = trigger;
        this.regionType = regionType;
    }

    public String getId() {
        return id;
    }

    public String getMatchId() {
        return matchId;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    /**
     * "enter" or "exit".
     */
    public String getTrigger() {
        return trigger;
    }

    /**
     * "geofence" or "beacon".
     */
    public String getRegionType() {
        return regionType;
    }

    /**
     * Message, data, trigger and region type are left out. An edited copy therefore still equals
     * the same notification in the full batch, and hashCode uses the same two fields to stay
     * consistent with this.
     */
    @Override
    public boolean equals(Object o) {
        return o instanceof FilterableNotification
                && Objects.equals(id, ((FilterableNotification) o).id)
                && Objects.equals(matchId, ((FilterableNotification) o).matchId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, matchId);
    }

    @Override
    public int describeContents() {
        // Zero because only strings are written, no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // This order is the wire format. createFromParcel passes six readString results to the
        // constructor in order, so reordering or adding a field here needs the same change there.
        out.writeString(id);
        out.writeString(matchId);
        out.writeString(message);
        out.writeString(data);
        out.writeString(trigger);
        out.writeString(regionType);
    }

    public static final Creator<FilterableNotification> CREATOR = new Creator<FilterableNotification>() {
        @Override
        public FilterableNotification createFromParcel(Parcel in) {
            return new FilterableNotification(in.readString(), in.readString(), in.readString(),
                    in.readString(), in.readString(), in.readString());
        }

        @Override
        public FilterableNotification[] newArray(int size) {
            return new FilterableNotification[size];
        }
    };
}
