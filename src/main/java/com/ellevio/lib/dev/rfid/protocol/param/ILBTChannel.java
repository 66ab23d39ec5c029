package com.ellevio.lib.dev.rfid.protocol.param;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Holds one on/off flag per channel; across a Parcel the flags travel as a count followed by a
 * single int bitmask.
 */
public class ILBTChannel implements Parcelable {

    public static final Creator<ILBTChannel> CREATOR = new Creator<ILBTChannel>() {

        @Override
        public ILBTChannel createFromParcel(Parcel parcel) {
            return new ILBTChannel(parcel);
        }

        @Override
        public ILBTChannel[] newArray(int size) {
            return new ILBTChannel[size];
        }
    };

    private boolean[] mChannels;

    public ILBTChannel() {
        mChannels = null;
    }

    public ILBTChannel(boolean[] channels) {
        mChannels = channels;
    }

    /**
     * Reads the count then the bitmask, matching writeToParcel; flags at index 32 or above read as
     * false, since a Java int shift uses only its low five bits.
     */
    public ILBTChannel(Parcel parcel) {
        int count = parcel.readInt();
        int channel = parcel.readInt();
        mChannels = new boolean[count];
        for (int i = 0; i < count; i++) {
            mChannels[i] = ((channel >> i) & 1) > 0;
        }
    }

    /**
     * Returns the backing array itself, so a caller's changes show up here; null when built with
     * the no-argument constructor.
     */
    public boolean[] getChannel() {
        return mChannels;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        // Throws NullPointerException when mChannels is null; an empty array gives an empty
        // string.
        for (boolean b : mChannels) {
            if (builder.length() > 0) {
                builder.append(", ");
            }
            builder.append(b);
        }
        return builder.toString();
    }

    /**
     * Flatten this object in to a Parcel.
     *
     * @param dest  The Parcel in which the object should be written.
     * @param flags Additional flags about how the object should be written.
     *              May be 0 or {@link #PARCELABLE_WRITE_RETURN_VALUE}.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {

        int channel = 0;

        // Flag i maps to bit i, so {true, false, true} encodes as 1 + 4 = 5 with a count of 3.
        for (int i = 0; i < mChannels.length; i++) {

            // An int holds only 32 bits; flags past index 31 are dropped from the mask while the
            // full length is still written.
            if (i >= 32) {
                break;
            }

            channel += mChannels[i] ? (1 << i) : 0;
        }

        dest.writeInt(mChannels.length);
        dest.writeInt(channel);
    }

    /**
     * Describe the kinds of special objects contained in this Parcelable's
     * marshaled representation.
     *
     * @return a bitmask indicating the set of special object types marshaled
     * by the Parcelable.
     */
    @Override
    public int describeContents() {
        return 0;
    }
}
