/*
 * Robolectric tests that drive JournalActivity end to end in a landscape 800 x 480 configuration
 * with native graphics. Each test installs a journal by copying files from stubs/server/data into
 * FileUtils.FILES_PATH and storing an installed-version preference. It then opens the viewer
 * through open(), which registers a 1 s clip for temp.mp3, keeps the created ShadowMediaPlayer in
 * player, and waits for loading to end or the activity to finish. Robolectric draws nothing by
 * itself, so frames() advances the main looper in 50 ms steps and draws the window each step, and
 * swipe() builds on it. tearDown relies on the shared controller field to shut down whichever
 * viewer a test started, then clears page animations, players, the sound manager and StubServer.
 */
package com.meldaro.kids.journal.viewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.TextView;

import com.meldaro.kids.journal.R;
import com.meldaro.kids.journal.Screens;
import com.meldaro.kids.journal.StubServer;
import com.meldaro.kids.journal.catalog.StructuredCatalogActivity;
import com.meldaro.kids.journal.sound.managers.AssetSoundManager;
import com.meldaro.kids.journal.sound.players.AudioPlayer;
import com.meldaro.kids.journal.utils.FileUtils;
import com.meldaro.kids.journal.viewer.page.animation.AnimationsMananager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The viewer (job 9) as a user runs it: a journal installed the way the download leaves it, opened
 * from the catalog, pages turned by swipe and by the preview gallery, a quest unlocked, a click
 * action, a damaged journal.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h480dp-land")
public class JournalActivityTest {

    /**
     * Set by open() and by the loading test; tearDown runs its lifecycle only when it is non-null.
     */
    private ActivityController<JournalActivity> controller;
    /**
     * Filled by the create listener in open(), so it holds the shadow of the most recently created
     * MediaPlayer.
     */
    private ShadowMediaPlayer player;

    @After
    public void tearDown() {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        // AnimationsMananager is called statically by page number, so pages 1 to 4 are unloaded to
        // keep one test's animations out of the next.
        for (int page = 1; page <= 4; page++) {
            AnimationsMananager.unloadForPage(page);
        }
        AudioPlayer.release();
        AssetSoundManager.release();
        StubServer.stop();
    }

    @Test
    public void installedJournalOpensFromCatalogAtFirstPageWithTextSoundAndAnimation() throws Exception {
        install("j0001");
        StubServer.start();
        StructuredCatalogActivity catalog = Robolectric.buildActivity(StructuredCatalogActivity.class).setup().get();
        // Waits until the catalog has read its scheme from StubServer; before that the grid has no
        // cells.
        Screens.waitFor(() -> catalog.getScheme() != null);
        // findText returns the visible TextView reading "Spring"; its parent is the grid cell, and
        // the cell's parent is the grid.
        View cell = (View) findText(catalog.getWindow().getDecorView(), "Spring").getParent();
        AdapterView<?> grid = (AdapterView<?>) cell.getParent();
        // Clicking the cell at its own position opens the description fragment the way a tap does.
        grid.performItemClick(cell, grid.getPositionForView(cell), 0);
        // Lets the fragment transaction run so the fragment's view exists.
        shadowOf(Looper.getMainLooper()).idle();
        TextView open = catalog.getSupportFragmentManager().findFragmentByTag("description_fragment")
                .getView().findViewById(R.id.journal_buy_button);
        // The button reads as the open action rather than buy because install() marked the journal
        // installed.
        assertEquals(catalog.getString(R.string.catalog_action_open), open.getText().toString());
        open.performClick();

        // The intent the catalog started is passed through open(), so the viewer is built from the
        // catalog's own extras.
        JournalActivity viewer = open(shadowOf(catalog).getNextStartedActivity());
        BlockableViewPager pager = viewer.findViewById(R.id.viewer_pager);
        assertEquals(0, pager.getCurrentItem());
        assertEquals(4, pager.getAdapter().getCount());
        assertEquals("Наступила весна. Нажми на солнце, облако и стрелку.", bottomText(viewer));
        assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());
        // The page sound is played from temp.mp3 under FILES_PATH, the same path open() registered
        // as a 1 s clip.
        assertTrue(new File(FileUtils.FILES_PATH, "temp.mp3").isFile());
        // The bird's ON_OPEN frame animation runs from the start: its frames follow each other.
        ImageView bird = (ImageView) page(viewer, 0).getChildAt(2);
        Bitmap first = ((BitmapDrawable) bird.getDrawable()).getBitmap();
        // Frames are compared by bitmap identity, so any frame change within 400 ms passes.
        frames(viewer, 400);
        assertNotSame(first, ((BitmapDrawable) bird.getDrawable()).getBitmap());
        Screens.save(viewer, "viewer_first_page");
    }

    @Test
    public void swipeAndGalleryTurnPages() throws Exception {
        install("j0001");
        JournalActivity viewer = open(viewerIntent("j0001"));
        BlockableViewPager pager = viewer.findViewById(R.id.viewer_pager);
        // Dragging from x = 700 to x = 100 moves the finger left, which turns to the next page.
        swipe(viewer, pager, 700, 100);
        assertEquals(1, pager.getCurrentItem());
        assertEquals("Это луг. Нажми на цветок, чтобы пойти дальше.", bottomText(viewer));

        // The handle is looked up by its tag inside the top panel; 500 ms of frames let the
        // gallery show.
        viewer.findViewById(R.id.topPanel).findViewWithTag("handle").performClick();
        frames(viewer, 500);
        Gallery gallery = viewer.findViewById(R.id.top_panel_content);
        assertTrue(gallery.isShown());
        // The gallery follows the pager: after one swipe, preview 1 is selected and carries
        // BORDER_COLOR.
        assertEquals(1, gallery.getSelectedItemPosition());
        assertEquals(JournalActivity.BORDER_COLOR, ((ColorDrawable) gallery.getSelectedView().getBackground()).getColor());
        Screens.save(viewer, "viewer_gallery");
        // A null view with position 3 and id 3 jumps straight to the last page; 1500 ms covers the
        // pager scroll and the panel closing.
        gallery.performItemClick(null, 3, 3);
        frames(viewer, 1500);
        assertEquals(3, pager.getCurrentItem());
        assertEquals("Вот и всё. Начнём сначала?", bottomText(viewer));
        assertFalse(gallery.isShown());
        Screens.save(viewer, "viewer_last_page");
    }

    @Test
    public void questStopsAtItsProgressAndUnlocksOnCompletion() throws Exception {
        install("j0002");
        JournalActivity viewer = open(viewerIntent("j0002"));
        BlockableViewPager pager = viewer.findViewById(R.id.viewer_pager);
        Gallery gallery = viewer.findViewById(R.id.top_panel_content);
        // Only 2 of the quest's pages are reachable at the starting progress.
        assertEquals(2, pager.getAdapter().getCount());
        swipe(viewer, pager, 700, 100);
        // The second swipe stays on page 1 because the adapter has no page 2 yet.
        swipe(viewer, pager, 700, 100);
        assertEquals(1, pager.getCurrentItem());
        // Preview 2 lies past the progress, so clicking it leaves the pager where it is.
        gallery.performItemClick(null, 2, 2);
        frames(viewer, 1000);
        assertEquals(1, pager.getCurrentItem());

        ViewGroup balls = page(viewer, 1);
        // Clicking the first three children of page 1 completes its task.
        for (int i = 0; i < 3; i++) {
            balls.getChildAt(i).performClick();
        }
        frames(viewer, 300);
        Screens.save(viewer, "viewer_quest_completed");
        // Completion raises the count to 3 and stores progress 2 under the journal id plus
        // TAG_PROGRESS.
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals(2, prefs().getInt("j0002" + JournalActivity.TAG_PROGRESS, 0));
        gallery.performItemClick(null, 2, 2);
        frames(viewer, 1000);
        assertEquals(2, pager.getCurrentItem());
        assertEquals("Открой карточки парами.", bottomText(viewer));
    }

    @Test
    public void clickActionSwapsImageAndTurnsToItsPageAfterTheAnimation() throws Exception {
        install("j0001");
        // A start page saved under the id plus TAG_START_PAGE makes the viewer open at index 2.
        prefs().edit().putInt("j0001" + JournalActivity.TAG_START_PAGE, 2).commit();
        JournalActivity viewer = open(viewerIntent("j0001"));
        BlockableViewPager pager = viewer.findViewById(R.id.viewer_pager);
        frames(viewer, 1000);
        assertEquals(2, pager.getCurrentItem());
        assertEquals("Пчела летит над полем.", bottomText(viewer));

        ImageView bee = (ImageView) page(viewer, 2).getChildAt(0);
        bee.performClick();
        // The click swaps in bee_fly.png from the journal's image archive before any frame runs.
        assertTrue(((BitmapDrawable) bee.getDrawable()).getBitmap()
                .sameAs(FileUtils.getBitmapFromZip("bee_fly.png", "j0001")));
        // Still on the page while the click animation runs; the page turns when it ends.
        assertEquals(2, pager.getCurrentItem());
        // The page turn waits for the click animation, so it must still be running here.
        assertTrue(bee.getAnimation() != null && !bee.getAnimation().hasEnded());
        frames(viewer, 1500);
        assertEquals(3, pager.getCurrentItem());
    }

    @Test
    public void damagedJournalClosesTheViewerAndIsStored() throws Exception {
        install("j0001");
        // A truncated root tag makes the journal unreadable, so open() returns once the viewer is
        // finishing.
        Files.write(new File(FileUtils.FILES_PATH, "j0001/journal.xml").toPath(), "<journal".getBytes());
        JournalActivity viewer = open(viewerIntent("j0001"));
        assertTrue(viewer.isFinishing());
        // The damaged journal's id is stored under key_damaged_journal.
        assertEquals("j0001", prefs().getString(viewer.getString(R.string.key_damaged_journal), null));
    }

    @Test
    public void viewerLeftWhileLoadingBuildsNothing() throws Exception {
        install("j0001");
        List<Runnable> held = new ArrayList<>();
        // Each AsyncTask body is collected instead of run, so loading is still pending when the
        // activity is destroyed.
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        controller = Robolectric.buildActivity(JournalActivity.class, viewerIntent("j0001")).setup();
        // Restores the default executor so later tasks run normally.
        ShadowPausedAsyncTask.overrideExecutor(null);
        controller.pause().stop().destroy();
        // The held loading work runs only after destroy; idling delivers its results to the dead
        // activity.
        held.forEach(Runnable::run);
        shadowOf(Looper.getMainLooper()).idle();
        // No adapter means the finished load built nothing for the destroyed viewer.
        assertNull(((BlockableViewPager) controller.get().findViewById(R.id.viewer_pager)).getAdapter());
        // Already destroyed above, so tearDown must not run the lifecycle again.
        controller = null;
    }

    /** Starts the viewer and waits until its journal is read; page sounds play as 1 s clips. */
    private JournalActivity open(Intent intent) {
        // MediaInfo(1000, 0) gives a 1000 ms duration with no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(FileUtils.FILES_PATH + "/temp.mp3"),
                new ShadowMediaPlayer.MediaInfo(1000, 0));
        ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> player = shadow);
        controller = Robolectric.buildActivity(JournalActivity.class, intent).setup();
        JournalActivity viewer = controller.get();
        // A damaged journal finishes the activity and never hides the progress view, so both ends
        // are accepted.
        Screens.waitFor(() -> viewer.isFinishing()
                || viewer.findViewById(R.id.load_journal_progress).getVisibility() == View.GONE);
        return viewer;
    }

    /**
     * Runs the clock in 50 ms frames and draws the window each frame, as the host does (Robolectric
     * draws nothing by itself): pager scrolls and view animations only move on when drawn.
     */
    private static void frames(Activity activity, int millis) {
        View root = activity.getWindow().getDecorView();
        // One bitmap the size of the decor view is reused for every frame.
        Canvas canvas = new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888));
        // 400 ms gives 8 frames; 1500 ms gives 30.
        for (int time = 0; time < millis; time += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            root.draw(canvas);
        }
    }

    /** A finger moving from fromX to toX across the middle of the view. */
    private static void swipe(Activity activity, View view, float fromX, float toX) {
        // Every event shares this down time, so the pager sees one gesture.
        long down = SystemClock.uptimeMillis();
        float y = view.getHeight() / 2f;
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, fromX, y, 0));
        // Ten moves 10 ms apart; from 700 to 100 each step is -60 px (640, 580, ... 100), so the
        // last move lands on toX.
        for (int i = 1; i <= 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE,
                    fromX + (toX - fromX) * i / 10, y, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, toX, y, 0));
        // One second of frames lets the pager settle on its new page.
        frames(activity, 1000);
    }

    private static ViewGroup page(JournalActivity viewer, int position) {
        BlockableViewPager pager = viewer.findViewById(R.id.viewer_pager);
        return (ViewGroup) ((JournalPagerAdapter) pager.getAdapter()).getViewAtPosition(position);
    }

    private static String bottomText(Activity viewer) {
        TextView text = viewer.findViewById(R.id.bottom_panel_content);
        // Returns null when the panel is hidden, so a hidden panel fails the text check instead of
        // matching stale text.
        return text.isShown() ? text.getText().toString() : null;
    }

    private static Intent viewerIntent(String id) {
        return new Intent(RuntimeEnvironment.getApplication(), JournalActivity.class).putExtra("journal_id", id);
    }

    private static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /** Puts the stand-in's files where the download puts them and marks the journal installed. */
    private static void install(String id) throws Exception {
        // Archives are renamed to idata.dat and sdata.dat; the 800x480 image set matches the
        // configured screen.
        File source = new File("stubs/server/data/" + id);
        File target = new File(FileUtils.FILES_PATH, id);
        target.mkdirs();
        copy(new File(source, "journal.xml"), new File(target, "journal.xml"));
        copy(new File(source, "images_800x480.zip"), new File(target, "idata.dat"));
        copy(new File(source, "sounds.zip"), new File(target, "sdata.dat"));
        // An installed version of 1.0f is what marks the journal installed.
        prefs().edit().putFloat(id + JournalActivity.TAG_INSTALLED_VERSION, 1.0f).commit();
    }

    private static void copy(File from, File to) throws Exception {
        // REPLACE_EXISTING lets a later install of the same journal overwrite the earlier files.
        Files.copy(from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    private static TextView findText(View view, String text) {
        // contentEquals compares against any CharSequence, including styled text; hidden matches
        // are skipped.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText()) && view.isShown()) {
            return (TextView) view;
        }
        // Depth-first: the first shown match in child order wins, and null means none was found.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
