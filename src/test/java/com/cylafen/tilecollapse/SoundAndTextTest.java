/*
 * Robolectric tests, run with native graphics, check three things: the texts a level draws, that
 * taps play sounds until the top bar switches sound off, and that the menu's sound buttons stop
 * and restart the intro music. Each test starts from the menu through AppDriver.startToMenu().
 * Drawn text is caught by TextCanvas, and played sounds are read from the Robolectric shadow of
 * the sound manager's SoundPool.
 */
package com.cylafen.tilecollapse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowSoundPool;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SoundAndTextTest {

	/** Keeps every text drawn on it. */
	static class TextCanvas extends Canvas {
		/**
		 * Strings in the order they were drawn, with repeats kept.
		 */
		final List<String> texts = new ArrayList<>();

		TextCanvas() {
			// Backed by a bitmap of the game's size, so that super.drawText really draws in native
			// graphics mode.
			super(Bitmap.createBitmap(GameDriver.WIDTH, GameDriver.HEIGHT, Bitmap.Config.ARGB_8888));
		}

		@Override
		public void drawText(String text, float x, float y, Paint paint) {
			texts.add(text);
			super.drawText(text, x, y, paint);
		}
	}

	/** ShadowSoundPool.wasResourcePlayed looks at the first playback only. */
	private static boolean played(ShadowSoundPool pool, int sound) {
		// Any recorded playback counts, so a sound played again after clearPlayed is still seen.
		return !pool.getResourcePlaybacks(sound).isEmpty();
	}

	@Test
	public void aLevelShowsTheGameTexts() throws Exception {
		GameDriver game = GameDriver.firstLevel(AppDriver.startToMenu());
		game.frames(2);
		TextCanvas canvas = new TextCanvas();
		game.view.render(canvas);
		// On failure, the message lists every drawn text.
		assertTrue(canvas.texts.toString(), canvas.texts.contains("Tap a group of blocks"));
		assertTrue(canvas.texts.contains("of the same color"));

		// A tap 5 pixels from the right end of the bottom bar must lead to a frame that draws
		// BOOSTERS.
		game.tapBottomBar(GameDriver.WIDTH - 5);
		canvas = new TextCanvas();
		game.view.render(canvas);
		assertTrue(canvas.texts.toString(), canvas.texts.contains("BOOSTERS"));
	}

	@Test
	public void tapsPlaySoundsUntilTheTopBarTurnsSoundOff() throws Exception {
		GameDriver game = GameDriver.firstLevel(AppDriver.startToMenu());
		game.startPlaying();
		ShadowSoundPool pool = shadowOf(Singleton.getInstance().getSoundManager().mPool);
		game.tapTile(0, 0);
		assertTrue(played(pool, R.raw.tick2));

		game.tap(5, 5); // the refusal's message takes this tap
		// This second tap at the same corner turns sound off, which the next assertion checks.
		game.tap(5, 5);
		assertFalse(Singleton.getInstance().getSoundManager().mSoundEnabled);
		// Forgets earlier playbacks, so only the sounds of the next tap are checked.
		pool.clearPlayed();
		game.tapTile(1, 0);
		// The tap still counts while muted, so the missing sounds are not caused by an ignored
		// tap.
		assertEquals(1, game.view.mNrTaps);
		assertFalse(played(pool, R.raw.click1));
		assertFalse(played(pool, R.raw.stabshort));
	}

	@Test
	public void theMenuSoundButtonsStopAndStartTheIntroMusic() throws Exception {
		MainMenuActivity menu = AppDriver.startToMenu();
		TPSoundManager sounds = Singleton.getInstance().getSoundManager();
		ShadowSoundPool pool = shadowOf(sounds.mPool);
		assertTrue(played(pool, R.raw.intromusic));

		menu.findViewById(R.id.btnSoundEnabled).performClick();
		assertFalse(sounds.mSoundEnabled);
		// A zero stream id means no music stream is kept while sound is off; it is nonzero again
		// once sound is back on.
		assertEquals(0, sounds.mMusicStream);

		// Clears the first playback, so the intro music found below must come from the restart.
		pool.clearPlayed();
		menu.findViewById(R.id.btnSoundDisabled).performClick();
		assertTrue(sounds.mSoundEnabled);
		assertTrue(played(pool, R.raw.intromusic));
		assertNotEquals(0, sounds.mMusicStream);
	}
}
