/*
 * Builds the game view for the board that the level manager currently holds, then forwards
 * touches, pause and resume to that view. On each resume it hooks the shared rewarded-video ad to
 * this screen, copies whether a video is ready into the view, and asks for a load if not. The ad
 * callbacks keep that readiness flag current and pass a reward both to the shared user and to the
 * view.
 */
package com.cylafen.tilecollapse;

import android.app.Activity;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.Window;
import android.view.WindowManager;

import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;

/**
 * The game screen: plays the board the level manager holds in a GameView, or in an ArcadeGameView
 * for the arcade board (level 9999). The game loop runs only while the screen is shown.
 */
public class MainActivity extends Activity implements RewardedVideoAdListener {

	private GameView mGameView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

		Board board = Singleton.getInstance().getLevelManager().getLevelBoard();
		// Level number 9999 marks the arcade board, which gets the ArcadeGameView subclass; any
		// other number gets the plain GameView.
		mGameView = board.getLevelNr() == 9999 ? new ArcadeGameView(this) : new GameView(this);
		mGameView.setLevelBoard(board);
		setContentView(mGameView);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Only finger-down reaches the view, so one touch counts as one tap. Moves and lifts are
		// ignored, but returning true still consumes them.
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			mGameView.onTouch((int) event.getX(), (int) event.getY());
		}
		return true;
	}

	@Override
	protected void onResume() {
		super.onResume();
		Singleton singleton = Singleton.getInstance();
		// initRewardedAd creates the ad on the first resume, and it must exist before the listener
		// can be set on it.
		singleton.initRewardedAd(this);
		singleton.mRewardedVideoAd.setRewardedVideoAdListener(this);
		mGameView.mRewardedVideoAd = singleton.mRewardedVideoAd;
		mGameView.mRewardVideoLoaded = singleton.mRewardedVideoAd.isLoaded();
		if (!mGameView.mRewardVideoLoaded) {
			singleton.loadRewardedAd();
		}
		mGameView.resume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		mGameView.pause();
	}

	@Override
	public void onRewarded(RewardItem reward) {
		// The shared user gets the boosters first; the view then reacts to the reward.
		Singleton.getInstance().rewardUser();
		mGameView.rewardUser();
	}

	@Override
	public void onRewardedVideoAdLoaded() {
		mGameView.mRewardVideoLoaded = true;
	}

	@Override
	public void onRewardedVideoAdClosed() {
		mGameView.mRewardVideoLoaded = false;
	}

	@Override
	public void onRewardedVideoAdFailedToLoad(int errorCode) {
		mGameView.mRewardVideoLoaded = false;
	}

	@Override
	public void onRewardedVideoAdLeftApplication() {
	}

	@Override
	public void onRewardedVideoAdOpened() {
	}

	@Override
	public void onRewardedVideoStarted() {
	}

	@Override
	public void onRewardedVideoCompleted() {
	}
}
