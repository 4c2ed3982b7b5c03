/*
 * Lets Charity, Sponsor and UberGivingUser supply an image hash and an icon URL.
 */
package com.velratra.android.models.ubergiving;

public interface UberGivingIconize {
    String getImageHash();
    String getIconUrl();
}
