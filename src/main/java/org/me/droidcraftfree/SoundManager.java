package org.me.droidcraftfree;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;

/**
 * Short sound effects on one SoundPool. Callers pass the effect index: 0 hard item breaks, 1 soft
 * item breaks, 2 growl, 3 explosion, 4 item got, 5 swing, 6 monster hits, 7 ghost, 8 zombie, 9
 * detonating monster, 10 fast monster, 11 dig, 12 sword hit, 13 block placed, 14 death, 15 splash.
 */
public class SoundManager {
	private static SoundManager _instance;
	private static SoundPool mSoundPool;
	private static int[] mSoundIds;
	private static Context mContext;

	private SoundManager() {
	}

	public static synchronized SoundManager getInstance() {
		if (_instance == null) _instance = new SoundManager();
		return _instance;
	}

	public static void initSounds(Context theContext) {
		mContext = theContext;
		mSoundPool = new SoundPool(8, AudioManager.STREAM_MUSIC, 0);
	}

	public static void loadSounds() {
		int[] res = { R.raw.snd_breakhard, R.raw.snd_breaksoft, R.raw.snd_growl, R.raw.snd_explosion,
				R.raw.snd_itemgot, R.raw.snd_swing, R.raw.snd_monsterhit, R.raw.snd_ghost, R.raw.snd_zombie,
				R.raw.snd_detonate, R.raw.snd_fastmonster, R.raw.snd_dig, R.raw.snd_swordhit, R.raw.snd_place,
				R.raw.snd_death, R.raw.snd_splash };
		mSoundIds = new int[res.length];
		for (int i = 0; i < res.length; i++) mSoundIds[i] = mSoundPool.load(mContext, res[i], 1);
	}

	/**
	 * Returns the stream id, which stopSound takes.
	 */
	public static int playSound(int index, float volume, float rate, int loop) {
		return mSoundPool.play(mSoundIds[index], volume, volume, 1, loop, rate);
	}

	/**
	 * -1 means no stream was played, and nothing is stopped.
	 */
	public static void stopSound(int stream) {
		if (stream != -1) mSoundPool.stop(stream);
	}
}
