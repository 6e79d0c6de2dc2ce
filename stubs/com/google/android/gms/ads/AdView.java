// Plain stand-in for the Google Mobile Ads banner: an empty FrameLayout that only
// remembers the last request it was asked to load.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {

    public AdRequest loadedRequest;

    public AdView(Context context) {
        super(context);
    }

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Only records it; the real AdView loads an ad.
     */
    public void loadAd(AdRequest request) {
        loadedRequest = request;
    }
}
