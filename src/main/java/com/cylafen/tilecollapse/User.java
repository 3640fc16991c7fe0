/*
 * Keeps counts of three booster kinds and an experience total, all starting at zero, with setters
 * and additive deltas.
 */
package com.cylafen.tilecollapse;

public class User {
	private int mNrBoosterMoreMoves = 0;
	private int mNrBoosterBomb = 0;
	private int mNrBoosterUndo = 0;
	private int mXp = 0;
	
	public User() {
		mNrBoosterMoreMoves = 0;
		mNrBoosterBomb = 0;
		mNrBoosterUndo = 0;
		mXp = 0;
	}
	
	public int getNrBoosterMoreMoves() {
		return mNrBoosterMoreMoves;
	}
	
	public int getNrBoosterBomb() {
		return mNrBoosterBomb;
	}
	
	public int getNrBoosterUndo() {
		return mNrBoosterUndo;
	}

	public void setNrBoosterBomb(int value) {
		this.mNrBoosterBomb = value;
	}
		
	public void setNrBoosterMoreMoves(int value) {
		this.mNrBoosterMoreMoves = value;
	}
	
	public void setNrBoosterUndo(int value) {
		this.mNrBoosterUndo  = value;
	}	
	
	public void deltaBoosterBomb(int delta) {
		mNrBoosterBomb +=delta;
	}
		
	public void deltaBoosterMoreMoves(int delta) {
		mNrBoosterMoreMoves +=delta;
	}
	
	public void deltaBoosterUndo(int delta) {
		mNrBoosterUndo +=delta;
		// Only the undo count is capped, at 999; other deltas and setters accept any value,
		// negative included.
		if (mNrBoosterUndo > 999) mNrBoosterUndo = 999;
	}	
		
	public int getXp() {
		return mXp;
	}
	
	public void setXp(int xp) {
		this.mXp = xp;
	}
	
}
