// Stand-in for the Google Mobile Ads request (play-services-ads is not served here): an empty request that
// AdView's stand-in takes.
package com.google.android.gms.ads;

/**
 * Carries no targeting or extras, unlike the real request.
 */
public class AdRequest {

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
