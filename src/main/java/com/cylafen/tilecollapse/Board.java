/*
 * Holds one level's grid of Tile objects plus its metadata: par, best solution, three-star score,
 * name, type, theme and messages. The grid is indexed mTiles[x][y], with x in 0..mW-1 and y in
 * 0..mH-1, and a null cell means empty. Callers move, remove and generate tiles through it, and
 * can read an int snapshot with getBoardArray. Pixel placement is handled here too:
 * initTileCanvasPositions places tiles directly, updateTilesTargetCanvasPosition sets only their
 * targets, and update advances every tile using the height given to setCanvasHeight. The
 * scrolling-mode helpers addBottomLine and pruneShifts push new random rows in from the bottom.
 */
package com.cylafen.tilecollapse;

import android.util.Log;

import java.util.Random;

import static com.cylafen.tilecollapse.BitmapManager.*;

public class Board {
    final private int MAX_TILES = 512;

    public int mW = 1;
    public int mH = 1;
    public int mPar = 0;
    public int mBestSolution = 0;
    public int mThreeStarScore = 0;
    private int mLevelId;
    public int mLevelHighscore = 0;
    public int mPackId = 0;
    /**
     * Column-major grid: the first index is x (width) and the second is y (height).
     */
    public Tile[][] mTiles;
    private String mLevelName = "";
    private String mType = "";
    private String mWorldHighscoreString = "";
    private String mTheme = "#fdfdfd,#95c3ea,#ffffff,#33333333,#ff5160,#333333"; //Default theme red white
    private int mCanvasHeight;

    public String mMessage = "";
    public String mLoadMessage = "";
    /**
     * Set by setMessage even for an empty string. Nothing shown here resets either flag to false.
     */
    public Boolean mHasMessage = false;
    public Boolean mHasLoadMessage = false;
    public String  background = "";
    private int mLevelNr;

    //Custom levels
    public boolean mCustomLevel = false;



    public Board(int w, int h) {
        this.mW = w;
        this.mH = h;
        int[] tileDim = new int[2];

        tileDim[0] = mW;
        tileDim[1] = mH;
        // The array is sized width-first to match the [x][y] indexing used everywhere else.
        mTiles = new Tile[tileDim[0]][tileDim[1]];

        mMessage = "";
        this.clear();
    }

    public void setCanvasHeight(int h) {
        mCanvasHeight = h;
    }

    public Board clone() {
        // The clone has fresh Tile objects built from each tile's type only, so the two boards
        // never share tiles. Level id, level number, background, load message and canvas height
        // are not carried over.
        Board copy = new Board(mW, mH);
        for (int y = 0; y < (mH); y++) {
            for (int x = 0; x < mW; x++) {
                if (this.mTiles[x][y] == null) continue;
                copy.addTile(x, y, new Tile(this.mTiles[x][y].getType()));
            }
        }

        copy.setPar(this.mPar);
        copy.mPackId = this.mPackId;
        copy.setBestSolution(this.mBestSolution);
        copy.setThreeStarScore(this.mThreeStarScore);
        copy.setHighscore(this.mLevelHighscore);
        copy.setLevelName(this.mLevelName);
        copy.setType(this.mType);
        copy.setTheme(this.mTheme);
        copy.setWorldHighscoreString(this.mWorldHighscoreString);
        // setMessage also marks the copy as having a message, even when mMessage is empty.
        copy.setMessage(this.mMessage);

        return copy;
    }

    public void clear() {
        for (int y = 0; y < mH; ++y) {
            for (int x = 0; x < mW; ++x) {
                mTiles[x][y] = null;
            }
        }
    }

    public int getWidth() {
        return mW;
    }

    public int getHeight() {
        return mH;
    }

    public void setBestSolution(int moves) {
        mBestSolution = moves;
    }

    public int getBestSolution() {
        return mBestSolution;
    }

    public void setPar(int score) {
        mPar = score;
    }

    public int getPar() {
        return mPar;
    }

    public void setThreeStarScore(int sc) {
        mThreeStarScore = sc;
    }

    public int getThreeStarScore() {
        return mThreeStarScore;
    }

    public String getMessage() {
        return mMessage;
    }

    public void setMessage(String txt) {
        mMessage = txt;
        mHasMessage = true;
    }


    public String getLoadMessage() {
        return mLoadMessage;
    }

    public void setLoadMessage(String txt) {
        mLoadMessage = txt;
        // An empty string leaves the flag as it was; it neither sets nor clears it.
        if (!txt.equals(""))    mHasLoadMessage = true;
    }

    public Boolean hasMessage() {
        return mHasMessage;
    }

    public Boolean hasLoadMessage() {
        return mHasLoadMessage ;
    }


    public String getLevelName() {
        return mLevelName;
    }

    public String getTheme() {
        return mTheme;
    }

	public String getBackground() {
		return background;
	}
	
    public void setLevelName(String txt) {
        mLevelName = txt;
    }

    public void setTheme(String theme) {
        mTheme = theme;
    }

	public void setBackground(String background) {
		this.background = background;
	}
    
    public String getType() {
        return mType;
    }

    public void setType(String type) {
        mType = type;
        // Only turns the custom flag on. Setting another type later does not turn it back off.
        if (type.equals("customlevel")) {
            mCustomLevel = true;
        }
    }

    public int getLevelId() {
        return mLevelId;
    }

    public void setLevelId(int lvl) {
        mLevelId = lvl;
    }

    public void setLevelNr(int name) { mLevelNr = name; }

    public int getLevelNr() { return mLevelNr; }

    public void setHighscore(int score) {
        mLevelHighscore = score;
    }

    public void setWorldHighscoreString(String worldHighscore) {
        mWorldHighscoreString = worldHighscore;
    }

    public void addTile(int x, int y, Tile cell) {
        mTiles[x][y] = cell;

    }


    /**
     * Snapshot of tile types as ints in the same [x][y] layout, with 0 for empty cells;
     * BoardLogic's helpers consume this form.
     */
    public int[][] getBoardArray() {
        int[][] board;
        int[] tileDim = new int[2];

        tileDim[0] = mW;
        tileDim[1] = mH;
        board = new int[tileDim[0]][tileDim[1]];

        for (int y = 0; y < (mH); y++) {
            for (int x = 0; x < mW; x++) {
                if (mTiles[x][y] != null) {
                    board[x][y] = mTiles[x][y].getType();
                } else {
                    board[x][y] = 0;
                }
            }
        }
        return board;
    }


  /**
   * Tile GETer
   *
   * @param x
   * @param y
   * @return
   */
    public Tile getTileAt(int x, int y) {
    return(mTiles[x][y]);
  }

    public void setTileAt(int x, int y, Tile tile) {
        mTiles[x][y] = tile;
    }

    public void setTileFromPositionToPosition(int from_x, int from_y, int to_x, int to_y) {
        // Moving a tile onto its own cell is skipped. Otherwise the second assignment would null
        // the tile just written.
        if (to_x != from_x || to_y != from_y) {
            mTiles[to_x][to_y] = mTiles[from_x][from_y];
            mTiles[from_x][from_y] = null;
        }
    }

  /**
   * Makes a tile empty.
   *
   * @param x
   * @param y
   */
    public void removeTileAt(int x, int y) {
        // Returns silently when x or y is at or past the grid's size.
        if (x >= mTiles.length) return;
        if (y >= mTiles[0].length) return;

        if (mTiles[x][y] != null) {
            mTiles[x][y] = null;
        }
    }

    /**
     * Each tile advances using mCanvasHeight, so setCanvasHeight must be called first. An
     * exception from any tile ends the pass quietly, and later tiles skip this frame.
     */
    public void update() {
        try {
            // For Each Tile DO
            for (int y = 0; y < mH; y++) {
                for (int x = 0; x < mW; x++) {
                    if (mTiles[x][y] != null) {
                        mTiles[x][y].update(mCanvasHeight);
                    }
                }
            }
        } catch (Exception e) {

        }
    }


    /**
     * Moves the whole grid left dir_x columns and then up dir_y rows. Each pass overwrites column
     * 0 (or row 0) and leaves the last column (or row) empty. For example, shift(0,1) on a 3-row
     * board drops row 0, moves rows 1 and 2 to rows 0 and 1, and nulls row 2.
     */
    public void shift(int dir_x, int dir_y) {
    /* Left */
        for (int i = 0; i < dir_x; i++) {
            for (int y = 0; y < mH; y++) {
                for (int x = 1; x < mW; x++) {
                    // Copying then nulling on every step means that, after one pass, only the last
                    // column is empty.
                    mTiles[x - 1][y] = mTiles[x][y];
                    mTiles[x][y] = null;
                }
            }
        }

    /* UP */
        for (int j = 0; j < dir_y; j++) {
            for (int x = 0; x < mW; x++) {
                for (int y = 1; y < mH; y++) {
                    mTiles[x][y - 1] = mTiles[x][y];
                    mTiles[x][y] = null;
                }
            }
        }
    }

    /**
     * Sets only where each tile should end up, leaving its current position unchanged. For tw=40
     * and pad_x=10, the tile in column 3 gets target x 130.
     */
    public void updateTilesTargetCanvasPosition(int tw, int th, int pad_x, int pad_y) {
        for (int y = 0; y < mH; y++) {
            for (int x = 0; x < mW; x++) {
                if (mTiles[x][y] != null) {
                    mTiles[x][y].setTargetCanvasPosition(x * tw + pad_x, y * th + pad_y);
                }
            }
        }
    }

    /**
     * Scan board for colored tiles.
     * If nonzero is found, board is not cleared.
     */
    public boolean isBoardCleared() {
        // Empty cells and types at or below 0 are ignored. Types 54 through 70 (which include 55,
        // the value BoardLogic calls TILEBRICK) also do not block clearing. Any type from 1 to 53
        // or above 70 makes the result false.
        boolean cleared = true;
        for (int y = 0; y < mH; y++) {
            for (int x = 0; x < mW; x++) {
                if (mTiles[x][y] == null) continue;
                if (mTiles[x][y].mType <= 0) continue; //we check for nonzero only
                if (mTiles[x][y].mType < 54) {
                    cleared = false;
                    break;
                }
                if (mTiles[x][y].mType > 70) {
                    cleared = false;
                    break;
                }
            }
        }
        return cleared;
    }


    public int countTilesNoBricks() {
        int moves = 0;
        for (int y = 0; y < mH; y++) {
            for (int x = 1; x < mW; x++) {
                if (mTiles[x][y] != null) moves++;
            }

        }
        return moves;
    }

    public void dump() {
        String line;
        for (int y = 0; y < mH; y++) {
            line = "";
            for (int x = 1; x < mW; x++) {
                if (mTiles[x][y] != null) {
                    line = line + " " + mTiles[x][y].getType();
                } else {
                    line = line + " --";
                }
            }
            // Writes one verbose log line per row under tag "d", with "--" marking an empty cell.
            Log.v("d", line);
        }
    }

    public void addBottomLine(int[] paintColors, Random randomGenerator) {
        // Lifts every row by one, dropping the top row, so the bottom row (mH-1) is free for the
        // new tiles.
        shift(0, 1);
        int lower_pad = 1;
        int[] special_bricks = {TILEBOMB, TILEHOR, TILEVER, TILEHORVER };
        int _type;
        // Each new tile has a 1-in-46 chance, when nextInt(46) returns 1, to become one of the
        // four special bricks picked uniformly. Otherwise it takes a random entry of paintColors,
        // which must be non-empty.
        int freq = 23 * 2;
        int sp_br_idx;

        for (int x = 0; x < mW; x++) {
            _type = paintColors[randomGenerator.nextInt(paintColors.length)];
            sp_br_idx = randomGenerator.nextInt(freq);
            if (sp_br_idx == 1) {
                sp_br_idx = randomGenerator.nextInt(special_bricks.length);
                _type = special_bricks[sp_br_idx];
            }

            mTiles[x][mH - lower_pad] = new Tile(_type);
        }

    }

    public void pruneShifts(int[] paintColors, Random randomGenerator) {
        // Checks only rows 0 to 4, so the board needs at least 5 rows. Each TILESHIFTRIGHT tile
        // found there is replaced by a random paint color.
        int upper_pad = 5;

        for (int y = 0; y < upper_pad; y++) {
            for (int x = 0; x < mW; x++) {
                if (mTiles[x][y] != null) {
                    if (mTiles[x][y].getType() == TILESHIFTRIGHT) {
                        int _type = paintColors[randomGenerator.nextInt(paintColors.length)];
                        mTiles[x][y] = new Tile(_type);
                    }
                }
            }

        }

    }

    /**
     * Sets both current and target positions to the same grid-derived pixel point, so tiles start
     * already in place. Compare updateTilesTargetCanvasPosition, which moves only the target.
     */
    public void initTileCanvasPositions(int tw, int th, int pad_x, int pad_y) {
        int targetXPos = 0;
        int targetYPos = 0;
        for (int y = 0; y < mH; y++) {
            for (int x = 0; x < mW; x++) {
                if (mTiles[x][y] != null) {
                    targetXPos = x * tw + pad_x;
                    targetYPos = y * th + pad_y;
                    mTiles[x][y].setCanvasPosition(targetXPos, targetYPos);
                    mTiles[x][y].setTargetCanvasPosition(targetXPos, targetYPos);
                }
            }
        }
    }

}
