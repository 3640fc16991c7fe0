/*
 * A lazily created holder that every screen reaches through getInstance. setContext must run
 * before anything that reads preferences, resources or system services, because those methods use
 * the stored context. The sound, bitmap and local managers are made by their init methods, so
 * their getters return null until then. Log-in blocks on a server call and copies the answer into
 * public fields, while the log, booster and pack calls go out on a pool thread without waiting.
 * Booster counts live in the User, and the undo count and the arcade best score are also written
 * to the private preferences file.
 */
package com.cylafen.tilecollapse;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.util.Log;

import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardedVideoAd;

import java.net.URLEncoder;
import java.util.UUID;

import org.json.JSONObject;

/**
 * App-wide state shared by every screen: the managers, the user, fonts, identity, the settings the
 * game's server sends at log-in, and the ads.
 */
public class Singleton {

	private static Singleton mInstance;

	/**
	 * The app-wide theme, in the same form as a level theme; GUI's outro paints read colours 4 and 5.
	 */
	private static final String THEME = "#ffffff,#95ebff,#ffffff,#ff80d486,#ff5160,#444444,#b7f2ff";

	private Context mContext;
	private final LevelManager mLevelManager = new LevelManager();
	private final User mUser = new User();
	private TPSoundManager mSoundManager;
	private BitmapManager mBitmapManager;
	private LocalManager mLocalManager;
	/**
	 * Five slots indexed by the caller; a slot outside 0 to 4 throws
	 * ArrayIndexOutOfBoundsException in both setTypeface and getTypeface.
	 */
	private final Typeface[] mTypefaces = new Typeface[5];

	private String mUsername = "";
	private String mUniqueId = "";
	private boolean mLoggedIn = false;

	// remote settings, from the log-in answer
	public int mLastLevelNr = 0;
	public String mStatusMessage = "";
	public boolean mAskRating = false;
	public String mAskRatingMessage = "";
	public boolean mAskActivity = false;
	public String mActivityMessage = "";
	public String mGameFinishedText = "";
	public String mGiftMessage = "";
	public String strImgIntro = "";
	public String strImgPlane = "";
	public String strImgBackground = "";
	public String strImgStudio = "";
	public String strImgBanner = "";

	public RewardedVideoAd mRewardedVideoAd;
	public InterstitialAd mInterstitial;

	public boolean mFirstStart;
	public boolean mFirstStartPlay;
	public boolean mOfflineMode;
	public boolean serverOffline;
	public long minutesAgo;
	public boolean mColorBlindEnabled;
	public boolean mForwardToLevelSelectActivity;
	public boolean useSwipeLevelSelect;
	public int mCurrentPackId = 1;
	public int currentEditorLevelId;
	public int previousBoardWidth;
	public int surfaceWidth;
	public boolean mEnableSounds = true;

	/**
	 * It is synchronized, so two threads asking at once still get a single instance. AppDriver
	 * clears mInstance by reflection to start afresh.
	 */
	public static synchronized Singleton getInstance() {
		if (mInstance == null) {
			mInstance = new Singleton();
		}
		return mInstance;
	}

	public void setContext(Context context) {
		mContext = context;
	}

	public LevelManager getLevelManager() {
		return mLevelManager;
	}

	public User getUser() {
		return mUser;
	}

	public TPSoundManager getSoundManager() {
		return mSoundManager;
	}

	public BitmapManager getBitmapManager() {
		return mBitmapManager;
	}

	public LocalManager getLocalManager() {
		return mLocalManager;
	}

	public void initSoundManager() {
		mSoundManager = new TPSoundManager();
		mSoundManager.loadSounds(mContext);
	}

	public void initBitmapManager() {
		mBitmapManager = new BitmapManager();
		mBitmapManager.setResources(mContext.getResources());
	}

	public void initBitmapManager(boolean canRecycle) {
		// Uses the existing mBitmapManager, so the no-argument initBitmapManager must have run
		// first.
		mBitmapManager.initialize(mContext.getResources(), canRecycle);
	}

	public void initLocalManager() {
		mLocalManager = new LocalManager();
	}

	public void setTypeface(int slot, Typeface typeface) {
		mTypefaces[slot] = typeface;
	}

	public Typeface getTypeface(int slot) {
		return mTypefaces[slot];
	}

	// === identity ===

	public void setUsername(String username) {
		mUsername = username;
	}

	public String getUsername() {
		return mUsername;
	}

	/**
	 * Makes a device id on the first run and keeps it in the preferences.
	 */
	public void initUniqueId() {
		SharedPreferences settings = getSettings();
		mUniqueId = settings.getString("uniqueid", "");
		// An empty stored value means there is no id yet. The new random UUID is committed at
		// once, so a later run reads the same id.
		if (mUniqueId.equals("")) {
			mUniqueId = UUID.randomUUID().toString();
			settings.edit().putString("uniqueid", mUniqueId).commit();
		}
	}

	public String getUniqueId() {
		return mUniqueId;
	}

	public String getMac() {
		try {
			WifiManager wifi = (WifiManager) mContext.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
			String mac = wifi.getConnectionInfo().getMacAddress();
			// A null address becomes empty so that serverUrl can encode it. Any exception also
			// gives empty.
			return mac == null ? "" : mac;
		} catch (Exception e) {
			return "";
		}
	}

	public int getVersion() {
		try {
			// Falls back to 0 when the package lookup fails.
			return mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionCode;
		} catch (Exception e) {
			return 0;
		}
	}

	// === the game's server ===

	private String serverUrl(String action) {
		// Every server call shares these query parameters. Each text value is URL-encoded with the
		// platform's default charset: for username "a b" the part reads username=a+b. The version
		// goes in as a plain number.
		return "https://api.example/newtilepushapi.php?action=" + action
				+ "&username=" + URLEncoder.encode(getUsername())
				+ "&m=" + URLEncoder.encode(getMac())
				+ "&deviceid=" + URLEncoder.encode(getUniqueId())
				+ "&version=" + getVersion();
	}

	/**
	 * Sends the call on a background thread, so the calling thread never waits for the server.
	 */
	private void sendToServer(final String url) {
		AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
			@Override
			public void run() {
				// The answer is parsed and then dropped, and JSONParser turns any failure into
				// null, so nothing reports back to the caller.
				new JSONParser().getJSONFromUrl(url);
			}
		});
	}

	/**
	 * Waits for the server's answer; IntroActivity calls it from its log-in task.
	 */
	public void logIn(String username, String password, int nrUndos) {
		// The undo count is set locally before the call, so it holds even when the server gives no
		// answer.
		mUser.setNrBoosterUndo(nrUndos);
		JSONObject answer = new JSONParser().getJSONFromUrl(serverUrl("login")
				+ "&password=" + URLEncoder.encode(password) + "&nrundos=" + nrUndos);
		// A failed request leaves mLoggedIn false and every remote setting at its previous value.
		if (answer == null) {
			return;
		}
		mLoggedIn = true;
		// Each missing key falls back to the default given, so a partial answer still counts as
		// logged in.
		mLastLevelNr = answer.optInt("lastlevelnr", 0);
		mStatusMessage = answer.optString("statusmessage", "");
		mAskRating = answer.optBoolean("askrating", false);
		mAskRatingMessage = answer.optString("askratingmessage", "");
		mAskActivity = answer.optBoolean("askactivity", false);
		mActivityMessage = answer.optString("activitymessage", "");
		mGameFinishedText = answer.optString("gamefinishedtext", "");
		mGiftMessage = answer.optString("giftmessage", "");
		strImgIntro = answer.optString("imgintro", "");
		strImgPlane = answer.optString("imgplane", "");
		strImgBackground = answer.optString("imgbackground", "");
		strImgStudio = answer.optString("imgstudio", "");
		strImgBanner = answer.optString("imgbanner", "");
	}

	public boolean isLoggedIn() {
		return mLoggedIn;
	}

	public void logToServer(String line) {
		// Logged locally first, so the line shows even when the server call fails.
		Log.v("logToServer", line);
		sendToServer(serverUrl("log") + "&message=" + URLEncoder.encode(line));
	}

	public void sendBoosterToServer(String booster) {
		sendToServer(serverUrl("booster") + "&booster=" + URLEncoder.encode(booster));
	}

	public void unlockPackToServer(int packId) {
		sendToServer(serverUrl("unlockpack") + "&packid=" + packId);
	}

	public boolean isConnected() {
		ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = cm.getActiveNetworkInfo();
		// No active network at all gives null, which counts as not connected.
		return network != null && network.isConnected();
	}

	// === boosters and scores ===

	/**
	 * The video reward: one of each booster.
	 */
	public void rewardUser() {
		// Only the undo count reaches the preferences, through rewardUserUndos; the bomb and move
		// counts stay in the User.
		mUser.deltaBoosterBomb(1);
		mUser.deltaBoosterMoreMoves(1);
		rewardUserUndos(1);
	}

	public void rewardUserMoves() {
		mUser.deltaBoosterMoreMoves(1);
	}

	public void rewardUserBomb() {
		mUser.deltaBoosterBomb(1);
	}

	public void rewardUserUndos(int nrUndos) {
		mUser.deltaBoosterUndo(nrUndos);
		// Commits right away so the new undo count outlasts a restart.
		commitUndos();
	}

	public void commitUndos() {
		getSettings().edit().putInt("nrboosterundo", mUser.getNrBoosterUndo()).commit();
	}

	public int getHighscore() {
		return getSettings().getInt("highscore", 0);
	}

	/**
	 * Keeps the best arcade score.
	 */
	public void updateScore(int score) {
		// The comparison is strict, so an equal score writes nothing. Because the default is 0,
		// any first positive arcade score becomes the best.
		if (score > getHighscore()) {
			getSettings().edit().putInt("highscore", score).commit();
		}
	}

	public String getThemeColor(int i) {
		// Splits the theme on every call. Indexes 0 to 6 select the seven colours, so
		// getThemeColor(4) gives "#ff5160"; any other index throws ArrayIndexOutOfBoundsException.
		return THEME.split(",")[i];
	}

	// === ads ===

	/**
	 * Every screen with ads calls this on resume; it also loads the interstitial again once one
	 * has been used up.
	 */
	public void initRewardedAd(Context context) {
		// Both ads are made together on the first call, so mInterstitial is non-null whenever
		// mRewardedVideoAd is.
		if (mRewardedVideoAd == null) {
			mRewardedVideoAd = MobileAds.getRewardedVideoAdInstance(context);
			mInterstitial = new InterstitialAd(context);
		}
		if (!mInterstitial.isLoaded()) {
			mInterstitial.loadAd();
		}
	}

	public void loadRewardedAd() {
		// Needs initRewardedAd to have run first, or mRewardedVideoAd is null.
		mRewardedVideoAd.loadAd();
	}

	private SharedPreferences getSettings() {
		// Every value this class stores or reads shares this one private preferences file.
		return mContext.getSharedPreferences("jewelcollapsefile", Context.MODE_PRIVATE);
	}
}
