// Stand-in for Google Mobile Ads' InterstitialAd: no ad network can be had here,
// so a request never fills and the ad is never loaded.
package com.google.android.gms.ads;

import android.content.Context;

public class InterstitialAd {

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void loadAd(AdRequest adRequest) {
    }

    public boolean isLoaded() {
        return false;
    }

    /**
     * Does nothing here; the real one displays a loaded ad.
     */
    public void show() {
    }
}
