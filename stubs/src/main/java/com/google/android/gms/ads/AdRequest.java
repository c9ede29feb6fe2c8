/*
 * Stand-in for the Google Mobile Ads SDK (served by no registry here; the ad service is not
 * rebuilt): an ad request and the SDK's load error codes.
 */
package com.google.android.gms.ads;

public class AdRequest {
    public static final int ERROR_CODE_INTERNAL_ERROR = 0;
    public static final int ERROR_CODE_INVALID_REQUEST = 1;
    public static final int ERROR_CODE_NETWORK_ERROR = 2;
    public static final int ERROR_CODE_NO_FILL = 3;
    public static final int ERROR_CODE_APP_ID_MISSING = 8;
    public static final int ERROR_CODE_MEDIATION_NO_FILL = 9;

    private AdRequest() {
    }

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
