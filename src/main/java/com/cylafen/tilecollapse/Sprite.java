/*
 * A moving point with position, velocity and per-update acceleration, advanced one step by each
 * update call. mType picks free flight that ends off screen, free flight that never ends, or
 * easing toward mTargetX/mTargetY. mQueue delays movement by that many updates, and mLifeTime
 * counts every update, active or not.
 */
package com.cylafen.tilecollapse;

public class Sprite 
{
	public int mSprite;
	public float mX;
	public float mY;
	public float mH;
	public float mW;
	public float mVX;
	public float mVY;
	public float mDVX;
	public float mDVY;

	public int mTargetX;
	public int mTargetY;
	
	public Boolean mActive = true;
	
	public int mLifeTime;
	public int mQueue;
	
	public int mCanvasHeight = 1280;
	public int mType = 0;
	public static final int TYPE_NORMAL = 0;
	public static final int TYPE_ANIMATED = 1;
	public static final int TYPE_LIMITED = 3;
	public static final int TYPE_GROW = 4;
	public static final int TYPE_SUPERNORMAL = 6;
	public static final int TYPE_SLOW = 5;

	public Sprite()
	{
		mX = 0;
		mY = 0;
		mW = 64;
		mH = 64;
		mSprite = 1;
		mActive = false;
		mLifeTime = 0;
	}
	
	public Sprite(int s, int x, int y)
	{
		mX = x;
		mY = y;
		mW = 64;
		mH = 64;
		mSprite = s;
		mActive = true;
		mLifeTime = 0;
	}
	
	public void setCanvasHeight(int mCanvasHeight) {
		this.mCanvasHeight = mCanvasHeight;
	}
	
	public void setType(int t) {
		this.mType = t;
	}
	
	public Boolean isActive() {
		return mActive;
	}
	
	public int getX() {
		return (int)mX;
	}
	
	public int getY() {
		return (int)mY;
	}
	
	public float getWidth() {
		return mW;
	}
	
	public float getHeight() {
		return mH;
	}
	
	public void update() {
		mLifeTime++;
		
		if (mActive)
		{
			if (mQueue == 0)
			{
				if (mType == TYPE_NORMAL || mType == TYPE_LIMITED || mType == TYPE_GROW || mType == TYPE_SLOW)
				{
					mVX += mDVX;
					mVY += mDVY;
					mX += mVX;
					mY += mVY;

					// NORMAL, LIMITED, GROW and SLOW sprites go inactive more than their size past
					// the left or top edge, past x 1280, or below mCanvasHeight; inactive sprites
					// stop moving.
					if (mX < 0 - mW || mY < 0 - mH)
						mActive = false;
					
					if (mX > 1280 || mY > mCanvasHeight)
						mActive = false;
				}
				else if (mType == TYPE_SUPERNORMAL)
				{
					mVX += mDVX;
					mVY += mDVY;
					mX += mVX;
					mY += mVY;
				}
				else
				{
					mVX += mDVX;
					mVY += mDVY;						
					
					// Velocity is a quarter of the remaining distance, positive speeds capped at
					// 20 and 10: from x 0 to target 100, x goes 20, 40, 55, 66.25, snapping once
					// within 2.
					mVX = (float) ((float)(mTargetX - mX) / 4);
					mVY = (float) ((float)(mTargetY - mY) / 4);
					
					if (mVX > 20)
						mVX = 20;
					if (mVY > 10)
						mVY = 10;
										
					mX += mVX;
					mY += mVY;

					if (Math.abs(mX-mTargetX) < 2)
					{
						mX = mTargetX;
						mDVX = 0;
						mVX = 0;
					}
					if (Math.abs(mTargetY - mY) < 2)
					{
						mY = mTargetY;
						mDVY = 0;
						mVY = 0;
					}				
				}
				
				if (mType == TYPE_LIMITED)
				{
					// A LIMITED sprite ends on exactly its 25th update.
					if (mLifeTime == 25)
					{
						mActive = false;
					}
				}
				else if (mType == TYPE_GROW)
				{
					if (mLifeTime == 5)
					{
					}
				}
				else if (mType == TYPE_SLOW)
				{
					// SLOW sprites lose 10% of horizontal speed per update, after moving.
					mVX *= 0.9f;
					if (mLifeTime % 3 == 0) {
					}					
				}
			}
			else
			{
				mQueue--;
			}
		}
	}
}
