/*
 * Keeps one SoundPool and a map from sound index 1 or 2 to pool ids in static fields, so any
 * caller can play a sound without holding the instance. Calls must go initSounds, then loadSounds;
 * before loadSounds, playSound finds no id and does nothing.
 */
package com.zenviria.verify;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;

import java.util.HashMap;

/**
 * The two short sounds of the app, shared by every screen. playSound does nothing until the
 * sounds are loaded.
 */
public class SoundManager {
	private static SoundManager instance;
	private static SoundPool soundPool;
	private static HashMap<Integer, Integer> soundPoolMap = new HashMap<Integer, Integer>();
	private static Context context;

	public static synchronized SoundManager getInstance() {
		if (instance == null) {
			instance = new SoundManager();
		}
		return instance;
	}

	public static void initSounds(Context theContext) {
		context = theContext.getApplicationContext();
		soundPool = new SoundPool(2, AudioManager.STREAM_MUSIC, 0);
	}

	public static void loadSounds() {
		soundPoolMap.put(1, soundPool.load(context, R.raw.utopiade, 1));
		soundPoolMap.put(2, soundPool.load(context, R.raw.utopiaqu, 1));
	}

	public static void playSound(int index, float speed) {
		Integer id = soundPoolMap.get(index);
		if (soundPool != null && id != null) {
			// Plays at full left and right volume with priority 1 and no loop; speed is the
			// playback rate.
			soundPool.play(id, 1, 1, 1, 0, speed);
		}
	}
}
