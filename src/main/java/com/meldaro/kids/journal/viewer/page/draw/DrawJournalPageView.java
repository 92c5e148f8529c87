package com.meldaro.kids.journal.viewer.page.draw;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.meldaro.kids.journal.entity.JournalPage;
import com.meldaro.kids.journal.entity.PageElement;
import com.meldaro.kids.journal.utils.TextUtils;
import com.meldaro.kids.journal.viewer.BlockableViewPager;
import com.meldaro.kids.journal.viewer.page.JournalPageView;
import com.meldaro.kids.journal.viewer.page.click.ElementClickListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Colouring page. The draw_ZONE element shows the draw_SHAPE picture, and a tap inside it fills the
 * touched area with the current colour. A tap on any other element picks the colour under the
 * finger (or the element's background colour). Under the elements a DrawableImageView covers the
 * page, so a finger on the bare page draws lines in the same colour.
 */
public class DrawJournalPageView extends JournalPageView {

    protected DrawableImageView drawableImageView;
    /**
     * Every element's view with its rect, filled while the views are made.
     */
    private List<OrderedRect> rects;
    /**
     * The rects handed to the drawing layer, fixed once the page is built.
     */
    private List<OrderedRect> points;
    private Integer zone;
    private ImageView zoneView;
    private FillHandler fillHandler;
    private float touchX, touchY;

    public DrawJournalPageView(Context context, JournalPage page, BlockableViewPager pager, int width, int height) {
        super(context, page, pager, width, height);
    }

    @Override
    protected void init() {
        rects = new ArrayList<>();
        // A 1-based element position; pages without it have nothing to fill.
        zone = (Integer) page.getProperty("draw_ZONE");
    }

    @Override
    protected void addElementViews(List<PageElement> elements) {
        // Made here rather than in init, so a subclass's init has run first. Added first, it lies
        // under the elements and gets only touches that no element takes.
        drawableImageView = createDrawableImageView();
        drawableImageView.setLayoutParams(new LayoutParams(width, height, 0, 0));
        addView(drawableImageView);
        super.addElementViews(elements);
    }

    @Override
    protected void postInit() {
        // Hidden views and the completion indicator are not points. Taken once here, since the
        // views' visibility changes while the page is played.
        points = new ArrayList<>();
        for (OrderedRect rect : rects) {
            if (rect.imageView.getVisibility() == VISIBLE && rect.element.position != completionElementPosition) {
                points.add(rect);
            }
        }
        Collections.sort(points);
        drawableImageView.setPoints(points, false);
    }

    protected DrawableImageView createDrawableImageView() {
        return new DrawableImageView(pager, context, this);
    }

    @Override
    protected ImageView createView(PageElement element) {
        ImageView imageView = createImageView(element);
        // The same grid arithmetic as the element's layout params.
        int x = Math.round(element.x * xPix);
        int y = Math.round(element.y * yPix);
        Rect rect = new Rect(x, y, x + Math.round(element.width * xPix), y + Math.round(element.height * yPix));
        rects.add(new OrderedRect(rect, imageView, element));
        return imageView;
    }

    protected ImageView createImageView(PageElement element) {
        return new ImageView(context);
    }

    @Override
    protected void setListener(final PageElement element, final ImageView imgView) {
        if (zone != null && element.position == zone) {
            initZone(imgView);
            return;
        }
        // Keeps the touch point, read by the click that follows it.
        imgView.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                touchX = event.getX();
                touchY = event.getY();
                return false;
            }
        });
        imgView.setOnClickListener(new ElementClickListener(context, element, pager) {
            @Override
            public void onClick(View v) {
                pickColor(element, imgView);
                super.onClick(v);
            }
        });
    }

    /**
     * The zone shows the shape, centred as FillHandler expects; a tap fills where the finger lifts.
     */
    private void initZone(final ImageView imageView) {
        Bitmap shape = getBitmap((String) page.getProperty("draw_SHAPE"));
        if (shape == null) {
            return;
        }
        zoneView = imageView;
        imageView.setImageBitmap(shape);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // The shape is both the picture on top and the map of fillable (transparent) areas.
        fillHandler = new FillHandler(shape, shape, drawableImageView.mPaint.getColor());
        imageView.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    fillHandler.fill(imageView, event);
                }
                return true;
            }
        });
    }

    /**
     * Takes the colour of the element's picture under the finger; where the picture is
     * transparent or missing, its background colour if it has one.
     */
    private void pickColor(PageElement element, ImageView imageView) {
        Integer color = null;
        Drawable drawable = imageView.getDrawable();
        if (drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap() != null) {
            Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
            Rect bounds = drawable.getBounds();
            // View point to drawable point, then to bitmap pixel.
            float[] point = {touchX - imageView.getPaddingLeft(), touchY - imageView.getPaddingTop()};
            Matrix inverse = new Matrix();
            imageView.getImageMatrix().invert(inverse);
            inverse.mapPoints(point);
            int x = Math.round(point[0] * bitmap.getWidth() / bounds.width());
            int y = Math.round(point[1] * bitmap.getHeight() / bounds.height());
            if (x >= 0 && y >= 0 && x < bitmap.getWidth() && y < bitmap.getHeight()
                    && Color.alpha(bitmap.getPixel(x, y)) > 0) {
                color = bitmap.getPixel(x, y) | 0xFF000000;
            }
        }
        if (color == null && TextUtils.isNotEmpty(element.textBackgroundColor)) {
            color = Color.parseColor("#" + element.textBackgroundColor);
        }
        if (color != null) {
            drawableImageView.mPaint.setColor(color);
            if (fillHandler != null) {
                fillHandler.setColor(color);
            }
        }
    }

    @Override
    public void playAgain() {
        super.playAgain();
        if (fillHandler != null) {
            fillHandler.reset(zoneView);
        }
        drawableImageView.setPoints(points, false);
    }

    @Override
    public void recycleBitmaps() {
        super.recycleBitmaps();
        if (fillHandler != null) {
            fillHandler.recycle();
        }
    }

    /**
     * An element's rect in page pixels with its view; sorts by element position.
     */
    public static class OrderedRect implements Comparable<OrderedRect> {
        public final Rect rect;
        public final ImageView imageView;
        public final PageElement element;

        public OrderedRect(Rect rect, ImageView imageView, PageElement element) {
            this.rect = rect;
            this.imageView = imageView;
            this.element = element;
        }

        @Override
        public int compareTo(OrderedRect another) {
            return element.compareTo(another.element);
        }
    }
}
