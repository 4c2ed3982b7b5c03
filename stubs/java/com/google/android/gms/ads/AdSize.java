// Stand-in for Google Mobile Ads' AdSize (play-services-ads): an ad service. Carries both the
// public name BANNER and the R8-renamed members the Verve adapter calls (a/d/e for the banner,
// leaderboard and medium rectangle sizes; b() width, a() height), which no release has.
package com.google.android.gms.ads;

public final class AdSize {
    public static final AdSize BANNER = new AdSize(320, 50);
    public static final AdSize a = BANNER;
    public static final AdSize d = new AdSize(728, 90);
    public static final AdSize e = new AdSize(300, 250);

    private final int width;
    private final int height;

    public AdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int b() {
        return width;
    }

    public int a() {
        return height;
    }

    @Override
    public String toString() {
        return width + "x" + height + "_as";
    }
}
