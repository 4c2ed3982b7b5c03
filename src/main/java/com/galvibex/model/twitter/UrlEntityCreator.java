package com.galvibex.model.twitter;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Rebuilds UrlEntity objects from parcels.
 */
public class UrlEntityCreator implements Parcelable.Creator<UrlEntity> {

    @Override
    public UrlEntity createFromParcel(Parcel in) {
        return new UrlEntity(in);
    }

    @Override
    public UrlEntity[] newArray(int size) {
        return new UrlEntity[size];
    }
}
