/*
 * Keeps the game's level and pack catalogue. It fetches the catalogue as JSON from the level
 * server and mirrors it into SharedPreferences under index-suffixed keys such as lvlId0, lvlPar0
 * or packLocked0, so the same list can be rebuilt without the network. The update methods fill
 * mLevels and mPacks and set mInitialised. A load method then fills the tile grid and mObjectItem,
 * and initBoardFromArray turns both into a Board. setContext has to run first, because the
 * preference reads and writes go through mSettings and mEditor. After a level ends,
 * updateStatsToServer writes stars, scores and unlocks back to those keys, and the pack and game
 * completion checks read them again.
 */
package com.cylafen.tilecollapse;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds one current level (grid, size, par and metadata) alongside arrays of all stored levels,
 * custom levels and packs; no method is synchronized, and they share these mutable fields.
 */
public class LevelManager {

	/**
	 * Set either by initBoardFromArray or directly through setLevelBoard; saveLevelToServer and
	 * getBackgroundString read from it.
	 */
	private Board mBoard;
	private Context mContext;
	
	/**
	 * Both stay null until setContext. The readers guarded by mSettings != null then return
	 * all-null arrays, while the unguarded lookups throw.
	 */
	private SharedPreferences mSettings;
	private SharedPreferences.Editor mEditor;	
		
	/**
	 * Tile values of the loaded level, indexed [x][y], filled by the load methods from tiledata.
	 */
	private int[][] mLevelArray;
	/**
	 * Copies of the loaded level's size, par and best solution; saveLevelToServer still uses the
	 * width and height to walk mBoard.
	 */
	private int mLevelWidth, mLevelHeight, mPar, mBestSolution;
	
	public boolean mFastround;
	
	/**
	 * Refreshed whenever levels are read or parsed; it bounds every index-based lookup such as
	 * getIndexFromLevelId and getNextLevelNumberInPack.
	 */
	private int mNrLevels = 0;
	private int mNrCustomLevels = 0;
	private int mNrPacks = 0;
	
	/**
	 * Fixed capacities: a list longer than 512 levels or 64 packs overruns the array, and that
	 * parse ends in its catch block.
	 */
	private ObjectItem[] mLevels = new ObjectItem[512];
	private ObjectItem[] mCustomLevels = new ObjectItem[512];
	private Pack[] mPacks = new Pack[64];
	
	private boolean mInitialised = false;
	private boolean mSolved = false;
	private boolean mLoaded = false;
	
	/**
	 * Results of the last finished level; this class only stores them and hands them back through
	 * the getters below.
	 */
	private int mLastCompletedLevelScore;
	private int mLastCompletedLevelNrTaps;
	private int mLastCompletedLevelPar;
	
	private int mLastCompletedLevelAddedXp;
	
	/**
	 * Id of the level last parsed by getLevelObjectItemFromJSON or
	 * getCustomLevelObjectItemFromJSON, set before the rest of the parse can fail.
	 */
	public int mLevelId = 0;
	
	/**
	 * Level number most recently unlocked by updateStatsToServer, -1 before any unlock; the
	 * preference readers compare it with levelnr to set newSolved.
	 */
	public int mNewLevelNr = -1;
	
	/**
	 * Optional strings from the getlevels response; they keep their previous values when the
	 * response lacks them.
	 */
	public String mRequest = "";
	public String mExtra = "";
	
	/**
	 * Metadata of the level that is currently loaded; it stays null until a load succeeds or
	 * initArcadeLevel runs.
	 */
	private ObjectItem mObjectItem = null;
	
	/**
	 * Leaves the preferences unset; setContext must follow before any level data is read or
	 * written.
	 */
	public LevelManager() {
		mInitialised = false;
		mObjectItem = null;
	}

	/**
	 * Opens the preferences file in mode 0 (MODE_PRIVATE) and creates the one editor that the put
	 * calls across the class share; calling it again replaces both.
	 */
	public void setContext(Context context) {
		mContext = context;
		mSettings = mContext.getSharedPreferences("jewelcollapsefile", 0);
		mEditor = mSettings.edit();
	}
	
	/**
	 * Needs a successful load first: it reads mLevelWidth, mLevelHeight and mLevelArray, then
	 * copies metadata from mObjectItem, which must not be null.
	 */
	public void initBoardFromArray() {
		
		mBoard = new Board(mLevelWidth, mLevelHeight);
		
		// The outer loop runs over columns and the inner one over rows, matching the [x][y] layout
		// that the loaders write.
		for (int j = 0; j < mLevelWidth; j++) {
			for (int k = 0; k < mLevelHeight; k++) {
				int color = mLevelArray[j][k];				
				Tile tile = new Tile(color);
				mBoard.addTile(j, k, tile);
			}
		}
		
		mBoard.setPar(mPar);
		mBoard.setBestSolution(mBestSolution);
		mBoard.setThreeStarScore(mObjectItem.threestarscore);
		mBoard.setType(mObjectItem.type);
		mBoard.setLevelName(mObjectItem.name);
		mBoard.setTheme(mObjectItem.theme);
		mBoard.setBackground(mObjectItem.background);
		mBoard.setLevelNr(mObjectItem.levelnr);
		mBoard.setLevelId(mObjectItem.id);
		mBoard.mPackId = mObjectItem.packid;
		mBoard.setLoadMessage(mObjectItem.loadmessage);
		// An empty or null hint leaves the board's message as it was.
		if (mObjectItem.hint != null && !mObjectItem.hint.equals("")) mBoard.setMessage(mObjectItem.hint);

	}
	
	public void setLevelBoard(Board board) {
		mBoard = board;
	}
	
	public Board getLevelBoard() {
		return mBoard;
	}
	
	public ObjectItem getObjectItem() {
		return mObjectItem;
	}
	
	public void setLastCompletedLevelScore(int score) {
		mLastCompletedLevelScore = score;
	}
	
	public int getLastCompletedLevelScore() {
		return mLastCompletedLevelScore;
	}
	
	public void setLastCompletedLevelNrTaps(int nrtaps) {
		mLastCompletedLevelNrTaps = nrtaps;
	}
	
	public int getLastCompletedLevelNrTaps() {
		return mLastCompletedLevelNrTaps;
	}
	
	public void setLastCompletedLevelPar(int par) {
		mLastCompletedLevelPar = par;
	}
	
	public int getLastCompletedLevelPar() {
		return mLastCompletedLevelPar;
	}
	
	public void setLastCompletedLevelAddedXp(int addedXp) {
		mLastCompletedLevelAddedXp = addedXp;
	}
	
	public int getLastCompletedLevelAddedXp() {
		return mLastCompletedLevelAddedXp;
	}
	
	/**
	 * Returns the live 512-slot array, whose slots past the parsed count are null, so callers have
	 * to skip nulls.
	 */
	public ObjectItem[] getLevels() {
		return mLevels;
	}
	
	public ObjectItem[] getCustomLevels() {
		return mCustomLevels;
	}
	
	/**
	 * Picks the source of the level list. When the server is flagged offline, it rebuilds from
	 * preferences. Otherwise it fetches JSON and parses levels and packs, which also rewrites
	 * preferences, and falls back to the stored copy for whichever array failed. Both paths return
	 * true.
	 */
	protected Boolean updateLevelsFromServer() {
		
		if (Singleton.getInstance().serverOffline) {
			
			Singleton.getInstance().logToServer("updateLevelsFromServer serverOffline");
			
			// The argument 3 limits reading to the first three locked levels. With two unlocked
			// levels followed by five locked ones, slots 0 to 4 are filled and later slots stay
			// null.
			mLevels = getLevelsArrayFromSettings(3);
			mPacks = getPacksArrayFromSettings();
			
			mInitialised = true;
			
			return true;
			
		} else {
			
			JSONObject JSONObject = getLevelsJSON();
			Log.v("A", "getLevelsJSON completed");
			
			if (JSONObject != null) {
				
					
				mLevels = getLevelsArrayFromJSON(JSONObject);
				mPacks = getPacksArrayFromJSON(JSONObject);
				
				// A missing request or extra key throws here, is logged, and leaves the already
				// parsed levels and packs in place; request can still be updated when only extra
				// is missing.
				try
				{
					mRequest = JSONObject.getString("request");
					mExtra = JSONObject.getString("extra");
				}
				catch (Exception e)
				{
					Singleton.getInstance().logToServer("CRASH updateLevelsFromServer 135 " + e.toString() );
				}
				
			} else {			
			
				mLevels = getLevelsArrayFromSettings(3);
				
				mPacks = getPacksArrayFromSettings();
				
			}
			
			// The parsers return null on any exception, so each array falls back to preferences on
			// its own.
			if (mLevels == null)
				mLevels = getLevelsArrayFromSettings(3);
			
			if (mPacks == null)
				mPacks = getPacksArrayFromSettings();
			
			mInitialised = true;
			
		}

		return true;
	}
	
	/**
	 * Same preference rebuild as the offline branch above, with the same cap of three locked
	 * levels.
	 */
	protected Boolean updateLevelsOffline() {
		
		Singleton.getInstance().logToServer("updateLevelsOffline");
		
		mLevels = getLevelsArrayFromSettings(3);
		mPacks = getPacksArrayFromSettings();
		
		mInitialised = true;
		
		return true;
		
	}
	
	/**
	 * Requests the list with the URL-encoded values of getUsername, getMac and getUniqueId plus
	 * the raw version. A null answer triggers one request to a backup address. Exceptions are
	 * logged and give null, which makes the caller use stored data.
	 */
	protected JSONObject getLevelsJSON() {
				
		try {
			
			JSONParser jParser = new JSONParser();
			
			Singleton v = Singleton.getInstance();
			
			JSONObject jsonobject = jParser.getJSONFromUrl(
					"https://api.example/newtilepushapi.php?action=getlevels&username=" + URLEncoder.encode(v.getUsername())
					+ "&m=" + URLEncoder.encode(v.getMac())
					+ "&deviceid=" + URLEncoder.encode(v.getUniqueId())
					+ "&version=" + v.getVersion()
					);
			
			if (jsonobject == null)
			{
				Singleton.getInstance().logToServer("getLevelsJSON USED BACKUPLEVELS");
				jsonobject = jParser.getJSONFromUrl("https://backup.example/tplevels.php");
			}			
			
			return jsonobject;
			
		} catch (Exception e) {
			Singleton.getInstance().logToServer("CRASH getLevelsJSON 156 " + e.toString());
		}		
		
		return null;
	}
	
	/**
	 * Rebuilds entries at the same index i they were saved under, using defaults for missing keys;
	 * a missing lvlLocked counts as locked. Tile data is not read here, only in
	 * getLevelObjectItem. It also resets mNrLevels from nrlevels.
	 */
	protected ObjectItem[] getLevelsArrayFromSettings(int lockedLevelsReturned) {
		
		ObjectItem[] levels = new ObjectItem[512];
		
		if (mSettings != null) {
			
			mNrLevels = mSettings.getInt("nrlevels",0);
			
			try {
			
				int countLocked = 0;
				for (int i=0; i < mNrLevels; i++) {
					// countLocked only grows when a level is locked, so unlocked levels never use
					// up the limit given by lockedLevelsReturned.
					if (countLocked < lockedLevelsReturned) {
						
						levels[i] = new ObjectItem();
						levels[i].id = mSettings.getInt("lvlId"+i, 0);
						levels[i].name = mSettings.getString("lvlName"+i, "Level");
						levels[i].picture = mSettings.getString("lvlPicture"+i, "");
						levels[i].type = mSettings.getString("lvlType"+i, "level");
						levels[i].details = mSettings.getString("lvlDetails"+i, "");
						levels[i].levelnr = mSettings.getInt("lvlLevelnr"+i, 0);
						levels[i].packid = mSettings.getInt("lvlPackid"+i, 0);
						levels[i].width = mSettings.getInt("lvlWidth"+i, 0);
						levels[i].height = mSettings.getInt("lvlHeight"+i, 0);	
						levels[i].par = mSettings.getInt("lvlPar"+i, 0);
						levels[i].fastround = mSettings.getBoolean("lvlFastround"+i, false);
						levels[i].bestsolution = mSettings.getInt("lvlBestsolution"+i, 0);
						levels[i].threestarscore = mSettings.getInt("lvlThreestarscore"+i, 0);
						levels[i].highscorename = mSettings.getString("lvlHighscorename"+i, "Unknown");
						levels[i].difficulty = mSettings.getString("lvlDifficulty"+i, "Unknown");
						levels[i].theme = mSettings.getString("lvlTheme"+i, "#ffffff,#95ebff,#ffffff,#ff80d486,#ff5160,#444444,bcf2ff");
						levels[i].background = mSettings.getString("lvlBackground"+i, "");
						levels[i].loadmessage = mSettings.getString("lvlLoadmessage"+i, "");
						levels[i].status = mSettings.getInt("lvlStatus"+i, 0);
						levels[i].hint = mSettings.getString("lvlHint"+i, "Unknown");
						levels[i].hintnrplays = mSettings.getInt("lvlHintnrplays"+i, 0);
						levels[i].highscore = mSettings.getInt("lvlHighscore"+i, 0);
						levels[i].locked = mSettings.getBoolean("lvlLocked"+i, true);
						levels[i].ad = mSettings.getBoolean("lvlAd"+i, false);
						
						if (levels[i].locked)
							countLocked++;
					}
				}
				
				// Flags an entry when its levelnr equals mNewLevelNr and the next slot is still
				// locked. For example, with mNewLevelNr 5, the entry with levelnr 5 is flagged
				// only if the following entry is locked. The last entry, and any entry next to a
				// null slot, is skipped.
				for (int i=0; i < mNrLevels; i++) {
					
						if ( i<mNrLevels-1 && levels[i] != null && levels[i+1] != null)
							levels[i].newSolved = (levels[i].levelnr==mNewLevelNr && levels[i+1].locked);
						
				}	
				// A locked second entry flags the first as newSolved whatever mNewLevelNr holds;
				// with fewer than two entries nothing is flagged.
				if (levels[1] != null)
				{
					if (levels[1].locked)
						levels[0].newSolved = true;
				}

			} catch (Exception e) {
				Singleton.getInstance().logToServer("CRASH getLevelsArrayFromSettings 198" + e.toString());

				return null;
			}
			
		}
		
		return levels;
		
	}
	
/**
 * Collects, in stored order, the levels whose lvlPackid matches into slots starting at 0. Slot
 * numbers here therefore differ from preference indexes: a pack stored at indexes 7 to 9 fills
 * slots 0 to 2.
 */
protected ObjectItem[] getLevelsArrayInPackFromSettings(int packid) {
		
		ObjectItem[] levels = new ObjectItem[512];
		
		if (mSettings != null) {
			
			mNrLevels = mSettings.getInt("nrlevels",0);
			
			try {
			
				int countInserted = 0;
				for (int i=0; i < mNrLevels; i++) {						
						if (mSettings.getInt("lvlPackid"+i, 0) == packid) {
							
							levels[countInserted] = new ObjectItem();
							levels[countInserted].id = mSettings.getInt("lvlId"+i, 0);
							levels[countInserted].name = mSettings.getString("lvlName"+i, "Level");
							levels[countInserted].picture = mSettings.getString("lvlPicture"+i, "");
							levels[countInserted].type = mSettings.getString("lvlType"+i, "level");
							levels[countInserted].details = mSettings.getString("lvlDetails"+i, "");
							levels[countInserted].levelnr = mSettings.getInt("lvlLevelnr"+i, 0);
							levels[countInserted].packid = mSettings.getInt("lvlPackid"+i, 0);
							levels[countInserted].width = mSettings.getInt("lvlWidth"+i, 0);
							levels[countInserted].height = mSettings.getInt("lvlHeight"+i, 0);	
							levels[countInserted].par = mSettings.getInt("lvlPar"+i, 0);
							levels[countInserted].fastround = mSettings.getBoolean("lvlFastround"+i, false);
							levels[countInserted].bestsolution = mSettings.getInt("lvlBestsolution"+i, 0);
							levels[countInserted].threestarscore = mSettings.getInt("lvlThreestarscore"+i, 0);
							levels[countInserted].highscorename = mSettings.getString("lvlHighscorename"+i, "Unknown");
							levels[countInserted].difficulty = mSettings.getString("lvlDifficulty"+i, "Unknown");
							levels[countInserted].theme = mSettings.getString("lvlTheme"+i, "#ffffff,#95ebff,#ffffff,#ff80d486,#ff5160,#444444,bcf2ff");
							levels[countInserted].background = mSettings.getString("lvlBackground"+i, "");
							levels[countInserted].loadmessage = mSettings.getString("lvlLoadmessage"+i, "");
							levels[countInserted].status = mSettings.getInt("lvlStatus"+i, 0);
							levels[countInserted].hint = mSettings.getString("lvlHint"+i, "Unknown");
							levels[countInserted].hintnrplays = mSettings.getInt("lvlHintnrplays"+i, 0);
							levels[countInserted].highscore = mSettings.getInt("lvlHighscore"+i, 0);
							levels[countInserted].locked = mSettings.getBoolean("lvlLocked"+i, true);
							// The first level of the pack is always playable, and that unlock is
							// also queued in preferences under its real index i.
							if (countInserted==0)
							{
								levels[countInserted].locked = false;
								mEditor.putBoolean("lvlLocked"+i, false);
							}
							levels[countInserted].ad = mSettings.getBoolean("lvlAd"+i, false);
							
							countInserted++;
						}					
						
						// Runs once for every stored level, matched or not, and persists the
						// forced unlock written just above.
						mEditor.commit();
					
				}
				
				// Same newSolved rule as in getLevelsArrayFromSettings, applied to the compacted
				// slots of this pack.
				for (int i=0; i < mNrLevels; i++) {
					
						if ( i<mNrLevels-1 && levels[i] != null && levels[i+1] != null)
							levels[i].newSolved = (levels[i].levelnr==mNewLevelNr && levels[i+1].locked);
						
				}
				if (levels[1] != null)
				{
					if (levels[1].locked)
						levels[0].newSolved = true;
				}

			} catch (Exception e) {
				Singleton.getInstance().logToServer("CRASH getLevelsArrayFromSettings 198" + e.toString());

				return null;
			}
			
		}
		
		return levels;
		
	}
	
	/**
	 * Rebuilds packs 0 to nrpacks-1 from the packId, packName and related keys; a missing
	 * packLocked reads as locked, and a missing name reads as Level Pack.
	 */
	protected Pack[] getPacksArrayFromSettings() {
		
		Pack[] packs = new Pack[64];
		
		if (mSettings != null) {
			
			mNrPacks = mSettings.getInt("nrpacks",0);
			
			try {
			
				for (int i=0; i<mNrPacks;i++) {
					
						packs[i] = new Pack();
						packs[i].id = mSettings.getInt("packId"+i, 0);
						packs[i].name = mSettings.getString("packName"+i, "Level Pack");
						packs[i].message = mSettings.getString("packMessage"+i, "");
						packs[i].description = mSettings.getString("packDescription"+i, "");
						packs[i].picture = mSettings.getString("packPicture"+i, "");
						packs[i].locked = mSettings.getBoolean("packLocked"+i, true);
				}
			
			} catch (Exception e) {
				Singleton.getInstance().logToServer("CRASH getPacksArrayFromSettings 198" + e.toString());

				return null;
			}
			
		}
		
		return packs;
		
	}
	
	/**
	 * Parses the levels array and writes every field to preferences under the same index, so a
	 * later offline read sees this list. Numbers arrive as strings and go through
	 * Integer.parseInt; a missing or malformed field throws, which is logged and gives null.
	 */
	protected ObjectItem[] getLevelsArrayFromJSON(JSONObject JSONObject) {
	

		
long t0 = System.currentTimeMillis();     // start time
		
	
		//levels with a level nr up to this one are unlocked
		int lastLevelNr = Singleton.getInstance().mLastLevelNr;
		
		ObjectItem[] levels = new ObjectItem[512];
		
		try {
		
			
			
			JSONArray levelsObject = JSONObject.getJSONArray("levels");
			
			// Reset so the count matches the entries parsed; it is saved as nrlevels only once the
			// whole loop succeeds.
			mNrLevels = 0;
			for (int i=0; i<levelsObject.length();i++) {								
				
					levels[i] = new ObjectItem();
					JSONObject level = levelsObject.getJSONObject(i);
			
					levels[i].id = Integer.parseInt(level.getString("id"));
					mEditor.putInt("lvlId"+i,levels[i].id);
					levels[i].name = level.getString("name").toUpperCase();
					mEditor.putString("lvlName"+i,levels[i].name);
					
					levels[i].tiledata = level.getString("tiledata");
					mEditor.putString("lvlTiledata"+i,levels[i].tiledata);
					levels[i].picture = level.getString("picture");
					mEditor.putString("lvlPicture"+i,levels[i].picture);
					levels[i].details = level.getString("details");
					mEditor.putString("lvlDetails"+i,levels[i].details);
					levels[i].levelnr = Integer.parseInt(level.getString("levelnr"));
					mEditor.putInt("lvlLevelnr"+i,levels[i].levelnr);
					levels[i].packid = Integer.parseInt(level.getString("packid"));
					mEditor.putInt("lvlPackid"+i,levels[i].packid);
					levels[i].width = Integer.parseInt(level.getString("width"));
					mEditor.putInt("lvlWidth"+i,levels[i].width);
					levels[i].height = Integer.parseInt(level.getString("height"));
					mEditor.putInt("lvlHeight"+i,levels[i].height);
					levels[i].par = Integer.parseInt(level.getString("par"));
					mEditor.putInt("lvlPar"+i,levels[i].par);
					levels[i].bestsolution = Integer.parseInt(level.getString("bestsolution"));		
					mEditor.putInt("lvlBestsolution"+i,levels[i].bestsolution);
					levels[i].threestarscore = Integer.parseInt(level.getString("threestarscore"));	
					mEditor.putInt("lvlThreestarscore"+i,levels[i].threestarscore);
					
					levels[i].difficulty = level.getString("difficulty");
					mEditor.putString("lvlDifficulty"+i,levels[i].difficulty);
					levels[i].theme = level.getString("theme");
					mEditor.putString("lvlTheme"+i,levels[i].theme);
					levels[i].background = level.getString("background");
					mEditor.putString("lvlBackground"+i,levels[i].background);
					levels[i].loadmessage = level.getString("loadmessage");
					mEditor.putString("lvlLoadmessage"+i,levels[i].loadmessage);
					
					levels[i].hint = level.getString("hint");
					mEditor.putString("lvlHint"+i,levels[i].hint);
			
					// Starts from the stored lock, which is locked when unknown, so unlocks earned
					// on this device survive a refresh; nothing here can lock a level again.
					// Example: stored false, levelnr 12, lastLevelNr 8 stays unlocked.
					boolean prefvalue = mSettings.getBoolean("lvlLocked"+i, true);						
					
					if (levels[i].levelnr <= lastLevelNr)//if level nr smaller than lastlevelnr, set to unlocked
						prefvalue = false;
						
					
					// The lock is committed at once for each level, while the other puts wait for
					// the commit after the loop.
					mEditor.putBoolean("lvlLocked"+i,prefvalue).commit();
					
					levels[i].locked = prefvalue;
					
					// Only the exact string true sets ad, and only the exact string 1 sets
					// fastround; any other value, including True, gives false.
					String adValue = level.getString("ad");
					levels[i].ad = false;
					if (adValue.equals("true")){
						levels[i].ad = true;						
					}					
					mEditor.putBoolean("lvlAd"+i,levels[i].ad);
					
					String fastroundValue = level.getString("fastround");
					levels[i].fastround = false;
					if (fastroundValue.equals("1")) {
						levels[i].fastround = true;					
					}
					mEditor.putBoolean("lvlFastround"+i,levels[i].fastround);
					
					levels[i].hintnrplays = Integer.parseInt(level.getString("hintnrplays"));
					mEditor.putInt("lvlHintnrplays"+i,levels[i].hintnrplays);
					
					mNrLevels++;
			}
			mEditor.commit();
		
		} catch (Exception e) {
			Singleton.getInstance().logToServer("CRASH getLevelsArrayFromJSON 284 " + e.toString());

			return null;
		}
		
// Reached only when every level parsed, so a failed parse leaves the old nrlevels in place.
mEditor.putInt("nrlevels",mNrLevels).commit();

// Time spent parsing and queuing preference writes, reported through logToServer.
long t1 = System.currentTimeMillis();     // end time
  long t = t1 - t0;                         // delta 
  Singleton.getInstance().logToServer("Parsing levels took "+ t +  " ms");

		
		return levels;
		
	}
	
	/**
	 * Same pattern as the level parser: each pack is stored under index i, and the count is saved
	 * as nrpacks only after the whole array parsed.
	 */
	protected Pack[] getPacksArrayFromJSON(JSONObject JSONObject) {
		
		Pack[] packs = new Pack[64];
		
		try {
			
			JSONArray packsObject = JSONObject.getJSONArray("packs");
			
			mNrPacks = 0;
			for (int i=0; i<packsObject.length();i++) {
					
					packs[i] = new Pack();
					JSONObject pack = packsObject.getJSONObject(i);
					packs[i].id = Integer.parseInt(pack.getString("id"));
					mEditor.putInt("packId"+i,packs[i].id);
					packs[i].name = pack.getString("name").toUpperCase();
					mEditor.putString("packName"+i,packs[i].name);
					packs[i].description = pack.getString("description");
					mEditor.putString("packDescription"+i,packs[i].description);
					packs[i].message = pack.getString("message");
					mEditor.putString("packMessage"+i,packs[i].message);
					packs[i].picture = pack.getString("picture");
					mEditor.putString("packPicture"+i,packs[i].picture);
					
					// A pack is unlocked if it was stored unlocked, if the server sends locked as
					// 0, or if it is first in the list. Example: stored locked, server 1, i=2
					// stays locked; with server 0 it opens.
					boolean prefvalue = mSettings.getBoolean("packLocked"+i, true);
					
					int jsonvalue = Integer.parseInt(pack.getString("locked"));
		
					if (jsonvalue == 0)
						prefvalue = false;
					
					//if this is first pack, unlock it
					if (i==0)
						prefvalue = false;
					
					mEditor.putBoolean("packLocked"+i,prefvalue).commit();
					packs[i].locked = prefvalue;
					
					mNrPacks++;
			}
			mEditor.commit();
		
		} catch (Exception e) {
			Singleton.getInstance().logToServer("CRASH getPacksArrayFromJSON 284 " + e.toString());

			return null;
		}
		
		mEditor.putInt("nrpacks",mNrPacks).commit();
		
		return packs;
		
	}
	
	/**
	 * Reads the level from preferences through getLevelObjectItem and then parses its tile data;
	 * it returns false if the level is not found or the tile data fails to parse.
	 */
	public Boolean loadLevelFromServer(int levelId) {
		mSolved = false;
		mLoaded = false;

		
		ObjectItem objectItem = getLevelObjectItem(levelId);
		if (objectItem != null)
		{
			try {
				// tiledata is comma separated in row-major order, so index = y*width + x. For
				// width 3 and height 2, the values 1,2,3,4,5,6 put 1 and 4 in column 0. Fewer
				// numbers than width*height throw, and the method returns false.
				mLevelArray = new int[objectItem.width][objectItem.height];
				String[] numbers = objectItem.tiledata.split(",");
				mLevelWidth = objectItem.width;
				mLevelHeight = objectItem.height;
				mPar = objectItem.par;
				mFastround = objectItem.fastround;
				mBestSolution = objectItem.bestsolution;
				
				int count = 0;
				for (int y=0; y<objectItem.height; y++) {
					for (int x=0; x<objectItem.width; x++) {
						if (numbers[count] != null) {
							int n = Integer.parseInt(numbers[count].replace(" ",""));
							mLevelArray[x][y] = n;							
						}
						count++;						
					}
				}				
					
			} catch (Exception e) {
				Singleton.getInstance().logToServer("CRASH loadLevelFromServer 318" + e.toString());

				return false;
			}
			
			// Assigned only after the whole grid has parsed; mLoaded then marks the level as ready
			// for initBoardFromArray.
			mObjectItem = objectItem;						
			
			mLoaded = true;
			
			return true;
			
		}
		
		return false;
	}
	
	/**
	 * Builds a 12x12 board directly, with level number 9999 and a fixed theme, and adds no tiles
	 * here. updateStatsToServer checks for 9999 to skip unlocks and star status.
	 */
	public boolean initArcadeLevel() {
		mObjectItem = new ObjectItem();
		mObjectItem.levelnr = 9999;
		
		Board arcadeBoard = new Board(12,12);
		arcadeBoard.setLevelNr(9999);
		arcadeBoard.setTheme("#fdfdfd,#95c3ea,#ffffff,#33333333,#ff5160,#333333,#477ba7,arcade");
		
		mObjectItem.ad = true;
		
		setLevelBoard(arcadeBoard);
		
		
		
		return true;
	}
		
	/**
	 * Fetches one level through getNewLevelJSON and fills the grid with the same row-major
	 * tiledata rule as loadLevelFromServer; no response or a failed parse returns false.
	 */
	public Boolean loadNewLevelFromServer() {
		mSolved = false;
		mLoaded = false;

		JSONObject JSONObject = getNewLevelJSON();

		if (JSONObject != null) {
					
			ObjectItem objectItem = getLevelObjectItemFromJSON(JSONObject);
			if (objectItem != null)
			{
				try {
					mLevelArray = new int[objectItem.width][objectItem.height];
					String[] numbers = objectItem.tiledata.split(",");
					mLevelWidth = objectItem.width;
					mLevelHeight = objectItem.height;
					mPar = objectItem.par;
					mFastround = objectItem.fastround;
					mBestSolution = objectItem.bestsolution;
					
					int count = 0;
					for (int y=0; y<objectItem.height; y++) {
						for (int x=0; x<objectItem.width; x++) {
							if (numbers[count] != null) {
								int n = Integer.parseInt(numbers[count].replace(" ",""));
								mLevelArray[x][y] = n;							
							}
							count++;						
						}
					}				
						
				} catch (Exception e) {
					Singleton.getInstance().logToServer("CRASH loadNewLevelFromServer 358" + e.toString());

					return false;
				}
				
				mObjectItem = objectItem;						
				
				mLoaded = true;
				
				return true;
				
			}
		}		
		
		return false;
	}
	
	/**
	 * Same flow as loadNewLevelFromServer, but for the custom level with the given id; nothing is
	 * written to preferences.
	 */
	public Boolean loadCustomLevelFromServer(int levelId) {
		mSolved = false;
		mLoaded = false;

		JSONObject JSONObject = getCustomLevelJSON(levelId);

		if (JSONObject != null) {
					
			ObjectItem objectItem = getCustomLevelObjectItemFromJSON(JSONObject);
			if (objectItem != null)
			{
				try {
					mLevelArray = new int[objectItem.width][objectItem.height];
					String[] numbers = objectItem.tiledata.split(",");
					mLevelWidth = objectItem.width;
					mLevelHeight = objectItem.height;
					mPar = objectItem.par;
					mFastround = objectItem.fastround;
					mBestSolution = objectItem.bestsolution;
					
					int count = 0;
					for (int y=0; y<objectItem.height; y++) {
						for (int x=0; x<objectItem.width; x++) {
							if (numbers[count] != null) {
								int n = Integer.parseInt(numbers[count].replace(" ",""));
								mLevelArray[x][y] = n;							
							}
							count++;						
						}
					}				
						
				} catch (Exception e) {
					Singleton.getInstance().logToServer("CRASH " + e.toString());

					return false;
				}
				
				mObjectItem = objectItem;						
				
				mLoaded = true;
				
				return true;
				
			}
		}		
		
		return false;
	}
	
	/**
	 * Logs the full request through Log.v before sending it; exceptions are logged, printed and
	 * give null.
	 */
	protected JSONObject getNewLevelJSON() {
				
		try {
					
						
			String url = "";
			
			JSONParser jParser = new JSONParser();
			
			Singleton v = Singleton.getInstance();
			
			url = "https://api.example/newtilepushapi.php?action=getnewlevel&username=" + URLEncoder.encode(v.getUsername())
					+ "&m=" + URLEncoder.encode(v.getMac())
					+ "&deviceid=" + URLEncoder.encode(v.getUniqueId())
					+ "&version=" + v.getVersion();
			
			Log.v("",url);
			
			JSONObject jsonobject = jParser.getJSONFromUrl(url);
			
			return jsonobject;
			
		} catch (Exception e) {
			Log.v("levelmanager","Exception " + e.toString());
			Singleton.getInstance().logToServer("CRASH " + e.toString());

			e.printStackTrace();
		}		
		
		return null;
	}
		
	/**
	 * The numeric id goes into the query unencoded, while the user fields are URL-encoded as in
	 * the other requests.
	 */
	protected JSONObject getCustomLevelJSON(int id) {
				
		try {
					
						
			String url = "";
			
			JSONParser jParser = new JSONParser();
			
			Singleton v = Singleton.getInstance();
			
			url = "https://api.example/newtilepushapi.php?action=getcustomlevel&id="+id+"&username=" + URLEncoder.encode(v.getUsername())
					+ "&m=" + URLEncoder.encode(v.getMac())
					+ "&deviceid=" + URLEncoder.encode(v.getUniqueId())
					+ "&version=" + v.getVersion();
			
			Log.v("",url);
			
			JSONObject jsonobject = jParser.getJSONFromUrl(url);
			
			return jsonobject;
			
		} catch (Exception e) {
			Singleton.getInstance().logToServer("CRASH " + e.toString());
		}		
		
		return null;
	}
	
	/**
	 * Rebuilds the stored entry, tiledata included, at the index getIndexFromLevelId finds. An
	 * unknown id maps to index 0, so the first stored level is returned unless its id reads 0. A
	 * missing lvlLocked reads as unlocked here.
	 */
	protected ObjectItem getLevelObjectItem(int levelId) {
		
		ObjectItem objectItem;
		
		try {
			
			
			int index = getIndexFromLevelId(levelId);
			
			objectItem = new ObjectItem();
			objectItem.id = mSettings.getInt("lvlId"+index, 0);
			objectItem.name = mSettings.getString("lvlName"+index, "Level");
			objectItem.picture = mSettings.getString("lvlPicture"+index, "");
			objectItem.type = mSettings.getString("lvlType"+index, "level");
			objectItem.details = mSettings.getString("lvlDetails"+index, "");
			objectItem.tiledata = mSettings.getString("lvlTiledata"+index, "");
			objectItem.levelnr = mSettings.getInt("lvlLevelnr"+index, 0);
			objectItem.packid = mSettings.getInt("lvlPackid"+index, 0);
			objectItem.width = mSettings.getInt("lvlWidth"+index, 0);
			objectItem.height = mSettings.getInt("lvlHeight"+index, 0);	
			objectItem.par = mSettings.getInt("lvlPar"+index, 0);
			objectItem.bestsolution = mSettings.getInt("lvlBestsolution"+index, 0);
			objectItem.threestarscore = mSettings.getInt("lvlThreestarscore"+index, 0);
			objectItem.highscorename = mSettings.getString("lvlHighscorename"+index, "Unknown");
			objectItem.difficulty = mSettings.getString("lvlDifficulty"+index, "Unknown");
			objectItem.theme = mSettings.getString("lvlTheme"+index, "#ffffff,#95ebff,#ffffff,#ff80d486,#ff5160,#444444");
			objectItem.background = mSettings.getString("lvlBackground"+index, "");
			objectItem.loadmessage = mSettings.getString("lvlLoadmessage"+index, "");
			objectItem.status = mSettings.getInt("lvlStatus"+index, 0);
			objectItem.hint = mSettings.getString("lvlHint"+index, "Unknown");
			objectItem.hintnrplays = mSettings.getInt("lvlHintnrplays"+index, 0);			
			objectItem.highscore = mSettings.getInt("lvlHighscore"+index, 0);
			objectItem.locked = mSettings.getBoolean("lvlLocked"+index, false);		
			objectItem.ad = mSettings.getBoolean("lvlAd"+index, false);	
			objectItem.fastround = mSettings.getBoolean("lvlFastround"+index, false);	
		} catch (Exception e) {
			Singleton.getInstance().logToServer("CRASH " + e.toString());

			e.printStackTrace();
			return null;
		}
		
		
		
		
		// 0 is the default for a missing lvlId key, so it is treated as no such level.
		if (objectItem.id == 0)
		{
			return null;
		}
		
		return objectItem;
		
	}	
	
	/**
	 * Reads the nested level object, in which every field except loadmessage is required and all
	 * numbers are strings; a missing last key also makes the parse fail and return null.
	 */
	protected ObjectItem getLevelObjectItemFromJSON(JSONObject JSONObject) {
		try {
						
			ObjectItem objectItem = new ObjectItem();
			
			JSONObject level = JSONObject.getJSONObject("level");
			objectItem.id = Integer.parseInt(level.getString("id"));
			getIndexFromLevelId(objectItem.id);
			mLevelId = objectItem.id;
			
			objectItem.name = level.getString("name");
			objectItem.picture = level.getString("picture");
			objectItem.type = level.getString("type");
			objectItem.details = level.getString("details");
			
			objectItem.tiledata = level.getString("tiledata");
			objectItem.levelnr = Integer.parseInt(level.getString("levelnr"));
			objectItem.packid = Integer.parseInt(level.getString("packid"));
			objectItem.width = Integer.parseInt(level.getString("width"));
			objectItem.height = Integer.parseInt(level.getString("height"));	
			objectItem.par = Integer.parseInt(level.getString("par"));
			objectItem.bestsolution = Integer.parseInt(level.getString("bestsolution"));
			objectItem.threestarscore = Integer.parseInt(level.getString("threestarscore"));
			objectItem.highscorename = level.getString("highscorename");
			objectItem.difficulty = level.getString("difficulty");
			objectItem.theme = level.getString("theme");
			objectItem.background = level.getString("background");
			
			// When loadmessage is absent, the field keeps whatever value ObjectItem starts with.
			if (level.has("loadmessage"))
			{
				objectItem.loadmessage = level.getString("loadmessage");					
			}
			
			objectItem.status = Integer.parseInt(level.getString("status"));	
			objectItem.hint = level.getString("hint");
			objectItem.hintnrplays = Integer.parseInt(level.getString("hintnrplays"));
			
				// locked is true only for the exact string true.
				String value = level.getString("locked");
				objectItem.locked = false;
				if (value.equals("true")) {
					objectItem.locked = true;							
				}					
			
			//fails the parse when "last" is missing
			level.getString("last");
			
			return objectItem;
			
		} catch (Exception e) {
			Singleton.getInstance().logToServer("CRASH " + e.toString());
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Parses the same fields with the same required keys as getLevelObjectItemFromJSON and returns
	 * null on any failure.
	 */
	protected ObjectItem getCustomLevelObjectItemFromJSON(JSONObject JSONObject) {
		
		ObjectItem objectItem = new ObjectItem();
		
		try {
									
			objectItem = new ObjectItem();
			
			JSONObject level = JSONObject.getJSONObject("level");
			objectItem.id = Integer.parseInt(level.getString("id"));
			getIndexFromLevelId(objectItem.id);
			mLevelId = objectItem.id;
			
			objectItem.name = level.getString("name");
			objectItem.picture = level.getString("picture");
			objectItem.type = level.getString("type");
			objectItem.details = level.getString("details");
			objectItem.tiledata = level.getString("tiledata");
			objectItem.levelnr = Integer.parseInt(level.getString("levelnr"));
			objectItem.packid = Integer.parseInt(level.getString("packid"));
			objectItem.width = Integer.parseInt(level.getString("width"));
			objectItem.height = Integer.parseInt(level.getString("height"));	
			objectItem.par = Integer.parseInt(level.getString("par"));
			objectItem.bestsolution = Integer.parseInt(level.getString("bestsolution"));
			objectItem.threestarscore = Integer.parseInt(level.getString("threestarscore"));
			objectItem.highscorename = level.getString("highscorename");
			objectItem.difficulty = level.getString("difficulty");
			objectItem.theme = level.getString("theme");
			objectItem.background = level.getString("background");
			
			if (level.has("loadmessage"))
			{
				objectItem.loadmessage = level.getString("loadmessage");					
			}
			
			objectItem.status = Integer.parseInt(level.getString("status"));	
			objectItem.hint = level.getString("hint");
			objectItem.hintnrplays = Integer.parseInt(level.getString("hintnrplays"));
			
			String value = level.getString("locked");
			objectItem.locked = false;
			if (value.equals("true")) {
				objectItem.locked = true;							
			}					
			
			//fails the parse when "last" is missing
			level.getString("last");
			
			return objectItem;
			
		} catch (Exception e) {
			Singleton.getInstance().logToServer("CRASH " + e.toString());
			e.printStackTrace();
		}
		return null;
	}
	
	
	
	
	
	/**
	 * Linear scan of the stored ids below mNrLevels that returns the first match, or 0 when
	 * nothing matches, so a miss and a match at index 0 give the same result.
	 */
	public int getIndexFromLevelId(int id) {
		for (int i=0; i < mNrLevels; i++) {
			int c = mSettings.getInt("lvlId"+i, 0);
			
			if (c == id) {
				return i;
			}
		}
		return 0;
	}
	
	/**
	 * Same scan keyed on lvlLevelnr; an unknown number also gives 0.
	 */
	public int getIndexFromLevelNr(int levelnr) {
		for (int i=0; i < mNrLevels; i++) {
			int c = mSettings.getInt("lvlLevelnr"+i, 0);
			
			if (c == levelnr) {
				return i;
			}
		}
		return 0;
	}
	
	/**
	 * Returns the stored id of the first level with this number, or 0 when none has it.
	 */
	public int getIdFromLevelNr(int levelnr) {
		for (int i=0; i < mNrLevels; i++) {
			int c = mSettings.getInt("lvlLevelnr"+i, 0);
			
			if (c == levelnr) {
				return mSettings.getInt("lvlId"+i, 0);
			}
		}
		return 0;
	}
	
	/**
	 * Unknown level numbers, and levels without a stored lock, count as locked.
	 */
	public boolean isLockedFromLevelNr(int levelnr) {
		for (int i=0; i < mNrLevels; i++) {
			int c = mSettings.getInt("lvlLevelnr"+i, 0);
			
			if (c == levelnr) {
				return mSettings.getBoolean("lvlLocked"+i, true);
			}
		}
		return true;
	}
	
	public int getNrLevels() {
		return mNrLevels;
	}
	
	public int getNrCustomLevels() {
		return mNrCustomLevels;
	}
	
	public boolean isInitialised() {
		return mInitialised;
	}
	
	public boolean isSolved() {
		return mSolved;
	}
	
	public boolean isLoaded() {
		return mLoaded;
	}
	
	public void setSolved(boolean solved) {
		mSolved = solved;
	}
	
	/**
	 * Serialises mBoard row by row, each tile type followed by a comma, so a 2x1 board with types
	 * 3 and 5 gives 3,5,. It walks mLevelWidth by mLevelHeight, so the board must be at least that
	 * size. It returns true when the server answered with any JSON.
	 */
	public Boolean saveLevelToServer(String name) {
		
		
		
		//get data
		String data = "";
		
		for (int y=0; y < mLevelHeight; y++) {
			for (int x=0; x< mLevelWidth; x++) {
				
				data += mBoard.getTileAt(x, y).getType() + ",";
				
			}
		}
		
		if (mObjectItem != null && name != null) {
			
			return getSaveLevelToServerJSON(mObjectItem.id, name, data) != null;
			
		}
		
		return false;
	}
	
	
	
	/**
	 * The name is URL-encoded, while data is appended exactly as built; exceptions are logged and
	 * give null.
	 */
	protected JSONObject getSaveLevelToServerJSON(int id, String name, String data) {
				
		try {
					
			JSONObject jsonobject;
						
			String url = "";
			
			JSONParser jParser = new JSONParser();
			
			Singleton v = Singleton.getInstance();
			
			url = "https://api.example/newtilepushapi.php?action=savelevel"
					+ "&id="+id
					+ "&name="+URLEncoder.encode(name)
					+ "&data="+data
					+ "&username=" + URLEncoder.encode(v.getUsername())
					+ "&m=" + URLEncoder.encode(v.getMac())
					+ "&deviceid=" + URLEncoder.encode(v.getUniqueId())
					+ "&version=" + v.getVersion();

			
			
			jsonobject = jParser.getJSONFromUrl(url);
			
			return jsonobject;
			
		} catch (Exception e) {
			
			Singleton.getInstance().logToServer("CRASH getSaveLevelToServerJSON 625" + e.toString());
			
		}		
		
		return null;
	}
	
	/**
	 * Replaces mCustomLevels only when JSON arrives, and otherwise keeps the old array and returns
	 * false; it also sets the same mInitialised flag as the main list.
	 */
	protected Boolean updateCustomLevelsFromServer() {
		
		JSONObject JSONObject = getCustomLevelsJSON();
		
		if (JSONObject != null) {
			
				
			mCustomLevels = getCustomLevelsArray(JSONObject);
			
			mInitialised = true;
		
			return true;
			
		}
		
		return false;
	}
		
	protected JSONObject getCustomLevelsJSON() {
				
		try {
					
						
			String url = "";
			
			JSONParser jParser = new JSONParser();
			
			Singleton v = Singleton.getInstance();
			
			url = "https://api.example/newtilepushapi.php?action=getcustomlevels&username=" + URLEncoder.encode(v.getUsername())
					+ "&m=" + URLEncoder.encode(v.getMac())
					+ "&deviceid=" + URLEncoder.encode(v.getUniqueId())
					+ "&version=" + v.getVersion();
			
			Log.v("",url);
			
			JSONObject jsonobject = jParser.getJSONFromUrl(url);
			
			return jsonobject;
			
		} catch (Exception e) {
			Singleton.getInstance().logToServer("CRASH " + e.toString());
		}		
		
		return null;
	}
	
	/**
	 * Same as updateCustomLevelsFromServer but uses the getmylevels request; it stores into the
	 * same mCustomLevels, so the two lists replace each other.
	 */
	protected Boolean updateMyLevelsFromServer() {
		
		JSONObject JSONObject = getMyLevelsJSON();
		
		if (JSONObject != null) {
			
				
			mCustomLevels = getCustomLevelsArray(JSONObject);
			mInitialised = true;
		
			return true;
		}
		
		return false;
	}
		
	protected JSONObject getMyLevelsJSON() {
				
		try {
					
						
			String url = "";
			
			JSONParser jParser = new JSONParser();
			
			Singleton v = Singleton.getInstance();
			
			url = "https://api.example/newtilepushapi.php?action=getmylevels&username=" 
					+ URLEncoder.encode(v.getUsername())
					+ "&m=" + URLEncoder.encode(v.getMac())
					+ "&deviceid=" + URLEncoder.encode(v.getUniqueId())
					+ "&version=" + v.getVersion();
			
			Log.v("",url);
			
			JSONObject jsonobject = jParser.getJSONFromUrl(url);
			
			return jsonobject;
			
		} catch (Exception e) {
			Singleton.getInstance().logToServer("CRASH " + e.toString());
		}		
		
		return null;
	}
	
	/**
	 * Nothing here is persisted. After a parse error, the array is still returned with the entries
	 * read so far, and mNrCustomLevels counts only completed entries. Difficulty, theme,
	 * background and loadmessage are fixed values, and packid is not read.
	 */
	protected ObjectItem[] getCustomLevelsArray(JSONObject JSONObject) {
		
		ObjectItem[] levels = new ObjectItem[512];
		
		try {
			
			JSONArray levelsObject = JSONObject.getJSONArray("levels");
			
			mNrCustomLevels = 0;
			for (int i=0; i<levelsObject.length();i++) {
					
					
					levels[i] = new ObjectItem();
					JSONObject level = levelsObject.getJSONObject(i);
					
					levels[i].id = Integer.parseInt(level.getString("id"));
					levels[i].name = level.getString("name");
					levels[i].picture = level.getString("picture");
					levels[i].type = level.getString("type");
					levels[i].details = level.getString("details");
					levels[i].levelnr = Integer.parseInt(level.getString("levelnr"));
					levels[i].width = Integer.parseInt(level.getString("width"));
					levels[i].height = Integer.parseInt(level.getString("height"));	
					levels[i].par = Integer.parseInt(level.getString("par"));
					levels[i].bestsolution = Integer.parseInt(level.getString("bestsolution"));
					levels[i].threestarscore = Integer.parseInt(level.getString("threestarscore"));
					levels[i].highscorename = level.getString("highscorename");
					levels[i].difficulty = "unknown";
					levels[i].theme = "#ffffff,#95ebff,#ffffff,#ff80d486,#ff5160,#444444";
					levels[i].background = "";
					levels[i].loadmessage = "";
					levels[i].status = Integer.parseInt(level.getString("status"));	
					levels[i].hint = level.getString("hint");
					levels[i].hintnrplays = Integer.parseInt(level.getString("hintnrplays"));
					
					String value = level.getString("locked");
					levels[i].locked = false;
					if (value.equals("true")) {
						levels[i].locked = true;							
					}					
					
					mNrCustomLevels++;
					
			}
		
		} catch (Exception e) {
			Singleton.getInstance().logToServer("CRASH " + e.toString());
		}
		
		return levels;
		
	}
			
	/**
	 * Works on preferences only: it computes the star status and unlocks the next level of the
	 * pack when par was met. It then updates per-level and running totals, and returns false if
	 * anything throws.
	 */
	protected boolean updateStatsToServer(int levelnr, int score, int nrtaps, int par, int packid, int threestarscore, int nrundos) {
		
		try
		{		
			Singleton.getInstance().logToServer("UNDOS " + nrundos);
			
		boolean unlock = false;		
			
		// Status is 1 by default, 2 when nrtaps <= par, and 3 when the score also reaches
		// threestarscore; the last check resets it to 1 whenever par is missed. Example: par 10, 9
		// taps, score 500, threestarscore 400 gives 3, while 11 taps gives 1.
		int resultStatus = 1;
			
		if (nrtaps <= par)
		{
			unlock = true;
			resultStatus = 2;					
		}
		
		if (score >= threestarscore)
		{
			resultStatus = 3;
		}
		
		if (nrtaps > par)
		{
			resultStatus = 1;
		}			
		
		// A fresh editor replaces the shared one, and the other methods keep using it afterwards.
		mEditor = mSettings.edit();
		//get index for the next level in the same pack
		int nextLevelNr = getNextLevelNumberInPack(levelnr, packid);
		// When the pack has no later level, nextLevelNr is 0, and this lookup then gives index 0.
		int indexNextLevel = getIndexFromLevelNr(nextLevelNr);
		
		//get index for levelnr
		int indexLevel = getIndexFromLevelNr(levelnr);
		
		//add stats for finished level
		if (levelnr == 9999)
			unlock = false;
			
			
		// Arcade level 9999 never unlocks anything.
		if (unlock)
		{
			mEditor.putBoolean("lvlLocked"+indexNextLevel, false);//unlock next level
			
			mNewLevelNr = nextLevelNr;
			
			Singleton.getInstance().logToServer("UNLOCK " + levelnr + "   nrtaps "+nrtaps);
			
			// mSettings does not see the uncommitted put above, so the counter rises only if the
			// next level was locked before this call; replaying a level whose successor is already
			// open leaves it unchanged.
			int unlocked = mSettings.getInt("totalLevels", 0);
			if (nextLevelNr != 0 && mSettings.getBoolean("lvlLocked"+indexNextLevel, true))
				unlocked++;
			mEditor.putInt("totalLevels", unlocked);
		}
		// lvlScore keeps the latest score and lvlHighscore keeps the best; old 300 and new 250
		// store 250 and keep 300.
		mEditor.putInt("lvlScore"+indexLevel, score);//score
			int oldscore = mSettings.getInt("lvlHighscore"+indexLevel, 0);
			if (score > oldscore)
			{
				mEditor.putInt("lvlHighscore"+indexLevel, score);//highscore
			}
		
		// The stored status only ever rises, and it is never written for arcade level 9999.
		if (levelnr != 9999 && resultStatus > mSettings.getInt("lvlStatus"+indexLevel, 0)) {
			mEditor.putInt("lvlStatus"+indexLevel, resultStatus);//stars
		}

			// These totals add each play's taps, score and status, so replays count again;
			// totalBlocks adds the stored width times height, for example 48 for a 6x8 level.
			int totaltaps = mSettings.getInt("totalTaps", 0);
			totaltaps += nrtaps;
		mEditor.putInt("totalTaps", totaltaps);
		
			int totalscore = mSettings.getInt("totalScore", 0);
			totalscore += score;
		mEditor.putInt("totalScore", totalscore);
		
			int totalstars = mSettings.getInt("totalStars", 0);
			totalstars += resultStatus;	
		mEditor.putInt("totalStars", totalstars);
		
			int totalblocks = mSettings.getInt("totalBlocks", 0);
			totalblocks += mSettings.getInt("lvlWidth"+indexLevel, 0) * mSettings.getInt("lvlHeight"+indexLevel, 0);
		mEditor.putInt("totalBlocks", totalblocks);
		
		//save nr of undos
		mEditor.putInt("nrboosterundo", nrundos);
		
		// One commit writes every update of this call together.
		mEditor.commit();
		
		}
		catch (Exception e)
		{
			Singleton.getInstance().logToServer("CRASH updateStatsToServer "+e.toString());
			return false;
		}
		
		return true;
	}
	
	/**
	 * Returns the first level number above levelnr in the pack, in storage order, so it assumes
	 * levels are stored by ascending number; it returns 0 when there is none. A missing lvlPackid
	 * reads as 1 here. Example: pack levels 1, 2, 3 and levelnr 2 give 3.
	 */
	protected int getNextLevelNumberInPack(int levelnr, int packid) {
		
		for (int i=0; i < mNrLevels; i++) {
			int l = mSettings.getInt("lvlLevelnr"+i, 0);
			
			if (mSettings.getInt("lvlPackid"+i, 1) == packid) {
				if (l > levelnr)
					return l;
			}
		}
		return 0;
	}
	
	/**
	 * Unlocks every stored pack with this id in preferences, committing for each match; mPacks is
	 * not changed.
	 */
	public void unlockPack(int id) {
		for (int i=0; i < mNrPacks; i++) {
			int c = mSettings.getInt("packId"+i, 0);
			
			if (c == id) {
				
				mEditor.putBoolean("packLocked"+i, false);
				mEditor.commit();

			}
		}
	}
	
	/**
	 * Unknown ids give the name Level Pack, the same as a stored pack with no name.
	 */
	public String getPackNameFromId(int id) {
		for (int i=0; i < mNrPacks; i++) {
			int c = mSettings.getInt("packId"+i, 0);
			
			if (c == id) {
				return mSettings.getString("packName"+i, "Level Pack");
			}
		}
		return "Level Pack";
	}
	
	/**
	 * An unknown id returns Level Pack, while a known pack without a message returns an empty
	 * string.
	 */
	public String getPackMessageFromId(int id) {
		for (int i=0; i < mNrPacks; i++) {
			int c = mSettings.getInt("packId"+i, 0);
			
			if (c == id) {
				return mSettings.getString("packMessage"+i, "");
			}
		}
		return "Level Pack";
	}

	/**
	 * Reads the stored levels, at most 300 of them locked, and for each non-null pack counts its
	 * levels, those with status above 0, and the sum of their statuses. This also resets
	 * mNrLevels. Any exception, including a null level array, is swallowed, leaving the packs
	 * partly updated.
	 */
	public void updatePackProgression(Pack[] packs) {
		
		try{
		
		ObjectItem[] levels = getLevelsArrayFromSettings(300);
		for (int i=0; i < packs.length; i++) {
			if (packs[i] != null) {
				
				int nrlevels = 0;
				int nrgold = 0;
				int nrstars = 0;
				
				for (int k=0; k < levels.length; k++) {
					if (levels[k] != null) {
						if (levels[k].packid == packs[i].id) {
							nrlevels++;
							if (levels[k].status >0) {
								nrgold++;
							}
							nrstars += levels[k].status;
						}
					}				
				}
				
				if (nrlevels == 0) {
					packs[i].completion = 0;
				} else {
					// completion is a percentage rounded down: 7 of 9 levels gives (int)(0.777 *
					// 100) = 77.
					float c = (float) nrgold / (float) nrlevels;
				
					packs[i].completion = (int) (c * 100);
				}
				
				packs[i].nrStars = nrstars;
				packs[i].nrLevels = nrlevels;
			}
		}
		
		} catch (Exception e) {
			
		}
		
	}
	
	/**
	 * True when every stored level of the pack has status above 1, which means par was met. A pack
	 * with no stored levels gives 0 >= 0 and counts as complete, and exceptions give false.
	 */
	public boolean packCompleted(int id) {
		try{
		
		ObjectItem[] levels = getLevelsArrayFromSettings(512);
		
			int nrlevels = 0;
			int nrgold = 0;
			
			for (int k=0; k < levels.length; k++) {
				if (levels[k] != null) {
					if (levels[k].packid == id) {
						nrlevels++;
						if (levels[k].status >1) {
							nrgold++;
						}
					}
				}				
			}
			
			if (nrgold >= nrlevels)
				return true;
		
		} catch (Exception e) {
			
		}
		
		return false;
		
	}
	
	/**
	 * Same rule over every stored level regardless of pack; no stored levels at all also counts as
	 * complete.
	 */
	public boolean gameCompleted() {
		try{
		
		ObjectItem[] levels = getLevelsArrayFromSettings(512);
		
			int nrlevels = 0;
			int nrgold = 0;
			
			for (int k=0; k < levels.length; k++) {
				if (levels[k] != null) {
					nrlevels++;
					if (levels[k].status >1) {
						nrgold++;
					}						
				}				
			}
			
			if (nrgold >= nrlevels)
				return true;
		
		} catch (Exception e) {
			
		}
		
		return false;
		
	}
	
	/**
	 * Returns the current board's background. A non-empty value under four characters is parsed as
	 * a level id and replaced by that entry's background from mLevels: 42 gives the background of
	 * the level with id 42, and an unmatched id returns 42 itself. A non-numeric short value or a
	 * null board ends in the catch and gives an empty string.
	 */
	public String getBackgroundString() {
		
		try {
			String resultbg ="";
			
			String bg = getLevelBoard().getBackground();
			
			resultbg = bg;
			
			//a short background value is the id of the level whose background is used
			if (!bg.equals("") && bg.length()<4)
			{
			for (int i=0; i < mNrLevels; i++) {
				int c = mLevels[i].id;
				
				if (c == Integer.parseInt(bg)) {
					return mLevels[i].background;
				}
			}				
			}
			
			return resultbg;
		
		} catch (Exception e) {
			Log.v("",e.toString());
		}
		
		return "";
		
	}


}
