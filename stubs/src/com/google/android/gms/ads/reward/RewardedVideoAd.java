// Stand-in for the Google Mobile Ads SDK's rewarded video: it plays no video. Loading and showing
// call the listener on the main thread afterwards, as the SDK does; show() takes it through a
// watched video, and the ad is no longer loaded when it closes.
package com.google.android.gms.ads.reward;

import android.os.Handler;
import android.os.Looper;

public class RewardedVideoAd {

    private boolean mLoaded;
    private RewardedVideoAdListener mListener;
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    public void setRewardedVideoAdListener(RewardedVideoAdListener listener) {
        mListener = listener;
    }

    public boolean isLoaded() {
        return mLoaded;
    }

    public void loadAd() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mLoaded = true;
                if (mListener != null) {
                    mListener.onRewardedVideoAdLoaded();
                }
            }
        });
    }

    public void show() {
        final RewardedVideoAdListener listener = mListener;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onRewardedVideoAdOpened();
                listener.onRewardedVideoStarted();
                listener.onRewarded(new RewardItem() {
                });
                listener.onRewardedVideoCompleted();
                mLoaded = false;
                listener.onRewardedVideoAdClosed();
            }
        });
    }
}
