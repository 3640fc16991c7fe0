/*
 * Adds a public mPlayCollision flag, false by default, to SoundManager.
 */
package com.cylafen.tilecollapse;

public class TPSoundManager extends SoundManager
{
	public boolean mPlayCollision = false;
	
	public TPSoundManager() {
		
	}

}
