/*
 * Drawing-page variant that runs a connect-the-dots puzzle: it reads three page properties, builds
 * a ConnectImageView with them, and keeps an optional reveal image hidden until the puzzle is
 * done. On completion the reveal image fades in over one second before the superclass handles
 * completion. playAgain hides the image again and clears the drawing layer's fade. Only the
 * completion element keeps the superclass's touch handling.
 */
package com.meldaro.kids.journal.viewer.page.connectthedots;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;

import androidx.appcompat.widget.AppCompatImageView;

import com.meldaro.kids.journal.entity.JournalPage;
import com.meldaro.kids.journal.entity.PageElement;
import com.meldaro.kids.journal.viewer.BlockableViewPager;
import com.meldaro.kids.journal.viewer.page.draw.DrawJournalPageView;
import com.meldaro.kids.journal.viewer.page.draw.DrawableImageView;

public class ConnectTheDotsPageView extends DrawJournalPageView {

    private ImageView image;
    private Integer imageId;
    private boolean lockLast;
    private boolean hideLines;

    public ConnectTheDotsPageView(Context context, JournalPage page, BlockableViewPager pager, int width, int height) {
        super(context, page, pager, width, height);
    }

    @Override
    protected void init(){
        super.init();

        // Position of the element used as the reveal image; null means there is none.
        imageId = (Integer) page.getProperty("connectTheDots_IMAGE");
        // Only the Boolean.TRUE value enables the flag; a missing property leaves it false.
        lockLast = (page.getProperty("connectTheDots_LOCK_LAST") == Boolean.TRUE);
        hideLines = (page.getProperty("connectTheDots_HIDE_LINES") == Boolean.TRUE);
    }

    @Override
    public void playAgain() {
        super.playAgain();

        if(image != null){
            image.setVisibility(View.GONE);
        }

        // Undoes the fade-out that ConnectImageView applies to itself after completion.
        drawableImageView.clearAnimation();
    }

    @Override
    protected ImageView createView(PageElement pageElement) {
        ImageView view = super.createView(pageElement);

        // Matched by element position, so the element at that position is hidden as soon as it is
        // created.
        if(imageId != null && pageElement.position == imageId){
            image = view;
            image.setVisibility(View.GONE);
        }

        return view;
    }

    @Override
    public void completed() {
        Animation animation = new AlphaAnimation(0f, 1f);
        animation.setDuration(1000L);

        if(image != null){
            image.setVisibility(View.VISIBLE);
            image.startAnimation(animation);
        }

        // The image starts fading in before the superclass's completion handling runs.
        super.completed();
    }

    @Override
    protected DrawableImageView createDrawableImageView() {
        // The view receives lockLast and hideLines as they stand when this is called.
        return new ConnectImageView(pager, context, this, lockLast, hideLines);
    }

    @Override
    protected ImageView createImageView(PageElement element) {
        if(element.position == completionElementPosition){
            return super.createImageView(element);
        }
        else{
            // other elements ignore touches on this page
            return new AppCompatImageView(context){
                @Override
                public boolean onTouchEvent(MotionEvent event) {
                    // Returning false reports every touch as unhandled for these views.
                    return false;
                }
            };
        }
    }

    @Override
    public boolean isCompletable() {
        return true;
    }
}
