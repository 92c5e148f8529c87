/*
 * Paints a tapped region of a drawing with the current colour, like a paint bucket. fill maps the
 * touch from view coordinates onto the pixel grid of map and flood-fills the near-transparent area
 * around that point. The filled pixels and their opaque border are recorded in strokeList and
 * painted into fillPicture, which keeps every earlier fill. Each tap then shows a new bitmap with
 * fillPicture under originalBitmap. floodFill must run before colorPixels, which reads strokeList;
 * map itself is only read, so every fill starts from the same unpainted map.
 */
package com.meldaro.kids.journal.viewer.page.draw;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.meldaro.kids.journal.utils.ScaleUtils;

import java.util.LinkedList;
import java.util.Queue;

public class FillHandler {

    /**
     * Alpha below this counts as open area in map; at or above it, a pixel is a border that stops
     * the fill.
     */
    private final static int THRESHOLD = 50;

    /**
     * Marks, per [x][y] of map, the pixels the last flood fill covered plus the border pixels next
     * to them; floodFill sets it, colorPixels reads it, and fill then clears it.
     */
    private boolean[][] strokeList;
    private Bitmap originalBitmap;
    private Bitmap map;

    /**
     * Transparent overlay the size of map that gathers all fills until reset; it holds only fill
     * colours, never the line art.
     */
    private Bitmap fillPicture;

    private int color;

    public FillHandler(Bitmap bitmap, Bitmap map, int color) {
        this.color = color;
        this.map = map;
        this.originalBitmap = bitmap;

        fillPicture = Bitmap.createBitmap(map.getWidth(), map.getHeight(), Bitmap.Config.ARGB_8888);
    }

    public void fill(ImageView imageView, MotionEvent motionEvent) {
        ScaleUtils.ElementDrawDimensions dimensions = ScaleUtils.calculateElementDrawDimensionsFit(map.getWidth(),
                map.getHeight(), imageView.getWidth(), imageView.getHeight());

        // Removes the centring margin of the fitted image: a 600x300 fit inside a 600x600 view
        // leaves (600-300)/2 = 150 above, so a touch at (300, 200) becomes (300, 50).
        int x = Math.round(motionEvent.getX()) - (imageView.getWidth() - dimensions.width) / 2;
        int y = Math.round(motionEvent.getY()) - (imageView.getHeight() - dimensions.height) / 2;

        // Scales from displayed size to map pixels; continuing with a 1000x500 map, (300, 50)
        // becomes (500, 83).
        x = Math.round(x * 1f * map.getWidth() / dimensions.width);
        y = Math.round(y * 1f * map.getHeight() / dimensions.height);

        // Ignores touches in the margins, and taps on a spot that already holds the current
        // colour.
        if (x >= 0 && y >= 0
                && x < map.getWidth() && y < map.getHeight() &&
                fillPicture.getPixel(x, y) != color) {

            // Target colour 0 is used only for the equality check in floodFill; shouldFill decides
            // which pixels are filled.
            floodFill(new Point(x, y), 0, color, map);
            colorPixels(fillPicture, color);

            Paint paint = new Paint();
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));

            Bitmap result = Bitmap.createBitmap(map.getWidth(), map.getHeight(), Bitmap.Config.ARGB_8888);

            Canvas canvas = new Canvas(result);

            // Drawing the fill first and originalBitmap over it keeps the original lines visible
            // above the colour.
            canvas.drawBitmap(fillPicture, 0, 0, paint);
            canvas.drawBitmap(originalBitmap, 0, 0, paint);

            strokeList = null;
            imageView.setImageBitmap(result);
        }
    }

    /* The Flood fill algorithm */
    private void floodFill(Point pt, int targetColour, int replacementColour, Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        // Allocated before the early return, so when the replacement colour is 0 colorPixels finds
        // an all-false mask and paints nothing.
        strokeList = new boolean[width][height];
        /* Just in case they're the same */
        if (targetColour == replacementColour)
            return;
        /* A queue to hold unprocessed points */
        Queue<Point> unprocessedPoints = new LinkedList<Point>();
        // Works on a copy of map's pixels, so marking filled pixels here leaves map unchanged for
        // later fills.
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        /* Start at the point of impact, then take the queued points one by one */
        while (pt != null) {
            int x = pt.x, y = pt.y;
            /* Go left to the start of the fillable span */
            while (x > 0 && shouldFill(getPixel(pixels, width, x - 1, y))) {
                x--;
            }

            boolean up = false;
            boolean down = false;
            /* Go across changing pixels and queueing the rows above and below */
            while (x < width && shouldFill(getPixel(pixels, width, x, y))) {
                // Writing the colour also stops later passes from treating this pixel as fillable,
                // when that colour's alpha is at least THRESHOLD.
                pixels[x + y * width] = replacementColour;
                strokeList[x][y] = true;

                // The four checks below add bordering non-fillable neighbours to the mask, so the
                // colour also covers the outline's edge pixels; they skip the outermost rows and
                // columns of the bitmap.
                if (y + 1 < height - 1 && !shouldFill(getPixel(pixels, width, x, y + 1))) { //lower pixel
                    strokeList[x][y + 1] = true;
                }

                if (x + 1 < width - 1 && !shouldFill(getPixel(pixels, width, x + 1, y))) { //right pixel
                    strokeList[x + 1][y] = true;
                }

                if (x - 1 > 0 && !shouldFill(getPixel(pixels, width, x - 1, y))) { //left pixel
                    strokeList[x - 1][y] = true;
                }

                if (y - 1 > 0 && !shouldFill(getPixel(pixels, width, x, y - 1))) { //upper pixel
                    strokeList[x][y - 1] = true;
                }

                // Queues one seed per run of fillable pixels in the row above: up turns true after
                // queuing and resets at a border. An above-row pattern of open, open, wall, open
                // therefore queues two points.
                if (!up && y > 0 &&
                        shouldFill(getPixel(pixels, width, x, y - 1))) {
                    unprocessedPoints.add(new Point(x, y - 1));
                    up = true;
                } else if (up && y > 0 && !shouldFill(getPixel(pixels, width, x, y - 1))) {
                    up = false;
                }

                // Same scheme for the row below.
                if (!down && y < height - 1
                        && shouldFill(getPixel(pixels, width, x,
                        y + 1))) {
                    unprocessedPoints.add(new Point(x, y + 1));
                    down = true;
                } else if (down && y < height - 1 &&
                        !shouldFill(getPixel(pixels, width, x, y + 1))) {
                    down = false;
                }

                x++;
            }
            pt = unprocessedPoints.poll();
        }
    }

    public void colorPixels(Bitmap bitmap, int color) {
        // Sizes come from strokeList, so this must follow floodFill, and the bitmap must match
        // map's dimensions.
        int width = strokeList.length;
        int height = strokeList[0].length;
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);

        for (int x = 0; x < width; x++) {
            for (int y = 0; y < height; y++) {
                if (strokeList[x][y])
                    pixels[x + y * width] = color;
            }
        }

        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
    }

    /* Reads the pixel at the given co-ordinates from the row-major array */
    private int getPixel(int[] pixels, int width, int x, int y) {
        return pixels[x + y * width];
    }

    private boolean shouldFill(int pixel) {
        return Color.alpha(pixel) < THRESHOLD;
    }

    /**
     * Applies to later fills only; areas already in fillPicture keep their colour.
     */
    public void setColor(int color) {
        this.color = color;
    }

    /**
     * After this, all three bitmaps are unusable, so the handler must not be used again.
     */
    public void recycle() {
        doRecycle(map);
        doRecycle(originalBitmap);
        doRecycle(fillPicture);
    }

    private void doRecycle(Bitmap map) {
        if (map != null) {
            map.recycle();
        }
    }

    /**
     * Shows the untouched drawing and swaps fillPicture for a blank one, discarding all earlier
     * fills.
     */
    public void reset(ImageView imageView) {
        imageView.setImageBitmap(originalBitmap);

        doRecycle(fillPicture);
        fillPicture = Bitmap.createBitmap(map.getWidth(), map.getHeight(), Bitmap.Config.ARGB_8888);
    }

}
