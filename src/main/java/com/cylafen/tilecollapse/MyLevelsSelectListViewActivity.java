/*
 * Shows the player's own levels fetched from a server in a list, and lets them open one in the
 * level editor, start a new level, or play any level by typing its id. Server calls run in
 * AsyncTasks off the UI thread and post Runnables through the handler. Those Runnables swap the
 * loading text for the list, open the game or the editor, or report an error. onCreate and
 * onRestart each start a refresh, and onResume puts the screen back into its loading state first.
 * Before the editor opens, the singleton's currentEditorLevelId is set: to the tapped level's id,
 * or to 0 for a new level.
 */
package com.cylafen.tilecollapse;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

public class MyLevelsSelectListViewActivity extends Activity implements View.OnClickListener {
	
	/**
	 * Holds this activity; it is used for toasts, resources and the list adapter, including from
	 * the anonymous Runnables and listeners.
	 */
	private Context mContext;
	RelativeLayout mLayLevels;
	TextView mTxtLoading;
	ObjectItem[] mDataLevels;
	ListView mLstLevels;									
	/**
	 * The id typed into the play dialog; it is set on the UI thread before
	 * loadCustomLevelFromServerTask starts and is read by that task in the background.
	 */
	int mEnterLevelId;	
	/**
	 * The id of the last tapped list entry, passed to the editor; it is 1 until a level is tapped.
	 */
	int mSelectedLevelId;
	Button mBtnNewLevel;
	Button mBtnPlayLevel;
	/**
	 * Set once the editor has been opened automatically for an empty list; it is never cleared, so
	 * later refreshes of the same instance don't reopen it.
	 */
	boolean mEditorOpened;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Android requires window features to be requested before setContentView, so this order
		// must stay.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.activity_levelselectlistviewtitle);
		mContext=this;
		mSelectedLevelId = 1;
				
		mTxtLoading = (TextView)findViewById(R.id.txtLoading);
		mLayLevels = (RelativeLayout)findViewById(R.id.layLevels);
		
		
		Singleton singleton = Singleton.getInstance();
		// The typeface at index 2 is shared by the loading text, both buttons and the title.
		Typeface typeface = singleton.getTypeface(2); 
		mTxtLoading.setTypeface(typeface);
		mTxtLoading.setText(R.string.loading);
		
		
		mLstLevels = (ListView)findViewById(R.id.lstLevels);
		mLstLevels.setVisibility(View.VISIBLE);
		
		mBtnNewLevel = (Button)findViewById(R.id.btnNewLevel);
		mBtnNewLevel.setTypeface(typeface);
		mBtnNewLevel.setOnClickListener(this);
		
		mBtnPlayLevel = (Button)findViewById(R.id.btnPlayLevel);
		mBtnPlayLevel.setTypeface(typeface);
		mBtnPlayLevel.setOnClickListener(this);
		
		
		// Typeface
		TextView txtTitle = (TextView)findViewById(R.id.txtTitle);
		txtTitle.setTypeface(singleton.getTypeface(2));

		
		// Header Layout
		RelativeLayout layHeader = (RelativeLayout)findViewById(R.id.layHeader);
		
		// The refresh starts before the connection check, so when offline the toast shows and the
		// activity finishes while the task has already been started.
		updateMyLevelsFromServerTask loadTask1 = new updateMyLevelsFromServerTask();								
		loadTask1.execute((Integer) null);
		
		
		if (!singleton.isConnected()) {
			
			Toast toast = Toast.makeText(mContext,mContext.getResources().getString(R.string.noconnectionmylevels),Toast.LENGTH_SHORT);
			toast.show();
		
			finish();
			
		}
	}
	
	@Override
    protected void onResume() {
        super.onResume();        
        mTxtLoading.setVisibility(View.VISIBLE);
		mLstLevels.setVisibility(View.GONE);
		mTxtLoading.setText(mContext.getResources().getString(R.string.loading));
		Singleton singleton = Singleton.getInstance();
		if (!singleton.getLevelManager().isInitialised())
			startActivity(new Intent(this,IntroActivity.class));
	}
	
	@Override
    protected void onRestart() {
        super.onRestart();        
        mTxtLoading.setVisibility(View.VISIBLE);
		mLstLevels.setVisibility(View.GONE);
		mTxtLoading.setText(mContext.getResources().getString(R.string.loading));
		// onResume follows and opens the intro when the level manager is not initialised.
		// On return from another screen the list is fetched again, so edits made in the editor
		// show up.
		updateMyLevelsFromServerTask loadTask1 = new updateMyLevelsFromServerTask();								
		loadTask1.execute((Integer) null);
	}	

			
    /**
     * Created on the UI thread, so it is bound to the main looper; Runnables posted from
     * doInBackground therefore run where views may be touched.
     */
    protected Handler 						handler = new Handler() {
	      
	}; 		// Posts background task results to the UI thread
	
	/**
	 * Runs on the UI thread after a successful refresh. With zero custom levels it opens the editor
	 * directly, once; coming back without a level then shows the empty list.
	 */
	final Runnable afterUpdateMyLevelsFromServer = new Runnable() {
		public void run() {
			
			
			// Rebuilds the adapter from the level manager's current custom levels before the list
			// is shown.
			updateMyLevelsListviewTask();
			mTxtLoading.setVisibility(View.GONE);
			mLstLevels.setVisibility(View.VISIBLE);
			mLayLevels.setVisibility(View.VISIBLE);
			
			Singleton singleton = Singleton.getInstance();
			if (singleton.getLevelManager().getNrCustomLevels() == 0 && !mEditorOpened)
			{
				// The flag is set before startActivity, so a refresh triggered by returning from
				// the editor sees it and shows the empty list instead.
				mEditorOpened = true;
				mTxtLoading.setVisibility(View.VISIBLE);
				mLstLevels.setVisibility(View.GONE);
				mTxtLoading.setText(R.string.creatingnewlevel);
				mTxtLoading.setVisibility(View.VISIBLE);
				mLstLevels.setVisibility(View.GONE);
				// Start Level Editor Screen
				Intent intent = new Intent(MyLevelsSelectListViewActivity.this, LevelEditorActivity.class);								
						
				startActivity(intent);
			
			}
			
		}
	};

	/**
	 * Runs on the UI thread after every load attempt. Success is judged only by the level
	 * manager's isLoaded state. On success the board is built from the loaded data before the game
	 * screen starts; on failure the list is shown again with a toast.
	 */
	final Runnable afterLoadCustomLevelFromServerTask = new Runnable() {
		public void run() {						
			// Start Play
			Singleton singleton = Singleton.getInstance();
			if (singleton.getLevelManager().isLoaded()) {
				singleton.getLevelManager().initBoardFromArray();
				Intent intent = new Intent(MyLevelsSelectListViewActivity.this, MainActivity.class);
				startActivity(intent);
			} else {
				Toast toast = Toast.makeText(mContext,"Level could not be loaded.",Toast.LENGTH_SHORT);
				toast.show();
				mTxtLoading.setVisibility(View.GONE);
				mLstLevels.setVisibility(View.VISIBLE);
			}
			
		}
	};
	
	@Override
    public void onDestroy() {
        super.onDestroy();
    }
	
	/**
	 * Raw AsyncTask whose parameters are ignored; it is executed with a single null argument. Its
	 * only output is the Runnable it posts.
	 */
	class updateMyLevelsFromServerTask extends AsyncTask {

		@Override
		protected Object doInBackground(Object... params) {

			Singleton singleton = Singleton.getInstance();
			
			// Runs off the UI thread, so list and view updates are posted through the handler; on
			// failure the loading text turns into the error.
			if (singleton.getLevelManager().updateMyLevelsFromServer()) {
				handler.post(afterUpdateMyLevelsFromServer);
			} else {
				Log.v("", "Error");
				handler.post(new Runnable() { public void run() { mTxtLoading.setText(R.string.connectionerror); } });
			}
			return null;
		}
	}
	
	
	/**
	 * Loads the level whose id is in mEnterLevelId, then posts afterLoadCustomLevelFromServerTask
	 * whether or not the load succeeded.
	 */
	class loadCustomLevelFromServerTask extends AsyncTask {

		@Override
		protected Object doInBackground(Object... params) {

			Singleton singleton = Singleton.getInstance();
			int levelid = singleton.getLevelManager().mLevelId;
			boolean ret = singleton.getLevelManager().loadCustomLevelFromServer(mEnterLevelId);
			
			handler.post(afterLoadCustomLevelFromServerTask); 
			return null;
		}
	}

	/**
	 * Runs on the UI thread despite its name. When the level manager returns null, the previous
	 * adapter and click listener stay in place.
	 */
	protected void updateMyLevelsListviewTask() {
		
		
		Singleton singleton = Singleton.getInstance();
		ObjectItem[] levels = singleton.getLevelManager().getCustomLevels();
					
		if (levels != null) {
						
			// Create Adapter
			LevelSelectAdapter adapter = new LevelSelectAdapter(mContext,
					R.layout.list_v_level, levels);
			
			mLstLevels.setAdapter(adapter);

			// The listener fetches the levels again at click time instead of keeping the array
			// used for the adapter, so position indexes whatever array the level manager holds
			// when the tap happens.
			mLstLevels.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, final View view,
						int position, long id) {
					
					Singleton singleton = Singleton.getInstance();
					ObjectItem[] levels = singleton.getLevelManager().getCustomLevels();


					
					// A null slot is ignored and the list stays visible.
					if (levels[position] != null) {
						mTxtLoading.setVisibility(View.VISIBLE);
						mLstLevels.setVisibility(View.GONE);
						ObjectItem level = levels[position];
						mSelectedLevelId = level.id;
					
						
						
						// Start Level Editor Screen
						Intent intent = new Intent(MyLevelsSelectListViewActivity.this, LevelEditorActivity.class);								
						
						// The chosen id reaches the editor in two ways: as the "levelid" extra and
						// through the singleton's currentEditorLevelId.
						Bundle b = new Bundle();
					    b.putInt("levelid", mSelectedLevelId);
					    intent.putExtras(b);
					    Singleton.getInstance().currentEditorLevelId = mSelectedLevelId;
						startActivity(intent);
					}
					
				}
			});
		}
	}
		
	
	
	
	@Override
	public void onClick(View arg0) {
		
		// For a new level, currentEditorLevelId is set to 0; a list tap sets it to the chosen
		// level's id instead.
		if (arg0.getId() == R.id.btnNewLevel)
		{
			mTxtLoading.setText(R.string.creatingnewlevel);
			mTxtLoading.setVisibility(View.VISIBLE);
			mLstLevels.setVisibility(View.GONE);
			Singleton.getInstance().currentEditorLevelId = 0;
			startActivity(new Intent(this,LevelEditorActivity.class));
		}
		else if (arg0.getId() == R.id.btnPlayLevel)
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("Enter Level ID");
			final EditText input = new EditText(this);
			// The phone-style keypad still allows characters such as "+" or "#", so the text may
			// not parse.
			input.setInputType(InputType.TYPE_CLASS_PHONE);
			builder.setView(input).setMessage("Received a Level ID? Enter it here to play the level.");


			builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface dialog, int whichButton) {
				  try {
					    mTxtLoading.setVisibility(View.VISIBLE);
						mLstLevels.setVisibility(View.GONE);
						// parseInt throws on empty text, on non-digits such as "12#", and on
						// values above 2147483647. The catch then restores the list and shows a
						// toast without starting the task.
						mEnterLevelId = Integer.parseInt(input.getText().toString());
						loadCustomLevelFromServerTask loadTask1 = new loadCustomLevelFromServerTask();							
						loadTask1.execute((Integer) null);
					  
					} catch (Exception e) {
						Toast toast = Toast.makeText(mContext,"Level could not be loaded.",Toast.LENGTH_SHORT);
						toast.show();
						mTxtLoading.setVisibility(View.GONE);
						mLstLevels.setVisibility(View.VISIBLE);
					}
				}

			});

			builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface dialog, int whichButton) {
				  // Cancelling only closes the dialog; the loading text and the list are left as
				  // they were.
				  dialog.cancel();
				}

			});

			builder.show();
			
		}
		
	}

}
