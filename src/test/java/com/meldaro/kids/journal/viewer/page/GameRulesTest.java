/*
 * Robolectric tests, run with native graphics, that drive four game pieces through their public
 * calls and check what the player would see: the colouring fill, the pair counter, the
 * connect-the-dots view and the find-a-pair layout. The anonymous page object counts its
 * completed() calls in completions, and the pair and dot tests read that count. JUnit builds a new
 * instance for each test, so the count starts at zero every time. Small helpers build touch events
 * and read back the bitmap an ImageView shows, so the tests can compare both pixels and bitmap
 * identity.
 */
package com.meldaro.kids.journal.viewer.page;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.meldaro.kids.journal.entity.PageElement;
import com.meldaro.kids.journal.utils.ScaleUtils;
import com.meldaro.kids.journal.viewer.BlockableViewPager;
import com.meldaro.kids.journal.viewer.page.connectthedots.ConnectImageView;
import com.meldaro.kids.journal.viewer.page.draw.DrawJournalPageView.OrderedRect;
import com.meldaro.kids.journal.viewer.page.draw.FillHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.List;

/**
 * The rules the game pages rest on: the fill of the colouring page, the pair count that completes
 * a game, the order of the dots, and the find-a-pair grid.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GameRulesTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private int completions;
    /**
     * The controllers under test get this as their ICompletable; it always reports completable and
     * only counts completions.
     */
    private final ICompletable page = new ICompletable() {
        @Override
        public boolean isCompletable() {
            return true;
        }

        @Override
        public void completed() {
            completions++;
        }

        @Override
        public void playAgain() {
        }
    };

    /** A 20 x 10 map halved by an opaque line at x = 10, shown fitted in a 40 x 40 view (10 px bands above and below). */
    @Test
    public void fillFloodsTheTappedSideOfTheOutlineInTheFittedPicture() {
        // A new ARGB_8888 bitmap starts transparent, so the black column at x = 10 splits it into
        // an open left half (x 0 to 9) and an open right half (x 11 to 19).
        Bitmap map = Bitmap.createBitmap(20, 10, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < 10; y++) {
            map.setPixel(10, y, Color.BLACK);
        }
        ImageView view = new ImageView(context);
        // Fitting 20 x 10 into 40 x 40 scales by 2 to 40 x 20, so view point (vx, vy) maps to map
        // pixel (vx / 2, (vy - 10) / 2).
        view.layout(0, 0, 40, 40);
        FillHandler fill = new FillHandler(map, map, Color.RED);

        // View point (10, 20) maps to map pixel (5, 5), left of the line, so only the left half
        // turns red and the line stays black.
        fill.fill(view, up(10, 20));
        Bitmap shown = shown(view);
        assertEquals(Color.RED, shown.getPixel(0, 0));
        assertEquals(Color.RED, shown.getPixel(9, 9));
        assertEquals(Color.BLACK, shown.getPixel(10, 5));
        assertEquals(Color.TRANSPARENT, shown.getPixel(11, 5));

        // View y = 5 lies in the top band and maps to map y -2.5, outside the picture, so the
        // shown bitmap must stay the same instance.
        fill.fill(view, up(20, 5));
        assertSame(shown, shown(view));

        fill.setColor(Color.BLUE);
        // View point (30, 20) maps to map pixel (15, 5) in the right half, which turns blue while
        // the red left half is kept.
        fill.fill(view, up(30, 20));
        shown = shown(view);
        assertEquals(Color.RED, shown.getPixel(5, 5));
        assertEquals(Color.BLUE, shown.getPixel(15, 5));
        // Filling the same region again in the colour it already has must not replace the shown
        // bitmap.
        fill.fill(view, up(30, 20));
        assertSame(shown, shown(view));

        // Reset puts the original map back; the next fill of the right half leaves the left half
        // transparent, so the earlier red is gone.
        fill.reset(view);
        assertSame(map, shown(view));
        fill.fill(view, up(30, 20));
        assertEquals(Color.TRANSPARENT, shown(view).getPixel(5, 5));
    }

    @Test
    public void pairsControllerCompletesOnceOnTheLastPairUntilReset() {
        // With two pairs, the third pairCompleted comes after completion and must not fire again;
        // after reset, two more pairs fire a second time.
        PairsController controller = new PairsController(2, page);
        controller.pairCompleted();
        assertEquals(0, completions);
        controller.pairCompleted();
        controller.pairCompleted();
        assertEquals(1, completions);
        controller.reset();
        controller.pairCompleted();
        controller.pairCompleted();
        assertEquals(2, completions);
    }

    /**
     * Dots at x 0, 100 and 200 (20 px squares); the finger counts within half the stroke width
     * (10 dp) of the next dot, never of a later one.
     */
    @Test
    public void connectTheDotsTakesTheNextDotOnlyAndLetsTouchesGoOnceDone() {
        // Dots sit at x 0-20, 100-120 and 200-220, y 0-20, and are ordered 1, 2 and 3.
        List<OrderedRect> dots = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            dots.add(new OrderedRect(new Rect(i * 100, 0, i * 100 + 20, 20), new ImageView(context),
                    new PageElement("dot" + i, i + 1)));
        }
        ConnectImageView view = new ConnectImageView(new BlockableViewPager(context, null), context, page, true, false);
        view.setLayoutParams(new ViewGroup.LayoutParams(300, 100));
        view.setPoints(dots, true);
        // Reach is 5 dp in pixels. Touches run along y = 10, inside every dot's height, so only
        // the distance past dot 2's right edge at x = 120 decides.
        float reach = 5 * context.getResources().getDisplayMetrics().density;

        // Down on dot 1 is accepted. The first move jumps to dot 3, which is not next, and 120 +
        // reach + 1 is one pixel too far from dot 2, so the return to dot 3 still completes
        // nothing.
        assertTrue(touch(view, MotionEvent.ACTION_DOWN, 10));
        touch(view, MotionEvent.ACTION_MOVE, 210);
        touch(view, MotionEvent.ACTION_MOVE, 120 + reach + 1);
        touch(view, MotionEvent.ACTION_MOVE, 210);
        assertEquals(0, completions);
        // One pixel inside reach takes dot 2, so dot 3 is now next and completes the page once.
        touch(view, MotionEvent.ACTION_MOVE, 120 + reach - 1);
        touch(view, MotionEvent.ACTION_MOVE, 210);
        assertEquals(1, completions);

        // After completion the view returns false for up and down, letting those touches go to
        // other views.
        assertFalse(touch(view, MotionEvent.ACTION_UP, 210));
        assertFalse(touch(view, MotionEvent.ACTION_DOWN, 10));
        // Setting the points again restarts the game. Going from dot 1 straight to dot 3 skips dot
        // 2, so the count stays at 1.
        view.setPoints(dots, true);
        assertTrue(touch(view, MotionEvent.ACTION_DOWN, 10));
        touch(view, MotionEvent.ACTION_MOVE, 210);
        assertEquals(1, completions);
    }

    @Test
    public void findAPairCellsAreSquareAndCentredAlongTheSpareSide() {
        // For 800 x 480 with 3 and 2: the cell is min(800 / 3, 480 / 2) = 240, and the 80 px spare
        // width is split into 40 per side. For 480 x 800: min(160, 400) = 160, and the spare
        // height 800 - 2 x 160 = 480 is split into 240 per side.
        ScaleUtils.FindAPairDimensions wide = ScaleUtils.calculateFindAPairDimensions(800, 480, 3, 2);
        assertEquals("240.0 40.0 0.0", wide.size + " " + wide.paddingX + " " + wide.paddingY);
        ScaleUtils.FindAPairDimensions tall = ScaleUtils.calculateFindAPairDimensions(480, 800, 3, 2);
        assertEquals("160.0 0.0 240.0", tall.size + " " + tall.paddingX + " " + tall.paddingY);
    }

    private static MotionEvent up(float x, float y) {
        return MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0);
    }

    /**
     * Fixes y at 10, the dots' vertical middle. It returns whether the view took the event.
     */
    private static boolean touch(View view, int action, float x) {
        return view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, 10, 0));
    }

    /**
     * The cast requires the view to be showing a BitmapDrawable.
     */
    private static Bitmap shown(ImageView view) {
        return ((BitmapDrawable) view.getDrawable()).getBitmap();
    }
}
