/* Stand-in for AdMob's InterstitialAd: loadAd marks it loaded, show() only counts in `shownCount`; nothing is displayed. */
package com.google.android.gms.ads;

import android.content.Context;

public class InterstitialAd {
    public static int shownCount;
    private boolean loaded;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void loadAd(AdRequest request) {
        loaded = true;
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void show() {
        if (loaded) shownCount++;
    }
}
