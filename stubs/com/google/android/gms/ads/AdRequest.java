package com.google.android.gms.ads;

/**
 * Stand-in for AdMob's AdRequest (play-services-ads 19 API; AdMob can't be reached here): a plain
 * request with the SDK's error codes the app reads.
 */
public class AdRequest {
    public static final int ERROR_CODE_INVALID_REQUEST = 1;
    public static final int ERROR_CODE_NETWORK_ERROR = 2;

    private AdRequest() {
    }

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }

    /**
     * The stand-in's rule for a request: an ad unit id of the form ca-app-pub-N/N is served, any
     * other id is an invalid request.
     */
    public static boolean isValidUnit(String unitId) {
        return unitId != null && unitId.matches("ca-app-pub-\\d+/\\d+");
    }
}
