/*
 * Wraps one MediaPlayer as a singleton for short sounds and podcasts. A sound name is copied to a
 * temp file, then the player is reset and prepared asynchronously. onPrepared starts playback and
 * calls the configure hook. Pause and resume keep the position in currentTime alongside the
 * isPaused flag. The completion listener is swapped between the autoplay default, a podcast
 * listener and one-shot playNext callbacks. Subclasses change behaviour through configure,
 * getTempFileName and playSound.
 */
package com.meldaro.kids.journal.sound.players;

import android.content.Context;
import android.media.MediaPlayer;

import com.meldaro.kids.journal.config.Config;
import com.meldaro.kids.journal.entity.Journal;
import com.meldaro.kids.journal.entity.PageTextAndSound;
import com.meldaro.kids.journal.sound.podcasts.IPodcastCompleteListener;
import com.meldaro.kids.journal.utils.AppUtils;
import com.meldaro.kids.journal.utils.FileUtils;
import com.meldaro.kids.journal.utils.TextUtils;
import com.meldaro.kids.journal.viewer.JournalActivity;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class AudioPlayer {

    private static volatile AudioPlayer instance;
    /**
     * Package-private so BackgroundMusicPlayer's static stop() can reach it.
     */
    final MediaPlayer mp;
    private static final Object lock = new Object();
    /**
     * Both lists are static, shared by every player and refilled by setCorrectAndWrongPhrases.
     */
    public static final List<String> correctPhrases = new ArrayList<>();
    public static final List<String> wrongPhrases = new ArrayList<>();
    private Runnable onAutoplayListener;
    private IPodcastCompleteListener podcastCompleteListener;

    protected AudioPlayer() {
        mp = new MediaPlayer();
        mp.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(final MediaPlayer mp) {
                mp.start();
                // configure runs after start, so subclass settings such as looping apply to a
                // stream that is already playing.
                configure(mp);
            }
        });
        mp.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
                // Returning false makes MediaPlayer call the current OnCompletionListener after an
                // error.
                return false;
            }
        });
    }

    public void setPodcastCompleteListener(IPodcastCompleteListener podcastCompleteListener) {
        this.podcastCompleteListener = podcastCompleteListener;
    }

    /**
     * Starts true, so the first resume() seeks to currentTime 0 and starts playback.
     */
    private boolean isPaused = true;

    public void resume() {
        if (!mp.isPlaying() && isPaused) {
            mp.seekTo(currentTime);
            isPaused = false;
            mp.start();
        }
    }

    public void pause() {
        if (mp.isPlaying() && !isPaused) {
            // The position is saved so resume() can seek back to it.
            currentTime = mp.getCurrentPosition();
            isPaused = true;
            mp.pause();
        }
    }

    private int currentTime;
    public void toTime(int time) {
        // Stored as well, so a later resume() seeks to this time rather than the last pause point.
        currentTime = time;
        mp.seekTo(time);
    }

    /**
     * Drops the singleton, so the next getInstance(context) chooses the class again.
     */
    public static void reset() {
        stop();
        release();
    }

    public int getTrackTimePosition() {
        return mp.getCurrentPosition();
    }

    public int getTrackEndTime() {
        return mp.getDuration();
    }

    public boolean isPaused() {
        return isPaused;
    }

    public static void setCorrectAndWrongPhrases(Journal project) {
        // Both lists are cleared before refilling, so they hold only this journal's phrases.
        correctPhrases.clear();
        correctPhrases.addAll(project.getCorrectPhrases());
        wrongPhrases.clear();
        wrongPhrases.addAll(project.getWrongPhrases());
    }

    public void playSound(String fileName) {
        if (TextUtils.isEmpty(fileName)) {
            return;
        }

        // Restores the autoplay listener, replacing any podcast or playNext listener left from
        // earlier.
        mp.setOnCompletionListener(onCompletionListener);

        String saveTo = FileUtils.getSdCardPath(Config.FileNames.SOUNDS_DAT, JournalActivity.projectId);
        // When the copy fails, file is null and nothing plays.
        File file = FileUtils.copyStreamToTempFile(fileName, saveTo, getTempFileName());
        if (file != null) {
            doPlay(file.getAbsolutePath());
        }
    }

    public void playPodcast(Journal project) {
        // A podcast request is ignored while anything is playing.
        if (mp.isPlaying()) {
            return;
        }
        // The podcast is the sound of the first text-and-sound item on page 0.
        String fileName = ((PageTextAndSound) project.getPageAtPosition(0).getTextAndSounds().get(0)).sound;

        if (TextUtils.isEmpty(fileName)) {
            return;
        }

        String saveTo = FileUtils.getSdCardPath(Config.FileNames.SOUNDS_DAT, project.id);
        File file = FileUtils.copyStreamToTempFile(fileName, saveTo, Config.FileNames.TEMP_DAT);
        if (file != null) {
            doPlay(file.getAbsolutePath());
            isPaused = false;
        }

        // This listener is installed even when the file copy failed.
        mp.setOnCompletionListener(
                new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mediaPlayer) {
                        if (podcastCompleteListener != null) {
                            podcastCompleteListener.onPodcastComplete();
                        }
                    }
                }
        );
    }

    private void doPlay(String path) {
        try {
            // reset() returns the player to its idle state, which setDataSource requires.
            // prepareAsync returns at once, and playback starts in onPrepared.
            mp.reset();

            mp.setDataSource(path);
            mp.prepareAsync();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static void stop() {
        // Only a playing player is stopped; a paused one is left as is.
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

    void releaseInstance() {
        mp.release();
        // Each class deletes the temp file named by its own getTempFileName.
        FileUtils.removeTempAudioFile(getTempFileName());
    }

    public static AudioPlayer getInstance(Context context) {
        if (instance == null) {
            synchronized (lock) {
                if (instance == null) {
                    // The class is picked only when the instance is created; later preference
                    // changes need reset() to take effect.
                    instance = AppUtils.isUseSound(context) ? new AudioPlayer() : new FreeAudioPlayer();
                }
            }
        }
        return instance;
    }

    /**
     * Without a context, always creates a full AudioPlayer if none exists.
     */
    public static AudioPlayer getInstance() {
        if (instance == null) {
            synchronized (lock) {
                if (instance == null) {
                    instance = new AudioPlayer();
                }
            }
        }
        return instance;
    }

    /**
     * While playing, runnable waits for completion, then the autoplay listener is restored, so it
     * fires once. Otherwise it runs at once.
     */
    public void playNext(final Runnable runnable) {
        if (mp.isPlaying()) {
            mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mediaPlayer) {
                    runnable.run();
                    mediaPlayer.setOnCompletionListener(onCompletionListener);
                }
            });
        } else {
            runnable.run();
        }
    }

    private final Random random = new Random();
    private boolean autoplay = false;
    /**
     * Static, so the last played index is kept across player instances.
     */
    private static int lastCorrect = -1;

    private final MediaPlayer.OnCompletionListener onCompletionListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mediaPlayer) {
            // Runs the autoplay callback only when autoplay is enabled and a listener is set.
            if (autoplay && onAutoplayListener != null) {
                onAutoplayListener.run();
            }
        }
    };

    public void playCorrect() {
        lastCorrect = doPlayFromArray(lastCorrect, correctPhrases);
    }

    /**
     * Returns the index played: -1 for an empty list and always 0 for one item. With more items it
     * redraws until the index differs from lastPlayed. For example, with 3 phrases and lastPlayed
     * 1, a draw of 1 is redrawn, a draw of 2 plays and 2 is returned.
     */
    private int doPlayFromArray(int lastPlayed, List<String> array) {
        if (array.size() == 0) {
            return -1;
        }
        if (array.size() == 1) {
            playSound(array.get(0));
            return 0;
        }
        int index = random.nextInt(array.size());
        while (index == lastPlayed) {
            index = random.nextInt(array.size());
        }
        playSound(array.get(index));
        return index;
    }

    public void setAutoplay(boolean enabled) {
        this.autoplay = enabled;
    }

    public void setOnAutoplayListener(Runnable listener) {
        this.onAutoplayListener = listener;
    }

    /**
     * Hook called right after playback starts; subclasses override it.
     */
    protected void configure(MediaPlayer mp) {

    }

    /**
     * Subclasses return a different name so their temp files don't overwrite each other.
     */
    protected String getTempFileName() {
        return Config.FileNames.TEMP_DAT;
    }
}
