package com.meldaro.kids.journal.viewer.page.draw;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.view.MotionEvent;
import android.view.ViewGroup;

import androidx.appcompat.widget.AppCompatImageView;

import com.meldaro.kids.journal.viewer.BlockableViewPager;
import com.meldaro.kids.journal.viewer.page.ICompletable;

import java.util.ArrayList;
import java.util.List;

/**
 * A transparent drawing layer over the page with a bitmap of its own size. A finger draws round
 * lines with mPaint; while it draws, the pager does not swipe. Subclasses change what a touch does
 * through processTouchEvent (down and move) and cancelTouchEvent (up and cancel).
 */
public class DrawableImageView extends AppCompatImageView {

    private static final int DEFAULT_COLOR = Color.RED;
    /**
     * Stroke width in dp, 20 px on a density 2 screen.
     */
    private static final float STROKE_WIDTH_DP = 10f;

    private final BlockableViewPager pager;
    protected final ICompletable iCompletable;
    /**
     * The page's elements in position order, set by setPoints.
     */
    protected List<DrawJournalPageView.OrderedRect> points = new ArrayList<>();
    protected final Paint mPaint;
    /**
     * Draws into this view's bitmap.
     */
    protected Canvas mCanvas;
    /**
     * When set, touches are not taken and pass on to the views below; setPoints clears it.
     */
    protected boolean stop = false;

    private float lastX, lastY;

    public DrawableImageView(BlockableViewPager pager, Context context, ICompletable iCompletable) {
        super(context);
        this.pager = pager;
        this.iCompletable = iCompletable;

        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mPaint.setColor(DEFAULT_COLOR);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeJoin(Paint.Join.ROUND);
        mPaint.setStrokeCap(Paint.Cap.ROUND);
        mPaint.setStrokeWidth(STROKE_WIDTH_DP * context.getResources().getDisplayMetrics().density);
    }

    /**
     * The drawing bitmap is made once, at the pixel size the page gives this layer.
     */
    @Override
    public void setLayoutParams(ViewGroup.LayoutParams params) {
        super.setLayoutParams(params);
        if (mCanvas == null && params.width > 0 && params.height > 0) {
            Bitmap bitmap = Bitmap.createBitmap(params.width, params.height, Bitmap.Config.ARGB_8888);
            mCanvas = new Canvas(bitmap);
            setImageBitmap(bitmap);
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean taken;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                taken = processTouchEvent(event);
                if (taken) {
                    // Holds for the rest of this gesture: the pager leaves the moves to the finger.
                    pager.requestDisallowInterceptTouchEvent(true);
                }
                return taken;
            case MotionEvent.ACTION_MOVE:
                return processTouchEvent(event);
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                return cancelTouchEvent(event);
            default:
                return false;
        }
    }

    /**
     * Down starts a line at the finger, a move draws it on to the finger.
     */
    protected boolean processTouchEvent(MotionEvent event) {
        if (stop) {
            return false;
        }
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            lastX = event.getX();
            lastY = event.getY();
        }
        // A line of no length still leaves a round dot where the finger touched.
        mCanvas.drawLine(lastX, lastY, event.getX(), event.getY(), mPaint);
        lastX = event.getX();
        lastY = event.getY();
        invalidate();
        return true;
    }

    /**
     * The finger lifted: the line is drawn up to where it left.
     */
    protected boolean cancelTouchEvent(MotionEvent event) {
        return processTouchEvent(event);
    }

    /**
     * Starts over with new points: clears the drawing and takes touches again. lockLastPoint is for
     * layers that join the points in order; a free drawing layer has no order to close.
     */
    public void setPoints(List<DrawJournalPageView.OrderedRect> points, boolean lockLastPoint) {
        this.points = points;
        stop = false;
        clearCanvas();
    }

    public void clearCanvas() {
        mCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        invalidate();
    }
}
