/*
 * Lists custom levels fetched from the server and opens the one the player taps. Network work runs
 * in AsyncTask background threads. Each task posts a Runnable to a Handler made on the UI thread,
 * and only that Runnable touches views: it swaps between the loading text and the list, or shows
 * an error or toast. Tapping a row stores the level id in mSelectedLevelId, and the load task then
 * reads it. If LevelManager reports the level loaded, the board is built from its array and
 * MainActivity starts; otherwise the list comes back with a message. LevelManager is shared
 * through Singleton and holds both the fetched list and the loaded level.
 */
package com.cylafen.tilecollapse;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

public class CustomLevelSelectListViewActivity extends Activity implements View.OnClickListener {
    private Context mContext;
    ObjectItem[] mDataLevels;
    ListView mLstLevels;
    /**
     * Created while the activity is constructed on the main thread, so posted Runnables run on the
     * UI thread that owns the views.
     */
    protected Handler handler = new Handler() {
    };
    /**
     * Runs on the UI thread after a successful list fetch: it rebuilds the adapter, then hides the
     * loading text and shows the list.
     */
    final Runnable afterUpdateCustomLevelsFromServer = new Runnable() {
        public void run() {
                updateCustomLevelsListviewTask();
                mTxtLoading.setVisibility(View.GONE);
                mLstLevels.setVisibility(View.VISIBLE);
                mLayLevels.setVisibility(View.VISIBLE);
        }
    };
    /**
     * initBoardFromArray runs before MainActivity starts, so the game screen opens with the loaded
     * board ready. On failure the list is shown again so the player can pick another level.
     */
    final Runnable afterLoadLevelFromServerTask = new Runnable() {
        public void run() {
            Singleton singleton = Singleton.getInstance();
            LevelManager lvlManager = singleton.getLevelManager();
            if (lvlManager.isLoaded()) {
                lvlManager.initBoardFromArray();

                Intent intent = new Intent(CustomLevelSelectListViewActivity.this, MainActivity.class);

                startActivity(intent);
            } else {
                mTxtLoading.setVisibility(View.GONE);
                mLstLevels.setVisibility(View.VISIBLE);
                mLayLevels.setVisibility(View.VISIBLE);
                Toast.makeText(mContext, "Sorry, level not available.", Toast.LENGTH_SHORT).show();
            }
        }
    };

    /**
     * Written on the UI thread when a row is tapped and read by loadCustomLevelFromServerTask. It
     * starts at 1 until a row is tapped.
     */
    int mSelectedLevelId;
    TextView mTxtLoading;
    RelativeLayout mLayLevels;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Remove title bar
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);

        //remove notification bar
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_levelselectlistviewtitle);

        // Define Context
        mContext = this;

        this.mSelectedLevelId = 1;

        mTxtLoading = (TextView) findViewById(R.id.txtLoading);
        mLayLevels = (RelativeLayout) findViewById(R.id.layLevels);


        // Resize
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display d = wm.getDefaultDisplay();
        int sw = d.getWidth();
        int sh = d.getHeight();

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(sw, 100);
        params.leftMargin = 0;
        // Integer division: for sh=1920 the loading text sits 960 px down (1920/4 = 480, times 2).
        // For sh=1001 it sits 500 px down.
        params.topMargin = sh / 4 * 2;
        mTxtLoading.setLayoutParams(params);

        // Set Fonts
        Singleton singleton = Singleton.getInstance();
        Typeface futureFont = singleton.getTypeface(1);
        mTxtLoading.setTypeface(futureFont);

        // Load Controls
        mLstLevels = (ListView) findViewById(R.id.lstLevels);


        // Show Progress
        mTxtLoading.setVisibility(View.VISIBLE);
        mLstLevels.setVisibility(View.GONE);
        mLayLevels.setVisibility(View.GONE);
        mTxtLoading.setText(R.string.loading);

        ((RelativeLayout) findViewById(R.id.layHeader)).setBackgroundColor(Color.parseColor("#7abdf1"));
        ((TextView) findViewById(R.id.btnNewLevel)).setVisibility(View.GONE);

        // -------------------------------------------------------------------
        // Update all Custom Levels async
        updateCustomLevelsFromServerTask m_oUpdateCustomLevelsFromServerTask = new updateCustomLevelsFromServerTask();
        // The single null argument is ignored by doInBackground. It only starts the background
        // fetch.
        m_oUpdateCustomLevelsFromServerTask.execute((Integer) null);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Refresh Show Progress
        mTxtLoading.setVisibility(View.VISIBLE);
        mLstLevels.setVisibility(View.GONE);
        mLayLevels.setVisibility(View.GONE);
        // onResume runs after both onCreate and onRestart, so each of those paths starts a second
        // fetch here.
        mTxtLoading.setText("Loading..");

        // If Singleton destroyed then move ahead to intro
        if (!(Singleton.getInstance().getLevelManager().isInitialised())) {
            Intent intent = new Intent(this, IntroActivity.class);
            startActivity(intent);
        }

        // -------------------------------------------------------------------
        // Update all Custom Levels async
        updateCustomLevelsFromServerTask m_oUpdateCustomLevelsFromServerTask = new updateCustomLevelsFromServerTask();
        m_oUpdateCustomLevelsFromServerTask.execute((Integer) null);

    }

    @Override
    protected void onRestart() {
        super.onRestart();


        // Refresh Show Progress
        mTxtLoading.setVisibility(View.VISIBLE);
        mLstLevels.setVisibility(View.GONE);
        mLayLevels.setVisibility(View.GONE);
        mTxtLoading.setText("Loading..");

        // onResume follows and moves ahead to the intro if the Singleton was destroyed

        // -------------------------------------------------------------------
        // Update all Custom Levels async
        updateCustomLevelsFromServerTask m_oUpdateCustomLevelsFromServerTask = new updateCustomLevelsFromServerTask();
        m_oUpdateCustomLevelsFromServerTask.execute((Integer) null);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    class loadCustomLevelFromServerTask extends AsyncTask {

        protected Object doInBackground(Object... parm) {

            Singleton singleton = Singleton.getInstance();
            LevelManager lvlManager = singleton.getLevelManager();

            // Blocking network load off the UI thread. Whatever the outcome, the posted Runnable
            // decides what to show by checking isLoaded.
            lvlManager.loadCustomLevelFromServer(CustomLevelSelectListViewActivity.this.mSelectedLevelId);
            handler.post(afterLoadLevelFromServerTask);
            return null;
        }
    }


    class updateCustomLevelsFromServerTask extends AsyncTask {

        protected Object doInBackground(Object... parm) {
            Log.v("", "updatCustomeLevelsFromServerTask");
            // On failure the loading text turns into the error and the list stays hidden.
            if (Singleton.getInstance().getLevelManager().updateCustomLevelsFromServer()) {
                handler.post(afterUpdateCustomLevelsFromServer);
            } else {
                Log.v("", "Error");
                handler.post(new Runnable() { public void run() { mTxtLoading.setText(R.string.connectionerror); } });
            }
            return null;
        }

    }

    @Override
    public void onClick(View v) {
    }

    protected void updateCustomLevelsListviewTask() {

        Singleton singleton = Singleton.getInstance();
        LevelManager lvlManager = singleton.getLevelManager();
        // A null list leaves the adapter and click listener as they were.
        ObjectItem[] customLevelOjectItems = lvlManager.getCustomLevels();

        if (customLevelOjectItems != null) {
            Log.d("a", "updateCustomLevelsListviewTask ");
            LevelSelectAdapter customLevelslistAdapter = new LevelSelectAdapter(this, R.layout.list_v_level, customLevelOjectItems);
            mLstLevels.setAdapter(customLevelslistAdapter);
            mLstLevels.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                    Singleton singleton = Singleton.getInstance();
                    LevelManager lvlManager = singleton.getLevelManager();
                    // Reads the list again at tap time, so position indexes whatever LevelManager
                    // holds now. A null entry at that position makes the tap do nothing.
                    ObjectItem[] customLevelObjectItems = lvlManager.getCustomLevels();

                    if (customLevelObjectItems[position] != null) {
                        ObjectItem customLevelObjectItem = customLevelObjectItems[position];

                        Singleton.getInstance().getSoundManager();
                        mTxtLoading.setText("Loading '" + customLevelObjectItem.name + "'..");
                        mTxtLoading.setVisibility(View.VISIBLE);
                        mLstLevels.setVisibility(View.GONE);
                        mLayLevels.setVisibility(View.GONE);
                        // Stored before the task starts, so the background thread reads this
                        // level's id.
                        mSelectedLevelId = customLevelObjectItem.id;
                        Log.v("onItemClick", "mSelectedLevelId " + mSelectedLevelId);
                        loadCustomLevelFromServerTask m_oLoadCustomLevelFromServerTask = new loadCustomLevelFromServerTask();
                        m_oLoadCustomLevelFromServerTask.execute((Integer) null);

                    }

                }
            });
        }

    }
}
