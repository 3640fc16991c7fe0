/*
 * Draws the on-screen interface of a level on an Android Canvas: the top bar with moves left and
 * score, the booster counters at the bottom, floating score popups, tile sprites, and the animated
 * restart, tutorial, outro, undo and rocket dialogs. The caller sizes the layout through
 * setSurfaceSize and feeds per-frame game values through setData; the draw methods then read only
 * these cached fields. initTheme parses a comma-separated colour string, configures the Background
 * object and picks a background sprite. Paints, two scratch Rects and the tmp/shiftY fields are
 * shared between methods, so several animations depend on values earlier calls left behind.
 */
package com.cylafen.tilecollapse.Drawing;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.view.animation.AnticipateOvershootInterpolator;
import android.view.animation.OvershootInterpolator;

import com.cylafen.tilecollapse.BitmapManager;
import com.cylafen.tilecollapse.Dialog;
import com.cylafen.tilecollapse.LevelManager;
import com.cylafen.tilecollapse.LocalManager;
import com.cylafen.tilecollapse.Singleton;
import com.cylafen.tilecollapse.User;

import java.util.Random;

import static com.cylafen.tilecollapse.BitmapManager.*;

/**
 * Holds the layout sizes, cached game values and animation counters of one level, plus the Paint
 * objects every draw method reuses; nothing here draws until setSurfaceSize has given real sizes.
 */
public class GUI {
    /**
     * Read from the level manager at the end of the constructor and passed unchanged to every
     * BitmapManager.initBackground call in initTheme.
     */
    private String mStrBackground = "";
    /**
     * Set by initTheme only when theme field 2 is exactly the string "#ffffff"; an upper-case or
     * alpha-prefixed white does not match.
     */
    private boolean titlesShadow = true;
    /**
     * True only when the loaded board reports the type "customlevel"; drawText then adds a "LEVEL
     * ID" line to the unsolved top bar.
     */
    private boolean customLevel = false;
    /**
     * Board id captured together with customLevel; stays 0 for every other board type or when
     * reading the board throws.
     */
    private int mLevelId = 0;
    /**
     * Raised by setLevelName for names longer than 17 characters; no shown method lowers it again.
     */
    private boolean mSmallerTitle=false;

    /**
     * Parsed in the constructor from an ARGB string whose alpha byte is 0x99 (153 of 255), so the
     * outro text shadow is a partly transparent black.
     */
    public int shadowColor=0;
    public Background mBackground;                      // Background object used to draw backgrounds

    /**
     * Drives the fade-ins: the title alpha in drawText reaches full at frame 21 and the tutorial
     * alpha at frame 64.
     */
    int mFrameCounter;                // Frame count since the start of the level
    /**
     * Must be set before setSurfaceSize, because it enlarges the bottom bar from 10% to 12.5% of
     * the height; drawText also lowers the moves-left baseline with it.
     */
    public boolean squareScreen=false;

    /**
     * Once true, drawText and drawGUI stop drawing the top bar, its counters and the bottom
     * booster bar.
     */
    boolean mSolved = false;                          // Is the board solved?
    private boolean mLagging;                   // Is lagging detected?
    /**
     * Copied from drawBackground each frame; when true, setData and drawOutroDialog format numbers
     * with locale grouping separators (e.g. 12,345) instead of plain digits.
     */
    private boolean mFast;

    // Informations that is needed in order to draw all the texts (e.g. moves left)
    int mScore;                   // Current score
    /**
     * Eased toward mScore by drawOutroDialog so the outro shows a counting-up score; it starts at
     * 0 unless something else sets it.
     */
    int mOutroDisplayScore;       // Used in the outro dialog to display a growing score value
    int mNrTaps;                  // How many taps has the player already used?
    int mPar = 0;                 // How many taps can the player use to solve the level?
    /**
     * Lags behind mNrTiles when the count falls: setData lowers it by one per call but raises it
     * instantly.
     */
    int mDisplayNrTiles = 0;      // Displayed (smooth) number of tiles
    int mLevelNr;                 // The number of the level that is loaded
    private String mLevelName;            // The name of the level that is loaded
    int mNrTiles;                 // Number of tiles left

    // Surface Sizes
    int mBoardHeight, mBoardMargin, mCanvasWidth, mCanvasHeight, mTitleHeight;
    int mBoardX, mBoardY;
    int mBoardWidth;

    /**
     * mBottomInterfaceY is the top edge of the bottom booster bar, equal to canvas height minus
     * mBottomInterfaceHeight.
     */
    int mTopInterfaceHeight, mBottomInterfaceY, mBottomInterfaceHeight;

    // "Texts" for the different dialogs
    String strScore= "";
    String strOutroScore= "";
    String strOutroBonus = "0";
    String mDisplayScore = "";
    /**
     * Multiplies mTopInterfaceHeight for the "Great" outro heading; the constructor lowers it to
     * 0.25 when the localized job text is longer than 10 characters.
     */
    float mStrGreatTextsizeScaler=0.27f;

    /**
     * Field initializers run in textual order before the constructor body, so the singleton is
     * fetched first and the user, language manager, level manager and typefaces below read it.
     */
    private Singleton mSingleton = Singleton.getInstance();
    User user = mSingleton.getUser();
    private LocalManager mLM = mSingleton.getLocalManager();                   // Manages the languages
    private LevelManager mLevelManager = mSingleton.getLevelManager();

    /**
     * Both fields receive typeface 2 from the singleton; the draw methods later switch paints
     * between typefaces 2 and 4 directly.
     */
    Typeface mTfExistence = mSingleton.getTypeface(2), mTfEd = mSingleton.getTypeface(2);
    public Paint mPaintInterface = new Paint(); // Paint used to draw interface elements
    public Paint mPaintTutorial;
    public Paint mPaintBackground;          // Paint used to draw the background (e.g. a colored rectangle)
    public Paint mPaintButtons;
    public Paint mPaintTitles;
    public Paint mPaintTitleBackground;          // Paint used to draw the background (e.g. a colored rectangle)
    public Paint mPaintTitleBackground2;          // Paint used to draw the background (e.g. a colored rectangle)
    public Paint mPaintTitle;               // Paint used to write titles of the level in
    public Paint mPaintOutroBackground;          // Paint used to draw the background (e.g. a colored rectangle)

    public Paint mPaintBoardBg;             // Paint used to draw the background (e.g. a colored rectangle)

    public Paint mPaintOutroText;               // Paint used to write the texts of the outro dialog

    private BitmapManager mBM;                  // BitmapManager

    /**
     * Scratch rectangles overwritten by every scaled bitmap draw; any method may clobber them, so
     * each call sets both before use.
     */
    private Rect rectSpriteSrc;
    private Rect rectSpriteDest;
    Rect bounds;

    /**
     * Tension 2.5 makes renderScore's popup grow past its final size before settling.
     */
    OvershootInterpolator overshootInterpolator2;

    /**
     * Builds every Paint, reads the custom-level flag, applies a default theme at placeholder size
     * and loads the background string; real layout only arrives with a later setSurfaceSize call.
     */
    public GUI(BitmapManager mBM)
    {
        mPaintInterface.setFilterBitmap(false);


        mPaintTutorial = new Paint();
        mPaintTutorial.setTextAlign(Paint.Align.CENTER);
        mPaintTutorial.setTypeface(mSingleton.getTypeface(2));

        mPaintBackground = new Paint();
        mPaintBackground.setFilterBitmap(false);

        mPaintButtons = new Paint();
        mPaintButtons.setFilterBitmap(false);

        mPaintTitles = new Paint();
        mPaintTitles.setFilterBitmap(false);

        mPaintTitleBackground = new Paint();
        mPaintTitleBackground.setFilterBitmap(false);

        mPaintTitleBackground2 = new Paint();
        mPaintTitleBackground2.setFilterBitmap(false);

        mPaintTitle = new Paint();
        mPaintTitle.setLetterSpacing(-0.04f);

        mPaintOutroBackground = new Paint();
        mPaintOutroBackground.setFilterBitmap(false);

        mPaintBoardBg = new Paint();
        mPaintBoardBg.setFilterBitmap(false);

        mPaintOutroText = new Paint();

        // For the sprite sheets
        rectSpriteSrc = new Rect();
        rectSpriteDest = new Rect();
        bounds = new Rect();

        overshootInterpolator2 = new OvershootInterpolator(2.5f);


        // Any exception while reading the board, such as a missing board, leaves customLevel false
        // and mLevelId 0.
        try
        {
            if(mSingleton.getLevelManager().getLevelBoard().getType().equals("customlevel")) {
                customLevel = true;
                mLevelId = mSingleton.getLevelManager().getLevelBoard().getLevelId();
            }
        }
        catch (Exception e) {

        }

        mLevelName = "Untitled";
        // A default theme is set before the first initTheme call; this exact string is also what
        // initTheme compares against to skip loading a background sprite.
        mTheme = "#ffffff,#95ebff,#ffffff,#ff80d486,#ff5160,#444444,#b7f2ff";

        this.mBM = mBM;

        mPaintInterface.setTypeface(mTfExistence);

        mPaintTitles.setTypeface(mTfExistence);
        mPaintTitle.setTypeface(mTfExistence);

        mPaintTitle.setAntiAlias(true);
        mPaintTitles.setAntiAlias(true);

        mPaintTitle.setFilterBitmap(false);
        mPaintTitle.setLetterSpacing(-0.04f);

        mPaintTitles.setFilterBitmap(false);

        mPaintInterface.setLetterSpacing(-0.03f);

        try
        {
            // Seeds the outro star pop sizes with the grey star width; an exception, for instance
            // a bitmap not yet loaded, leaves them at 0.
            starPop1 = starPop2 = starPop3 = mBM.mRatingStarGreyBitmap.getWidth();
        } catch(Exception e) {}

        // The Background object must exist before setSurfaceSize and initTheme, which both call
        // into it.
        mBackground = new Background(this.mBM, mLM);          // Load the background of the level

        // With width 1 the background-sprite branch of initTheme (canvas width above 2) is
        // skipped, so no sprite is built at this placeholder size.
        setSurfaceSize(1,1,1,1,1);  // Initialize the size dependent values with placeholder sizes

        overshootInterpolator = new OvershootInterpolator(0.3f);
        overshootInterpolatorExtreme = new AnticipateOvershootInterpolator(5.0f);

        initTheme();

        // Read after initTheme, so the first initTheme call sees the empty string; that call loads
        // no sprite anyway because the placeholder width is 1.
        mStrBackground = mLevelManager.getBackgroundString();

        shadowColor = Color.parseColor("#99000000");

        mStrGreatTextsizeScaler=0.27f;

        if(mLM.mStrJob.length()>10)
            mStrGreatTextsizeScaler=0.25f;

    }

    /**
     * Caches the per-frame game values the draw methods read; call it before drawing each frame.
     * displayScore is only turned into text, score is the real total the outro eases toward.
     */
    public void setData(int nr_taps, int par, int displayScore, int score, boolean solved, int nr_tiles, int frame_counter)
    {

        mNrTaps = nr_taps;
        mPar = par;
        // mFast holds the flag from the previous drawBackground call, so formatting follows one
        // frame behind a change of that flag.
        if (mFast) mDisplayScore = String.format("%,d", displayScore);
        else mDisplayScore = displayScore+ "";
        mScore = score;
        mSolved = solved;
        mNrTiles = nr_tiles;
        mFrameCounter = frame_counter;

        // Counts down by one tile per call: with 30 shown and 25 real, the display reads 29, 28,
        // 27, 26, 25 over five frames; a rise jumps at once.
        if(mDisplayNrTiles>nr_tiles) mDisplayNrTiles--;
        if(mDisplayNrTiles<nr_tiles) mDisplayNrTiles=nr_tiles;

        // Passes the frame count and solved state on so the background animates with the same
        // timeline.
        mBackground.setData(frame_counter, solved);

    }

    /**
     * Comma-separated colour list parsed by initTheme; field positions carry fixed meanings there.
     */
    private String mTheme;

    /**
     * Stores the level name and number and reapplies the given theme at the current surface size;
     * a null theme makes initTheme return without changes.
     */
    public void setLevelName(String level_name, int levelNr, String theme)
    {
        mLevelName = level_name;
        mLevelNr = levelNr;

        mTheme = theme;
        initTheme();

        if(mLevelName.length()>17) mSmallerTitle=true;

    }

    /**
     * Recomputes the layout for a canvas of w by h. Example with h=2000: top interface 560, title
     * 275 (560*0.492=275.52 truncated), bottom bar 200 and bottom bar top at 1800.
     */
    public void setSurfaceSize(int w, int h, int local_board_height, int local_board_margin, int local_board_top)
    {
        mCanvasWidth = w;
        mCanvasHeight = h;

        // The board always spans the full canvas width and starts at x=0; only its height, margin
        // and top come from the caller.
        mBoardWidth = mCanvasWidth;
        mBoardHeight = local_board_height;

        mTopInterfaceHeight=(int) (mCanvasHeight*0.28f);
        mTitleHeight = (int) (mTopInterfaceHeight * 0.492f);

        mBottomInterfaceHeight = (int) (mCanvasHeight * 0.1f);
        if(squareScreen) mBottomInterfaceHeight = (int) (mCanvasHeight * 0.125f);

        mBottomInterfaceY = mCanvasHeight - mBottomInterfaceHeight;

        // After the heights, so that the theme's gradient uses this size's bars.
        initTheme();

        mBoardMargin = local_board_margin;

        mBoardX = 0;
        mBoardY = local_board_top;

        // Update other GUI parts in background info
        mBackground.setSurfaceSize(w, h, local_board_height, local_board_top, mBottomInterfaceY, mTitleHeight, mBottomInterfaceHeight, mBoardMargin);

        mPaintTitleBackground.setAntiAlias(true);
        mPaintTitleBackground2.setAntiAlias(true);

        // Theme colours 4 and 5 come from the singleton rather than from mTheme, so the outro
        // paints follow the global theme and not the level theme.
        mPaintOutroBackground.setColor(Color.parseColor(mSingleton.getThemeColor(4)));

        mPaintOutroText.setColor(Color.parseColor(mSingleton.getThemeColor(5)));

        // Exact string match; this flag is only ever set to true here.
        if(mSingleton.getThemeColor(5).equals("#ffffff")) mPaintOutroTextShadow=true;


    }

    /**
     * Splits mTheme and configures paints, the Background gradient and the background sprite from
     * its fields. Position meanings: 0 title bar, 1 background or gradient start, 2 title shadow
     * switch, 4 buttons, 6, 8 and 10 further gradient stops, 7 sprite name, 9 darker title bar
     * override.
     */
    public void initTheme()
    {
        if(mTheme==null) return;
        // String.split drops trailing empty fields, so "a,b,," yields two fields; the length
        // checks below count only the fields actually present.
        String[] theme = mTheme.split(",");

        try {

            // Color.parseColor throws on an unrecognized string; the catch below then skips every
            // later step, including gradient and sprite setup.
            mPaintBackground.setColor(Color.parseColor(theme[1]));
            mPaintBackground.setAlpha(255);

            mBackground.setPaint(mPaintBackground, mPaintBoardBg);

            mPaintTitleBackground.setColor(Color.parseColor(theme[0]));


            // Slightly darker color
            int col = Color.parseColor(theme[0]);

            // Subtracting 0x33 from each RGB byte, down to 0, darkens the colour while keeping
            // alpha, e.g. 0xffffffff becomes 0xffcccccc.
            col = Color.argb(Color.alpha(col), Math.max(Color.red(col) - 0x33, 0), Math.max(Color.green(col) - 0x33, 0), Math.max(Color.blue(col) - 0x33, 0));

            mPaintTitleBackground2.setColor(col);


            // These three colours ignore the theme; the board backdrop is white at alpha 40.
            mPaintTitles.setARGB(255, 44, 44, 44);
            mPaintBoardBg.setARGB(40, 255, 255, 255);

            mPaintButtons.setColor(Color.parseColor(theme[4]));
            mPaintTitle.setARGB(255, 44, 44, 44);


            // Picks the gradient from the number of fields: nine or more give three stops at 0,
            // 0.6 and 0.9 between title bottom and bottom bar top; CLAMP repeats the end colours
            // beyond that span.
            if(theme.length>8) {

                int color1 = Color.parseColor(theme[1]);
                int color2 = Color.parseColor(theme[6]);
                int color3 = Color.parseColor(theme[8]);
                LinearGradient shader = new LinearGradient(
                        0,
                        mTitleHeight,
                        0,
                        mCanvasHeight-mBottomInterfaceHeight,
                        new int[]{color1, color2, color3},
                        new float[]{0, 0.6f, 0.9f},
                        Shader.TileMode.CLAMP);
                mBackground.setShader(shader);
            }
            else if(theme.length>6&&!theme[6].equals("")) {
                LinearGradient shader = new LinearGradient(
                        0,
                        mTitleHeight*1.1f,
                        0,
                        (mCanvasHeight-mBottomInterfaceHeight*1.1f),
                        Color.parseColor(theme[1]),
                        Color.parseColor(theme[6]),
                        Shader.TileMode.CLAMP);
                mBackground.setShader(shader);
            }
            else
            {
                // Fewer fields give a single flat colour expressed as a gradient, so Background
                // always receives a shader.
                LinearGradient shader = new LinearGradient(
                        0,
                        mTitleHeight,
                        0,
                        (mCanvasHeight-mBottomInterfaceHeight*1.1f),
                        Color.parseColor(theme[1]),
                        Color.parseColor(theme[1]),
                        Shader.TileMode.CLAMP);
                mBackground.setShader(shader);
            }

            // Defaults to drawing the gradient; several sprite names below switch it off.
            mBackground.mDrawGradient = true;

            // set background sprite
            // the default theme has no background sprite, so nothing has to be initialized for it

            if(!mTheme.equals("#ffffff,#95ebff,#ffffff,#ff80d486,#ff5160,#444444,#b7f2ff") && theme.length>7)
            {
                if(mCanvasWidth>2) {
                    // Maps field 7 to a BitmapManager background id; any name not listed falls
                    // through to id 1, and "no" selects id 0.
                    if(theme[7].equals("no"))
                    {
                        mBM.initBackground(0, mCanvasWidth, mCanvasHeight, mStrBackground);
                    }
                    else if (theme[7].equals("starsdark"))
                    {
                        mBM.initBackground(3, mCanvasWidth, mCanvasHeight, mStrBackground); mBackground.mDrawGradient = false;
                    }
                    else if (theme[7].equals("starslight"))
                    {
                        mBM.initBackground(4, mCanvasWidth, mCanvasHeight, mStrBackground); mBackground.mDrawGradient = false;
                    }
                    else if (theme[7].equals("stripes"))
                    {
                        mBM.initBackground(5, mCanvasWidth, mCanvasHeight, mStrBackground); mBackground.mDrawGradient = false;
                    }
                    else if (theme[7].equals("flowers"))
                    {
                        mBM.initBackground(6, mCanvasWidth, mCanvasHeight, mStrBackground);
                    }
                    else if (theme[7].equals("hex"))
                    {
                        mBM.initBackground(7, mCanvasWidth, mCanvasHeight, mStrBackground); mBackground.mDrawGradient = false;
                    }
                    else if (theme[7].equals("diamonds"))
                    {
                        mBM.initBackground(8, mCanvasWidth, mCanvasHeight, mStrBackground); mBackground.mDrawGradient = false;
                    }
                    else if (theme[7].equals("skyline"))
                    {
                        mBM.initBackground(9, mCanvasWidth, mCanvasHeight, mStrBackground);
                    }
                    else if (theme[7].equals("clouds"))
                    {
                        mBM.initBackground(10, mCanvasWidth, mCanvasHeight, mStrBackground);
                    }
                    else if (theme[7].equals("noise"))
                    {
                        mBM.initBackground(11, mCanvasWidth, mCanvasHeight, mStrBackground); mBackground.mDrawGradient = false;
                    }
                    else if (theme[7].equals("stars2"))
                    {
                        mBM.initBackground(12, mCanvasWidth, mCanvasHeight, mStrBackground);
                    }
                    else if (theme[7].equals("swirl"))
                    {
                        mBM.initBackground(13, mCanvasWidth, mCanvasHeight, mStrBackground);
                    }
                    else if (theme[7].equals("polygon"))
                    {
                        mBM.initBackground(14, mCanvasWidth, mCanvasHeight, mStrBackground);
                    }
                    else if (theme[7].equals("diagonals"))
                    {
                        mBM.initBackground(15, mCanvasWidth, mCanvasHeight, mStrBackground);
                    }
                    else if (theme[7].equals("rainbow"))
                    {
                        mBM.initBackground(16, mCanvasWidth, mCanvasHeight, mStrBackground); mBackground.mDrawGradient = false;
                    }
                    else if (theme[7].equals("hairspray"))
                    {
                        mBM.initBackground(17, mCanvasWidth, mCanvasHeight, mStrBackground); mBackground.mDrawGradient = false;
                    }
                    else if (theme[7].equals("park"))
                    {
                        mBM.initBackground(18, mCanvasWidth, mCanvasHeight, mStrBackground); mBackground.mDrawGradient = false;
                    }
                    else if (theme[7].equals("park2"))
                    {
                        mBM.initBackground(19, mCanvasWidth, mCanvasHeight, mStrBackground); mBackground.mDrawGradient = false;
                    }
                    else if (theme[7].equals("rocket"))
                    {
                        mBM.initBackground(20, mCanvasWidth, mCanvasHeight, mStrBackground); mBackground.mDrawGradient = false;
                    }
                    else if (theme[7].equals("pyramids"))
                    {
                        mBM.initBackground(21, mCanvasWidth, mCanvasHeight, mStrBackground); mBackground.mDrawGradient = false;
                    }
                    else if (theme[7].equals("stones"))
                    {
                        mBM.initBackground(22, mCanvasWidth, mCanvasHeight, mStrBackground); mBackground.mDrawGradient = false;
                    }
                    else if (theme[7].equals("blue"))
                    {
                        mBM.initBackground(23, mCanvasWidth, mCanvasHeight, mStrBackground); mBackground.mDrawGradient = false;
                    }
                    else if (theme[7].equals("arcade"))
                    {
                        mBM.initBackground(24, mCanvasWidth, mCanvasHeight, mStrBackground); mBackground.mDrawGradient = false;
                    }
                    else if (theme[7].equals("ice"))
                    {
                        mBM.initBackground(25, mCanvasWidth, mCanvasHeight, mStrBackground); mBackground.mDrawGradient = false;
                    }
                    else
                    {
                        mBM.initBackground(1, mCanvasWidth, mCanvasHeight, mStrBackground);
                    }
                }

            }

            // Copied even when no sprite was initialised on this call, so Background keeps
            // whatever type BitmapManager last held.
            mBackground.backgroundType = mBM.backgroundType;

            // Only the listed type ids anchor their sprite to the bottom; every other type leaves
            // the flag false.
            mBackground.mBackgroundAlignBottom =
                    mBackground.backgroundType == 3 || mBackground.backgroundType == 11 || mBackground.backgroundType == 7
                    || mBackground.backgroundType == 16 || mBackground.backgroundType == 10 || mBackground.backgroundType == 25;


            // A tenth field overrides the darkened title colour computed above.
            if(theme.length>9) mPaintTitleBackground2.setColor(Color.parseColor(theme[9]));

            // 4-color gradient:
            if(theme.length>10)
            {
                int color1 = Color.parseColor(theme[1]);
                int color2 = Color.parseColor(theme[6]);
                int color3 = Color.parseColor(theme[8]);
                int color4 = Color.parseColor(theme[10]);

                LinearGradient shader = new LinearGradient(0,
                        mTitleHeight,
                        0,
                        (mCanvasHeight-mBottomInterfaceHeight),
                        new int[]{color1, color2, color3, color4},
                        new float[]{0, 0.3f, 0.6f, 0.9f},
                        Shader.TileMode.CLAMP);
                // With eleven or more fields this four-stop gradient (0, 0.3, 0.6, 0.9) replaces
                // the shader chosen earlier.
                mBackground.setShader(shader);
            }


            titlesShadow=false;
            if(theme[2].equals("#ffffff"))
            {
                titlesShadow = true;
            }

            // Restores full opacity in case a theme colour carried a lower alpha.
            mPaintTitleBackground.setAlpha(255);

            // Titles switch to typeface 4 here, replacing the typeface set in the constructor.
            mPaintTitle.setTypeface(mSingleton.getTypeface(4));
            mPaintTitles.setTypeface(mSingleton.getTypeface(4));

            mPaintTitles.setTextAlign(Paint.Align.CENTER);

            mPaintTitle.setTextAlign(Paint.Align.CENTER);
            mPaintInterface.setTextAlign(Paint.Align.CENTER);

            // Moves-left shadow is disabled when the title bar colour is translucent, which can
            // only happen when field 9 supplies an alpha below ff.
            drawMovesShadow=true;
            if(mPaintTitleBackground2.getAlpha()<255) drawMovesShadow=false;



        } catch (Exception e) {
            // A malformed theme string leaves the remaining settings unchanged
        }


    }


    boolean drawMovesShadow = true;
    boolean mPaintOutroTextShadow =false;

    /**
     * Draws the background first, then stores the lag and fast flags that setData and the outro
     * read on later calls.
     */
    public void drawBackground(Canvas canvas, boolean lagging, boolean fast, boolean boardinview)
    {
        mBackground.drawBackground(canvas, lagging, boardinview);
        mLagging = lagging;
        mFast = fast;
    }

    /**
     * Draws the top bar (bitmap, optional level id, moves left, score) when top_in_view, then
     * always the bottom booster bar; frames_rolling drives the moves-left bump.
     */
    public void drawText(Canvas canvas, int frames_rolling, boolean board_in_view, boolean top_in_view)
    {
        if(top_in_view) {
            // Init the interface topbar graphics:
            if (!mSolved) canvas.drawBitmap(mBM.mTopbarBitmap, mCanvasWidth*0.00f, mCanvasWidth*0.00f, mPaintInterface);

            mPaintTitle.setTextAlign(Paint.Align.CENTER);

            // Fades the title in from frame 4: frame 4 gives 10, frame 21 gives 265 which the
            // bounds 0 to 255 cap.
            int alpha = mBackground.clamp(mFrameCounter * 15 - 50, 0, 255);

            mPaintTitle.setAlpha(alpha);
            // textSize is a shared field, so here it still holds what the previous writer left,
            // possibly drawTutorialDialog or drawOutroDialogStars; it is recomputed a few lines
            // below.
            mPaintTitle.setTextSize(textSize);

            if(customLevel&&!mSolved)
            {
                mPaintTitle.setTextSize(textSize*0.75f);
                mPaintTitle.setARGB(255, 255, 255, 255);
                canvas.drawText("LEVEL ID: " + mLevelId, mCanvasWidth * 0.783f, mTitleHeight * 1.05f, mPaintTitle);
                mPaintTitle.setARGB(255, 44, 44, 44);
            }

            // Scores above 100000 get smaller text so the wider number still fits the bar.
            textSize = mTopInterfaceHeight * 0.15f;
            if (mScore > 100000) textSize = mTopInterfaceHeight * 0.13f;

            textY = mTopInterfaceHeight * 0.21f;
            if(!mSolved)
            {
                mPaintTitles.setTextSize(textSize);
                mPaintInterface.setARGB(255, 255, 255, 255);
                mPaintTitle.setTypeface(mSingleton.getTypeface(4));

                // Make the moves left "bump" a little bit up/down when something happened (tile destroyed -> performing moves again)
                float scaler = clampF((40.0f - frames_rolling*6.6f) / 300.0f, 0.0f, 1.0f);

                // Negative values, from using more taps than par, display as 0.
                int nr_taps_left = mPar - mNrTaps;
                if(nr_taps_left<0) nr_taps_left=0;


                mPaintTitle.setTextSize(textSize);

                // Text baselines are fractions of the top bar bitmap height rather than of the
                // canvas.
                int displacement = mBM.mTopbarBitmap.getHeight();

                textSizeBig = mTopInterfaceHeight*0.19f;

                mPaintTitles.setTextSize(textSizeBig*(scaler+1.0f));

                // Square screens place the count one percent of the bar height higher.
                if(squareScreen) canvas.drawText(""+nr_taps_left, mCanvasWidth * 0.335f, displacement*0.61f, mPaintTitles);
                else canvas.drawText(""+nr_taps_left, mCanvasWidth * 0.335f, displacement*0.62f, mPaintTitles);


                mPaintTitle.setTextSize(textSize);
                canvas.drawText("" + mDisplayScore, mCanvasWidth * 0.783f, displacement * 0.595f, mPaintTitle);

                // Leaves mPaintTitle small and in typeface 2; the next caller must reset size and
                // typeface before using it.
                mPaintTitle.setTextSize(textSize*0.5f);
                mPaintTitle.setTypeface(mSingleton.getTypeface(2));

            }

        }

        // Interface
        drawGUI(canvas);

    }

    /**
     * Draws the bottom booster bar and the user's booster counts over it; nothing is drawn once
     * the level is solved.
     */
    public void drawGUI(Canvas canvas) {

        mPaintInterface.setARGB(255, 255, 255, 255);

        if (!mSolved) {

            canvas.drawBitmap(
                    mBM.mLowerGuiBitmap,
                    mCanvasWidth*0.025f,
                    mBottomInterfaceY,
                    mPaintInterface
            );

            float scaler = 0.19f;
            // The counter baseline sits 20% down the bar bitmap; text is centred at fixed
            // fractions of the canvas width.
            int text_y = (int)(mBottomInterfaceY + mBM.mLowerGuiBitmap.getHeight()*0.2f);

            mPaintInterface.setTextSize(mBM.mLowerGuiBitmap.getHeight() * scaler);


            mPaintInterface.setTypeface(mSingleton.getTypeface(2));

            mPaintInterface.setAntiAlias(true);

            // Without a user only the bar bitmap appears, with no counts.
            if(user!=null)
            {
                canvas.drawText(""+user.getNrBoosterBomb(), mCanvasWidth*0.766f, text_y, mPaintInterface);
                canvas.drawText(""+user.getNrBoosterMoreMoves(), mCanvasWidth*0.914f, text_y, mPaintInterface);

                // Counts of three digits shrink from 19% to 17% of the bar height; the reduced
                // size stays on the shared paint until the next setTextSize.
                if(user.getNrBoosterUndo()>99) mPaintInterface.setTextSize(mBM.mLowerGuiBitmap.getHeight() * 0.17f);

                canvas.drawText(""+user.getNrBoosterUndo(), mCanvasWidth*0.3467f, text_y, mPaintInterface);
            }

        }

    }

    /**
     * Draws the "No more moves" panel while dialog.mFrame is below dialog.mNrFrames; the caller
     * advances the frame.
     */
    public void drawRestartDialog(Canvas canvas, Dialog dialog)
    {
        // Draw the "no more moves" dialog

        if(dialog.mFrame<dialog.mNrFrames)
        {

            // The slide-in completes in 12 frames.
            float progress = clampF(dialog.mFrame / 12.0f, 0, 1);

            // Text stays invisible until frame 8 and reaches full opacity at frame 19 (11*25 =
            // 275, capped at 255).
            int alpha = clamp( (dialog.mFrame-8) * 25, 0, 255);

            float anim_distance = mBoardWidth*0.1f;

            // mBoardWidth equals the canvas width, so the panel grows from 75% to 85% of the
            // width; the anticipate-overshoot curve first shrinks it below 75% and overshoots past
            // 85% before settling.
            int dest_x = (int) (mCanvasWidth * 0.05 - anim_distance * overshootInterpolatorExtreme.getInterpolation(progress));
            int dest_width = (int) (mCanvasWidth - (mBoardWidth*0.1f)*2) - dest_x;

            // The height keeps the bitmap's aspect ratio and the panel is centred at two thirds of
            // the canvas height.
            float ratio = (mBM.mDialogBg2Bitmap.getHeight() / (float)mBM.mDialogBg2Bitmap.getWidth());

            // Integer division: for a height of 1000, height/3*2 gives 666, not 666.67.
            rectSpriteDest.set( mCanvasWidth / 2 - dest_width / 2,
                    (int)(mCanvasHeight / 3 * 2 - ratio * dest_width / 2.0f),
                    mCanvasWidth / 2 + dest_width / 2,
                    (int)(mCanvasHeight / 3 * 2 + ratio * dest_width / 2.0f)
            );

            rectSpriteSrc.set(0, 0, mBM.mDialogBg2Bitmap.getWidth() - 1, mBM.mDialogBg2Bitmap.getHeight() - 1);

            canvas.drawBitmap(mBM.mDialogBg2Bitmap, rectSpriteSrc, rectSpriteDest, mPaintOutroBackground);

            float text_size = mBM.mDialogBg2Bitmap.getHeight()*0.14f;
            mPaintInterface.setTextSize(text_size);
            mPaintInterface.setTypeface(mSingleton.getTypeface(4));

            mPaintInterface.setARGB(255, 20, 20, 20);
            int text_x = mCanvasWidth / 2;
            float text_y = mCanvasHeight / 3 * 2 - mBM.mDialogBg2Bitmap.getHeight()*0.10f;
            mPaintInterface.setAlpha(alpha);
            canvas.drawText("No more moves!", text_x, text_y, mPaintInterface);

            text_size = mBM.mDialogBg2Bitmap.getHeight()*0.072f;
            mPaintInterface.setTextSize(text_size);


            float text_y1 = mCanvasHeight / 3 * 2 + mBM.mDialogBg2Bitmap.getHeight()*0.06f;

            canvas.drawText("Let's try again.", text_x, text_y1, mPaintInterface);

            mPaintInterface.setAlpha(255);
        }

    }

    OvershootInterpolator overshootInterpolator;
    AnticipateOvershootInterpolator overshootInterpolatorExtreme;


    /**
     * Same geometry and timing as drawRestartDialog, with a smaller font and two text lines.
     */
    public void drawMoreTilesDialog(Canvas canvas, Dialog dialog)
    {
        // Draw the "there are still more blocks" dialog

        if(dialog.mFrame<dialog.mNrFrames)
        {

            float progress = clampF(dialog.mFrame / 12.0f, 0, 1);

            int alpha = clamp( (dialog.mFrame-8) * 25, 0, 255);

            float anim_distance = mBoardWidth*0.1f;

            int dest_x = (int) (mCanvasWidth * 0.05 - anim_distance * overshootInterpolatorExtreme.getInterpolation(progress));
            int dest_width = (int) (mCanvasWidth - (mBoardWidth*0.1f)*2) - dest_x;

            float ratio = (mBM.mDialogBg2Bitmap.getHeight() / (float)mBM.mDialogBg2Bitmap.getWidth());

            rectSpriteDest.set( mCanvasWidth / 2 - dest_width / 2, (int)(mCanvasHeight / 3 * 2 - ratio * dest_width / 2.0f), mCanvasWidth / 2 + dest_width / 2, (int)(mCanvasHeight / 3 * 2 + ratio * dest_width / 2.0f) );

            rectSpriteSrc.set(0, 0, mBM.mDialogBg2Bitmap.getWidth() - 1, mBM.mDialogBg2Bitmap.getHeight() - 1);

            canvas.drawBitmap(mBM.mDialogBg2Bitmap, rectSpriteSrc, rectSpriteDest, mPaintOutroBackground);

            // 10% instead of 14% of the bitmap height so the two-line message fits the panel.
            float text_size = mBM.mDialogBg2Bitmap.getHeight()*0.1f;
            mPaintInterface.setTextSize(text_size);
            mPaintInterface.setTypeface(mSingleton.getTypeface(4));

            mPaintInterface.setARGB(255, 20, 20, 20);
            int text_x = mCanvasWidth / 2;
            float text_y = mCanvasHeight / 3 * 2 - mBM.mDialogBg2Bitmap.getHeight()*0.10f;
            mPaintInterface.setAlpha(alpha);
            canvas.drawText("There are still more", text_x, text_y, mPaintInterface);
            canvas.drawText("blocks!", text_x, mCanvasHeight / 3 * 2 + mBM.mDialogBg2Bitmap.getHeight()*0.03f, mPaintInterface);

            mPaintInterface.setAlpha(255);
        }

    }

    /**
     * Shared scratch sizes written by drawText, drawTutorialDialog and drawOutroDialogStars; their
     * values carry over between those calls.
     */
    float textSize, textY, textSizeBig;

    /**
     * Draws a floating "+ score" popup that pops in, rises 0.06% of the canvas height per frame
     * and shrinks and fades during its last frames; drawround is the popup's lifetime in frames.
     */
    public void renderScore(Canvas canvas, int frames_rolling, int drawround, String additionScore, int originX, int originY)
    {
        float drawSize = mTopInterfaceHeight * 0.17f;

        // Reaches full size after a fifth of the lifetime: with drawround 20 the overshoot is
        // complete at frame 4.
        float progress = (frames_rolling / (float) drawround)*5;
        if(progress>1.0f) progress=1.0f;
        drawSize*= overshootInterpolator2.getInterpolation(progress);
        // Floor of 30 pixels keeps the popup readable on small screens and during the first
        // overshoot frames.
        if(drawSize<30) drawSize = 30;

        // Draw for 5 rounds and then fade away:
        mPaintInterface.setAntiAlias(true);
        mPaintInterface.setTextAlign(Paint.Align.CENTER);
        mPaintInterface.clearShadowLayer();
        int alpha=255;


        // Keeps the popup from running off the right edge: with drawSize 95 and board width 1080,
        // originX is capped at 985.
        if(originX>mBoardWidth-drawSize) originX=mBoardWidth-(int)drawSize;

        // Wear-off covers the last four frames. With drawround 20 and drawSize 95: frame 16 gives
        // wearoff 8, size 64.6, alpha 135; frame 20 gives wearoff 12, size 49.4, alpha 75, raised
        // to 80 below.
        if(frames_rolling>drawround-5)
        {
            int wearoff =0;
            wearoff+=12;
            wearoff+=frames_rolling-drawround;
            float subtract = drawSize/25.0f;
            subtract*=wearoff;
            drawSize-=subtract;

            if(drawSize<2.0f) drawSize=2.0f;

            alpha -= wearoff*15;
            originY-=mTitleHeight*0.01f;

        }

        strScore = "+ " +additionScore;

        // The popup never fades below alpha 80, so it stays faintly visible until the caller stops
        // drawing it.
        alpha = clamp(alpha, 80, 255);


        // Add shadow
        mPaintInterface.setARGB(alpha,0,0,0);
        mPaintInterface.setTextSize(drawSize);
        mPaintInterface.setTypeface(mSingleton.getTypeface(4));
        mPaintInterface.setStyle(Paint.Style.STROKE);
        mPaintInterface.setStrokeWidth(6.0f);
        // A 6-pixel black stroke drawn first and white fill drawn over it give an outline that
        // reads on any background.
        canvas.drawText(strScore, originX, originY-mCanvasHeight*frames_rolling*0.0006f, mPaintInterface);
        mPaintInterface.setARGB(alpha,255,255,255);
        mPaintInterface.setStyle(Paint.Style.FILL);
        mPaintInterface.setStrokeWidth(0);
        canvas.drawText(strScore, originX, originY-frames_rolling*mCanvasHeight*0.0006f, mPaintInterface);

        // Style, stroke width and alpha are restored because other methods reuse mPaintInterface.
        mPaintInterface.setAlpha(255);

    }

    /**
     * Right-aligns s in n characters and turns every space into '0', including spaces inside s;
     * padLeft("42", 5) gives "00042", and strings already n long are unchanged.
     */
    public static String padLeft(String s, int n) {
        return String.format("%1$" + n + "s", s).replace(' ', '0');
    }


    /**
     * Draws the tutorial hint bitmap and a two-line message chosen by dialog.mStatus; it also
     * advances dialog.mFrame itself and deactivates the dialog when the status is neither 0 nor 1.
     */
    public void drawTutorialDialog(Canvas canvas, Dialog dialog)
    {
        if(!dialog.mActive) return;


        // Invisible until mFrameCounter 52 (1040-1024 = 16), fully opaque from frame 64.
        int alpha = clamp((mFrameCounter*20)-1024, 0, 255);

        mPaintInterface.setAlpha(alpha);

        // Frames 0 to 39 show the hint at one spot, frames 40 to 50 shifted right and up,
        // producing a looping nudge.
        if(dialog.mFrame<40) canvas.drawBitmap(mBM.mDialogTutBitmap, mCanvasWidth * 0.10f, dialog.mY, mPaintInterface);
        else canvas.drawBitmap(mBM.mDialogTutBitmap, mCanvasWidth * 0.15f, dialog.mY-mCanvasWidth*0.05f, mPaintInterface);

        mPaintInterface.setAlpha(255);

        // Wraps after 50, so the cycle is 51 frames long.
        dialog.mFrame++;
        if(dialog.mFrame>50) dialog.mFrame=0;

        // Text size is 15% of the top interface height, bounded via mBackground.clamp between 20
        // and 2000.
        textSize = mBackground.clamp(mTopInterfaceHeight * 0.15f, 20.0f, 2000.0f);
        mPaintTutorial.setTextSize(textSize);

        mPaintTutorial.setAntiAlias(true);
        mPaintTutorial.setStrokeWidth(6.0f);

        // Each message line is drawn twice, black stroke then white fill, with the same alpha so
        // outline and text fade together.
        if(dialog.mStatus == 0)
        {

            mPaintTutorial.setARGB(alpha,0,0,0);
            mPaintTutorial.setStyle(Paint.Style.STROKE);
            canvas.drawText(mLM.mStrTutorial1_1, mCanvasWidth * 0.5f, dialog.mY + dialog.mHeight*1.5f, mPaintTutorial);
            canvas.drawText(mLM.mStrTutorial1_2, mCanvasWidth * 0.5f, dialog.mY + dialog.mHeight*1.9f, mPaintTutorial);

            // Foreground
            mPaintTutorial.setARGB(alpha,255,255,255);
            mPaintTutorial.setStyle(Paint.Style.FILL);
            canvas.drawText(mLM.mStrTutorial1_1, mCanvasWidth * 0.5f, dialog.mY+dialog.mHeight*1.5f, mPaintTutorial);
            canvas.drawText(mLM.mStrTutorial1_2, mCanvasWidth * 0.5f, dialog.mY+dialog.mHeight*1.9f, mPaintTutorial);
        }
        else if(dialog.mStatus == 1)
        {

            mPaintTutorial.setARGB(alpha,0,0,0);
            mPaintTutorial.setStyle(Paint.Style.STROKE);
            canvas.drawText(mLM.mStrTutorial2_1, mCanvasWidth * 0.5f, dialog.mY + dialog.mHeight*1.5f, mPaintTutorial);
            canvas.drawText(mLM.mStrTutorial2_2, mCanvasWidth * 0.5f, dialog.mY + dialog.mHeight*1.9f, mPaintTutorial);

            // Foreground
            mPaintTutorial.setARGB(alpha,255,255,255);
            mPaintTutorial.setStyle(Paint.Style.FILL);
            canvas.drawText(mLM.mStrTutorial2_1, mCanvasWidth * 0.5f, dialog.mY+dialog.mHeight*1.5f, mPaintTutorial);
            canvas.drawText(mLM.mStrTutorial2_2, mCanvasWidth * 0.5f, dialog.mY+dialog.mHeight*1.9f, mPaintTutorial);
        }
        else
        {
            dialog.mActive = false; // Done showing textures and texts => not active anymore
        }

    }

    /**
     * Draws the end-of-level panel: optional blackout shake, rounded backdrop, unlock or goal
     * text, eased score box and pulsing continue button, each gated by progress through
     * dialog.mNrFrames. It writes dialog.mY and dialog.mHeight, which drawOutroDialogStars reads,
     * so it must run first each frame.
     */
    public void drawOutroDialog(Canvas canvas, Dialog dialog, int twoStarTaps, int threeStarScore, int shake)
    {
        // Captured only during the first 10 frames; negative values become 0.
        if(dialog.mFrame<10) strOutroBonus = String.format("%,d", ( threeStarScore < 0 ? 0 : threeStarScore  ));

        // Easing starts after frame 80: each frame adds a 14th of the gap. From 0 to 1400: +100,
        // then +92; once the gap is under 50 it snaps to mScore, which also avoids stalling when
        // gap/14 rounds to 0.
        if(dialog.mFrame>80)
        {
            if (mOutroDisplayScore < mScore) {
                mOutroDisplayScore += (mScore - mOutroDisplayScore) / 14;
                if (mScore - mOutroDisplayScore < 50) mOutroDisplayScore = mScore;
            }
            if (mOutroDisplayScore > mScore) {
                mOutroDisplayScore = mScore;
            }
        }


        strOutroScore = mOutroDisplayScore + "";
        if(mFast) strOutroScore = String.format("%,d", mOutroDisplayScore);

        // Draw the outro when the level has been solved

        float progress, drawSize;

        // Animation
        if (dialog.mFrame > 0) {
            // progress runs from 0 to 1 across the dialog's lifetime and gates every stage below.
            progress = dialog.mFrame / (float) dialog.mNrFrames;

            // Resets the star pop sizes to the grey star width early in the dialog;
            // drawOutroDialogStars shrinks them once each star appears.
            if(progress<0.1f) starPop1=mBM.mRatingStarGreyBitmap.getWidth();
            if(progress<0.2f) starPop2=mBM.mRatingStarGreyBitmap.getWidth();
            if(progress<0.25f) starPop3=mBM.mRatingStarGreyBitmap.getWidth();

            float anim_distance = mCanvasWidth*0.2f;

            float progress_dialog = 0.2f;

            drawSize = mTopInterfaceHeight * progress_dialog;
            mPaintOutroText.setTextSize(drawSize);
            mPaintOutroText.setTypeface(mSingleton.getTypeface(4));

            mPaintOutroText.setAntiAlias(true);


            mPaintOutroText.setTextAlign(Paint.Align.CENTER);

            int alpha_game_over=0;

            // The backdrop fades in between progress 0.2 and 0.3; 2500*(0.3-0.2) = 250, and past
            // 0.3 it is fully on.
            if(progress>=progress_dialog && progress<=progress_dialog+0.1f)
            {
                alpha_game_over= clamp( (int)(2500*(progress-progress_dialog) ), 0, 255);
            }
            else if(progress>progress_dialog+0.1f)
            {
                alpha_game_over=255;
            }

            // Converted to 0..1 for the slide curve: full once alpha_game_over reaches about 134,
            // since 1.5*134 is just over 200.
            float alpha_modifier=1.5f;
            float alpha2 = (int)(alpha_modifier*alpha_game_over);
            alpha2=clamp((int)alpha2, 0, 255);
            alpha2=clampF(alpha2/200, 0, 1);

            alpha2 = overshootInterpolatorExtreme.getInterpolation(alpha2);

            // Slides the panel outward: offset goes from 5% of the width to -15% as alpha2 goes
            // from 0 to 1, overshooting on the way.
            int dialog_offset_x = (int)(mCanvasWidth * 0.05 - anim_distance * alpha2);

            int showDialogX = 0;
            int showDialogWidth = (int) (mCanvasWidth*1.25f);
            // Places the panel reference so its nominal 1.25-width square is centred: for
            // 1080x1920, mY = 960 - 675 = 285.
            dialog.mY = mCanvasHeight/2 - showDialogWidth/2;

            // Screen blackout sequence:
            int shake_offset = 0;
            // A positive shake darkens the screen by shake*15 alpha and lifts the panel by 1% of
            // the height times shake squared, e.g. shake 3 lifts it 9%.
            if(shake>0)
            {
                shake_offset = (int)(mCanvasHeight*0.01*shake*shake);
                dialog.mY -= shake_offset;
                int alphaScreenColor = clamp(shake*15, 0, 255);

                mPaintInterface.setARGB(alphaScreenColor, 0, 0, 0);

                canvas.drawRect(0,0,mCanvasWidth,mCanvasHeight, mPaintInterface);
            }

            alpha_modifier=1.9f;
            // The backdrop stays translucent: its alpha is capped at 150 although alpha_game_over
            // reaches 255.
            int alpha_dialog = clamp((int)(alpha_modifier*alpha_game_over), 0, 150);

            // For width 1080: at the start the height is 1080-54-270 = 756, scaled to 945; fully
            // slid out it is 1080+162-270 = 972, scaled to 1215.
            int showDialogHeight = mCanvasWidth - showDialogX - dialog_offset_x - (int)(mCanvasWidth*0.25f);

            mPaintOutroBackground.setARGB(alpha_dialog,0,0,0);

            int padding = (int)(mCanvasWidth*0.02f);
            float dialogHeight = showDialogHeight*1.25f;
            int shift_up = (int)(shake_offset*0.7);
            // Centred at half the height, moved up by 70% of the shake lift and inset 2% of the
            // width on each side.
            canvas.drawRoundRect( padding, (int)(mCanvasHeight/2 - dialogHeight/2.0f) - shift_up, mCanvasWidth-padding, (int)(mCanvasHeight/2 + dialogHeight/2.0f) - shift_up, mCanvasWidth*0.03f, mCanvasWidth*0.03f, mPaintOutroBackground);

            // Later text and buttons, and drawOutroDialogStars, position themselves from this
            // stored height.
            dialog.mHeight = (int) dialogHeight;


            mPaintInterface.setAlpha(alpha_dialog);
            mPaintInterface.setARGB(255, 134, 71, 5);

            mPaintOutroText.setShadowLayer(1, 0, 2, shadowColor);

            // dialog.mWidth is an int, so its half is truncated before the float conversion.
            float dialog_text_x = dialog.mWidth /2 + 0.0f;
            float dialog_text_y;

            // The star goal text is skipped for custom levels and for level number 9999.
            if(progress>=0.26f && !mLevelManager.getLevelBoard().mCustomLevel && mLevelNr!=9999)
            {
                // Fades in over 0.05 of progress, since 5120*0.05 = 256.
                alpha_dialog = clamp((int)(5120*(progress-0.26f)), 0, 255);

                mPaintInterface.setAlpha(alpha_dialog);

                dialog_text_x = mCanvasWidth*0.5f;

                // twoStarTaps is compared with mNrTaps, so it acts as a tap limit:
                // within it the unlock text shows, otherwise the "solve in N" hint shows if the
                // limit is positive.
                if( mNrTaps<= twoStarTaps)
                {
                    dialog_text_y = dialog.mY + dialog.mHeight*0.785f;

                    mPaintOutroText.setTextSize(drawSize*0.5f);

                    mPaintOutroText.setTypeface(mSingleton.getTypeface(4));

                    canvas.drawText( mLM.mStrNewLevelUnlocked, dialog_text_x, dialog_text_y, mPaintOutroText);
                }
                else if(twoStarTaps>0)
                {
                    dialog_text_y = dialog.mY + dialog.mHeight*0.765f;

                    mPaintOutroText.setTextSize(drawSize*0.5f);

                    mPaintOutroText.setTypeface(mSingleton.getTypeface(4));

                    canvas.drawText( mLM.getStrSolveThisLevel1(twoStarTaps), dialog_text_x, dialog_text_y, mPaintOutroText);
                    canvas.drawText( mLM.mStrSolveThisLevel2, dialog_text_x, dialog_text_y+drawSize*0.5f, mPaintOutroText);
                }

            }

            // Draws a translucent box and the score with a black copy 0.5% of the panel height
            // lower as a shadow; the shadow uses alpha_dialog, which stays at most 150 when the
            // goal-text block above was skipped.
            if(progress>=0.27f)
            {

                mPaintInterface.setTextSize(drawSize*0.9f);
                mPaintInterface.setTypeface(mSingleton.getTypeface(4));

                dialog_text_y = (int)(dialog.mY + dialog.mHeight*0.68);
                mPaintInterface.setARGB(80,0,0,0);
                canvas.drawRoundRect(mCanvasWidth*0.15f, dialog_text_y-mCanvasHeight*0.056f, mCanvasWidth-mCanvasWidth*0.15f, dialog_text_y+mCanvasHeight*0.026f, mCanvasWidth*0.04f, mCanvasWidth*0.04f, mPaintInterface);

                // Score shadow
                mPaintInterface.setARGB(alpha_dialog,0,0,0);
                dialog_text_y = (int)(dialog.mY + dialog.mHeight*0.685);
                canvas.drawText( mLM.mStrScore+": "+strOutroScore, dialog_text_x, dialog_text_y, mPaintInterface);

                // Score foreground
                dialog_text_y = (int)(dialog.mY + dialog.mHeight*0.68);
                mPaintInterface.setARGB(255,255,255,255);
                canvas.drawText( mLM.mStrScore+": "+strOutroScore, dialog_text_x, dialog_text_y, mPaintInterface);

                mPaintOutroText.setTextSize(drawSize*0.45f);
                mPaintOutroText.setTypeface(mSingleton.getTypeface(2));
            }

            mPaintInterface.setARGB(alpha_dialog,255,255,255);


            // Continue button

            if(progress>=0.29f) {

                // Hidden up to frame 80 and fully visible from frame 93 (1860-1600 = 260, capped).
                int alpha_button = clamp(dialog.mFrame * 20 - 1600, 0, 255);
                mPaintInterface.setAlpha(alpha_button);

                // The button slides up as it fades in: (255-alpha)/20 is integer division, so it
                // starts 12 pixels low.
                float dest_y = dialog.mY + dialog.mHeight * 0.835f + (255 - alpha_button) / 20;

                float dest_x = mBoardWidth * 0.5f - mBM.mBtnContinueBitmap.getWidth() / 2;

                // Pulsing size of the button
                double increase = buttonPulse - 40.0f;
                // Pulse cycle: buttonPulse falls by 0.7 per frame from 50 and wraps below 0, about 72
                // frames; while buttonPulse is above 40 (about 15 frames) the button grows by up to 10
                // pixels.
                if (increase < 0) increase = 0;
                buttonPulse = (float) (buttonPulse - 0.7);
                if (buttonPulse < 0) buttonPulse = 50.0f;

                rectSpriteSrc.set(0, 0, mBM.mBtnContinueBitmap.getWidth() - 1, mBM.mBtnContinueBitmap.getHeight() - 1);
                // The growth is applied in full on each side horizontally but only 60% vertically,
                // so the button widens more than it grows tall.
                rectSpriteDest.set((int) (dest_x - increase),
                        (int) (dest_y - 0.6f * increase),
                        (int) (dest_x + mBM.mBtnContinueBitmap.getWidth() - 1.0f + increase),
                        (int) (dest_y + mBM.mBtnContinueBitmap.getHeight() - 1.0f + (0.6f * increase)));
                canvas.drawBitmap(mBM.mBtnContinueBitmap, rectSpriteSrc, rectSpriteDest, mPaintInterface);
            }

            mPaintInterface.setAlpha(255);

        }

    }

    /**
     * Shared animation state of the outro: buttonPulse drives the button pulse, starPop1 to
     * starPop3 the pop size of stars one to three, shiftY how far the stars have moved up.
     */
    float shiftY;
    float buttonPulse, starPop1,starPop2,starPop3;

    /**
     * Draws the outro heading and the three-star rating inside the panel placed by
     * drawOutroDialog, using its dialog.mY and dialog.mHeight; stars earned are decided from taps
     * and score and pop in one after another.
     */
    public void drawOutroDialogStars(Canvas canvas, Dialog dialog, int twoStarTaps, int threeStarScore, int par)
    {
        // Animation
        if (dialog.mFrame > 0) {
            float progress = dialog.mFrame / (float) dialog.mNrFrames;

            // These later thresholds keep stars two and three at full pop size until they first
            // appear at progress 0.3 and 0.35.
            if(progress<0.1f) starPop1=mBM.mRatingStarGreyBitmap.getWidth();
            if(progress<0.3f) starPop2=mBM.mRatingStarGreyBitmap.getWidth();
            if(progress<0.3f) starPop3=mBM.mRatingStarGreyBitmap.getWidth();

            if (progress >= 0.24f) {

                // The block starts at progress 0.24, where 5120*(0.24-0.13) is already about 563,
                // so after clamping the alpha here is always 255.
                int alpha = (int) (5120 * (progress - 0.13f));

                alpha = clamp(alpha, 0, 255);

                mPaintOutroText.setAlpha(alpha);
                mPaintOutroText.clearShadowLayer();
                mPaintOutroText.setLetterSpacing(-0.03f);


                textSize = mTopInterfaceHeight*0.23f;
                mPaintOutroText.setTypeface(mSingleton.getTypeface(4));

                textY = dialog.mY + dialog.mHeight*0.18f;


                // Level number 9999 shows the game over heading; otherwise a run within par with a
                // positive score past progress 0.4 shows the best-solution heading, and anything
                // else shows "Great" followed by the job line.
                if(mLevelNr==9999)
                {

                    // The heading starts 10 steps of 0.2% of the width larger and shrinks to its
                    // final size between frames 120 and 130.
                    float anim = clamp(130-dialog.mFrame, 0, 10);
                    textSize=mTopInterfaceHeight*0.24f+(mCanvasWidth*0.002f)*anim;
                    mPaintOutroText.setTextSize(textSize);

                    mPaintOutroText.setARGB(alpha, 0, 0, 0);

                    textY = dialog.mY + dialog.mHeight * 0.235f;
                    canvas.drawText(mLM.mStrGameOver, mCanvasWidth / 2, textY, mPaintOutroText);
                    textY = dialog.mY + dialog.mHeight*0.23f;
                    mPaintOutroText.setStyle(Paint.Style.FILL);

                    mPaintOutroText.setARGB(alpha, 255, 255, 255);
                    canvas.drawText(mLM.mStrGameOver, mCanvasWidth / 2, textY, mPaintOutroText);
                }
                else if(mNrTaps<=par&&progress>=0.4f&&mScore>0)
                {
                    float anim = clamp(130-dialog.mFrame, 0, 10);
                    textSize=mTopInterfaceHeight*0.24f+(mCanvasWidth*0.002f)*anim;
                    mPaintOutroText.setTextSize(textSize);

                    mPaintOutroText.setARGB(alpha,0,0,0);
                    textY = dialog.mY + dialog.mHeight * 0.235f;
                    canvas.drawText(mLM.mStrBestSolution, mCanvasWidth / 2, textY, mPaintOutroText);
                    textY = dialog.mY + dialog.mHeight*0.23f;
                    mPaintOutroText.setStyle(Paint.Style.FILL);

                    mPaintOutroText.setARGB(alpha, 255, 255, 255);
                    canvas.drawText(mLM.mStrBestSolution, mCanvasWidth / 2, textY, mPaintOutroText);
                }
                else
                {
                // Same shrink for the "Great" heading, between frames 70 and 80.
                float anim = clamp(80-dialog.mFrame, 0, 10);
                textSize=mTopInterfaceHeight*mStrGreatTextsizeScaler +(mCanvasWidth*0.002f)*anim;
                mPaintOutroText.setTextSize(textSize);

                mPaintOutroText.setARGB(alpha,0,0,0);
                textY = dialog.mY + dialog.mHeight * 0.215f;
                canvas.drawText(mLM.mStrGreat, mCanvasWidth / 2, textY, mPaintOutroText);
                textY = dialog.mY + dialog.mHeight*0.21f;
                mPaintOutroText.setStyle(Paint.Style.FILL);

                mPaintOutroText.setARGB(alpha, 255, 255, 255);
                canvas.drawText(mLM.mStrGreat, mCanvasWidth / 2, textY, mPaintOutroText);

                // The job line appears only after frame 75 and shrinks into place by frame 85.
                if(dialog.mFrame>75)
                {
                anim = clamp(85-dialog.mFrame, 0, 10);
                textSize = mTopInterfaceHeight * 0.27f + (mCanvasWidth * 0.002f) * anim;
                mPaintOutroText.setTextSize(textSize);

                mPaintOutroText.setARGB(alpha,0,0,0);
                textY = dialog.mY + dialog.mHeight*0.305f;
                canvas.drawText(mLM.mStrJob, mCanvasWidth/2, textY, mPaintOutroText);
                textY = dialog.mY + dialog.mHeight*0.3f;
                mPaintOutroText.setStyle(Paint.Style.FILL);

                mPaintOutroText.setARGB(alpha,255,255,255);
                canvas.drawText(mLM.mStrJob, mCanvasWidth/2, textY, mPaintOutroText);
                }
                }

                textSize = mTopInterfaceHeight*0.26f;

                mPaintOutroText.setTextSize(textSize);

                // One star is always earned; a tap count within the two-star limit earns two, and
                // a score at or above the three-star threshold on top of that earns three.
                int stars=1;

                if( mNrTaps<= twoStarTaps)
                {
                    stars=2;
                    if(mScore>=threeStarScore) stars=3;
                }

                float drawsize_star = mBM.mRatingStarBitmap.getWidth();
                double starPop;

                float star_x;

                // Stars sit 40% down the panel; the middle star is drawn 7% of the panel height
                // higher than the outer two.
                float star_y = dialog.mY + dialog.mHeight*0.4f;

                // Move the stars up when the best solution text is shown
                if(mNrTaps<=par && mScore>0 && progress>=0.402f)
                {
                    // The stars rise by 4.5% of the panel height. With mHeight 1215: target 54,
                    // first step (486-54)/30 = 14.4, so the target is passed within a few frames.
                    int shift_y = (int) (dialog.mHeight*0.4f - dialog.mHeight*0.355f);
                    if(shiftY<shift_y) shiftY+=(dialog.mHeight*0.4f - (shift_y-shiftY))/30.0f;
                    star_y -= (shiftY);
                }

                // The outer stars move outward by a quarter of shiftY while the group rises.
                star_x= dialog.mWidth/2 - 1.5f*drawsize_star - shiftY/4.0f;

                // The earned stars start enlarged and shrink into place
                starPop = starPop1;
                if(starPop<0) starPop=0;
                // Each drawn frame keeps 44% of the pop size: width 100 gives 44, 19.4, 8.5, 3.7,
                // so the enlarged star snaps into place in a few frames.
                starPop1*=0.44f; if(starPop1<0) starPop1=0;
                // The grey star's size defines the source rect for the gold star too, so both
                // bitmaps are expected to share dimensions.
                rectSpriteSrc.set(  0, 0,  mBM.mRatingStarGreyBitmap.getWidth()-1, mBM.mRatingStarGreyBitmap.getHeight()-1);
                rectSpriteDest.set( (int)(star_x+0.2f*mBM.mRatingStarGreyBitmap.getWidth()), (int)star_y, (int)(star_x+1.0f*mBM.mRatingStarGreyBitmap.getWidth()), (int)(star_y+0.8f*mBM.mRatingStarGreyBitmap.getHeight()) );
                canvas.drawBitmap(mBM.mRatingStarGreyBitmap, rectSpriteSrc, rectSpriteDest, mPaintInterface);

                // The first gold star always appears; its enlargement grows upward twice as fast
                // as sideways, since the top edge moves by 2*starPop.
                starPop+=shiftY/10.0f;

                rectSpriteDest.set( (int)(star_x+0.2f*mBM.mRatingStarGreyBitmap.getWidth()-starPop), (int)(star_y-2.0f*starPop), (int)(star_x+1.0f*mBM.mRatingStarGreyBitmap.getWidth()+starPop), (int)(star_y+0.8f*mBM.mRatingStarGreyBitmap.getHeight()) );
                canvas.drawBitmap(mBM.mRatingStarBitmap, rectSpriteSrc, rectSpriteDest, mPaintInterface);
                mPaintInterface.setAlpha(255);

                float halfStarSize = drawsize_star * 0.5f;

                // The middle grey star is drawn at full size, centred on the panel width.
                rectSpriteDest.set((int) (dialog.mWidth / 2 - halfStarSize), (int) (star_y - dialog.mHeight * 0.07f), (int) (dialog.mWidth / 2 - halfStarSize + mBM.mRatingStarGreyBitmap.getWidth() - 1.0f), (int) (star_y - dialog.mHeight * 0.07f + mBM.mRatingStarGreyBitmap.getHeight() - 1.0f));
                canvas.drawBitmap(mBM.mRatingStarGreyBitmap, rectSpriteSrc, rectSpriteDest, mPaintInterface);

                star_x= dialog.mWidth/2 + halfStarSize+shiftY/4.0f;
                rectSpriteDest.set( (int)(star_x+0.0f*mBM.mRatingStarGreyBitmap.getWidth()), (int)star_y, (int)(star_x+0.8f*mBM.mRatingStarGreyBitmap.getWidth()), (int)(star_y+0.8f*mBM.mRatingStarGreyBitmap.getHeight()) );
                canvas.drawBitmap(mBM.mRatingStarGreyBitmap, rectSpriteSrc, rectSpriteDest, mPaintInterface);


                // The second gold star needs both two earned stars and progress 0.3.
                if(stars>=2&&progress>=0.3f)
                {
                starPop = starPop2;
                if(starPop<0) starPop=0;
                starPop2*=0.44f; if(starPop2<0) starPop2=0;

                starPop+=shiftY/8.0f;

                star_x= dialog.mWidth/2 - halfStarSize;

                rectSpriteDest.set( (int)(star_x-starPop), (int)(star_y-dialog.mHeight*0.07f-2*starPop), (int)(star_x+mBM.mRatingStarGreyBitmap.getWidth()-1.0f+starPop), (int)(star_y-dialog.mHeight*0.07f+mBM.mRatingStarGreyBitmap.getHeight()-1.0f) );
                canvas.drawBitmap(mBM.mRatingStarBitmap, rectSpriteSrc, rectSpriteDest, mPaintInterface);
                }
                // The third gold star needs three earned stars and progress 0.35.
                if(stars>=3&&progress>=0.35f)
                {
                starPop = starPop3;
                if(starPop<0) starPop=0;
                starPop3*=0.44f; if(starPop3<0) starPop3=0;

                starPop+=shiftY/10.0f;

                star_x= dialog.mWidth/2 + halfStarSize+shiftY/4.0f;
                rectSpriteDest.set( (int)(star_x+0.0f*mBM.mRatingStarGreyBitmap.getWidth()-starPop), (int)(star_y-2.0f*starPop), (int)(star_x+0.8f*mBM.mRatingStarGreyBitmap.getWidth()+starPop), (int)(star_y+0.8f*mBM.mRatingStarGreyBitmap.getHeight()) );
                canvas.drawBitmap(mBM.mRatingStarBitmap, rectSpriteSrc, rectSpriteDest, mPaintInterface);
                }
            }

        }

    }

    /**
     * Draws one tile sprite chosen by its numeric type id. Most types draw their bitmap at native
     * size; the scaled types (50 to 54, 56, 58) fill width by 1.23*width. Unlisted ids draw
     * nothing.
     */
    public void drawTile(Canvas canvas, int tile_type, int dest_x, int dest_y, int variation, int color, int _mFallFrame, int width, int height, Paint mPaintSprite)
    {
        int color_tmp = 255;
        mPaintSprite.setAlpha(color_tmp);

        // Tiles draw with a fresh default Paint; the passed paint only has its alpha set to 255.
        Paint mPaintSprite2 = new Paint();

        // Tile types are identified by their numeric id
        if(tile_type==TILEDARKBLUE ) {
            canvas.drawBitmap(mBM.mTileDarkblueBitmap, dest_x, dest_y, mPaintSprite2);
        } else if(tile_type==TILEGREEN) {
            canvas.drawBitmap(mBM.mTileGreenBitmap, dest_x, dest_y, mPaintSprite2);
        } else if(tile_type==TILECYAN ) {
            canvas.drawBitmap(mBM.mTileCyanBitmap, dest_x, dest_y, mPaintSprite2);
        } else if(tile_type==TILERED ) {
            canvas.drawBitmap(mBM.mTileRedBitmap, dest_x, dest_y, mPaintSprite2);
        } else if(tile_type==TILEPINK ) {
            canvas.drawBitmap(mBM.mTilePinkBitmap, dest_x, dest_y, mPaintSprite2);
        } else if(tile_type==TILEYELLOW ) {
            canvas.drawBitmap(mBM.mTileYellowBitmap, dest_x, dest_y, mPaintSprite2);
        } else if(tile_type==TILEWHITE ) {
            canvas.drawBitmap(mBM.mTileWhiteBitmap, dest_x, dest_y, mPaintSprite2);
        } else if(tile_type==TILELIGHTWHITE ) {
            canvas.drawBitmap(mBM.mTileLightwhiteBitmap, dest_x, dest_y, mPaintSprite2);
        } else if(tile_type==TILEBROWN ) {
            canvas.drawBitmap(mBM.mTileBrownBitmap, dest_x, dest_y, mPaintSprite2);
        } else if(tile_type==TILEBLACK ) {
            canvas.drawBitmap(mBM.mTileBlackBitmap, dest_x, dest_y, mPaintSprite2);
        } else if(tile_type==TILEBLUE ) {
            canvas.drawBitmap(mBM.mTileBlueBitmap, dest_x, dest_y, mPaintSprite2);
        } else if(tile_type==TILEORANGE ) {
            canvas.drawBitmap(mBM.mTileOrangeBitmap, dest_x, dest_y, mPaintSprite2);
        } else if(tile_type==TILELIGHTPINK ) {
            canvas.drawBitmap(mBM.mTileLightPinkBitmap, dest_x, dest_y, mPaintSprite2);
        } else if(tile_type==TILEDARKGREY ) {
            canvas.drawBitmap(mBM.mTileDarkGreyBitmap, dest_x, dest_y, mPaintSprite2);
        }  else if(tile_type==TILEDARKGREEN ) {
            canvas.drawBitmap(mBM.mTileDarkGreenBitmap, dest_x, dest_y, mPaintSprite2);
        } else if(tile_type==TILEDARKRED ) {
            canvas.drawBitmap(mBM.mTileDarkRedBitmap, dest_x, dest_y, mPaintSprite2);
        } else if(tile_type==TILESKIN ) {
            canvas.drawBitmap(mBM.mTileSkinBitmap, dest_x, dest_y, mPaintSprite2);
        } else if(tile_type==TILEPURPLE ) {
            canvas.drawBitmap(mBM.mTilePurpleBitmap, dest_x, dest_y, mPaintSprite2);
        } else if(tile_type==TILEHOR) {
            rectSpriteSrc.set(  0, 0, mBM.mTileHorBitmap.getWidth()-1, mBM.mTileHorBitmap.getHeight()-1);
            rectSpriteDest.set( dest_x, dest_y, dest_x+width, (int)(dest_y+width*1.23) );
            canvas.drawBitmap(mBM.mTileHorBitmap, rectSpriteSrc, rectSpriteDest, mPaintSprite2);
        } else if(tile_type==TILEVER) {
            rectSpriteSrc.set(  0, 0, mBM.mTileVerBitmap.getWidth()-1, mBM.mTileVerBitmap.getHeight()-1);
            rectSpriteDest.set( dest_x, dest_y, dest_x+width, (int)(dest_y+width*1.23) );
            canvas.drawBitmap(mBM.mTileVerBitmap, rectSpriteSrc, rectSpriteDest, mPaintSprite2);
        } else if(tile_type==TILEHORVER) {
            rectSpriteSrc.set(  0, 0, mBM.mTileHorVerBitmap.getWidth()-1, mBM.mTileHorVerBitmap.getHeight()-1);
            rectSpriteDest.set( dest_x, dest_y, dest_x+width, (int)(dest_y+width*1.23) );
            canvas.drawBitmap(mBM.mTileHorVerBitmap, rectSpriteSrc, rectSpriteDest, mPaintSprite2);
        } else if(tile_type==TILEBOMB) {
            rectSpriteSrc.set(  0, 0, mBM.mTileBombBitmap.getWidth()-1, mBM.mTileBombBitmap.getHeight()-1);
            rectSpriteDest.set( dest_x, dest_y, dest_x+width, (int)(dest_y+width*1.23) );
            canvas.drawBitmap(mBM.mTileBombBitmap, rectSpriteSrc, rectSpriteDest, mPaintSprite2);
        } else if(tile_type==TILEBRICK) {
            canvas.drawBitmap(mBM.mTileBrick, dest_x, dest_y, mPaintSprite2);
        } else if(tile_type==TILEBONUS) {
            // Type 54 uses the first bonus frame when variation is below 20 and the alternate
            // bitmap otherwise.
            int toUse = 0;

            if(variation<20) {
                rectSpriteSrc.set(  0, 0, mBM.mTileBonus[toUse].getWidth()-1, mBM.mTileBonus[toUse].getHeight()-1);
                rectSpriteDest.set( dest_x, dest_y, dest_x+width, (int)(dest_y+width*1.23) );
                canvas.drawBitmap(mBM.mTileBonus[toUse], rectSpriteSrc, rectSpriteDest, mPaintSprite2);
            }
            else
            {
                rectSpriteSrc.set(  0, 0, mBM.mTileBonusAlt.getWidth()-1, mBM.mTileBonusAlt.getHeight()-1);
                rectSpriteDest.set( dest_x, dest_y, dest_x+width, (int)(dest_y+width*1.23) );
                canvas.drawBitmap(mBM.mTileBonusAlt, rectSpriteSrc, rectSpriteDest, mPaintSprite2);
            }
        } else if(tile_type==TILEBOOSTER) {
            rectSpriteSrc.set(  0, 0, mBM.mTileBooster.getWidth()-1, mBM.mTileBooster.getHeight()-1);
            rectSpriteDest.set( dest_x, dest_y, dest_x+width, (int)(dest_y+width*1.23) );
            canvas.drawBitmap(mBM.mTileBooster, rectSpriteSrc, rectSpriteDest, mPaintSprite2);

        } else if(tile_type==TILESTYLERED) {
            canvas.drawBitmap(mBM.mTileStyleRed, dest_x, dest_y, mPaintSprite2);
        } else if(tile_type==TILESTYLEGREY) {
            canvas.drawBitmap(mBM.mTileStyleGrey, dest_x, dest_y, mPaintSprite2);
        } else if(tile_type==TILESTYLEGREEN) {
            canvas.drawBitmap(mBM.mTileStyleGreen, dest_x, dest_y, mPaintSprite2);
        } else if(tile_type==TILESTYLEBLUE) {
            canvas.drawBitmap(mBM.mTileStyleBlue, dest_x, dest_y, mPaintSprite2);
        } else if(tile_type==TILESTYLEPURPLE) {
            canvas.drawBitmap(mBM.mTileStylePurple, dest_x, dest_y, mPaintSprite2);
        } else if(tile_type==TILESTYLEORANGE) {
            canvas.drawBitmap(mBM.mTileStyleOrange, dest_x, dest_y, mPaintSprite2);
        } else if(tile_type==TILESTYLECYAN) {
            canvas.drawBitmap(mBM.mTileStyleCyan, dest_x, dest_y, mPaintSprite2);
        } else if(tile_type==TILESTYLEYELLOW) {
            canvas.drawBitmap(mBM.mTileStyleYellow, dest_x, dest_y, mPaintSprite2);
        } else if(tile_type==TILEBGGREEN) {
            canvas.drawBitmap(mBM.mTileBgGreen, dest_x, dest_y, mPaintSprite2);
        } else if(tile_type==TILEBGBLUE) {
            canvas.drawBitmap(mBM.mTileBgBlue, dest_x, dest_y, mPaintSprite2);
        } else if(tile_type==TILEBGRED) {
            canvas.drawBitmap(mBM.mTileBgRed, dest_x, dest_y, mPaintSprite2);
        } else if(tile_type==TILEBGPINK) {
            canvas.drawBitmap(mBM.mTileBgPink, dest_x, dest_y, mPaintSprite2);
        } else if(tile_type==TILEBGYELLOW) {
            canvas.drawBitmap(mBM.mTileBgYellow, dest_x, dest_y, mPaintSprite2);
        } else if(tile_type==TILEHOTPINK) {
            canvas.drawBitmap(mBM.mTileHotPink, dest_x, dest_y, mPaintSprite2);
        } else if(tile_type==TILEHOTBLUE) {
            canvas.drawBitmap(mBM.mTileHotBlue, dest_x, dest_y, mPaintSprite2);
        } else if(tile_type==TILEPALEPURPLE) {
            canvas.drawBitmap(mBM.mTilePalePurple, dest_x, dest_y, mPaintSprite2);
        } else if(tile_type==TILEPALEGREEN) {
            canvas.drawBitmap(mBM.mTilePaleGreen, dest_x, dest_y, mPaintSprite2);
        } else if(tile_type==TILEPALEDARKGREEN) {
            canvas.drawBitmap(mBM.mTilePaleDarkGreen, dest_x, dest_y, mPaintSprite2);
        } else if(tile_type==TILESTEEL) {
            canvas.drawBitmap(mBM.mTileSteel, dest_x, dest_y, mPaintSprite2);
        } else if(tile_type==TILECHOCOLATE) {
            canvas.drawBitmap(mBM.mTileChocolate, dest_x, dest_y, mPaintSprite2);
        } else if(tile_type==TILESAND) {
            canvas.drawBitmap(mBM.mTileSand, dest_x, dest_y, mPaintSprite2);
        } else if(tile_type==TILEJUNGLE) {
            canvas.drawBitmap(mBM.mTileJungle, dest_x, dest_y, mPaintSprite2);
        } else if(tile_type==TILELIME) {
            canvas.drawBitmap(mBM.mTileLime, dest_x, dest_y, mPaintSprite2);
        }  else if(tile_type==TILEGLASS) {
            canvas.drawBitmap(mBM.mTileGlass, dest_x, dest_y, mPaintSprite2);
        }  else if(tile_type==TILESHIFTRIGHT) {
            rectSpriteSrc.set(  0, 0, mBM.mTileShiftRightBitmap.getWidth()-1, mBM.mTileShiftRightBitmap.getHeight()-1);
            rectSpriteDest.set( dest_x, dest_y, dest_x+width, (int)(dest_y+width*1.23) );
            canvas.drawBitmap(mBM.mTileShiftRightBitmap, rectSpriteSrc, rectSpriteDest, mPaintSprite2);
        }  else if(tile_type==TILESTRIPE) {
            canvas.drawBitmap(mBM.mTileStripeBitmap, dest_x, dest_y, mPaintSprite2);
        }  else if(tile_type==TILEGOO) {
            canvas.drawBitmap(mBM.mTileGooBitmap, dest_x, dest_y, mPaintSprite2);
        }  else if(tile_type==TILEPGOO) {
            canvas.drawBitmap(mBM.mTilePGooBitmap, dest_x, dest_y, mPaintSprite2);
        } else if(tile_type==TILEFIRE) {
            canvas.drawBitmap(mBM.mTileFireBitmap, dest_x, dest_y, mPaintSprite2);
        }  else if(tile_type==TILEWATER) {
            canvas.drawBitmap(mBM.mTileWaterBitmap, dest_x, dest_y, mPaintSprite2);
        } else if(tile_type==TILEARCADE1) {
            canvas.drawBitmap(mBM.mTileArcade1Bitmap, dest_x, dest_y, mPaintSprite2);
        }  else if(tile_type==TILEARCADE2) {
            canvas.drawBitmap(mBM.mTileArcade2Bitmap, dest_x, dest_y, mPaintSprite2);
        }  else if(tile_type==TILEARCADE3) {
            canvas.drawBitmap(mBM.mTileArcade3Bitmap, dest_x, dest_y, mPaintSprite2);
        }  else if(tile_type==TILEARCADE4) {
            canvas.drawBitmap(mBM.mTileArcade4Bitmap, dest_x, dest_y, mPaintSprite2);
        }  else if(tile_type==TILECOLORBLOCK3) {

            // Types 91 and 70 pick one of four colour bitmaps by color; other color values draw
            // only the flash below.
            if(color==0) canvas.drawBitmap(mBM.mTileBlueBitmap, dest_x, dest_y, mPaintSprite2);
            else if(color==1) canvas.drawBitmap(mBM.mTileGreenBitmap, dest_x, dest_y, mPaintSprite2);
            else if(color==2) canvas.drawBitmap(mBM.mTileRedBitmap, dest_x, dest_y, mPaintSprite2);
            else if(color==3) canvas.drawBitmap(mBM.mTileYellowBitmap, dest_x, dest_y, mPaintSprite2);

            // White flash that fades out after the tile has fallen
            if(_mFallFrame<10) {
                // A white overlay fades 25 alpha per fall frame: frame 0 is opaque, frame 9 is 30,
                // and from frame 10 nothing is drawn.
                mPaintSprite2.setARGB(255 - 25 * _mFallFrame, 255, 255, 255);
                canvas.drawRect(dest_x, dest_y, dest_x+width, dest_y+height,  mPaintSprite2);
                mPaintSprite2.setAlpha(255);
            }

        }  else if(tile_type==TILECOLORBLOCK4) {
            if(color==0) canvas.drawBitmap(mBM.mTilePinkBitmap, dest_x, dest_y, mPaintSprite2);
            else if(color==1) canvas.drawBitmap(mBM.mTileLightwhiteBitmap, dest_x, dest_y, mPaintSprite2);
            else if(color==2) canvas.drawBitmap(mBM.mTileOrangeBitmap, dest_x, dest_y, mPaintSprite2);
            else if(color==3) canvas.drawBitmap(mBM.mTileDarkGreyBitmap, dest_x, dest_y, mPaintSprite2);

            if(_mFallFrame<10) {
                mPaintSprite2.setARGB(255 - 25 * _mFallFrame, 255, 255, 255);
                canvas.drawRect(dest_x, dest_y, dest_x+width, dest_y+height,  mPaintSprite2);
                mPaintSprite2.setAlpha(255);
            }

        }

    }

    /**
     * Checks max before min, so when min exceeds max the result is min; clamp(300, 0, 255) returns
     * 255.
     */
    public int clamp(int val, int min, int max)
    {
        if(val>max) val=max;
        if(val<min) val=min;
        return val;
    }

    /**
     * Float twin of clam with the same order: the upper bound first, then the lower.
     */
    public float clampF(float val, float min, float max)
    {
        if(val>max) val=max;
        if(val<min) val=min;
        return val;
    }

    /**
     * Draws the undo offer: a full-screen dim at dialog.mAlpha, a light panel at dialog.mY of
     * height dialog.mHeight, and green and red buttons laid out in multiples of the bomb icon
     * width.
     */
    public void drawUndoDialog(Canvas canvas, Dialog dialog) {

        int padding;

        padding = (int)(mCanvasWidth*0.05f);
        mPaintOutroBackground.setARGB(dialog.mAlpha, 0, 0, 0);

        canvas.drawRect(0, 0, mCanvasWidth, mCanvasHeight, mPaintOutroBackground);

        // Border button
        mPaintInterface.setARGB(255, 244, 250, 251);
        canvas.drawRoundRect(padding, dialog.mY, mCanvasWidth-padding, dialog.mY+dialog.mHeight, mCanvasWidth*0.03f, mCanvasWidth*0.03f,  mPaintInterface);

        mPaintInterface.setARGB(255, 57, 220, 57); // Green button

        // wid, the bomb icon width, is the layout unit: buttons are inset wid/4 beyond the
        // padding, the green one spans 1.0 to 2.2 wid below dest_y and the red one 2.42 to 3.62.
        float wid = mBM.mIconBoosterBombBitmap.getWidth();
        float dest_x = wid/2*0.5f;
        float dest_y = wid*0.3f + dialog.mY;

        canvas.drawRoundRect(dest_x + padding,                   dest_y+1.0f*wid,    mCanvasWidth -padding - dest_x,     dest_y+2.2f*wid, mCanvasWidth*0.03f, mCanvasWidth*0.03f,  mPaintInterface);
        mPaintInterface.setARGB(255, 220, 65, 57); // Red button
        canvas.drawRoundRect(dest_x + padding,                   dest_y+2.42f*wid, mCanvasWidth-padding - dest_x, dest_y+3.62f*wid, mCanvasWidth*0.03f, mCanvasWidth*0.03f,  mPaintInterface);


        mPaintInterface.setARGB(255, 60, 60, 60);

        mPaintInterface.setTypeface(mSingleton.getTypeface(4));
        mPaintInterface.setAntiAlias(true);
        mPaintInterface.setTextAlign(Paint.Align.CENTER);

        mPaintInterface.setTextSize(wid/2);
        // The letter spacing stays on the shared paint after this call; other methods do not reset
        // it.
        mPaintInterface.setLetterSpacing(-0.04f);
        canvas.drawText(mLM.mStrGetMoreUndos, mCanvasWidth * 0.5f, dest_y+wid*0.45f, mPaintInterface);

        mPaintInterface.setTextSize(wid*0.4f);
        mPaintInterface.setTypeface(mSingleton.getTypeface(2));

        mPaintInterface.setARGB(255, 255, 255, 255);

        // Baselines at 1.55 and 3.19 wid place each label inside its button; the smaller line at
        // 1.95 wid sits in the lower part of the green button.
        canvas.drawText("WATCH MOVIE", mCanvasWidth * 0.5f, dest_y+wid*1.55f, mPaintInterface);

        canvas.drawText("CANCEL", mCanvasWidth * 0.5f, dest_y+wid*3.19f, mPaintInterface);

        mPaintInterface.setTextSize(wid*0.25f);
        canvas.drawText("Receive 20 free undo's!", mCanvasWidth * 0.5f, dest_y+wid*1.95f, mPaintInterface);

    }

    /**
     * Animates the rocket icon rising from the bottom with horizontal jitter and a white flash
     * after frame 60; it writes dialog.mY and dialog.mHeight but leaves advancing dialog.mFrame to
     * the caller.
     */
    public void drawRocketDialog(Canvas canvas, Dialog dialog, Random random) {

        // White flash that fades out once the rocket speeds up
        if(dialog.mFrame>60)
        {
            // The flash starts at alpha 195 on frame 61 and is gone by frame 100.
            int alpha = clamp(200-(dialog.mFrame-60)*5,0, 200);
            mPaintInterface.setARGB(alpha, 255, 255, 255);
            canvas.drawRect(0, 0, mCanvasWidth, mCanvasHeight, mPaintInterface);
            mPaintInterface.setAlpha(255);
        }

        // Animate the rocket
        int size = (int) (mCanvasHeight*0.20f);

        dialog.mHeight=size;
        // nextInt(6)-3 yields -3 to 2, so for width 1000 the rocket shakes by -3 to 2 pixels after
        // truncation.
        int shift_x = (int) (0.0012*mCanvasWidth*(random.nextInt(6)-3));

        // For the first 60 frames the rocket climbs 0.6% of the height per frame, reaching 64% of
        // the height; afterwards it climbs 3% per frame from there.
        dialog.mY = (int) (mCanvasHeight - mCanvasHeight*0.006f*dialog.mFrame);

        if(dialog.mFrame>60)
        {
            dialog.mY = (int) (mCanvasHeight - mCanvasHeight*0.006f*60);
            dialog.mY= dialog.mY - (int) (mCanvasHeight*0.03f*(dialog.mFrame-60));
        }

        // A fixed 110 by 110 source region of the icon is scaled to a square 20% of the canvas
        // height, centred on the board width plus the jitter.
        rectSpriteSrc.set(  0,                      0,                          110,    110);
        rectSpriteDest.set(                          mBoardWidth / 2 - size / 2 + shift_x,        dialog.mY, mBoardWidth / 2 + size / 2 + shift_x,        dialog.mY+size);

        canvas.drawBitmap(mBM.mIconBoosterMoreMovesBitmap, rectSpriteSrc, rectSpriteDest, mPaintInterface);

    }

}
