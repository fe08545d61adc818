/*
 * Immutable record of a notification already shown, passed across processes as a Parcel. Fields
 * are written and read back in one fixed order, with the two dates as longs after the four
 * strings.
 */
package com.calravik.retail.android;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A notification the SDK showed, with when it was sent and opened (0 while not opened).
 */
public final class SentNotification implements Parcelable {
    /**
     * There is no equals or hashCode override, so two instances compare by reference even when
     * they describe the same sent notification.
     */
    private final String id;
    private final String matchId;
    private final String message;
    private final String data;
    private final long dateSent;
    private final long dateOpened;

    public SentNotification(String id, String matchId, String message, String data, long dateSent,
                            long dateOpened) {
        this.id = id;
        this.matchId = matchId;
        this.message = message;
        this.data = data;
        this.dateSent = dateSent;
        this.dateOpened = dateOpened;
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

    public String getData() {
        return data;
    }

    public long getDateSent() {
        return dateSent;
    }

    public long getDateOpened() {
        return dateOpened;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // createFromParcel reads four strings then two longs, so this order and the constructor's
        // argument order must stay in step. Changing one without the others shifts every later
        // field.
        out.writeString(id);
        out.writeString(matchId);
        out.writeString(message);
        out.writeString(data);
        out.writeLong(dateSent);
        out.writeLong(dateOpened);
    }

    public static final Creator<SentNotification> CREATOR = new Creator<SentNotification>() {
        @Override
        public SentNotification createFromParcel(Parcel in) {
            return new SentNotification(in.readString(), in.readString(), in.readString(),
                    in.readString(), in.readLong(), in.readLong());
        }

        @Override
        public SentNotification[] newArray(int size) {
            return new SentNotification[size];
        }
    };
}
