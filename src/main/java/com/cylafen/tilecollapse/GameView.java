/*
 * Runs one level of a tile-clearing puzzle on a SurfaceView. resume() starts a thread whose run()
 * loop calls update() and render() at up to 50 frames a second. onTouch() flood-fills the tapped
 * same-colored group into mAffectedPixels, removes those tiles and spawns flying sprites. Ten
 * updates later finishTapAction() makes tiles fall, slides and centers columns, cancels plus/minus
 * pairs, then either ends the level or opens the restart dialog. Tiles live both as objects in
 * mBoard and as the int grid mBoardArray, which is refetched after structural changes; effects use
 * a fixed pool of reusable sprites, and dialogs advance by per-frame counters.
 */
package com.cylafen.tilecollapse;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.SystemClock;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.animation.AnticipateOvershootInterpolator;
import android.view.animation.OvershootInterpolator;

import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.cylafen.tilecollapse.Drawing.GUI;

import java.util.ArrayList;
import java.util.Random;

import static com.cylafen.tilecollapse.BitmapManager.*;

/**
 * The loop thread (run) and the touch entry point (onTouch) both read and write the fields below.
 * Layout fields are filled by setSurfaceSize once the surface reports its size, and the real level
 * arrives through setLevelBoard.
 */
public class GameView extends SurfaceView implements Runnable {

    /**
     * Size of the sprite pool. spawnSprite scans it linearly for an inactive slot and gives up
     * when all 532 are active, so bursts are dropped rather than the pool growing.
     */
    public static final int MAX_SPRITES = 532;
    /**
     * Sprite ids for effects. Tile sprites reuse their tile type code as their id, so these values
     * sit above every tile code the drawing methods dispatch on (the highest is 96) and must not
     * collide with them.
     */
    private static final int SPRITESTAR1_1 = 202;
    private static final int SPRITEPARTICLE = 203;
    private static final int SPRITESHARD = 210;
    private static final int SPRITESTAR1_SMALL = 211;
    /**
     * 1000 / 50 gives a 20 ms frame budget. run() sleeps whatever part of it the frame did not use
     * and treats frames longer than 2.5 periods (50 ms) as lagging.
     */
    private static final int MAX_FPS = 50;
    private static final int FRAME_PERIOD = (1000 / MAX_FPS);
    /**
     * mPlayMode starts as PLAYMODE_NORMAL and is not changed in this class. Normal mode enables
     * the booster and undo buttons and the "connected blocks" message.
     */
    public static final int PLAYMODE_NORMAL = 1;
    public static final int PLAYMODE_ARCADE = 2;
    /**
     * STATE_RUNNING is set by the constructor and STATE_ANIMATING by finishLevel. update()
     * advances the game in both, and the outro dialog only counts frames in the animating state
     * once mSolved is true.
     */
    public static final int STATE_RUNNING = 4;
    public static final int STATE_ANIMATING = 5;
    /**
     * CLICKMODE_BOMB is entered when a bomb booster is spent. finishLevel then zeroes score and
     * taps, render shows the bomb icon, and restartLevel returns to normal mode.
     */
    private static final int CLICKMODE_NORMAL = 1;
    private static final int CLICKMODE_BOMB = 2;
    /**
     * One shared generator for sprite jitter, hint sampling and random bonus drops.
     */
    protected static final Random RNG = new Random();
    /**
     * Assigned from outside this class; every use here first checks it for null and isLoaded().
     */
    public RewardedVideoAd mRewardedVideoAd;
    protected BitmapManager mBM;
    protected GUI mGui;
    protected Board mBoard;
    protected Board mStartBoard;
    protected BoardLogic mLogic;
    protected TPSoundManager mSM;
    protected LocalManager mLM;
    protected Paint mPaintPlayfieldBg;
    protected Paint mPaintInterface;
    protected Paint mPaintInterfaceBorders;
    protected Paint mPaintDialog;
    protected Paint mPaintSprites;
    protected Paint mLastTapPaint;
    protected Paint mAlphaPaint;
    protected Rect rectSpriteSrc;
    protected Rect rectSpriteDest;
    /**
     * Grid of tile type codes indexed [x][y], where 0 means empty. y grows downward, since falling
     * moves tiles toward row mLevelHeight-1. It is fetched from mBoard.getBoardArray(), and the
     * gravity code writes to it alongside the matching tile moves.
     */
    protected int[][] mBoardArray;
    /**
     * Cells the current tap will remove. flood(), the laser branches and bomb() fill it, and
     * checkFlood() consumes it.
     */
    protected boolean[][] mAffectedPixels;
    /**
     * Group shown by the periodic hint shimmer. It is reallocated (all false) when a tap removes
     * tiles, on undo and when a level is set, so a vanished group is not highlighted after those
     * changes.
     */
    protected boolean[][] mHintPixels;
    /**
     * Holds the canvas that run() locked for the current frame only.
     */
    Canvas mCanvas;
    Context mContext;
    PorterDuffXfermode mPdMode;
    Typeface mTfEd;
    Typeface mTfExistence;
    OvershootInterpolator mOvershootInterpolator;
    /**
     * Scratch position of the sprite being drawn in drawSprites.
     */
    int screenX;
    int screenY;
    long startTime;
    protected int mTimeBonus;
    /**
     * Extra downward offset of the intro dialog. It starts at three tiles in setSurfaceSize and
     * shrinks by 20% per frame after frame 2.
     */
    float dialogAddY;
    Matrix matrix = new Matrix();
    int fwX = 0;
    int fwY = 0;
    float fwDX = 0;
    float fwDY = 0;
    public double fps = 0;
    /**
     * Flipped by tapping the right 15% of the top bar.
     */
    public boolean showFPS = false;
    public boolean mArcadeMode = false;
    /**
     * Set once, at frame 50, when the measured rate is at least 18 frames a second. It adds an
     * extra star burst to the best-solution reward.
     */
    boolean mFast;
    private int mClickMode = CLICKMODE_NORMAL;
    private boolean isRunning = false;
    private Thread gameThread;
    private boolean allowSingleBlocks = false;
    protected int mPlayMode = PLAYMODE_NORMAL;
    private int mHighlightFrameCounter;
    /**
     * Starts at 255 so the "more tiles" prompt, which needs between 1 and 19 tiles, cannot fire
     * before the first real count.
     */
    public int nrTilesLeft = 255;
    /**
     * Undo stack with the most recent board at index 0. A snapshot is pushed only for taps that
     * mark more than one cell, and restartLevel replaces the list with an empty one.
     */
    protected ArrayList<Board> mPrevBoards;
    public SurfaceHolder holder;
    protected int mAddedScore;
    protected int mAddedXp;
    protected int mXp;
    /**
     * Holds STATE_RUNNING or STATE_ANIMATING in this class.
     */
    protected int mMode;
    protected int mNrTaps;
    protected Boolean mSolved;
    protected int mNrUndos;
    protected int mScore;
    protected int mDisplayScore;
    /**
     * Layout values start at 1 rather than 0. This lets RNG.nextInt(mTileWidth), which needs a
     * positive bound, and the divisions in onTouch work before the first setSurfaceSize.
     */
    protected int mBoardWidth = 1;
    protected int mBiggestSurface;
    protected int mCanvasHeight = 1;
    protected int mCanvasWidth = 1;
    protected int mTileWidth = 1;
    protected int mTileHeight = 1;
    protected int mBoardMargin = 1;
    protected int mBoardX = 1;
    protected int mBoardY = 1;
    protected int mBoardHeight = 1;
    protected int mTopInterfaceHeight = 1;
    private int mBottomInterfaceHeight = 1;
    protected Singleton mSingleton;
    /**
     * Chooses between the video button and the loading text in the booster dialog. It also chooses
     * between opening the undo dialog and showing a "no undo" message.
     */
    public boolean mRewardVideoLoaded = false;
    /**
     * Frames since the level started, counted only while running or animating and capped at
     * Integer.MAX_VALUE. It times the intro fade, the frame-rate probe at frame 50, the lag checks
     * after frame 50 and hint sampling every 40 frames.
     */
    protected int mFrameCounter;
    /**
     * Size of the group marked by the current tap, including cells added by lasers or a bomb.
     * finishTapAction picks its sound from this count.
     */
    private int mNrAffectedPixels = 0;
    /**
     * Size of the group currently held in mHintPixels. A newly sampled group replaces it only if
     * it is at least this large, and removals reset it to 0.
     */
    private int mCurrentHintPixels = 0;
    private int mNrAffectedHintPixels = 0;
    /**
     * Hint shimmer clock: it runs from 0 to 200 and wraps, and drawTiles shimmers while it is
     * between 51 and 99. It starts at -60, so the first shimmer waits 111 frames.
     */
    private int mHintPixelCounter = -60;
    private int mLastTapCounter = 0; // when player taps the gamefield
    /**
     * 0 while idle. The first tap after the level is solved sets it to 1; update() then counts it
     * up each frame and closes the activity when it reaches 20.
     */
    protected int mDialogOutroFlyout = 0;
    /**
     * Frames since the last board tap that reached the group check, stopping at 40. The touch
     * ripple is drawn while it is under 20.
     */
    private int mLastTapAgo;
    private int mLastTapX = -100;
    private int mLastTapY;
    /**
     * initObjects runs from the constructor after these initializers and replaces both
     * interpolators (mOi with tension 0.6). Later drawing therefore sees the instances made there.
     */
    AnticipateOvershootInterpolator mAi = new AnticipateOvershootInterpolator(1f);
    OvershootInterpolator mOi = new OvershootInterpolator(5f);
    protected Dialog mDialogIntro;
    protected Dialog mDialogOutro;
    protected Dialog mDialogMessage;
    protected Dialog mDialogBooster;
    protected Dialog mDialogUndo;
    protected Dialog mDialogRestart;
    protected Dialog mDialogMoreTiles;
    protected Dialog mDialogRocket;
    protected Dialog mDialogTutorial;
    /**
     * Ring buffer of ten floating score labels. addScore writes at scoreIndex and wraps,
     * overwriting the oldest label even if it is still visible.
     */
    private int scoreIndex = 0;
    private Score scores[];
    /**
     * mLagging is per frame (over 50 ms). mPrevLagging and mLagCounter track consecutive frames
     * slower than about 83 ms, and mConstLagging latches true after more than 15 of them; it is
     * never cleared here and it turns off tile-removal particles.
     */
    boolean mLagging = false;
    boolean mPrevLagging = false;
    boolean mConstLagging = false;
    int mLagCounter = 0;
    long mStarted = 0;
    float mDeltaTime = 0;

    // == animation ==
    protected int mBombFlashOpacity = 0;
    /**
     * Opacity of the full-screen flash started by rewardUser. render lowers it by 5 per frame, so
     * a flash starting at 255 lasts 51 frames.
     */
    protected int mMoreMovesFlashOpacity = 0;
    /**
     * mMoreMovesFlashType decides whether that flash also draws the booster icon; only
     * FLASHTYPEGIFT does.
     */
    private final int FLASHTYPEMOREMOVES = 10;
    private final int FLASHTYPEGIFT = 70;
    private int mMoreMovesFlashType = FLASHTYPEMOREMOVES;
    protected Paint mBombFlashPaint = new Paint();
    /**
     * Delay between a tap and its resolution. onTouch sets mHighlightFrameCounter to 0; update()
     * calls finishTapAction when it reads 9 and then raises it to 10. New board taps are accepted
     * only at 10, so each tap resolves on the tenth update and taps in between are ignored.
     */
    private final int NRHIGHLIGHTFRAMES = 10;
    /**
     * Frames a score label stays visible. initSprites sets each label's counter to 1000, so labels
     * start hidden.
     */
    private final int NRDISPLAYSCOREFRAMES = 70;
    /**
     * mSpriteAnimationCounter loops from 0 to 40. mColorBlockAnimationCounter loops from 0 to 80,
     * and each wrap advances mColorBlockColor through 0–3, which decides the current color of the
     * color-changing codes 91 and 70.
     */
    private int mSpriteAnimationCounter = 0;
    private int mColorBlockAnimationCounter = 0;
    private int mColorBlockColor = 0;
    /**
     * Vertical offset added to every tile. setSurfaceSize sets it to the distance from the board
     * top to the screen bottom, and it shrinks by 20% per frame after frame 10, sliding the board
     * up into place. Arcade levels force it to 0.
     */
    float boardYanimationMargin = 0;

    int mSleepTime = 0;

    /**
     * Set once the outro has run 5% of its frames. After that, any tap starts the flyout that
     * closes the activity.
     */
    private boolean mTapToFinish = false;
    /**
     * Counts taps on the top bar outside the sound button. From the second one on, each tap
     * replays the board's hint message.
     */
    private int mNrTapsHint = 0;


    /**
     * initObjects must run before initGame, which resets the sprites, score labels and dialogs
     * that initObjects allocates. Tile layout waits for surfaceChanged, which calls
     * setSurfaceSize.
     */
    public GameView(Context context) {
        super(context);
        mSingleton = Singleton.getInstance();
        mContext = context;
        initObjects();
        initGame();
        mMode = STATE_RUNNING;
        holder = this.getHolder();
        holder.addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceChanged(SurfaceHolder mSurfaceHolder, int i, int w, int h) {
                setSurfaceSize(w, h);
                mCanvasWidth = w;
                mCanvasHeight = h;
            }

            @Override
            public void surfaceCreated(SurfaceHolder surfaceHolder) {
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
            }
        });
    }

    /**
     * mLevelWidth and mLevelHeight still hold their default 0 here. This board, mLogic and
     * mHintPixels are therefore sized 0 by 0 until setLevelBoard supplies the real level and
     * reallocates them.
     */
    protected void initObjects() {
        mSingleton = Singleton.getInstance();
        mBoard = new Board(mLevelWidth, mLevelHeight);
        mCanvas = new Canvas();
        mBM = mSingleton.getBitmapManager();
        mSM = mSingleton.getSoundManager();
        mLM = mSingleton.getLocalManager();
        // Additive blending, applied by drawPrioSprites so particles and stars brighten whatever
        // lies beneath them.
        mPdMode = new PorterDuffXfermode(PorterDuff.Mode.ADD);
        scores = new Score[10];
        mPaintPlayfieldBg = new Paint();
        mPaintPlayfieldBg.setARGB(255, 250, 250, 250);
        mPaintInterface = new Paint();
        mPaintInterface.setARGB(255, 240, 240, 240);
        mPaintInterface.setFilterBitmap(false);
        mPaintInterfaceBorders = new Paint();
        mPaintInterfaceBorders.setARGB(255, 230, 230, 230);
        mPaintInterface.setFilterBitmap(false);
        mAlphaPaint = new Paint();
        mAlphaPaint.setFilterBitmap(false);
        mLastTapPaint = new Paint();
        mLastTapPaint.setStyle(Paint.Style.FILL);
        mLastTapPaint.setFilterBitmap(false);
        mPaintDialog = new Paint();
        mPaintDialog.setARGB(200, 0, 0, 0);
        mPaintDialog.setFilterBitmap(false);
        mPaintSprites = new Paint();
        mPaintSprites.setFilterBitmap(false);
        mTfExistence = mSingleton.getTypeface(2);
        mTfEd = mSingleton.getTypeface(2);
        mDialogIntro = new Dialog();
        mDialogOutro = new Dialog();
        mDialogMessage = new Dialog();
        mDialogBooster = new Dialog();
        mDialogUndo = new Dialog();
        mDialogRestart = new Dialog();
        mDialogMoreTiles = new Dialog();
        mDialogTutorial = new Dialog();
        // The tutorial dialog starts active; render draws it only on level 1.
        mDialogTutorial.mActive = true;
        mDialogRocket = new Dialog();
        mPrevBoards = new ArrayList<Board>();
        mBombFlashPaint.setColor(0xFF0000FF);
        mGui = new GUI(mBM);
        mLogic = new BoardLogic(mBoard.getWidth(), mBoard.getHeight());
        mXp = mSingleton.getUser().getXp();
        rectSpriteSrc = new Rect();
        rectSpriteDest = new Rect();
        mHintPixels = new boolean[mBoard.getWidth()][mBoard.getHeight()];
        mOvershootInterpolator = new OvershootInterpolator(1f);
        mAi = new AnticipateOvershootInterpolator(1f);
        mOi = new OvershootInterpolator(0.6f);
        msg1 = new String();
        msg2 = new String();
    }

    /**
     * Each call starts a new loop thread. It must be balanced by pause() before the next resume(),
     * or two threads would run update() and render() over the same fields.
     */
    public void resume() {
        isRunning = true;
        gameThread = new Thread(this);
        gameThread.start();
    }

    /**
     * Clears isRunning, then waits for the loop thread to finish its current frame, retrying the
     * join when interrupted. resume() must have run first, because gameThread is only set there.
     */
    public void pause() {
        mSM.stopMusic(TPSoundManager.SndMusic1);
        boolean retry = true;
        isRunning = false;
        while (retry) {
            try {
                gameThread.join();
                retry = false;
            } catch (InterruptedException e) {
            }
        }
    }

    /**
     * Each pass updates game state, then draws into a locked canvas and posts it; while the
     * surface is invalid the loop spins without sleeping. fps here is frames per millisecond: a 20
     * ms frame gives 1/20 = 0.05, and the 0.012 threshold corresponds to frames slower than about
     * 83 ms.
     */
    @Override
    public void run() {
        while (isRunning) {
            if (!holder.getSurface().isValid()) {
                continue;
            }
            mStarted = System.currentTimeMillis();
            update();
            mCanvas = holder.lockCanvas();
            if (mCanvas != null) {
                render(mCanvas);
                mDeltaTime = (System.currentTimeMillis() - mStarted);
                fps = fps * 0.9f + (1 / mDeltaTime) * (1f - 0.9f);
                holder.unlockCanvasAndPost(mCanvas);
                // Lag tracking starts after frame 50. mLagCounter grows only on a slow frame that
                // follows another slow frame and resets on any fast one, so more than 15
                // consecutive slow frames are needed to set mConstLagging.
                if (mFrameCounter > 50) {
                    if (fps < 0.012) {
                        if (mPrevLagging) {
                            mLagCounter++;
                        }
                    }
                    if (fps > 0.012) {
                        mLagCounter = 0;
                    }
                    mPrevLagging = fps < 0.012;
                }
            }
            // Timed again after posting, so the sleep accounts for the whole frame. For example,
            // 12 ms of work leaves an 8 ms sleep, while a 60 ms frame sets mLagging and skips
            // sleeping.
            mDeltaTime = (System.currentTimeMillis() - mStarted);
            mSleepTime = (int) ((float) FRAME_PERIOD - mDeltaTime);
            mLagging = mDeltaTime > FRAME_PERIOD * 2.5;
            if (mLagCounter > 15) {
                mConstLagging = true;
            }
            if (mSleepTime > 0) {
                try {
                    Thread.sleep(mSleepTime);
                } catch (InterruptedException e) {
                }
            }
            while (mSleepTime < 0) {
                mSleepTime += FRAME_PERIOD;
            }
        }
    }

    /**
     * Game progress only happens while running or animating. Sprites move first, then the pending
     * tap resolves once its delay expires, then the board animates. Counters and dialogs advance
     * next, the GUI gets fresh numbers, and doMoreUpdates runs; outro timing and doSounds follow
     * in every mode.
     */
    private void update() {
        if (mMode == STATE_RUNNING || mMode == STATE_ANIMATING) {
            updateSprites();
            if (mHighlightFrameCounter == NRHIGHLIGHTFRAMES - 1) {
                finishTapAction();
            }
            mBoard.update();
            // Converts frames per millisecond to frames per second with one decimal: 0.05 gives
            // round(500) / 10 = 50.0, which clears the threshold of 18.
            if (mFrameCounter == 50 && (Math.round(fps * 10000) / 10.f) >= 18) {
                mFast = true;
            }
            if (mDialogOutroFlyout > 0) {
                mDialogOutroFlyout++;
            }
            // Closes the level once the 20-frame flyout ends; the context is cast to MainActivity.
            if (mDialogOutroFlyout == 20) { // finish
                ((MainActivity) getContext()).finish();
            }
            // The shown score closes a tenth of the gap each frame, e.g. from 0 toward 1000 it
            // shows 100, 190, 271 and so on. Integer division gives a step of 0 once the gap is
            // under 10, so the display snaps to the real score at that point.
            if (mDisplayScore < mScore) {
                mDisplayScore += (mScore - mDisplayScore) / 10;
                if (mScore - mDisplayScore < 10) {
                    mDisplayScore = mScore;
                }
            }
            // The display never stays above the real score, which undo can lower. Neither value is
            // allowed below 0.
            if (mDisplayScore > mScore) {
                mDisplayScore = mScore;
            }
            if (mScore < 0) {
                mScore = 0;
            }
            if (mDisplayScore < 0) {
                mDisplayScore = 0;
            }
            // Climbs to 300 once, then loops between 160 and 300.
            tileAnimationCounter++;
            if (tileAnimationCounter > 300) {
                tileAnimationCounter = 160;
            }
            mLastTapCounter++;
            // Saturates at 40 so the count cannot overflow during a long idle period.
            if (mLastTapAgo < 40) {
                mLastTapAgo++;
            }
            updateDialogs();
            if (mFrameCounter < Integer.MAX_VALUE) {
                mFrameCounter++;
            }
            if (mHighlightFrameCounter < NRHIGHLIGHTFRAMES) {
                mHighlightFrameCounter++;
            }
            // The intro dismisses itself after 700 frames (14 s at 50 frames a second) if no tap
            // has done so first.
            if (mFrameCounter == 700) {
                mDialogIntro.dismiss();
            }
            // Each score label counts up to 70 frames; render draws it only while the count is
            // below that.
            for (int i = 0; i < scores.length; i++) {
                if (scores[i] != null) {
                    if (scores[i].counter < NRDISPLAYSCOREFRAMES) {
                        scores[i].counter++;
                    }
                }
            }
            mHintPixelCounter++;
            if (mHintPixelCounter > 200) {
                mHintPixelCounter = 0;
            }
            mSpriteAnimationCounter++;
            if (mSpriteAnimationCounter > 20 * 2) {
                mSpriteAnimationCounter = 0;
            }
            mColorBlockAnimationCounter++;
            if (mColorBlockAnimationCounter > 80) {
                mColorBlockAnimationCounter = 0;
                mColorBlockColor++;
                if (mColorBlockColor > 3) {
                    mColorBlockColor = 0;
                }
            }
            // Undo decrements mNrTaps, so the count is clamped here before the GUI reads it.
            if (mNrTaps < 0) {
                mNrTaps = 0;
            }
            mGui.setData(mNrTaps, mBoard.getPar(), mDisplayScore, mScore, mSolved, mBoard.countTilesNoBricks(), mFrameCounter);
            doMoreUpdates();
        }
        // Once the level is solved, the outro frame advances each update. After 5% of its 300
        // frames (15), taps start the closing flyout, and doSounds fires star bursts at fixed
        // outro frames.
        if (mMode == STATE_ANIMATING && mSolved) {
            mDialogOutro.mFrame++;
            if (mDialogOutro.mFrame > mDialogOutro.mNrFrames * .05f) {
                mTapToFinish = true;
            }
        }
        doSounds();
    }

    /**
     * Advances every dialog's frame counter and eases the booster and undo panels. It runs from
     * update() before the frame counter increments.
     */
    private void updateDialogs() {
        if (mDialogIntro.mFrame <= mDialogIntro.mNrFrames) {
            mDialogIntro.mFrame++;
        }
        // The intro counter stops one past mNrFrames, so this equality holds for a single update.
        // The board message is therefore shown once when the intro reaches its full length.
        if (mDialogIntro.mFrame == mDialogIntro.mNrFrames) {
            if (mBoard.hasMessage()) {
                mDialogMessage.setMessage(mBoard.getMessage());
                mSM.playSound(TPSoundManager.SndHint1);
            }
        }
        if (mDialogMessage != null) {
            if (mDialogMessage.mActive) {
                if (mDialogMessage.mFrame <= mDialogMessage.mNrFrames) {
                    mDialogMessage.mFrame++;
                }
            }
        }
        // Dialog.update advances both dialogs. When the restart dialog reaches a third of its 80
        // frames (26, by integer division), the board is reset partway through the animation.
        mDialogRestart.update();
        mDialogMoreTiles.update();
        if (mDialogRestart.mFrame == mDialogRestart.mNrFrames / 3) {
            restartLevel();
        }
        // The "more tiles" prompt appears after exactly 300 frames without a board tap, while 1 to
        // 19 tiles remain and the level is unsolved. Only board taps that reach the group check
        // reset mLastTapCounter.
        if (nrTilesLeft > 0 && nrTilesLeft < 20) {
            if (mLastTapCounter == 300 && !mSolved) {
                mDialogMoreTiles.start();
            }
        }
        // The booster panel eases toward the vertical center, covering a third of the remaining
        // distance per frame. With a 1000 px canvas and a 600 px panel the target is 200, so from
        // 900 the panel moves to 667, then 512. Integer division leaves it within 2 px of the
        // target. Its backdrop alpha rises by 10 per frame to a cap of 160.
        if (mDialogBooster.mY > (mCanvasHeight - mDialogBooster.mHeight) / 2) {
            mDialogBooster.mY -= (mDialogBooster.mY - (mCanvasHeight - mDialogBooster.mHeight) / 2) / 3;
            mDialogBooster.mAlpha += 10;
            if (mDialogBooster.mAlpha > 160) {
                mDialogBooster.mAlpha = 160;
            }
        }
        // Same easing for the undo panel.
        if (mDialogUndo.mY > (mCanvasHeight - mDialogUndo.mHeight) / 2) {
            mDialogUndo.mY -= (mDialogUndo.mY - (mCanvasHeight - mDialogUndo.mHeight) / 2) / 3;
            mDialogUndo.mAlpha += 10;
            if (mDialogUndo.mAlpha > 160) {
                mDialogUndo.mAlpha = 160;
            }
        }
        // The rocket animation starts when onTouch sets its frame to 1 and then counts every
        // update. On even frames, unless the frame is lagging, it sheds a particle from the middle
        // of the panel's lower edge.
        if (mDialogRocket.mFrame > 0) {
            mDialogRocket.mFrame++;
            if (mFrameCounter % 2 == 0) {
                if (!mLagging) {
                    spawnSprite(SPRITEPARTICLE, Sprite.TYPE_SLOW, (int) (mCanvasWidth * 0.5f), mDialogRocket.mY + mDialogRocket.mHeight,
                                0.05f * ((float) (RNG.nextInt(12) - 5) * mTileWidth), -RNG.nextInt(8) / 10f,
                                0, -(RNG.nextInt(8) / 25f),
                                0, 0, 0, RNG.nextInt(30) + 10);
                }
            }
        }
        // The panel closes after frame 200.
        if (mDialogRocket.mFrame > mDialogRocket.mNrFrames) {
            mDialogRocket.dismiss();
        }
        // The move reward lands at frame 60: it spends one move booster, reports it, raises par by
        // 3 and bursts stars.
        if (mDialogRocket.mFrame == 60) {
            mDialogMessage.showMessage("You now have three more moves!");
            mSingleton.sendBoosterToServer("boostermoremoves");
            mSingleton.getUser().deltaBoosterMoreMoves(-1);
            mBoard.mPar += 3;
            spawnStarCircle((int) (mCanvasWidth * 0.5f), mDialogRocket.mY + mDialogRocket.mHeight, true);
        }
    }

    /**
     * Extension point called at the end of each running update. It refreshes hint sampling, logs
     * the measured frame rate once at frame 50, and decays the intro and board slide-in offsets by
     * 20% per frame, e.g. 300, 240, 192, falling under 1% of the start after 21 frames.
     */
    protected void doMoreUpdates() {
        updateHintPixels();
		if (mFrameCounter == 50) {
			String strFPS = "FPS: " + Math.round(fps * 10000) / 10.f;
			mSingleton.logToServer(strFPS);
		}
		if (mFrameCounter > 2) {
			dialogAddY *= 0.8f;
		}
		if (mFrameCounter > 10) {
			boardYanimationMargin *= 0.8f;
		}
    }

    /**
     * Every 40 frames this tries up to 10 random cells and flood-counts the first non-empty one,
     * stopping there whether or not the hint changes. The new group replaces the shown one only if
     * it is at least as large, so between board changes the hint tends toward the biggest group
     * sampled. A special tile counts 0 and, while mCurrentHintPixels is 0, clears the hint.
     */
    private void updateHintPixels() {
        if (mFrameCounter % 40 == 0) {
            mNrAffectedHintPixels = 0;
            boolean[][] tempHintPixels = new boolean[mBoard.getWidth()][mBoard.getHeight()];
            mBoardArray = mBoard.getBoardArray();
            for (int i = 0; i < 10; i++) {
                int x = RNG.nextInt(mBoard.getWidth());
                int y = RNG.nextInt(mBoard.getHeight());
                if (mBoardArray[x][y] > 0) {
                    floodHint(tempHintPixels, x, y, mBoardArray[x][y], 0);
                    if (mNrAffectedHintPixels >= mCurrentHintPixels) {
                        for (int xx = 0; xx < mBoard.getWidth(); xx++) {
                            for (int yy = 0; yy < mBoard.getHeight(); yy++) {
                                mHintPixels[xx][yy] = tempHintPixels[xx][yy];
                            }
                        }
                        mCurrentHintPixels = mNrAffectedHintPixels;
                    }
                    break;
                }
            }
        }
    }

    /**
     * Derives the whole layout from the surface size. Screens no taller than 1.37 times their
     * width get 6% side margins, and tiles are square, sized by integer division of the board
     * width. For a 1080 by 1920 surface and a 10 by 12 board: no margin, 108 px tiles, a board
     * height of 12·108 + 24 = 1320, a 192 px bottom bar, so mBoardY = 1920 − 192 − 1320 = 408.
     */
    public void setSurfaceSize(int newCanvasWidth, int newCanvasHeight) {
        Log.v("", "setSurfaceSize");
        mCanvasWidth = newCanvasWidth;
        mCanvasHeight = newCanvasHeight;
        mBoardMargin = 0;
        mGui.squareScreen = (float) mCanvasHeight / (float) mCanvasWidth <= 1.37;
        if (mGui.squareScreen) {
            mBoardMargin = (int) (mCanvasWidth * 0.06f);
        }
        mBoardWidth = mCanvasWidth - mBoardMargin * 2;
        mTileWidth = mBoardWidth / mBoard.getWidth();
        mTileHeight = mBoardWidth / mBoard.getWidth() * 1;
        mBoardHeight = mTileHeight * mBoard.getHeight() + (int) (mTileHeight * 0.23);
        mTopInterfaceHeight = (int) (mCanvasHeight * 0.2f);
        mBottomInterfaceHeight = (int) (mCanvasHeight * 0.1f);
        if (mGui.squareScreen) {
            mBottomInterfaceHeight = (int) (mCanvasHeight * 0.11f);
        }
        // mBoardX stays 0; the horizontal margin is added separately wherever tiles are drawn or
        // hit-tested.
        mBoardX = 0;
        mBoardY = mCanvasHeight - mBottomInterfaceHeight - mBoardHeight;
        mDialogIntro.mWidth = mCanvasWidth;
        mDialogOutro.mWidth = mCanvasWidth;
        mDialogBooster.mWidth = mCanvasWidth;
        mDialogUndo.mWidth = mCanvasWidth;
        mDialogRestart.mWidth = mCanvasWidth;
        mDialogOutro.mHeight = 0;
        mDialogRestart.mHeight = (int) (mBoardHeight * 0.6f);
        mDialogMessage.mHeight = (int) (mBoardHeight * 0.2f);
        mDialogBooster.mHeight = (int) (mCanvasHeight * 0.6f);
        mDialogUndo.mHeight = (int) (mCanvasHeight * 0.44f);
        if (mGui.squareScreen) {
            mDialogBooster.mHeight = (int) (mCanvasHeight * 0.84f);
        }
        // Keeps the message panel hidden, since drawMessageDialog draws only while the panel's
        // frame is below mNrFrames.
        mDialogMessage.mFrame = mDialogMessage.mNrFrames;
        mDialogIntro.mX = 0;
        mDialogOutro.mX = 0;
        mDialogBooster.mX = 0;
        mDialogUndo.mX = 0;
        mDialogRestart.mY = mBoardY + ((mBoardHeight - mDialogRestart.mHeight) / 2);
        mDialogOutro.mY = mCanvasHeight / 2;
        mDialogBooster.mY = mBoardY + mBoardHeight;
        mDialogUndo.mY = mBoardY + mBoardHeight;
        // Bitmaps are scaled only once a real width is known, because the layout fields start at
        // 1.
        if (mCanvasWidth > 1) {
            mSingleton.surfaceWidth = newCanvasWidth;
            mBM.initialize();
            mBM.scaleBitmaps(mBoardWidth / 16, mBoardWidth, mBoardHeight, mDialogMessage, mBottomInterfaceHeight, mCanvasWidth);
            Log.v("", "setSurfaceSize mCanvasWidth " + newCanvasWidth);
        }
        // Tutorial and intro heights come from their background bitmaps when those are loaded; the
        // y positions are derived afterwards.
        if (mBM.mDialogTutBitmap != null) {
            mDialogTutorial.mHeight = mBM.mDialogTutBitmap.getHeight();
        }
        mDialogTutorial.mY = (int) (mBoardHeight * 0.7f) + mBoardY - mDialogTutorial.mHeight;
        mBoard.setCanvasHeight(mCanvasHeight);
        mSingleton.previousBoardWidth = mBoard.getWidth();
        mGui.setSurfaceSize(newCanvasWidth, newCanvasHeight, mBoardHeight, mBoardMargin, mBoardY);
        if (mBM.mDialogBgBitmap != null) {
            mDialogIntro.mHeight = mBM.mDialogBgBitmap.getHeight();
        }
        mDialogIntro.mY = (mCanvasHeight / 2) - mDialogIntro.mHeight / 2;
        // Places tiles for the new tile size, then arms the slide-in offsets: the intro starts
        // three tiles low and the board starts at the bottom edge of the screen.
        initTiles();
        dialogAddY = mTileWidth * 3;
    	boardYanimationMargin = mCanvasHeight - mBoardY;
    }

    /**
     * Installs a level, keeping a clone in mStartBoard for restarts and sizing the logic and hint
     * arrays to it. Packs 15 and 19 allow removing single tiles, and level number 9999 switches on
     * arcade mode. nrTilesLeft() counts the last fetched mBoardArray, so it returns 0 if no grid
     * has been fetched yet.
     */
    public void setLevelBoard(Board board) {
        mBoard = board;
        mStartBoard = mBoard.clone();
        mLevelWidth = mBoard.getWidth();
        mLevelHeight = mBoard.getHeight();
        mGui.setLevelName(mBoard.getLevelName(), mBoard.getLevelNr(), mBoard.getTheme());
        mLogic.setLevelSize(mLevelWidth, mLevelHeight);
        mHintPixels = new boolean[mBoard.getWidth()][mBoard.getHeight()];
        nrTilesLeft = nrTilesLeft();
        if (mBoard.mPackId == 19 || mBoard.mPackId == 15) {
            allowSingleBlocks = true;
        }
        if (mBoard.getLevelNr() == 9999) {
            mArcadeMode = true;
        }
    }

    protected int mLevelWidth;
    protected int mLevelHeight;

    /**
     * Resets per-level counters and dialogs. mHighlightFrameCounter starts at 10 so the first tap
     * is accepted at once. startTime anchors the time bonus, which is based on 80 s minus the
     * elapsed time.
     */
    public void initGame() {
        initSprites();
        mNrTaps = 0;
        mScore = 0;
        mDisplayScore = 0;
        mTimeBonus = 0;
        mSolved = false;
        mTapToFinish = false;
        mBiggestSurface = 0;
        initDialogs();
        mHighlightFrameCounter = NRHIGHLIGHTFRAMES;
        startTime = SystemClock.elapsedRealtime();
        if (mSingleton.getSoundManager().mSoundEnabled) {
            mSM.playMusic(TPSoundManager.SndMusic1);
        }
    }

    /**
     * A dialog whose frame count equals its mNrFrames is idle. The intro's 10000 frames keep it up
     * until a tap or the 700-frame timeout, and level 1 skips it in favour of the tutorial. The
     * level message only gets its 180-frame run when the board has one.
     */
    public void initDialogs() {
        mDialogIntro.mNrFrames = 10000;
        mDialogOutro.mNrFrames = 300;
        mDialogOutro.mFrame = 0;
        mDialogOutro.mActive = false;
        if (!mBoard.getMessage().equals("")) {
            mDialogMessage.setMessage(mBoard.getMessage());
            mDialogMessage.mNrFrames = 180;
            mDialogMessage.mActive = false;
        }
        mDialogBooster.mActive = false;
        mDialogUndo.mActive = false;
        mDialogRestart.mNrFrames = 80;
        mDialogRestart.mFrame = mDialogRestart.mNrFrames;
        mDialogMoreTiles.mNrFrames = 110;
        mDialogMoreTiles.mFrame = mDialogMoreTiles.mNrFrames;
        if (mBoard.getLevelNr() == 1) {
            mDialogIntro.dismiss();
        }
        mDialogRocket.mNrFrames = 200;
        mDialogRocket.mActive = false;
    }

    /**
     * Replaces all 532 sprite slots with inactive ones, so restart, undo and row shifts wipe any
     * effects still flying. Score labels are parked at counter 1000, past their 70 visible frames.
     */
    public void initSprites() {
        for (int i = 0; i < MAX_SPRITES; i++) {
            mSprites[i] = new Sprite(0, 0, 0);
            mSprites[i].mActive = false;
        }
        for (int i = 0; i < scores.length; i++) {
            scores[i] = new Score();
            scores[i].counter = 1000;
        }
    }

    /**
     * Snaps every tile to its grid cell for the current tile size, then recounts tiles from
     * mBoardArray.
     */
    public void initTiles() {
        mBoard.initTileCanvasPositions(mTileWidth, mTileHeight, mBoardX, mBoardY);
        nrTilesLeft = nrTilesLeft();
    }

    /**
     * Despite its name, this rates the finished run and drives outro effects. sd is 1 over par, 2
     * within par, and 3 within par with at least the three-star score. Star bursts fire at outro
     * frames 70, 90 and 106 for ratings up to sd. At frame 120 a best-solution finish flashes and
     * shows a +10000 label; addScore only adds the label, because finishLevel has already added
     * those points.
     */
    private void doSounds() {
        int sd = 0;
        if (mNrTaps <= mBoard.getPar()) {
            if (mScore >= mBoard.getThreeStarScore()) {
                sd = 3;
            } else {
                sd = 2;
            }
        } else {
            sd = 1;
        }
        if (!mArcadeMode) {
            if (mDialogOutro.mFrame == 70) {
                spawnStarCircle((int) (mCanvasWidth * 0.25f), (int) (mCanvasHeight * 0.4f), true);
            }
            if (sd >= 2) {
                if (mDialogOutro.mFrame == 90) {
                    spawnStarCircle((int) (mCanvasWidth * 0.5f), (int) (mCanvasHeight * 0.35f), true);
                }
            }
            if (sd >= 3) {
                if (mDialogOutro.mFrame == 106) {
                    spawnStarCircle((int) (mCanvasWidth * 0.75f), (int) (mCanvasHeight * 0.4f), true);
                }
            }
            if (mNrTaps <= mBoard.getBestSolution()) {
                if (mScore > 0) {
                    if (mDialogOutro.mFrame == 120) {
                        if (mFast) {
                            spawnStarCircle((int) (mCanvasWidth * 0.5f), (int) (mCanvasHeight * 0.25f), true);
                        }
                        mSM.playSound(TPSoundManager.SndDop);
                        addScore(10000, (mCanvasWidth / 2), (int) (mCanvasHeight * 0.15));
                        mBombFlashPaint.setARGB(140, 255, 246, 220);
                        mBombFlashOpacity = 140;
                    }
                }
            }
        }
    }

    /**
     * Draws back to front: background, arcade backdrop, removed-tile sprites, tiles, message
     * panel, flashes, HUD, dialogs, touch ripple, outro, intro or tutorial, score labels, bomb
     * icon and rocket. Any exception is logged and closes the activity instead of ending the loop
     * thread.
     */
    protected void render(Canvas canvas) {
        try {
            mGui.drawBackground(canvas, mConstLagging, mFast, !mArcadeMode);
            mPaintInterface.setARGB(255, 0, 0, 0);
            if (mArcadeMode) {
                if (!mSolved) {
                    // The arcade backdrop fades in at 5 alpha per frame, reaching its cap of 220
                    // at frame 44.
                    mPaintInterface.setARGB(mGui.clamp(mFrameCounter * 5, 0, 220), 20, 20, 20);
                    canvas.drawRoundRect(0, mBoardY, mCanvasWidth, mCanvasHeight, mTileWidth * 0.1f, mTileWidth * 0.1f, mPaintInterface);
                }
            }
            drawSprites(canvas, mSprites);
            drawTiles(canvas);
            if (mDialogMessage != null) {
                drawMessageDialog(canvas);
            }
            // Flash started by rewardUser. It fades by 5 per frame and, for the gift type, draws a
            // fixed region of the booster icon bitmap centered over the board.
            if (mMoreMovesFlashOpacity > 0) {
                mMoreMovesFlashOpacity -= 5;
                mBombFlashPaint.setAlpha(mMoreMovesFlashOpacity);
                canvas.drawRect(0, 0, mCanvasWidth, mCanvasHeight, mBombFlashPaint);
                int s = (int) (mCanvasWidth * 0.4f);
                mLastTapPaint.setAlpha(mMoreMovesFlashOpacity);
                if (mMoreMovesFlashType != FLASHTYPEMOREMOVES) {
                    rectSpriteSrc.set(111, 0, 220, 110);
                    rectSpriteDest.set((mBoardWidth / 2) - s / 2, (mBoardWidth / 2) - s / 2 + mBoardY, (mBoardWidth / 2) + s / 2, (mBoardWidth / 2) + s / 2 + mBoardY);
                    canvas.drawBitmap(mBM.mIconBoosterMoreMovesBitmap, rectSpriteSrc, rectSpriteDest, mLastTapPaint);
                }
                mLastTapPaint.setAlpha(255);
            }
            // Live preview of the time bonus, (80000 ms − elapsed) / 5: after 30 s it is 50000 / 5
            // = 10000. It goes negative after 80 s; only finishLevel clamps it.
            mTimeBonus = (int) ((80 * 1000L - (SystemClock.elapsedRealtime() - startTime)) / 5);
            mGui.drawText(canvas, mLastTapAgo, mSM.mSoundEnabled, !mArcadeMode);
            if (mDialogBooster.mActive) {
                drawBoosterDialog(canvas);
            }
            if (mDialogUndo.mActive) {
                mGui.drawUndoDialog(canvas, mDialogUndo);
            }
            mGui.drawRestartDialog(canvas, mDialogRestart);
            mGui.drawMoreTilesDialog(canvas, mDialogMoreTiles);
            // The touch ripple grows by 0.16 tile per frame while its alpha falls: (20 − age)·25
            // capped at 200, so ages 0 to 12 draw at 200, age 16 at 100 and age 19 at 25.
            if (mLastTapAgo < 20) {
                float touchRadiusMultiplier = (float) mLastTapAgo;
                float radius = touchRadiusMultiplier * mTileWidth * 0.16f;
                int a = (mGui.clamp((20 - mLastTapAgo) * 25, 0, 200));
                mPaintSprites.setAlpha(a);
                rectSpriteSrc.set(0, 0, mBM.mTouchBitmap.getWidth() - 1, mBM.mTouchBitmap.getHeight() - 1);
                rectSpriteDest.set((int) (mLastTapX - radius), (int) (mLastTapY - radius), (int) (mLastTapX + mTileWidth * 0.3f + radius), (int) (mLastTapY + mTileWidth * 0.3f + radius));
                canvas.drawBitmap(mBM.mTouchBitmap, rectSpriteSrc, rectSpriteDest, mPaintSprites);
                mPaintSprites.setAlpha(255);
            }
            // Flash shared by bombs, undo, restart and the best-solution reward. Each caller sets
            // the paint color and starting opacity, and the flash fades by 5 per frame.
            if (mBombFlashOpacity > 0) {
                mBombFlashOpacity -= 5;
                mBombFlashPaint.setAlpha(mBombFlashOpacity);
                canvas.drawRect(0, 0, mCanvasWidth, mCanvasHeight, mBombFlashPaint);
            }
            renderOutroDialog(canvas);
            // On level 1 the tutorial replaces the intro, which is dismissed again every frame.
            if (mBoard.getLevelNr() == 1) {
                mGui.drawTutorialDialog(canvas, mDialogTutorial);
                mDialogIntro.dismiss();
            } else {
                drawIntroDialog(canvas);
            }
            // draw scores
            for (int i = 0; i < scores.length; i++) {
                // Labels are drawn after the dialogs so they stay on top.
                if (scores[i] != null) {
                    if (scores[i].counter < NRDISPLAYSCOREFRAMES) {
                        mGui.renderScore(canvas, scores[i].counter, NRDISPLAYSCOREFRAMES, scores[i].strScore, scores[i].x, scores[i].y);
                    }
                }
            }
            // While in bomb mode the bomb icon sits centered on the board, raised by a tenth of
            // the flash opacity (16 px at 160), so it settles as the flash fades.
            if (mClickMode == CLICKMODE_BOMB) {
                int s = mBM.mBoosterBomb.getWidth();
                canvas.drawBitmap(mBM.mBoosterBomb,
                        (mBoardWidth / 2) - s / 2,
                        (mBoardWidth / 2) - s / 2 + mBoardY - (int) (mBombFlashOpacity * 0.1),
                        mBombFlashPaint);
            }
            if (mDialogRocket.mFrame > 0) {
                mGui.drawRocketDialog(canvas, mDialogRocket, RNG);
            }
        } catch (Exception e) {
            Log.v("doDraw", e.toString());
            Singleton.getInstance().logToServer("CRASH render 593" + e.toString());
            ((MainActivity) getContext()).finish();
        }
    }

    /**
     * Particles and stars are drawn between the outro panel and its stars, so the glow lands on
     * the panel but under the star icons.
     */
    protected void renderOutroDialog(Canvas canvas) {
        mGui.drawOutroDialog(canvas, mDialogOutro, mBoard.getPar(), mTimeBonus, mDialogOutroFlyout);
        drawPrioSprites(canvas, mSprites);
        mGui.drawOutroDialogStars(canvas, mDialogOutro, mBoard.getPar(), 3000, mBoard.getBestSolution()); // draw this last to make it overlay sprites
    }

    // =======    sprite methods  =======
    private void addScore(int scoreamount, int x, int y) {
        // The label shows at (x, y) for 70 frames; mScore is not changed here.
        scores[scoreIndex].x = x;
        scores[scoreIndex].y = y;
        scores[scoreIndex].setScore(scoreamount);
        scores[scoreIndex].counter = 0;
        scoreIndex++;
        if (scoreIndex > scores.length - 1) {
            scoreIndex = 0;
        }
    }

    // =======    dialog methods  =======

    private void drawBoosterDialog(Canvas canvas) {
        // All panel geometry is in multiples of the bomb icon width wb, measured from y = mY +
        // 0.6·wb. onTouch hit-tests the same multiples from mY + 0.4·wb, so rows moved here need
        // matching bounds there. Titles are drawn twice, black and then white 0.02·wb higher, to
        // give a shadow.
        int margin = (int) (mTileWidth * 0.5f);
        mLastTapPaint.setARGB(mDialogBooster.mAlpha, 0, 0, 0);
        canvas.drawRect(0, 0, mCanvasWidth, mCanvasHeight, mLastTapPaint);
        mPaintInterface.setARGB(200, 27, 60, 171);
        canvas.drawRoundRect(
                margin - (int) (mTileWidth * 0.11f),
                mDialogBooster.mY - (int) (mTileWidth * 0.11f),
                mCanvasWidth - margin + (int) (mTileWidth * 0.11f),
                mDialogBooster.mY + mDialogBooster.mHeight + (int) (mTileWidth * 0.11f),
                mCanvasWidth * 0.031f, mCanvasWidth * 0.031f, mPaintInterface);
        mPaintInterface.setARGB(255, 95, 143, 255);
        canvas.drawRoundRect(
                margin, mDialogBooster.mY,
                mCanvasWidth - margin, mDialogBooster.mY + mDialogBooster.mHeight,
                mCanvasWidth * 0.03f, mCanvasWidth * 0.03f, mPaintInterface);
        float wb = mBM.mIconBoosterBombBitmap.getWidth();
        float x = wb * 0.5f;
        float y = 0.6f * wb + mDialogBooster.mY;
        mPaintInterface.setARGB(255, 244, 250, 251);
        canvas.drawRoundRect(
                x * 0.5f + margin,
                y + 1.0f * wb,
                mCanvasWidth - margin - x * 0.5f,
                y + 2.3f * wb, mCanvasWidth * 0.03f, mCanvasWidth * 0.03f, mPaintInterface);
        canvas.drawRoundRect(
                x * 0.5f + margin,
                y + wb * 2.42f,
                mCanvasWidth - margin - x * 0.5f,
                y + wb * 3.72f, mCanvasWidth * 0.03f, mCanvasWidth * 0.03f, mPaintInterface);
        canvas.drawBitmap(mBM.mIconBoosterBombBitmap, x, y + wb * 1.15f, null);
        rectSpriteSrc.set(0, 0, 110, 110);
        rectSpriteDest.set((int) x, (int) (y + wb * 2.57f), (int) (x + mCanvasWidth * 0.14f), (int) (y + wb * 2.57f + mCanvasWidth * 0.14f));
        canvas.drawBitmap(mBM.mIconBoosterMoreMovesBitmap, rectSpriteSrc, rectSpriteDest, null);
        mPaintInterface.setARGB(255, 255, 255, 255);
        mPaintInterface.setTypeface(mSingleton.getTypeface(4));
        mPaintInterface.setAntiAlias(true);
        float textx = x + wb * 1.4f;
        mPaintInterface.setTextAlign(Paint.Align.CENTER);
        mPaintInterface.setTextSize(wb * 0.65f);
        mPaintInterface.setLetterSpacing(-0.04f);
        mPaintInterface.setARGB(255, 0, 0, 0);
        canvas.drawText(mLM.mStrBoosters, mCanvasWidth * 0.5f, y + wb * 0.47f, mPaintInterface);
        mPaintInterface.setARGB(255, 255, 255, 255);
        mPaintInterface.setStyle(Paint.Style.FILL);
        canvas.drawText(mLM.mStrBoosters, mCanvasWidth * 0.5f, y + wb * 0.45f, mPaintInterface);
        mPaintInterface.setTextAlign(Paint.Align.LEFT);
        mPaintInterface.setTextSize(wb * 0.36f);
        mPaintInterface.setTypeface(mSingleton.getTypeface(2));
        mPaintInterface.setARGB(255, 30, 30, 30);
        canvas.drawText("SKIP LEVEL", textx, y + wb * 1.6f, mPaintInterface);
        canvas.drawText("MORE MOVES", textx, y + wb * 3.0f, mPaintInterface);
        mPaintInterface.setTextSize(wb * 0.25f);
        String bombtext = "x" + mSingleton.getUser().getNrBoosterBomb();
        canvas.drawText(bombtext, x + wb * 0.9f, y + wb * 1.78f, mPaintInterface);
        String moremovestext = "x" + mSingleton.getUser().getNrBoosterMoreMoves();
        canvas.drawText(moremovestext, x + wb * 0.9f, y + wb * 3.2f, mPaintInterface);
        mPaintInterface.setTextSize(wb * 0.25f);
        mPaintInterface.setTypeface(mSingleton.getTypeface(2));
        canvas.drawText("Skip the level with a bomb.", textx, y + wb * 2.f, mPaintInterface);
        canvas.drawText("Get 3 more moves to solve the level.", textx, y + wb * 3.4f, mPaintInterface);
        // The video button appears only when a rewarded video is loaded; otherwise a loading text
        // holds its place.
        if (mRewardVideoLoaded) {
            canvas.drawBitmap(mBM.mBoosterVideoBitmap, (mCanvasWidth / 2 - (mBM.mBoosterVideoBitmap.getWidth() / 2)), y + wb * 4f, null);
        } else {
            mPaintInterface.setTextAlign(Paint.Align.CENTER);
            mPaintInterface.setARGB(255, 255, 255, 255);
            canvas.drawText(mLM.mStrLoading, (mCanvasWidth / 2), y + wb * 4.5f, mPaintInterface);
        }
    }

    /**
     * While the intro runs, the screen shade falls from 255 alpha by 4 per frame after frame 10,
     * down to a floor of 140 at frame 39. The text fades in at 18 alpha per frame and is fully
     * opaque by frame 25. Everything is offset by dialogAddY, so the panel slides up as that
     * offset decays.
     */
    private void drawIntroDialog(Canvas canvas) {
        float x = mCanvasWidth * 0.025f;
        if (mDialogIntro.mFrame < mDialogIntro.mNrFrames) {
            int shadeValue = mGui.clamp(255 - ((mFrameCounter - 10) * 4), 140, 255);
            if (shadeValue > 0) {
                mPaintInterface.setARGB(shadeValue, 0, 0, 0);
                canvas.drawRect(0, 0, mCanvasWidth, mCanvasHeight, mPaintInterface);
            }
            int a = mGui.clamp((mFrameCounter - 10) * 18, 0, 255);
            mPaintInterface.setAlpha(a);
            mPaintInterface.setARGB(a, 20, 20, 20);
            mPaintInterface.setAntiAlias(true);
            mPaintInterface.setTextAlign(Paint.Align.CENTER);
            float textx = mDialogIntro.mWidth / 2;
            float texty = mDialogIntro.mY + mDialogIntro.mHeight * 0.48f + dialogAddY;
            canvas.drawBitmap(mBM.mDialogBgBitmap, x, mDialogIntro.mY + dialogAddY, mPaintInterface);
            mPaintInterface.setTypeface(mSingleton.getTypeface(2));
            mPaintInterface.setTextSize(mCanvasWidth * 0.045f);
            mPaintInterface.setTypeface(mSingleton.getTypeface(4));
            mPaintInterface.setLetterSpacing(-0.04f);
            float ts = mCanvasWidth * 0.1f;
            // Names longer than 13 characters drop from 10% to 8% of the width.
            if (mBoard.getLevelName().length() > 13) {
                ts = mCanvasWidth * 0.08f;
            }
            mPaintInterface.setTextSize(ts);
            float y = mDialogIntro.mY + mDialogIntro.mHeight * 0.3f + dialogAddY;
            canvas.drawText(mBoard.getLevelName(), textx, y, mPaintInterface);
            mPaintInterface.setStrokeWidth(2);
            mPaintInterface.setARGB(a, 50, 50, 50);
            float messageTextSize = mCanvasWidth * 0.055f;
            if (mBoard.getLoadMessage().length() > 33) {
                messageTextSize = mCanvasWidth * 0.053f;
            }
            mPaintInterface.setTextSize(messageTextSize);
            mPaintInterface.setTypeface(mSingleton.getTypeface(2));
            mPaintInterface.setLetterSpacing(-0.03f);
            if (mBoard.hasLoadMessage()) {
                // Load messages over 23 characters break at the first space at or after index 22,
                // and the second line keeps that leading space. A space at index 25 gives a first
                // line of 25 characters. With no such space, the message stays on one line.
                if (mBoard.getLoadMessage().length() > 23) {
                    int n = mBoard.getLoadMessage().indexOf(" ", 22);
                    if (n > 0) {
                        msg1 = mBoard.getLoadMessage().substring(0, n);
                        msg2 = mBoard.getLoadMessage().substring(n);
                        canvas.drawText(msg1, textx, texty, mPaintInterface);
                        canvas.drawText(msg2, textx, texty + messageTextSize * 1.3f, mPaintInterface);
                    } else {
                        canvas.drawText(mBoard.getLoadMessage(), textx, texty, mPaintInterface);
                    }
                } else {
                    canvas.drawText(mBoard.getLoadMessage(), textx, texty, mPaintInterface);
                }
            } else {
                // Without a load message, the intro shows the localized par instruction on two
                // lines.
                float ts2 = mCanvasWidth * 0.056f;
                mPaintInterface.setTextSize(ts2);
                canvas.drawText(mLM.getStrSolveThisLevel1(mBoard.getPar()), textx, texty, mPaintInterface);
                canvas.drawText(mLM.mStrSolveThisLevel2, textx, texty + ts2 * 1.25f, mPaintInterface);
            }
            mPaintInterface.setLetterSpacing(0f);
            // Levels that allow single tiles show a marker icon. It blinks (frames 9–15 of every
            // 16) until frame 56, then stays on.
            if (allowSingleBlocks) {
                if (mFrameCounter % 16 > 8 || mFrameCounter > 56) {
                    x = mDialogIntro.mWidth * 0.82f;
                    y = mDialogIntro.mY + mDialogIntro.mHeight * 0.415f + dialogAddY;
                    rectSpriteSrc.set(0, 110, 110, 220);
                    rectSpriteDest.set((int) x, (int) y, (int) (x + mBoardWidth * 0.13), (int) (y + mBoardWidth * 0.13f));
                    canvas.drawBitmap(mBM.mIconBoosterMoreMovesBitmap, rectSpriteSrc, rectSpriteDest, mPaintInterface);
                }
            }
        }
        mPaintInterface.setAlpha(255);
    }

    /**
     * Scratch strings shared by the intro and message panels; their contents matter only during
     * one draw call.
     */
    private String msg1, msg2;

    /**
     * With 180 frames, the panel rises with overshoot over the first 10% (frames 0–17), holds at
     * full height for frames 18–170, and sinks from frame 171. Nothing is drawn once its frame
     * reaches mNrFrames. Messages over 31 characters break at the first space from index 30.
     */
    private void drawMessageDialog(Canvas canvas) {
        if (mDialogMessage.mActive) {
            if (mDialogMessage.mFrame < mDialogMessage.mNrFrames) {
                float f = 0f;
                float dialogPos = 0f;
                f = (float) mDialogMessage.mFrame / (float) mDialogMessage.mNrFrames;
                if (f >= 0f && f < 0.1) {
                    dialogPos = mDialogMessage.mHeight * mOvershootInterpolator.getInterpolation(f * 10f);
                }
                if (f >= 0.1 && f < 0.95) {
                    dialogPos = mDialogMessage.mHeight;
                }
                if (f >= 0.95) {
                    dialogPos = mDialogMessage.mHeight * (1f - mOvershootInterpolator.getInterpolation((f - 0.95f) * 10f));
                }
                mDialogMessage.mY = mBoardY + mBoardHeight;
                mPaintDialog.setARGB(200, 0, 0, 0);
                canvas.drawRoundRect(mBoardX, mDialogMessage.mY - dialogPos, mCanvasWidth, mCanvasHeight,
                        mCanvasWidth * 0.01f, mCanvasWidth * 0.01f, mPaintDialog);
                float b2 = mDialogMessage.mHeight * 0.22f;
                mPaintInterface.setARGB(255, 255, 255, 255);
                mPaintInterface.setTextSize(b2);
                mPaintInterface.setTypeface(mTfEd);
                mPaintInterface.setAntiAlias(true);
                mPaintInterface.setTextAlign(Paint.Align.CENTER);
                // Text is centered in the span from two icon widths to the board's right edge,
                // leaving room for the hint icon drawn at x = iw.
                int iw = mBM.mIconHintBitmap.getWidth();
                int bw = mBoardWidth - iw*2;
                float textx = bw/2 + iw * 2;
                float texty = mDialogMessage.mY - dialogPos + mDialogMessage.mHeight * 0.6f;
                if (mDialogMessage.mMessage.length() > 31) {
                    int n = mDialogMessage.mMessage.indexOf(" ", 30);
                    if (n > 0) {
                        msg1 = mDialogMessage.mMessage.substring(0, n);
                        msg2 = mDialogMessage.mMessage.substring(n);
                        canvas.drawText(msg1, textx, texty - b2 * 0.6f, mPaintInterface);
                        canvas.drawText(msg2, textx, texty + b2 * 0.6f, mPaintInterface);
                    } else
                        canvas.drawText(mDialogMessage.mMessage, textx, texty, mPaintInterface);
                } else
                    canvas.drawText(mDialogMessage.mMessage, textx, texty, mPaintInterface);
                canvas.drawBitmap(mBM.mIconHintBitmap, iw, mDialogMessage.mY - dialogPos + mDialogMessage.mHeight * 0.3f, null);
            }
        }
    }

    private int tileAnimationCounter;

    /**
     * Draws columns left to right and rows bottom to top, so higher tiles, and the shadow drawn
     * above a stack's top tile, overlap the ones below. While the restart dialog is past its first
     * third, the board is pushed down by 2W − (W/26)·frame. With W = 1080 that is 1053 at frame
     * 27, clamping to 0 from frame 53.
     */
    private void drawTiles(Canvas canvas) {
        int yOffsetByRestartDialog = 0;
        if (mDialogRestart.mFrame > mDialogRestart.mNrFrames / 3) {
            if (mDialogRestart.isActive()) {
                yOffsetByRestartDialog = mBoardWidth - (mBoardWidth / (mDialogRestart.mNrFrames / 3)) * mDialogRestart.mFrame + mBoardWidth;
                if (yOffsetByRestartDialog < 0) {
                    yOffsetByRestartDialog = 0;
                }
            }
        }
        // Arcade levels skip the slide-in.
        if (mBoard.getLevelNr() == 9999) {
            boardYanimationMargin = 0;
        }
        for (int x = 0; x < mBoard.getWidth(); x++) {
            for (int y = mBoard.getHeight() - 1; y >= 0; y--) {
                Tile tile = mBoard.getTileAt(x, y);
                if (tile != null) {
                    // Bounce height from mJiggle: |sin(0.2·j)·(10 − j)·0.11·tile height|, which is
                    // 0 at j = 10.
                    int tileJiggleY = Math.abs((int) (Math.sin(tile.mJiggle * 0.2f) * (10 - tile.mJiggle) * mTileHeight * 0.11f));
                    int screenx = mBoardMargin + tile.getCanvasPositionX();
                    int screeny = (int) (tile.getCanvasPositionY() - tileJiggleY + (yOffsetByRestartDialog + boardYanimationMargin));
                    if (mBoard.getLevelNr() != 9999) {
                        // A tile whose cell above is empty is the top of its stack and gets a
                        // shadow just above it. Glass (59) and arcade tiles get none.
                        if (y != 0) {
                            if (mBoard.getTileAt(x, y - 1) == null) {
                                // no shadow under glass tiles
                                if (tile.getType() != TILEGLASS) {
                                    canvas.drawBitmap(mBM.mShadowBitmap, screenx, screeny - mTileHeight * 0.2f, mPaintSprites);
                                }
                            }
                        }
                    }
                    mGui.drawTile(canvas, tile.getType(), screenx, screeny, mSpriteAnimationCounter, mColorBlockColor, mColorBlockAnimationCounter, mTileWidth, mTileHeight, mPaintSprites);
                    // Shimmer phase: b = x + y + 160 − 2c, then doubled minus 60 and folded above
                    // 32, and alpha = clamp(b, 0, 64)·7, capped at 128 for type 8. At cell (0,0),
                    // c = 60 gives 20 and alpha 140, while c = 55 gives 40, folded to 24, alpha
                    // 168. The band therefore sweeps diagonally as c rises.
                    if (mHintPixelCounter > 50
                            && mHintPixelCounter < 100) {
                        // Guards against the empty array built before setLevelBoard.
                        if (mHintPixels.length > 0) {
                            if (mHintPixels[x][y]) {
                                int b = y - 2 * mHintPixelCounter + 160 + x;
                                b = (b * 2) - 60;
                                if (b > 32) {
                                    b = 64 - b;
                                }
                                int a = mGui.clamp(b, 0, 64) * 7;
                                int aHint = tile.getType() == TILEBLACK ? 128 : 255;
                                a = mGui.clamp(a, 0, aHint);
                                if (a > 0) {
                                    mPaintSprites.setAlpha(a);
                                    canvas.drawBitmap(mBM.mTileLightwhiteBitmap, screenx, screeny, mPaintSprites);
                                    mPaintSprites.setAlpha(255);
                                }
                            }
                        }
                    }
                    // bonus (54) and booster (56) tiles emit particles while falling
                    if (tile.mType == TILEBONUS ||
                            tile.mType == TILEBOOSTER) {
                        // Falling bonus and booster tiles leave a particle trail every frame while
                        // their vertical speed is positive.
                        if (tile.mVY > 0) {
                            spawnSprite(
                                    SPRITEPARTICLE,
                                    Sprite.TYPE_SLOW,
                                    (int) (tile.mCanvasX + ((RNG.nextInt(mTileWidth) - 3) / 2)),
                                    (int) (tile.mCanvasY + ((RNG.nextInt(mTileWidth) - 3) / 2)),
                                    0.05f * ((float) (RNG.nextInt(12) - 5) * mTileWidth),
                                    -RNG.nextInt(8) / 10f,
                                    0,
                                    -(RNG.nextInt(8) / 25f),
                                    0, 0, 0, RNG.nextInt(30) + 10);
                        }
                    }
                }
            }
        }
    }

    /**
     * Fixed pool; initSprites creates the slots, and they are reused through their mActive flag.
     */
    protected Sprite mSprites[] = new Sprite[MAX_SPRITES];

    /**
     * Removed tiles are drawn with the bitmap of their type code, inset on each side by 100 −
     * clamp((mQueue + 8)·6, 0, 100) percent of the reference bitmap's size. A queue of 9 or more
     * gives no inset, 6 gives 16 and 0 gives 52, so the piece shrinks as mQueue falls. Bricks,
     * queued glass and shards draw unscaled, and codes not listed draw nothing here.
     */
    private void drawSprites(Canvas canvas, Sprite[] mSprite) {
        for (int i = 0; i < MAX_SPRITES; i++) {
            if (mSprite[i] != null) {
                if (mSprite[i].mActive) {
                    screenX = mSprite[i].getX();
                    screenY = mSprite[i].getY();
                    int s = mSprite[i].mSprite;
                    float spriteSize = 100 - mGui.clampF((mSprite[i].mQueue + 8) * 6, 0, 100);
                    // Every type uses the dark-blue tile bitmap's size for its source rectangle
                    // and aspect, so all tile bitmaps are drawn as if they share that size.
                    float aspectRatio = (float) mBM.mTileDarkblueBitmap.getHeight() / (float) mBM.mTileDarkblueBitmap.getWidth();
                    float ax = ((float) mBM.mTileDarkblueBitmap.getWidth() / 100f) * spriteSize;
                    float ay = ((float) mBM.mTileDarkblueBitmap.getHeight() / 100f) * spriteSize;
                    rectSpriteDest.set(screenX + (int) ax + 0,
                            screenY + (int) ay + 0,
                            screenX + mTileWidth - (int) ax + 0,
                            (int) (screenY + mTileWidth * aspectRatio - (int) ay) + 0);
                    rectSpriteSrc.set(0, 0, mBM.mTileDarkblueBitmap.getWidth() - 1, mBM.mTileDarkblueBitmap.getHeight() - 1);
                    if (mSprite[i].mSprite == TILEDARKBLUE) {
                        canvas.drawBitmap(mBM.mTileDarkblueBitmap, rectSpriteSrc, rectSpriteDest, mPaintSprites);
                    } else if (mSprite[i].mSprite == TILEBLUE) {
                        canvas.drawBitmap(mBM.mTileBlueBitmap, rectSpriteSrc, rectSpriteDest, mPaintSprites);
                    } else if (mSprite[i].mSprite == TILEGREEN) {
                        canvas.drawBitmap(mBM.mTileGreenBitmap, rectSpriteSrc, rectSpriteDest, mPaintSprites);
                    } else if (mSprite[i].mSprite == TILECYAN) {
                        canvas.drawBitmap(mBM.mTileCyanBitmap, rectSpriteSrc, rectSpriteDest, mPaintSprites);
                    } else if (mSprite[i].mSprite == TILERED) {
                        canvas.drawBitmap(mBM.mTileRedBitmap, rectSpriteSrc, rectSpriteDest, mPaintSprites);
                    } else if (mSprite[i].mSprite == TILEPINK) {
                        canvas.drawBitmap(mBM.mTilePinkBitmap, rectSpriteSrc, rectSpriteDest, mPaintSprites);
                    } else if (mSprite[i].mSprite == TILEYELLOW) {
                        canvas.drawBitmap(mBM.mTileYellowBitmap, rectSpriteSrc, rectSpriteDest, mPaintSprites);
                    } else if (mSprite[i].mSprite == TILEWHITE) {
                        canvas.drawBitmap(mBM.mTileWhiteBitmap, rectSpriteSrc, rectSpriteDest, mPaintSprites);
                    } else if (mSprite[i].mSprite == TILELIGHTWHITE) {
                        canvas.drawBitmap(mBM.mTileLightwhiteBitmap, rectSpriteSrc, rectSpriteDest, mPaintSprites);
                    } else if (mSprite[i].mSprite == TILEBROWN) {
                        canvas.drawBitmap(mBM.mTileBrownBitmap, rectSpriteSrc, rectSpriteDest, mPaintSprites);
                    } else if (mSprite[i].mSprite == TILEBLACK) {
                        canvas.drawBitmap(mBM.mTileBlackBitmap, rectSpriteSrc, rectSpriteDest, mPaintSprites);
                    } else if (mSprite[i].mSprite == TILEORANGE) {
                        canvas.drawBitmap(mBM.mTileOrangeBitmap, rectSpriteSrc, rectSpriteDest, mPaintSprites);
                    } else if (mSprite[i].mSprite == TILELIGHTPINK) {
                        canvas.drawBitmap(mBM.mTileLightPinkBitmap, rectSpriteSrc, rectSpriteDest, mPaintSprites);
                    } else if (mSprite[i].mSprite == TILEDARKGREY) {
                        canvas.drawBitmap(mBM.mTileDarkGreyBitmap, rectSpriteSrc, rectSpriteDest, mPaintSprites);
                    } else if (mSprite[i].mSprite == TILEDARKGREEN) {
                        canvas.drawBitmap(mBM.mTileDarkGreenBitmap, rectSpriteSrc, rectSpriteDest, mPaintSprites);
                    } else if (mSprite[i].mSprite == TILEDARKRED) {
                        canvas.drawBitmap(mBM.mTileDarkRedBitmap, rectSpriteSrc, rectSpriteDest, mPaintSprites);
                    } else if (mSprite[i].mSprite == TILESKIN) {
                        canvas.drawBitmap(mBM.mTileSkinBitmap, rectSpriteSrc, rectSpriteDest, mPaintSprites);
                    } else if (mSprite[i].mSprite == TILEPURPLE) {
                        canvas.drawBitmap(mBM.mTilePurpleBitmap, rectSpriteSrc, rectSpriteDest, mPaintSprites);
                    } else if (mSprite[i].mSprite == TILEHOR) {
                        canvas.drawBitmap(mBM.mTileHorBitmap, rectSpriteSrc, rectSpriteDest, mPaintSprites);
                    } else if (mSprite[i].mSprite == TILEVER) {
                        canvas.drawBitmap(mBM.mTileVerBitmap, rectSpriteSrc, rectSpriteDest, mPaintSprites);
                    } else if (mSprite[i].mSprite == TILEHORVER) {
                        canvas.drawBitmap(mBM.mTileHorVerBitmap, rectSpriteSrc, rectSpriteDest, mPaintSprites);
                    } else if (mSprite[i].mSprite == TILEBOMB) {
                        canvas.drawBitmap(mBM.mTileBombBitmap, rectSpriteSrc, rectSpriteDest, mPaintSprites);
                    } else if (mSprite[i].mSprite == TILEBRICK) {
                        canvas.drawBitmap(mBM.mTileBrick, screenX, screenY, mPaintSprites);
                    } else if (s == 21) {
                        canvas.drawBitmap(mBM.mTileStyleRed, rectSpriteSrc, rectSpriteDest, mPaintSprites);
                    } else if (s == 24) {
                        canvas.drawBitmap(mBM.mTileStyleGrey, rectSpriteSrc, rectSpriteDest, mPaintSprites);
                    } else if (s == 25) {
                        canvas.drawBitmap(mBM.mTileStyleGreen, rectSpriteSrc, rectSpriteDest, mPaintSprites);
                    } else if (s == 26) {
                        canvas.drawBitmap(mBM.mTileStyleBlue, rectSpriteSrc, rectSpriteDest, mPaintSprites);
                    } else if (s == 10) {
                        canvas.drawBitmap(mBM.mTileStylePurple, rectSpriteSrc, rectSpriteDest, mPaintSprites);
                    } else if (s == 11) {
                        canvas.drawBitmap(mBM.mTileStyleOrange, rectSpriteSrc, rectSpriteDest, mPaintSprites);
                    } else if (s == 12) {
                        canvas.drawBitmap(mBM.mTileStyleCyan, rectSpriteSrc, rectSpriteDest, mPaintSprites);
                    } else if (s == 22) {
                        canvas.drawBitmap(mBM.mTileStyleYellow, rectSpriteSrc, rectSpriteDest, mPaintSprites);
                    } else if (s == 72) {
                        canvas.drawBitmap(mBM.mTileBgGreen, rectSpriteSrc, rectSpriteDest, mPaintSprites);
                    } else if (s == 71) {
                        canvas.drawBitmap(mBM.mTileBgBlue, rectSpriteSrc, rectSpriteDest, mPaintSprites);
                    } else if (s == 74) {
                        canvas.drawBitmap(mBM.mTileBgRed, rectSpriteSrc, rectSpriteDest, mPaintSprites);
                    } else if (s == 75) {
                        canvas.drawBitmap(mBM.mTileBgPink, rectSpriteSrc, rectSpriteDest, mPaintSprites);
                    } else if (s == 84) {
                        canvas.drawBitmap(mBM.mTileBgYellow, rectSpriteSrc, rectSpriteDest, mPaintSprites);
                    } else if (s == 85) {
                        canvas.drawBitmap(mBM.mTileHotPink, rectSpriteSrc, rectSpriteDest, mPaintSprites);
                    } else if (s == 81) {
                        canvas.drawBitmap(mBM.mTileHotBlue, rectSpriteSrc, rectSpriteDest, mPaintSprites);
                    } else if (s == 86) {
                        canvas.drawBitmap(mBM.mTilePalePurple, rectSpriteSrc, rectSpriteDest, mPaintSprites);
                    } else if (s == 82) {
                        canvas.drawBitmap(mBM.mTilePaleGreen, rectSpriteSrc, rectSpriteDest, mPaintSprites);
                    } else if (s == 90) {
                        canvas.drawBitmap(mBM.mTilePaleDarkGreen, rectSpriteSrc, rectSpriteDest, mPaintSprites);
                    } else if (s == 83) {
                        canvas.drawBitmap(mBM.mTileSteel, rectSpriteSrc, rectSpriteDest, mPaintSprites);
                    } else if (s == 87) {
                        canvas.drawBitmap(mBM.mTileChocolate, rectSpriteSrc, rectSpriteDest, mPaintSprites);
                    } else if (s == 88) {
                        canvas.drawBitmap(mBM.mTileSand, rectSpriteSrc, rectSpriteDest, mPaintSprites);
                    } else if (s == 89) {
                        canvas.drawBitmap(mBM.mTileJungle, rectSpriteSrc, rectSpriteDest, mPaintSprites);
                    } else if (s == 92) {
                        canvas.drawBitmap(mBM.mTileLime, rectSpriteSrc, rectSpriteDest, mPaintSprites);
                    } else if (s == 59 && mSprite[i].mQueue > 0) {
                        canvas.drawBitmap(mBM.mTileGlass, screenX, screenY, mPaintSprites);
                    } else if (s == 58) {
                        canvas.drawBitmap(mBM.mTileShiftRightBitmap, rectSpriteSrc, rectSpriteDest, mPaintSprites);
                    } else if (s == 40) {
                        canvas.drawBitmap(mBM.mTileStripeBitmap, rectSpriteSrc, rectSpriteDest, mPaintSprites);
                    } else if (s == 41) {
                        canvas.drawBitmap(mBM.mTileGooBitmap, rectSpriteSrc, rectSpriteDest, mPaintSprites);
                    } else if (s == 42) {
                        canvas.drawBitmap(mBM.mTilePGooBitmap, rectSpriteSrc, rectSpriteDest, mPaintSprites);
                    } else if (s == 43) {
                        canvas.drawBitmap(mBM.mTileFireBitmap, rectSpriteSrc, rectSpriteDest, mPaintSprites);
                    } else if (s == 45) {
                        canvas.drawBitmap(mBM.mTileWaterBitmap, rectSpriteSrc, rectSpriteDest, mPaintSprites);
                    } else if (s == 93) {
                        canvas.drawBitmap(mBM.mTileArcade1Bitmap, rectSpriteSrc, rectSpriteDest, mPaintSprites);
                    } else if (s == 94) {
                        canvas.drawBitmap(mBM.mTileArcade2Bitmap, rectSpriteSrc, rectSpriteDest, mPaintSprites);
                    } else if (s == 95) {
                        canvas.drawBitmap(mBM.mTileArcade3Bitmap, rectSpriteSrc, rectSpriteDest, mPaintSprites);
                    } else if (s == 96) {
                        canvas.drawBitmap(mBM.mTileArcade4Bitmap, rectSpriteSrc, rectSpriteDest, mPaintSprites);
                    } else if (mSprite[i].mSprite == SPRITESHARD && mSprite[i].mQueue == 0) {
						// Shards spin one degree per frame about their center, each slot offset by
						// 50 degrees so they do not turn in unison.
						matrix.reset();
						matrix.postTranslate(-mBM.mShardBitmap.getWidth() / 2, -mBM.mShardBitmap.getHeight() / 2);
						matrix.postRotate(0 - (mFrameCounter + i * 50) % 360);
						matrix.postTranslate(screenX, screenY);
						canvas.drawBitmap(mBM.mShardBitmap, matrix, mPaintSprites);
					}
                }
            }
        }
    }

    /**
     * Effect sprites drawn with additive blending. Particles use radius 0.9 tile·(55 − life)/55.
     * Large stars stay fully opaque while mLifeTime ≤ 78; small ones stay opaque while it is ≤ 15
     * and fade to 100 alpha at 40. Bonus and booster pops swell with overshoot over 15 life units
     * and fade from 255 at life 17 to 0 at 30. The blend mode is cleared at the end because
     * mPaintSprites is shared with all other drawing.
     */
    public void drawPrioSprites(Canvas canvas, Sprite[] mSprite) {
        mPaintSprites.setXfermode(mPdMode);
        for (int i = 0; i < MAX_SPRITES; i++) {
            if (mSprite[i] != null) {
                int x = mSprite[i].getX();
                int y = mSprite[i].getY();
                if (mSprite[i].mSprite == SPRITEPARTICLE) {
                    if (mSprite[i].mQueue == 0) {
                        float radius = mTileWidth * 0.9f * ((float) (55 - mSprite[i].mLifeTime) / 55);
                        rectSpriteSrc.set(0, 0, mBM.mParticleBitmap.getWidth() - 1, mBM.mParticleBitmap.getHeight() - 1);
                        rectSpriteDest.set((int) (x - radius), (int) (y - radius), (int) (x + mTileWidth * 0.3f + radius), (int) (y + mTileWidth * 0.3f + radius));
                        canvas.drawBitmap(mBM.mParticleBitmap, rectSpriteSrc, rectSpriteDest, mPaintSprites);
                    }
                } else if (mSprite[i].mSprite == SPRITESTAR1_1) {
                    if (mSprite[i].mQueue == 0) {
                        rectSpriteSrc.set(0, 0, mBM.mSpriteStar2Bitmap.getWidth() - 1, mBM.mSpriteStar2Bitmap.getHeight() - 1);
                        float radius = mTileWidth * 0.5f * ((float) (40 - mSprite[i].mLifeTime) / 40);
                        int a = mGui.clamp((40 - mSprite[i].mLifeTime) * 255 / 40 + 500, 0, 255);
                        mPaintSprites.setAlpha(a);
                        if ((mTileWidth - radius) > 0) {
                            rectSpriteDest.set((int) (x - radius), (int) (y - radius), (int) (x + mTileWidth + radius), (int) (y + mTileWidth + radius));
                            canvas.drawBitmap(mBM.mSpriteStar2Bitmap, rectSpriteSrc, rectSpriteDest, mPaintSprites);
                        }
                        mPaintSprites.setAlpha(255);
                    }
                } else if (mSprite[i].mSprite == SPRITESTAR1_SMALL) {
                    if (mSprite[i].mQueue == 0) {
                        // Small stars lose 10% of their speed and gravity each drawn frame, so a
                        // burst spreads out and then stalls.
                        mSprite[i].mVY *= 0.9f;
                        mSprite[i].mDVY *= 0.9f;
                        mSprite[i].mVX *= 0.9f;
                        rectSpriteSrc.set(0, 0, mBM.mSpriteStar2Bitmap.getWidth() - 1, mBM.mSpriteStar2Bitmap.getHeight() - 1);
                        float radius = mTileWidth * 0.5f * ((float) (40 - mSprite[i].mLifeTime) / 40);
                        int a = mGui.clamp((40 - mSprite[i].mLifeTime) * 255 / 40 + 100, 0, 255);
                        mPaintSprites.setAlpha(a);
                        if ((mTileWidth - radius) > 0) {
                            rectSpriteDest.set((int) (x - radius), (int) (y - radius), (int) (x + mTileWidth * 0.5f + radius), (int) (y + mTileWidth * 0.5f + radius));
                            canvas.drawBitmap(mBM.mSpriteStar2Bitmap, rectSpriteSrc, rectSpriteDest, mPaintSprites);
                        }
                        mPaintSprites.setAlpha(255);
                    }
                } else if (mSprite[i].mSprite == TILEBOOSTER) {
                    rectSpriteSrc.set(0, 0, mBM.mTileBooster.getWidth() - 1, mBM.mTileBooster.getHeight() - 1);
                    float f = (float) mSprite[i].mLifeTime / 15f;
                    if (f > 1) {
                        f = 1;
                    }
                    // plus grows to 0.8 tile by f = 1; the vertical growth is 1.23 times the
                    // horizontal.
                    float plus = mTileWidth * mOi.getInterpolation(f) * 0.8f;
                    rectSpriteDest.set((int) (x - plus), (int) (y - plus * 1.23f),
                            (int) (x + mTileWidth + plus), (int) (y + mTileWidth * 1.23f + plus * 1.23f));
                    int a = (30 - mSprite[i].mLifeTime) * 20;
                    if (a > 255) {
                        a = 255;
                    }
                    if (a < 0) {
                        a = 0;
                    }
                    mPaintSprites.setAlpha(a);
                    canvas.drawBitmap(mBM.mTileBooster, rectSpriteSrc, rectSpriteDest, mPaintSprites);
                    mPaintSprites.setAlpha(255);
                } else if (mSprite[i].mSprite == TILEBONUS) {
                    rectSpriteSrc.set(0, 0, mBM.mTileBonus[1].getWidth() - 1, mBM.mTileBonus[1].getHeight() - 1);
                    float f = (float) mSprite[i].mLifeTime / 15f;
                    if (f > 1) {
                        f = 1;
                    }
                    float plus = mTileWidth * mOi.getInterpolation(f) * 0.8f;
                    rectSpriteDest.set((int) (x - plus), (int) (y - plus * 1.23f),
                            (int) (x + mTileWidth + plus), (int) (y + mTileWidth * 1.23f + plus * 1.23f));
                    int a = (30 - mSprite[i].mLifeTime) * 20;
                    if (a > 255) {
                        a = 255;
                    }
                    if (a < 0) {
                        a = 0;
                    }
                    mPaintSprites.setAlpha(a);
                    canvas.drawBitmap(mBM.mTileBonus[1], rectSpriteSrc, rectSpriteDest, mPaintSprites);
                    mPaintSprites.setAlpha(255);
                }
            }
        }
        mPaintSprites.setXfermode(null);
    }

    /**
     * Moves every active sprite one step. An exception is logged and ends the pass, so later slots
     * skip that frame.
     */
    public void updateSprites() {
        try {
            for (int i = 0; i < MAX_SPRITES; i++) {
                if (mSprites[i] != null) {
                    if (mSprites[i].isActive()) {
                        mSprites[i].update();
                    }
                }
            }
        } catch (Exception e) {
            mSingleton.logToServer("CRASH: updateSprites " + e.toString());
        }
    }

    /**
     * First-fit allocation: the lowest inactive slot is overwritten with all the given motion
     * values and reactivated. It returns false when every slot is busy; the callers here ignore
     * the result, so effects just go missing under load.
     */
    public Boolean spawnSprite(int spriteId, int type, int x, int y, float vx, float vy, float dvx, float dvy, int targetX, int targetY, int queue, int lifeTime) {
        for (int i = 0; i < MAX_SPRITES; i++) {
            if (mSprites[i] != null) {
                if (mSprites[i].mActive == false) {
                    mSprites[i].mX = x;
                    mSprites[i].mY = y;
                    mSprites[i].mSprite = spriteId;
                    mSprites[i].mVX = vx;
                    mSprites[i].mVY = vy;
                    mSprites[i].mDVX = dvx;
                    mSprites[i].mDVY = dvy;
                    mSprites[i].mQueue = queue;
                    mSprites[i].mTargetX = targetX;
                    mSprites[i].mTargetY = targetY;
                    mSprites[i].mActive = true;
                    mSprites[i].mLifeTime = lifeTime;
                    mSprites[i].setType(type);
                    mSprites[i].setCanvasHeight(mCanvasHeight);
                    return true;
                }
            }
        }
        return false;
    }

    // === touch actions ===

    public void onTouch(int x, int y) {
        // Every tap advances the tutorial and sets the hint clock to -120, holding back the next
        // shimmer for 171 frames. Taps are consumed in priority order: closing a solved level, the
        // intro, the restart dialog, the more-tiles prompt, and the message panel in normal click
        // mode. After those come the top bar, the booster and undo panels, the board and finally
        // the bottom bar.
        mDialogTutorial.mStatus++;
        mHintPixelCounter = -120;
        if (mTapToFinish) {
            // A tap starts the flyout; update() alone counts it on to 20.
            if (mDialogOutroFlyout == 0)
                mDialogOutroFlyout++;
        } else {
            if (mDialogIntro.isActive()) {
                mDialogIntro.dismiss();
                initTiles();
                if (mBoard.hasMessage()) {
                    mDialogMessage.setMessage(mBoard.getMessage());
                }
            } else {
                if (mDialogRestart.isActive()) {
                    // A tap during the restart dialog's first third restarts at once; either way
                    // the dialog is dismissed.
                    if (mDialogRestart.mFrame < mDialogRestart.mNrFrames / 3) {
                        restartLevel();
                    }
                    mDialogRestart.dismiss();
                } else {
                    if (mDialogMoreTiles.isActive()) {
                        mDialogMoreTiles.dismiss();
                    } else {
                        if (mDialogMessage.isActive() && mClickMode == CLICKMODE_NORMAL) {
                            mDialogMessage.dismiss();
                        } else {
                            // Board coordinates come from integer division by the tile size.
                            // stretch is integer division too: with a 6% margin, 1080 / 952 is 1,
                            // so xb is unchanged.
                            int xb = x - mBoardMargin;
                            float stretch = mCanvasWidth / (mCanvasWidth - mBoardMargin * 2);
                            xb /= mTileWidth;
                            xb *= stretch;
                            int yb = (y - mBoardY) / mTileHeight;
                            // Top bar: the left quarter toggles sound and stops the music when
                            // muting. Elsewhere each tap counts toward replaying the hint, and the
                            // right 15% also toggles the frame-rate display. Handling then
                            // continues below rather than returning.
                            if (y < mTopInterfaceHeight) {
                                if (x < mCanvasWidth * 0.25f) {
                                    mSM.mSoundEnabled = !mSM.mSoundEnabled;
                                    mSingleton.mEnableSounds = mSM.mSoundEnabled;
                                    if (!mSM.mSoundEnabled) {
                                        mSM.stopMusic(TPSoundManager.SndMusic1);
                                    }
                                } else {
                                    mNrTapsHint++;
                                    if (mNrTapsHint >= 2) {
                                        mSM.playSound(TPSoundManager.SndHint1);
                                        if (!mBoard.getMessage().equals("")) {
                                            mSingleton.logToServer("TAP for hint");
                                            mDialogMessage.setMessage(mBoard.getMessage());
                                        }
                                    }
                                    if (x > mCanvasWidth * 0.85f) {
                                        showFPS = !showFPS;
                                    }
                                }
                            }
                            // While the booster panel is open, taps outside it close it and taps
                            // inside are matched against its three bands. A band hit closes the
                            // panel too.
                            if (mDialogBooster.mActive) {
                                float h = mDialogBooster.mHeight;
                                if (y < mDialogBooster.mY || y > mDialogBooster.mY + h) {
                                    mDialogBooster.mActive = false;
                                    mSM.playSound(TPSoundManager.SndWhoosh1);
                                    return;
                                } else {
                                    float wb = mBM.mIconBoosterBombBitmap.getWidth();
                                    float y1 = mDialogBooster.mY + wb * 0.4f;
                                    // Bomb band: with a bomb available, bomb mode is set before
                                    // bombLevel() clears the board and finishes the level.
                                    // finishLevel reads the mode to zero the score, so this order
                                    // matters.
                                    if (y > y1 + wb * 1f && y < y1 + wb * 2.3f) {
                                        if (mSingleton.getUser().getNrBoosterBomb() > 0) {
                                            mClickMode = CLICKMODE_BOMB;
                                            bombLevel();
                                        } else {
                                            if (mRewardedVideoAd != null && mRewardedVideoAd.isLoaded()) {
                                                mDialogMessage.showMessage("Watch a video to get more free boosters!");
                                            } else {
                                                mDialogMessage.showMessage("You don't have any bombs!");
                                            }
                                        }
                                        mDialogBooster.mActive = false;
                                        return;
                                    } else if (y > y1 + wb * 2.42f && y < y1 + wb * 3.72f) {
                                        if (mSingleton.getUser().getNrBoosterMoreMoves() > 0) {
                                            mDialogRocket.mFrame = 1;
                                            mSM.playSound(TPSoundManager.SndBooster1);
                                        } else {
                                            if (mRewardedVideoAd != null && mRewardedVideoAd.isLoaded()) {
                                                mDialogMessage.showMessage("Watch a video to get more free boosters!");
                                            } else {
                                                mDialogMessage.showMessage("You don't have any move boosters!");
                                            }
                                        }
                                        mDialogBooster.mActive = false;
                                        return;
                                    } else if (y > y1 + wb * 3.73f && y < mDialogBooster.mY + mDialogBooster.mHeight * 0.9f) {
                                        try {
                                            if (mRewardedVideoAd != null && mRewardedVideoAd.isLoaded()) {
                                                mRewardedVideoAd.show();
                                            }
                                        } catch (Exception ee) {
                                        }
                                        mDialogBooster.mActive = false;
                                        return;
                                    }
                                }
                            } else {
                                if (mDialogUndo.mActive) {
                                    float h = mDialogUndo.mHeight;
                                    // Undo panel: only the band from 30% to 57% of its height
                                    // shows the video, and every tap then closes the panel.
                                    if (y > mDialogUndo.mY + h * 0.30 &&
                                            y < mDialogUndo.mY + h * 0.57) {
                                        try {
                                            if (mRewardedVideoAd != null && mRewardedVideoAd.isLoaded()) {
                                                mRewardedVideoAd.show();
                                            }
                                        } catch (Exception ee) {
                                        }
                                    }
                                    mDialogUndo.mActive = false;
                                    mSM.playSound(TPSoundManager.SndWhoosh1);
                                    return;
                                } else {
                                    if (xb >= 0) {
                                        if (xb < mBoard.getWidth()) {
                                            if (yb >= 0) {
                                                if (yb < mBoard.getHeight()) {
                                                    // Board taps are accepted only once the previous tap
                                                    // has fully resolved.
                                                    if (mHighlightFrameCounter == NRHIGHLIGHTFRAMES) { // if not busy updating tiles
                                                        mBoardArray = mBoard.getBoardArray();
                                                        boolean[][] doneMap = new boolean[mBoard.getWidth()][mBoard.getHeight()];
                                                        mNrAffectedPixels = 0;
                                                        mAffectedPixels = new boolean[mBoard.getWidth()][mBoard.getHeight()];
                                                        for (int i = 0; i < mBoard.getWidth(); i++) {
                                                            for (int j = 0; j < mBoard.getHeight(); j++) {
                                                                mAffectedPixels[i][j] = false;
                                                            }
                                                        }
                                                        // bt is the tapped code. The color-changing codes 91
                                                        // and 70 are replaced by the color they currently
                                                        // show, the same mapping flood() and
                                                        // spawnTileSprite() use, so the group matches what
                                                        // is on screen.
                                                        int bt = mBoardArray[xb][yb];
                                                        mLastTapCounter = 0;
                                                        // color changing tiles take their current color
                                                        if (bt == 91) {
                                                            if (mColorBlockColor == 0) {
                                                                bt = 9;
                                                            } else if (mColorBlockColor == 1) {
                                                                bt = 2;
                                                            } else if (mColorBlockColor == 2) {
                                                                bt = 4;
                                                            } else if (mColorBlockColor == 3) {
                                                                bt = 14;
                                                            }
                                                        } else if (bt == 70) {
                                                            if (mColorBlockColor == 0) {
                                                                bt = 5;
                                                            } else if (mColorBlockColor == 1) {
                                                                bt = 15;
                                                            } else if (mColorBlockColor == 2) {
                                                                bt = 16;
                                                            } else if (mColorBlockColor == 3) {
                                                                bt = 17;
                                                            }
                                                        }
                                                        // Empty cells (0) and codes of 99 and above are not
                                                        // tappable.
                                                        if (bt > 0) {
                                                            if (bt < 99) {
                                                                mAddedScore = 0;
                                                                try {
                                                                    // flood() marks the connected group and adds 1 + 2 +
                                                                    // … + n to mAddedScore, so 5 tiles score 15. When
                                                                    // the tapped tile is itself special (codes 50–69
                                                                    // other than 59, or 36, 49, 27, 28), flood marks
                                                                    // nothing and the branches below decide what is
                                                                    // removed.
                                                                    flood(doneMap, xb, yb, bt, 0);
                                                                } catch (Exception e) {
                                                                }
                                                                // horizontal laser
                                                                if (bt == 50 || bt == 52) {
                                                                    // The horizontal laser marks its whole row.
                                                                    // mAddedScore is set, not added, so it ends at 150.
                                                                    // Code 52 runs both lasers and counts the crossing
                                                                    // cell twice, e.g. 10 + 12 = 22 on a 10 by 12 board.
                                                                    for (int i = 0; i < mBoard.getWidth(); i++) {
                                                                        mAffectedPixels[i][yb] = true;
                                                                        mNrAffectedPixels++;
                                                                        mAddedScore = 150;
                                                                        mSM.playSound(TPSoundManager.SndLaser);
                                                                    }
                                                                }
                                                                // vertical laser
                                                                if (bt == 51 || bt == 52) {
                                                                    for (int i = 0; i < mBoard.getHeight(); i++) {
                                                                        mAffectedPixels[xb][i] = true;
                                                                        mNrAffectedPixels++;
                                                                        mAddedScore = 150;
                                                                        mSM.playSound(TPSoundManager.SndLaser);
                                                                    }
                                                                }
                                                                if (bt == 53) {
                                                                    // Marks up to 21 cells around the bomb, each worth
                                                                    // 250.
                                                                    bomb(xb, yb);
                                                                    mSM.playSound(TPSoundManager.SndBlast);
                                                                }
                                                                if (bt == 57) {
                                                                    // Shift tiles rotate their row before anything is
                                                                    // removed.
                                                                    shiftLeft(yb);
                                                                }
                                                                if (bt == 58) {
                                                                    shiftRight(yb);
                                                                }
                                                                // A bonus tile is removed alone and earns 10% of the
                                                                // current score. A booster earns 20% and raises par
                                                                // by 2; the tap itself is counted below, so the net
                                                                // gain is the one extra move the message mentions.
                                                                if (bt == 54) {
                                                                    mAffectedPixels[xb][yb] = true;
                                                                    mNrAffectedPixels++;
                                                                    mSM.playSound(TPSoundManager.SndBonus);
                                                                    mAddedScore = (int) (mScore * 0.1f);
                                                                } else {
                                                                    if (bt == 56) {
                                                                        mAffectedPixels[xb][yb] = true;
                                                                        mNrAffectedPixels++;
                                                                        mSM.playSound(TPSoundManager.SndBonus);
                                                                        mAddedScore = (int) (mScore * 0.2f);
                                                                        mBoard.mPar += 2;
                                                                        mDialogMessage.setMessage("You have one extra move!");
                                                                    } else {
                                                                        // Arcade multiplies small results by 25, e.g. the 10
                                                                        // points of a 4-tile group become 250.
                                                                        if (mBoard.getLevelNr() == 9999) {
                                                                            if (mAddedScore < 100) {
                                                                                mAddedScore *= 25;
                                                                            }
                                                                        }
                                                                    }
                                                                }
                                                                // The snapshot is cloned after marking but before
                                                                // checkFlood removes anything, so undo returns the
                                                                // board as it was before this tap.
                                                                if (mNrAffectedPixels > 1) {
                                                                    mPrevBoards.add(0, mBoard.clone());   // only add if tiles form a group
                                                                }
                                                                // Largest group removed this level; initGame resets
                                                                // it.
                                                                if (mNrAffectedPixels > mBiggestSurface) {
                                                                    mBiggestSurface = mNrAffectedPixels;
                                                                }
                                                                checkFlood(xb, yb, bt);
                                                                // Rejected single tap: no tiles are removed and no
                                                                // tap is counted, only a tick and an explanatory
                                                                // message. A lone shift tile has already rotated its
                                                                // row, so it gets no message.
                                                                if (mNrAffectedPixels <= 1 && bt != 54 && bt != 56 && !allowSingleBlocks) {
                                                                    mSM.playSound(TPSoundManager.SndTick2);
                                                                    if (bt == 55) {
                                                                        mDialogMessage.setMessage("Bricks can only be removed with special blocks!");
                                                                    } else if (bt == 36) {
                                                                        mDialogMessage.setMessage("Plus tiles can only by removed with a Minus tile!");
                                                                    } else if (bt == 49) {
                                                                        mDialogMessage.setMessage("Minus tiles can only by removed with a Plus tile!");
                                                                    } else {
                                                                        if (bt != 57 && bt != 58) {
                                                                            if (mPlayMode == PLAYMODE_NORMAL) {
                                                                                mDialogMessage.setMessage("You can only remove connected blocks!");
                                                                            }
                                                                        }
                                                                    }
                                                                } else {
                                                                    // Bonus and glass taps are free, as is a single-tile
                                                                    // removal on levels that allow it. Any other
                                                                    // accepted tap costs a move, and the 10-update
                                                                    // resolution starts.
                                                                    if (bt != 54 && bt != 59 && !(allowSingleBlocks && mNrAffectedPixels == 1)) {
                                                                        mNrTaps++;
                                                                    }
                                                                    mHighlightFrameCounter = 0;
                                                                    mScore += mAddedScore;
                                                                    if (bt == 54) {
                                                                        mSM.playSound(TPSoundManager.SndBonus);
                                                                    } else {
                                                                        if (bt == 56) {
                                                                            mSM.playSound(TPSoundManager.SndBonus);
                                                                        } else {
                                                                            mSM.playSound(TPSoundManager.SndClick1);
                                                                        }
                                                                    }
                                                                }
                                                                // The ripple marks every board tap that reached this
                                                                // point, accepted or rejected.
                                                                mLastTapAgo = 0;
                                                                mLastTapX = x;
                                                                mLastTapY = y;
                                                                // Labels appear for gains above 25 in arcade and
                                                                // above 1 otherwise.
                                                                if (mBoard.getLevelNr() == 9999) {
                                                                    if (mAddedScore > 25) {
                                                                        addScore(mAddedScore, mLastTapX, mLastTapY);
                                                                    }
                                                                } else {
                                                                    if (mAddedScore > 1) {
                                                                        addScore(mAddedScore, mLastTapX, mLastTapY);
                                                                    }
                                                                }
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                            // Taps below the board go to the bottom bar.
                            if (y > mBoardY + mBoardHeight) {
                                handleGUITap(x, y);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Bottom-bar buttons, active only before the level is solved and below the first 30% of the
     * bar. With a 1080 px width and a 192 px bar, abw = 76 and p = 86. Then x > 624 toggles the
     * booster panel, 248 < x ≤ 624 is undo, and x < 248 leaves the level.
     */
    private void handleGUITap(int x, int y) {
        int bby = (int) (mBoardY + mBoardHeight + mBottomInterfaceHeight * 0.3f);
        if (mSolved == false && y > bby) {
            int p = (int) (mCanvasWidth * 0.08f);
            int abw = (int) (mBottomInterfaceHeight * 0.4f);
            if (x > mCanvasWidth - abw * 6 && mPlayMode == PLAYMODE_NORMAL) {
                mDialogBooster.mActive = !mDialogBooster.mActive;
                mDialogBooster.mY = mBoardY + mBoardHeight;
                mDialogBooster.mAlpha = 0;
                mSM.playSound(TPSoundManager.SndTick3);
            } else if (x > p * 2 + abw && x < mCanvasWidth - abw - p) {
                if (mPlayMode == PLAYMODE_NORMAL) {
                    if (!mDialogRestart.isActive()) {
                        mDialogBooster.mActive = false;
                        // Undo spends an undo booster if there is one. Otherwise it offers a video
                        // through the undo panel when one is loaded, or shows a message.
                        if (mSingleton.getUser().getNrBoosterUndo() > 0) {
                            undo();
                        } else {
                            if (mRewardVideoLoaded) {
                                mDialogUndo.mActive = true;
                                mDialogUndo.mY = mBoardY + mBoardHeight;
                                mDialogUndo.mAlpha = 0;
                            } else {
                                mDialogMessage.showMessage("You don't have Undo's left!");
                            }
                        }
                    }
                }
            } else if (x < p * 2 + abw) { // left buttons
                ((MainActivity) getContext()).finish();
            }
        }
    }

    /**
     * Settles the board after a removal with five rounds of falling, plus/minus cancelling, column
     * sliding (skipped while bricks remain) and centering. Changes from one step, such as a
     * cancelled pair opening a gap, are settled by the next round. The grid is refetched before
     * falling and before centering because both read it.
     */
    private void finishTapAction() {
        for (int i = 0; i < 5; i++) {
			mBoardArray = mBoard.getBoardArray();
			checkGravityVertical();
            checkPlusMinus();
            if (!mLogic.boardHasBricks(mBoardArray)) {
                checkGravityHorizontal();
            }
			mBoardArray = mBoard.getBoardArray();
			centerBoard();
        }
        // Each resolved tap has a 1 in 270 chance of dropping a bonus and the same chance for a
        // booster. Levels 5 and 9 also try to drop a booster on the third tap when no undo was
        // used.
        if (RNG.nextInt(270) == 1) {
            trySpawnBonus(1);
        }
        if (RNG.nextInt(270) == 1) {
            trySpawnBonus(2);
        }
        if (((mBoard.getLevelNr() == 5) || (mBoard.getLevelNr() == 9)) && mNrTaps == 3 && mNrUndos == 0) {
            trySpawnBonus(2);
        }
        // Tiles are given new target positions for their moved cells.
        mBoard.updateTilesTargetCanvasPosition(mTileWidth, mTileHeight, mBoardX, mBoardY);
        // The removal sound scales with group size: 1, 2–20, 21–52, 53–70, or more.
        if (mNrAffectedPixels == 1) {
            mSM.playSound(TPSoundManager.SndTick3);
        } else if (mNrAffectedPixels > 1 && mNrAffectedPixels <= 20) {
            mSM.playSound(TPSoundManager.SndStabShort);
        } else if (mNrAffectedPixels > 20 && mNrAffectedPixels <= 52) {
            mSM.playSound(TPSoundManager.SndPickup);
        } else if (mNrAffectedPixels > 52 && mNrAffectedPixels <= 70) {
            mSM.playSound(TPSoundManager.SndStab2);
        } else {
            mSM.playSound(TPSoundManager.SndStab3);
        }
        // A cleared board ends the level; otherwise a board with no possible move opens the
        // restart dialog. A cleared board counts as solvable, so the two never fire together.
        nrTilesLeft = nrTilesLeft();
        if (mBoard.isBoardCleared()) {
            finishLevel();
        }
        if (!isLevelSolvable()) {
            mDialogRestart.start();
            mSM.playSound(TPSoundManager.SndRestart);
        }
    }

    /**
     * Picks a random column whose top cell is empty and puts the tile in the first empty cell
     * found scanning up from the bottom; only the tile's x position is set. It does nothing when
     * every column's top cell is filled. bonustype 1 places a bonus (54); any other value places a
     * booster (56).
     */
    private void trySpawnBonus(int bonustype) { // 1 = bonus, 2 = booster
        ArrayList<Integer> emptyColumns = new ArrayList<Integer>();
        mBoardArray = mBoard.getBoardArray();
        for (int x = 0; x < mLevelWidth; x++) {
            if (mBoardArray[x][0] == 0) { // empty at very top
                emptyColumns.add(x);
            }
        }
        if (emptyColumns.size() > 0) {
            int rX = emptyColumns.get(RNG.nextInt(emptyColumns.size()));
            for (int y = mLevelHeight - 1; y >= 0; y--) {
                if (mBoardArray[rX][y] == 0) {
                    if (bonustype == 1) {
                        mBoardArray[rX][y] = TILEBONUS;
                        Tile t = new Tile(TILEBONUS);
                        t.setCanvasPositionX(mTileWidth * rX);
                        mBoard.addTile(rX, y, t);
                    } else {
                        mBoardArray[rX][y] = TILEBOOSTER;
                        Tile t = new Tile(TILEBOOSTER);
                        t.setCanvasPositionX(mTileWidth * rX);
                        mBoard.addTile(rX, y, t);
                    }
                    mSM.playSound(TPSoundManager.SndSparkle);
                    return;
                }
            }
        }
    }

    /**
     * Recursive four-way fill from the tapped cell. Each color-changing cell is briefly rewritten
     * to its current color for the comparison and restored before any return. Special codes stop
     * the fill, except glass (59), which groups like an ordinary tile. doneMap marks only matched
     * cells; recursion stops after 256 levels, and any exception quietly ends that branch.
     */
    private void flood(boolean[][] doneMap, int xb, int yb, int bt, int depth) {
        if (xb < 0) {
            return;
        }
        if (yb < 0) {
            return;
        }
        try {
            if (xb >= mLevelWidth) {
                return;
            }
            if (yb >= mLevelHeight) {
                return;
            }
            if (doneMap[xb][yb]) {
                return;
            }

            // color changing tiles are compared using their current color, then restored
            int tbt = mBoardArray[xb][yb];
            if (tbt == 91) {
                if (mColorBlockColor == 0) {
                    mBoardArray[xb][yb] = TILEBLUE;
                } else if (mColorBlockColor == 1) {
                    mBoardArray[xb][yb] = TILEGREEN;
                } else if (mColorBlockColor == 2) {
                    mBoardArray[xb][yb] = TILERED;
                } else if (mColorBlockColor == 3) {
                    mBoardArray[xb][yb] = TILEYELLOW;
                }
            } else if (tbt == 70) {
                if (mColorBlockColor == 0) {
                    mBoardArray[xb][yb] = TILEPINK;
                } else if (mColorBlockColor == 1) {
                    mBoardArray[xb][yb] = TILELIGHTWHITE;
                } else if (mColorBlockColor == 2) {
                    mBoardArray[xb][yb] = TILEORANGE;
                } else if (mColorBlockColor == 3) {
                    mBoardArray[xb][yb] = TILEDARKGREY;
                }
            }
            boolean unequal = mBoardArray[xb][yb] != bt;
            boolean bombOrRaider = (mBoardArray[xb][yb] >= 50 && mBoardArray[xb][yb] < 70) || mBoardArray[xb][yb] == TILEPLUS || mBoardArray[xb][yb] == TILEMINUS || mBoardArray[xb][yb] == 27 || mBoardArray[xb][yb] == 28;
            bombOrRaider = bombOrRaider && mBoardArray[xb][yb] != TILEGLASS;
            mBoardArray[xb][yb] = tbt;
            if (unequal || (bombOrRaider)) {
                return;
            }

            // The running count is added, so the k-th tile found is worth k points.
            mNrAffectedPixels++;
            mAddedScore += mNrAffectedPixels;
            mAffectedPixels[xb][yb] = true;
            doneMap[xb][yb] = true;
            if (depth < 256) {
                depth++;
                flood(doneMap, xb - 1, yb, bt, depth);
                flood(doneMap, xb + 1, yb, bt, depth);
                flood(doneMap, xb, yb - 1, bt, depth);
                flood(doneMap, xb, yb + 1, bt, depth);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Counting-only twin of flood() for hints. It does no color substitution, so codes 91 and 70
     * only join cells with the same raw code, and glass is excluded along with the other specials.
     */
    private void floodHint(boolean[][] doneMap, int xb, int yb, int bt, int depth) {
        if (xb < 0) {
            return;
        }
        if (yb < 0) {
            return;
        }
        try {
            if (xb >= mLevelWidth) {
                return;
            }
            if (yb >= mLevelHeight) {
                return;
            }
            if (doneMap[xb][yb]) {
                return;
            }
            boolean unequal = mBoardArray[xb][yb] != bt;
            boolean bombOrMask = (mBoardArray[xb][yb] >= 50 && mBoardArray[xb][yb] < 70) || mBoardArray[xb][yb] == TILEPLUS || mBoardArray[xb][yb] == TILEMINUS || mBoardArray[xb][yb] == 27 || mBoardArray[xb][yb] == 28;
            if (unequal || bombOrMask) {
                return;
            }
            doneMap[xb][yb] = true;
            mNrAffectedHintPixels++;
            if (depth < 256) {
                depth++;
                floodHint(doneMap, xb - 1, yb, bt, depth);
                floodHint(doneMap, xb + 1, yb, bt, depth);
                floodHint(doneMap, xb, yb - 1, bt, depth);
                floodHint(doneMap, xb, yb + 1, bt, depth);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Marks the cells within Manhattan distance 3 inside the 5 by 5 box around the bomb: 21 cells
     * on an open board, fewer at edges (8 at a corner). Each adds 250 whether or not it holds a
     * tile.
     */
    private void bomb(int xb, int yb) {
        for (int x = xb - 2; x <= xb + 2; x++) {
            for (int y = yb - 2; y <= yb + 2; y++) {
                if (x >= 0) {
                    if (x < mBoard.getWidth()) {
                        if (y >= 0) {
                            if (y < mBoard.getHeight()) {
                                if ((Math.abs(x - xb) + Math.abs(y - yb)) < 4) {
                                    mAffectedPixels[x][y] = true;
                                    mNrAffectedPixels++;
                                    mAddedScore += 250;
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Rotates row y one step left with wraparound: the tile in column 0 is saved, each tile moves
     * one column left, and the saved tile goes to the last column. Tiles, sprites and the grid are
     * then refreshed.
     */
    private void shiftLeft(int y) {
        Tile tile = mBoard.getTileAt(0, y);
        for (int x = 1; x < mLevelWidth; x++) {
            mBoard.setTileFromPositionToPosition(x, y, x - 1, y);
        }
        mBoard.setTileAt(mLevelWidth - 1, y, tile);
        initTiles();
        initSprites();
        mBoardArray = mBoard.getBoardArray();
    }

    /**
     * Mirror of shiftLeft: the row rotates one step right and the last tile wraps around to column
     * 0.
     */
    private void shiftRight(int y) {
        Tile tile = mBoard.getTileAt(mLevelWidth - 1, y);
        for (int x = mLevelWidth - 2; x >= 0; x--) {
            mBoard.setTileFromPositionToPosition(x, y, x + 1, y);
        }
        mBoard.setTileAt(0, y, tile);
        initTiles();
        initSprites();
        mBoardArray = mBoard.getBoardArray();
    }

    private void checkPlusMinus() {
        int nr = 0;
        for (int x = 0; x < mLevelWidth; x++) {
            for (int y = 0; y < mLevelHeight; y++) {
                // A plus tile directly above or below a minus tile cancels with it. Each pair
                // spawns sprites before its grid cells are zeroed, because spawnTileSprite reads
                // the type from the grid. The k-th pair in one call is worth k·100, so three pairs
                // give 100 + 200 + 300.
                if (y < mBoard.getHeight() - 1) {
                    // a plus tile (36) stacked on a minus tile (49), or the other way round
                    if (mBoardArray[x][y] == TILEPLUS && mBoardArray[x][y + 1] == TILEMINUS ||
                            mBoardArray[x][y] == TILEMINUS && mBoardArray[x][y + 1] == TILEPLUS) {
                        mBoard.removeTileAt(x, y);
                        mBoard.removeTileAt(x, y + 1);
                        spawnTileSprite(x, y, x, y);
                        spawnTileSprite(x, y + 1, x, y + 1);
                        mBoardArray[x][y] = 0;
                        mBoardArray[x][y + 1] = 0;
                        nr++;
                        mAddedScore += nr * 100;
                        mScore += nr * 100;
                    }
                }
            }
        }
    }

    /**
     * A lone marked cell stays in place unless it is a bonus or a booster, or single tiles are
     * allowed. Otherwise every marked cell is removed and bursts outward from the tapped cell. The
     * hint is reset because its group may be gone.
     */
    private void checkFlood(int toX, int toY, int bt) {
        if (mNrAffectedPixels <= 1) {
            if (bt != 54) {
                if (bt != 56) {
                    if (!allowSingleBlocks) {
                        return;
                    }
                }
            }
        }
        for (int x = 0; x < mLevelWidth; x++) {
            for (int y = mLevelHeight - 1; y >= 0; y--) {
                if (mAffectedPixels[x][y]) {
                    mBoard.removeTileAt(x, y);
                    // The grid still holds the removed types, which spawnTileSprite needs to pick
                    // the sprite bitmap.
                    spawnTileSprite(x, y, toX, toY);
                }
            }
        }
        mCurrentHintPixels = 0;
        mHintPixels = new boolean[mBoard.getWidth()][mBoard.getHeight()];
    }

    /**
     * spawns the sprites for a removed tile at x, y; targetX, targetY is where the removal started
     */
    protected void spawnTileSprite(int x, int y, int targetX, int targetY) {
        // queue is the Manhattan distance from the tap plus 6, so pieces farther out start later;
        // 3 cells away gives 9. Speed points away from the tap as (d·tile)/40 in integer division,
        // plus jitter, and the vertical jitter (nextInt(tile) − tile)/6 is always upward. Bonus
        // and booster pieces float up with a star burst, and glass breaks into a piece and a
        // shard. Other tiles fall, each with a particle unless lagging has persisted.
        try {
            int realX = mTileWidth * x + mBoardX + mBoardMargin;
            int realY = mTileHeight * y + mBoardY;
            int queue = (int) ((Math.abs(x - targetX) + Math.abs(y - targetY)) * 1 + 6f);
            float vx = (x - targetX) * mTileWidth / 40 + ((RNG.nextInt(mTileWidth) - mTileWidth / 2) / 6f);
            float vy = ((y - targetY) * mTileWidth / 40) + ((RNG.nextInt(mTileWidth) - mTileWidth) / 6f);
            int type = mBoardArray[x][y];
            if (mBoardArray[x][y] == TILECOLORBLOCK3) {
                if (mColorBlockColor == 0) {
                    type = TILEBLUE;
                } else if (mColorBlockColor == 1) {
                    type = TILEGREEN;
                } else if (mColorBlockColor == 2) {
                    type = TILERED;
                } else if (mColorBlockColor == 3) {
                    type = TILEYELLOW;
                }
            } else if (mBoardArray[x][y] == TILECOLORBLOCK4) {
                if (mColorBlockColor == 0) {
                    type = TILEPINK;
                } else if (mColorBlockColor == 1) {
                    type = TILELIGHTWHITE;
                } else if (mColorBlockColor == 2) {
                    type = TILEORANGE;
                } else if (mColorBlockColor == 3) {
                    type = TILEDARKGREY;
                }
            }
            if (mBoardArray[x][y] == TILEBONUS ||
                    mBoardArray[x][y] == TILEBOOSTER) {
                spawnSprite(type, Sprite.TYPE_GROW, realX, realY, 0, -1f, 0, -0.2f, 0, 0, queue, 0);
                spawnStarCircle(realX, realY, true);
            } else if (mBoardArray[x][y] == TILEGLASS) {
                spawnSprite(type, Sprite.TYPE_NORMAL, realX, realY, vx, vy, 0, 1.6f, 0, 0, queue, 0);
                spawnSprite(SPRITESHARD, Sprite.TYPE_NORMAL, realX, realY, vx, vy, 0, 1.6f, 0, 0, queue, 0);

            } else {
                spawnSprite(type, Sprite.TYPE_LIMITED, realX, realY, vx, vy, 0, mTileHeight * 0.2f, 0, 0, queue, 0);
                if (!mConstLagging) {
                    spawnSprite(SPRITEPARTICLE, Sprite.TYPE_SLOW,
                            (int) (realX + ((RNG.nextInt(mTileWidth) - 3) / 2)),
                            (int) (realY + ((RNG.nextInt(mTileWidth) - 3) / 2)),
                            0.05f * ((float) (RNG.nextInt(12) - 5) * mTileWidth), -RNG.nextInt(8) / 8f, 0, -(RNG.nextInt(8) / 25f),
                            0, 0, queue, RNG.nextInt(30));
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Drops movable tiles as far as they go, scanning rows from the second-lowest up so lower
     * tiles land first and a column settles in one pass. Each tile walks down until the next cell
     * is occupied or it reaches the bottom row, then the grid and the tile move together; setting
     * yy to 255 ends the walk. Bricks (55) are not in the movable set and stay in place.
     */
    private void checkGravityVertical() {
		for (int y = mLevelHeight - 2; y >= 0; y--) {
			for (int x = 0; x < mLevelWidth; x++) {
				
				int t = mBoardArray[x][y];
				if (
						(t > 0 && t < 55) ||
						(t >= 70) ||
						t == 57 ||
						t == 58 ||
						t == 59 ||
						t == 56
				) {
					for (int yy = y; yy < mLevelHeight; yy++) {
							if (yy == mLevelHeight - 1) {
								mBoardArray[x][y] = 0;
								mBoardArray[x][yy] = t;
								mBoard.setTileFromPositionToPosition(x, y, x, yy);
								yy = 255;
							}
							if(yy < mLevelHeight -1) {
								if(mBoardArray[x][yy+1] != 0) {
									mBoardArray[x][y] = 0;
									mBoardArray[x][yy] = t;
									mBoard.setTileFromPositionToPosition(x, y, x, yy);
									yy = 255;
								}
							}
					}
				}
			}
		}
    }

    /**
     * Slides columns right to fill gaps. On finding an empty column at or after the first occupied
     * one, every column to its left moves one step right and the scan ends. The outer loop repeats
     * this once per column, refetching the grid from mBoard each time so every pass sees the tile
     * moves.
     */
    private void checkGravityHorizontal() {
        for (int i = 0; i < mLevelWidth; i++) {
            mBoardArray = mBoard.getBoardArray();
            int firstNotEmpty = mLogic.searchFirstNonEmptyColumn(mBoardArray);
            for (int x = firstNotEmpty; x < mLevelWidth - 1; x++) {
                int t = mBoardArray[x][mLevelHeight - 1];
                if (mLogic.columnEmpty(mBoardArray, x)) {
                    for (x = x - 1; x >= 0; x--) {
                        for (int y = 0; y < mLevelHeight; y++) {
                            mBoardArray[x][y] = 0;
                            mBoardArray[x + 1][y] = t;
                            mBoard.setTileFromPositionToPosition(x, y, x + 1, y);
                        }
                    }
                    x = 255;
                }
            }
        }
    }

    /**
     * Finds the first occupied column c and passes (c − 1) / 2 to mBoard.shift when that is
     * positive. A first tile in column 5 gives 2, and one in column 2 gives 0. Setting x and y to
     * 255 exits both loops; an empty board gives no shift.
     */
    private void centerBoard() {
        int firstNotEmpty = 0;
        for (int x = 0; x < mLevelWidth; x++) {
            for (int y = 0; y < mLevelHeight; y++) {
                if (mBoardArray[x][y] > 0) {
                    firstNotEmpty = x - 1;
                    x = 255;
                    y = 255;
                }
            }
        }
        int shift = firstNotEmpty / 2;
        if (shift > 0) {
            mBoard.shift(shift, 0);
        }
    }

    /**
     * True when single tiles are allowed, in arcade, when no tiles remain, or when any special
     * tile (50–69) is on the board. It is also true when an ordinary tile (1–49, or 70 and up) has
     * an orthogonal neighbour with the same code. Color-changing tiles are compared by their raw
     * code here.
     */
    private Boolean isLevelSolvable() {
        boolean solvable = false;
        if (allowSingleBlocks) {
            solvable = true;
        } else {
            if (mBoard.getLevelNr() == 9999) {
                solvable = true;
            } else {
                int nrt = nrTilesLeft();
                if (nrt == 0) {
                    solvable = true;
                } else {
                    for (int x = 0; x < mLevelWidth; x++) {
                        for (int y = 0; y < mLevelHeight; y++) {
                            if (mBoardArray[x][y] >= 50 && mBoardArray[x][y] < 70) {
                                solvable = true; // special tiles
                            }
                        }
                    }
                    if (!solvable) {
                        for (int x = 0; x < mLevelWidth; x++) {
                            for (int y = 0; y < mLevelHeight; y++) {
                                int t = mBoardArray[x][y];
                                if ((t > 0 && t < 50) || t >= 70) {
                                    if (x > 0) {
                                        if (mBoardArray[x - 1][y] == t) {
                                            solvable = true;
                                        }
                                    }
                                    if ((x < mLevelWidth - 1)) {
                                        if (mBoardArray[x + 1][y] == t) {
                                            solvable = true;
                                        }
                                    }
                                    if (y > 0) {
                                        if (mBoardArray[x][y - 1] == t) {
                                            solvable = true;
                                        }
                                    }
                                    if (y < mLevelHeight - 1) {
                                        if (mBoardArray[x][y + 1] == t) {
                                            solvable = true;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        return solvable;
    }

    /**
     * Counts non-empty cells in the last fetched grid, bricks included; it returns 0 before any
     * grid has been fetched.
     */
    private int nrTilesLeft() {
        int nr = 0;
        if (mBoardArray != null) {
            for (int x = 0; x < mLevelWidth; x++) {
                for (int y = 0; y < mLevelHeight; y++) {
                    if (mBoardArray[x][y] > 0) {
                        nr++;
                    }
                }
            }
        }
        return nr;
    }

    /**
     * Restores the most recent snapshot and spends an undo booster; with an empty stack nothing
     * happens. The score becomes (score − last gain)·0.5 − 250, so 3000 with a last gain of 500
     * gives 1000. A negative result is clamped by update().
     */
    private void undo() {
        if (mPrevBoards.size() > 0) {
            mBoard = mPrevBoards.get(0); // most recent
            mPrevBoards.remove(0);
            initTiles();
            initSprites();
            mBoardArray = mBoard.getBoardArray();
            mNrTaps--;
            mSM.playSound(TPSoundManager.SndTick2);
            mBombFlashOpacity = 125;
            mBombFlashPaint.setARGB(255, 255, 255, 255);
            mScore = (int) ((mScore - mAddedScore) * .5) - 250;
            mNrUndos++;
            mCurrentHintPixels = 0;
            mHintPixels = new boolean[mBoard.getWidth()][mBoard.getHeight()];
            mSingleton.getUser().deltaBoosterUndo(-1);
        }
    }

    /**
     * Ends the level. Leftover bonus tiles pay out first, so their 10% applies to the tap score
     * only. Then come 15000 per unused move (par 10 with 7 taps gives 45000), the time bonus
     * (10000 after 30 s) and 10000 for matching the best solution. XP is par + 1, plus 3 without
     * undo and 3 within par, and 0 for custom levels. A bomb finish scores 0 with 0 taps and 1 XP.
     * Results go to the level manager, and to the server except for custom levels.
     */
    private void finishLevel() {
        mSM.stopMusic(TPSoundManager.SndMusic1);
        mMode = STATE_ANIMATING;
        mSolved = true;
        mSM.playSound(TPSoundManager.SndBling1);
        hitBonusTiles();
        LevelManager lm = Singleton.getInstance().getLevelManager();
        int bonusPar = mBoard.getPar() - mNrTaps;
        if (bonusPar < 0) {
            bonusPar = 0;
        }
        mScore += bonusPar * 15000;
        mAddedXp = mBoard.getPar() + 1;
        if (mNrUndos == 0) {
            mAddedXp += 3;
        }
        if (mNrTaps <= mBoard.getPar()) {
            mAddedXp += 3;
        }
        if (mBoard.getType().equals("customlevel")) {
            mAddedXp = 0;
        }
        mTimeBonus = (int) ((80 * 1000L - (SystemClock.elapsedRealtime() - startTime)) / 5);
        if (mTimeBonus < 0) {
            mTimeBonus = 0;
        }
        mScore += mTimeBonus;
        if (mNrTaps <= mBoard.getBestSolution()) {
            mScore += 10000;
        }
        if (mClickMode == CLICKMODE_BOMB) {
            mScore = 0;
            mNrTaps = 0;
            mAddedXp = 1;
        }
        lm.setLastCompletedLevelScore(mScore);
        lm.setLastCompletedLevelNrTaps(mNrTaps);
        lm.setLastCompletedLevelPar(mBoard.mPar);
        lm.setLastCompletedLevelAddedXp(mAddedXp);
        if (!mBoard.getType().equals("customlevel")) {
            lm.setSolved(true);
            lm.updateStatsToServer(lm.getObjectItem().levelnr, mScore, mNrTaps, mBoard.mPar,
                    lm.getObjectItem().packid, lm.getObjectItem().threestarscore,
                    mSingleton.getUser().getNrBoosterUndo());
        }
    }

    /**
     * Each leftover bonus or booster tile pops (always with the bonus sprite), bursts stars and
     * raises the score by 10%, compounded: two on 1000 give 1100, then 1210. The tile leaves
     * mBoard, but its grid cell is not cleared here.
     */
    private void hitBonusTiles() {
        mBoardArray = mBoard.getBoardArray();
        for (int x = 0; x < mBoard.getWidth(); x++) {
            for (int y = 0; y < mBoard.getHeight(); y++) {
                if (mBoardArray[x][y] == TILEBONUS ||
                        mBoardArray[x][y] == TILEBOOSTER
                ) {
                    int realX = mTileWidth * x + mBoardX + mBoardMargin;
                    int realY = mTileHeight * y + mBoardY;
                    spawnSprite(TILEBONUS, Sprite.TYPE_GROW, realX, realY, 0, -1f, 0, -0.2f, 0, 0, 10, 0);
                    spawnStarCircle(realX, realY, true);
                    mScore += (int) (mScore * 0.1f);
                    mBoard.removeTileAt(x, y);
                }
            }
        }
    }

    /**
     * Spends a bomb, reports it and flashes white. It then removes every cell, spawning sprites
     * aimed outward from the board center, and finishes the level. onTouch sets bomb mode before
     * calling, which finishLevel needs to zero the score.
     */
    private void bombLevel() {
        mSingleton.sendBoosterToServer("boosterbomb");
        mSingleton.getUser().deltaBoosterBomb(-1);
        mBombFlashOpacity = 160;
        mBombFlashPaint.setARGB(255, 255, 255, 255);
        mSM.playSound(TPSoundManager.SndBoom1);
        for (int x = 0; x < mBoard.getWidth(); x++) {
            for (int y = 0; y < mBoard.getHeight(); y++) {
                mBoard.removeTileAt(x, y);
                spawnTileSprite(x, y, mBoard.getWidth() / 2, mBoard.getHeight() / 2);
            }
        }
        finishLevel();
    }

    /**
     * Swaps in the pristine start board and takes a fresh clone of it, so the next restart also
     * starts clean. The undo stack, taps, score and undo count reset, the screen flashes white and
     * bomb mode ends.
     */
    private void restartLevel() {
        mPrevBoards = new ArrayList<Board>();
        mBoard = mStartBoard;
        mStartBoard = mBoard.clone();
        initTiles();
        initSprites();
        mBoardArray = mBoard.getBoardArray();
        mNrTaps = 0;
        mScore = 0;
        mNrUndos = 0;
        mBombFlashOpacity = 255;
        mBombFlashPaint.setARGB(255, 255, 255, 255);
        mClickMode = CLICKMODE_NORMAL;
    }

    // === support methods ===

    private void spawnStarCircle(int realX, int realY, boolean big) {
        // Big bursts spawn 26 small stars with horizontal speed within ±0.45 tile, upward speed up
        // to 0.7 tile, gravity of a thirtieth of a tile and lifetimes 0–39. The other form spawns
        // 25 larger stars and, unless lagging, one particle each. Every call in this class passes
        // true.
        if (big) {
            int n = 26;
            for (int i = 0; i < n; i++) {
                spawnSprite(SPRITESTAR1_SMALL, Sprite.TYPE_NORMAL, realX, realY,
                        (RNG.nextInt(mTileWidth) - mTileWidth / 2) * 0.9f,
                        (RNG.nextInt(mTileWidth) - mTileWidth) * 0.7f,
                        0f, mTileWidth / 30f, 0, 0, 0, RNG.nextInt(40));
            }
        } else {
            int n = 25;
            for (int i = 0; i < n; i++) {
                spawnSprite(SPRITESTAR1_1, Sprite.TYPE_NORMAL, realX, realY,
                        (RNG.nextInt(mTileWidth) - mTileWidth / 2) * 0.5f,
                        (RNG.nextInt(mTileWidth) - mTileWidth) * 0.6f,
                        0f, mTileWidth / 30f, 0, 0, 0, RNG.nextInt(20));
                if (!mLagging) {
                    spawnSprite(SPRITEPARTICLE, Sprite.TYPE_SLOW, realX + RNG.nextInt(mTileWidth) / 2, realY + RNG.nextInt(mTileWidth) / 2,
                            0.05f * ((float) (RNG.nextInt(12) - 5) * mTileWidth), -RNG.nextInt(8) / 10f, 0, -(RNG.nextInt(8) / 10f),
                            0, 0, 0, RNG.nextInt(40));
                }
            }
        }
    }

    /**
     * Announces a reward: it switches the flash to the gift type with the booster icon, restarts
     * it at full opacity in pink and shows a message. Booster counts are not changed here.
     */
    public void rewardUser() {
        mMoreMovesFlashType = FLASHTYPEGIFT;
        mDialogMessage.showMessage("You received more boosters!");
        mMoreMovesFlashOpacity = 255;
        mBombFlashPaint.setARGB(255, 255, 150, 255);
        mSM.playSound(TPSoundManager.SndBooster1);
    }
}
