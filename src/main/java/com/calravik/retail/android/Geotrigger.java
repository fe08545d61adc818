/*
 * Carries one matched geotrigger to the app's handler as an immutable value. Every field is set
 * once by the constructor, written to a Parcel in a fixed order and rebuilt by CREATOR reading in
 * that same order. Equality and hashing use id and matchId only.
 */
package com.calravik.retail.android;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Objects;

/**
 * A geotrigger: a match that the app's GeotriggerHandler handles instead of a notification.
 */
public final class Geotrigger implements Parcelable {
    private final String id;
    private final String matchId;
    private final String name;
    private final String data;
    private final String trigger;
    private final String regionType;

    public Geotrigger(String id, String matchId, String name, String data, String trigger,
                      String regionType) {
        this.id = id;
        this.matchId = matchId;
        this.name = name;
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

    public String getName() {
        return name;
    }

    public String getData() {
        return data;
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
     * Name, data, trigger and region type do not count, so two objects for the same match compare
     * equal even when those differ.
     */
    @Override
    public boolean equals(Object o) {
        return o instanceof Geotrigger
                && Objects.equals(id, ((Geotrigger) o).id)
                && Objects.equals(matchId, ((Geotrigger) o).matchId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, matchId);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The field order here must match the constructor's argument order used by
        // createFromParcel. A null field survives the trip, since writeString and readString carry
        // null.
        out.writeString(id);
        out.writeString(matchId);
        out.writeString(name);
        out.writeString(data);
        out.writeString(trigger);
        out.writeString(regionType);
    }

    public static final Creator<Geotrigger> CREATOR = new Creator<Geotrigger>() {
        @Override
        public Geotrigger createFromParcel(Parcel in) {
            return new Geotrigger(in.readString(), in.readString(), in.readString(),
                    in.readString(), in.readString(), in.readString());
        }

        @Override
        public Geotrigger[] newArray(int size) {
            return new Geotrigger[size];
        }
    };
}
