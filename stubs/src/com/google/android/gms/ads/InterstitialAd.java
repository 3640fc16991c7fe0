// Stand-in for the Google Mobile Ads SDK's interstitial: it shows no ad. A shown ad stays loaded
// until it closes, which the main thread is told of afterwards, as the SDK does.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class InterstitialAd {

    private boolean mLoaded;
    private AdListener mListener = new AdListener();

    public InterstitialAd(Context context) {
    }

    public void loadAd() {
        mLoaded = true;
    }

    public boolean isLoaded() {
        return mLoaded;
    }

    public void setAdListener(AdListener listener) {
        mListener = listener;
    }

    public void show() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                mLoaded = false;
                mListener.onAdClosed();
            }
        });
    }
}
