/*
 * Tracks a timed on-screen message as a frame counter: setMessage or showMessage arm it for 180
 * frames, each update call advances one frame and clears mActive at the last, and dismiss ends it
 * early.
 */
package com.cylafen.tilecollapse;

import android.util.Log;

public class Dialog {

    public int mFrame=0;
    public int mNrFrames =1;

    public int mWidth = 1;
    public int mHeight = 1;
    public int mX= 1;
    public int mY= 1;
    public int mAlpha =0;
    public boolean drawEasterEgg;

    public String mMessage = "";

    public Boolean mActive = false;
    public Boolean mHasMessage = false;
    public int mStatus=0;

    /**
     * Arms 100 frames without activating; start() must follow for update to count them.
     */
    public void initMessage(String m) {
        mFrame = 0;
        mNrFrames = 100;
        mMessage = m;
        mActive = false;
        mHasMessage = false;
    }

    public void update() {

        if (mActive && mFrame <mNrFrames) {
            mFrame++;
        }
        if (mFrame == mNrFrames  && mActive) {
            mActive=false;
        }

    }

    public void start() {
        mFrame=0;
        mActive = true;
    }


    public void setMessage(String m) {
        Log.v("setMessage",m);
        mMessage = m;
        mHasMessage = true;
        mY =0;
        mFrame=0;
        mActive = true;
        mNrFrames = 180;
        drawEasterEgg = m.equals("Where is it?");
    }

    public void showMessage(String m) {
        setMessage(m);
        mFrame=1;
    }

    /**
     * Puts mFrame past mNrFrames, so isActive, which reads only mFrame, returns false and update
     * no longer advances the counter.
     */
    public void dismiss() {
        mFrame=mNrFrames+1;
    }


    public boolean isActive() {
        if (mFrame <mNrFrames) {
            return true;

        }
        return false;
    }



}
