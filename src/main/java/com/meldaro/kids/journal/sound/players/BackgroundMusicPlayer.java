/*
 * Plays looping background music through its own singleton, separate from AudioPlayer's. It
 * restarts only when the requested file changes, and an empty name stops the music.
 */
package com.meldaro.kids.journal.sound.players;

import android.content.Context;
import android.media.MediaPlayer;

import com.meldaro.kids.journal.config.Config;
import com.meldaro.kids.journal.utils.AppUtils;
import com.meldaro.kids.journal.utils.TextUtils;

public class BackgroundMusicPlayer extends AudioPlayer {

    /**
     * Hides AudioPlayer's instance, so the music player and the sound player exist side by side.
     */
    private static volatile AudioPlayer instance;
    private static final Object lock = new Object();

    protected BackgroundMusicPlayer() {
        super();
    }

    public static AudioPlayer getInstance(Context context) {
        if (instance == null) {
            synchronized (lock) {
                if (instance == null) {
                    instance = AppUtils.isUseSound(context) ? new BackgroundMusicPlayer() : new FreeAudioPlayer();
                }
            }
        }
        return instance;
    }


    public static void stop() {
        if (instance != null && instance.mp.isPlaying()) {
            instance.mp.stop();
        }
    }

    public static void release() {
        if (instance != null) {
            instance.releaseInstance();
            instance = null;
        }
    }

    private String lastPlayedFile = null;

    @Override
    public void playNext(Runnable runnable) {
        //do nothing
    }

    @Override
    public void playCorrect() {
        //do nothing
    }

    @Override
    public void playSound(String fileName) {
        if (TextUtils.isEmpty(fileName)) {
            // This calls this class's static stop(). Clearing lastPlayedFile lets the same file
            // start again next time.
            stop();
            this.lastPlayedFile = null;
        } else {
            // Asking again for the current file leaves it playing instead of restarting it.
            if (!equalsPreviosFile(fileName)) {
                super.playSound(fileName);
                this.lastPlayedFile = fileName;
            }
        }
    }

    private boolean equalsPreviosFile(String fileName) {
        return lastPlayedFile != null && lastPlayedFile.equals(fileName);
    }

    @Override
    protected void configure(MediaPlayer mp) {
        mp.setLooping(true);
    }

    @Override
    protected String getTempFileName() {
        return Config.FileNames.TEMP_2_DAT;
    }
}
