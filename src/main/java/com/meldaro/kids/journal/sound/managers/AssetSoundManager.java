/*
 * Plays a short click sound from the app assets through a single-stream SoundPool singleton. Each
 * click loads the asset, plays it when loading completes, and unloads it again. The concrete class
 * is chosen once, at first getInstance, from the sound preference, and stays until release(). Each
 * getInstance call also refreshes the shared context and the stream volume used for playback.
 */
package com.meldaro.kids.journal.sound.managers;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;
import android.preference.PreferenceManager;

import com.meldaro.kids.journal.R;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

public class AssetSoundManager {

    private static final Object lock = new Object();
    private static volatile AssetSoundManager instance;
    private SoundPool pool;
    /**
     * Holds the stream IDs returned by play so that stop() can halt them.
     */
    private final Set<Integer> streamCache;
    private static Context ctx;
    /**
     * Set from the music stream level on each getInstance call, with 1 as the default.
     */
    private static int streamVolume = 1;

    protected AssetSoundManager() {
        // With at most one stream, a new click replaces any click still playing.
        pool = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
        pool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
            @Override
            public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
                // Playback is triggered by load completion, and the sample is unloaded right
                // after, so every click loads the file again.
                doPlay(streamVolume, sampleId);
                soundPool.unload(sampleId);
            }
        });
        streamCache = new HashSet<>();
    }

    public static AssetSoundManager getInstance(Context context) {
        // Overwritten on every call; playCorrectClick opens assets through the most recently
        // passed context.
        ctx = context;
        if (instance == null) {
            synchronized (lock) {
                if (instance == null) {
                    // A null context counts as sound on, so the full manager is created.
                    instance = AssetSoundManager.isUseSound(context) ? new AssetSoundManager() : new FreeSoundManager();
                }
            }
        }
        // The volume is reset to 1 first and is kept only when no AudioManager is available.
        streamVolume = 1;
        if (context != null) {
            AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            if (audioManager != null) {
                streamVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            }
        }
        return instance;
    }

    private static boolean isUseSound(Context context) {
        if (context == null) {
            return true;
        }
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(context.getString(R.string.key_use_sound), true);
    }

    // Loads the click sample; playback starts once loading completes
    public synchronized void playCorrectClick() {
        // pool is null once releaseInstance has run on this object.
        if (pool == null) {
            return;
        }
        try {
            pool.load(ctx.getAssets().openFd("correct_click.mp3"), 1);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void doPlay(int streamVolume, Integer sampleId) {
        // Stopping first keeps only one click stream tracked and playing at a time.
        stop();
        if (pool == null) {
            return;
        }

        int streamId = pool.play(sampleId, streamVolume, streamVolume,
                1, 0, 1f);
        streamCache.add(streamId);
    }

    /**
     * Does nothing when no instance exists, for example after release().
     */
    public static synchronized void stop() {
        if (instance != null) {
            for (Integer streamId : instance.streamCache) {
                instance.pool.stop(streamId);
            }
            instance.streamCache.clear();
        }
    }

    /**
     * Clears the singleton, so the next getInstance picks the class again from the current
     * preference.
     */
    public static synchronized void release() {
        if (instance != null) {
            instance.releaseInstance();
            instance = null;
        }
    }

    private void releaseInstance() {
        pool.release();
        pool = null;
    }
}
