package com.garrotor.advert;

import android.net.Uri;

/**
 * Told when the user clicks an ad; returning true means the listener handled the navigation.
 */
public interface AdClickedListener {
    boolean onAdClicked(Ad advertisement, Uri navigationUri);
}
