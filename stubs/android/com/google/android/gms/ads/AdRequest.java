// Stand-in for com.google.android.gms.ads.AdRequest: the ad request the app builds; no ad server is asked.
package com.google.android.gms.ads;

public class AdRequest {

    /** Error code of a request the server answered without an ad. */
    public static final int ERROR_CODE_NO_FILL = 3;

    protected AdRequest(Builder builder) {
    }

    public static class Builder {
        public AdRequest build() {
            return new AdRequest(this);
        }
    }
}
