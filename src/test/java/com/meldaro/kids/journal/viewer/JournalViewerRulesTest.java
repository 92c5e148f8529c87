/*
 * Robolectric tests of the viewer's parts without JournalActivity: JournalPageView layout and
 * backgrounds, PreviewImageAdapter dimming, JournalPagerAdapter counts and page kinds, and
 * AnimationsMananager's start and stop rules. setUp copies the journal.xml and 480x320 image
 * archive of j0001 and j0002 into FILES_PATH and sets the static JournalActivity.projectId to
 * j0001. Tests that build from j0002 switch projectId first. Views are hosted in a FrameLayout
 * inside a plain Activity and share one unattached BlockableViewPager. tearDown clears projectId
 * and unloads page animations 1 to 4, since both are static and would carry into the next test.
 */
package com.meldaro.kids.journal.viewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.meldaro.kids.journal.R;
import com.meldaro.kids.journal.entity.FrameAnimation;
import com.meldaro.kids.journal.entity.Journal;
import com.meldaro.kids.journal.entity.JournalPage;
import com.meldaro.kids.journal.entity.PageElement;
import com.meldaro.kids.journal.entity.PageTextAndSound;
import com.meldaro.kids.journal.entity.enums.AnimationStart;
import com.meldaro.kids.journal.entity.enums.BackgroundType;
import com.meldaro.kids.journal.entity.enums.ElementAlign;
import com.meldaro.kids.journal.entity.enums.Language;
import com.meldaro.kids.journal.utils.FileUtils;
import com.meldaro.kids.journal.viewer.page.JournalPageView;
import com.meldaro.kids.journal.viewer.page.animation.AnimationsMananager;
import com.meldaro.kids.journal.viewer.page.findapair.FindAPairJournalPageView;
import com.meldaro.kids.journal.viewer.page.selectseveral.SelectSeveralElementsJournalPageView;
import com.meldaro.kids.journal.xml.XmlSerializer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

/**
 * The rules the viewer rests on: page layout on the 25 x 15 grid and its backgrounds, preview
 * dimming, the pager's count and page kinds, frame animations by page.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class JournalViewerRulesTest {

    private Activity activity;
    /**
     * Content view of the activity; previews and animated views are built against it.
     */
    private FrameLayout root;
    /**
     * Passed to each page and adapter constructor; it is never attached to a window here.
     */
    private BlockableViewPager pager;

    @Before
    public void setUp() throws Exception {
        for (String id : new String[]{"j0001", "j0002"}) {
            File source = new File("stubs/server/data/" + id);
            File target = new File(FileUtils.FILES_PATH, id);
            target.mkdirs();
            Files.copy(new File(source, "journal.xml").toPath(), new File(target, "journal.xml").toPath());
            // Only images are copied; these tests play no sounds.
            Files.copy(new File(source, "images_480x320.zip").toPath(), new File(target, "idata.dat").toPath());
        }
        // Page and adapter code is built while this static id names the journal whose images are
        // loaded.
        JournalActivity.projectId = "j0001";
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        root = new FrameLayout(activity);
        activity.setContentView(root);
        // Built with null attributes, so it carries no layout-defined settings.
        pager = new BlockableViewPager(activity, null);
    }

    @After
    public void tearDown() {
        JournalActivity.projectId = null;
        for (int page = 1; page <= 4; page++) {
            AnimationsMananager.unloadForPage(page);
        }
    }

    @Test
    public void elementsArePlacedOnTheGridAndScaledByAlign() {
        JournalPage page = new JournalPage("p", 1);
        // Grid units: x 2, y 1, w 5, h 4 become left 80, top 40, width 200, height 160 at 40 px
        // per cell.
        page.addElement(element(1, "tree.png", ElementAlign.BOTTOM_LEFT, 2, 1, 5, 4));
        // Fractional units work: x 0.5 gives 20 px and y 7.5 gives 300 px.
        page.addElement(element(2, "cloud.png", ElementAlign.BOTTOM, 0.5f, 7.5f, 2, 4));
        page.addElement(element(3, "cloud.png", ElementAlign.RIGHT, 10, 0, 2, 4));
        PageElement stretched = element(4, "tree.png", ElementAlign.RIGHT, 12, 0, 2, 2);
        stretched.stretch = true;
        page.addElement(stretched);
        // No image and no align; its text and size come from the attached text-and-sound entry.
        PageElement text = element(5, null, null, 0, 10, 10, 2);
        text.fontSize = 20;
        PageTextAndSound words = new PageTextAndSound();
        words.lang = Language.RU;
        words.text = "Весна";
        text.addTextAndSound(words);
        page.addElement(text);
        // Marks the element at position 3 as the completion indicator, which is child index 2.
        page.addProperty("commonProperties_COMPLETION_INDICATOR", 3);

        // 1000 x 600 gives cells of 40 x 40 px.
        JournalPageView view = new JournalPageView(activity, page, pager, 1000, 600);
        view.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 1000, 600);

        ImageView tree = (ImageView) view.getChildAt(0);
        assertEquals(80, tree.getLeft());
        assertEquals(40, tree.getTop());
        assertEquals(200, tree.getWidth());
        assertEquals(160, tree.getHeight());
        assertEquals(ImageView.ScaleType.FIT_START, tree.getScaleType());
        ImageView low = (ImageView) view.getChildAt(1);
        assertEquals(20, low.getLeft());
        assertEquals(300, low.getTop());
        assertEquals(ImageView.ScaleType.FIT_END, low.getScaleType());
        // Right names only the horizontal side, but the room is vertical.
        assertEquals(ImageView.ScaleType.FIT_CENTER, ((ImageView) view.getChildAt(2)).getScaleType());
        assertEquals(ImageView.ScaleType.FIT_XY, ((ImageView) view.getChildAt(3)).getScaleType());
        // The completion indicator waits for completion; the others answer clicks at once.
        assertTrue(view.getChildAt(1).hasOnClickListeners());
        assertFalse(view.getChildAt(2).hasOnClickListeners());

        // y 10 and width 10 give top 400 and width 400; the scroll view sits at child index 5.
        ScrollView scroll = (ScrollView) view.getChildAt(5);
        assertEquals(400, scroll.getWidth());
        assertEquals(400, scroll.getTop());
        TextView words1 = (TextView) scroll.getChildAt(0);
        assertEquals("Весна", words1.getText().toString());
        // The expected size is 20 scaled by 1.5 on a tablet or 1.2 otherwise, then by screen
        // density.
        float coefficient = view.isTablet(activity) ? 1.5f : 1.2f;
        assertEquals(20 * coefficient * activity.getResources().getDisplayMetrics().density,
                words1.getTextSize(), 0.01f);
    }

    @Test
    public void backgroundsCoverTheWholePage() {
        JournalPage tiled = new JournalPage("tile", 1);
        tiled.backgroundType = BackgroundType.TILE;
        tiled.background = "spring_tile.png";
        // Part tiles cover the right and bottom edges: each pixel repeats the first tile's.
        Bitmap tile = FileUtils.getBitmapFromZip("spring_tile.png", "j0001");
        // An element showing the tile's image too keeps a usable bitmap.
        tiled.addElement(element(1, "spring_tile.png", null, 20, 10, 2, 2));
        // 1001 x 601 px makes it likely that the tiles do not divide the page, so a partial tile
        // is drawn at the edges.
        JournalPageView tiledView = new JournalPageView(activity, tiled, pager, 1001, 601);
        Bitmap tiles = draw(tiledView, 1001, 601);
        // For example, a 64 px wide tile would have pixel column 1000 repeat column 1000 % 64 = 40
        // of the first tile.
        assertEquals(tiles.getPixel(1000 % tile.getWidth(), 600 % tile.getHeight()), tiles.getPixel(1000, 600));
        // The element's copy of the tile image must survive after tiling has drawn it.
        assertFalse(((BitmapDrawable) ((ImageView) tiledView.getChildAt(0)).getDrawable()).getBitmap().isRecycled());

        JournalPage coloured = new JournalPage("colour", 2);
        coloured.backgroundType = BackgroundType.COLOR;
        // The colour is six hex digits without a leading sign and must read as opaque red.
        coloured.color = "FF0000";
        // The bottom-right pixel (99, 59) shows the colour fills the page to its last pixel.
        assertEquals(Color.RED, draw(new JournalPageView(activity, coloured, pager, 100, 60), 100, 60).getPixel(99, 59));
    }

    @Test
    public void previewsPastTheProgressAreDimmed() throws Exception {
        Journal quest = journal("j0002");
        JournalActivity.projectId = "j0002";
        PreviewImageAdapter adapter = new PreviewImageAdapter(activity, quest, pager);
        // Previews list all 4 pages, even those the quest has not reached yet.
        assertEquals(4, adapter.getCount());
        View open = adapter.getView(1, null, root);
        assertEquals(255, ((ImageView) open.findViewById(R.id.preview_image)).getImageAlpha());
        // Counters are one-based: position 1 shows "2".
        assertEquals("2", ((TextView) open.findViewById(R.id.preview_counter)).getText().toString());
        ImageView image = open.findViewById(R.id.preview_image);
        Bitmap shown = ((BitmapDrawable) image.getDrawable()).getBitmap();
        // A reused item drops its old picture.
        assertSame(open, adapter.getView(2, open, root));
        assertTrue(shown.isRecycled());
        // Position 2 lies past the progress, so its image alpha drops to 50.
        assertEquals(50, image.getImageAlpha());
        // Raising the progress lifts the dimming from the next view built.
        quest.setProgress(2);
        assertEquals(255, ((ImageView) adapter.getView(2, null, root).findViewById(R.id.preview_image)).getImageAlpha());
    }

    @Test
    public void pagerCountsReachablePagesAndBuildsEachKind() throws Exception {
        Journal quest = journal("j0002");
        JournalActivity.projectId = "j0002";
        JournalPagerAdapter adapter = new JournalPagerAdapter(activity, quest, pager);
        // The count follows the quest's progress: 3 here gives 4 pages, and the activity test's
        // progress 2 gave 3.
        assertEquals(2, adapter.getCount());
        quest.setProgress(3);
        assertEquals(4, adapter.getCount());
        assertTrue(adapter.instantiateItem(root, 1) instanceof SelectSeveralElementsJournalPageView);
        assertTrue(adapter.instantiateItem(root, 2) instanceof FindAPairJournalPageView);
        // j0001 is not gated and shows all 4 pages.
        assertEquals(4, new JournalPagerAdapter(activity, journal("j0001"), pager).getCount());

        // A page that cannot be built shows the damaged-page text instead.
        Journal broken = journal("j0001");
        // A background missing from the image archive makes page 3 fail to build.
        broken.getPageAtPosition(3).background = "missing.png";
        JournalActivity.projectId = "j0001";
        Object page = new JournalPagerAdapter(activity, broken, pager).instantiateItem(root, 3);
        assertEquals(activity.getString(R.string.error_slide_damaged), ((TextView) page).getText().toString());
    }

    @Test
    public void frameAnimationsStartByPageAndByClick() {
        // ON_OPEN on page 1 and page 2, plus an ON_CLICK on page 1 that does not repeat.
        ImageView opening = animated(frames(AnimationStart.ON_OPEN, true), 1);
        FrameAnimation onClick = frames(AnimationStart.ON_CLICK, false);
        ImageView clicked = animated(onClick, 1);
        ImageView elsewhere = animated(frames(AnimationStart.ON_OPEN, true), 2);

        AnimationsMananager.startAnimationForPage(1);
        // Starting page 1 runs only its ON_OPEN animation; ON_CLICK waits and page 2 stays still.
        assertTrue(ticks(opening));
        assertFalse(ticks(clicked));
        assertFalse(ticks(elsewhere));

        AnimationsMananager.startAnimationOnClick(onClick);
        // With 100 ms frames, each 250 ms tick shows about two of the four frames, so two ticks
        // reach the end of the one-shot.
        assertTrue(ticks(clicked));
        // A one-shot animation stops once its frames have been shown.
        ticks(clicked);
        assertFalse(ticks(clicked));

        AnimationsMananager.startAnimationForPage(2);
        // Starting page 2 stops page 1's animation.
        assertFalse(ticks(opening));
        assertTrue(ticks(elsewhere));
        AnimationsMananager.stopAll();
        assertFalse(ticks(elsewhere));
        AnimationsMananager.unloadForPage(1);
        // After unloading, page 1 has no animation left to start.
        AnimationsMananager.startAnimationForPage(1);
        assertFalse(ticks(opening));
    }

    private static PageElement element(int position, String image, ElementAlign align, float x, float y, float w, float h) {
        PageElement element = new PageElement("e" + position, position);
        element.image = image;
        element.align = align;
        element.x = x;
        element.y = y;
        element.width = w;
        element.height = h;
        return element;
    }

    private static Journal journal(String id) throws Exception {
        // Parses the copied journal.xml under FILES_PATH, so setUp must have run first.
        return new XmlSerializer().getJournalFromFile(FileUtils.getSdCardPath("journal.xml", id));
    }

    private static Bitmap draw(View view, int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    /** bird.png in 4 frames, 100 ms apart. */
    private static FrameAnimation frames(AnimationStart start, boolean repeat) {
        FrameAnimation animation = new FrameAnimation();
        animation.baseImage = "bird.png";
        animation.numberOfFrames = 4;
        animation.delay = 100;
        animation.repeat = repeat;
        animation.start = start;
        return animation;
    }

    private ImageView animated(FrameAnimation animation, int page) {
        ImageView view = new ImageView(activity);
        // The view must sit in the activity's view tree at 10 x 10 px before an animation is
        // attached.
        root.addView(view, 10, 10);
        AnimationsMananager.createAnimation(activity, view, animation, page);
        return view;
    }

    /** Whether the view got new frames during the next 250 ms. */
    private static boolean ticks(ImageView view) {
        // Compares bitmap identity, so a frame change shows as a different bitmap object.
        Object before = ((BitmapDrawable) view.getDrawable()).getBitmap();
        // 250 ms spans at least two 100 ms frame steps of the helper's animations.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
        return before != ((BitmapDrawable) view.getDrawable()).getBitmap();
    }
}
