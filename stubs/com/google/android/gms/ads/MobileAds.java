// Plain stand-in for the Google Mobile Ads entry point: this app shows no ads.
package com.google.android.gms.ads;

import android.content.Context;

public final class MobileAds {

    private MobileAds() {
    }

    /**
     * Does nothing here, unlike the real SDK's initialisation.
     */
    public static void initialize(Context context, String applicationId) {
    }
}
