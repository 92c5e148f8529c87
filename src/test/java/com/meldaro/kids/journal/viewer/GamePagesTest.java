/*
 * Plays each game page in JournalActivity under Robolectric with native graphics on an 800 x 480
 * dp landscape screen. open copies a journal's files from the stub data to where a download leaves
 * them, builds the activity and keeps the page view. touch, tap, drag and stroke turn grid places
 * into pixel events sent to the pager, and viewAt, shows and screenPixel read back what the page
 * draws. Time moves only through idle, which advances the main looper so that delayed turns,
 * checks and resets run, and close saves a screenshot and destroys the activity after each test.
 */
package com.meldaro.kids.journal.viewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.meldaro.kids.journal.JournalApplication;
import com.meldaro.kids.journal.R;
import com.meldaro.kids.journal.Screens;
import com.meldaro.kids.journal.utils.EntityUtils;
import com.meldaro.kids.journal.utils.FileUtils;
import com.meldaro.kids.journal.viewer.page.JournalPageView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Each game page of the server stand-in's games journal (j0003), played in the real viewer with
 * touches handed to its pager, as the screen hands them on. Places are in the pages' 25 x 15 grid
 * (an element's centre), read from the journal's xml. A game that is won lights its completion
 * star (star_grey.png turns star_gold.png and leads on).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class GamePagesTest {

    /**
     * Grid place of the completion star, near the top right of the 25 x 15 grid.
     */
    private static final float[] STAR = {23.25f, 1.75f};

    private ActivityController<JournalActivity> controller;
    private BlockableViewPager pager;
    private JournalPageView page;
    /**
     * Time of the last ACTION_DOWN. Every later event of the same gesture carries it as its down
     * time.
     */
    private long downTime;
    /**
     * Name of the screenshot that close saves, set by open from the journal id and page index.
     */
    private String name;

    @After
    public void close() throws IOException {
        // Only a test that opened a journal has a screen to save and tear down.
        if (controller != null) {
            Screens.save(controller.get(), name + "_played");
            controller.pause().stop().destroy();
        }
    }

    @Test
    public void findAPairWonToTheLastCardRaisesTheQuestsProgress() throws Exception {
        // The quest j0002 has its find-a-pair game (2 x 2) on page 2; pages 0-2 are open.
        prefs().edit().putInt("j0002" + JournalActivity.TAG_PROGRESS, 2).commit();
        open("j0002", 2);
        assertEquals(3, pager.getAdapter().getCount());
        // The face-down picture is kept, and a turned card shows another bitmap.
        Bitmap back = bitmap(page.getChildAt(0));
        flip(page.getChildAt(0));
        assertNotSame(back, bitmap(page.getChildAt(0)));

        // A wrong move: two different faces turn back down and stay in play (a new deal until the
        // first two cards differ). A matched pair stops taking taps.
        flip(page.getChildAt(1));
        // Card 1 still taking taps means the first two cards were a wrong pair. A match takes both
        // out, so the game is dealt again until they differ.
        while (!page.getChildAt(1).hasOnClickListeners()) {
            page.playAgain();
            flip(page.getChildAt(0));
            flip(page.getChildAt(1));
        }
        // Both turned-down cards show the very same back bitmap object.
        assertSame(back, bitmap(page.getChildAt(0)));
        assertSame(back, bitmap(page.getChildAt(1)));
        assertEquals(3, pager.getAdapter().getCount());

        // Tries every two cards still in play.
        List<View> cards = new ArrayList<>();
        for (int i = 0; i < page.getChildCount(); i++) {
            cards.add(page.getChildAt(i));
        }
        // Each card still in play is tried against every later one. A wrong try turns both back
        // and a match takes both out, so each card meets its partner before the outer loop moves
        // past it.
        for (View first : cards) {
            for (View second : cards.subList(cards.indexOf(first) + 1, cards.size())) {
                if (first.hasOnClickListeners() && second.hasOnClickListeners()) {
                    // The pager gains no page before the last pair is found.
                    assertEquals(3, pager.getAdapter().getCount());
                    flip(first);
                    flip(second);
                }
            }
        }
        idle(1500);
        // After the last match, the win opens the next page, giving 4 pages, and the stored
        // progress rises from 2 to 3.
        assertEquals(4, pager.getAdapter().getCount());
        assertEquals(3, prefs().getInt("j0002" + JournalActivity.TAG_PROGRESS, 0));

        // playAgain deals all four cards face down and back in play.
        page.playAgain();
        assertEquals(4, page.getChildCount());
        for (int i = 0; i < 4; i++) {
            assertTrue(page.getChildAt(i).hasOnClickListeners());
            assertSame(back, bitmap(page.getChildAt(i)));
        }
    }

    @Test
    public void spotTheDifferenceIsWonWhenEveryPairIsFound() throws Exception {
        open("j0003", 1);
        // 5,5 is not a difference, so it gets the wrong mark.
        tap(5, 5);
        assertTrue(shows(viewAt(5, 5), "mark_wrong.png"));
        // A found difference is marked in both pictures, at 9,3 and at its partner 21,3.
        tap(9, 3);
        assertTrue(shows(viewAt(9, 3), "mark_ok.png"));
        assertTrue(shows(viewAt(21, 3), "mark_ok.png"));
        assertFalse(won());
        // The second difference, at 15,9, wins the game.
        tap(15, 9);
        assertTrue(won());

        page.playAgain();
        // The 50 ms let the reset run before the marks and the star are read.
        idle(50);
        assertNull(viewAt(9, 3).getDrawable());
        assertNull(viewAt(15, 9).getDrawable());
        assertTrue(shows(viewAt(STAR[0], STAR[1]), "star_grey.png"));
    }

    @Test
    public void dragAndDropIsWonWhenEveryThingIsOnItsTarget() throws Exception {
        open("j0003", 2);
        ImageView apple = viewAt(4.5f, 3.5f);
        ImageView basket = viewAt(17.5f, 3);
        ImageView box = viewAt(17.5f, 10);
        // Dropped on the box, which is the wrong target, the apple goes back to its start and the
        // box is unchanged.
        drag(4.5f, 3.5f, 17.5f, 10);
        assertSame(apple, viewAt(4.5f, 3.5f));
        assertTrue(shows(box, "box.png"));

        // Dropped on the basket, the apple stays, and the basket changes its picture.
        drag(4.5f, 3.5f, 17.5f, 3);
        assertSame(apple, viewAt(17.5f, 3));
        assertTrue(shows(basket, "basket_apple.png"));
        assertFalse(won());
        // The second thing, dropped on the box, completes the game.
        drag(4.5f, 10.5f, 17.5f, 10);
        assertTrue(shows(box, "box_carrot.png"));
        assertTrue(won());

        page.playAgain();
        idle(50);
        assertSame(apple, viewAt(4.5f, 3.5f));
        assertTrue(shows(basket, "basket.png"));
        assertTrue(shows(viewAt(STAR[0], STAR[1]), "star_grey.png"));
    }

    @Test
    public void selectSeveralIsWonWithEveryRedBall() throws Exception {
        open("j0003", 3);
        tap(8.5f, 4.5f);
        // A wrong pick shows the app's wrong-click placeholder in place of its picture.
        assertTrue(shows(viewAt(8.5f, 4.5f), R.drawable.click_wrong_default));
        tap(12, 2);
        assertTrue(shows(viewAt(12, 2), "cloud_small.png"));
        tap(4.5f, 4.5f);
        // Two correct picks, each marked with the correct placeholder, do not yet win, and the
        // third at 18.5,4.5 does.
        tap(11.5f, 9.5f);
        assertTrue(shows(viewAt(11.5f, 9.5f), R.drawable.click_correct_default));
        assertFalse(won());
        tap(18.5f, 4.5f);
        assertTrue(won());

        page.playAgain();
        idle(50);
        // playAgain puts back the pictures the markers had replaced.
        assertTrue(shows(viewAt(8.5f, 4.5f), "cube_blue.png"));
        assertTrue(shows(viewAt(11.5f, 9.5f), "ball_red.png"));
        assertTrue(shows(viewAt(STAR[0], STAR[1]), "star_grey.png"));
    }

    @Test
    public void selectAndActIsWonWhenEachThingIsGivenAndCanBePlayedAgain() throws Exception {
        open("j0003", 5);
        ImageView key = viewAt(3.5f, 3.5f);
        tap(3.5f, 3.5f);
        // With the key picked, a tap on the dog, which is the wrong target, leaves the dog as it
        // is. The key is still picked, since the door opens next.
        tap(18, 10);
        assertTrue(shows(viewAt(18, 10), "dog.png"));
        tap(18, 4);
        assertTrue(shows(viewAt(18, 4), "door_open.png"));
        // The used key no longer shows its picture.
        assertFalse(shows(key, "key.png"));
        assertFalse(won());
        // The open door tapped again counts no second pair.
        tap(18, 4);
        assertFalse(won());
        tap(3.5f, 10.5f);
        // The second thing given to the dog changes its picture and wins.
        tap(18, 10);
        assertTrue(shows(viewAt(18, 10), "dog_happy.png"));
        assertTrue(won());

        page.playAgain();
        idle(50);
        assertTrue(shows(key, "key.png"));
        assertTrue(shows(viewAt(18, 10), "dog.png"));
        assertTrue(shows(viewAt(STAR[0], STAR[1]), "star_grey.png"));
        // After playAgain the same four taps win again.
        for (float[] p : new float[][]{{3.5f, 3.5f}, {18, 4}, {3.5f, 10.5f}, {18, 10}}) {
            tap(p[0], p[1]);
        }
        assertTrue(shows(viewAt(STAR[0], STAR[1]), "star_gold.png"));
    }

    /** Not a game: a tap in the circle fills it with the picked paint, a finger draws on the page. */
    @Test
    public void drawFillsTheShapeAndDrawsWithThePickedPaint() throws Exception {
        open("j0003", 4);
        // The draw page has nothing to win.
        assertFalse(page.isCompletable());
        Bitmap paint = FileUtils.getBitmapFromZip("paint_green.png", "j0003");
        // The paint's colour is read from the centre of its picture and made opaque, to compare
        // with a drawn pixel.
        int green = paint.getPixel(paint.getWidth() / 2, paint.getHeight() / 2) | 0xFF000000;
        tap(21.5f, 4.5f);
        // Picking the paint at 21.5,4.5 and tapping 11,7 fills the circle, while 6.5,2.5 outside
        // the circle stays white.
        tap(11, 7);
        assertEquals(green, screenPixel(11, 7));
        assertEquals(0xFFFFFFFF, screenPixel(6.5f, 2.5f));
        // A finger across the bare page draws, and the pager stays on the page.
        drag(22, 13.5f, 2, 13.5f);
        assertEquals(4, pager.getCurrentItem());
        // The line's middle at 12 is painted green.
        assertEquals(green, screenPixel(12, 13.5f));

        page.playAgain();
        // playAgain clears both the fill and the line.
        assertEquals(0xFFFFFFFF, screenPixel(11, 7));
        assertEquals(0xFFFFFFFF, screenPixel(12, 13.5f));
    }

    @Test
    public void connectTheDotsIsWonWithTheDotsJoinedInOrder() throws Exception {
        open("j0003", 6);
        // Going from the first dot straight to 15.5,11.5 skips one dot, so that dot is not joined.
        stroke(12.5f, 1.5f, 15.5f, 11.5f);
        assertTrue(shows(viewAt(15.5f, 11.5f), "dot.png"));
        assertFalse(won());
        // Through all five dots in order, the dots change to their done picture and the big star
        // appears.
        stroke(12.5f, 1.5f, 17.5f, 5.5f, 15.5f, 11.5f, 9.5f, 11.5f, 7.5f, 5.5f);
        assertTrue(shows(viewAt(15.5f, 11.5f), "dot_done.png"));
        assertTrue(shows(viewAt(12.5f, 6.5f), "star_big.png"));
        assertTrue(won());

        page.playAgain();
        idle(50);
        assertTrue(shows(viewAt(15.5f, 11.5f), "dot.png"));
        assertFalse(shows(viewAt(12.5f, 6.5f), "star_big.png"));
        assertTrue(shows(viewAt(STAR[0], STAR[1]), "star_grey.png"));
    }

    /** Installs the stand-in's journal as its download leaves it (files and version), opens it and shows the page. */
    private void open(String id, int index) throws IOException {
        File from = new File("stubs/server/data", id);
        File to = new File(FileUtils.getSdCardPath(null, id));
        to.mkdirs();
        copy(new File(from, "journal.xml"), new File(to, "journal.xml"));
        // Only the images zip named for the running device is copied, as idata.dat, and sounds.zip
        // goes to sdata.dat.
        copy(new File(from, EntityUtils.getImagesZipNameForDevice(JournalApplication.DEVICE)), new File(to, "idata.dat"));
        copy(new File(from, "sounds.zip"), new File(to, "sdata.dat"));
        prefs().edit().putFloat(id + "_installed_version", 1.0f).commit();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), JournalActivity.class)
                .putExtra("journal_id", id);
        controller = Robolectric.buildActivity(JournalActivity.class, intent).setup();
        pager = controller.get().findViewById(R.id.viewer_pager);
        // The adapter is set once the journal has loaded.
        Screens.waitFor(() -> pager.getAdapter() != null);
        // false jumps straight to the page without scrolling, and idle lets it be laid out before
        // its view is taken.
        pager.setCurrentItem(index, false);
        idle(50);
        page = (JournalPageView) ((JournalPagerAdapter) pager.getAdapter()).getViewAtPosition(index);
        name = "game_" + id + "_" + index;
    }

    private static void copy(File from, File to) throws IOException {
        Files.copy(from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    private static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private boolean won() {
        ImageView star = viewAt(STAR[0], STAR[1]);
        return star.hasOnClickListeners() && shows(star, "star_gold.png");
    }

    /** A finger event on the pager at a grid place of the page it shows. */
    private boolean touch(int action, float gridX, float gridY) {
        long now = SystemClock.uptimeMillis();
        if (action == MotionEvent.ACTION_DOWN) {
            downTime = now;
        }
        MotionEvent event = MotionEvent.obtain(downTime, now, action,
                gridX * page.getWidth() / 25f, gridY * page.getHeight() / 15f, 0);
        // The event goes to the pager, as the screen would send it, so the pager can take it as a
        // swipe or hand it on to the page.
        boolean taken = pager.dispatchTouchEvent(event);
        // The event is recycled once it has been dispatched.
        event.recycle();
        return taken;
    }

    private void tap(float gridX, float gridY) {
        touch(MotionEvent.ACTION_DOWN, gridX, gridY);
        touch(MotionEvent.ACTION_UP, gridX, gridY);
        // 50 ms let the page react to the tap.
        idle(50);
    }

    private void drag(float fromX, float fromY, float toX, float toY) {
        touch(MotionEvent.ACTION_DOWN, fromX, fromY);
        // Four moves, each a quarter of the way, with 16 ms between them. From x 4.5 to 17.5 they
        // land at 7.75, 11, 14.25 and 17.5.
        for (int step = 1; step <= 4; step++) {
            touch(MotionEvent.ACTION_MOVE, fromX + (toX - fromX) * step / 4, fromY + (toY - fromY) * step / 4);
            idle(16);
        }
        touch(MotionEvent.ACTION_UP, toX, toY);
        idle(50);
    }

    /** One finger from the first place through the others (x, y pairs), then lifted. */
    private void stroke(float... places) {
        touch(MotionEvent.ACTION_DOWN, places[0], places[1]);
        for (int i = 2; i < places.length; i += 2) {
            touch(MotionEvent.ACTION_MOVE, places[i], places[i + 1]);
        }
        // The finger lifts at the last place. places must hold an even count, at least one x, y
        // pair.
        touch(MotionEvent.ACTION_UP, places[places.length - 2], places[places.length - 1]);
        idle(50);
    }

    /** Taps a card and waits until it has turned and, if it is the second, has been checked. */
    private void flip(View card) {
        idle(50);
        // The card's centre in pixels is turned back into grid units, the inverse of touch.
        tap((card.getLeft() + card.getWidth() / 2f) * 25f / page.getWidth(),
                (card.getTop() + card.getHeight() / 2f) * 15f / page.getHeight());
        // 1500 ms covers the turn and the check of a pair.
        idle(1500);
    }

    /** The topmost shown picture at a grid place of the page. */
    private ImageView viewAt(float gridX, float gridY) {
        float x = gridX * page.getWidth() / 25f;
        float y = gridY * page.getHeight() / 15f;
        // Children are searched from last to first, so the one drawn on top is found first. Only
        // visible ImageViews count, and a point on the right or bottom edge is outside.
        for (int i = page.getChildCount() - 1; i >= 0; i--) {
            View child = page.getChildAt(i);
            if (child instanceof ImageView && child.getVisibility() == View.VISIBLE
                    && x >= child.getLeft() && x < child.getRight() && y >= child.getTop() && y < child.getBottom()) {
                return (ImageView) child;
            }
        }
        return null;
    }

    private static Bitmap bitmap(View view) {
        Drawable drawable = ((ImageView) view).getDrawable();
        // A drawable that is not a bitmap, or a missing one, gives null.
        return drawable instanceof BitmapDrawable ? ((BitmapDrawable) drawable).getBitmap() : null;
    }

    private static boolean shows(ImageView view, String image) {
        Bitmap bitmap = bitmap(view);
        // Compares pixels with the picture decoded from the open journal's images zip.
        return bitmap != null && bitmap.sameAs(FileUtils.getBitmapFromZip(image, JournalActivity.projectId));
    }

    /** The page has no marker pictures of its own: the app's placeholders stand in. */
    private static boolean shows(ImageView view, int marker) {
        // Drawables loaded from the same resource share one ConstantState, so equal states mean
        // the marker is shown.
        return view.getDrawable().getConstantState() == view.getContext().getDrawable(marker).getConstantState();
    }

    private int screenPixel(float gridX, float gridY) {
        Bitmap screen = Bitmap.createBitmap(page.getWidth(), page.getHeight(), Bitmap.Config.ARGB_8888);
        // The page is drawn into an off-screen bitmap of its own size, and the pixel is read at
        // the rounded grid place.
        page.draw(new Canvas(screen));
        return screen.getPixel(Math.round(gridX * page.getWidth() / 25f), Math.round(gridY * page.getHeight() / 15f));
    }
}
