/*
 * Holds public size, stroke and paint settings plus reusable source and destination rectangles for
 * a move indicator; the constructor turns on antialiasing and allocates the rectangles once.
 */
package com.cylafen.tilecollapse.Drawing;

import android.graphics.Paint;
import android.graphics.Rect;

import com.cylafen.tilecollapse.BitmapManager;

public class MoveIndicator
{
	public int mWidth ;
	public int mMaxWidth ;
	public int mHeight ;
	public int mShowWidth;
	public int mTop;
	public Paint p = new Paint();
	public float strokeWidth;
	
	public float mMoveWidth;
	Rect src;
    Rect dest;
    
    BitmapManager mBM;
	
	public MoveIndicator(BitmapManager bm) {
		p.setAntiAlias(true);
		src = new Rect();
	     dest = new Rect();
	     mBM = bm;
	}

	/**
	 * Max is applied first, so when min exceeds max the result is min.
	 */
	public int clamp(int move, int min, int max) {
		if (move> max) move = max;
		
		if (move < min) move = min;
		
		return move;
	}


}
