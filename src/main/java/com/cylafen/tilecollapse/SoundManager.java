/*
 * Loads each raw resource into one SoundPool in RAW order, so every constant is a position both in
 * RAW and in mSoundIds. Effects play once at full volume. Music loops at lower volume on a tracked
 * stream, and only one such stream is tracked at a time. loadSounds must run before any play,
 * because both play methods skip silently while the pool is null.
 */
package com.cylafen.tilecollapse;

import android.content.Context;
import android.media.SoundPool;

/**
 * Plays the game's sounds and music from res/raw through one SoundPool. The static ids index the
 * loaded sounds; nothing plays while mSoundEnabled is false.
 */
public class SoundManager {

	public static final int SndMusic1 = 0;
	public static final int SndBlast = 1;
	public static final int SndBling1 = 2;
	public static final int SndBonus = 3;
	public static final int SndBoom1 = 4;
	public static final int SndBooster1 = 5;
	public static final int SndClick1 = 6;
	public static final int SndDop = 7;
	public static final int SndHint1 = 8;
	public static final int SndLaser = 9;
	public static final int SndPickup = 10;
	public static final int SndRestart = 11;
	public static final int SndSparkle = 12;
	public static final int SndStab2 = 13;
	public static final int SndStab3 = 14;
	public static final int SndStabShort = 15;
	public static final int SndTick2 = 16;
	public static final int SndTick3 = 17;
	public static final int SndWhoosh1 = 18;
	/**
	 * Private, so it is reached only through playIntroMusic.
	 */
	private static final int SndIntroMusic = 19;

	/**
	 * The order must match the constants above: a new sound is appended here and takes the next
	 * id.
	 */
	private static final int[] RAW = {R.raw.music1, R.raw.blast, R.raw.bling1, R.raw.bonus, R.raw.boom1,
			R.raw.booster1, R.raw.click1, R.raw.dop, R.raw.hint1, R.raw.laser, R.raw.pickup, R.raw.restart,
			R.raw.sparkle, R.raw.stab2, R.raw.stab3, R.raw.stabshort, R.raw.tick2, R.raw.tick3, R.raw.whoosh1,
			R.raw.intromusic};

	public boolean mSoundEnabled = true;

	SoundPool mPool;
	/**
	 * Filled by loadSounds with the pool's id for each RAW entry.
	 */
	private final int[] mSoundIds = new int[RAW.length];
	/**
	 * 0 means no music is tracked. SoundPool returns a nonzero stream id when play succeeds and 0
	 * when it fails.
	 */
	int mMusicStream = 0;

	public SoundManager() {
	}

	public void loadSounds(Context context) {
		// At most eight streams play at once.
		mPool = new SoundPool.Builder().setMaxStreams(8).build();
		for (int i = 0; i < RAW.length; i++) {
			mSoundIds[i] = mPool.load(context, RAW[i], 1);
		}
	}

	public void playSound(int sound) {
		if (mSoundEnabled && mPool != null) {
			mPool.play(mSoundIds[sound], 1f, 1f, 0, 0, 1f);
		}
	}

	/**
	 * Loops the given sound as the music, replacing any music that is playing.
	 */
	public void playMusic(int sound) {
		stopMusic(sound);
		if (mSoundEnabled && mPool != null) {
			// Priority 1 sits above the effects' 0, and loop -1 repeats without end. A failed play
			// stores 0, which leaves stopMusic nothing to stop.
			mMusicStream = mPool.play(mSoundIds[sound], 0.6f, 0.6f, 1, -1, 1f);
		}
	}

	public void playIntroMusic() {
		playMusic(SndIntroMusic);
	}

	/**
	 * Stops the music, whatever id is given.
	 */
	public void stopMusic(int sound) {
		if (mPool != null && mMusicStream != 0) {
			mPool.stop(mMusicStream);
			mMusicStream = 0;
		}
	}
}
