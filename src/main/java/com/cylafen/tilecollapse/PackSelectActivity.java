/*
 * Shows the level packs as a list and lets the player open an unlocked pack or unlock a locked one
 * by watching a rewarded video ad. Packs are read from the level manager's settings, their
 * progression is updated, and PackSelectAdapter draws them. Tapping a locked pack opens the unlock
 * panel and stores its id in mSelectedLevelPackId, which every unlock path later uses. The ad
 * listener callbacks set mVideoLoaded, mVideoFailedToLoad and mVideoStarted, and onClick and
 * pollingCode read these flags to choose between showing the ad and unlocking directly. onRestart
 * sets isActivityRestarting so the following onResume does not rebuild the list a second time.
 */
package com.cylafen.tilecollapse;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;

public class PackSelectActivity extends Activity implements View.OnClickListener, RewardedVideoAdListener
{
    LocalManager mLM;
    ListView mLstLevels;
    TextView mTxtLoading;
    TextView mTxtLoadMessage;

    RelativeLayout mLayMain;
    RelativeLayout mLayLevels;
    RelativeLayout mLayFade;
    LinearLayout mLayLoading;
    RelativeLayout mLayUnlockPack;

    /**
     * mVideoLoaded makes the Watch Video button respond. mVideoFailedToLoad sends a tap straight
     * to unlocking. mVideoStarted is set by the ad and checked by pollingCode.
     * isActivityRestarting lives only from onRestart to the next onResume.
     */
    boolean mVideoLoaded, mVideoStarted, isActivityRestarting, mVideoFailedToLoad;

    ImageView mImgFreeboosters;

    TextView mTxtTitle;
    TextView mTxtSubtitle;
    TextView mTxtUnlockTitle;
    TextView mTxtPackName;
    TextView mTxtPackDescription;
    Button mBtnCancel;
    Button mBtnWatchVideo;

    private Context mContext;

    int mSelectedLevelId;
    /**
     * Id of the locked pack last tapped in the list; each unlock path (reward, polling timeout,
     * failed load, show error) unlocks this id.
     */
    int mSelectedLevelPackId;

    /**
     * Created while the activity is constructed, so it posts to the main thread's looper; it is
     * only used to delay pollingCode.
     */
    protected Handler handler = new Handler()
    {
    };


    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The title feature must be requested before setContentView, which is why these window
        // calls come first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_levelselectlistview);

        mContext=this;
        Singleton singleton = Singleton.getInstance();
        mSelectedLevelId = 1;

        //Define Screen elements
        mTxtLoading = (TextView) findViewById(R.id.txtLoading);
		mTxtLoadMessage = (TextView) findViewById(R.id.txtLoadMessage);
        mLayMain = (RelativeLayout) findViewById(R.id.layMain);
		mLayLevels = (RelativeLayout) findViewById(R.id.layLevels);
        mLayFade = (RelativeLayout) findViewById(R.id.layFade);
        mLayLoading = (LinearLayout) findViewById(R.id.layLoading);
        mLayUnlockPack = (RelativeLayout) findViewById(R.id.layUnlockPack);

        //Hide Loading Elements
        mLayLoading.setVisibility(View.GONE);

        //Define Text Elements
        mTxtTitle = (TextView) findViewById(R.id.txtTitle);
        mTxtTitle.setTypeface(singleton.getTypeface(2));
        mTxtTitle.setText(mContext.getResources().getString(R.string.selectlevelpack));

        mTxtSubtitle = (TextView) findViewById(R.id.txtSubtitle);
        mTxtSubtitle.setTypeface(singleton.getTypeface(2));

        mTxtUnlockTitle = (TextView) findViewById(R.id.txtUnlockTitle);
        mTxtUnlockTitle.setTypeface(singleton.getTypeface(2));

        mTxtPackName = (TextView) findViewById(R.id.txtPackName);
        mTxtPackName.setTypeface(singleton.getTypeface(2));

        mTxtPackDescription = (TextView) findViewById(R.id.txtPackDescription);
        mTxtPackDescription.setTypeface(singleton.getTypeface(2));

        mBtnCancel = (Button) findViewById(R.id.btnCancel);
        mBtnCancel.setOnClickListener(this);
        mBtnCancel.setTypeface(singleton.getTypeface(2));

        mBtnWatchVideo = (Button) findViewById(R.id.btnWatchVideo);
        mBtnWatchVideo.setOnClickListener(this);
        mBtnWatchVideo.setTypeface(singleton.getTypeface(2));


        //Set Fonts
        Typeface tf = singleton.getTypeface(2);
        mLM = singleton.getLocalManager();
        mTxtLoading.setTypeface(tf);
		mTxtLoadMessage.setTypeface(tf);

        //Show Levels View
        mLstLevels = (ListView) findViewById(R.id.lstLevels);
        mLstLevels.setVisibility(View.VISIBLE);

        //if not initialised, start IntroActivity
        if(!singleton.getLevelManager().isInitialised())
        {
            Intent intent = new Intent(this, IntroActivity.class);
            startActivity(intent);
        }

        ImageView mImgBackground=(ImageView)findViewById(R.id.imgBackground);
        // The background is only decoded when there is a non-empty encoded image and the layout
        // has the view; otherwise the layout's own background stays.
        if((null!=singleton.strImgIntro && !singleton.strImgIntro.equals("")&& null!=mImgBackground))
        {
            try
            {
                // The string is Base64 text that is turned into bytes and then into a bitmap;
                // OutOfMemoryError is an Error, not an Exception, so it needs its own catch to be
                // logged.
                byte[] encodeByte= Base64.decode(singleton.strImgIntro, Base64.DEFAULT);
                Bitmap bitmap= BitmapFactory.decodeByteArray(encodeByte, 0, encodeByte.length);
                mImgBackground.setImageBitmap(bitmap);
            } catch (OutOfMemoryError e)
            {
                Singleton.getInstance().logToServer("CRASH memory mImgBackground packselect "+e.toString());
            } catch(Exception e)
            {
                Singleton.getInstance().logToServer("CRASH mImgBackground packselect "+e.toString());
            }
        }

        updatePacksListviewTask();
        mLayFade.setVisibility(View.GONE);

        //Reset New Level
        singleton.getLevelManager().mNewLevelNr = -1;

        //Define Image Elements
        mImgFreeboosters = (ImageView) findViewById(R.id.imgFreeboosters);
        if(null!=mImgFreeboosters) mImgFreeboosters.setOnClickListener(this);
        if(null!=mImgFreeboosters) mImgFreeboosters.setVisibility(View.GONE);

        singleton.mForwardToLevelSelectActivity=false;
        // The button reads "loading" until onResume sees a loaded ad or onRewardedVideoAdLoaded or
        // onRewardedVideoAdFailedToLoad changes it.
        mBtnWatchVideo.setText(getResources().getString(R.string.loading));
        Log.v("","onCreate load");
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        mLayLoading.setVisibility(View.GONE);
        mLstLevels.setVisibility(View.VISIBLE);
        mLayLevels.setVisibility(View.VISIBLE);
        mLayFade.setVisibility(View.GONE);

        Singleton singleton = Singleton.getInstance();
        singleton.mForwardToLevelSelectActivity=false;

        if(!singleton.getLevelManager().isInitialised())
        {
            Intent intent = new Intent(this, IntroActivity.class);
            startActivity(intent);
        }

        // Android calls onRestart before onResume, and onRestart has already rebuilt the list, so
        // the flag skips a second rebuild; clearing it makes the next plain resume rebuild again.
        if(!isActivityRestarting) updatePacksListviewTask();
        isActivityRestarting=false;

        if(null!=mImgFreeboosters) mImgFreeboosters.setVisibility(View.GONE);

        // The rewarded ad lives in the singleton, so this activity registers itself as listener on
        // every resume to receive the load, reward and close callbacks.
        singleton.initRewardedAd(this);
        singleton.mRewardedVideoAd.setRewardedVideoAdListener(this);
        // An ad that is already loaded makes the button usable at once; otherwise a load is
        // requested and the button waits for a callback.
        if(!singleton.mRewardedVideoAd.isLoaded())
        {
            singleton.loadRewardedAd();
            mBtnWatchVideo.setText(getResources().getString(R.string.loading));
        } else
        {
            mBtnWatchVideo.setText(getResources().getString(R.string.watchvideo));
            mVideoLoaded=true;
        }

        Log.v("","onResume load");
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();
        isActivityRestarting=true;
        mLayLoading.setVisibility(View.GONE);
        mLstLevels.setVisibility(View.VISIBLE);
        mLayLevels.setVisibility(View.VISIBLE);
        mLayFade.setVisibility(View.GONE);

        Singleton singleton = Singleton.getInstance();
        singleton.mForwardToLevelSelectActivity=false;

        if(!singleton.getLevelManager().isInitialised())
        {
            Intent intent = new Intent(this, IntroActivity.class);
            startActivity(intent);
        }
        updatePacksListviewTask();
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }

    protected void updatePacksListviewTask()
    {
        Singleton singleton = Singleton.getInstance();
        Pack[] packs = singleton.getLevelManager().getPacksArrayFromSettings();
        // Progression is updated on the same array that the adapter then displays.
        singleton.getLevelManager().updatePackProgression(packs);
        // When no packs are returned, no adapter is set and the list keeps whatever it showed
        // before.
        if(null!=packs) {
            PackSelectAdapter adapter = new PackSelectAdapter(mContext, R.layout.list_v_pack, packs);
            mLstLevels.setAdapter(adapter);
            mLstLevels.setOnItemClickListener(new AdapterView.OnItemClickListener()
            {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id)
                {
                    Singleton singleton = Singleton.getInstance();
                    // The packs are read again from settings and the clicked list position is used
                    // as the array index, so rows must keep the array's order.
                    Pack[] packs = singleton.getLevelManager().getPacksArrayFromSettings();
                    if(null!=packs[position]) {
                        Pack pack = packs[position];
                        // An unlocked pack opens the level grid with its id under "packid"; a
                        // locked pack shows the unlock panel with the quoted name and remembers
                        // its id.
                        if(!pack.locked) {
                            Intent intent = new Intent(PackSelectActivity.this, LevelSelectGridViewActivity.class);
                            intent.putExtra("packid", pack.id);
                            startActivity(intent);
                        } else {
                            mTxtPackName.setText("\""+pack.name+"\"");
                            mLayUnlockPack.setVisibility(View.VISIBLE);
                            mSelectedLevelPackId=pack.id;
                        }
                    }
                }
            });
        }
    }

    @Override
    public void onClick(View view)
    {
        Singleton singleton = Singleton.getInstance();
        // Every click first stops music through the sound manager, whichever view was tapped.
        singleton.getSoundManager().stopMusic(0);

        if(view.getId()==R.id.imgFreeboosters)
        {
        } else if(view.getId()==R.id.btnCancel)
        {
            mLayUnlockPack.setVisibility(View.GONE);
        } else if(view.getId()==R.id.btnWatchVideo)
        {
            singleton=Singleton.getInstance();
            // Until an ad has either loaded or failed to load, a tap on Watch Video does nothing.
            if(mVideoLoaded)
            {
                mLayUnlockPack.setVisibility(View.GONE);
                // A failed ad load unlocks the selected pack directly, without showing anything.
                if(mVideoFailedToLoad)
                {
                    unlockPack(mSelectedLevelPackId);
                } else
                {
                    if(singleton.mRewardedVideoAd.isLoaded())
                    {
                        try
                        {
                            // The check is scheduled before show(): 2000 ms later pollingCode
                            // runs, and if onRewardedVideoStarted has not set mVideoStarted by
                            // then, the pack is unlocked.
                            mVideoStarted=false;
                            handler.postDelayed(pollingCode, 2000);
                            singleton.mRewardedVideoAd.show();
                        } catch(Exception e)
                        {
                            unlockPack(mSelectedLevelPackId);
                        }
                    } else
                    {
                        // The flag says loaded but the ad object is not, so the pack is unlocked
                        // without a video.
                        unlockPack(mSelectedLevelPackId);
                    }
                }
            }
        }
    }

    // Unlocks the pack anyway if the video has not started shortly after show()
    private Runnable pollingCode = new Runnable(){
        @Override
        public void run(){
            // Runs once, 2000 ms after onClick posts it; mVideoStarted was reset to false just
            // before show(), so only an onRewardedVideoStarted call in between stops the unlock.
            if(!mVideoStarted)
            {
                unlockPack(mSelectedLevelPackId);
                Singleton.getInstance().logToServer("Video didnt start, pack unlocked.");
            }
        }
    };

    @Override
    public void onRewarded(RewardItem reward)
    {
        // The reward callback unlocks the pack picked in the unlock panel.
        unlockPack(mSelectedLevelPackId);
    }

    @Override
    public void onRewardedVideoAdClosed()
    {
        // Closing the ad clears both flags and requests a new ad, so the button says "loading" and
        // ignores taps until the next load or failure callback.
        mVideoLoaded=false;
        mVideoFailedToLoad=false;
        mBtnWatchVideo.setText(getResources().getString(R.string.loading));
        Singleton.getInstance().loadRewardedAd();
    }

    @Override
    public void onRewardedVideoAdFailedToLoad(int errorCode)
    {
        try
        {
            Singleton.getInstance().logToServer("onRewardedVideoAdFailedToLoad CODE "+errorCode);
            // A failed load still marks the video as loaded so the button responds, and
            // mVideoFailedToLoad routes that tap to a direct unlock.
            mVideoLoaded = true;
            mVideoFailedToLoad=true;
            mBtnWatchVideo.setText(getResources().getString(R.string.watchvideo));
        } catch(Exception e)
        {

        }
    }

    @Override
    public void onRewardedVideoAdLeftApplication()
    {

    }

    @Override
    public void onRewardedVideoAdLoaded()
    {
        try
        {
            Singleton.getInstance().logToServer("onRewardedVideoAdLoaded PackSelect");
            // Marks the ad ready so the next Watch Video tap shows it.
            mVideoLoaded = true;
            mBtnWatchVideo.setText(getResources().getString(R.string.watchvideo));
        } catch(Exception e)
        {

        }
    }

    @Override
    public void onRewardedVideoAdOpened()
    {
        Singleton.getInstance().logToServer("VideoAdOpened");
    }

    @Override
    public void onRewardedVideoStarted()
    {
        // Read by pollingCode to decide whether a fallback unlock is needed.
        mVideoStarted=true;
        Singleton.getInstance().logToServer("VideoAdStarted");
    }

    @Override
    public void onRewardedVideoCompleted()
    {

    }

    @Override
    public void onBackPressed()
    {
        // Back first closes an open unlock panel; only a second press finishes the activity.
        if(mLayUnlockPack.getVisibility()==View.VISIBLE)
        {
            mLayUnlockPack.setVisibility(View.GONE);
        } else
        {
            finish();
        }
    }

    /**
     * Reports the unlock to the server, marks the pack unlocked in the level manager, hides the
     * panel and rebuilds the list so the pack shows as unlocked; any error is caught and dropped,
     * leaving the screen as it was.
     */
    private void unlockPack(int packid)
    {
        try
        {
            Singleton singleton = Singleton.getInstance();
            singleton.unlockPackToServer(packid);
            singleton.getLevelManager().unlockPack(packid);
            Toast.makeText(this, "Your Level Pack is unlocked!", Toast.LENGTH_SHORT).show();
            mLayUnlockPack.setVisibility(View.GONE);
            updatePacksListviewTask();
        } catch(OutOfMemoryError e)
        {
            ///Do nothing
        }catch(Exception e)
        {
            //Do nothing
        }
    }
}
