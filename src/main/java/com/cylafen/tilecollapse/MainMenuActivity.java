/*
 * Shows the game's main menu, with an animated logo, bouncing buttons and a drifting plane, and
 * routes taps to level packs, community and editor lists, help, arcade mode, a color-blind
 * setting, a sound toggle and a rewarded video that grants boosters. Shared state lives in the
 * Singleton: custom images arrive there as Base64 strings, sound state sits in its sound manager,
 * and level flow sits in its level manager. Flags set elsewhere make onResume forward straight to
 * level selection. A rewarded video can be shown only after onResume has attached this activity as
 * the ad listener and the ad has loaded. On a first start with play requested, the first level is
 * fetched on a background task and the game opens once it has loaded.
 */
package com.cylafen.tilecollapse;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;

/**
 * Acts as the click listener for every menu view and as the rewarded video listener, so all taps
 * go through onClick and all ad events go through the callbacks below.
 */
public class MainMenuActivity extends Activity implements View.OnClickListener, RewardedVideoAdListener {
    ImageView mLayLevels;
    ImageView mLayCommunity;
    ImageView mLayEditor;
    ImageView mBtnHelp;
    ImageView mBtnSoundEnabled;
    ImageView mBtnSoundDisabled;
    ImageView mBtnSettings;
    ImageView mImgPlane;
    ImageView mImgBackground;
    ImageView mImgFreeboosters;
    /**
     * Set when the ad fails to load and cleared again on each onResume.
     */
    boolean mRewardedVideoFailedToLoad;
    ImageView mImgLogo;
    ImageView mImgArcade;
    private SharedPreferences mSettings;
    private SharedPreferences.Editor mEditor;
    /**
     * Created while the activity is constructed on the main thread, so runnables posted here run
     * on the UI thread, including those posted from the background load task.
     */
    protected Handler handler = new Handler() {
    };
    /**
     * Set by onRewardedVideoStarted and reset before each show; pollingCode reads it two seconds
     * after show is called.
     */
    private boolean mVideoStarted;
    /**
     * Reset before each show; onRewarded sets it so that only the first reward per show counts.
     */
    private boolean mRewarded;
    /**
     * Level id the background load task fetches; both start methods reset it to 11 before any
     * scan.
     */
    private int mCurrentLevelId = 11;

    // Rewards the user anyway if the video did not start in time
    private Runnable pollingCode = new Runnable() {
        // Runs from handler.postDelayed in onClick; if the start callback has already set
        // mVideoStarted, it does nothing.
        public void run() {
            if (!mVideoStarted) {
                onRewarded(null);
                Singleton.getInstance().logToServer("Video didnt start, got the boosters.");
            }
        }
    };
    /**
     * The activity itself, kept so the anonymous listeners and runnables can build toasts and the
     * settings dialog.
     */
    private Context mContext;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView adds content, so this order is
        // needed.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        mContext = this;

        setContentView(R.layout.activity_mainmenu);

        Singleton singleton = Singleton.getInstance();

        // Opens IntroActivity on top when the level manager is not ready; the menu still builds
        // fully underneath.
        if (!singleton.getLevelManager().isInitialised()) {
            Intent intent = new Intent(this, IntroActivity.class);
            startActivity(intent);
        }

        mLayLevels = (ImageView) findViewById(R.id.imgLevels);
        mLayLevels.setOnClickListener(this);

        mLayCommunity = (ImageView) findViewById(R.id.imgCommunity);
        mLayCommunity.setOnClickListener(this);

        mLayEditor = (ImageView) findViewById(R.id.imgEditor);
        mLayEditor.setOnClickListener(this);

        mBtnHelp = (ImageView) findViewById(R.id.btnHelp);
        mBtnHelp.setOnClickListener(this);

        mBtnSoundEnabled = (ImageView) findViewById(R.id.btnSoundEnabled);
        mBtnSoundEnabled.setOnClickListener(this);

        mBtnSoundDisabled = (ImageView) findViewById(R.id.btnSoundDisabled);
        mBtnSoundDisabled.setOnClickListener(this);

        mBtnSettings = (ImageView) findViewById(R.id.btnSettings);
        mBtnSettings.setOnClickListener(this);

        mImgPlane = (ImageView) findViewById(R.id.imgPlane);
        mImgBackground = (ImageView) findViewById(R.id.imgBackground);
        mImgArcade = (ImageView) findViewById(R.id.btnArcade);
        mImgArcade.setOnClickListener(this);

        mImgFreeboosters = (ImageView) findViewById(R.id.imgFreeboosters);
        // Checked for null here before the listener is attached; later uses in onResume and the ad
        // callbacks call it directly.
        if (mImgFreeboosters != null) {
            mImgFreeboosters.setOnClickListener(this);
        }

        mImgLogo = (ImageView) findViewById(R.id.imgLogo);

        mImgPlane.setOnClickListener(this);

        // Prepare the animations using the application context
        Animation animationBounce = AnimationUtils.loadAnimation(getApplicationContext(),
                R.anim.bouncefade);

        // The logo bounces forward and back without end.
        Animation animationBouncing = AnimationUtils.loadAnimation(getApplicationContext(),
                R.anim.bouncing);
        if (animationBouncing != null && mImgLogo != null) {
            animationBouncing.setRepeatMode(Animation.REVERSE);
            animationBouncing.setRepeatCount(Animation.INFINITE);
            mImgLogo.startAnimation(animationBouncing);
        }

        Animation animationBouncingQuick = AnimationUtils.loadAnimation(getApplicationContext(),
                R.anim.bouncingquick);
        if (animationBouncingQuick != null && mLayLevels != null) {
            animationBouncingQuick.setRepeatMode(Animation.REVERSE);
            animationBouncingQuick.setRepeatCount(Animation.INFINITE);
            mLayLevels.startAnimation(animationBouncingQuick);
        }

        // The same animation instance drives the levels, arcade and editor buttons, so they bounce
        // in step, and the repeat settings applied above hold for all three.
        if (animationBouncingQuick != null && mImgArcade != null) {
            mImgArcade.startAnimation(animationBouncingQuick);
        }

        if (animationBouncingQuick != null && mLayEditor != null) {
            mLayEditor.startAnimation(animationBouncingQuick);
        }


        // The check builds one instance and the plane is given a second, fresh one.
        if (outToLeftAnimation() != null && mImgPlane != null) {
            mImgPlane.startAnimation(outToLeftAnimation());
            mImgPlane.setVisibility(View.INVISIBLE);

            try {
                // Any failure here, including a null string, is swallowed by the empty catch and
                // the layout's own plane image stays.
                if (!singleton.strImgPlane.equals("")) {

                    final String encodedImg = singleton.strImgPlane;
                    byte[] decodedString = Base64.decode(encodedImg, Base64.DEFAULT);
                    // BitmapFactory returns null when the bytes are not an image, and setting a
                    // null bitmap leaves the view without an image.
                    Bitmap decodedByte = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);

                    mImgPlane.setImageBitmap(decodedByte);

                }
            } catch (Exception exc) {

            }
        }

        // The background is replaced only when a non-empty encoded image exists and the view is
        // present.
        if (singleton.strImgBackground != null && !singleton.strImgBackground.equals("")) {
            if (mImgBackground != null) {

                try {
                    final String encodedImg = singleton.strImgBackground;
                    byte[] decodedString = Base64.decode(encodedImg, Base64.DEFAULT);
                    Bitmap decodedByte = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
                    mImgBackground.setImageBitmap(decodedByte);
                } catch (OutOfMemoryError e) {
                    Singleton.getInstance().logToServer("CRASH memory mImgBackground lvelselectgridview " + e.toString());
                } catch (Exception ex) {
                    Singleton.getInstance().logToServer("CRASH mImgBackground lvelselectgridview " + ex.toString());
                }
            }
        }

        // A non-empty studio image replaces the editor button's picture.
        if (singleton.strImgStudio != null && !singleton.strImgStudio.equals("")) {

            if (mLayEditor != null) {

                try {
                    final String encodedImg = singleton.strImgStudio;
                    byte[] decodedString = Base64.decode(encodedImg, Base64.DEFAULT);
                    Bitmap decodedByte = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
                    mLayEditor.setImageBitmap(decodedByte);
                } catch (OutOfMemoryError e) {
                    Singleton.getInstance().logToServer("CRASH memory mLayEditor lvelselectgridview " + e.toString());
                } catch (Exception ex) {
                    Singleton.getInstance().logToServer("CRASH mLayEditor lvelselectgridview " + ex.toString());
                }
            }
        }

        // A non-empty banner image replaces the free-boosters button's picture.
        if (singleton.strImgBanner != null && !singleton.strImgBanner.equals("")) {

            if (mImgFreeboosters != null) {

                try {
                    final String encodedImg = singleton.strImgBanner;
                    byte[] decodedString = Base64.decode(encodedImg, Base64.DEFAULT);
                    Bitmap decodedByte = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
                    mImgFreeboosters.setImageBitmap(decodedByte);
                } catch (OutOfMemoryError e) {
                    Singleton.getInstance().logToServer("CRASH memory mImgFreeboosters  " + e.toString());
                } catch (Exception ex) {
                    Singleton.getInstance().logToServer("CRASH mImgFreeboosters  " + ex.toString());
                }
            }
        }

        // Mode 0 is private access; the editor is kept so the settings dialog can write the
        // color-blind flag.
        mSettings = getSharedPreferences("jewelcollapsefile", 0);
        mEditor = mSettings.edit();

        // Reloads the saved color-blind choice into the Singleton on every create, defaulting to
        // off.
        singleton.mColorBlindEnabled = mSettings.getBoolean("colorblindenabled", false);

        RelativeLayout fadeout = (RelativeLayout) findViewById(R.id.layFade);
        // The full-screen fade layer is made visible and then faded out over 1300 ms, which
        // reveals the menu; onResume repeats this.
        fadeout.setVisibility(View.VISIBLE);
        Animation fadeoutanim = IntroActivity.getFadeOutAnimation(1300);
        fadeout.startAnimation(fadeoutanim);

        // On a first start with play requested, sound setup is skipped and the first level loads
        // at once; otherwise the matching sound button fades in and intro music starts when sound
        // is on.
        if (singleton.mFirstStart) {
            if (singleton.mFirstStartPlay)
                startFirstLevel();
            else {
                // Only one of the two sound buttons is visible at a time: the enabled button means
                // sound is on, and tapping it turns sound off.
                if (singleton.getSoundManager().mSoundEnabled) {
                    mBtnSoundEnabled.setVisibility(View.VISIBLE);
                    mBtnSoundDisabled.setVisibility(View.GONE);
                    singleton.getSoundManager().mSoundEnabled = true;

                    // Waits 600 ms and then fades in over 500 ms.
                    Animation fadeinanim = MainMenuActivity.getFadeInAnimation(600, 500);
                    mBtnSoundEnabled.startAnimation(fadeinanim);
                    singleton.getSoundManager().playIntroMusic();
                } else {
                    mBtnSoundEnabled.setVisibility(View.GONE);
                    mBtnSoundDisabled.setVisibility(View.VISIBLE);
                    singleton.getSoundManager().mSoundEnabled = false;

                    Animation fadeinanim = MainMenuActivity.getFadeInAnimation(600, 500);
                    mBtnSoundDisabled.startAnimation(fadeinanim);
                }
            }
        }
    }

    @Override
    public void onClick(View view) {
        // Dispatches on the tapped view's id; every branch that leaves for another screen stops
        // the music first, except help.
        Singleton singleton = Singleton.getInstance();

        if (view.getId() == R.id.imgLevels) {
            singleton.getSoundManager().stopMusic(0);
            Intent intent = new Intent(this, PackSelectActivity.class);
            startActivity(intent);
        } else if (view.getId() == R.id.imgCommunity) {
            singleton.getSoundManager().stopMusic(0);
            Intent intent = new Intent(this, CustomLevelSelectListViewActivity.class);
            startActivity(intent);
        } else if (view.getId() == R.id.imgEditor) {
            singleton.getSoundManager().stopMusic(0);
            Intent intent = new Intent(this, MyLevelsSelectListViewActivity.class);
            startActivity(intent);
        } else if (view.getId() == R.id.btnHelp) {
            Singleton.getInstance().logToServer("HELP");
            Intent intent = new Intent(this, HelpActivity.class);
            startActivity(intent);
        } else if (view.getId() == R.id.btnArcade) {
            Singleton.getInstance().logToServer("ARCADE");
            // Sets up the arcade level in the level manager before MainActivity is opened.
            singleton.getLevelManager().initArcadeLevel();

            Intent intent = new Intent(this, MainActivity.class);
            startActivity(intent);

        } else if (view.getId() == R.id.btnSoundEnabled) {
            // Clears any fade-in still attached to either button before swapping which one is
            // shown.
            mBtnSoundEnabled.setAnimation(null);
            mBtnSoundDisabled.setAnimation(null);
            mBtnSoundEnabled.setVisibility(View.GONE);
            mBtnSoundDisabled.setVisibility(View.VISIBLE);
            singleton.getSoundManager().mSoundEnabled = false;
            singleton.getSoundManager().stopMusic(0);
        } else if (view.getId() == R.id.btnSoundDisabled) {
            mBtnSoundEnabled.setAnimation(null);
            mBtnSoundDisabled.setAnimation(null);
            mBtnSoundEnabled.setVisibility(View.VISIBLE);
            mBtnSoundDisabled.setVisibility(View.GONE);
            singleton.getSoundManager().mSoundEnabled = true;
            singleton.getSoundManager().playIntroMusic();
        } else if (view.getId() == R.id.imgFreeboosters) {
            // The video is shown only when it has loaded; a tap while the button is visible after
            // a load failure lands in the toast branch.
            if (singleton.mRewardedVideoAd.isLoaded()) {

                singleton.getSoundManager().stopMusic(0);

                try {
                    // Both flags are reset so that callbacks left from an earlier show cannot
                    // block or fake this show's reward.
                    mVideoStarted = false;
                    mRewarded = false;
                    // Two seconds after show() is called, pollingCode grants the boosters if no
                    // start callback has arrived. If the video starts late, its own onRewarded
                    // then grants nothing more.
                    handler.postDelayed(pollingCode, 2000);
                    singleton.mRewardedVideoAd.show();
                } catch (Exception ex) {
                    // If show throws, the boosters are granted at once; the pollingCode already
                    // posted then calls onRewarded, which returns because mRewarded is already
                    // true.
                    onRewarded(null);
                }
            } else {
                Toast.makeText(mContext, "Sorry, video failed to load.", Toast.LENGTH_SHORT).show();

            }

        } else if (view.getId() == R.id.btnSettings) {
            // Yes turns color-blind mode on and No turns it off. Each choice saves the flag with a
            // synchronous commit and rebuilds the bitmap manager so tiles redraw in the chosen
            // palette. Any other way of closing the dialog changes nothing.
            DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Singleton singleton = Singleton.getInstance();
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            try {
                                singleton.mColorBlindEnabled = true;
                                mEditor.putBoolean("colorblindenabled", true).commit();
                                singleton.initBitmapManager(true);
                                Singleton.getInstance().logToServer("Color Blind Mode enabled.");
                                Toast.makeText(mContext, "Color Blind Mode enabled.", Toast.LENGTH_SHORT).show();
                            } catch (Exception exc) {
                            }

                            break;

                        case DialogInterface.BUTTON_NEGATIVE:
                            try {
                                singleton.mColorBlindEnabled = false;
                                mEditor.putBoolean("colorblindenabled", false).commit();
                                singleton.initBitmapManager(true);
                                Singleton.getInstance().logToServer("Color Blind Mode disabled.");
                                Toast.makeText(mContext, "Color Blind Mode disabled.", Toast.LENGTH_SHORT).show();
                            } catch (Exception exc) {
                            }
                            break;
                    }
                }
            };

            AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
            builder.
                    setMessage(mContext.getResources().getString(R.string.enablecolorblindmode)).
                    setPositiveButton(mContext.getResources().getString(R.string.yes), dialogClickListener).
                    setNegativeButton(mContext.getResources().getString(R.string.no), dialogClickListener).
                    show();

        } else if (view.getId() == R.id.imgPlane) {
            Toast.makeText(mContext, "Welcome to Collapse. Beep. Boop.", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.v("", "MainMenu onResume");
        Singleton singleton = Singleton.getInstance();

        // A solved flag sends the user to the level grid of pack 1 and is cleared first, so it
        // fires only once.
        if (singleton.getLevelManager().isSolved()) {
            Singleton.getInstance().getLevelManager().setSolved(false);
            Intent intent = new Intent(this, LevelSelectGridViewActivity.class);
            intent.putExtra("packid", 1);
            startActivity(intent);
        }
        // A one-shot forward flag, for example the one set by startFirstLevel, opens either the
        // swipe pack view or the grid for the current pack, depending on useSwipeLevelSelect.
        if (singleton.mForwardToLevelSelectActivity) {
            singleton.mForwardToLevelSelectActivity = false;
            if (singleton.useSwipeLevelSelect) {
                Intent intent = new Intent(this, PackSelectActivity.class);
                startActivity(intent);
            } else {
                Intent intent = new Intent(this, LevelSelectGridViewActivity.class);
                intent.putExtra("packid", singleton.mCurrentPackId);
                startActivity(intent);
            }
        }

        // Staggered fade-ins: help starts at 400 ms, settings at 500 ms and the sound button at
        // 600 ms, each fading over 500 ms.
        mBtnHelp.startAnimation(MainMenuActivity.getFadeInAnimation(400, 500));
        mBtnSettings.startAnimation(MainMenuActivity.getFadeInAnimation(500, 500));

        if (singleton.getSoundManager().mSoundEnabled) {
            Animation fadeinanim = MainMenuActivity.getFadeInAnimation(600, 500);
            mBtnSoundEnabled.startAnimation(fadeinanim);
            mBtnSoundEnabled.setVisibility(View.VISIBLE);
            mBtnSoundDisabled.setVisibility(View.GONE);

            // Music restarts on each resume while sound is on, because onPause stops it.
            singleton.getSoundManager().playIntroMusic();
        } else {
            mBtnSoundEnabled.setVisibility(View.GONE);
            mBtnSoundDisabled.setVisibility(View.VISIBLE);

            Animation fadeinanim = MainMenuActivity.getFadeInAnimation(600, 500);
            mBtnSoundDisabled.startAnimation(fadeinanim);
        }

        // The boosters button stays hidden until an ad is ready. This activity is registered as
        // the listener so that the load callbacks can reveal the button later.
        if (mImgFreeboosters != null) mImgFreeboosters.setVisibility(View.GONE);
        mRewardedVideoFailedToLoad = false;
        singleton.initRewardedAd(this);
        singleton.mRewardedVideoAd.setRewardedVideoAdListener(MainMenuActivity.this);

        if (singleton.mRewardedVideoAd.isLoaded()) {
            mImgFreeboosters.setVisibility(View.VISIBLE);
        } else {
            // Requests a load; onRewardedVideoAdLoaded or onRewardedVideoAdFailedToLoad shows the
            // button when the result arrives.
            singleton.loadRewardedAd();

            mImgFreeboosters.setVisibility(View.GONE);
        }

        RelativeLayout fadeout = (RelativeLayout) findViewById(R.id.layFade);
        fadeout.setVisibility(View.VISIBLE);
        Animation fadeoutanim = IntroActivity.getFadeOutAnimation(1300);
        fadeout.startAnimation(fadeoutanim);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        Singleton singleton = Singleton.getInstance();
        // In the activity lifecycle, onResume follows onRestart, and onResume also starts the
        // intro music when sound is on.
        if (singleton.getSoundManager().mSoundEnabled)
            singleton.getSoundManager().playIntroMusic();
    }

    /**
     * Fades from transparent to opaque after a delay and holds full opacity afterward. For
     * example, offset 600 and duration 500 give full visibility 1100 ms after start.
     */
    public static Animation getFadeInAnimation(int offset, int duration) {
        Animation alphaAnimation = new AlphaAnimation(0.0f, 1.00f);
        alphaAnimation.setDuration(duration);
        alphaAnimation.setStartOffset(offset);
        alphaAnimation.setFillAfter(true);
        return alphaAnimation;
    }

    @Override
    public void onRewarded(RewardItem reward) {
        // The first call for a show wins and any later call returns. If pollingCode grants at 2000
        // ms, a real reward that arrives afterward adds nothing.
        if (mRewarded) return;
        mRewarded = true;
        Singleton.getInstance().rewardUser();
        Singleton.getInstance().logToServer("VideoAd Rewarded");
        Toast.makeText(this, "You received new boosters!", Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onRewardedVideoAdClosed() {

    }

    @Override
    public void onRewardedVideoAdFailedToLoad(int errorCode) {
        Singleton.getInstance().logToServer("onRewardedVideoAdFailedToLoad CODE " + errorCode);
        mRewardedVideoFailedToLoad = true;
        // The button is shown even on failure; tapping it then shows the failed-to-load toast
        // because the ad is not loaded.
        mImgFreeboosters.setVisibility(View.VISIBLE);
    }

    @Override
    public void onRewardedVideoAdLeftApplication() {
    }

    @Override
    public void onRewardedVideoAdLoaded() {
        mImgFreeboosters.setVisibility(View.VISIBLE);
    }

    @Override
    public void onRewardedVideoAdOpened() {
        Singleton.getInstance().logToServer("VideoAdOpened");
    }

    @Override
    public void onRewardedVideoStarted() {
        mVideoStarted = true;
        Singleton.getInstance().logToServer("VideoAdStarted");
    }

    @Override
    public void onRewardedVideoCompleted() {

    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        Singleton.getInstance().logToServer("QUIT");
        Singleton.getInstance().getSoundManager().stopMusic(0);
        // finishAffinity closes this activity and every activity below it in the same task, so
        // going back from the menu quits the app.
        finishAffinity();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Music stops whenever the menu is covered or left; onResume and onRestart start it again.
        Singleton.getInstance().getSoundManager().stopMusic(0);
    }

    /**
     * Moves the plane from 0.92 of the parent width to minus one parent width, so it starts near
     * the right edge and ends fully off the left. It travels linearly over 25 seconds, repeats
     * without end, and keeps the same vertical position.
     */
    private Animation outToLeftAnimation() {
        Animation outtoLeft = new TranslateAnimation(
                Animation.RELATIVE_TO_PARENT, 0.92f, Animation.RELATIVE_TO_PARENT, -1.0f,
                Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f);
        outtoLeft.setDuration(25000);
        outtoLeft.setInterpolator(new LinearInterpolator());
        outtoLeft.setRepeatCount(Animation.INFINITE);
        outtoLeft.setFillAfter(true);
        return outtoLeft;
    }

    /**
     * Picks the last unlocked level before the first locked entry, skipping null entries. For
     * example, ids 11 and 12 unlocked and 13 locked give 12. An exception keeps whatever id had
     * been reached, and a null array keeps 11. It then loads that level in the background.
     */
    private void startNextLevel() {
        Singleton singleton = Singleton.getInstance();
        ObjectItem[] objectItems = singleton.getLevelManager().getLevelsArrayFromSettings(512);

        mCurrentLevelId = 11;

        if (objectItems != null) {
            try {

                for (int i = 0; i < objectItems.length; i++) {
                    if (objectItems[i] != null) {
                        if (objectItems[i].locked)
                            break;

                        mCurrentLevelId = objectItems[i].id;
                    }
                }
            } catch (Exception exc) {
            }
        }

        Singleton.getInstance().getSoundManager().stopMusic(0);
        new loadLevelFromServerTask().execute((Integer) null);
    }

    private void startFirstLevel() {
        mCurrentLevelId = 11;
        // Sets the forward flag so that, back on the menu after the game, onResume opens level
        // selection.
        Singleton.getInstance().mForwardToLevelSelectActivity = true;
        Singleton.getInstance().getSoundManager().stopMusic(0);
        new loadLevelFromServerTask().execute((Integer) null);
    }

    /**
     * Fetches the level off the UI thread and then posts the follow-up to the handler so that the
     * screen work runs on the main thread. execute is given a single null argument, which
     * doInBackground ignores.
     */
    class loadLevelFromServerTask extends AsyncTask {
        protected Object doInBackground(Object... urls) {
            Singleton.getInstance().getLevelManager().loadLevelFromServer(mCurrentLevelId);
            handler.post(afterLoadLevelFromServerTask);
            return null;
        }
    }

    final Runnable afterLoadLevelFromServerTask = new Runnable() {
        public void run() {

            Singleton singleton = Singleton.getInstance();

            // The board is built from the loaded array only on success, before the game screen
            // opens; on failure the user stays on the menu and sees a toast.
            if (singleton.getLevelManager().isLoaded()) {

                singleton.getLevelManager().initBoardFromArray();

                Intent intent = new Intent(MainMenuActivity.this, MainActivity.class);
                startActivity(intent);

            } else {
                Toast.makeText(mContext, "Connection Error.", Toast.LENGTH_SHORT).show();
            }
        }
    };
}
