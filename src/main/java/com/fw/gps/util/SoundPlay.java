/*
 * Process-wide player that plays one raw sound resource at a time.
 */
package com.fw.gps.util;

import android.content.Context;
import android.media.MediaPlayer;

/**
 * 播放报警提示音。
 */
public class SoundPlay {

	private static SoundPlay instance;
	private Context context;
	private MediaPlayer player;

	private SoundPlay(Context context) {
		this.context = context.getApplicationContext();
	}

	public static synchronized SoundPlay GetInstance(Context context) {
		if (instance == null) {
			instance = new SoundPlay(context);
		}
		return instance;
	}

	public void Play(int rawId) {
		if (player != null) {
			// Releases the previous player first, so a new sound stops the old one and only one
			// MediaPlayer is held.
			player.release();
		}
		player = MediaPlayer.create(context, rawId);
		// create returns null when the resource cannot be prepared, and then nothing plays.
		if (player != null) {
			player.start();
		}
	}
}
