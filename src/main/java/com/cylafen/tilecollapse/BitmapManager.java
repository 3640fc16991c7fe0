/*
 * Loads the game's images from Android drawable resources and keeps them in public fields that
 * drawing code reads directly. A Resources object must arrive first, through setResources or
 * initialize(Resources, boolean). initBitmaps then decodes interface art, tile art and obstacle
 * art, and picks the plain or the _cb tile drawables from Singleton's mColorBlindEnabled flag.
 * scaleBitmaps resizes the decoded bitmaps once to tile and screen sizes, guarded by
 * bitmapsScaled, which initBitmaps clears so a fresh decode is scaled again. initBackground works
 * apart from these: it decodes one background by number, skips the decode when the number repeats,
 * and fits the result to the screen. Errors in decoding or scaling are caught, sent to
 * Singleton.logToServer, and become a false result or a bitmap left as it was.
 */
package com.cylafen.tilecollapse;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.util.Log;

/**
 * A single holder for every bitmap the game draws. Its fields are public and are replaced in place
 * by the methods below, so callers always read whatever the last decode or scale produced.
 */
public class BitmapManager {
    public Bitmap mWheelBitmap;
    public Bitmap mShadowBitmap;
    public Bitmap mDialogBg2Bitmap;
    public Bitmap mRatingStarBitmap;
    public Bitmap mRatingStarGreyBitmap;
    /**
     * Written only by initBackground. Depending on the background id, it is either stretched to
     * the exact screen size or scaled to the screen width with its aspect ratio kept.
     */
    public Bitmap mBackgroundBitmap;
    public Bitmap mBoosterVideoBitmap;
    public Bitmap mParticleBitmap;
    public Bitmap mTileStyleOrange;
    public Bitmap mTileStyleCyan;
    public Bitmap mTileStyleGreen;
    public Bitmap mTileStyleBlue;
    public Bitmap mTileStyleRed;
    public Bitmap mTileStyleYellow;
    public Bitmap mTileStyleGrey;
    /**
     * Written by three methods. initBitmaps decodes cloud1 here when the field is null,
     * scaleBitmaps resizes it to a quarter of the width, and initBackground overwrites it for
     * backgrounds 4, 9 and 14. Background 4 and 14 use cloud5 at half the width.
     */
    public Bitmap mCloud1Bitmap;
    public Bitmap mCloud2Bitmap;
    public Bitmap mCloud3Bitmap;
    public Bitmap mCloud4Bitmap;
    public Bitmap mLowerGuiBitmap;
    public Bitmap mTopbarBitmap;
    public Bitmap mTileStylePurple;

    //sprites
    public Bitmap mSpriteStar2Bitmap;

    //ui
    public Bitmap mBtnContinueBitmap;
    public Bitmap mDialogBgBitmap;
    public Bitmap mDialogTutBitmap;
    public Bitmap mIconHintBitmap;
    public Bitmap mBoosterBomb;
    public Bitmap mIconBoosterMoreMovesBitmap;
    public Bitmap mIconBoosterBombBitmap;
    public Bitmap mTouchBitmap;
    public Bitmap mShardBitmap;
    /**
     * The id from the latest initBackground call. It is set even when the decode is skipped, and
     * the cloud step at the end of initBackground reads it.
     */
    public int backgroundType;
    /**
     * Stays null until setResources or initialize(Resources, boolean) sets it, so any decode that
     * runs before then has no resources to read from. The no-argument initialize uses whatever
     * value is already here.
     */
    private Resources mRes;
    /**
     * The id whose image was last decoded. It starts at -1, which no background has.
     */
    public int mPreviousBackgroundBitmap = -1;

    //tiles
    public Bitmap mTileDarkblueBitmap;
    public Bitmap mTileGreenBitmap;
    public Bitmap mTileCyanBitmap;
    public Bitmap mTileRedBitmap;
    public Bitmap mTilePinkBitmap;
    public Bitmap mTileBrownBitmap;
    public Bitmap mTileWhiteBitmap;
    public Bitmap mTileBlackBitmap;
    public Bitmap mTileBlueBitmap;
    public Bitmap mTileYellowBitmap;
    public Bitmap mTileLightwhiteBitmap;
    public Bitmap mTileOrangeBitmap;
    public Bitmap mTileLightPinkBitmap;
    public Bitmap mTileDarkGreyBitmap;
    public Bitmap mTileDarkGreenBitmap;
    public Bitmap mTileDarkRedBitmap;
    public Bitmap mTileSkinBitmap;
    public Bitmap mTilePurpleBitmap;

    public Bitmap mTileStripeBitmap;
    public Bitmap mTileGooBitmap;
    public Bitmap mTilePGooBitmap;
    public Bitmap mTileFireBitmap;
    public Bitmap mTileWaterBitmap;
    public Bitmap mTileHorBitmap;
    public Bitmap mTileVerBitmap;
    public Bitmap mTileHorVerBitmap;
    public Bitmap mTileBombBitmap;
    public Bitmap mTileBombAltBitmap;
    public Bitmap mTileBrick;
    public Bitmap mTileColor1;
    public Bitmap mTileColor2;
    public Bitmap mTileArcade1Bitmap;
    public Bitmap mTileArcade2Bitmap;
    public Bitmap mTileArcade3Bitmap;
    public Bitmap mTileArcade4Bitmap;
    public Bitmap mTileBonusAlt;
    public Bitmap mTileBooster;
    public Bitmap mTileShiftRightBitmap;
    public Bitmap mTileSteel;
    public Bitmap mTileGlass;
    public Bitmap mTileChocolate;
    public Bitmap mTileSand;
    public Bitmap mTilePalePurple;
    public Bitmap mTileHotPink;
    public Bitmap mTileJungle;
    public Bitmap mTileLime;
    public Bitmap mTilePaleGreen;
    public Bitmap mTilePaleDarkGreen;
    public Bitmap mTileHotBlue;
    public Bitmap mTileBgGreen;
    public Bitmap mTileBgBlue;
    public Bitmap mTileBgYellow;
    public Bitmap mTileBgRed;
    public Bitmap mTileBgPink;

    //tileTypes

    public static final int TILEDARKBLUE = 1;
    public static final int TILEGREEN = 2;
    public static final int TILECYAN = 3; //cyan
    public static final int TILERED = 4;
    public static final int TILEPINK = 5;
    public static final int TILEBROWN = 6;
    public static final int TILEWHITE = 7;
    public static final int TILEBLACK = 8;
    public static final int TILEBLUE = 9;
    public static final int TILESTYLEPURPLE = 10;
    public static final int TILESTYLEORANGE = 11;
    public static final int TILESTYLECYAN = 12;
    public static final int TILELIGHTPINK = 13;
    public static final int TILEYELLOW = 14;
    public static final int TILELIGHTWHITE = 15;
    public static final int TILEORANGE = 16;
    public static final int TILEDARKGREY = 17;
    public static final int TILEDARKGREEN = 19;
    public static final int TILEDARKRED = 18;
    public static final int TILESKIN = 20;
    public static final int TILEPURPLE = 23;
    public static final int TILESTYLEGREEN = 25;
    public static final int TILESTYLEBLUE = 26;
    public static final int TILESTYLEGREY = 24;
    public static final int TILESTYLERED = 21;
    public static final int TILESTYLEYELLOW = 22;
    public static final int TILEPLUS = 36;

    // obstacles
    public static final int TILESTRIPE = 40;
    public static final int TILEGOO = 41;
    public static final int TILEPGOO = 42;
    public static final int TILEFIRE = 43;
    public static final int TILEWATER = 45;

    public static final int TILEMINUS = 49;
    public static final int TILEHOR = 50;
    public static final int TILEVER = 51;
    public static final int TILEHORVER = 52;
    public static final int TILEBOMB = 53;
    public static final int TILEBONUS = 54;
    public static final int TILEBRICK = 55;
    public static final int TILEBOOSTER = 56;
    public static final int TILESHIFTLEFT = 57;
    public static final int TILESHIFTRIGHT = 58;
    public static final int TILEGLASS = 59;

    public static final int TILEBGGREEN = 72;
    public static final int TILEBGBLUE = 71;
    public static final int TILEBGYELLOW = 84;
    public static final int TILEBGRED = 74;
    public static final int TILEBGPINK = 75;
    public static final int TILEHOTBLUE = 81;
    public static final int TILEPALEGREEN = 82;
    public static final int TILESTEEL = 83;
    public static final int TILEHOTPINK = 85;
    public static final int TILECHOCOLATE = 87;
    public static final int TILEPALEPURPLE = 86;
    public static final int TILESAND = 88;
    public static final int TILECOLORBLOCK4 = 70;
    public static final int TILECOLORBLOCK3 = 91;
    public static final int TILEJUNGLE = 89;
    public static final int TILEPALEDARKGREEN = 90;
    public static final int TILELIME = 92;

    /**
     * The arcade ids sit beside the four mTileArcade bitmaps. Those bitmaps reuse the ordinary
     * blue, green, red and light-white tile drawables but are scaled to their own size.
     */
    public static final int TILEARCADE1 = 93;
    public static final int TILEARCADE2 = 94;
    public static final int TILEARCADE3 = 95;
    public static final int TILEARCADE4 = 96;


    /**
     * Options used by initBackground. inScaled false decodes at the image's own pixel size, with
     * no density scaling. ARGB_8888 keeps full color and alpha. initBitmaps builds its own local
     * options instead of using this field.
     */
    BitmapFactory.Options myOptions = new BitmapFactory.Options();
    /**
     * True once scaleBitmaps has finished a full pass. It is false again after every initBitmaps
     * call, because that call may have put fresh, unscaled bitmaps into the fields.
     */
    public boolean bitmapsScaled = false;

    private Rect mRectS;
    private Rect mRectD;
    /**
     * Two bonus-tile slots. Each is decoded separately from the same tilebonus drawable, so they
     * are distinct bitmap objects.
     */
    public Bitmap[] mTileBonus = new Bitmap[2];

    /** Set while the tiles hold the _cb art, which the plain branch of initBitmaps replaces. */
    private boolean mColorBlindTiles;


    /**
     * Prepares the shared decode options. It does not set mRes, so setResources or
     * initialize(Resources, boolean) has to run before any decode.
     */
    public BitmapManager() {
        myOptions = new BitmapFactory.Options();
        myOptions.inDither = true;
        myOptions.inScaled = false;
        myOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;

        mRectS = new Rect();
        mRectD = new Rect();
    }

    /**
     * Only stores the reference. Nothing is decoded until initBackground or initBitmaps runs.
     */
    public void setResources(Resources res) {
        mRes = res;
    }

    /**
     * Decodes the background picked by the id in background and sizes it to screenWidth by
     * screenHeight. A repeated id keeps the bitmap that is already scaled and only redoes the
     * cloud step at the end. The bitmapScale argument is not read here.
     */
    public void initBackground(int background, int screenWidth, int screenHeight, String bitmapScale) {
        try {
            backgroundType = background;
            Bitmap newBg;

            // mPreviousBackgroundBitmap starts at -1, so the first request always decodes.
            if (background != mPreviousBackgroundBitmap) {
                Log.v("", "initBackground from resource");
                // The id is recorded before any decode, so the skip test above depends only on
                // which id was asked for last. It does not depend on whether the decode below
                // succeeded.
                mPreviousBackgroundBitmap = background;

                // Each branch decodes one drawable with the field options and makes it the new
                // mBackgroundBitmap, ready for the scaling step below.
                if (background == 0) {
                    newBg = BitmapFactory.decodeResource(mRes, R.drawable.backgroundempty, myOptions);
                    mBackgroundBitmap = newBg;
                } else if (background == 1) {
                    newBg = BitmapFactory.decodeResource(mRes, R.drawable.background, myOptions);
                    mBackgroundBitmap = newBg;
                } else if (background == 3) {
                    newBg = BitmapFactory.decodeResource(mRes, R.drawable.bggradientbrightblur2, myOptions);
                    mBackgroundBitmap = newBg;
                } else if (background == 4) {
                    newBg = BitmapFactory.decodeResource(mRes, R.drawable.bggradientbright3, myOptions);
                    mBackgroundBitmap = newBg;
                } else if (background == 5) {
                    newBg = BitmapFactory.decodeResource(mRes, R.drawable.castle, myOptions);
                    mBackgroundBitmap = newBg;
                } else if (background == 6) {
                    newBg = BitmapFactory.decodeResource(mRes, R.drawable.backgroundcubes, myOptions);
                    mBackgroundBitmap = newBg;
                } else if (background == 7) {
                    newBg = BitmapFactory.decodeResource(mRes, R.drawable.space2, myOptions);
                    mBackgroundBitmap = newBg;

                } else if (background == 8) {
                    newBg = BitmapFactory.decodeResource(mRes, R.drawable.candy, myOptions);
                    mBackgroundBitmap = newBg;
                } else if (background == 9) {
                    newBg = BitmapFactory.decodeResource(mRes, R.drawable.backgroundskyline, myOptions);
                    mBackgroundBitmap = newBg;
                } else if (background == 10) {
                    newBg = BitmapFactory.decodeResource(mRes, R.drawable.bgclouds, myOptions);
                    mBackgroundBitmap = newBg;
                } else if (background == 11) {
                    newBg = BitmapFactory.decodeResource(mRes, R.drawable.space1, myOptions);
                    mBackgroundBitmap = newBg;
                } else if (background == 12) {
                    newBg = BitmapFactory.decodeResource(mRes, R.drawable.bgstars2, myOptions);
                    mBackgroundBitmap = newBg;
                } else if (background == 13) {
                    newBg = BitmapFactory.decodeResource(mRes, R.drawable.bgswirl, myOptions);
                    mBackgroundBitmap = newBg;
                } else if (background == 14) {
                    newBg = BitmapFactory.decodeResource(mRes, R.drawable.polygon, myOptions);
                    mBackgroundBitmap = newBg;
                } else if (background == 15) {
                    newBg = BitmapFactory.decodeResource(mRes, R.drawable.forest, myOptions);
                    mBackgroundBitmap = newBg;
                } else if (background == 16) {
                    newBg = BitmapFactory.decodeResource(mRes, R.drawable.backgroundstripes, myOptions);
                    mBackgroundBitmap = newBg;
                } else if (background == 17) {
                    newBg = BitmapFactory.decodeResource(mRes, R.drawable.hairspray, myOptions);
                    mBackgroundBitmap = newBg;
                } else if (background == 18) {
                    newBg = BitmapFactory.decodeResource(mRes, R.drawable.park, myOptions);
                    mBackgroundBitmap = newBg;
                } else if (background == 19) {
                    newBg = BitmapFactory.decodeResource(mRes, R.drawable.park2, myOptions);
                    mBackgroundBitmap = newBg;
                } else if (background == 20) {
                    newBg = BitmapFactory.decodeResource(mRes, R.drawable.rocket, myOptions);
                    mBackgroundBitmap = newBg;
                } else if (background == 21) {
                    newBg = BitmapFactory.decodeResource(mRes, R.drawable.pyramids, myOptions);
                    mBackgroundBitmap = newBg;
                } else if (background == 22) {
                    newBg = BitmapFactory.decodeResource(mRes, R.drawable.stones, myOptions);
                    mBackgroundBitmap = newBg;
                } else if (background == 23) {
                    newBg = BitmapFactory.decodeResource(mRes, R.drawable.bgblue, myOptions);
                    mBackgroundBitmap = newBg;
                } else if (background == 24) {
                    newBg = BitmapFactory.decodeResource(mRes, R.drawable.bgarcade, myOptions);
                    mBackgroundBitmap = newBg;
                } else if (background == 25) {
                    newBg = BitmapFactory.decodeResource(mRes, R.drawable.bgice, myOptions);
                    mBackgroundBitmap = newBg;
                }

                // This is the list of ids that keep their aspect ratio. Within 0 to 25, ids 0, 1,
                // 2, 6, 12 and 13 fall through to the stretch. For example, with a 1080 by 1920
                // screen and a 720 by 1600 image, the width path gives a ratio of 1.5 and a 1080
                // by 2400 bitmap, while the stretch path gives exactly 1080 by 1920.
                if (backgroundType != 15 && backgroundType != 4
                        && backgroundType != 3 && backgroundType != 9
                        && backgroundType != 14 && backgroundType != 5
                        && backgroundType != 11 && backgroundType != 7
                        && backgroundType != 8 && backgroundType != 16
                        && backgroundType != 17 && backgroundType != 18
                        && backgroundType != 19 && backgroundType != 20
                        && backgroundType != 21 && backgroundType != 22
                        && backgroundType != 10 && backgroundType != 23
                        && backgroundType != 24 && backgroundType != 25) {
                    // The filter flag true asks for bilinear filtering when resizing. The decoded
                    // bitmap is replaced by the scaled copy.
                    mBackgroundBitmap = Bitmap.createScaledBitmap(mBackgroundBitmap, screenWidth, screenHeight, true);
                } else {
                    mBackgroundBitmap = createScaledBitmapWithWidth(mBackgroundBitmap, screenWidth);
                }
            }

            // This runs on every call, even when the background id did not change, so cloud5 or
            // cloud1 is decoded again each time. On a 1080-wide screen, backgrounds 4 and 14 get a
            // 540-wide cloud and background 9 gets a 270-wide one. Any cloud1 set by initBitmaps
            // or scaleBitmaps is replaced.
            if (backgroundType == 14 || backgroundType == 4) {
                mCloud1Bitmap = BitmapFactory.decodeResource(mRes, R.drawable.cloud5, myOptions);
                mCloud1Bitmap = createScaledBitmapWithWidth(mCloud1Bitmap, (int) (screenWidth * 0.5F));
            } else if (backgroundType == 9) {
                mCloud1Bitmap = BitmapFactory.decodeResource(mRes, R.drawable.cloud1, myOptions);
                mCloud1Bitmap = createScaledBitmapWithWidth(mCloud1Bitmap, (int) (screenWidth * 0.25F));
            }
        } catch (OutOfMemoryError e) {
            // The error is reported and the method returns normally. Fields already assigned
            // before the failure keep their new values.
            Singleton.getInstance().logToServer("CRASH initBackground " + e.toString());
        } catch (Exception e) {
            Singleton.getInstance().logToServer("CRASH initBackground " + e.toString());
        }
    }

    /**
     * mTileBgBlue marks an earlier load: non-null and at least 2 pixels wide means initBitmaps has
     * run. canRecycle true forces initBitmaps to run anyway, but that call only refills null
     * fields and the always-decoded ones. The result is true when the marker is present or when
     * initBitmaps succeeds.
     */
    public boolean initialize(Resources res, boolean canRecycle) {
        mRes = res;

        if (mTileBgBlue != null && mTileBgBlue.getWidth() >= 2 && canRecycle == false) {
            Log.v("", "bitmapmanager already initalized");
            return true;
        } else {
            Log.v("", "bitmapmanager initalize");
            if (initBitmaps() == true) {
                return true;
            }
        }

        return false;

    }

    /**
     * The same check without the canRecycle override. It decodes with the mRes already held, so
     * setResources or the other overload must have supplied it.
     */
    public boolean initialize() {
        if (mTileBgBlue != null && mTileBgBlue.getWidth() >= 2) {
            Log.v("", "bitmapmanager already initalized");
            return true;
        } else {
            Log.v("", "bitmapmanager initalize");
            if (initBitmaps() == true) {
                return true;
            }
        }

        return false;

    }

    /**
     * Decodes every bitmap this class holds and returns false if decoding throws. For most fields
     * it decodes only when the field is still null, so bitmaps kept from an earlier call are
     * reused as they are, including ones scaleBitmaps has already resized. The color-blind tile
     * set, mTileBgGreen and mShadowBitmap are decoded again on every call, and the plain tiles
     * again on the first call after it.
     */
    public boolean initBitmaps() {
        // This local object hides the field of the same name. The second inPreferredConfig
        // assignment wins, so these decodes ask for RGB_565: 2 bytes per pixel with no alpha, half
        // the 4 bytes of ARGB_8888.
        BitmapFactory.Options myOptions = new BitmapFactory.Options();
        myOptions.inDither = true;
        myOptions.inScaled = false;
        myOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;
        myOptions.inPreferredConfig = Bitmap.Config.RGB_565;

        // Cleared before any decode so that the next scaleBitmaps call does a full pass. A field
        // kept from an earlier scale is resized to the same target again, so its size does not
        // change. For example, a 96-wide tile with tileSize 96 gives a ratio of 1.0.
        bitmapsScaled = false;
        try {
            // Each null check decodes once. If BitmapFactory cannot decode a resource it returns
            // null, and that field is tried again on the next call.
            if (mSpriteStar2Bitmap == null) {
                mSpriteStar2Bitmap = BitmapFactory.decodeResource(mRes, R.drawable.spritestar2, myOptions);
            }

            if (mBtnContinueBitmap == null) {
                mBtnContinueBitmap = BitmapFactory.decodeResource(mRes, R.drawable.btncontinue, myOptions);
            }

            if (mDialogBgBitmap == null) {
                mDialogBgBitmap = BitmapFactory.decodeResource(mRes, R.drawable.dialogbgimage, myOptions);
            }
            if (mDialogBg2Bitmap == null) {
                mDialogBg2Bitmap = BitmapFactory.decodeResource(mRes, R.drawable.dialogbgimage2, myOptions);
            }
            if (mLowerGuiBitmap == null) {
                mLowerGuiBitmap = BitmapFactory.decodeResource(mRes, R.drawable.lowergui, myOptions);
            }
            if (mWheelBitmap == null) {
                mWheelBitmap = BitmapFactory.decodeResource(mRes, R.drawable.wheel, myOptions);
            }
            if (mBoosterVideoBitmap == null) {
                mBoosterVideoBitmap = BitmapFactory.decodeResource(mRes, R.drawable.freeboosters, myOptions);
            }
            // If initBackground already put a cloud here, that bitmap is kept and this decode is
            // skipped.
            if (mCloud1Bitmap == null) {
                mCloud1Bitmap = BitmapFactory.decodeResource(mRes, R.drawable.cloud1, myOptions);
            }
            if (mCloud2Bitmap == null) {
                mCloud2Bitmap = BitmapFactory.decodeResource(mRes, R.drawable.cloud2, myOptions);
            }
            if (mCloud3Bitmap == null) {
                mCloud3Bitmap = BitmapFactory.decodeResource(mRes, R.drawable.cloud3, myOptions);
            }
            if (mCloud4Bitmap == null) {
                mCloud4Bitmap = BitmapFactory.decodeResource(mRes, R.drawable.cloud4, myOptions);
            }
            if (mDialogTutBitmap == null) {
                mDialogTutBitmap = BitmapFactory.decodeResource(mRes, R.drawable.tut1, myOptions);
            }
            if (mTopbarBitmap == null) {
                mTopbarBitmap = BitmapFactory.decodeResource(mRes, R.drawable.topbar, myOptions);
            }
            if (mParticleBitmap == null) {
                mParticleBitmap = BitmapFactory.decodeResource(mRes, R.drawable.particle, myOptions);
            }
            if (mShardBitmap == null) {
                mShardBitmap = BitmapFactory.decodeResource(mRes, R.drawable.shard, myOptions);
            }
            if (mTouchBitmap == null) {
                mTouchBitmap = BitmapFactory.decodeResource(mRes, R.drawable.touchcircle, myOptions);
            }
            if (mRatingStarBitmap == null) {
                mRatingStarBitmap = BitmapFactory.decodeResource(mRes, R.drawable.spriteratingstar, myOptions);
            }
            if (mRatingStarGreyBitmap == null) {
                mRatingStarGreyBitmap = BitmapFactory.decodeResource(mRes, R.drawable.spriteratingstargrey, myOptions);
            }
            if (mIconHintBitmap == null) {
                mIconHintBitmap = BitmapFactory.decodeResource(mRes, R.drawable.iconhint, myOptions);
            }
            if (mBoosterBomb == null) {
                mBoosterBomb = BitmapFactory.decodeResource(mRes, R.drawable.boosterboomb, myOptions);
            }
            if (mIconBoosterBombBitmap == null) {
                mIconBoosterBombBitmap = BitmapFactory.decodeResource(mRes, R.drawable.iconboosterbomb, myOptions);
            }
            if (mIconBoosterMoreMovesBitmap == null) {
                mIconBoosterMoreMovesBitmap = BitmapFactory.decodeResource(mRes, R.drawable.iconboostermoremoves, myOptions);
            }
            // With color blindness off, tiles are decoded only when missing. Tiles decoded
            // earlier from _cb drawables are dropped first, so the plain ones replace them.
            if (Singleton.getInstance().mColorBlindEnabled == false) {
                if (mColorBlindTiles) {
                    // The list covers only fields that the _cb branch fills from _cb drawables.
                    // Sand, jungle, lime, the Bg tiles and the hot tiles use the same plain
                    // drawables in both branches, so they are left alone here.
                    mTileDarkblueBitmap = mTileGreenBitmap = mTileCyanBitmap = mTileRedBitmap = mTilePinkBitmap = null;
                    mTileBrownBitmap = mTileWhiteBitmap = mTileBlackBitmap = mTileBlueBitmap = mTileYellowBitmap = null;
                    mTileLightwhiteBitmap = mTileOrangeBitmap = mTileLightPinkBitmap = mTileDarkGreyBitmap = null;
                    mTileDarkGreenBitmap = mTileDarkRedBitmap = mTileSkinBitmap = mTilePurpleBitmap = null;
                    mTileStyleRed = mTileStyleGrey = mTileStyleGreen = mTileStyleBlue = mTileStylePurple = null;
                    mTileStyleOrange = mTileStyleCyan = mTileStyleYellow = mTileChocolate = null;
                    mTilePalePurple = mTilePaleGreen = mTilePaleDarkGreen = null;
                    // Cleared after the nulling, so the following null checks decode the plain art
                    // and later plain calls skip this block.
                    mColorBlindTiles = false;
                }
                if (mTileDarkblueBitmap == null) {
                    mTileDarkblueBitmap = BitmapFactory.decodeResource(mRes, R.drawable.tiledarkblue, myOptions);
                }
                if (mTileGreenBitmap == null) {
                    mTileGreenBitmap = BitmapFactory.decodeResource(mRes, R.drawable.tilegreen, myOptions);
                }
                if (mTileCyanBitmap == null) {
                    mTileCyanBitmap = BitmapFactory.decodeResource(mRes, R.drawable.tilecyan, myOptions);
                }
                if (mTileRedBitmap == null) {
                    mTileRedBitmap = BitmapFactory.decodeResource(mRes, R.drawable.tilered, myOptions);
                }
                if (mTilePinkBitmap == null) {
                    mTilePinkBitmap = BitmapFactory.decodeResource(mRes, R.drawable.tilepink, myOptions);
                }
                if (mTileBrownBitmap == null) {
                    mTileBrownBitmap = BitmapFactory.decodeResource(mRes, R.drawable.tilebrown, myOptions);
                }
                if (mTileWhiteBitmap == null) {
                    mTileWhiteBitmap = BitmapFactory.decodeResource(mRes, R.drawable.tilewhite, myOptions);
                }
                if (mTileBlackBitmap == null) {
                    mTileBlackBitmap = BitmapFactory.decodeResource(mRes, R.drawable.tileblack, myOptions);
                }
                if (mTileBlueBitmap == null) {
                    mTileBlueBitmap = BitmapFactory.decodeResource(mRes, R.drawable.tileblue, myOptions);
                }
                if (mTileYellowBitmap == null) {
                    mTileYellowBitmap = BitmapFactory.decodeResource(mRes, R.drawable.tileyellow, myOptions);
                }
                if (mTileLightwhiteBitmap == null) {
                    mTileLightwhiteBitmap = BitmapFactory.decodeResource(mRes, R.drawable.tilelightwhite, myOptions);
                }
                if (mTileOrangeBitmap == null) {
                    mTileOrangeBitmap = BitmapFactory.decodeResource(mRes, R.drawable.tileorange, myOptions);
                }
                if (mTileLightPinkBitmap == null) {
                    mTileLightPinkBitmap = BitmapFactory.decodeResource(mRes, R.drawable.tilelightpink, myOptions);
                }
                if (mTileDarkGreyBitmap == null) {
                    mTileDarkGreyBitmap = BitmapFactory.decodeResource(mRes, R.drawable.tiledarkgrey, myOptions);
                }
                if (mTileDarkGreenBitmap == null) {
                    mTileDarkGreenBitmap = BitmapFactory.decodeResource(mRes, R.drawable.tiledarkgreen, myOptions);
                }
                if (mTileDarkRedBitmap == null) {
                    mTileDarkRedBitmap = BitmapFactory.decodeResource(mRes, R.drawable.tiledarkred, myOptions);
                }

                if (mTileSkinBitmap == null) {
                    mTileSkinBitmap = BitmapFactory.decodeResource(mRes, R.drawable.tileskin, myOptions);
                }
                if (mTilePurpleBitmap == null) {
                    mTilePurpleBitmap = BitmapFactory.decodeResource(mRes, R.drawable.tilepurple, myOptions);
                }
                if (mTileStyleRed == null) {
                    mTileStyleRed = BitmapFactory.decodeResource(mRes, R.drawable.tilestylered, myOptions);
                }
                if (mTileStyleGrey == null) {
                    mTileStyleGrey = BitmapFactory.decodeResource(mRes, R.drawable.tilestylegrey, myOptions);
                }
                if (mTileStyleGreen == null) {
                    mTileStyleGreen = BitmapFactory.decodeResource(mRes, R.drawable.tilestylegreen, myOptions);
                }

                if (mTileStyleBlue == null) {
                    mTileStyleBlue = BitmapFactory.decodeResource(mRes, R.drawable.tilestyleblue, myOptions);
                }

                if (mTileStylePurple == null) {
                    mTileStylePurple = BitmapFactory.decodeResource(mRes, R.drawable.tilestylepurple, myOptions);
                }
                if (mTileStyleOrange == null) {
                    mTileStyleOrange = BitmapFactory.decodeResource(mRes, R.drawable.tilestyleorange, myOptions);
                }

                if (mTileStyleCyan == null) {
                    mTileStyleCyan = BitmapFactory.decodeResource(mRes, R.drawable.tilestylecyan, myOptions);
                }
                if (mTileStyleYellow == null) {
                    mTileStyleYellow = BitmapFactory.decodeResource(mRes, R.drawable.tilestyleyellow, myOptions);
                }
                if (mTileChocolate == null) {
                    mTileChocolate = BitmapFactory.decodeResource(mRes, R.drawable.tilechocolate, myOptions);
                }
                if (mTileSand == null) {
                    mTileSand = BitmapFactory.decodeResource(mRes, R.drawable.tilesand, myOptions);
                }
                if (mTileJungle == null) {
                    mTileJungle = BitmapFactory.decodeResource(mRes, R.drawable.tilejungle, myOptions);
                }
                if (mTileLime == null) {
                    mTileLime = BitmapFactory.decodeResource(mRes, R.drawable.tilelime, myOptions);
                }
                // Unlike its neighbours, this field is decoded on every call, so it always holds a
                // fresh, unscaled copy until scaleBitmaps runs again.
                mTileBgGreen = BitmapFactory.decodeResource(mRes, R.drawable.tilebggreen, myOptions);
                // This is the field both initialize overloads test to decide whether loading has
                // already happened.
                if (mTileBgBlue == null) {
                    mTileBgBlue = BitmapFactory.decodeResource(mRes, R.drawable.tilebgblue, myOptions);
                }
                if (mTileBgYellow == null) {
                    mTileBgYellow = BitmapFactory.decodeResource(mRes, R.drawable.tilebgyellow, myOptions);
                }
                if (mTileBgRed == null) {
                    mTileBgRed = BitmapFactory.decodeResource(mRes, R.drawable.tilebgred, myOptions);
                }
                if (mTileBgPink == null) {
                    mTileBgPink = BitmapFactory.decodeResource(mRes, R.drawable.tilebgpink, myOptions);
                }
                if (mTileHotPink == null) {
                    mTileHotPink = BitmapFactory.decodeResource(mRes, R.drawable.tilehotpink, myOptions);
                }
                if (mTileHotBlue == null) {
                    mTileHotBlue = BitmapFactory.decodeResource(mRes, R.drawable.tilehotblue, myOptions);
                }
                if (mTilePalePurple == null) {
                    mTilePalePurple = BitmapFactory.decodeResource(mRes, R.drawable.tilepalepurple, myOptions);
                }
                if (mTilePaleGreen == null) {
                    mTilePaleGreen = BitmapFactory.decodeResource(mRes, R.drawable.tilepalegreen, myOptions);
                }
                if (mTilePaleDarkGreen == null) {
                    mTilePaleDarkGreen = BitmapFactory.decodeResource(mRes, R.drawable.tilepaledarkgreen, myOptions);
                }
            } else {
                // The flag is set before the decodes. If one of them throws, the next plain call
                // still drops the mixed set of tiles.
                mColorBlindTiles = true;
                // In this branch every tile is decoded again on each call, replacing any bitmaps
                // that were already scaled. That is why bitmapsScaled was cleared above.
                mTileDarkblueBitmap = BitmapFactory.decodeResource(mRes, R.drawable.tiledarkblue_cb, myOptions);
                mTileGreenBitmap = BitmapFactory.decodeResource(mRes, R.drawable.tilegreen_cb, myOptions);
                mTileCyanBitmap = BitmapFactory.decodeResource(mRes, R.drawable.tilecyan_cb, myOptions);
                mTileRedBitmap = BitmapFactory.decodeResource(mRes, R.drawable.tilered_cb, myOptions);
                mTilePinkBitmap = BitmapFactory.decodeResource(mRes, R.drawable.tilepink_cb, myOptions);
                mTileBrownBitmap = BitmapFactory.decodeResource(mRes, R.drawable.tilebrown_cb, myOptions);
                mTileWhiteBitmap = BitmapFactory.decodeResource(mRes, R.drawable.tilewhite_cb, myOptions);
                mTileBlackBitmap = BitmapFactory.decodeResource(mRes, R.drawable.tileblack_cb, myOptions);
                mTileBlueBitmap = BitmapFactory.decodeResource(mRes, R.drawable.tileblue_cb, myOptions);
                mTileYellowBitmap = BitmapFactory.decodeResource(mRes, R.drawable.tileyellow_cb, myOptions);
                mTileLightwhiteBitmap = BitmapFactory.decodeResource(mRes, R.drawable.tilelightwhite_cb, myOptions);
                mTileOrangeBitmap = BitmapFactory.decodeResource(mRes, R.drawable.tileorange_cb, myOptions);
                mTileLightPinkBitmap = BitmapFactory.decodeResource(mRes, R.drawable.tilelightpink_cb, myOptions);
                mTileDarkGreyBitmap = BitmapFactory.decodeResource(mRes, R.drawable.tiledarkgrey_cb, myOptions);
                mTileDarkGreenBitmap = BitmapFactory.decodeResource(mRes, R.drawable.tiledarkgreen_cb, myOptions);
                mTileDarkRedBitmap = BitmapFactory.decodeResource(mRes, R.drawable.tiledarkred_cb, myOptions);
                mTileSkinBitmap = BitmapFactory.decodeResource(mRes, R.drawable.tileskin_cb, myOptions);
                mTilePurpleBitmap = BitmapFactory.decodeResource(mRes, R.drawable.tilepurple_cb, myOptions);
                mTileStyleRed = BitmapFactory.decodeResource(mRes, R.drawable.tilestylered_cb, myOptions);
                mTileStyleGrey = BitmapFactory.decodeResource(mRes, R.drawable.tilestylegrey_cb, myOptions);
                mTileStyleGreen = BitmapFactory.decodeResource(mRes, R.drawable.tilestylegreen_cb, myOptions);
                mTileStyleBlue = BitmapFactory.decodeResource(mRes, R.drawable.tilestyleblue_cb, myOptions);
                mTileStylePurple = BitmapFactory.decodeResource(mRes, R.drawable.tilestylepurple_cb, myOptions);
                mTileStyleOrange = BitmapFactory.decodeResource(mRes, R.drawable.tilestyleorange_cb, myOptions);
                mTileStyleCyan = BitmapFactory.decodeResource(mRes, R.drawable.tilestylecyan_cb, myOptions);
                mTileStyleYellow = BitmapFactory.decodeResource(mRes, R.drawable.tilestyleyellow_cb, myOptions);
                mTileChocolate = BitmapFactory.decodeResource(mRes, R.drawable.tilechocolate_cb, myOptions);
                // These fields use the plain drawables in both branches, but here they are decoded
                // again rather than only when null.
                mTileSand = BitmapFactory.decodeResource(mRes, R.drawable.tilesand, myOptions);
                mTileJungle = BitmapFactory.decodeResource(mRes, R.drawable.tilejungle, myOptions);
                mTileLime = BitmapFactory.decodeResource(mRes, R.drawable.tilelime, myOptions);
                mTileBgGreen = BitmapFactory.decodeResource(mRes, R.drawable.tilebggreen, myOptions);
                // Decoded unconditionally here, so the marker that initialize checks becomes an
                // unscaled bitmap again.
                mTileBgBlue = BitmapFactory.decodeResource(mRes, R.drawable.tilebgblue, myOptions);
                mTileBgYellow = BitmapFactory.decodeResource(mRes, R.drawable.tilebgyellow, myOptions);
                mTileBgRed = BitmapFactory.decodeResource(mRes, R.drawable.tilebgred, myOptions);
                mTileBgPink = BitmapFactory.decodeResource(mRes, R.drawable.tilebgpink, myOptions);
                mTileHotPink = BitmapFactory.decodeResource(mRes, R.drawable.tilehotpink, myOptions);
                mTileHotBlue = BitmapFactory.decodeResource(mRes, R.drawable.tilehotblue, myOptions);
                mTilePalePurple = BitmapFactory.decodeResource(mRes, R.drawable.tilepalepurple_cb, myOptions);
                mTilePaleGreen = BitmapFactory.decodeResource(mRes, R.drawable.tilepalegreen_cb, myOptions);
                mTilePaleDarkGreen = BitmapFactory.decodeResource(mRes, R.drawable.tilepaledarkgreen_cb, myOptions);
            }

            // Obstacle and special tiles do not depend on the color-blind setting. Each one is
            // decoded only while its field is null.
            if (mTileStripeBitmap == null) {
                mTileStripeBitmap = BitmapFactory.decodeResource(mRes, R.drawable.tilestripe, myOptions);
            }
            if (mTileGooBitmap == null) {
                mTileGooBitmap = BitmapFactory.decodeResource(mRes, R.drawable.tilegoo, myOptions);
            }
            if (mTilePGooBitmap == null) {
                mTilePGooBitmap = BitmapFactory.decodeResource(mRes, R.drawable.tilepgoo, myOptions);
            }
            if (mTileFireBitmap == null) {
                mTileFireBitmap = BitmapFactory.decodeResource(mRes, R.drawable.tilefire, myOptions);
            }
            if (mTileWaterBitmap == null) {
                mTileWaterBitmap = BitmapFactory.decodeResource(mRes, R.drawable.tilewater, myOptions);
            }
            if (mTileHorBitmap == null) {
                mTileHorBitmap = BitmapFactory.decodeResource(mRes, R.drawable.tilehor, myOptions);
            }
            if (mTileVerBitmap == null) {
                mTileVerBitmap = BitmapFactory.decodeResource(mRes, R.drawable.tilever, myOptions);
            }
            if (mTileHorVerBitmap == null) {
                mTileHorVerBitmap = BitmapFactory.decodeResource(mRes, R.drawable.tilehorver, myOptions);
            }
            if (mTileBombBitmap == null) {
                mTileBombBitmap = BitmapFactory.decodeResource(mRes, R.drawable.tilebomb1, myOptions);
            }
            if (mTileBombAltBitmap == null) {
                mTileBombAltBitmap = BitmapFactory.decodeResource(mRes, R.drawable.tilebomb2, myOptions);
            }
            if (mTileBrick == null) {
                mTileBrick = BitmapFactory.decodeResource(mRes, R.drawable.tilebrick, myOptions);
            }
            if (mTileBonus[0] == null) {
                mTileBonus[0] = BitmapFactory.decodeResource(mRes, R.drawable.tilebonus, myOptions);
            }
            if (mTileBonus[1] == null) {
                mTileBonus[1] = BitmapFactory.decodeResource(mRes, R.drawable.tilebonus, myOptions);
            }
            if (mTileBonusAlt == null) {
                mTileBonusAlt = BitmapFactory.decodeResource(mRes, R.drawable.tilebonusalt, myOptions);
            }
            if (mTileBooster == null) {
                mTileBooster = BitmapFactory.decodeResource(mRes, R.drawable.tilebooster, myOptions);
            }

            if (mTileColor1 == null) {
                mTileColor1 = BitmapFactory.decodeResource(mRes, R.drawable.tilecolor1, myOptions);
            }
            if (mTileColor2 == null) {
                mTileColor2 = BitmapFactory.decodeResource(mRes, R.drawable.tilecolor2, myOptions);
            }
            if (mTileSteel == null) {
                mTileSteel = BitmapFactory.decodeResource(mRes, R.drawable.tilesteel, myOptions);
            }
            if (mTileGlass == null) {
                mTileGlass = BitmapFactory.decodeResource(mRes, R.drawable.tileglass, myOptions);
            }
            // Decoded on every call like mTileBgGreen, so scaleBitmaps has to run again to bring
            // it back to tileSize.
            mShadowBitmap = BitmapFactory.decodeResource(mRes, R.drawable.shadow, myOptions);

            // The four arcade bitmaps reuse ordinary tile drawables as separate objects, so
            // scaling them to backgroundSize/12 does not change the tileSize copies.
            if (mTileArcade1Bitmap == null) {
                mTileArcade1Bitmap = BitmapFactory.decodeResource(mRes, R.drawable.tileblue, myOptions);
            }
            if (mTileArcade2Bitmap == null) {
                mTileArcade2Bitmap = BitmapFactory.decodeResource(mRes, R.drawable.tilegreen, myOptions);
            }
            if (mTileArcade3Bitmap == null) {
                mTileArcade3Bitmap = BitmapFactory.decodeResource(mRes, R.drawable.tilered, myOptions);
            }
            if (mTileArcade4Bitmap == null) {
                mTileArcade4Bitmap = BitmapFactory.decodeResource(mRes, R.drawable.tilelightwhite, myOptions);
            }
            if (mTileShiftRightBitmap == null) {
                mTileShiftRightBitmap = BitmapFactory.decodeResource(mRes, R.drawable.tileshiftright, myOptions);
            }

            // Reached only when no decode threw. A decode that returned null still counts as
            // success here.
            return true;
        } catch (Exception e) {
            // OutOfMemoryError is an Error, not an Exception, so it needs its own catch. Both
            // paths fall through to return false, and the fields decoded before the failure stay
            // set.
            Singleton.getInstance().logToServer("CRASH initBitmaps " + e.toString());
        } catch (OutOfMemoryError e) {
            Singleton.getInstance().logToServer("CRASH " + "OutOfMemoryError initBitmaps " + e.toString());
        }
        return false;
    }

    /**
     * Scales to the given width and derives the height from the source's aspect ratio, truncated
     * to an int. A 200 by 100 bitmap at width 50 has a ratio of 0.25 and becomes 50 by 25. The
     * source bitmap is not recycled here.
     */
    public Bitmap createScaledBitmapWithWidth(Bitmap bitmap, int width) {
        if (bitmap != null) {
            try {
                float bratio = (float) width / (float) bitmap.getWidth();
                int bheight = (int) ((float) bitmap.getHeight() * bratio);

                // A zero or negative size returns the source unchanged. For example, a 3 by 1
                // image at width 2 has a ratio of about 0.67, its height truncates to 0, and no
                // scaling happens.
                if (width > 0 && bheight > 0) {
                    return Bitmap.createScaledBitmap(bitmap, width, bheight, true);
                }
            } catch (Exception e) {
                // Both failure kinds are logged and the code falls through to return the source
                // bitmap, so callers simply keep the unscaled image.
                Singleton.getInstance().logToServer("CRASH " + "createScaledBitmapWithWidth " + e.toString());
            } catch (OutOfMemoryError e) {
                Singleton.getInstance().logToServer("CRASH " + "OutOfMemoryError createScaledBitmapWithWidth " + e.toString());
            }
        }

        // Also the result for a null input, which is returned as null.
        return bitmap;
    }

    // creates a scaled bitmap from current bitmap but keeping image proportions by scaling bitmap by desired height
    public Bitmap createScaledBitmapWithHeight(Bitmap bitmap, int height) {
        // Starts as the input, so null, a non-positive size or an out-of-memory error all return
        // the original. Only OutOfMemoryError is caught here; other exceptions reach the caller,
        // and scaleBitmaps catches those. A 100 by 40 bitmap at height 20 has a ratio of 0.5 and
        // becomes 50 by 20.
        Bitmap scaledBitmap = bitmap;
        if (bitmap != null) {
            try {
                float bratio = (float) height / (float) bitmap.getHeight();
                int bwidth = (int) ((float) bitmap.getWidth() * bratio);
                if (height > 0 && bwidth > 0) {
                    return Bitmap.createScaledBitmap(bitmap, bwidth, height, true);
                }
            } catch (OutOfMemoryError e) {
                Singleton.getInstance().logToServer("CRASH " + "createScaledBitmapWithHeight " + e.toString());
            }
        }
        return scaledBitmap;
    }

    /**
     * Resizes all decoded bitmaps in one pass, which bitmapsScaled guards, so a second call after
     * success does nothing and returns true. dialog is read for mHeight, so a null dialog throws
     * inside the try and the method returns false. borderthick is not read here.
     */
    public boolean scaleBitmaps(int tileSize, int backgroundSize, int height, Dialog dialog, int borderthick, int width) {
        if (bitmapsScaled == false) {
            Log.v("", "scaleBitmaps");
            try {
                // Sizes are fractions of the screen width. With width 1080, the wheel becomes 648
                // wide, the continue button 486 and the dialog background 1026.
                mWheelBitmap = createScaledBitmapWithWidth(mWheelBitmap, (int) (width * 0.6));
                mSpriteStar2Bitmap = createScaledBitmapWithWidth(mSpriteStar2Bitmap, (int) (tileSize * 1.5));
                mBtnContinueBitmap = createScaledBitmapWithWidth(mBtnContinueBitmap, (int) (width * 0.45F));
                mDialogBgBitmap = createScaledBitmapWithWidth(mDialogBgBitmap, (int) (width * 0.95F));
                mDialogBg2Bitmap = createScaledBitmapWithWidth(mDialogBg2Bitmap, width);
                mDialogTutBitmap = createScaledBitmapWithWidth(mDialogTutBitmap, (int) (width * 0.25F));
                mCloud1Bitmap = createScaledBitmapWithWidth(mCloud1Bitmap, (int) (width * 0.25F));
                mCloud2Bitmap = createScaledBitmapWithWidth(mCloud2Bitmap, (int) (width * 0.3F));
                mCloud3Bitmap = createScaledBitmapWithWidth(mCloud3Bitmap, (int) (width * 0.09F));
                mCloud4Bitmap = createScaledBitmapWithWidth(mCloud4Bitmap, (int) (width * 0.2F));
                mTopbarBitmap = createScaledBitmapWithWidth(mTopbarBitmap, width);
                mLowerGuiBitmap = createScaledBitmapWithWidth(mLowerGuiBitmap, (int) (width * 0.95F));
                // These follow the tile size. With tileSize 96, particles are 192 wide, the touch
                // circle 288 and shards 96.
                mParticleBitmap = createScaledBitmapWithWidth(mParticleBitmap, tileSize * 2);
                mTouchBitmap = createScaledBitmapWithWidth(mTouchBitmap, tileSize * 3);
                mShardBitmap = createScaledBitmapWithWidth(mShardBitmap, tileSize);
                mRatingStarBitmap = createScaledBitmapWithWidth(mRatingStarBitmap, (int) (width * 0.27F));
                mRatingStarGreyBitmap = createScaledBitmapWithWidth(mRatingStarGreyBitmap, (int) (width * 0.27F));
                // Scaled by height to half the dialog's mHeight, with the width following the
                // aspect ratio.
                mIconHintBitmap = createScaledBitmapWithHeight(mIconHintBitmap, (int) (dialog.mHeight * 0.5F));
                // The height target is 60 percent of the screen width. With width 1080, the
                // booster bomb becomes 648 pixels tall.
                mBoosterBomb = createScaledBitmapWithHeight(mBoosterBomb, (int) (width * 0.6));
                mBoosterVideoBitmap = createScaledBitmapWithWidth(mBoosterVideoBitmap, (int) (width * 0.6F));

                // The height is 15 percent of the height argument. With a height of 1920, that is
                // 288 pixels.
                mIconBoosterBombBitmap = createScaledBitmapWithHeight(mIconBoosterBombBitmap, (int) (height * 0.15F));

                // Every board tile is scaled to tileSize wide, with its height taken from the
                // source aspect ratio. Whichever art, plain or _cb, initBitmaps left in the field
                // is what gets scaled.
                mTileDarkblueBitmap = createScaledBitmapWithWidth(mTileDarkblueBitmap, tileSize);
                mTileGreenBitmap = createScaledBitmapWithWidth(mTileGreenBitmap, tileSize);
                mTileCyanBitmap = createScaledBitmapWithWidth(mTileCyanBitmap, tileSize);
                mTileRedBitmap = createScaledBitmapWithWidth(mTileRedBitmap, tileSize);
                mTilePinkBitmap = createScaledBitmapWithWidth(mTilePinkBitmap, tileSize);
                mTileBrownBitmap = createScaledBitmapWithWidth(mTileBrownBitmap, tileSize);
                mTileWhiteBitmap = createScaledBitmapWithWidth(mTileWhiteBitmap, tileSize);
                mTileBlueBitmap = createScaledBitmapWithWidth(mTileBlueBitmap, tileSize);
                mTileBlackBitmap = createScaledBitmapWithWidth(mTileBlackBitmap, tileSize);
                mTileYellowBitmap = createScaledBitmapWithWidth(mTileYellowBitmap, tileSize);
                mTileLightwhiteBitmap = createScaledBitmapWithWidth(mTileLightwhiteBitmap, tileSize);
                mTileOrangeBitmap = createScaledBitmapWithWidth(mTileOrangeBitmap, tileSize);
                mTileLightPinkBitmap = createScaledBitmapWithWidth(mTileLightPinkBitmap, tileSize);
                mTileDarkGreyBitmap = createScaledBitmapWithWidth(mTileDarkGreyBitmap, tileSize);
                mTileDarkGreenBitmap = createScaledBitmapWithWidth(mTileDarkGreenBitmap, tileSize);
                mTileDarkRedBitmap = createScaledBitmapWithWidth(mTileDarkRedBitmap, tileSize);

                mTileSkinBitmap = createScaledBitmapWithWidth(mTileSkinBitmap, tileSize);
                mTilePurpleBitmap = createScaledBitmapWithWidth(mTilePurpleBitmap, tileSize);

                mTileShiftRightBitmap = createScaledBitmapWithWidth(mTileShiftRightBitmap, tileSize);

                mTileStripeBitmap = createScaledBitmapWithWidth(mTileStripeBitmap, tileSize);
                mTileGooBitmap = createScaledBitmapWithWidth(mTileGooBitmap, tileSize);
                mTilePGooBitmap = createScaledBitmapWithWidth(mTilePGooBitmap, tileSize);
                mTileFireBitmap = createScaledBitmapWithWidth(mTileFireBitmap, tileSize);
                mTileWaterBitmap = createScaledBitmapWithWidth(mTileWaterBitmap, tileSize);
                mTileHorBitmap = createScaledBitmapWithWidth(mTileHorBitmap, tileSize);
                mTileVerBitmap = createScaledBitmapWithWidth(mTileVerBitmap, tileSize);
                mTileHorVerBitmap = createScaledBitmapWithWidth(mTileHorVerBitmap, tileSize);
                mTileBombBitmap = createScaledBitmapWithWidth(mTileBombBitmap, tileSize);
                mTileBombAltBitmap = createScaledBitmapWithWidth(mTileBombAltBitmap, tileSize);
                mTileBrick = createScaledBitmapWithWidth(mTileBrick, tileSize);
                mTileBonus[0] = createScaledBitmapWithWidth(mTileBonus[0], tileSize);
                mTileBonusAlt = createScaledBitmapWithWidth(mTileBonusAlt, tileSize);
                mTileBooster = createScaledBitmapWithWidth(mTileBooster, tileSize);
                mTileStyleRed = createScaledBitmapWithWidth(mTileStyleRed, tileSize);
                mTileStyleGrey = createScaledBitmapWithWidth(mTileStyleGrey, tileSize);
                mTileStyleGreen = createScaledBitmapWithWidth(mTileStyleGreen, tileSize);
                mTileStyleBlue = createScaledBitmapWithWidth(mTileStyleBlue, tileSize);
                mTileStyleCyan = createScaledBitmapWithWidth(mTileStyleCyan, tileSize);
                mTileStylePurple = createScaledBitmapWithWidth(mTileStylePurple, tileSize);
                mTileStyleOrange = createScaledBitmapWithWidth(mTileStyleOrange, tileSize);
                mTileStyleYellow = createScaledBitmapWithWidth(mTileStyleYellow, tileSize);

                mTileBgGreen = createScaledBitmapWithWidth(mTileBgGreen, tileSize);
                mTileBgBlue = createScaledBitmapWithWidth(mTileBgBlue, tileSize);
                mTileBgYellow = createScaledBitmapWithWidth(mTileBgYellow, tileSize);
                mTileBgPink = createScaledBitmapWithWidth(mTileBgPink, tileSize);
                mTileBgRed = createScaledBitmapWithWidth(mTileBgRed, tileSize);
                mTileHotPink = createScaledBitmapWithWidth(mTileHotPink, tileSize);
                mTileHotBlue = createScaledBitmapWithWidth(mTileHotBlue, tileSize);
                mTilePalePurple = createScaledBitmapWithWidth(mTilePalePurple, tileSize);
                mTilePaleGreen = createScaledBitmapWithWidth(mTilePaleGreen, tileSize);
                mTilePaleDarkGreen = createScaledBitmapWithWidth(mTilePaleDarkGreen, tileSize);

                mTileSteel = createScaledBitmapWithWidth(mTileSteel, tileSize);
                mTileChocolate = createScaledBitmapWithWidth(mTileChocolate, tileSize);
                mTileSand = createScaledBitmapWithWidth(mTileSand, tileSize);
                mTileJungle = createScaledBitmapWithWidth(mTileJungle, tileSize);
                mTileLime = createScaledBitmapWithWidth(mTileLime, tileSize);
                mTileGlass = createScaledBitmapWithWidth(mTileGlass, tileSize);
                // The shadow is scaled with the tiles, matching tileSize in width.
                mShadowBitmap = createScaledBitmapWithWidth(mShadowBitmap, tileSize);

                // Integer division by 12: a backgroundSize of 1000 gives 83-pixel arcade tiles, so
                // the 4 leftover pixels are dropped.
                mTileArcade1Bitmap = createScaledBitmapWithWidth(mTileArcade1Bitmap, backgroundSize / 12);
                mTileArcade2Bitmap = createScaledBitmapWithWidth(mTileArcade2Bitmap, backgroundSize / 12);
                mTileArcade3Bitmap = createScaledBitmapWithWidth(mTileArcade3Bitmap, backgroundSize / 12);
                mTileArcade4Bitmap = createScaledBitmapWithWidth(mTileArcade4Bitmap, backgroundSize / 12);

                // Set only after every call above has returned. If anything throws partway, the
                // flag stays false and the next call rescales all fields, including those already
                // done, to the same targets.
                bitmapsScaled = true;
            } catch (Exception e) {
                Singleton.getInstance().logToServer("CRASH scaleBitmaps 567 " + e.toString());
                return false;
            } catch (OutOfMemoryError e) {
                Singleton.getInstance().logToServer("CRASH " + "OUTOFMEMORY scaleBitmaps 567 " + e.toString());
                return false;
            }
        }

        // True both after a full pass and when an earlier pass had already scaled everything.
        return true;
    }
}
