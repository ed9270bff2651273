// Stand-in for the Google Mobile Ads SDK's banner view (an ad service, not rebuilt here): a plain
// grey strip once an ad is "loaded", with no network and no ad. lifecycle tells the last call.
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {
    /** The last lifecycle call the view got: "created", "loaded", "paused", "resumed" or "destroyed". */
    public String lifecycle = "created";

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void loadAd(AdRequest request) {
        lifecycle = "loaded";
        setBackgroundColor(Color.LTGRAY);
    }

    /**
     * Only records the call; the SDK's pause, resume and destroy act on the banner's ad.
     */
    public void pause() {
        lifecycle = "paused";
    }

    public void resume() {
        lifecycle = "resumed";
    }

    public void destroy() {
        lifecycle = "destroyed";
    }
}
