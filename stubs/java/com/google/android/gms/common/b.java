// Stand-in for the R8-renamed GoogleApiAvailability of Google Play services (play-services-base)
// that the ad SDK's LocationProxy calls as b.a().a(context); no release has this name. Answers as
// GoogleApiAvailability does: this host has no Play services.
package com.google.android.gms.common;

import android.content.Context;

public class b {
    private static final b INSTANCE = new b();

    public static b a() {
        return INSTANCE;
    }

    public int a(Context context) {
        return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context);
    }
}
