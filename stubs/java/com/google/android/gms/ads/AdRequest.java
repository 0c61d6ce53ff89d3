// Stand-in for Mobile Ads' AdRequest (the ads SDK is not served in a fitting form; no ad service
// is rebuilt): an empty request, and the "no fill" error code the stand-in ads report.
package com.google.android.gms.ads;

public class AdRequest {

    public static final int ERROR_CODE_NO_FILL = 3;

    private AdRequest() {
    }

    public static final class Builder {

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
