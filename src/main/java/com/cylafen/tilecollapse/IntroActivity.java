/*
 * Drives the loading screen: onCreate sets up fonts, managers, animations and preference flags,
 * then runs a login task and a level-update task in the background. The update task arms a 40 s
 * timeout on the main-thread handler and, when the level load reports success, posts
 * afterUpdateLevelsFromServer. That runnable either shows a retry panel when no levels exist, or
 * removes the timeout and moves on to the gift or menu screen. If the timeout fires first,
 * serverTimeOut cancels the first update and tries once more on the main thread. The retry button
 * and onResume restart the chain through loginTask whenever updatedLevelsAlready is false.
 */
package com.cylafen.tilecollapse;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.applovin.sdk.AppLovinSdk;

import java.util.Date;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

public class IntroActivity extends Activity implements View.OnClickListener {
    private ImageView imgLogo;
    protected TextView mTxtTitle;
    protected TextView mTxtMessage;
    protected TextView mTxtLoading;
    protected LinearLayout mLayTryAgain;
    protected Button mBtnTryAgain;


    /**
     * Created with the activity on the main thread, so it is bound to the main looper and
     * runnables posted from the background tasks run on the UI thread.
     */
    protected Handler handler=new Handler() {};

    /**
     * True asks the update task to fetch from the server; it is cleared at start when the last
     * login is recent, and set again on first start or retry.
     */
    boolean updateLevels = true;
    protected SharedPreferences mSettings;
    boolean mFirstStart;
    /**
     * Guards against a second update: while this is true, neither onResume nor loginTask starts
     * one.
     */
    boolean updatedLevelsAlready;
    /**
     * An AsyncTask can run only once, so this instance serves the start in onCreate; retries
     * create new instances inside loginTask.
     */
    updateLevelsFromServerTask mUpdateTask = new updateLevelsFromServerTask();


    @Override
    protected void onCreate(final Bundle savedInstanceState) {

        // Set the theme


        setTheme(R.style.AppTheme);
        super.onCreate(savedInstanceState);

        if (android.os.Build.VERSION.SDK_INT > 9) {
            // permitAll turns off StrictMode's thread checks for this thread; serverTimeOut later
            // calls the level manager from the main thread under this policy.
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
        }

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);






        Singleton singleton = Singleton.getInstance();

        setContentView(R.layout.activity_intro);

        mContext = this;


        singleton.getLevelManager().setContext(this);








        AppLovinSdk.initializeSdk(this);


        Typeface myTypeface1 = Typeface.createFromAsset(this.getAssets(), "fonts/Baloo-Regular.ttf");
        Typeface myTypeface2 = Typeface.createFromAsset(this.getAssets(), "fonts/HVD Fonts - MikadoMedium.otf");
        Typeface myTypeface3 = Typeface.createFromAsset(this.getAssets(), "fonts/Panama-Bold.otf");
        Typeface myTypeface4 = Typeface.createFromAsset(this.getAssets(), "fonts/Mikado.otf");

        // Fonts go into numbered Singleton slots 1 to 4, which the other screens read back by
        // number, so these must be set before any of those screens opens.
        singleton.setTypeface(1, myTypeface1);
        singleton.setTypeface(2, myTypeface2);
        singleton.setTypeface(3, myTypeface3);
        singleton.setTypeface(4, myTypeface4);



        // set main context
        singleton.setContext(this);

        // init sound / bitmap / local managers
        singleton.initSoundManager();
        singleton.initBitmapManager();
        singleton.initLocalManager();


        singleton.initUniqueId();

        mTxtLoading = (TextView)findViewById(R.id.txtLoading);

        mTxtTitle = (TextView)findViewById(R.id.txtTitle);
        mTxtMessage = (TextView)findViewById(R.id.txtMessage);
        mLayTryAgain= (LinearLayout)findViewById(R.id.layTryAgain);
        mBtnTryAgain= (Button)findViewById(R.id.btnTryAgain);
        imgLogo = (ImageView)findViewById(R.id.imgLogo);
        ImageView imgLoading= (ImageView)findViewById(R.id.imgLoading);
        mBtnTryAgain.setOnClickListener(this);



        mTxtLoading.setTypeface(myTypeface2);

        Animation animation = AnimationUtils.loadAnimation(mContext, R.anim.rotate);
        if (animation != null) {
            if (imgLoading!=null) {
                animation.setRepeatMode(Animation.RESTART);
                animation.setRepeatCount(Animation.INFINITE);
                imgLoading.startAnimation(animation);
            }

        }

        Animation animBounce = AnimationUtils.loadAnimation(mContext, R.anim.bounce);
        if (animBounce != null) {
            if (imgLogo!=null) {
                animBounce.setRepeatMode(Animation.REVERSE);
                animBounce.setRepeatCount(Animation.INFINITE);
                imgLogo.startAnimation(animBounce);
            }

        }

        mSettings = getSharedPreferences("jewelcollapsefile", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = mSettings.edit();
        // A missing key means first launch; it is written false right after, so only the first
        // launch sees true.
        mFirstStart = mSettings.getBoolean("firststart", true);

        singleton.mFirstStart = mFirstStart;

        if (mFirstStart) {
            editor.putBoolean("autoplay", true).commit();

        }

        editor.putBoolean("firststart", false).commit();

        long nowAsPerDeviceTimeZone = mSettings.getLong("lastlogin", 0);
        Date dateAsPerDeviceTimeZone = new Date(nowAsPerDeviceTimeZone);
        Date d = new Date(System.currentTimeMillis());
        long diff = d.getTime() - dateAsPerDeviceTimeZone.getTime();
        // lastlogin defaults to 0, so a device that never saved one gets the minutes since the
        // epoch, far above the limit, and updates from the server.
        singleton.minutesAgo = TimeUnit.MINUTES.convert(diff, TimeUnit.MILLISECONDS);
        Log.v("", " singleton.minutesAgo " + singleton.minutesAgo);

        // last login less than four days ago - no need to download new levels
        if (singleton.minutesAgo  < 60 * 24*4) {
            // Example: a login 3 days ago gives 4320 minutes, under 60*24*4 = 5760, so levels load
            // offline; a login 5 days ago gives 7200 and keeps the server update.
            updateLevels=false;
        }

        if (mFirstStart) {
            updateLevels =true;
        }


        if (mSettings != null) {



            // retrieve username from shared preferences
            String username = mSettings.getString( "username","");

            if (username.equals("")) {
                // generate username, save it to shared settings and set in singleton
                username = generateRandomUsername();

            }

            // Saved on every start, so a username generated now stays the same on later launches.
            editor.putString("username", username).commit();
            singleton.setUsername(username);




            // login and update levels

            Integer[] params = new Integer[1];
            params[0] = null;



            loginTask lTask = new loginTask();
            // Set before either task starts, so onResume and loginTask will not start a second
            // update.
            updatedLevelsAlready=true;
            // execute uses AsyncTask's serial executor, so the update task queued on the next line
            // runs only after loginTask's doInBackground ends.
            lTask.execute(params);
            mUpdateTask.execute(params[0]);


        }

    }
    /**
     * Posted 40 s after each update starts; it runs serverTimeOut on the main thread unless
     * afterUpdateLevelsFromServer removes it first.
     */
    private Runnable pollingCode   = new Runnable() {
        @Override
        public void run()
        {
            serverTimeOut();

        }
    };

    final Runnable afterUpdateLevelsFromServer = new Runnable () {
        public void run() {

            Singleton singleton = Singleton.getInstance();

            // levels not correctly loaded
            if (singleton.getLevelManager().getNrLevels()==0) {

                // An empty level set counts as failure even after the load reported success, so
                // the user gets the retry panel.
                singleton.serverOffline=false;
                showTryAgain();



            } else {
                // Cancels the pending timeout so serverTimeOut cannot fire after the next screen
                // opens; an empty mGiftMessage goes straight to the menu.
                handler.removeCallbacks(pollingCode);
                // A gift message from the server is shown first; the gift screen leads on to the menu.
                Intent intent = new Intent(IntroActivity.this, singleton.mGiftMessage.equals("") ? MainMenuActivity.class : GiftActivity.class);
                startActivity(intent);
            }





        }
    };



    class updateLevelsFromServerTask extends AsyncTask {

        @Override
        protected Object doInBackground(Object... arg0) {


            Log.v("a","updateLevelsFromServerTask");
            // Arms a 40 s timeout, replacing one that a retry left armed; reaching the menu
            // removes it.
            handler.removeCallbacks(pollingCode);
            handler.postDelayed(pollingCode, 40000);


            Singleton singleton = Singleton.getInstance();


            // save timestamp
            if (updateLevels==true) {
                // lastlogin is saved before the download, so even a failed download counts as a
                // recent login under the four-day rule.
                long now = new Date(System.currentTimeMillis()).getTime();
                mSettings.edit().putLong("lastlogin", now).apply();

                // A false result posts nothing; the screen then waits for the 40 s timeout.
                if (singleton.getLevelManager().updateLevelsFromServer()) {
                      handler.post(afterUpdateLevelsFromServer);

                }
            } else {
                if (singleton.getLevelManager().updateLevelsOffline()) {
                    handler.post(afterUpdateLevelsFromServer);

                }
            }

            return null;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // After onCreate this flag is false only once a retry has cleared it; resuming then starts
        // another login, which starts another update.
        if (!updatedLevelsAlready) {
            loginTask lTask = new loginTask();
            lTask.execute((Integer)null);
        }


    }

    class loginTask extends AsyncTask {

        @Override
        protected Object doInBackground(Object... arg0) {

            Singleton singleton = Singleton.getInstance();


            if (mSettings!=null) {
                singleton.logIn(mSettings.getString( "username","") , mSettings.getString( "password",""), mSettings.getInt( "nrboosterundo",30));
            }
            if (!singleton.isLoggedIn()) {
                // A failed login does not stop level loading; it only switches the game to offline
                // mode.
                singleton.mOfflineMode =true;
            }

            // update levels from server
            if (updatedLevelsAlready==false) {
                updateLevelsFromServerTask uTask = new updateLevelsFromServerTask();
                // Runs on the thread pool rather than the serial executor, so it does not queue
                // behind this still-running login task.
                uTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                singleton.logToServer("Not updatedLevelsAlready");

            }




            return null;
        }




    }


    @Override
    public void onClick(View view) {

        // Retry clears both flags, so the new loginTask starts a fresh server update instead of an
        // offline load.
        if (view ==mBtnTryAgain) {
            mTxtLoading.setVisibility(View.VISIBLE);
            mLayTryAgain.setVisibility(View.GONE);
            updatedLevelsAlready=false;
            updateLevels=true;
            loginTask lTask = new loginTask();
            lTask.execute((Integer)null);
        }
    }



    /**
     * Fades alpha from 0 to 1 with no delay; fillAfter keeps the end alpha, and
     * getFadeOutAnimation below does the same from 1 to 0.
     */
    public static Animation getFadeInAnimation(int duration) {
        Animation animation = new AlphaAnimation(0.0f, 1.0f);
        animation.setDuration(duration);
        animation.setStartOffset(0);
        animation.setFillAfter(true);


        return animation;
    }

    public static Animation getFadeOutAnimation(int duration) {
        Animation animation = new AlphaAnimation(1.0f, 0.0f);
        animation.setDuration(duration);

        animation.setStartOffset(0);
        animation.setFillAfter(true);


        return animation;
    }
    private Context mContext;

    public String generateRandomUsername() {

        // A random UUID string has 36 characters, so each name is "anon" plus 36 characters, 40 in
        // all.
        String uuid = UUID.randomUUID().toString();

        return "anon"+uuid;

    }

    private void showTryAgain () {
        Singleton singleton = Singleton.getInstance();
        singleton.serverOffline=false;

        if(mLayTryAgain!=null) {
            mLayTryAgain.setVisibility(View.VISIBLE);
            if (mTxtLoading!=null) {
                mTxtLoading.setVisibility(View.GONE);
            }
        }

    }
    private void serverTimeOut () {

        Singleton singleton = Singleton.getInstance();


        mTxtLoading.setText("Loading takes longer than usual..");
        mTxtLoading.setVisibility(View.VISIBLE);
        // Cancels only the instance started in onCreate; updates begun through loginTask are
        // separate objects and keep running.
        mUpdateTask.cancel(true);

        // The second load runs only when no levels exist yet; if levels are already present, the
        // && skips it and the screen stays as it is. If the reload succeeds but yields no levels,
        // the retry panel appears; otherwise the menu opens directly, without the gift check.
        singleton.serverOffline =true;

        // levels not correctly loaded

        if (singleton.getLevelManager().getNrLevels()==0 && singleton.getLevelManager().updateLevelsFromServer()) {

            if (singleton.getLevelManager().getNrLevels()==0)  {
                singleton.serverOffline=false;
                showTryAgain();

                singleton.logToServer("serverTimeOut DISASTER FUCK");
            } else {
                Intent intent = new Intent(IntroActivity.this, MainMenuActivity.class);
                startActivity(intent);
            }


        }

    }
}
