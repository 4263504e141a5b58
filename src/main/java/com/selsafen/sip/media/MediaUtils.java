package com.selsafen.sip.media;

import android.media.MediaPlayer;

/**
 * The ringtone player and the G.711 µ-law codec of the call audio. The player is static, so every
 * holder (AppConfig's and SettingsPreferenceActivity's) starts and stops the same ringtone.
 */
public class MediaUtils {
	public static MediaPlayer player;
	static short[] ulaw;

	/** Prepares the call audio: the µ-law to linear table. */
	public static void init() {
		if (ulaw == null) {
			short[] table = new short[256];
			for (int i = 0; i < 256; i++) {
				int v = ~i & 0xff;
				int t = (((v & 0x0f) << 3) + 0x84) << ((v & 0x70) >> 4);
				table[i] = (short) ((v & 0x80) != 0 ? 0x84 - t : t - 0x84);
			}
			ulaw = table;
		}
	}

	/** Frees the ringtone player. */
	public static void release() {
		if (player != null) {
			player.release();
			player = null;
		}
	}

	public void stopRingtone() {
		if (player != null) {
			player.stop();
			release();
		}
	}

	/** A linear sample (clipped) as µ-law. */
	static byte encode(int sample) {
		int sign = sample < 0 ? 0x80 : 0;
		int s = Math.min(Math.abs(sample), 32635) + 0x84;
		int exp = 7;
		for (int mask = 0x4000; (s & mask) == 0 && exp > 0; mask >>= 1) {
			exp--;
		}
		return (byte) ~(sign | exp << 4 | (s >> (exp + 3)) & 0x0f);
	}
}
