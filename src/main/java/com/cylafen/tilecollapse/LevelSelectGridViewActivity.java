/*
 * Shows the level grid for one pack, taken from the intent extra "packid" (default 1), and starts
 * play from it. Tapping an unlocked cell stores its id and pack in the shared Singleton and calls
 * startLevel, which loads the level through the LevelManager and opens MainActivity. When the user
 * returns with the LevelManager's solved flag set, updateLevelStats decides whether to show an
 * interstitial. Then finishLevelStats and finishFinishingLevelStats choose what comes next: a
 * rating or message prompt, a pack or game finished screen, or, with autoplay on, the next or
 * arcade level. A self-reposting Runnable on the activity's Handler cycles a status line of totals
 * read from preferences.
 */
package com.cylafen.tilecollapse;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Base64;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.chartboost.sdk.Chartboost;
import com.google.android.gms.ads.AdListener;

import java.util.Random;

public class LevelSelectGridViewActivity extends Activity implements View.OnClickListener {

	/**
	 * Preferences holding the autoplay switch, the play totals shown in the status line and the
	 * one-time completion flags; mEditor writes to the same file with commit.
	 */
	protected SharedPreferences mSettings;
	private SharedPreferences.Editor mEditor;
	/**
	 * Built with no Looper argument, so it binds to the thread that creates the activity;
	 * pollingCode and afterLoadLevelFromServerTask both run on it.
	 */
	protected Handler handler = new Handler() {

	};
	/**
	 * Level number, not id, of the level last started by startLevel; startNextLevel counts forward
	 * from it inside the current pack.
	 */
	int mLastLevelNr = 1;
	/**
	 * Index into setStatusText's switch, kept in 0 to 4; 4 falls into the default case.
	 */
	int statusIterator = 0;
	/**
	 * The initial true holds only until onCreate reads the "autoplay" preference, which defaults
	 * to false.
	 */
	boolean mAutoplay = true;

	/**
	 * Set by startArcadeLevel and cleared by startLevel; while true, completion checks and the
	 * arcade follow-up are skipped.
	 */
	int mPackId;
	boolean mPlayedArcade;
	boolean mShowAd;
	/**
	 * Stops finishLevelStats from showing the interstitial a second time after updateLevelStats
	 * already showed it.
	 */
	boolean mAdShown;
	boolean mLevelsUpdated;
	/**
	 * Each set only the first time completion is seen, because the matching preference flag is
	 * written before it is read back.
	 */
	boolean mGameCompleted;
	boolean mShowPackFinished;
	boolean mSaveSuccess;

	GridView mGrdLevels;
	TextView mTxtTitle;
	TextView mTxtSubtitle;
	TextView mTxtStatus;
	TextView mTxtClearedTitle;
	TextView mTxtClearedDescription;
	ImageView mImgAutoplay;
	RelativeLayout mLayCleared;
	RelativeLayout mLayLevels;
	RelativeLayout mLayFade;

	Button btnClearedToPackSelect;
	Button btnToPackSelect;
	Button btnKeepGoing;

	private Context mContext;

	LocalManager mLM;
	/**
	 * Level id passed to the LevelManager loader, which differs from the level number kept in
	 * mLastLevelNr.
	 */
	int mSelectedLevelId;

	/**
	 * Rotates the status line every 6000 ms through five messages, 0 to 4, wrapping back to 0. It
	 * posts itself again, so it keeps running until onDestroy removes it.
	 */
	private Runnable pollingCode = new Runnable() {
		// The text is set before the index advances, so a start index of 3 shows 3, 4, 0, 1 and so
		// on, one step every 6000 ms.
		public void run() {
			setStatusText();
			mTxtStatus.startAnimation(getFadeInAnimation(0, 200));
			handler.postDelayed(this, 6000);
			statusIterator++;
			if (statusIterator >= 5) {
				statusIterator = 0;
			}
		}
	};

	/**
	 * Posted to the handler by loadLevelFromServerTask once the background load ends, so its view
	 * changes run on the handler's thread; it repeats startLevel's branch without that method's
	 * null check on the object item.
	 */
	final Runnable afterLoadLevelFromServerTask = new Runnable() {
		public void run() {
			Singleton s = Singleton.getInstance();

			/* check if the level was download, and continue */
			if (s.getLevelManager().isLoaded() == true) {
				s.getLevelManager().initBoardFromArray();
				mTxtStatus.setText(getResources().getString(R.string.loading));
				Intent intent = new Intent(LevelSelectGridViewActivity.this,
						MainActivity.class);
				startActivity(intent);
			} else {/* show an error messiage */
				mGrdLevels.setVisibility(View.VISIBLE);
				mLayLevels.setVisibility(View.VISIBLE);
				Toast.makeText(mContext, "Connection Error.",
						Toast.LENGTH_SHORT).show();
			}

		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The no-title request has to come before setContentView, or the framework throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		Intent intent = getIntent();
		mPackId = intent.getIntExtra("packid", 1);
		setContentView(R.layout.activity_levelselectgridview);

		mContext = this;
		/* load or save preferences */
		mSettings = getSharedPreferences("jewelcollapsefile", 0);
		mEditor = mSettings.edit();

		mSelectedLevelId = 1;

		mTxtTitle = (TextView) findViewById(R.id.txtTitle);
		mTxtSubtitle = (TextView) findViewById(R.id.txtSubtitle);
		mTxtStatus = (TextView) findViewById(R.id.txtStatus);
		mTxtClearedTitle = (TextView) findViewById(R.id.txtClearedTitle);
		mTxtClearedDescription = (TextView) findViewById(R.id.txtClearedDescription);
		mLayLevels = (RelativeLayout) findViewById(R.id.layLevels);
		mLayFade = (RelativeLayout) findViewById(R.id.layFade);
		mLayCleared = (RelativeLayout) findViewById(R.id.layCleared);
		mImgAutoplay = (ImageView) findViewById(R.id.imgAutoplay);

		Singleton s = Singleton.getInstance();
		mLM = s.getLocalManager();

		// The returned typeface is not used here; the calls below fetch it again.
		s.getTypeface(2);
		mTxtTitle.setTypeface(s.getTypeface(2));
		mTxtSubtitle.setTypeface(s.getTypeface(2));
		mTxtClearedTitle.setTypeface(s.getTypeface(2));
		mTxtClearedDescription.setTypeface(s
				.getTypeface(2));
		mTxtStatus.setTypeface(s.getTypeface(2));
		TextView txtAutoplay = (TextView) findViewById(R.id.txtAutoplay);
		txtAutoplay.setTypeface(s.getTypeface(2));

		/* register listeners for buttons */
		btnClearedToPackSelect = (Button) findViewById(R.id.btnClearedToPackSelect);
		btnToPackSelect = (Button) findViewById(R.id.btnToPackSelect);
		btnKeepGoing = (Button) findViewById(R.id.btnKeepGoing);
		btnClearedToPackSelect.setTypeface(s.getTypeface(2));
		btnToPackSelect.setTypeface(s.getTypeface(2));
		btnKeepGoing.setTypeface(s.getTypeface(2));
		btnClearedToPackSelect.setOnClickListener(this);
		btnToPackSelect.setOnClickListener(this);
		btnKeepGoing.setOnClickListener(this);
		mImgAutoplay.setOnClickListener(this);

		mTxtTitle
				.setText(s.getLevelManager().getPackNameFromId(mPackId));
		mGrdLevels = (GridView) findViewById(R.id.grdLevels);
		mGrdLevels.setVisibility(View.VISIBLE);

		/* if no levels are loaded, then go back to intro activity */
		if (!s.getLevelManager().isInitialised())
			startActivity(new Intent(this, IntroActivity.class));

		// The Singleton's intro image is stored as a Base64 string; decoding failures, including
		// running out of memory, are logged and leave the layout's own background in place.
		ImageView mImgBackground = (ImageView) findViewById(R.id.imgBackground);
		if (s.strImgIntro != null && s.strImgIntro.equals("") == false
				&& mImgBackground != null) {
			try {
				byte[] arr = Base64.decode(s.strImgIntro, Base64.DEFAULT);
				Bitmap bitmap = BitmapFactory.decodeByteArray(arr, 0,
						arr.length);
				mImgBackground.setImageBitmap(bitmap);
			} catch (java.lang.OutOfMemoryError e) {//in case of OutOfMemoryError, just ignore and continue
				Singleton.getInstance().logToServer(
						"CRASH memory mImgBackground lvelselectgridview "
								+ e.toString());
			} catch (Exception e) {//in case of error, just ignore and continue
				Singleton.getInstance().logToServer(
						"CRASH mImgBackground lvelselectgridview "
								+ e.toString());
			}
		}

		s.getLevelManager().mNewLevelNr = -1;

		// The pack-select button is hidden only on the app's first start, since the flag is
		// cleared right after.
		if (s.mFirstStart)
			btnToPackSelect.setVisibility(View.GONE);

		s.mFirstStart = false;

		/* pick a random status message to start with */
		Random r = new Random();
		// The random start index varies the first message, and posting pollingCode at once shows
		// it without waiting 6000 ms.
		statusIterator = r.nextInt(5);
		handler.post(pollingCode);

		/* check if the last level was solved, and update the level stats */
		if (s.getLevelManager().isSolved()) {
			// The solved flag is cleared before the stats run, so onRestart and onResume, which
			// test the same flag, do not process the level a second time.
			Singleton.getInstance().getLevelManager().setSolved(false);
			updateLevelStats();
		}

		// setAutoplaySwitch both draws the toggle and commits the value back to preferences.
		mAutoplay = mSettings.getBoolean("autoplay", false);
		setAutoplaySwitch();
	}

	@Override
	public void onStart() {
		super.onStart();
		Chartboost.onStart(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		Chartboost.onResume(this);

		// startLevel leaves the status reading "loading"; clearing it here lets setStatusText,
		// which skips that text, update again.
		mTxtStatus.setText("");
		mGrdLevels.setVisibility(View.VISIBLE);
		mLayLevels.setVisibility(View.VISIBLE);

		Singleton s = Singleton.getInstance();

		/* if no levels are loaded, then go back to intro */
		if (!s.getLevelManager().isInitialised())
			startActivity(new Intent(this, IntroActivity.class));

		/* check if the last level was solved, and update the level stats */
		if (s.getLevelManager().isSolved()) {
			Singleton.getInstance().getLevelManager().setSolved(false);
			updateLevelStats();
		}

		setStatusText();
		// Hidden here and then shown by the fade-out below; fill-after keeps it at zero alpha when
		// the animation ends.
		mLayFade.setVisibility(View.GONE);

		// The grid is rebuilt on each resume, so locks and stars from the last play show up.
		updateLevelsListviewTask();

		// start an animation
		try {
			mLayFade.setVisibility(View.VISIBLE);
			mLayFade.startAnimation(getFadeOutAnimation(0, 800));
			Animation anim = AnimationUtils.loadAnimation(mContext,
					R.anim.appearup4);
			mGrdLevels.startAnimation(anim);
		} catch (Exception e) {
			mLayFade.setVisibility(View.GONE);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		Chartboost.onPause(this);
	}

	@Override
	public void onStop() {
		super.onStop();
		Chartboost.onStop(this);
	}

	/**
	 * Runs before onStart and onResume, so a solved level is handled here first and the cleared
	 * flag makes onResume skip it.
	 */
	protected void onRestart() {
		super.onRestart();

		/*
		 * make sure these things are shown again, if something went wrong last
		 * time
		 */
		mGrdLevels.setVisibility(View.VISIBLE);
		mLayLevels.setVisibility(View.VISIBLE);

		Singleton s = Singleton.getInstance();

		/* onResume follows and goes back to the intro if no levels are loaded */

		setStatusText();

		/* check if the last level was solved, and update the level stats */
		if (s.getLevelManager().isSolved()) {
			Singleton.getInstance().getLevelManager().setSolved(false);
			updateLevelStats();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Stops the status loop, which would otherwise keep reposting itself every 6000 ms.
		handler.removeCallbacks(pollingCode);
		Chartboost.onDestroy(this);
	}

	/**
	 * Builds the grid from the pack's saved level items; if the LevelManager returns null, the
	 * grid keeps its earlier adapter and listener.
	 */
	protected void updateLevelsListviewTask() {
		ObjectItem objects[];
		objects = Singleton.getInstance().getLevelManager()
				.getLevelsArrayInPackFromSettings(mPackId);

		if (objects != null) {
			LevelGridAdapter adapter = new LevelGridAdapter(mContext,
					R.layout.grid_v_level, objects);

			mGrdLevels.setAdapter(adapter);
			// Selecting the last cell moves the grid to the end of the pack.
			mGrdLevels.setSelection(adapter.getCount() - 1);
			mGrdLevels.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> l, View v, int position,
						long id) {
					ObjectItem objItem;

					// The click fetches the array again and indexes it by grid position, so it
					// relies on the same order and length as the adapter's array.
					ObjectItem objects[] = Singleton.getInstance()
							.getLevelManager()
							.getLevelsArrayInPackFromSettings(mPackId);

					objItem = objects[position];

					if (objItem == null)
						return;
					else if (objItem.locked == false) {
						// In case of click of the item do the animation
						Animation anim = AnimationUtils.loadAnimation(mContext,
								R.anim.grow);
						v.startAnimation(anim);

						mTxtStatus.setText(getResources().getString(
								R.string.loading));
						mLayFade.setVisibility(View.VISIBLE);
						mLayFade.startAnimation(getFadeInAnimation(0, 500));

						// The item's pack also becomes the Singleton's current pack, so play can
						// come from a level listed under a different pack id.
						mSelectedLevelId = objItem.id;
						Singleton.getInstance().mCurrentPackId = objItem.packid;
						startLevel();
					} else {
						Toast.makeText(
								mContext,
								"To unlock this level, clear the previous levels first!",
								Toast.LENGTH_SHORT).show();
					}
				}
			});
		}

	}

	/**
	 * Calls the LevelManager's loader directly on the calling thread and checks isLoaded right
	 * after; on failure the grid stays visible and a toast is shown.
	 */
	public void startLevel() {

		Singleton s = Singleton.getInstance();

		mPlayedArcade = false;

		/* get level from server */
		s.getLevelManager().loadLevelFromServer(mSelectedLevelId);

		LevelManager lm = s.getLevelManager();

		/* check if the level was download, and continue */
		if (lm.isLoaded() && lm.getObjectItem() != null) {

			// Stored so that autoplay can find the following level number after this one is
			// solved.
			mLastLevelNr = lm.getObjectItem().levelnr;

			s.getLevelManager().initBoardFromArray();
			mTxtStatus.setText(getResources().getString(R.string.loading));
			startActivity(new Intent(this, MainActivity.class));
		} else {/* show an error messiage */
			mGrdLevels.setVisibility(View.VISIBLE);
			mLayLevels.setVisibility(View.VISIBLE);
			Toast.makeText(mContext, "Connection Error.", Toast.LENGTH_SHORT)
					.show();
		}

		// Logged whether or not the load succeeded.
		s.logToServer("PLAY " + mSelectedLevelId);
	}

	/**
	 * Starts arcade play without a server load: the board is set up from the array first, then the
	 * arcade level is set up on top of it.
	 */
	public void startArcadeLevel() {

		mPlayedArcade = true;

		Singleton s = Singleton.getInstance();

		s.getLevelManager().initBoardFromArray();
		mTxtStatus.setText(getResources().getString(R.string.loading));

		s.getLevelManager().initArcadeLevel();
		startActivity(new Intent(this, MainActivity.class));

		s.logToServer("PLAY ARCADE");
	}

	/**
	 * Both pack-select buttons finish this activity; the autoplay image flips the switch and
	 * persists it.
	 */
	@Override
	public void onClick(View v) {

		if (v.getId() == R.id.btnKeepGoing) {
			mLayCleared.setVisibility(View.GONE);
		} else if (v.getId() == R.id.btnClearedToPackSelect) {
			finish();

		} else if (v.getId() == R.id.btnToPackSelect) {
			finish();
		} else if (v.getId() == R.id.imgAutoplay) {
			mAutoplay = !mAutoplay;
			setAutoplaySwitch();
		}

	}

	@Override
	public void onBackPressed() {
		// if a chartboost ad is displayed, let chartboost handle the back
		if (Chartboost.onBackPressed())
			return;

		super.onBackPressed();

		if (mLayCleared.getVisibility() == View.VISIBLE)
			mLayCleared.setVisibility(View.GONE);
		else
			finish();
	}

	/**
	 * Leaves the text alone while a level is loading; otherwise shows the Singleton's status
	 * message if non-empty, else one total picked by statusIterator. Any exception or
	 * out-of-memory error is swallowed, keeping the previous text.
	 */
	private void setStatusText() {
		try {
			/* don't interrupt the started loading level */
			if (mTxtStatus.getText().equals(
					getResources().getString(R.string.loading)) == true)
				return;

			SharedPreferences s = mContext.getSharedPreferences(
					"jewelcollapsefile", 0);

			int moves = s.getInt("totalTaps", 0);
			int score = s.getInt("totalScore", 0);
			int numberOfStars = getTotalStars();
			int tjewelsfalling = s.getInt("totalBlocks", 0);

			int levelsplayed = getPlayedLevels();

			/* a non-empty status message takes priority over the stats */
			String msg = Singleton.getInstance().mStatusMessage;

			if (msg.equals("") == false)
				mTxtStatus.setText(msg);
			else {
				switch (statusIterator) {
				case 0:
					mTxtStatus.setText(getResources().getString(
							R.string.totalmovesplayed)
							+ ": " + String.format("%,d", moves));
					break;

				case 1:
					mTxtStatus.setText(getResources().getString(
							R.string.totallevelsplayed)
							+ ": " + String.format("%,d", levelsplayed));
					break;

				case 2:
					mTxtStatus.setText(getResources().getString(
							R.string.totalscore)
							+ ": "
							+ String.format("%,d", score)
							+ " "
							+ getResources().getString(R.string.points));
					break;

				// The maximum is three stars per played level, so 10 played levels read "out of
				// 30".
				case 3:
					mTxtStatus.setText(getResources().getString(
							R.string.totalstars)
							+ ": "
							+ numberOfStars
							+ " "
							+ getResources().getString(R.string.outof)
							+ " "
							+ levelsplayed * 3);
					break;
				default:
					mTxtStatus.setText(getResources().getString(
							R.string.totalblockscleared)
							+ ": " + String.format("%,d", tjewelsfalling));
				}

			}
		} catch (Exception | OutOfMemoryError e) {
		}
	}

	/**
	 * Sums the status field of every non-null item as a star count; statuses 3, 2 and 0 give 5.
	 * Returns 0 on any exception or out-of-memory error.
	 */
	private int getTotalStars() {

		try {
			ObjectItem objects[] = Singleton.getInstance().getLevelManager()
					.getLevelsArrayFromSettings(512);

			int sumStars = 0;
			for (int i = 0; i < objects.length; i++)
				if (objects[i] != null)
					sumStars += objects[i].status;

			return sumStars;
		} catch (Exception | OutOfMemoryError e) {
			return 0;
		}
	}

	/**
	 * Counts items whose status is above zero; statuses 3, 2 and 0 give 2.
	 */
	private int getPlayedLevels() {

		try {
			ObjectItem objects[] = Singleton.getInstance().getLevelManager()
					.getLevelsArrayFromSettings(512);

			int sumLevelsPlayed = 0;
			for (int i = 0; i < objects.length; i++) {
				if (objects[i] != null) {
					if (objects[i].status > 0)
						sumLevelsPlayed++;
				}
			}

			return sumLevelsPlayed;
		} catch (Exception | OutOfMemoryError e) {
			return 0;
		}
	}

	/**
	 * Alpha from 0 to 1 after the given offset in ms; fill-after keeps the view opaque once the
	 * animation ends.
	 */
	public static Animation getFadeInAnimation(int startoffset, int duration) {
		Animation animation = new AlphaAnimation(0, 1);
		animation.setDuration(duration);
		animation.setStartOffset(startoffset);
		animation.setFillAfter(true);
		return animation;
	}

	/**
	 * Alpha from 1 to 0; fill-after keeps the view fully transparent once the animation ends,
	 * rather than jumping back.
	 */
	public static Animation getFadeOutAnimation(int startoffset, int duration) {
		Animation animation = new AlphaAnimation(1, 0);
		animation.setDuration(duration);
		animation.setStartOffset(startoffset);
		animation.setFillAfter(true);
		return animation;
	}

	/**
	 * Maps the next level number in the pack to its id and starts it; if that level is locked
	 * nothing happens and the grid stays shown.
	 */
	private void startNextLevel() {

		LevelManager lm = Singleton.getInstance().getLevelManager();
		int levelNrToPlay = lm.getNextLevelNumberInPack(mLastLevelNr, mPackId);
		int levelIdToPlay = lm.getIdFromLevelNr(levelNrToPlay);

		if (lm.isLockedFromLevelNr(levelNrToPlay) == false) {
			mSelectedLevelId = levelIdToPlay;
			 startLevel();
		}

	}

	/**
	 * Reads the finished level's item, records one-time completion flags and may show the
	 * interstitial before handing over to finishLevelStats.
	 */
	private void updateLevelStats() {

		Singleton s = Singleton.getInstance();

		ObjectItem objItem = s.getLevelManager().getObjectItem();

		if (objItem == null)
			finish();

		// Reset for each finished level; the item's ad flag then decides the value.
		mShowAd = true;
		mAdShown = false;
		mShowPackFinished = mGameCompleted = false;

		try {

			if (objItem.ad == true)
				mShowAd = true;
			else
				mShowAd = false;

			mSaveSuccess = true;

			mLevelsUpdated = true;

			// Game completion is checked before pack completion, so finishing the last pack leads
			// to the game-finished screen, not the pack-finished one.
			if (mPlayedArcade == false
					&& s.getLevelManager().gameCompleted() == true) {
				boolean alreadySaid = mSettings
						.getBoolean("gamecompleted", false);
				mEditor.putBoolean("gamecompleted", true).commit();

				if (!alreadySaid)
					mGameCompleted = true;
			} else if (mPlayedArcade == false
					&& s.getLevelManager().packCompleted(objItem.packid)) {

				// The key carries the pack id, for example "packcompleted3" for pack 3, so each
				// pack is announced once.
				boolean alreadySaid = mSettings.getBoolean("packcompleted"
						+ objItem.packid, false);
				mEditor.putBoolean("packcompleted" + objItem.packid, true)
						.commit();

				if (!alreadySaid)
					mShowPackFinished = true;

			}
		} catch (Exception e) {
			Singleton.getInstance().logToServer(
					"CRASH levelselectgridviewactivity 134 " + e.toString());
			finish();
		}

		if (mShowAd == true) {

			// When no interstitial is ready, autoplay is switched off and saved, so play stops on
			// the grid.
			if (s.mInterstitial.isLoaded()) {
				/*
				 * do not show ad if a rating request or the pack finished
				 * screen is pending
				 */
				if ((s.mAskRating == false) && (s.mAskActivity == false) && (mShowPackFinished == false)) {
					s.mInterstitial.setAdListener(adListener);
					s.mInterstitial.show();

					mAdShown = true;
				}
			} else {
				mAutoplay = false;
				setAutoplaySwitch();
			}

		}

		finishLevelStats();

	}

	/**
	 * When the interstitial closes, continues autoplay with the arcade level after a fast round,
	 * otherwise the next level; the fade starts after a 2000 ms offset.
	 */
	AdListener adListener = new AdListener() {
		@Override
		public void onAdClosed() {

			/* show new level based on auto play */
			if (mAutoplay == true) {
				mLayFade.setVisibility(View.VISIBLE);
				mLayFade.startAnimation(getFadeOutAnimation(2000, 800));

				if (Singleton.getInstance().getLevelManager().mFastround == true
						&& mPlayedArcade == false) {

					startArcadeLevel();

				} else {
					startNextLevel();
				}

			}

		};
	};

	/**
	 * If the ad conditions hold and the interstitial is ready, shows it unless already shown and
	 * returns, leaving any continuation to adListener; otherwise falls through to choose the next
	 * screen.
	 */
	public void finishLevelStats() {
		Singleton s = Singleton.getInstance();

		/* do not show ad if a rating request, activity or pack finished screen is pending */
		if (mShowAd == true && s.mAskRating == false
				&& s.mAskActivity == false && mShowPackFinished == false) {

			if (s.mInterstitial.isLoaded()) {
				if (mAdShown == false) {
					s.mInterstitial.setAdListener(adListener);
					s.mInterstitial.show();
				}
				return;
			} else {
				mAutoplay = false;
				setAutoplaySwitch();
			}

		}

		finishFinishingLevelStats();

	}

	/**
	 * Picks one follow-up in fixed priority: rating prompt, message prompt, pack finished, game
	 * finished, then autoplay into arcade or the next level. The two prompt flags are cleared when
	 * used, so each shows once; with autoplay off the user stays on the grid.
	 */
	public void finishFinishingLevelStats() {

		Singleton s = Singleton.getInstance();

		if (s.mAskRating) {
			s.mAskRating = false;
			startActivity(new Intent(this, AskRatingActivity.class));
		} else if (s.mAskActivity) {
			s.mAskActivity = false;
			startActivity(new Intent(this, AskActivity.class));
		} else if (mShowPackFinished) {

			startActivity(new Intent(this, PackFinishedActivity.class));
		} else if (mGameCompleted) {
			// The server's page when it gives one, else the game's own completion screen.
			s.mActivityMessage = s.mGameFinishedText;
			startActivity(new Intent(this, s.mGameFinishedText.equals("") ? GameFinishedActivity.class : AskActivity.class));
		} else if (s.getLevelManager().mFastround == true
				&& mPlayedArcade == false) {

			if (mAutoplay == true)
				startArcadeLevel();

		} else {
			if (mAutoplay == true)
				startNextLevel();
		}

	}

	/**
	 * Decodes the toggle image again on each call and commits the value at once, so the preference
	 * always matches the toggle shown.
	 */
	public void setAutoplaySwitch() {
		if (mAutoplay == true) {
			Bitmap bmp = BitmapFactory.decodeResource(getResources(),
					R.drawable.toggleon);
			mImgAutoplay.setImageBitmap(bmp);
		} else {
			Bitmap bmp = BitmapFactory.decodeResource(getResources(),
					R.drawable.toggleoff);
			mImgAutoplay.setImageBitmap(bmp);
		}

		/* save setting for auto play */
		mEditor.putBoolean("autoplay", mAutoplay).commit();
	}

	/* Load the selected level from the server, then continue on the UI thread */
	class loadLevelFromServerTask extends AsyncTask {

		/**
		 * Loads off the main thread, then posts afterLoadLevelFromServerTask so the view updates
		 * and activity start run on the handler's thread.
		 */
		@Override
		protected Object doInBackground(Object... params) {

			Singleton s = Singleton.getInstance();

			s.getLevelManager().loadLevelFromServer(mSelectedLevelId);

			Singleton.getInstance().logToServer("PLAY " + mSelectedLevelId);

			handler.post(afterLoadLevelFromServerTask);

			return null;
		}

	}

}
