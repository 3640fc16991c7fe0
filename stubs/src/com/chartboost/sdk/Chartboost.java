// Stand-in for the Chartboost ad SDK, which is not rebuilt here: it shows no ads.
package com.chartboost.sdk;

import android.app.Activity;

public class Chartboost {

    public static void onStart(Activity activity) {
    }

    public static void onResume(Activity activity) {
    }

    public static void onPause(Activity activity) {
    }

    public static void onStop(Activity activity) {
    }

    public static void onDestroy(Activity activity) {
    }

    /**
     * No ad is ever on screen, so Back is never taken.
     */
    public static boolean onBackPressed() {
        return false;
    }
}
