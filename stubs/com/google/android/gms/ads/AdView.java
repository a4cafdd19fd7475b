// Stand-in for the Google Mobile Ads banner (play-services-ads is not served here, and the ad service is not
// rebuilt): a plain empty View that the layout holds and that only remembers what the screen asked of it.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * Draws nothing and loadAd only stores its request, unlike the real banner, which fetches an ad.
 */
public class AdView extends View {

    public AdRequest request;
    public boolean paused, destroyed;

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void loadAd(AdRequest adRequest) {
        request = adRequest;
    }

    public void pause() {
        paused = true;
    }

    public void resume() {
        paused = false;
    }

    public void destroy() {
        destroyed = true;
    }
}
