/*
 * Drives the podcast screen through play, pause, seek, end and closing. Time moves only when play
 * advances the main looper's clock, which carries both the shadow player's position and the
 * screen's timed updates, so each assertion follows a known count of milliseconds. The MediaPlayer
 * inside the AudioPlayer singleton is read by reflection to check its position and state.
 * AudioPlayer is reset before and after each test, so no player carries over between tests.
 */
package com.meldaro.kids.journal.sound.podcasts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.meldaro.kids.journal.R;
import com.meldaro.kids.journal.Screens;
import com.meldaro.kids.journal.StubServer;
import com.meldaro.kids.journal.download.DownloadManager;
import com.meldaro.kids.journal.sound.players.AudioPlayer;
import com.meldaro.kids.journal.utils.FileUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;

/**
 * The podcast player on the podcast journal j0006, installed from the server stand-in by the
 * app's DownloadManager. Robolectric's MediaPlayer is told the podcast lasts 10 s.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PodcastPlayerActivityTest {

    /**
     * Set by open. A test that reopens the screen replaces them, so they always refer to the
     * latest screen.
     */
    private ActivityController<PodcastPlayerActivity> controller;
    private PodcastPlayerActivity activity;
    private SeekBar seekBar;
    private TextView timeRemain;

    @Before
    public void installPodcast() throws Exception {
        // Resetting the player and stopping downloads first keeps anything left by an earlier test
        // out of this one.
        AudioPlayer.reset();
        DownloadManager.getInstance().stopAll();
        StubServer.start();
        try {
            // The download must be accepted, and the wait ends once DownloadManager no longer
            // reports j0006 as downloading.
            assertTrue(DownloadManager.getInstance().download(RuntimeEnvironment.getApplication(), "j0006"));
            Screens.waitFor(() -> !DownloadManager.getInstance().isDownloading("j0006"));
        } finally {
            // Stopped in finally, so a failed download still shuts the server down.
            StubServer.stop();
        }
        // AudioPlayer plays the podcast from the temp file it extracts next to the journal folders.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(
                new File(FileUtils.FILES_PATH, "temp.mp3").getAbsolutePath()),
                new ShadowMediaPlayer.MediaInfo(10000, 0));
    }

    @After
    public void resetPlayer() {
        AudioPlayer.reset();
    }

    private void open() {
        controller = Robolectric.buildActivity(
                PodcastPlayerActivity.class, new Intent().putExtra("journal_id", "j0006")).setup();
        activity = controller.get();
        seekBar = activity.findViewById(R.id.podcast_length);
        timeRemain = activity.findViewById(R.id.podcast_time_remain);
        ImageView logo = activity.findViewById(R.id.podcast_logo);
        // Holds open until the logo has its picture, so the screen has finished loading before any
        // test step.
        Screens.waitFor(() -> logo.getDrawable() != null);
    }

    private static void play(long millis) {
        // play(0) runs only the work that is already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static MediaPlayer mediaPlayer() throws Exception {
        // The player is AudioPlayer's private field mp. It is read afresh each time because a
        // released player is replaced when the screen opens again.
        Field field = AudioPlayer.class.getDeclaredField("mp");
        field.setAccessible(true);
        return (MediaPlayer) field.get(AudioPlayer.getInstance());
    }

    private int icon() {
        ImageView button = activity.findViewById(R.id.podcast_play_pause);
        // The resource id the button's picture was made from tells ic_play from ic_pause.
        return shadowOf(button.getDrawable()).getCreatedFromResId();
    }

    private void touchSeekBar(float fraction) {
        long now = SystemClock.uptimeMillis();
        // The touch lands the given fraction along the track between the paddings, so 0.7 is 70 %
        // of the way from the track's left end.
        float x = seekBar.getPaddingLeft()
                + fraction * (seekBar.getWidth() - seekBar.getPaddingLeft() - seekBar.getPaddingRight());
        float y = seekBar.getHeight() / 2f;
        seekBar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        // Down and up 50 ms apart at the same spot, as one tap on the bar.
        seekBar.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    @Test
    public void playsPausesSeeksAndResetsAtTheEnd() throws Exception {
        open();
        TextView duration = activity.findViewById(R.id.podcast_duration);
        assertEquals("Сказка на ночь", ((TextView) activity.findViewById(R.id.podcast_title)).getText().toString());

        // Playing: the duration shows, the seek bar and the time follow the track.
        play(2000);
        // The 10 000 ms duration reads 00:10, and the bar's maximum is 10, so the bar counts whole
        // seconds. After 2000 ms it stands at 2.
        assertEquals("00:10", duration.getText().toString());
        assertEquals(10, seekBar.getMax());
        assertEquals(2, seekBar.getProgress());
        // podcast_time_remain shows the time played so far, 00:02, not the time left.
        assertEquals("00:02", timeRemain.getText().toString());
        Screens.save(activity, "podcast_playing");

        // Pause keeps the position; play goes on from it.
        activity.findViewById(R.id.podcast_play_pause).performClick();
        assertEquals(R.drawable.ic_play, icon());
        // While paused, 3000 ms pass and the time stays at 00:02.
        play(3000);
        assertEquals("00:02", timeRemain.getText().toString());
        activity.findViewById(R.id.podcast_play_pause).performClick();
        assertEquals(R.drawable.ic_pause, icon());
        play(1000);
        // Resumed from 2 s, one more second gives 00:03.
        assertEquals("00:03", timeRemain.getText().toString());

        // Releasing the seek bar's thumb at 70 % moves playback there.
        touchSeekBar(0.7f);
        // 70 % of the bar's 10 steps is 7.
        assertEquals(7, seekBar.getProgress());
        play(0);
        // After play(0) has run the pending seek, the player stands at 7000 ms.
        assertEquals(7000, mediaPlayer().getCurrentPosition());
        play(1000);
        assertEquals("00:08", timeRemain.getText().toString());

        // At the end the screen goes back to its start and the player is released.
        MediaPlayer finished = mediaPlayer();
        // The player is read before the end because it is released there. From 8 s, 2500 ms passes
        // the 10 s end, after which the bar, the time and the button are back at their start.
        play(2500);
        assertEquals(0, seekBar.getProgress());
        assertEquals("00:00", timeRemain.getText().toString());
        assertEquals(R.drawable.ic_play, icon());
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(finished).getState());
    }

    @Test
    public void closeAndBackStopPlayback() throws Exception {
        open();
        play(1000);
        MediaPlayer player = mediaPlayer();
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(player).getState());
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        // Each image button in the toolbar is clicked, which closes the screen and releases the
        // player with it.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) {
                toolbar.getChildAt(i).performClick();
            }
        }
        assertTrue(activity.isFinishing());
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());

        open();
        play(1000);
        player = mediaPlayer();
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(player).getState());
        // Back does the same as the toolbar button.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());

        // A screen destroyed while playing, as on rotation, stops following the player.
        open();
        play(1000);
        // The screen is destroyed while the player is still running.
        controller.pause().stop().destroy();
        int progress = seekBar.getProgress();
        play(2000);
        // The bar reads the same after 2000 ms more, so nothing updates the destroyed screen's
        // views.
        assertEquals(progress, seekBar.getProgress());
    }
}
