/*
 * Drawing layer for a connect-the-dots page: the child drags a line from the current dot, and each
 * time the finger reaches the next dot in order, that dot is joined and may play a sound or change
 * its image. points, mCanvas, mPaint, stop and iCompletable come from DrawableImageView.
 * processTouchEvent redraws the committed segments plus a live line to the finger on every event.
 * Once the last dot is reached the page is reported complete; later touches can then fade
 * everything out, and setPoints resets the puzzle.
 */
package com.meldaro.kids.journal.viewer.page.connectthedots;

import android.content.Context;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

import com.meldaro.kids.journal.sound.players.AudioPlayer;
import com.meldaro.kids.journal.utils.TextUtils;
import com.meldaro.kids.journal.viewer.BlockableViewPager;
import com.meldaro.kids.journal.viewer.page.ICompletable;
import com.meldaro.kids.journal.viewer.page.JournalPageView;
import com.meldaro.kids.journal.viewer.page.draw.DrawJournalPageView;
import com.meldaro.kids.journal.viewer.page.draw.DrawableImageView;

import java.util.List;

public class ConnectImageView extends DrawableImageView {

    private boolean hideLines;
    private boolean lockLast;
    /**
     * Index of the last dot reached; segments up to anchorPoint are drawn, and anchorPoint + 1 is
     * the current target.
     */
    private int anchorPoint = 0;
    /**
     * Guards the fade so it starts only once per round.
     */
    private boolean isHidden = false;
    private boolean completed = false;

    public ConnectImageView(BlockableViewPager pager, Context context, ICompletable iCompletable, boolean lockLast,
                            boolean hideLines) {
        super(pager, context, iCompletable);
        this.lockLast = lockLast;
        this.hideLines = hideLines;
    }

    private Animation createAlphaAnimation() {
        Animation animation = new AlphaAnimation(1f, 0f);
        // Fades from fully opaque to transparent over one second.
        animation.setDuration(1000L);
        return animation;
    }

    @Override
    protected boolean processTouchEvent(MotionEvent event) {
        // Set by cancelTouchEvent after completion; from then on every touch is reported as
        // unhandled.
        if(stop){
            return false;
        }

        if(completed){
            // fade out the lines and dots once after completion
            if (hideLines && !isHidden) {
                isHidden =true;

                Animation animation = createAlphaAnimation();
                // Keeps the faded views transparent after the animation ends instead of snapping
                // back.
                animation.setFillAfter(true);

                for(DrawJournalPageView.OrderedRect rect : points){
                    rect.imageView.startAnimation(animation);
                }
                // The view itself fades too, which hides the drawn lines along with the dots.
                startAnimation(animation);
            }
            return true;
        }

        // Redraws only the committed segments, erasing the previous live line before the new one
        // is drawn.
        drawLines(false);

        int action = event.getAction();

        if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE) {

            if (!completed) {

                float lineRadius = (float) (mPaint.getStrokeWidth() / 2.0);
                DrawJournalPageView.OrderedRect start = points.get(anchorPoint);
                mCanvas.drawLine(start.rect.exactCenterX(), start.rect.exactCenterY(), event.getX(), event.getY(), mPaint);
                mCanvas.drawCircle(event.getX(), event.getY(), lineRadius, mPaint);

                DrawJournalPageView.OrderedRect end = points.get(anchorPoint + 1);
                // The finger is treated as a square, centred on the touch point, whose side equals
                // the stroke width. Touching any part of the next dot's rect counts as reaching
                // it.
                Rect endRect = new Rect(Math.round(event.getX() - lineRadius), Math.round(event.getY() - lineRadius),
                        Math.round(event.getX() + lineRadius), Math.round(event.getY() + lineRadius));
                if (endRect.intersect(end.rect)) {
                    anchorPoint++;

                    if(end.element.clickAction != null){
                        if(TextUtils.isNotEmpty(end.element.clickAction.sound)){
                            AudioPlayer.getInstance(getContext()).playSound(end.element.clickAction.sound);
                        }
                        if(TextUtils.isNotEmpty(end.element.clickAction.newImage)){
                            // The completion callback is assumed to be a JournalPageView, which
                            // supplies the replacement bitmap.
                            end.imageView.setImageBitmap(((JournalPageView) iCompletable).getBitmap(end.element.clickAction.newImage));
                        }
                    }

                    // With 4 dots, completion comes when anchorPoint reaches 3, after three
                    // successful hits.
                    if (anchorPoint == points.size() - 1) {
                        completed = true;

                        // With lockLast, the final redraw also joins the last dot back to the
                        // first, closing the shape.
                        drawLines(lockLast);
                        iCompletable.completed();
                    }
                }
            }
        }

        // Invalidates on every event, including ACTION_UP, whose only visible effect is erasing
        // the live line.
        invalidate();

        return true;
    }

    @Override
    public void setPoints(List<DrawJournalPageView.OrderedRect> newPoints, boolean lockLastPoint) {
        // State is reset before the superclass stores the new points.
        anchorPoint = 0;
        isHidden = false;
        completed = false;

        super.setPoints(newPoints, lockLastPoint);

        for(DrawJournalPageView.OrderedRect rect : newPoints){
            // Removes fades left from a previous round so the dots become visible again.
            rect.imageView.clearAnimation();
        }
    }

    private void drawLines(boolean lockLastPoint) {
        clearCanvas();

        float lineRadius = (float) (mPaint.getStrokeWidth() / 2.0);

        // Each pass draws a dot and the segment to the next one; the loop ends before anchorPoint,
        // whose dot is drawn after it.
        for (int i = 0; i < anchorPoint; i++) {
            mCanvas.drawCircle(points.get(i).rect.exactCenterX(), points.get(i).rect.exactCenterY(), lineRadius, mPaint);
            mCanvas.drawLine(
                    points.get(i).rect.exactCenterX(), points.get(i).rect.exactCenterY(),
                    points.get(i + 1).rect.exactCenterX(), points.get(i + 1).rect.exactCenterY(), mPaint);
        }

        mCanvas.drawCircle(points.get(anchorPoint).rect.exactCenterX(), points.get(anchorPoint).rect.exactCenterY(), lineRadius, mPaint);

        if (lockLastPoint) {
            mCanvas.drawLine(
                    points.get(anchorPoint).rect.exactCenterX(),
                    points.get(anchorPoint).rect.exactCenterY(),
                    points.get(0).rect.exactCenterX(),
                    points.get(0).rect.exactCenterY(),
                    mPaint);
        }
    }

    @Override
    protected boolean cancelTouchEvent(MotionEvent event) {
        if(completed){
            // After completion, a cancelled gesture sets stop, so this event and every later one
            // return false before any drawing or fade.
            stop = true;
        }

        return processTouchEvent(event);
    }
}
