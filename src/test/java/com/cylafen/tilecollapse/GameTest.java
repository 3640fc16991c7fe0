/*
 * Robolectric checks of the normal game screen on the first two levels, driven through GameDriver
 * from a fresh process. They cover a refused lone tap, scoring and falling tiles, undo, and the
 * automatic restart after a dead end. They also cover solving, with its stars, saved status and
 * unlock, then the booster panel's video reward, and finally a level's load message and hint.
 */
package com.cylafen.tilecollapse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** The first level, "Drop", 16 wide: a lone 1 before fifteen 2s, a row of 2s, then a row of 1s. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GameTest {

	@Test
	public void tapsRemoveGroupsCountMovesAndScoreAndALoneTileIsRefused() throws Exception {
		GameDriver game = GameDriver.firstLevel(AppDriver.startToMenu());
		assertFalse(game.view instanceof ArcadeGameView);
		game.startPlaying();

		game.tapTile(0, 0);
		// The lone tile stays, and the move is not counted.
		assertEquals(1, game.tile(0, 0));
		assertEquals(0, game.view.mNrTaps);
		assertEquals("You can only remove connected blocks!", game.view.mDialogMessage.mMessage);
		game.tap(10, 10); // the message takes the next tap

		game.tapTile(1, 0);
		assertEquals(1, game.view.mNrTaps);
		// The 31 removed 2s are the fifteen after the lone 1 plus the full row of sixteen, which
		// gives 496 points.
		assertEquals(31 * 32 / 2, game.view.mScore); // 1 + 2 + ... + 31
		// the 2s are gone and the lone 1 fell onto the row of 1s
		assertEquals(0, game.tile(0, 0));
		// Column 0 had only the lone 1 above the row of 2s, so once the 2s go it drops to row 1,
		// onto the 1s.
		assertEquals(1, game.tile(0, 1));
		assertEquals(0, game.tile(1, 1));
	}

	@Test
	public void undoRestoresTheBoardAndARestartFollowsADeadEnd() throws Exception {
		GameDriver game = GameDriver.firstLevel(AppDriver.startToMenu());
		game.startPlaying();
		int undos = Singleton.getInstance().getUser().getNrBoosterUndo();

		game.tapTile(1, 0);
		// Undo rolls back both the tap count and the board, and it spends one undo booster.
		game.tapBottomBar(GameDriver.WIDTH / 2);
		assertEquals(0, game.view.mNrTaps);
		assertEquals(2, game.tile(1, 0));
		assertEquals(undos - 1, Singleton.getInstance().getUser().getNrBoosterUndo());

		// the bottom 1s first, then the 2s, leave the lone 1 with no move: the level restarts
		game.tapTile(0, 2);
		game.tapTile(1, 2);
		assertEquals(2, game.view.mNrTaps);
		// Forty frames give the dead end time to be detected and the level time to reload, which
		// brings the taps and the board back to the start.
		game.frames(40);
		assertEquals(0, game.view.mNrTaps);
		assertEquals(1, game.tile(0, 0));
		assertEquals(2, game.tile(3, 1));
	}

	@Test
	public void solvingReturnsToTheGridWithItsStarsAndTheNextLevelUnlocked() throws Exception {
		MainMenuActivity menu = AppDriver.startToMenu();
		// a theme whose background field is "no" has the plain background picture drawn
		RuntimeEnvironment.getApplication().getSharedPreferences("jewelcollapsefile", 0).edit()
				.putString("lvlTheme0", "#ffffff,#95ebff,#ffffff,#ff80d486,#ff5160,#444444,#b7f2ff,no").commit();
		GameDriver game = GameDriver.firstLevel(menu);
		// The plain background picture is loaded as soon as a level with that theme opens.
		assertTrue(Singleton.getInstance().getBitmapManager().mBackgroundBitmap != null);
		game.startPlaying();
		game.tapTile(1, 0);
		game.tapTile(0, 2);
		assertTrue(game.view.mSolved);
		game.frames(30);
		// The solved screen stays open by itself; the tap that follows starts its exit.
		assertFalse(game.activity.isFinishing());
		// the solved level's stars are drawn at a finite size
		Bitmap star = Singleton.getInstance().getBitmapManager().mSpriteStar2Bitmap;
		List<Matrix> stars = new ArrayList<>();
		// This canvas records the matrix of every star drawn, so the scale can be checked without
		// reading pixels.
		game.view.render(new Canvas(Bitmap.createBitmap(GameDriver.WIDTH, GameDriver.HEIGHT, Bitmap.Config.ARGB_8888)) {
			@Override
			public void drawBitmap(Bitmap bitmap, Matrix matrix, Paint paint) {
				if (bitmap == star) stars.add(new Matrix(matrix));
			}
		});
		assertFalse(stars.isEmpty());
		for (Matrix matrix : stars) {
			float[] values = new float[9];
			matrix.getValues(values);
			// Each recorded star scale must be a real number, not NaN or infinite.
			assertTrue(Float.isFinite(values[Matrix.MSCALE_X]));
		}
		game.tap(10, 10);
		game.frames(18);
		game.tap(10, 10); // a tap during the flyout neither speeds it up nor stops it
		game.frames(7);
		// Eighteen plus seven frames after the first tap finish the flyout and close the screen.
		assertTrue(game.activity.isFinishing());

		SharedPreferences settings = RuntimeEnvironment.getApplication().getSharedPreferences("jewelcollapsefile", 0);
		// The first level's keys end in 0: it gets status 3 for this two-tap solve, the second
		// level is unlocked under key 1, and both taps are added to totalTaps.
		assertEquals(3, settings.getInt("lvlStatus0", 0));
		assertFalse(settings.getBoolean("lvlLocked1", true));
		assertEquals(2, settings.getInt("totalTaps", 0));
	}

	@Test
	public void aVideoFromTheBoosterPanelGivesBoostersAndTheRewardFlash() throws Exception {
		GameDriver game = GameDriver.firstLevel(AppDriver.startToMenu());
		game.startPlaying();
		User user = Singleton.getInstance().getUser();
		int bombs = user.getNrBoosterBomb();
		// MainActivity's resume has already copied the ad's loaded state into the view.
		assertTrue(game.view.mRewardVideoLoaded);

		game.tapBottomBar(GameDriver.WIDTH - 5);
		assertTrue(game.view.mDialogBooster.mActive);
		// Frames run before the panel's position is read, so mY and mHeight hold their values
		// after opening.
		game.frames(30);
		Dialog panel = game.view.mDialogBooster;
		float icon = game.view.mBM.mIconBoosterBombBitmap.getWidth();
		// The video row's top sits 0.4 + 3.73 = 4.13 icon widths below the panel's top, or 413
		// pixels for a 100-pixel icon. The tap goes halfway between that point and 90 percent of
		// the panel's height.
		float videoTop = panel.mY + icon * 0.4f + icon * 3.73f;
		game.tap(GameDriver.WIDTH / 2, (int) ((videoTop + panel.mY + panel.mHeight * 0.9f) / 2));
		assertFalse(panel.mActive);
		// Idling runs the work that the video tap posted to the main looper before the counts are
		// read.
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(bombs + 1, user.getNrBoosterBomb());
		assertEquals(255, game.view.mMoreMovesFlashOpacity);
		assertEquals("You received more boosters!", game.view.mDialogMessage.mMessage);
	}

	@Test
	public void aLevelShowsItsLoadMessageInTheIntroAndItsHintAfterItAndOnTwoTopBarTaps() throws Exception {
		// Unlocks the second level in the preferences before start-up, so that the grid lets it
		// open.
		RuntimeEnvironment.getApplication().getSharedPreferences("jewelcollapsefile", 0).edit()
				.putBoolean("lvlLocked1", false).commit();
		MainMenuActivity menu = AppDriver.startToMenu();
		GameDriver game = new GameDriver(AppDriver.next(GameDriver.openGrid(menu, 1).get(), MainActivity.class));
		game.frames(2);
		List<String> texts = new ArrayList<>();
		// Records every drawn text instead of painting it, so the intro's load message can be
		// found.
		game.view.render(new Canvas(Bitmap.createBitmap(GameDriver.WIDTH, GameDriver.HEIGHT, Bitmap.Config.ARGB_8888)) {
			@Override
			public void drawText(String text, float x, float y, Paint paint) {
				texts.add(text);
			}
		});
		assertTrue(texts.contains("Two layers, two taps"));

		game.startPlaying();
		assertTrue(game.view.mDialogMessage.isActive());
		assertEquals("Either layer can go first", game.view.mDialogMessage.mMessage);
		game.tap(10, 10);
		// Clearing the message first proves that the later taps set it again.
		game.view.mDialogMessage.mMessage = "";
		// Two taps near the top edge, on the top bar, bring the hint back.
		game.tap(GameDriver.WIDTH / 2, 5);
		game.tap(GameDriver.WIDTH / 2, 5);
		assertTrue(game.view.mDialogMessage.isActive());
		assertEquals("Either layer can go first", game.view.mDialogMessage.mMessage);
	}
}
