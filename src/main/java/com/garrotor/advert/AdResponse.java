package com.garrotor.advert;

import java.util.List;

/**
 * The server's answer to an ad request: the ads it returned, possibly none.
 */
public class AdResponse {
    private final List<Ad> ads;

    public AdResponse(List<Ad> ads) {
        this.ads = ads;
    }

    public List<Ad> getAds() {
        return ads;
    }
}
