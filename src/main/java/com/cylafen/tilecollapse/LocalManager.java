/*
 * Holds fixed English display strings as public fields that callers read directly. One method
 * builds the only text that needs a number.
 */
package com.cylafen.tilecollapse;

/**
 * The game's texts (English) that the game screen and its drawing classes show.
 */
public class LocalManager {

	public String mStrBestSolution = "Best solution!";
	public String mStrBoosters = "BOOSTERS";
	public String mStrCollectPoints = "Collect as many points as you can!";
	public String mStrFastRound = "Fast round!";
	public String mStrGameOver = "Game over";
	public String mStrGetMoreUndos = "Watch a video for more undo's";
	public String mStrGreat = "Great!";
	public String mStrJob = "Good job!";
	public String mStrLoading = "Loading..";
	public String mStrLocked = "Locked";
	public String mStrNewLevelUnlocked = "New level unlocked!";
	public String mStrScore = "Score";
	public String mStrSolveThisLevel2 = "to unlock the next level";
	public String mStrTutorial1_1 = "Tap a group of blocks";
	public String mStrTutorial1_2 = "of the same color";
	public String mStrTutorial2_1 = "Clear the board";
	public String mStrTutorial2_2 = "within the moves";

	/**
	 * Builds the first half of the solve prompt, and mStrSolveThisLevel2 holds its second half.
	 * For 7 moves it gives "Solve this level in 7 moves".
	 */
	public String getStrSolveThisLevel1(int moves) {
		return "Solve this level in " + moves + " moves";
	}
}
