/*
 * Robolectric checks of the arcade board, which the main menu's arcade button opens in an
 * ArcadeGameView. One check makes a single scoring tap, then moves time on in 4.5-second steps
 * until the rising rows end the game, and confirms that the score is kept as the best score across
 * a fresh process. The other checks that the board stops changing once the screen is destroyed.
 */
package com.cylafen.tilecollapse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ArcadeTest {

	@Test
	public void rowsRiseUntilGameOverAndTheBestScoreSurvivesARestart() throws Exception {
		MainMenuActivity menu = AppDriver.startToMenu();
		menu.findViewById(R.id.btnArcade).performClick();
		GameDriver game = new GameDriver(AppDriver.next(menu, MainActivity.class));
		assertTrue(game.view instanceof ArcadeGameView);
		game.frames(2);
		// Row 0 is the top row. It starts empty, and a tile there after game over shows that the
		// rows rose.
		assertTrue(new BoardLogic(12, 12).rowEmpty(game.view.mBoard.getBoardArray(), 0));

		tapAGroup(game);
		int score = game.view.mScore;
		assertTrue(score > 0);
		// The count starts at 2 for the frames already run. The cap of 20 ends the loop even if
		// game over never comes, so the assertion below fails instead of hanging.
		int rows = 2;
		while (!game.view.mSolved && rows < 20) {
			// Moves the looper's clock on 4.5 seconds between frames, so that timed work on the
			// main looper can run.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4500));
			game.frames(1);
			rows++;
		}
		assertTrue(game.view.mSolved);
		assertFalse(new BoardLogic(12, 12).rowEmpty(game.view.mBoard.getBoardArray(), 0));
		// Only one tap scored, so the saved best equals that tap's score.
		assertEquals(score, Singleton.getInstance().getHighscore());

		// A new process has to read the best score back from the preferences rather than from
		// memory.
		AppDriver.startToMenu();
		assertEquals(score, Singleton.getInstance().getHighscore());
	}

	@Test
	public void leavingTheArcadeStopsItsRows() throws Exception {
		MainMenuActivity menu = AppDriver.startToMenu();
		menu.findViewById(R.id.btnArcade).performClick();
		org.robolectric.android.controller.ActivityController<MainActivity> arcade = AppDriver.start(menu, MainActivity.class);
		GameDriver game = new GameDriver(arcade.get());
		game.frames(2);
		// The activity goes all the way to destroyed before the snapshot, so any work still
		// scheduled finds the screen gone.
		arcade.pause().stop().destroy();
		String board = java.util.Arrays.deepToString(game.view.mBoard.getBoardArray());
		// Ten seconds covers more than two of the 4.5-second steps that the first check uses
		// between rows.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		assertEquals(board, java.util.Arrays.deepToString(game.view.mBoard.getBoardArray()));
	}

	/** Taps the first tile that has a neighbour of its colour to the right or below. */
	private static void tapAGroup(GameDriver game) throws Exception {
		int[][] board = game.view.mBoard.getBoardArray();
		for (int y = 0; y < 12; y++) {
			for (int x = 0; x < 12; x++) {
				// Checking right and below is enough, because any pair of neighbours is found from
				// its left or upper tile. The bound 11 keeps x + 1 and y + 1 inside the 12-by-12
				// board.
				if (board[x][y] > 0 && ((x < 11 && board[x][y] == board[x + 1][y])
						|| (y < 11 && board[x][y] == board[x][y + 1]))) {
					game.tapTile(x, y);
					return;
				}
			}
		}
	}
}
