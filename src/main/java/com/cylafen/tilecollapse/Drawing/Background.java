/*
 * Draws the animated scene behind the board: a paint fill, an optional background bitmap, drifting
 * clouds for some background types, and spinning stars once the puzzle is solved. setSurfaceSize
 * stores the layout and calls initStars, which seeds the star and cloud sprites from the canvas
 * size. The draw methods call Sprite.update on the sprites they draw, so motion advances once per
 * drawn frame. All drawing shares mPaint, and setData supplies the frame number and solved state
 * that drawing reads.
 */
package com.cylafen.tilecollapse.Drawing;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;
import android.util.Log;
import android.view.animation.OvershootInterpolator;

import com.cylafen.tilecollapse.BitmapManager;
import com.cylafen.tilecollapse.LocalManager;
import com.cylafen.tilecollapse.Singleton;
import com.cylafen.tilecollapse.Sprite;

import java.util.Random;

public class Background {
	int mCanvasWidth, mCanvasHeight;
	int mFrameCounter;

	int mBoardWidth;
	int mBoardHeight;
	int mBoardMargin;

	int mTitleHeight;
	int mBottomInterfaceHeight;

	int mBottomInterfaceY;
	int mBoardY;

	private BitmapManager mBM;
	private LocalManager mLM;
	public Paint mPaint;
	public Paint mPaintTitle;
	public Paint mPaintBlip;
	public Paint mPaintBoardBg;
	private Singleton mSingleton;

	private static final Random RNG = new Random();

	Matrix matrix = new Matrix();

	public final int SPRITE_STAR1 = 23;
	public final int SPRITE_STAR2 = 24;
	public final int SPRITE_CLOUD1 = 25;
	public final int SPRITE_CLOUD2 = 26;

	int nrStars = 25;
	int nrBlips = 15;

	boolean mSolved = false;
	public int backgroundType = 0;

	/**
	 * Counts frames drawn while solved with draw100 set; times 20 it is the star alpha, so stars
	 * reach full opacity on the 13th such frame (260 clamped to 255).
	 */
	int mSolvedCounter = 0;

	protected Sprite[] mStars = new Sprite[20];

	public boolean mDrawGradient = true;
	public boolean mBackgroundAlignBottom = false;

	protected Sprite[] mClouds = new Sprite[6];
	protected Sprite mCloud5 = new Sprite(); // this is offscreen
	
	public Background(BitmapManager bm, LocalManager lm) {
		try {
			mSingleton = Singleton.getInstance();
			mPaint = new Paint();
			mPaintTitle = new Paint();
			mPaintBlip = new Paint();
			mPaintBoardBg = new Paint();

			setSurfaceSize(1, 1, 1, 1, 1, 1, 1, 1);

			mBM = bm;
			mLM = lm;
		} catch (Exception e) {
			Log.v("", e.toString());
		}

		interpolator = new OvershootInterpolator(4f);
	}

	/**
	 * The board spans the full canvas width; all stars and clouds are reseeded for the new size,
	 * so any running animation restarts.
	 */
	public void setSurfaceSize(int width, int height, int boardSize, int boardY, int bottomInterfaceY, int titleHeight, int bottomInterfaceHeight, int boardMargin) {
		try {
			mCanvasWidth = width;
			mCanvasHeight = height;
			mBoardWidth = mCanvasWidth;
			mBoardHeight = boardSize;

			mBoardY = boardY;
			mBottomInterfaceY = bottomInterfaceY;

			mTitleHeight = titleHeight;

			mBoardMargin = boardMargin;
			mBottomInterfaceHeight = bottomInterfaceHeight;

			initStars();
		} catch (Exception e) {
			Log.v("", e.toString());
		}

	}

	public void initStars() {
		mStars = new Sprite[nrStars];
		for (int i = 0; i < nrStars; i++) {
			int x = RNG.nextInt(mCanvasWidth);
			int y = RNG.nextInt(mCanvasHeight);

			mStars[i] = new Sprite(SPRITE_STAR1, x, y);

			// Stars launch upward and decelerate: at width 1080, mVY = -19.44 and mDVY = 19.44 /
			// 24 - 0.2 = 0.61, so they rise for about 32 frames before falling.
			mStars[i].mVX = (RNG.nextInt(5) - 2) / 10f;
			mStars[i].mVY = -mCanvasWidth * 0.018f;
			mStars[i].mDVX = 0;
			mStars[i].mDVY = 0 - (mStars[i].mVY / 24.0f) - (0.2f);

			mStars[i].mQueue = 0;

			mStars[i].mActive = true;
			mStars[i].mLifeTime = 0;

			mStars[i].setType(Sprite.TYPE_NORMAL);
			mStars[i].setCanvasHeight(mCanvasHeight);
		}

		mClouds = new Sprite[6];
		for (int i = 0; i < mClouds.length; i++) {
			int y = (int) RNG.nextInt((int) (mCanvasHeight * 0.8)) + (int) (mCanvasHeight * 0.2);
			int x = RNG.nextInt(mCanvasWidth);

			mClouds[i] = new Sprite(SPRITE_CLOUD1 + RNG.nextInt(2), x, y);

			mClouds[i].mVX = -((float) (RNG.nextInt(5) + 2) * mCanvasWidth * 0.0003f);
			mClouds[i].mVY = 0;
			mClouds[i].mQueue = 0;

			mClouds[i].mActive = true;
			mClouds[i].mLifeTime = 0;

			// mH is reused as the cloud's alpha in drawClouds (105 to 254); SUPERNORMAL keeps the
			// sprite active off screen, so it can wrap.
			mClouds[i].mH = (int) RNG.nextInt(150) + 105;
			mClouds[i].setType(Sprite.TYPE_SUPERNORMAL);
		}

		// Starts above the right edge and moves left by 2% and down by 1.1% of the width per
		// frame.
		mCloud5 = new Sprite(SPRITE_CLOUD1 + RNG.nextInt(2), mCanvasWidth, (int) (0 - (mCanvasHeight * 0.2)));
		mCloud5.mVX = (float) (0 - (mCanvasWidth * 0.02));
		mCloud5.mVY = (float) ((mCanvasWidth * 0.011));
		mCloud5.setType(Sprite.TYPE_SUPERNORMAL);
	}

	public void drawBackground(Canvas canvas, boolean makeInvisible, boolean draw100) {
		if (mDrawGradient)
			canvas.drawRect(0, 0, mCanvasWidth, mCanvasHeight, mPaint);
		int counter = mFrameCounter;

		// Any exception ends the rest of this frame's background drawing without logging.
		try {
			if (mBM.mBackgroundBitmap != null) {
				if (mBackgroundAlignBottom)
					canvas.drawBitmap(mBM.mBackgroundBitmap, 0, mCanvasHeight - mBM.mBackgroundBitmap.getHeight(), mPaint);
				else
					canvas.drawBitmap(mBM.mBackgroundBitmap, 0, 0, mPaint);
			}

			if (backgroundType == 9 && !makeInvisible)
				drawClouds(canvas);

			if (backgroundType == 14 || backgroundType == 4) { // only draw cloud 5

				mCloud5.update();
				canvas.drawBitmap(mBM.mCloud1Bitmap, mCloud5.mX, mCloud5.mY, mPaint);

				// The random part is drawn anew each frame, so the cloud respawns 5 to 10 canvas
				// widths beyond its own width off the left edge, at least 300 frames after leaving
				// x = width; it keeps its velocity.
				if (mCloud5.mX < (0 - mBM.mCloud1Bitmap.getWidth()) - RNG.nextInt(mCanvasWidth * 5) - mCanvasWidth * 5) {

					mCloud5.mX = (int) (mCanvasWidth);
					mCloud5.mY = (int) (0 - (mCanvasHeight * 0.4) + (RNG.nextInt(10) * mCanvasHeight * 0.1));
				}
			}

			mPaint.setAlpha(255);

			if (mSolved && draw100) {
				mSolvedCounter++;
				if (!makeInvisible)
					drawStars(canvas, mSolvedCounter * 20);
			}

		} catch (Exception e) {
		}

	}

	/**
	 * Steps and draws every star at the given alpha, capped at 255, then restores full alpha.
	 */
	public void drawStars(Canvas canvas, int transparency) {
		try {

			if (transparency > 255)
				transparency = 255;

			mPaint.setAlpha(transparency);

			for (int i = 0; i < mStars.length; i++) {
				mStars[i].update();

				// Fall speed is capped per index: lower indices may fall faster, and index 21 and
				// above share the lowest cap, so they still fall.
				if (mStars[i].mVY > mCanvasWidth * (Math.max(22 - i, 1) * 0.001f))
					mStars[i].mVY = mCanvasWidth * (Math.max(22 - i, 1) * 0.001f);

				if (mStars[i].mY > mCanvasHeight) { // reset

					int x = RNG.nextInt(mCanvasWidth);
					int y = (int) (RNG.nextInt(mCanvasHeight) * 0.5);

					mStars[i] = new Sprite(SPRITE_STAR1, x, y);

					mStars[i].mVX = (RNG.nextInt(5) - 2) / 15f;
					// Respawned stars keep mDVY at 0, so they fall at a constant (nrStars - i) *
					// 0.05% of the width per frame: 13.5 px for star 0 at width 1080.
					mStars[i].mVY = mCanvasWidth * ((nrStars - i) * 0.0005f);
					mStars[i].mDVX = 0;

					mStars[i].mQueue = 0;

					mStars[i].mActive = true;
					mStars[i].mLifeTime = 0;

					mStars[i].setType(Sprite.TYPE_NORMAL);
					mStars[i].setCanvasHeight(mCanvasHeight);
				}

				// draw star
				int maxframes = 15; // how long does it take to animate

				float lifeTime = mStars[i].mLifeTime;
				// Lifetime clamped to 15 makes each star pop in over its first 15 updates, then
				// stay full size.
				lifeTime = clamp(lifeTime, 0, maxframes);

				float percentage = lifeTime / maxframes;
				if (percentage > 1)
					percentage = 1;

				float interpolated = interpolator.getInterpolation(percentage);

				// i / 4 is integer division that shrinks stars with higher indices; stars 0 to 3
				// take the divisor 1 of stars 4 to 7, as 0 would give an infinite scale.
				float scale = (float) ((interpolated * (mCanvasWidth * 0.011)) / Math.max(i / 4, 1)) / 6;

				// At width 1080, star 8, fully grown: 11.88 / 2 / 6 = 0.99; the 0.3 floor keeps
				// new and high-index stars visible.
				if (scale < 0.3f)
					scale = 0.3f;

				// Centring first makes the star rotate and scale about its own centre before it
				// moves to its position, turning 2 degrees per frame.
				matrix.reset();
				matrix.postTranslate(-mBM.mSpriteStar2Bitmap.getWidth() / 2, -mBM.mSpriteStar2Bitmap.getHeight() / 2);
				matrix.postRotate((0 - (mFrameCounter * 2)) % 360);
				matrix.postScale(scale, scale);
				matrix.postTranslate(mStars[i].getX(), mStars[i].getY());

				canvas.drawBitmap(mBM.mSpriteStar2Bitmap, matrix, mPaint);
			}

		} catch (Exception e) {
			Log.v("", e.toString());
		}

		mPaint.setAlpha(255);
	}

	public void drawClouds(Canvas canvas) {
		try {
			// Alpha pulses between 100 and 200 over about 63 frames.
			int transparency = (int) (150 + (50 * Math.sin(mFrameCounter / 10f)));

			mPaint.setAlpha(clamp(transparency, 0, 255));
			// Drawn before the moving clouds so they pass over it, while cloud 3 is drawn last on
			// top at full alpha.
			canvas.drawBitmap(mBM.mCloud4Bitmap, (int) (mCanvasWidth * 0.67), (int) (mCanvasHeight * 0.20) + (int) (mCanvasWidth * 0.02), mPaint);

			for (int i = 0; i < mClouds.length; i++) {
				if (mClouds[i] != null) {
					mClouds[i].update();

					if (mClouds[i].mX < 0 - mCanvasWidth * 0.3f) {
						mClouds[i].mY = RNG.nextInt((int) (mCanvasHeight * 0.8)) + (int) (mCanvasHeight * 0.2);
						mClouds[i].mX = mCanvasWidth;
					}

					mPaint.setAlpha((int) mClouds[i].mH);

					if (mClouds[i].mSprite == SPRITE_CLOUD1)
						canvas.drawBitmap(mBM.mCloud1Bitmap, mClouds[i].mX, mClouds[i].mY, mPaint);
					else
						canvas.drawBitmap(mBM.mCloud2Bitmap, mClouds[i].mX, mClouds[i].mY, mPaint);
				}

			}

			mPaint.setAlpha(255);
			canvas.drawBitmap(mBM.mCloud3Bitmap, (int) (mCanvasWidth * 0.73), (int) (mCanvasHeight * 0.20), mPaint);
		} catch (Exception e) {
			Log.v("", e.toString());
		}
	}

	/**
	 * Replaces mPaint by reference, so later setShader and alpha changes act on the caller's paint
	 * object.
	 */
	public void setPaint(Paint paint, Paint bgPaint) {
		mPaint = paint;
		mPaintBoardBg = bgPaint;
	}

	public void setData(int frame, boolean solved) {
		mFrameCounter = frame;
		mSolved = solved;
	}

	public void setShader(Shader shader) {
		if (mPaint != null)
			mPaint.setShader(shader);
	}

	/**
	 * Tension 4 makes the curve pass beyond 1 before settling at 1, so stars briefly grow past
	 * their final size.
	 */
	OvershootInterpolator interpolator;

	/**
	 * The lower bound is applied first, so when lower exceeds upper the result is upper.
	 */
	public float clamp(float x, float lower, float upper) {
		if (x < lower)
			x = lower;
		return x > upper ? upper : x;
	}

	public int clamp(int x, int lower, int upper) {
		if (x < lower)
			x = lower;
		return x > upper ? upper : x;
	}

}
