// Stand-in for the Mobile Ads SDK's AdRequest (ad service, not rebuilt): carries no targeting.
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
