package com.garrotor.advert.mediation;

import android.os.Parcel;
import android.os.Parcelable;

import com.garrotor.advert.AdRequest;

/**
 * Verve settings passed through Google mediation under "Verve Ad Network": the partner keyword
 * and an optional ad category.
 */
public class DFPExtras implements Parcelable {
    private final String partnerKeyword;
    private final String category;

    public DFPExtras(String partnerKeyword, String category) {
        this.partnerKeyword = partnerKeyword;
        this.category = category;
    }

    public String getPartnerKeyword() {
        return partnerKeyword;
    }

    public AdRequest createAdRequest() {
        AdRequest request = new AdRequest();
        if (category != null) {
            request.setParameter("category", category);
        }
        return request;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(partnerKeyword);
        dest.writeString(category);
    }

    public static final Creator<DFPExtras> CREATOR = new Creator<DFPExtras>() {
        @Override
        public DFPExtras createFromParcel(Parcel source) {
            return new DFPExtras(source.readString(), source.readString());
        }

        @Override
        public DFPExtras[] newArray(int size) {
            return new DFPExtras[size];
        }
    };
}
