/*
 * Runs the level editor screen. On each resume it hides the drawing view and starts a background
 * task: it fetches a fresh level when the shared editor id is 0, or a stored custom level by id
 * otherwise. Each task posts a runnable through the handler to the main thread, which installs the
 * loaded board in the DrawView, shows it and fills the name field, or shows a toast and closes.
 * Tool buttons switch the DrawView's mode. Save hands the typed name to a background save whose
 * runnable opens MainActivity with the edited board. The Singleton carries the level id and level
 * manager between these steps.
 */
package com.cylafen.tilecollapse;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

// Canvas activity, you can freely draw on the screen.
public class LevelEditorActivity extends Activity implements View.OnClickListener, View.OnTouchListener {
	/**
	 * Held so the Runnables and catch blocks can build toasts, since inside an anonymous Runnable
	 * `this` is not the activity.
	 */
	private Context mContext;
	private DrawView mEditorView;
	private ImageView mBtnHelp, mBtnDraw, mBtnErase, mBtnFill, mBtnSave;
	private EditText edtName;
	private TextView txtLoading;

	/**
	 * Set only by a load runnable once the level manager reports a loaded board; onClick refuses
	 * to save until then.
	 */
	private boolean mLoaded;

	/**
	 * Created while the activity is constructed on the main thread, so runnables posted from
	 * doInBackground run on the main thread, where views may be changed.
	 */
	protected Handler handler = new Handler() { };

	/**
	 * 0 means request a new level; any other value is the id of a custom level to reload, copied
	 * from the Singleton in onCreate and onResume.
	 */
	int mLevelId = 0;

	// LOAD NEW LEVEL to edit from server
	final Runnable afterLoadNewLevelFromServerTask = new Runnable() {
		@Override
		public void run() {
			Singleton single = Singleton.getInstance();

			// Both outcomes of the load post this runnable, so it checks isLoaded itself to choose
			// between showing the board and closing the screen.
			if (single.getLevelManager().isLoaded()) {
				mLoaded = true;

				single.getLevelManager().initBoardFromArray();

				// Storing the id the new level received makes the next onResume take the
				// custom-level branch and reload this level instead of requesting another new one.
				single.currentEditorLevelId = single.getLevelManager().mLevelId;

				// The view has stayed hidden behind the loading text since onResume until this
				// point.
				mEditorView.setBoard(single.getLevelManager().getLevelBoard());
				mEditorView.setVisibility(View.VISIBLE);
				txtLoading.setVisibility(View.GONE);
				mEditorView.invalidate();

				edtName.setText(single.getLevelManager().getLevelBoard().getLevelName());
			} else {
				Toast.makeText(mContext, "Level could not be loaded.", Toast.LENGTH_SHORT).show();
				finish();
			}
		}
	};

	// LOAD CUSTOM LEVEL FROM SERVER TASK
	final Runnable afterLoadCustomLevelFromServerTask = new Runnable() {
		@Override
		public void run() {
			Singleton single = Singleton.getInstance();

			// Same as the new-level path, except the editor id is left alone because onResume
			// already held a non-zero id.
			if (single.getLevelManager().isLoaded()) {
				mLoaded = true;

				single.getLevelManager().initBoardFromArray();

				mEditorView.setBoard(single.getLevelManager().getLevelBoard());
				mEditorView.setVisibility(View.VISIBLE);
				txtLoading.setVisibility(View.GONE);
				mEditorView.invalidate();

				edtName.setText(single.getLevelManager().getLevelBoard().getLevelName());
			} else {
				Toast.makeText(mContext, "Level could not be loaded.", Toast.LENGTH_SHORT).show();
				finish();
			}
		}
	};

	// Runs after the level has been saved to the server
	final Runnable afterSaveLevelToTask = new Runnable() {
		@Override
		public void run() {
			// Get singleton instance and level manager
			Singleton single = Singleton.getInstance();
			LevelManager lmanager = single.getLevelManager();
			// The board is taken from the DrawView, not the manager, so the user's edits reach
			// MainActivity, named with the text captured in onClick.
			Board board = mEditorView.getBoard();
			board.setLevelName(mName);
			lmanager.setLevelBoard(board);
			single.previousBoardWidth = 0;

			// Start MainActivity with the edited board
			Intent myIntent = new Intent( LevelEditorActivity.this, MainActivity.class);
			LevelEditorActivity.this.startActivity(myIntent);
		}
	};

	/**
	 * Copied from the name field on the main thread in onClick, then read by the background save
	 * and by afterSaveLevelToTask.
	 */
	private String mName;


	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = this;

		if (Build.VERSION.SDK_INT > 9)
		{
			// Permits every operation on the main thread, so StrictMode does not flag disk or
			// network access made there.
			final StrictMode.ThreadPolicy threadPolicy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
			StrictMode.setThreadPolicy(threadPolicy);
		}

		@SuppressWarnings("unused")
		Intent intent = getIntent();
		// Window features must be requested before setContentView; requesting them afterwards
		// throws.
		requestWindowFeature( Window.FEATURE_NO_TITLE );
		getWindow().setFlags( WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN );

		Singleton single = Singleton.getInstance();
		mLevelId = single.currentEditorLevelId;
		Typeface tf = single.getTypeface(2);

		// Set up the editor layout
		setContentView(R.layout.activity_leveleditor);

		mLoaded = false;
		mEditorView = (DrawView) this.findViewById(R.id.editorView);
		mEditorView.setOnTouchListener(this);
		// Hidden until a load runnable has a board to show.
		mEditorView.setVisibility(View.GONE);

		mBtnSave = (ImageView) findViewById(R.id.btnSave);
		mBtnSave.setOnClickListener(this);

		mBtnHelp = (ImageView) findViewById(R.id.btnHelp);
		mBtnHelp.setOnClickListener(this);

		mBtnErase = (ImageView) findViewById(R.id.btnErase);
		mBtnErase.setOnClickListener(this);

		mBtnDraw = (ImageView) findViewById(R.id.btnDraw);
		mBtnDraw.setOnClickListener(this);

		mBtnFill = (ImageView) findViewById(R.id.btnFill);
		mBtnFill.setOnClickListener(this);
		
		mBtnHelp = (ImageView) findViewById(R.id.btnHelp);
		mBtnHelp.setOnClickListener(this);

		txtLoading = (TextView) findViewById(R.id.txtLoading);
		txtLoading.setTypeface(single.getTypeface(2));

		edtName = (EditText) findViewById(R.id.edtName);
		edtName.setTypeface(tf);
		edtName.setOnTouchListener(this);
		edtName.setOnClickListener(this);
		
		single.currentEditorLevelId = mLevelId;
	}

	

	@Override
	public void onClick(View v) {
		try
		{
			if (v.getId() == R.id.btnSave) {
				// Copied here on the main thread because the save task runs in the background; no
				// save starts before a board has loaded.
				mName = edtName.getText().toString();

				// Save to server
				if (mLoaded)
					new saveLevelToServerTask().execute((Integer) null);

			}
			else if (v.getId() == R.id.btnErase) {
				// Mode 0: erase
				mEditorView.setMode(0);
				// Each tool branch gives its own icon the active drawable and the other two the
				// plain ones, so exactly one tool looks selected. getDrawable with a theme
				// argument needs API level 21.
				mBtnErase.setImageDrawable(getResources().getDrawable(R.drawable.iconerase_active, getApplicationContext().getTheme()));
				mBtnDraw.setImageDrawable(getResources().getDrawable(R.drawable.icondraw, getApplicationContext().getTheme()));
				mBtnFill.setImageDrawable(getResources().getDrawable(R.drawable.iconfill, getApplicationContext().getTheme()));
			}
			else if (v.getId() == R.id.btnDraw) {
				// Mode 1: draw
				mEditorView.setMode(1);
				mBtnErase.setImageDrawable(getResources().getDrawable(R.drawable.iconerase, getApplicationContext().getTheme()));
				mBtnDraw.setImageDrawable(getResources().getDrawable(R.drawable.icondraw_active, getApplicationContext().getTheme()));
				mBtnFill.setImageDrawable(getResources().getDrawable(R.drawable.iconfill, getApplicationContext().getTheme()));
			}
			else if (v.getId() == R.id.btnFill) {
				// Mode 2: fill
				mEditorView.setMode(2);
				mBtnErase.setImageDrawable(getResources().getDrawable(R.drawable.iconerase, getApplicationContext().getTheme()));
				mBtnDraw.setImageDrawable(getResources().getDrawable(R.drawable.icondraw, getApplicationContext().getTheme()));
				mBtnFill.setImageDrawable(getResources().getDrawable(R.drawable.iconfill_active, getApplicationContext().getTheme()));
			}
			else if (v.getId() == R.id.btnHelp) {
				new AlertDialog.Builder(this)
				.setTitle("Help")
				.setMessage("Welcome to the Level Studio.\n\nSelect a color at the bottom row of tiles and draw on the screen, then click 'Play Level'.\n\nYou can share your levels by sharing the Level ID. Any levels you have made, may be used as official levels in Collapse!")
		        .setCancelable(false).setPositiveButton("ok", null).show();
			}
			else if (v.getId() == R.id.edtName)
			{
				// Clears the placeholder name when the field is tapped; any other name is kept.
				if (edtName.getText().toString().equals("Untitled Level"))
					edtName.setText("");
			}
		} 
		catch (Exception e)
		{
			// An exception in any branch becomes a short toast instead of ending the activity.
			Toast.makeText(mContext, "Sorry, something went wrong.", Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public boolean onTouch(View v, MotionEvent ev) {
		// Editor touches go to the DrawView with coordinates truncated to whole pixels; returning
		// true consumes the event so later move and up events also arrive here, while other views
		// such as the name field get false and keep their default handling.
		if (v.getId() == R.id.editorView) {
			mEditorView.onTouch(ev, (int)ev.getX(), (int)ev.getY());
			return true;
		}

		return false;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Runs on every return to the screen, so the board is fetched again each time, after
		// coming back from MainActivity as well.
		mEditorView.setVisibility(View.GONE);
		txtLoading.setVisibility(View.VISIBLE);

		mLevelId = Singleton.getInstance().currentEditorLevelId;

		if (mLevelId == 0) {
			new loadNewLevelFromServerTask().execute((Integer) null);
		}
		else {
			// The custom-level task reads the id from the level manager, so it must be set before
			// the task starts.
			Singleton.getInstance().getLevelManager().mLevelId = mLevelId;
			new loadCustomLevelFromServerTask().execute((Integer) null);
		}

		// These run right after the task is started, not after it finishes.
		Singleton.getInstance().getLevelManager().setSolved(false);
		Singleton.getInstance().initBitmapManager(true);
	}

	class saveLevelToServerTask extends AsyncTask<Object, Void, Object>
	{
		@Override
		protected Object doInBackground(Object... args) {
			Singleton single = Singleton.getInstance();
			LevelManager levelmanager = single.getLevelManager();

			// Both outcomes post the same runnable, which opens MainActivity with the editor's
			// board either way.
			boolean result = levelmanager.saveLevelToServer(mName);

			if (result == true)
			{
				handler.post(afterSaveLevelToTask);
			}
			else
			{
				handler.post(afterSaveLevelToTask);
			}

			return null;
		}
	}


	class loadCustomLevelFromServerTask extends AsyncTask<Object, Void, Object>
	{
		@Override
		protected Object doInBackground(Object... args) {
			Singleton single = Singleton.getInstance();
			LevelManager levelmanager = single.getLevelManager();

			int level_id = levelmanager.mLevelId;
			// The id was put on the manager by onResume before this task started.
			boolean result = levelmanager.loadCustomLevelFromServer(level_id);
			
			if (result == true)
			{
				handler.post(afterLoadCustomLevelFromServerTask);
			}
			else
			{
				handler.post(afterLoadCustomLevelFromServerTask);
			}

			return null;
		}
	}

	class loadNewLevelFromServerTask extends AsyncTask<Object, Void, Object>
	{
		@Override
		protected Object doInBackground(Object... args) {
			Singleton single = Singleton.getInstance();
			LevelManager levelmanager = single.getLevelManager();

			boolean result = levelmanager.loadNewLevelFromServer();
			
			if (result == true)
			{
				handler.post(afterLoadNewLevelFromServerTask);
			}
			else
			{
				handler.post(afterLoadNewLevelFromServerTask);
			}

			return null;
		}
	}
}
