/*
 * Builds a find-a-pair memory game page. generateRound reads the card-back element, grid size and
 * padding from page properties and picks random elements for half the cells. It creates two
 * CardHolder entries with the same id for each element, shuffles them, and places one face-down
 * ImageView per cell with a FindAPairImageClickListener that does the matching. Decoded face
 * bitmaps stay in cache for the life of the view, so replaying reuses them.
 */
package com.meldaro.kids.journal.viewer.page.findapair;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.ImageView;

import com.meldaro.kids.journal.entity.JournalPage;
import com.meldaro.kids.journal.entity.PageElement;
import com.meldaro.kids.journal.entity.PageTextAndSound;
import com.meldaro.kids.journal.utils.ScaleUtils;
import com.meldaro.kids.journal.utils.TextUtils;
import com.meldaro.kids.journal.viewer.BlockableViewPager;
import com.meldaro.kids.journal.viewer.page.CustomAbsoluteLayout;
import com.meldaro.kids.journal.viewer.page.JournalPageView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FindAPairJournalPageView extends JournalPageView {

    /**
     * Maps image path to decoded bitmap; failed loads are not stored, so they are retried on the
     * next request.
     */
    private Map<String, Bitmap> cache;
    private Bitmap background;

    public FindAPairJournalPageView(Context context, JournalPage journalPage,
                                    BlockableViewPager journalLayout, int width, int height) {
        super(context, journalPage, journalLayout, width, height);
    }

    @Override
    protected void init() {
        cache = new HashMap<>();
    }

    @Override
    protected void addElementViews(List<PageElement> elements) {
        generateRound(elements);
    }

    protected void generateRound(List<PageElement> elements) {
        // Clears the listeners' shared static state before new cards are created.
        FindAPairImageClickListener.reset();
        removeAllViews();

        int backId = -1;
        try {
            // findAPair_CARD_BACK is a 1-based index into elements; errors here are printed and
            // the round continues with background unchanged.
            backId = Integer.parseInt(page.getProperty("findAPair_CARD_BACK").toString());
            background = getBitmap(elements.get(backId - 1).image);
        } catch (Exception e) {
            e.printStackTrace();
        }

        final int xNumber = Integer.valueOf(page.getProperty("findAPair_X_NUMBER").toString());
        final int yNumber = Integer.valueOf(page.getProperty("findAPair_Y_NUMBER").toString());

        final float padding = Float.valueOf(page.getProperty("findAPair_PADDING").toString());

        ScaleUtils.FindAPairDimensions dimensions = ScaleUtils.calculateFindAPairDimensions(width, height, xNumber, yNumber);

        List<CardHolder> names = new ArrayList<>();
        // Copies the page's full element list and removes the back element from the copy, so
        // shuffling leaves the page untouched and the back never appears as a face.
        List<PageElement> elementsCloned = new ArrayList<>(page.getElements());
        elementsCloned.remove(elements.get(backId - 1));

        Collections.shuffle(elementsCloned);

        // Each chosen element yields two cards with the same id i, which the listener uses to
        // match them. A 4x3 grid takes 6 elements and yields 12 cards, so the grid needs an even
        // cell count and at least half that many face elements.
        for (int i = 0; i < (xNumber * yNumber) / 2; i++) {
            PageElement element = elementsCloned.get(i);
            String sound = getSound(element);
            names.add(new CardHolder(i, getCachedBitmap(element.image), background, sound));
            names.add(new CardHolder(i, getCachedBitmap(element.image), background, sound));
        }

        Collections.shuffle(names);

        // Cells are filled row by row, each taking the next shuffled card.
        int textCounter = 0;
        for (int y = 0; y < yNumber; y++) {
            for (int x = 0; x < xNumber; x++) {
                // Each card sits inside its size-by-size cell, inset on both sides by padding*xPix
                // horizontally and padding*yPix vertically. With size 200 and padding*xPix 10,
                // column 1 starts at paddingX + 210 and is 180 wide.
                int cellX = Math.round(dimensions.paddingX + x * dimensions.size + xPix * padding);
                int cellY = Math.round(dimensions.paddingY + y * dimensions.size + yPix * padding);
                int cellWidth = Math.round(dimensions.size - 2 * padding * xPix);
                int cellHeight = Math.round(dimensions.size - 2 * padding * yPix);

                CustomAbsoluteLayout.LayoutParams params = new CustomAbsoluteLayout.LayoutParams(cellWidth, cellHeight, cellX, cellY);

                ImageView image = new ImageView(context);
                image.setImageBitmap(background);

                image.setLayoutParams(params);

                // The last argument is the pair count, which the listener compares with its
                // matched-pair counter to detect the end of the round.
                image.setOnClickListener(new FindAPairImageClickListener(this, image, names.get(textCounter), (xNumber * yNumber) / 2));

                addView(image);
                textCounter++;
            }
        }
    }

    /**
     * Prefers a non-empty click-action sound, then the sound of the first text-and-sound entry,
     * else null.
     */
    private String getSound(PageElement pageElement) {
        if (pageElement.clickAction != null &&
                TextUtils.isNotEmpty(pageElement.clickAction.sound)) {
            return pageElement.clickAction.sound;
        }

        return pageElement.getTextAndSounds().isEmpty()
                ? null
                : ((PageTextAndSound) pageElement.getTextAndSounds().get(0)).sound;
    }

    public Bitmap getCachedBitmap(String path) {
        if (TextUtils.isEmpty(path)) {
            return null;
        }
        if (cache.containsKey(path)) {
            return cache.get(path);
        }

        Bitmap bitmap = getBitmap(path);

        if (bitmap != null) {
            cache.put(path, bitmap);
        }
        return bitmap;
    }

    @Override
    public void playAgain() {
        super.playAgain();
        // Regenerates from all page elements, giving a fresh shuffle.
        generateRound(page.getElements());
    }

    @Override
    public boolean isCompletable() {
        return true;
    }

    /**
     * One card's data; both cards of a pair share the id, face bitmap and sound.
     */
    public static class CardHolder {
        public int id;
        public Bitmap imageBitmap;
        public Bitmap backBitmap;
        public String sound;

        CardHolder(int id, Bitmap imageBitmap, Bitmap backBitmap, String sound) {
            this.id = id;
            this.imageBitmap = imageBitmap;
            this.backBitmap = backBitmap;
            this.sound = sound;
        }
    }
}
