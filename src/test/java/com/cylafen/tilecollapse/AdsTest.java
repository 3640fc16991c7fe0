/*
 * Robolectric checks of the ad rewards, each starting from a fresh process at the main menu
 * through AppDriver. They check three things: the free-boosters banner adds one of each booster
 * and stores the undo count, a video on the pack screen unlocks the tapped pack, and levels
 * flagged for ads leave the grid showing an interstitial before the next level opens.
 */
package com.cylafen.tilecollapse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AdsTest {

	@Test
	public void theFreeBoostersBannerGivesOneOfEachBooster() throws Exception {
		MainMenuActivity menu = AppDriver.startToMenu();
		View banner = menu.findViewById(R.id.imgFreeboosters);
		// The banner becomes visible only after the menu's loading has run, so the main looper is
		// pumped until it shows.
		AppDriver.idleUntil(() -> banner.getVisibility() == View.VISIBLE);
		User user = Singleton.getInstance().getUser();
		// The counts are read before the click, so the assertions hold whatever the user already
		// had.
		int bombs = user.getNrBoosterBomb(), moves = user.getNrBoosterMoreMoves(), undos = user.getNrBoosterUndo();

		banner.performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("You received new boosters!", ShadowToast.getTextOfLatestToast());
		assertEquals(bombs + 1, user.getNrBoosterBomb());
		assertEquals(moves + 1, user.getNrBoosterMoreMoves());
		assertEquals(undos + 1, user.getNrBoosterUndo());
		// The undo count is also checked in the preferences file, because rewardUserUndos commits
		// it there.
		assertEquals(undos + 1, RuntimeEnvironment.getApplication().getSharedPreferences("jewelcollapsefile", 0)
				.getInt("nrboosterundo", 0));
	}

	@Test
	public void watchingAVideoUnlocksTheChosenPack() throws Exception {
		MainMenuActivity menu = AppDriver.startToMenu();
		menu.findViewById(R.id.imgLevels).performClick();
		PackSelectActivity packs = AppDriver.next(menu, PackSelectActivity.class);
		shadowOf(Looper.getMainLooper()).idle();
		// Position 1 is the second pack, which starts locked, so its unlock panel shows.
		GameDriver.click(packs.findViewById(R.id.lstLevels), 1);
		assertEquals(View.VISIBLE, packs.findViewById(R.id.layUnlockPack).getVisibility());

		packs.findViewById(R.id.btnWatchVideo).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Your Level Pack is unlocked!", ShadowToast.getTextOfLatestToast());
		// The default is true, so the assertion fails if the key was never written.
		assertFalse(RuntimeEnvironment.getApplication().getSharedPreferences("jewelcollapsefile", 0)
				.getBoolean("packLocked1", true));
	}

	@Test
	public void afterEachLevelWithTheAdFlagTheInterstitialClosesIntoTheNextLevel() throws Exception {
		MainMenuActivity menu = AppDriver.startToMenu();
		// the second level ("Layers") carries the ad flag too, as if the server had set it
		RuntimeEnvironment.getApplication().getSharedPreferences("jewelcollapsefile", 0).edit()
				.putBoolean("lvlAd1", true).commit();
		ActivityController<LevelSelectGridViewActivity> grid = GameDriver.openGrid(menu, 0);
		GameDriver game = new GameDriver(AppDriver.next(grid.get(), MainActivity.class));
		// The grid is stopped while the game plays and then restarted and resumed after the solve,
		// as Android does when the game screen finishes.
		grid.pause().stop();
		game.startPlaying();
		// Tapping the 2s and then the 1s clears the first level in two taps.
		game.tapTile(1, 0);
		game.tapTile(0, 2);
		assertTrue(game.view.mSolved);
		grid.restart().resume();
		assertTrue(grid.get().mAdShown);
		game = new GameDriver(AppDriver.next(grid.get(), MainActivity.class));
		// Level numbers here count from 1, while preference keys such as lvlAd1 count from 0.
		assertEquals(2, Singleton.getInstance().getLevelManager().getLevelBoard().getLevelNr());
		assertFalse(game.view instanceof ArcadeGameView);

		// the second ad level shows an interstitial too, and autoplay goes on
		grid.pause().stop();
		game.startPlaying();
		game.tap(10, 10); // its hint
		// This level takes two taps, one per layer, and both land on column 0, row 3.
		game.tapTile(0, 3);
		game.tapTile(0, 3);
		assertTrue(game.view.mSolved);
		grid.restart().resume();
		assertTrue(grid.get().mAdShown);
		AppDriver.next(grid.get(), MainActivity.class);
		// Reaching level 3 shows that autoplay moved on past the second ad level as well.
		assertEquals(3, Singleton.getInstance().getLevelManager().getLevelBoard().getLevelNr());
	}
}
