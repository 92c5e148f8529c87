/*
 * Screen that loads a journal by the id passed in its intent, then plays it as a podcast through
 * the shared AudioPlayer instance. When LoadJournalXml finishes, initializePodcastPlayer binds the
 * views and starts playback. Half a second later it sizes the seek bar and starts a loop that,
 * every half second, copies the play position into the seek bar and the elapsed-time text. The
 * isTimeListenerSet flag keeps that loop alive: closing, completion and destruction clear it, and
 * closing or completion also reset the player.
 */
package com.meldaro.kids.journal.sound.podcasts;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.meldaro.kids.journal.R;
import com.meldaro.kids.journal.TrackableActionBarActivity;
import com.meldaro.kids.journal.entity.Journal;
import com.meldaro.kids.journal.entity.PageElement;
import com.meldaro.kids.journal.sound.players.AudioPlayer;
import com.meldaro.kids.journal.utils.FileUtils;
import com.meldaro.kids.journal.viewer.LoadJournalXml;

public class PodcastPlayerActivity
        extends TrackableActionBarActivity
        implements IPodcastCompleteListener {

    /**
     * Progress value the seek bar is rewound to when the podcast completes.
     */
    private static final int START_TIME = 0;
    private static final int HALF_SECOND_DELAY_IN_MILLIS = 500;

    /**
     * True while the progress loop should keep reposting itself; only positionListener sets it.
     */
    private boolean isTimeListenerSet;

    private ImageView playPauseController;
    private SeekBar podcastSeekLine;
    private TextView timeRemain;
    private TextView duration;
    /**
     * The no-argument Handler binds to the looper of the thread that builds the activity, so
     * delayed runnables run on that same thread.
     */
    private Handler timeHandler = new Handler();

    /**
     * Updates time and progress of seek line
     */
    private void positionListener() {
        isTimeListenerSet = true;
        // The runnable reposts itself through timeHandler, and each tick rechecks the flag, so
        // clearing the flag ends the loop at its next tick. Example: a position of 75000 ms sets
        // progress 75 and the text "01:15".
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
            if (isTimeListenerSet) {
                AudioPlayer podcastPlayer = AudioPlayer.getInstance();
                int podcastTime = podcastPlayer.getTrackTimePosition();

                // Positions past the track end are not shown, but the loop still reposts.
                if (podcastTime <= podcastPlayer.getTrackEndTime()) {
                    podcastSeekLine.setProgress(AudioPlayerUtils.toSeconds(podcastTime));
                    timeRemain.setText(AudioPlayerUtils.toMinutes(podcastTime));
                }
                timeHandler.postDelayed(this, HALF_SECOND_DELAY_IN_MILLIS);
            }
            }
        });
    }

    /**
     * Initialize ui elements
     *
     * @param journal podcast
     */
    private void initializePodcastPlayer(Journal journal) {
        ImageView logo = (ImageView) findViewById(R.id.podcast_logo);
        playPauseController = (ImageView) findViewById(R.id.podcast_play_pause);
        TextView title = (TextView) findViewById(R.id.podcast_title);
        podcastSeekLine = (SeekBar) findViewById(R.id.podcast_length);
        timeRemain = (TextView) findViewById(R.id.podcast_time_remain);
        duration = (TextView) findViewById(R.id.podcast_duration);

        title.setText(journal.name);
        // The logo is the image of the first element on the first page, read from the journal's
        // zip by its id. Page 0 must have at least one element, and that element must be a
        // PageElement.
        logo.setImageBitmap(FileUtils.getBitmapFromZip(
                    ((PageElement) journal.getPageAtPosition(0).getElements().get(0)).image,
                    journal.id
            ));
        final AudioPlayer podcastPlayer = AudioPlayer.getInstance();

        playPauseController.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (podcastPlayer.isPaused()) {
                    podcastPlayer.resume();
                    playPauseController.setImageResource(R.drawable.ic_pause);
                } else {
                    podcastPlayer.pause();
                    playPauseController.setImageResource(R.drawable.ic_play);
                }
            }
        });
        // Playback starts first, and then this screen registers for the completion callback.
        podcastPlayer.playPodcast(journal);
        podcastPlayer.setPodcastCompleteListener(this);
        // A loop that is already running is not started a second time.
        if (!isTimeListenerSet) {
            // The end time is read half a second after playback starts. The seek bar works in
            // whole seconds, so 185000 ms gives a max of 185 and the text "03:05".
            timeHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    int durationTime = podcastPlayer.getTrackEndTime();
                    podcastSeekLine.setMax(AudioPlayerUtils.toSeconds(durationTime));
                    duration.setText(AudioPlayerUtils.toMinutes(durationTime));
                    positionListener();
                }
            }, HALF_SECOND_DELAY_IN_MILLIS);
        }
        // Dragging does nothing by itself because onProgressChanged is empty. The player seeks
        // once, on release, converting seconds back to milliseconds (42 becomes 42000).
        podcastSeekLine.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {}

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {}

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                podcastPlayer.toTime(AudioPlayerUtils.toMilliseconds(seekBar.getProgress()));
            }
        });
    }

    /**
     * Shared by the Up button and back. The flag is cleared before the reset, so the next loop
     * tick stops instead of polling the reset player.
     */
    private void closePlayer() {
        isTimeListenerSet = false;
        AudioPlayer.reset();
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_podcast_player);

        // The launching intent must carry a "journal_id" string extra. The views and playback are
        // set up only after loading finishes.
        LoadJournalXml specificAsyncJournalLoader = new LoadJournalXml(getIntent().getExtras().getString("journal_id")) {
            @Override
            protected void onPostExecute(Boolean success) {
                initializePodcastPlayer(getJournal());
            }
        };

        specificAsyncJournalLoader.execute();

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Get a support ActionBar corresponding to this toolbar
        ActionBar ab = getSupportActionBar();

        // Enable the Up button
        ab.setDisplayHomeAsUpEnabled(true);

        Drawable cancelDrawable = ContextCompat.getDrawable(this, R.drawable.button_close);

        // Set the icon to the Up button
        ab.setHomeAsUpIndicator(cancelDrawable);


        // The navigation icon, shown as a close button, closes the player just as back does.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closePlayer();
            }
        });

    }

    /**
     * Stops the loop and resets the player, then shows the start state: progress 0, the play icon
     * and the default time text.
     */
    @Override
    public void onPodcastComplete() {
        isTimeListenerSet = false;
        AudioPlayer.reset();
        podcastSeekLine.setProgress(START_TIME);
        playPauseController.setImageResource(R.drawable.ic_play);
        timeRemain.setText(R.string.default_podcast_time);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A screen destroyed without closePlayer, as on rotation, stops its progress loop; the
        // recreated screen starts its own.
        isTimeListenerSet = false;
        // A null token removes every pending post, including the delayed duration setup if it has
        // not run yet.
        timeHandler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onBackPressed() {
        closePlayer();
    }
}
