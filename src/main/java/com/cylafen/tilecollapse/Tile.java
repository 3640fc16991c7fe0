/*
 * Moves a board tile toward its target canvas position with clamped acceleration and velocity,
 * snapping onto the target when close. update flags a landing as a collision for that one update
 * and starts a short jiggle counter. setCanvasPosition places the tile at rest by moving its
 * target too, while setTargetCanvasPosition starts a move.
 */
package com.cylafen.tilecollapse;

public class Tile
{
	public float mCanvasX;
	public float mCanvasY;
	
	public float mVX;
	public float mVY;
	public float mDVX;
	public float mDVY;
	
	public int mJiggle = 0;
	
	public float mTargetCanvasX;
	public float mTargetCanvasY;
	
	public boolean mInCollision = false;
	public int mType;
	
	public Tile(int t) 
	{
		mType = t;
	}

	public void setCanvasPosition(int x, int y)
	{
		this.mCanvasX = x;
		this.mCanvasY = y;
		
		this.mTargetCanvasX = mCanvasX;
		this.mTargetCanvasY = mCanvasY;
	}
	
	public void setTargetCanvasPosition(int x, int y)
	{
		this.mTargetCanvasX = x;
		this.mTargetCanvasY = y;
	}

	public int getType()
	{
		return this.mType;
	}
	
	public int getCanvasPositionX()
	{
		return (int)this.mCanvasX;
	}
	
	public int getCanvasPositionY()
	{
		return (int)this.mCanvasY;
	}
	
	public void setCanvasPositionX(int x)
	{
		this.mCanvasX = x;
	}
	
	/**
	 * This overload sets mCanvasY only; the target is left unchanged.
	 */
	public void getCanvasPositionY(int y)
	{
		this.mCanvasY = y;
	}
	
	public void update(int gravity)
	{
		float prevY = this.mCanvasY;
		
		mInCollision = false;
		
		if (mDVX >9)
			mDVX = 9;
		if (mDVY >11)
			mDVY = 11;		
		
		mVX += mDVX;
		mVY += mDVY;
		
		if (mVX > 16)
			mVX = 16;
		if (mVY > 80)
			mVY = 80;
		
		mCanvasX += mVX;
		mCanvasY += mVY;
			
		if (mTargetCanvasX > mCanvasX + 1) 
		{
			mDVX = mDVX + 0.1f;
		}
		if (mTargetCanvasX < mCanvasX - 1) 
		{
			mDVX = mDVX - 0.1f;
		}
		
		// A tile above its target accelerates down by 2 per update, reaching at most 80 px per
		// update.
		if (mTargetCanvasY > mCanvasY)
		{
			mDVY = 2;
		}
		
		if (mTargetCanvasX > mCanvasX + 1  && mVX < 0) 
		{
			mVX = 0;
		}
		if (mTargetCanvasX < mCanvasX - 1  && mVX > 0) 
		{
			mVX = 0;
		}
		
		int speedXThreshold = 12;
		int speedYThreshold = 10;
		if (Math.abs(mCanvasX - mTargetCanvasX) < speedXThreshold || mCanvasX<0)
		{
			mCanvasX = mTargetCanvasX;
			mDVX = 0;
			mVX=0;
		}
		// Y snaps within 10 px or after passing the target; a collision needs landing speed above
		// gravity / 100, so gravity 500 needs mVY over 5.
		if (Math.abs(mTargetCanvasY - mCanvasY) < speedYThreshold || mTargetCanvasY < mCanvasY)
		{
			if (mVY > gravity * 0.01f)
				mInCollision = true;
			mCanvasY = mTargetCanvasY;
			mDVY = 0;
			mVY=0;
		}
		
		if (mInCollision)
		{
			mJiggle = 1;
		}
		
		// The jiggle reads 2 on the landing update and 10 eight updates later, then resets to 0.
		if (mJiggle > 0)
		{
			mJiggle ++;
			if (mJiggle >10)
				mJiggle= 0;
		}
	}

	public Boolean isInCollision() {
		
		return mInCollision;
	}

}
