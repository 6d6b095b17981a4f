// Stand-in for the Google Mobile Ads SDK's InterstitialAd, which no reachable registry serves: only
// the members that Main calls. There is no ad server, so a load finishes at once, and show() only
// writes one log line naming the ad unit.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.Log;

public final class InterstitialAd {

    private String adUnitId;
    private boolean loaded;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void loadAd(AdRequest request) {
        // Ignores the request; the SDK loads asynchronously, reporting isLoaded false until an ad
        // arrives.
        loaded = true;
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void show() {
        Log.i("InterstitialAd", "show " + adUnitId);
    }
}
