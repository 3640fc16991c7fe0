/*
 * Answers emptiness and brick questions about an int grid indexed [x][y], such as the one
 * Board.getBoardArray returns. Any value above 0 counts as occupied. The loops use the width and
 * height stored here, not the array's own length, so setLevelSize must match the grid passed in.
 */
package com.cylafen.tilecollapse;

public class BoardLogic {
    public static final int TILEBRICK = 55;
    private int mLevelWidth = 16;
    private int mLevelHeight = 16;

    public BoardLogic(int width, int height) {
        mLevelWidth = width;
        mLevelHeight = height;
    }

    public void setLevelSize(int width, int height) {
        mLevelWidth = width;
        mLevelHeight = height;
    }

    /**
     * Scans columns left to right and returns the first with a positive cell. An empty board also
     * returns 0, the same as when column 0 is occupied.
     */
    public int searchFirstNonEmptyColumn(int[][] levelboard) {
        int COLUMN_BRICK = 0;

        for (int x = 0; x < mLevelWidth; x++) {
            for (int y = 0; y < mLevelHeight; y++) {
                if (levelboard[x][y] > 0) {
                    COLUMN_BRICK = x;
                    return COLUMN_BRICK;

                }
            }
        }
        return 0;
    }

    public boolean columnEmpty(int[][] levelboard, int COLUMN_BRICK) {
        for (int y = 0; y < mLevelHeight; y++) {
            if (levelboard[COLUMN_BRICK][y] > 0) {
                return false;
            }
        }
        return true;
    }

    public boolean boardHasBricks(int[][] levelboard) {

        for (int x = 0; x < mLevelWidth; x++) {
            for (int y = 0; y < mLevelHeight; y++) {
                // Only the exact value 55 counts as a brick here.
                if (levelboard[x][y] == TILEBRICK) {
                    return true;
                }
            }

        }
        return false;
    }

    public boolean rowEmpty(int[][] levelboard, int row) {
        for (int x = 0; x < mLevelWidth; x++) {
            if (levelboard[x][row] > 0) return false;
        }
        return true;
    }

}
