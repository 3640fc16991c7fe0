/*
 * Drives the screens that follow a solved level and the ones the main menu opens. AppDriver
 * follows started activities and GameDriver plays the game view. Several tests first set
 * preferences or Singleton flags and solve the second level through solveLevelTwo. They then check
 * which activity the grid starts when it comes back: the game or pack finished screen, a rating or
 * activity prompt, or AskActivity with the server's page. Replaying the same level then shows that
 * these one-off screens and rewards do not return. Further tests cover a locked tile, help, the
 * swipe forward and the colour-blind setting.
 */
package com.cylafen.tilecollapse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The screens that follow a solved level, and the ones the main menu opens. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScreensTest {

	/**
	 * Plays the second level, "Layers" (no ad), as if the levels at the given indexes were solved
	 * before, and returns to the grid.
	 */
	private static ActivityController<LevelSelectGridViewActivity> solveLevelTwo(MainMenuActivity menu, int... solved) throws Exception {
		SharedPreferences.Editor settings = RuntimeEnvironment.getApplication().getSharedPreferences("jewelcollapsefile", 0).edit();
		// Unlocking level 2 lets the grid open it. A status of 3 marks each given index as a
		// three-star solve, so solving level 2 can complete a pack or the whole game.
		settings.putBoolean("lvlLocked1", false);
		for (int index : solved) {
			settings.putInt("lvlStatus" + index, 3);
		}
		settings.commit();
		return playLevelTwo(GameDriver.openGrid(menu, 1));
	}

	/** Plays "Layers", opened from the grid, to its end and returns to the grid. */
	private static ActivityController<LevelSelectGridViewActivity> playLevelTwo(ActivityController<LevelSelectGridViewActivity> grid) throws Exception {
		GameDriver game = new GameDriver(AppDriver.next(grid.get(), MainActivity.class));
		// The grid is paused and stopped while the game runs. Its restart and resume at the end
		// are where it reacts to the solved level and starts any follow-up screen.
		grid.pause().stop();
		game.frames(2);
		game.tap(10, 10); // the level's intro
		game.tap(10, 10); // its hint
		// Two taps on tile (0, 3) solve this level, as the mSolved check confirms.
		game.tapTile(0, 3);
		game.tapTile(0, 3);
		assertTrue(game.view.mSolved);
		return grid.restart().resume();
	}

	/** Replays "Layers" on the same grid: autoplay then opens the next level, with no screen between. */
	private static void replayLevelTwo(ActivityController<LevelSelectGridViewActivity> grid) throws Exception {
		// Position 1 on the grid is the second level, which is played again.
		GameDriver.click(grid.get().findViewById(R.id.grdLevels), 1);
		AppDriver.next(playLevelTwo(grid).get(), MainActivity.class);
		// Level number 3 shows that autoplay moved past level 2 on the replay.
		assertEquals(3, Singleton.getInstance().getLevelManager().getLevelBoard().getLevelNr());
	}

	@Test
	public void completingTheGameShowsTheFinishedScreenOnce() throws Exception {
		MainMenuActivity menu = AppDriver.startToMenu();
		java.util.List<Activity> created = new java.util.ArrayList<>();
		// Records every created activity, so the test can count how many times the finished screen
		// was made.
		RuntimeEnvironment.getApplication().registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
			public void onActivityCreated(Activity activity, Bundle state) { created.add(activity); }
			public void onActivityStarted(Activity activity) {}
			public void onActivityResumed(Activity activity) {}
			public void onActivityPaused(Activity activity) {}
			public void onActivityStopped(Activity activity) {}
			public void onActivitySaveInstanceState(Activity activity, Bundle state) {}
			public void onActivityDestroyed(Activity activity) {}
		});
		// Indexes 0 and 2 to 5, plus level 2 solved in play, make all six levels solved, which
		// completes the game.
		ActivityController<LevelSelectGridViewActivity> grid = solveLevelTwo(menu, 0, 2, 3, 4, 5);
		GameFinishedActivity finished = AppDriver.next(grid.get(), GameFinishedActivity.class);
		assertEquals(1, java.util.Collections.frequency(created, finished)); // created once
		replayLevelTwo(grid);
	}

	@Test
	public void completingTheGameShowsTheServersPageWhenItGivesOne() throws Exception {
		MainMenuActivity menu = AppDriver.startToMenu();
		// When mGameFinishedText holds a page address, AskActivity showing that address takes the
		// finished screen's place.
		Singleton.getInstance().mGameFinishedText = "http://api.example/finished.html";
		AppDriver.next(solveLevelTwo(menu, 0, 2, 3, 4, 5).get(), AskActivity.class);
		assertEquals("http://api.example/finished.html", Singleton.getInstance().mActivityMessage);
	}

	@Test
	public void completingAPackShowsItsScreenAndGivesTenUndosOnce() throws Exception {
		MainMenuActivity menu = AppDriver.startToMenu();
		int undos = Singleton.getInstance().getUser().getNrBoosterUndo();
		// Indexes 0 and 2, plus level 2, solve all three levels of the first pack.
		ActivityController<LevelSelectGridViewActivity> grid = solveLevelTwo(menu, 0, 2);
		AppDriver.next(grid.get(), PackFinishedActivity.class);
		// The pack reward adds exactly 10 undo boosters to the count read before play.
		assertEquals(undos + 10, Singleton.getInstance().getUser().getNrBoosterUndo());

		replayLevelTwo(grid);
		// The count is still undos + 10 after the replay, so the reward was given only once.
		assertEquals(undos + 10, Singleton.getInstance().getUser().getNrBoosterUndo());
	}

	@Test
	public void aRatingRequestFromTheServerFollowsALevel() throws Exception {
		MainMenuActivity menu = AppDriver.startToMenu();
		// mAskRating is set on the Singleton in the same way the server's answer would set it.
		Singleton.getInstance().mAskRating = true;
		AskRatingActivity rating = AppDriver.next(solveLevelTwo(menu).get(), AskRatingActivity.class);
		rating.findViewById(R.id.imgLike).performClick();
		assertEquals(android.view.View.VISIBLE, rating.findViewById(R.id.layLike).getVisibility());
	}

	@Test
	public void anActivityPromptFromTheServerFollowsALevelInPlaceOfItsAd() throws Exception {
		MainMenuActivity menu = AppDriver.startToMenu();
		Singleton.getInstance().mAskActivity = true;
		// lvlAd1 marks level 2 as followed by an ad. The mAdShown check then proves the activity
		// prompt took the ad's place.
		RuntimeEnvironment.getApplication().getSharedPreferences("jewelcollapsefile", 0).edit()
				.putBoolean("lvlAd1", true).commit();
		ActivityController<LevelSelectGridViewActivity> grid = solveLevelTwo(menu);
		AppDriver.next(grid.get(), AskActivity.class);
		assertFalse(grid.get().mAdShown);

		// a closed grid stops turning its status line
		android.widget.TextView status = grid.get().findViewById(R.id.txtStatus);
		grid.pause().stop().destroy();
		// The text is cleared before idling, so any text present after seven seconds could only
		// come from a status update still running.
		status.setText("");
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(7));
		assertEquals("", status.getText().toString());
	}

	@Test
	public void aLockedLevelWhosePictureDoesNotDecodeStillShowsItsLock() throws Exception {
		MainMenuActivity menu = AppDriver.startToMenu();
		RuntimeEnvironment.getApplication().getSharedPreferences("jewelcollapsefile", 0).edit()
				.putString("lvlPicture2", "AAAA").commit();
		menu.findViewById(R.id.imgLevels).performClick();
		PackSelectActivity packs = AppDriver.next(menu, PackSelectActivity.class);
		GameDriver.click(packs.findViewById(R.id.lstLevels), 0);
		android.widget.GridView levels = AppDriver.next(packs, LevelSelectGridViewActivity.class).findViewById(R.id.grdLevels);
		// getView builds the tile for position 2 directly, so the check needs no layout pass.
		android.view.View tile = levels.getAdapter().getView(2, null, levels);
		assertEquals(android.view.View.VISIBLE, tile.findViewById(R.id.imgLocked).getVisibility());
	}

	@Test
	public void theMenuForwardsToThePackListWhenSwipeSelectIsSet() throws Exception {
		AppDriver.startToMenu();
		Singleton singleton = Singleton.getInstance();
		singleton.useSwipeLevelSelect = true;
		singleton.mForwardToLevelSelectActivity = true;
		// Both flags are set before the menu is built, because the forward is expected during the
		// menu's setup.
		MainMenuActivity menu = Robolectric.buildActivity(MainMenuActivity.class).setup().get();
		AppDriver.next(menu, PackSelectActivity.class);
	}

	@Test
	public void helpOpensFromTheMenuAndCloses() throws Exception {
		MainMenuActivity menu = AppDriver.startToMenu();
		menu.findViewById(R.id.btnHelp).performClick();
		HelpActivity help = AppDriver.next(menu, HelpActivity.class);
		help.findViewById(R.id.btnContinue).performClick();
		// isFinishing shows that the continue button closes the help screen.
		assertTrue(help.isFinishing());
	}

	@Test
	public void theSettingsSwitchColorBlindTilesOnAndOffForTheNextLevel() throws Exception {
		MainMenuActivity menu = AppDriver.startToMenu();
		ActivityController<LevelSelectGridViewActivity> grid = GameDriver.openGrid(menu, 0);
		new GameDriver(AppDriver.next(grid.get(), MainActivity.class));
		// The dark blue tile is read once a level has opened, as the plain colour to compare
		// against.
		int plain = centre(Singleton.getInstance().getBitmapManager().mTileDarkblueBitmap);

		// The positive button turns colour-blind tiles on, so the tile read from the next level
		// has a different centre pixel.
		assertNotEquals(plain, colorBlindTileAfterChoosing(menu, grid, DialogInterface.BUTTON_POSITIVE));
		assertEquals("Color Blind Mode enabled.", ShadowToast.getTextOfLatestToast());
		assertTrue(RuntimeEnvironment.getApplication().getSharedPreferences("jewelcollapsefile", 0)
				.getBoolean("colorblindenabled", false));
		// The negative button turns them off again, and the centre pixel returns to the plain
		// colour.
		assertEquals(plain, colorBlindTileAfterChoosing(menu, grid, DialogInterface.BUTTON_NEGATIVE));
	}

	/** Answers the menu's colour-blind question, opens the first level again and reads a tile. */
	private static int colorBlindTileAfterChoosing(MainMenuActivity menu,
			ActivityController<LevelSelectGridViewActivity> grid, int button) throws Exception {
		menu.findViewById(R.id.btnSettings).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
		// Idling runs the work posted by the dialog's button before the level is opened again, so
		// the new choice applies to it.
		shadowOf(Looper.getMainLooper()).idle();
		GameDriver.click(grid.get().findViewById(R.id.grdLevels), 0);
		new GameDriver(AppDriver.next(grid.get(), MainActivity.class));
		return centre(Singleton.getInstance().getBitmapManager().mTileDarkblueBitmap);
	}

	/**
	 * Reads the single pixel at the bitmap's centre. For a 60 by 60 tile that is pixel (30, 30);
	 * odd sizes round down.
	 */
	private static int centre(Bitmap bitmap) {
		return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
	}
}
