package com.talvotia.infusion;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;

import java.util.HashMap;

/**
 * Wraps a SoundPool of up to four streams, loading the beep once at construction and mapping its
 * resource id to the pool's sound id, so playShortResource can play by resource; only the beep is
 * mapped.
 */
public class SoundPoolPlayer {
    private SoundPool mShortPlayer= null;
    private HashMap mSounds = new HashMap();

    public SoundPoolPlayer(Context pContext)
    {
        // setup Soundpool
        this.mShortPlayer = new SoundPool(4, AudioManager.STREAM_MUSIC, 0);

        mSounds.put(R.raw.beep, this.mShortPlayer.load(pContext, R.raw.beep, 1));
    }


    public void playShortResource(int piResource) {
        int iSoundId = (Integer) mSounds.get(piResource);
		this.mShortPlayer.play(iSoundId, 0.99f, 0.99f, 0, 0, 1);
    }

    // Cleanup
    public void release() {
        // Cleanup
        this.mShortPlayer.release();
        this.mShortPlayer = null;
    }
}
