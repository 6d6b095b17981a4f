// Stand-in for the Google Mobile Ads SDK's AdRequest, which no reachable registry serves: only the
// members that Main calls. It carries nothing, as there is no ad server here.
package com.google.android.gms.ads;

public final class AdRequest {

    private AdRequest() {
    }

    public static final class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
