/*
 * Checks that EntityUtils.collectSoundsAndImages walks a whole journal, adding each sound name to
 * a set and each image name to a map with the size it is drawn at. Tests build pages on one
 * Journal through the page and element helpers, which number pages and elements by count plus one.
 * collect then turns the map into sorted name=size text, with " fit" added when fitInside is set.
 */
package com.meldaro.kids.journal.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.meldaro.kids.journal.entity.*;
import com.meldaro.kids.journal.entity.enums.BackgroundType;
import com.meldaro.kids.journal.entity.enums.PageType;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import org.junit.Test;

public class EntityUtilsTest {
    /**
     * JUnit builds a new test object for each method, so each test starts from an empty journal.
     */
    private final Journal journal = new Journal("j");

    @Test
    public void collectsEverySoundAndImageWithTheSizeItIsShownAt() {
        journal.addCorrectPhrase("yes.mp3");
        journal.addWrongPhrase("no.mp3");
        JournalPage info = page(PageType.INFO, BackgroundType.IMAGE, "back.png");
        info.backgroundMusic = "music.mp3";
        info.addTextAndSound(sound("page.mp3"));
        // The element is 4 x 3, and its image, click image and animation frames are all collected
        // at that size with fit.
        PageElement element = element(info, 4, 3, "a.png");
        element.addTextAndSound(sound(""));
        element.clickAction = new ElementClickAction();
        element.clickAction.newImage = "b.png";
        element.clickAction.sound = "click.mp3";
        element.frameAnimation = new FrameAnimation();
        element.frameAnimation.baseImage = "run.png";
        // Two frames of run.png are collected as run_00.png and run_01.png, not under the base
        // name.
        element.frameAnimation.numberOfFrames = 2;
        JournalPage draw = page(PageType.DRAW, BackgroundType.TILE, "tile.png");
        // Elements with no image add no entry of their own.
        element(draw, 2, 2, null);
        element(draw, 6, 5, null);
        draw.addProperty("draw_SHAPE", "shape.png");
        // draw_ZONE names position 2, the 6 x 5 element, and the shape takes that size.
        draw.addProperty("draw_ZONE", 2);
        JournalPage drag = page(PageType.DRAG_N_DROP, BackgroundType.NONE, null);
        element(drag, 1, 1, null);
        element(drag, 3, 2, null);
        ElementsPairsList pairs = new ElementsPairsList();
        DragPair pair = new DragPair();
        pair.first = 1;
        pair.second = 2;
        // The pair runs from element 1 (1 x 1) to element 2 (3 x 2), and the target image gets the
        // 3 x 2 of the second.
        pair.targetImage = "target.png";
        pair.playSound = "drop.mp3";
        pairs.addPair(pair);
        drag.addProperty("dragNDrop_PAIRS", pairs);
        // The correct-click image is collected with no size, printed as null.
        page(PageType.SPOT_THE_DIFFERENCE, BackgroundType.NONE, null)
                .addProperty("commonProperties_CORRECT_CLICK_IMAGE", "ok.png");

        Set<String> sounds = new TreeSet<>();
        // The IMAGE background gets the 25 x 15 page size without fit, and the TILE background
        // gets -1 x -1.
        assertEquals("{a.png=4.0x3.0 fit, b.png=4.0x3.0 fit, back.png=25.0x15.0, ok.png=null, run_00.png=4.0x3.0 fit,"
                + " run_01.png=4.0x3.0 fit, shape.png=6.0x5.0 fit, target.png=3.0x2.0 fit, tile.png=-1.0x-1.0}",
                collect(sounds));
        // Phrases, page music, page sound, click sound and drop sound all land in one set, sorted
        // by the TreeSet.
        assertEquals("[click.mp3, drop.mp3, music.mp3, no.mp3, page.mp3, yes.mp3]", sounds.toString());
    }

    @Test
    public void sharedImageKeepsTheCoveringSizeAndDrawNeedsAZone() {
        JournalPage page = page(PageType.INFO, BackgroundType.NONE, null);
        element(page, 100, 50, "kept.png");
        // kept.png keeps 100 x 50 against the later 120 x 40, which is wider but lower. grown.png
        // takes the later 120 x 60, larger both ways.
        element(page, 120, 40, "kept.png");
        element(page, 100, 50, "grown.png");
        element(page, 120, 60, "grown.png");
        assertEquals("{grown.png=120.0x60.0 fit, kept.png=100.0x50.0 fit}", collect(new TreeSet<>()));

        // The INFO page above stays in the journal, and this draw page has a shape but no
        // draw_ZONE.
        page(PageType.DRAW, BackgroundType.NONE, null).addProperty("draw_SHAPE", "shape.png");
        // Collecting the whole journal then throws IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> collect(new TreeSet<>()));
    }

    private JournalPage page(PageType type, BackgroundType backgroundType, String background) {
        // Pages are numbered in the order added, one past the current count.
        JournalPage page = new JournalPage(type.name(), journal.getNumberOfPages() + 1);
        page.pageType = type;
        page.backgroundType = backgroundType;
        page.background = background;
        journal.addPage(page);
        return page;
    }

    private static PageElement element(JournalPage page, float width, float height, String image) {
        // Elements are numbered the same way within their page.
        PageElement element = new PageElement("e", page.getNumberOfElements() + 1);
        element.width = width;
        element.height = height;
        element.image = image;
        page.addElement(element);
        return element;
    }

    private static PageTextAndSound sound(String sound) {
        PageTextAndSound textAndSound = new PageTextAndSound();
        textAndSound.sound = sound;
        return textAndSound;
    }

    /** The collected images as name=size, sorted by name. */
    private String collect(Set<String> sounds) {
        Map<String, EntityUtils.ImageSize> images = new HashMap<>();
        EntityUtils.collectSoundsAndImages(journal, sounds, images);
        // The TreeMap sorts the names, so the text does not depend on the HashMap's entry order.
        Map<String, String> result = new TreeMap<>();
        for (Map.Entry<String, EntityUtils.ImageSize> entry : images.entrySet()) {
            EntityUtils.ImageSize size = entry.getValue();
            result.put(entry.getKey(), size == null ? "null" : size.width + "x" + size.height + (size.fitInside ? " fit" : ""));
        }
        return result.toString();
    }
}
