package com.galvibex.model.twitter;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Rebuilds MentionEntity objects from parcels.
 */
public class MentionEntityCreator implements Parcelable.Creator<MentionEntity> {

    @Override
    public MentionEntity createFromParcel(Parcel in) {
        return new MentionEntity(in);
    }

    @Override
    public MentionEntity[] newArray(int size) {
        return new MentionEntity[size];
    }
}
