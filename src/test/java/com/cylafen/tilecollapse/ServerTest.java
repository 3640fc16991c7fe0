/*
 * Checks the code that talks to the level server. This covers JSONParser's answers and failures,
 * the community level list, and loading a level by id. It also covers the editor's draw, fill and
 * save path through My Levels, and what My Levels and the editor do when no server answers.
 * Requests go through the app's own network code. A local HttpServer gives a plain-text answer,
 * and port 1 gives no answer at all.
 */
package com.cylafen.tilecollapse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ServerTest {

	/**
	 * Base of every API request. Each test appends an action name to it.
	 */
	private static final String API = "https://api.example/newtilepushapi.php?action=";

	@Test
	public void theParserGivesTheAnswerOrNullOnAnyFailure() throws Exception {
		AppDriver.newProcess();
		JSONParser parser = new JSONParser();
		// getnewlevel answers with a level object, whose name is read straight from the parsed
		// JSON.
		assertEquals("Untitled Level", parser.getJSONFromUrl(API + "getnewlevel").getJSONObject("level").getString("name"));
		assertNull(parser.getJSONFromUrl(API + "nosuchaction")); // an error status

		// Port 0 lets the system choose a free port, which is read back through getAddress. The
		// server answers 200 with the 5-byte body hello, which is not JSON, so the parser must
		// return null.
		HttpServer plain = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		plain.createContext("/", exchange -> {
			exchange.sendResponseHeaders(200, 5);
			exchange.getResponseBody().write("hello".getBytes());
			exchange.close();
		});
		plain.start();
		try {
			assertNull(parser.getJSONFromUrl("http://127.0.0.1:" + plain.getAddress().getPort() + "/"));
		} finally {
			// stop(0) shuts the server down at once, and runs even when the assertion fails.
			plain.stop(0);
		}
		assertNull(parser.getJSONFromUrl("http://127.0.0.1:1/")); // no answer
	}

	@Test
	public void aCommunityLevelFromTheListOpensInTheGame() throws Exception {
		MainMenuActivity menu = AppDriver.startToMenu();
		menu.findViewById(R.id.imgCommunity).performClick();
		CustomLevelSelectListViewActivity list = AppDriver.next(menu, CustomLevelSelectListViewActivity.class);
		ListView levels = list.findViewById(R.id.lstLevels);
		// Waiting until the list is visible means the background load has finished and the adapter
		// is filled.
		AppDriver.idleUntil(() -> levels.getVisibility() == View.VISIBLE);
		assertEquals("Top and Bottom", ((ObjectItem) levels.getAdapter().getItem(0)).name);
		assertEquals("Four Stripes", ((ObjectItem) levels.getAdapter().getItem(1)).name);

		GameDriver.click(levels, 1);
		GameDriver game = new GameDriver(AppDriver.next(list, MainActivity.class));
		// The community level runs as type customlevel on a board 16 tiles wide, so (15, 15) is
		// its last tile, holding code 14.
		assertEquals("customlevel", game.view.mBoard.getType());
		assertEquals(16, game.view.mBoard.getWidth());
		assertEquals(14, game.tile(15, 15));
	}

	@Test
	public void aLevelIdIsPlayedOrSaidToBeMissing() throws Exception {
		MainMenuActivity menu = AppDriver.startToMenu();
		menu.findViewById(R.id.imgEditor).performClick();
		MyLevelsSelectListViewActivity mine = AppDriver.next(menu, MyLevelsSelectListViewActivity.class);

		enterLevelId(mine, "999");
		// The missing id 999 shows up only as a toast, so the test idles until that text appears
		// instead of waiting a fixed time.
		AppDriver.idleUntil(() -> "Level could not be loaded.".equals(ShadowToast.getTextOfLatestToast()));

		enterLevelId(mine, "1001");
		GameDriver game = new GameDriver(AppDriver.next(mine, MainActivity.class));
		assertEquals(9, game.tile(0, 0));
		assertEquals(2, game.tile(0, 15));
	}

	/**
	 * Opens the level-id dialog, whose view is a single EditText, types the id and presses the
	 * positive button.
	 */
	private static void enterLevelId(MyLevelsSelectListViewActivity mine, String id) {
		mine.findViewById(R.id.btnPlayLevel).performClick();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) shadowOf(dialog).getView()).setText(id);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	@Test
	public void aNewLevelIsDrawnSavedPlayedAndListedUnderMyLevels() throws Exception {
		MainMenuActivity menu = AppDriver.startToMenu();
		menu.findViewById(R.id.imgEditor).performClick();
		ActivityController<MyLevelsSelectListViewActivity> myLevels = AppDriver.start(menu, MyLevelsSelectListViewActivity.class);
		MyLevelsSelectListViewActivity mine = myLevels.get();
		// with no levels of one's own yet, the editor opens on a new level
		LevelEditorActivity fresh = AppDriver.next(mine, LevelEditorActivity.class);
		AppDriver.idleUntil(() -> fresh.findViewById(R.id.editorView).getVisibility() == View.VISIBLE);
		assertEquals("Untitled Level", ((EditText) fresh.findViewById(R.id.edtName)).getText().toString());

		// back without saving, My Levels lists the new level and opens it in the editor
		myLevels.pause().stop();
		// The editor is finished while My Levels is stopped, so restarting and resuming My Levels
		// makes it load its list again.
		fresh.finish();
		myLevels.restart().resume();
		ListView unsaved = mine.findViewById(R.id.lstLevels);
		AppDriver.idleUntil(() -> unsaved.getVisibility() == View.VISIBLE);
		assertEquals("Untitled Level", ((ObjectItem) unsaved.getAdapter().getItem(0)).name);
		GameDriver.click(unsaved, 0);
		LevelEditorActivity editor = AppDriver.next(mine, LevelEditorActivity.class);
		DrawView drawing = editor.findViewById(R.id.editorView);
		AppDriver.idleUntil(() -> drawing.getVisibility() == View.VISIBLE);
		EditText name = editor.findViewById(R.id.edtName);
		assertEquals("Untitled Level", name.getText().toString());
		// A new level has type 15 at (2, 3), so the drawing below has a value to change.
		assertEquals(15, drawing.getBoard().getTileAt(2, 3).getType());

		drawing.layout(0, 0, 480, 640); // 16 tiles of 30 px, the palette of 36 px below them
		// The x value 9 * 36 + 10 = 334 falls in palette cell 9, and y 500 lies below the 480 px
		// of tiles.
		touch(drawing, 9 * 36 + 10, 500); // cyan, code 3
		// The point (2 * 30 + 15, 3 * 30 + 15) = (75, 105) is the centre of tile (2, 3).
		touch(drawing, 2 * 30 + 15, 3 * 30 + 15);
		assertEquals(3, drawing.getBoard().getTileAt(2, 3).getType());
		editor.findViewById(R.id.btnFill).performClick();
		// The x value 36 + 10 = 46 falls in palette cell 1.
		touch(drawing, 36 + 10, 500); // white, code 7
		touch(drawing, 15, 15); // fills the light white around the cyan tile
		assertEquals(7, drawing.getBoard().getTileAt(15, 15).getType());
		// The fill stops at the cyan tile, which keeps code 3.
		assertEquals(3, drawing.getBoard().getTileAt(2, 3).getType());
		name.setText("My Level");
		editor.findViewById(R.id.btnSave).performClick();
		// Saving opens the game at once on the drawn board.
		GameDriver game = new GameDriver(AppDriver.next(editor, MainActivity.class));
		assertEquals(3, game.tile(2, 3));

		menu.findViewById(R.id.imgEditor).performClick();
		mine = AppDriver.next(menu, MyLevelsSelectListViewActivity.class);
		ListView levels = mine.findViewById(R.id.lstLevels);
		AppDriver.idleUntil(() -> levels.getVisibility() == View.VISIBLE);
		ObjectItem saved = (ObjectItem) levels.getAdapter().getItem(0);
		assertEquals("My Level", saved.name);

		GameDriver.click(levels, 0);
		LevelEditorActivity again = AppDriver.next(mine, LevelEditorActivity.class);
		DrawView reloaded = again.findViewById(R.id.editorView);
		AppDriver.idleUntil(() -> reloaded.getVisibility() == View.VISIBLE);
		// Opening the level from My Levels reloads both the saved board and its name.
		assertEquals(3, reloaded.getBoard().getTileAt(2, 3).getType());
		assertEquals(7, reloaded.getBoard().getTileAt(0, 0).getType());
		assertEquals("My Level", ((EditText) again.findViewById(R.id.edtName)).getText().toString());
	}

	@Test
	public void withNoServerMyLevelsAndTheEditorSaySoAndTheEditorCloses() throws Exception {
		MainMenuActivity menu = AppDriver.startToMenu();
		String port = System.getProperty("https.proxyPort");
		// Setting the HTTPS proxy to port 1 makes every server call fail. The finally block
		// restores the old port for the tests that follow.
		System.setProperty("https.proxyPort", "1");
		try {
			menu.findViewById(R.id.imgEditor).performClick();
			MyLevelsSelectListViewActivity mine = AppDriver.next(menu, MyLevelsSelectListViewActivity.class);
			android.widget.TextView loading = mine.findViewById(R.id.txtLoading);
			// My Levels reports the failure in txtLoading, not as a toast.
			AppDriver.idleUntil(() -> loading.getText().toString().equals("Could not load the levels."));
			mine.findViewById(R.id.btnNewLevel).performClick();
			LevelEditorActivity editor = AppDriver.next(mine, LevelEditorActivity.class);
			// After the failed load the editor closes on its own, and the toast says why.
			AppDriver.idleUntil(editor::isFinishing);
			assertEquals("Level could not be loaded.", ShadowToast.getTextOfLatestToast());
		} finally {
			System.setProperty("https.proxyPort", port);
		}
	}

	/**
	 * Sends a single ACTION_DOWN at (x, y) and requires the view to consume it. No ACTION_UP
	 * follows, so the drawing and palette choices above happen on the press alone.
	 */
	private static void touch(View view, int x, int y) {
		long now = SystemClock.uptimeMillis();
		assertTrue(view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0)));
	}
}
