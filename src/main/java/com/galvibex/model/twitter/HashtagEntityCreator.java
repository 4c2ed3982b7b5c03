package com.galvibex.model.twitter;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Rebuilds HashtagEntity objects from parcels.
 */
public class HashtagEntityCreator implements Parcelable.Creator<HashtagEntity> {

    @Override
    public HashtagEntity createFromParcel(Parcel in) {
        return new HashtagEntity(in);
    }

    @Override
    public HashtagEntity[] newArray(int size) {
        return new HashtagEntity[size];
    }
}
