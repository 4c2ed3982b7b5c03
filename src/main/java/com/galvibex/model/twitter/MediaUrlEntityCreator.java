package com.galvibex.model.twitter;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Rebuilds MediaUrlEntity objects from parcels.
 */
public class MediaUrlEntityCreator implements Parcelable.Creator<MediaUrlEntity> {

    @Override
    public MediaUrlEntity createFromParcel(Parcel in) {
        return new MediaUrlEntity(in);
    }

    @Override
    public MediaUrlEntity[] newArray(int size) {
        return new MediaUrlEntity[size];
    }
}
