/*
 * An arcade round of the tile game in which a Handler-driven Runnable pushes a fresh bottom row
 * onto the board on a shrinking interval, and ends the round once the top row holds any tile.
 * Ending the round calls finishLevel, which records the score and stats through LevelManager and
 * the singleton. It also starts solvedWaitcounter, which doMoreUpdates then advances once per
 * frame. The counter's value drives tile clearing, the game-over overlay, blocked touches and, for
 * scores of 10000 or more, a wheel spin whose final angle picks a reward. Detaching the view
 * removes the pending row timer.
 */
package com.cylafen.tilecollapse;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Handler;

public class ArcadeGameView extends GameView {

    int intervalCounter = 0;
    /**
     * Zero while playing; pollingCode sets it to 1 when the round ends, and
     * updateSolvedWaitCounter then raises it by one per update, so every end-of-round phase is
     * keyed to its value.
     */
    int solvedWaitcounter = 0;
    /**
     * Delay in milliseconds between new bottom rows. It drops by 85 each tick while it is above
     * 500, so it runs 4500, 4415, … 505 and stops at 420 after 48 ticks.
     */
    int interval = 4500;

    /**
     * A no-argument Handler binds to the constructing thread's Looper, so pollingCode runs on that
     * thread.
     */
    protected Handler handler = new Handler() {
    };

    /**
     * Tile kinds handed to addBottomLine for every new row.
     */
    int[] palette = {BitmapManager.TILEARCADE1, BitmapManager.TILEARCADE2, BitmapManager.TILEARCADE3, BitmapManager.TILEARCADE4};
    /**
     * Latched true by the first renderWheel call, so the wheel and the wheel-style outro keep
     * showing even if mScore later falls below 10000 (the wheel can zero it).
     */
    boolean renderWheel = false;
    float wheelPosition;
    /**
     * Target angle in degrees; its value modulo 360 picks the reward sector.
     */
    int desiredWheelPosition;

    Dialog mDialogArcadeIntro;

    int highscore = 0;
    String mDisplayScoreString = "";
    String mHighscoreString = "";
    /**
     * Row-major index of the next tile to clear at round end.
     */
    int removeTileCounter = 0;

    public ArcadeGameView(final Context context) {
        super(context);
        mPlayMode = PLAYMODE_ARCADE;
        // The first tick runs as soon as the looper reaches it, so a row is added right away.
        // Every later tick comes from the Runnable rescheduling itself.
        handler.post(pollingCode);
        mDialogArcadeIntro = new Dialog();
        // doMoreUpdates advances the intro while mFrame <= 171, so it stops at 172.
        mDialogArcadeIntro.mNrFrames = 171;
        wheelPosition = 0;
        // nextInt(1000) gives 0..999, so the target lies in 600..1599 and the wheel turns at least
        // one and two-thirds times.
        desiredWheelPosition = GameView.RNG.nextInt(1000) + 600;
        highscore = Singleton.getInstance().getHighscore();
        // "%,d" adds locale grouping separators, e.g. 12345 becomes "12,345" in an English locale.
        mHighscoreString = String.format("%,d", highscore);
    }

    @Override
    protected void doMoreUpdates() {

        if (mDialogArcadeIntro.mFrame <= mDialogArcadeIntro.mNrFrames)
            mDialogArcadeIntro.mFrame++;

        updateSolvedWaitCounter();

        // Once the outro has started, frames 1..39 are skipped and it jumps straight to frame 40.
        if (mDialogOutro.mFrame > 0 && mDialogOutro.mFrame < 40)
            mDialogOutro.mFrame = 40;

        // With mFast the shown score gets grouping separators; otherwise it is plain digits.
        if (mFast)
            mDisplayScoreString = String.format("%,d", mDisplayScore);
        else
            mDisplayScoreString = "" + mDisplayScore;
    }

    @Override
    public void setLevelBoard(Board board) {
        super.setLevelBoard(board);
        // Two rows are added so the board opens with tiles rather than empty.
        for (int i = 0; i < 2; i++)
            mBoard.addBottomLine(palette, GameView.RNG);
    }

    @Override
    public void initDialogs() {
        super.initDialogs();
        // The standard intro is dismissed because renderArcadeIntroDialog draws this mode's own
        // intro.
        mDialogIntro.dismiss();
    }

    /**
     * Called from pollingCode on the tick that finds row 0 occupied. Setting mSolved stops
     * pollingCode from doing further work, and XP is a fixed 10 per round. Any exception from the
     * server update is caught and dropped, so the round still ends.
     */
    protected void finishLevel() {

        mSM.stopMusic(mSM.SndMusic1);
        mSM.playSound(mSM.SndBling1);

        int xpAdd = 10;

        mMode = STATE_ANIMATING;
        mSolved = true;

        LevelManager lm = Singleton.getInstance().getLevelManager();
        lm.setSolved(true);
        lm.setLastCompletedLevelScore(mScore);
        lm.setLastCompletedLevelNrTaps(mNrTaps);
        lm.setLastCompletedLevelPar(mBoard.mPar);
        lm.setLastCompletedLevelAddedXp(xpAdd);
        mSingleton.updateScore(mScore);

        mAddedXp = xpAdd;

        try {
            lm.setSolved(true);
            //here we do our update to the server
            lm.updateStatsToServer(9999, mScore, mNrTaps, mBoard.mPar, 0, 1, mSingleton.getUser().getNrBoosterUndo());
        } catch (Exception e) {
        }
    }

    /**
     * Clears the board after the round ends, four tiles per frame in row-major order, spawning a
     * sprite where each tile was. It runs while the counter is below width*height+2. Only indices
     * whose column and row are both below 12 are removed. Example: on an 8-wide board, index 10
     * gives yy=1 and xx=2.
     */
    private void updateSolvedWaitCounter() {
        if (solvedWaitcounter > 0) {
            solvedWaitcounter++;
        }
        if (solvedWaitcounter > 0 && solvedWaitcounter < mBoard.getWidth() * mBoard.getHeight() + 2) {
            for (int i = 0; i < 4; i++) {
                int yy = removeTileCounter / mBoard.getWidth();
                int xx = removeTileCounter % mBoard.getWidth();
                if (xx < 12 && yy < 12) {
                    spawnTileSprite(xx, yy, xx, yy);
                    mBoard.removeTileAt(xx, yy);
                }
                removeTileCounter++;
            }
            // Rebuilds tile state after the removals so the next render reflects them.
            initTiles();
        }
    }

    @Override
    public void onTouch(int x, int y) {
        // Touches pass to the base class while playing (counter 0) and again once the counter
        // reaches width*height-2. Between those points they are ignored: on an 80-tile board,
        // counter values 1..77 block input.
        if (solvedWaitcounter <= 0 || solvedWaitcounter >= (mBoard.getWidth() * mBoard.getHeight() - 2))
            super.onTouch(x, y);
    }

    /**
     * Each active tick either ends the round, if row 0 has a tile, or adds a bottom line. The
     * Runnable reschedules only inside the active branch, so the tick after finishLevel sees
     * mSolved set and the chain stops.
     */
    private Runnable pollingCode = new Runnable() {
        @Override
        public void run() {

            if (!mSolved && solvedWaitcounter == 0) {

                intervalCounter = 0;

                if (!mLogic.rowEmpty(mBoard.getBoardArray(), 0)) {
                    solvedWaitcounter++;
                    finishLevel();
                } else {
                    mBoard.addBottomLine(palette, GameView.RNG);
                }

                // update the fields with values from the now updated board.
                initTiles();
                // The cached array is refreshed so the base view works on the board as it now
                // stands.
                mBoardArray = mBoard.getBoardArray();


                // reschedule this task, a little sooner each time
                if (interval > 500) interval = interval - 85;
                handler.postDelayed(pollingCode, interval);

            }
        }
    };



    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // The row timer ends with the screen.
        handler.removeCallbacks(pollingCode);
    }

    @Override
    public void render(Canvas canvas) {

        super.render(canvas);

        // This is the white line on the top that separates the interface from the board
        if (!mSolved) {
            mPaintInterface.setStrokeWidth(14f);
            // The separator fades in after frame 150: alpha is (frame-150)*5, reaching full at
            // frame 201.
            mPaintInterface.setARGB(mGui.clamp((mFrameCounter - 150) * 5, 0, 255), 255, 255, 255);
            canvas.drawLine(0, mBoardY, mCanvasWidth, mBoardY, mPaintInterface);
        }

        renderArcadeIntroDialog(canvas);

        // The wheel waits until the counter passes 50, and it needs a score of at least 10000
        // unless it has already started.
        if (mSolved && solvedWaitcounter > 50) {
            if (mScore >= 10000 || renderWheel)
                renderWheel(canvas);
        }



        if (mFrameCounter > 150) {

            if (!mSolved || renderWheel) {
                // The upper interface data of the game
                mPaintInterface.setStrokeWidth(8f);
                mPaintInterface.setTypeface(mSingleton.getTypeface(4));
                mPaintInterface.setAntiAlias(true);
                mPaintInterface.setTextAlign(Paint.Align.CENTER);
                mPaintInterface.setTextSize(mTopInterfaceHeight * 0.26f);


                // The original score, which we try to animate
                mPaintDialog.setStyle(Paint.Style.FILL);
                mPaintInterface.setARGB(255, 0, 0, 0);
                // The black copy sits slightly lower and is drawn first, so the white text on top
                // reads with a drop shadow.
                canvas.drawText("SCORE: " + mDisplayScoreString, mCanvasWidth * 0.5f, mCanvasHeight * 0.123f, mPaintInterface);
                mPaintInterface.setARGB(255, 255, 255, 255);
                canvas.drawText("SCORE: " + mDisplayScoreString, mCanvasWidth * 0.5f, mCanvasHeight * 0.12f, mPaintInterface);

                mPaintInterface.setTextSize(mTopInterfaceHeight * 0.12f);

            }

            if (!mSolved) {
                mPaintInterface.setARGB(255, 0, 0, 0);
                canvas.drawText("Highscore: " + mHighscoreString, mCanvasWidth * 0.5f, mCanvasHeight * 0.163f, mPaintInterface);
                mPaintInterface.setARGB(255, 255, 255, 255);
                canvas.drawText("Highscore: " + mHighscoreString, mCanvasWidth * 0.5f, mCanvasHeight * 0.16f, mPaintInterface);
            }

        }

        // The overlay darkens by 20 alpha per frame up to 120. Past frame 80, (80-counter)*20 goes
        // negative, so the clamp drops it to zero at once.
        if (solvedWaitcounter > 0 && solvedWaitcounter < 100) {
            int opacity = mGui.clamp(solvedWaitcounter * 20, 0, 120);
            if (solvedWaitcounter > 80) opacity = mGui.clamp((80 - solvedWaitcounter) * 20, 0, 120);
            mPaintInterface.setARGB(opacity, 0, 0, 0);
            canvas.drawRect(0, 0, mCanvasWidth, mCanvasHeight, mPaintInterface);

            int middle = mCanvasWidth / 2;
            if (solvedWaitcounter < 0)
                middle += (10 - solvedWaitcounter) * mCanvasWidth * 0.1f;
            // Past frame 80 the game-over text slides left by a tenth of the canvas width per
            // frame.
            if (solvedWaitcounter > 80)
                middle = middle - (int) ((solvedWaitcounter - 80) * mCanvasWidth * 0.1f);
            mPaintDialog.setTextSize(mTopInterfaceHeight * 0.4f);

            int y = (int) (mCanvasHeight * 0.504f);
            mPaintDialog.setStyle(Paint.Style.FILL);
            mPaintDialog.setARGB(255, 0, 0, 0);
            canvas.drawText(mLM.mStrGameOver, middle, y, mPaintDialog);

            y = (int) (mCanvasHeight * 0.5f);
            mPaintDialog.setStyle(Paint.Style.FILL);
            mPaintDialog.setARGB(255, 255, 255, 255);
            canvas.drawText(mLM.mStrGameOver, middle, y, mPaintDialog);
        }

    }

    public void renderArcadeIntroDialog(Canvas canvas) {
        // Fast round messages
        float h;
        h = mTopInterfaceHeight * 0.33f;
        mPaintDialog.setTextSize(h);
        mPaintDialog.setTypeface(mSingleton.getTypeface(4));
        mPaintDialog.setTextAlign(Paint.Align.CENTER);
        mPaintDialog.setAntiAlias(true);
        int middle = mCanvasWidth / 2;
        // The intro title slides in from the right, starting 1.5 canvas widths off-center at frame
        // 0 and reaching the center at frame 15. After frame 150 it slides left a tenth of the
        // width per frame.
        if (mDialogArcadeIntro.mFrame < 15)
            middle += (15 - mDialogArcadeIntro.mFrame) * mCanvasWidth * 0.1f;
        if (mDialogArcadeIntro.mFrame > 150)
            middle = middle - (int) ((mDialogArcadeIntro.mFrame - 150) * mCanvasWidth * 0.1f);
        int y = (int) (mCanvasHeight * 0.204f);

        mPaintDialog.setStyle(Paint.Style.STROKE);
        mPaintDialog.setARGB(255, 0, 0, 0);
        canvas.drawText(mLM.mStrFastRound, middle, y, mPaintDialog);

        y = (int) (mCanvasHeight * 0.2f);

        mPaintDialog.setStyle(Paint.Style.FILL);
        mPaintDialog.setARGB(255, 255, 255, 255);
        canvas.drawText(mLM.mStrFastRound, middle, y, mPaintDialog);

        // Do-messages
        if (mDialogArcadeIntro.mFrame > 15 && mDialogArcadeIntro.mFrame < 170) {
            h = mTopInterfaceHeight * 0.15f;
            mPaintDialog.setTextSize(h);

            mPaintDialog.setStyle(Paint.Style.STROKE);
            mPaintDialog.setARGB(255, 0, 0, 0);
            y = (int) (mCanvasHeight * 0.254f);
            canvas.drawText(mLM.mStrCollectPoints, middle, y, mPaintDialog);

            y = (int) (mCanvasHeight * 0.25f);

            mPaintDialog.setStyle(Paint.Style.FILL);
            mPaintDialog.setARGB(255, 255, 255, 255);
            canvas.drawText(mLM.mStrCollectPoints, middle, y, mPaintDialog);

        }

    }


    @Override
    protected void renderOutroDialog(Canvas canvas) {
        // Uses >= 10000 as render does, so at exactly 10000 the wheel replaces the standard outro.
        if (mScore >= 10000 || renderWheel) {

            // When the wheel is active, only the priority sprites are drawn in place of the
            // standard outro.
            drawPrioSprites(canvas, mSprites);

        } else {
            super.renderOutroDialog(canvas);
        }
    }

    public void renderWheel(Canvas canvas) {
        renderWheel = true;

        // (counter-80) is clamped to 0..10 and halved by the division by 20, so the wheel grows
        // from scale 0.8 to 1.3 over ten frames while fading in at 14 alpha per frame.
        float f = mGui.clamp(solvedWaitcounter - 80, 0, 10);
        f = f / 20f;

        int opacity = mGui.clamp((solvedWaitcounter - 80) * 14, 0, 255);
        mPaintInterface.setAlpha(opacity);

        // After frame 115 each frame covers one fifteenth of the remaining angle. Example: with a
        // target of 900 from 0, the first step is 60 and the next is 56.
        if (solvedWaitcounter > 115 && wheelPosition < desiredWheelPosition) {
            wheelPosition = wheelPosition + (desiredWheelPosition - wheelPosition) / 15f;
        }

        // spin that wheel!
        this.matrix.reset();
        // The steps run in order: center the bitmap on the origin, rotate it about its middle,
        // scale it, then move it to the screen center, raised by the outro flyout.
        this.matrix.postTranslate(-mBM.mWheelBitmap.getWidth() / 2, -mBM.mWheelBitmap.getHeight() / 2);
        this.matrix.postRotate(wheelPosition % 360);
        this.matrix.postScale(0.8f + f, 0.8f + f);
        this.matrix.postTranslate(mCanvasWidth / 2, (int) (mCanvasHeight * 0.52f) - (float) mDialogOutroFlyout * (float) mTileHeight * 0.5f);
        canvas.drawBitmap(mBM.mWheelBitmap, this.matrix, mPaintInterface);


        rectSpriteSrc.set(111, 111, 220, 220);
        rectSpriteDest.set((int) ((double) mCanvasWidth * 0.83d + (float) mDialogOutroFlyout * (float) mTileWidth * 0.5f), (int) ((double) mCanvasHeight * 0.49d), (int) ((double) mCanvasWidth * 0.93d) + mDialogOutroFlyout * mTileWidth, (int) ((double) mCanvasHeight * 0.55d));
        canvas.drawBitmap(mBM.mIconBoosterMoreMovesBitmap, rectSpriteSrc, rectSpriteDest, mPaintInterface);

        float h = mTopInterfaceHeight * 0.3f;
        mPaintDialog.setTextSize(h);


        String resultText = "windialogtext should appear here";
        boolean wonBooster = false;

        int y = (int) (mCanvasHeight * 0.224f);
        int middle = (int) (mCanvasWidth / 2 - (float) mDialogOutroFlyout * (float) mTileHeight * 0.5f);

        mPaintDialog.setARGB(255, 0, 0, 0);
        canvas.drawText("SPIN THE WHEEL!", middle, y, mPaintDialog);

        y = (int) (mCanvasHeight * 0.22f);

        mPaintDialog.setStyle(Paint.Style.FILL);
        mPaintDialog.setARGB(255, 255, 255, 255);
        canvas.drawText("SPIN THE WHEEL!", middle, y, mPaintDialog);

        // hand out the reward once, at a fixed frame after the spin
        if (solvedWaitcounter == 250) {
            // Rewards use 45-degree sectors of the target modulo 360. Example: 1000 % 360 = 280
            // falls in (270,315] and adds 10000 points. The sectors (0,45], (90,135] and (225,270]
            // give nothing here.
            if (desiredWheelPosition % 360 > 45 && desiredWheelPosition % 360 <= 90) {
                mSingleton.rewardUserMoves();
                mSingleton.logToServer("rewardUserMoves");
                mBombFlashPaint.setARGB(240, 255, 246, 220);
                mBombFlashOpacity = 240;
                mSM.playSound(mSM.SndDop);
            } else if (desiredWheelPosition % 360 > 135 && desiredWheelPosition % 360 <= 180) {
                mScore = 0;
                mSingleton.updateScore(mScore);
                mSingleton.logToServer("wheelLostPoints");
            } else if (desiredWheelPosition % 360 > 180 && desiredWheelPosition % 360 <= 225) {
                // +5UndoBoosters
                mSingleton.rewardUserUndos(5);
                mSingleton.logToServer("rewardUserUndos 5");
                mBombFlashPaint.setARGB(240, 255, 246, 220);
                mBombFlashOpacity = 240;
                mSM.playSound(mSM.SndDop);
            } else if (desiredWheelPosition % 360 > 270 && desiredWheelPosition % 360 <= 315) {
                // 10.000 Points
                mScore = mScore + 10000;
                mSingleton.updateScore(mScore);
                mSM.playSound(mSM.SndDop);
            } else if (desiredWheelPosition % 360 > 315 || desiredWheelPosition % 360 == 0) {
                mSingleton.rewardUserBomb();
                mSingleton.logToServer("rewardUserBomb");
                mBombFlashPaint.setARGB(240, 255, 246, 220);
                mBombFlashOpacity = 240;
                mSM.playSound(mSM.SndDop);
            }
            mSingleton.getLevelManager();
        }

        // Set opacity of dialog text and continue-button using solvedWaitCounter
        if (solvedWaitcounter > 250) {
            resultText = "You win!";
            // These branches mirror the reward sectors. wonBooster is set for the four winning
            // sectors, and it triggers the star effect below.
            if (desiredWheelPosition % 360 > 0 && desiredWheelPosition % 360 <= 45) {
                resultText = "Better luck next time!";
            } else if (desiredWheelPosition % 360 > 45 && desiredWheelPosition % 360 <= 90) {
                resultText = "You win a booster!";
                wonBooster = true;
            } else if (desiredWheelPosition % 360 > 90 && desiredWheelPosition % 360 <= 135) {
                resultText = "Bad luck!";
            } else if (desiredWheelPosition % 360 > 135 && desiredWheelPosition % 360 <= 180) {
                resultText = "You lost your points!";
            } else if (desiredWheelPosition % 360 > 180 && desiredWheelPosition % 360 <= 225) {
                resultText = "You win 5 undo's!";
                wonBooster = true;
            } else if (desiredWheelPosition % 360 > 225 && desiredWheelPosition % 360 <= 270) {
                resultText = "Bad luck!";
            } else if (desiredWheelPosition % 360 > 270 && desiredWheelPosition % 360 <= 315) {
                resultText = "You win 10.000 Points!";
                wonBooster = true;
            } else if (desiredWheelPosition % 360 > 315 || desiredWheelPosition % 360 == 0) {
                resultText = "You win a booster!";
                wonBooster = true;
            }

            // Set up our text painter
            y = (int) (mCanvasHeight * 0.824f);
            h = mTopInterfaceHeight * 0.2f;
            mPaintDialog.setTextSize(h);
            middle = mCanvasWidth / 2 + (int) ((float) mDialogOutroFlyout * (float) mTileHeight);

            mPaintDialog.setARGB(255, 0, 0, 0);
            canvas.drawText(resultText, middle, y, mPaintDialog);

            y = (int) (mCanvasHeight * 0.82f);

            mPaintDialog.setStyle(Paint.Style.FILL);
            mPaintDialog.setARGB(255, 255, 255, 255);
            canvas.drawText(resultText, middle, y, mPaintDialog);

            // Show the continue button
            opacity = mGui.clamp((solvedWaitcounter - 220) * 20, 0, 255);
            mPaintInterface.setAlpha(opacity);


            canvas.drawBitmap(mBM.mBtnContinueBitmap, mCanvasWidth / 2 - mBM.mBtnContinueBitmap.getWidth() / 2 + (float) mDialogOutroFlyout * (float) mTileWidth * 0.5f, mCanvasHeight * 0.85f, mPaintInterface);


            // Fade to black!
            opacity = mGui.clamp(mDialogOutroFlyout * 40, 0, 255);
            mPaintInterface.setARGB(opacity, 0, 0, 0);
            canvas.drawRect(0, 0, mCanvasWidth, mCanvasHeight, mPaintInterface);

            if (wonBooster) {
                mGui.mBackground.drawStars(canvas, 255);
            }

        }

    }


}
