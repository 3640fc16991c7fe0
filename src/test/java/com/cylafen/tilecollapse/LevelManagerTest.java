/*
 * Checks LevelManager's rules for stars, unlocking, high scores and pack progress. It feeds
 * results through updateStatsToServer and reads back the flags written to the "jewelcollapsefile"
 * preferences. Level numbers passed in are 1-based while the preference keys use 0-based indexes,
 * so level 1 writes lvlStatus0 and level 2's lock is lvlLocked1.
 */
package com.cylafen.tilecollapse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules behind the level grid and the pack list, on the levels the intro loaded. */
@RunWith(RobolectricTestRunner.class)
public class LevelManagerTest {

	@Test
	public void starsFollowParAndScoreAndOnlyAParRunUnlocksTheNextLevel() throws Exception {
		AppDriver.startToMenu();
		LevelManager levels = Singleton.getInstance().getLevelManager();
		SharedPreferences settings = RuntimeEnvironment.getApplication().getSharedPreferences("jewelcollapsefile", 0);

		levels.updateStatsToServer(1, 50000, 4, 3, 1, 40000, 30); // over par: one star, however high the score
		assertEquals(1, settings.getInt("lvlStatus0", 0));
		assertTrue(settings.getBoolean("lvlLocked1", false));

		// At par, 3 against 3, with 39999, one short of the sixth argument 40000, level 1 gets two
		// stars and level 2 is unlocked.
		levels.updateStatsToServer(1, 39999, 3, 3, 1, 40000, 30);
		assertEquals(2, settings.getInt("lvlStatus0", 0));
		assertFalse(settings.getBoolean("lvlLocked1", true));
		// The high score stays at the earlier 50000, because the lower 39999 does not replace it.
		assertEquals(50000, settings.getInt("lvlHighscore0", 0));

		// With 2 against par 3 and a score of 40000, the level earns three stars. The last
		// argument, 28, is stored as the undo-booster count.
		levels.updateStatsToServer(2, 40000, 2, 3, 1, 40000, 28);
		assertEquals(3, settings.getInt("lvlStatus1", 0));
		assertEquals(28, settings.getInt("nrboosterundo", 0));
		levels.updateStatsToServer(2, 100, 9, 3, 1, 40000, 28); // a worse replay keeps the stars
		assertEquals(3, settings.getInt("lvlStatus1", 0));
		// the last level of a pack unlocks nothing in the next pack
		levels.updateStatsToServer(3, 40000, 2, 3, 1, 40000, 28);
		// The default of false makes this check fail unless a locked flag for level 4 was actually
		// stored.
		assertTrue(settings.getBoolean("lvlLocked3", false));
	}

	@Test
	public void aNewLevelIsNoFastRoundAfterAFastRoundLevel() throws Exception {
		AppDriver.startToMenu();
		LevelManager levels = Singleton.getInstance().getLevelManager();
		RuntimeEnvironment.getApplication().getSharedPreferences("jewelcollapsefile", 0).edit().putBoolean("lvlFastround0", true).commit();
		assertTrue(levels.loadLevelFromServer(11));
		// The fast-round flag is set only in preferences, yet loading level 11 is expected to
		// raise mFastround. The new level loaded next must clear it again.
		assertTrue(levels.mFastround);
		assertTrue(levels.loadNewLevelFromServer());
		assertFalse(levels.mFastround);
	}

	@Test
	public void packProgressCountsPlayedLevelsAndAPackIsDoneWhenAllAreWithinPar() throws Exception {
		AppDriver.startToMenu();
		LevelManager levels = Singleton.getInstance().getLevelManager();
		levels.updateStatsToServer(1, 100, 2, 3, 1, 40000, 30);
		levels.updateStatsToServer(2, 100, 9, 3, 1, 40000, 30);
		// getPacksArrayFromSettings builds the packs from preferences. updatePackProgression then
		// fills in their completion and star totals on the same array, which the asserts read.
		Pack[] packs = levels.getPacksArrayFromSettings();
		levels.updatePackProgression(packs);
		// Two of three levels played gives 66, so the percentage is truncated rather than rounded.
		// The three stars are one for level 2, played over par, and two for level 1, under par but
		// below 40000.
		assertEquals(66, packs[0].completion);
		assertEquals(3, packs[0].nrStars);
		assertEquals(0, packs[1].completion);
		// packCompleted takes a 1-based pack number. Pack 1 is not done while level 2 is over par.
		assertFalse(levels.packCompleted(1));

		levels.updateStatsToServer(2, 100, 2, 3, 1, 40000, 30);
		levels.updateStatsToServer(3, 100, 2, 3, 1, 40000, 30);
		// All three levels of pack 1 are now within par, so the pack counts as done. The untouched
		// second pack keeps the game unfinished.
		assertTrue(levels.packCompleted(1));
		assertFalse(levels.gameCompleted());
	}
}
