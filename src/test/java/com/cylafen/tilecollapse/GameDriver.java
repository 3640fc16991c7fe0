package com.cylafen.tilecollapse;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.AdapterView;

import java.lang.reflect.Method;

import org.robolectric.android.controller.ActivityController;

/**
 * Plays the host's part for the game screen: Robolectric's SurfaceView has no surface, so the
 * driver gives the view its size and runs its frames (update, then render) itself.
 */
class GameDriver {
	static final int WIDTH = 480;
	static final int HEIGHT = 800;

	final MainActivity activity;
	final GameView view;
	private final Canvas canvas = new Canvas(Bitmap.createBitmap(WIDTH, HEIGHT, Bitmap.Config.ARGB_8888));

	GameDriver(MainActivity activity) {
		this.activity = activity;
		// a fixed seed, so that the random bonus drops after a tap are the same in every run
		GameView.RNG.setSeed(1);
		view = (GameView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
		shadowOf(view).getFakeSurfaceHolder().emitSurfaceChanged(PixelFormat.RGBA_8888, WIDTH, HEIGHT);
	}

	/** From the main menu through the pack list and the level grid into the first level. */
	static GameDriver firstLevel(MainMenuActivity menu) throws Exception {
		return new GameDriver(AppDriver.next(openGrid(menu, 0).get(), MainActivity.class));
	}

	/** Opens the first pack's level grid and taps the level at the given place in it. */
	static ActivityController<LevelSelectGridViewActivity> openGrid(MainMenuActivity menu, int level) throws Exception {
		menu.findViewById(R.id.imgLevels).performClick();
		PackSelectActivity packs = AppDriver.next(menu, PackSelectActivity.class);
		click(packs.findViewById(R.id.lstLevels), 0);
		ActivityController<LevelSelectGridViewActivity> grid = AppDriver.start(packs, LevelSelectGridViewActivity.class);
		click(grid.get().findViewById(R.id.grdLevels), level);
		return grid;
	}

	static void click(android.view.View list, int position) {
		AdapterView<?> adapter = (AdapterView<?>) list;
		adapter.performItemClick(adapter.getAdapter().getView(position, null, (ViewGroup) list), position, position);
	}

	void frames(int count) throws Exception {
		Method update = GameView.class.getDeclaredMethod("update");
		update.setAccessible(true);
		for (int i = 0; i < count; i++) {
			update.invoke(view);
			view.render(canvas);
		}
	}

	void tap(int x, int y) {
		MotionEvent down = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(),
				MotionEvent.ACTION_DOWN, x, y, 0);
		activity.onTouchEvent(down);
	}

	/** Taps the middle of a board cell and lets the tap resolve. */
	void tapTile(int column, int row) throws Exception {
		tap(view.mBoardMargin + column * view.mTileWidth + view.mTileWidth / 2,
				view.mBoardY + row * view.mTileHeight + view.mTileHeight / 2);
		frames(12);
	}

	/** The bottom bar's buttons: left leaves, the middle undoes, the right opens the boosters. */
	void tapBottomBar(int x) throws Exception {
		tap(x, HEIGHT - HEIGHT / 10 / 4);
		frames(2);
	}

	/** Dismisses the level's intro dialog, as the first tap does. */
	void startPlaying() throws Exception {
		frames(2);
		if (view.mDialogIntro.isActive()) {
			tap(WIDTH / 2, HEIGHT / 2);
		}
		frames(2);
	}

	int tile(int column, int row) {
		return view.mBoard.getBoardArray()[column][row];
	}
}
