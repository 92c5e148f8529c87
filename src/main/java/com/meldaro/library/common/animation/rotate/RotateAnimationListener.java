/*
 * Listens for an animation's end and posts a SwapViews task to the image view, handing it the
 * stored flag, the view and both bitmaps. The start and repeat callbacks do nothing.
 */
package com.meldaro.library.common.animation.rotate;

import android.graphics.Bitmap;
import android.view.animation.Animation;
import android.widget.ImageView;

public final class RotateAnimationListener implements Animation.AnimationListener {
    /**
     * Public and passed to SwapViews only when the animation ends, so a change made before then is
     * the value used.
     */
    public boolean mCurrentView;
    public ImageView image;
    private Bitmap imageBitmap;
    private Bitmap backBitmap;

    public RotateAnimationListener(boolean currentView, ImageView image, Bitmap imageBitmap, Bitmap backBitmap) {
        this.mCurrentView = currentView;
        this.image = image;
        this.imageBitmap = imageBitmap;
        this.backBitmap = backBitmap;
    }

    /**
     * Posts a view swap to the image once the animation has finished.
     */
    @Override
    public void onAnimationEnd(Animation animation) {
        // Posting queues the task on the view's message queue instead of running it inside this
        // callback.
        image.post(new SwapViews(mCurrentView, image, imageBitmap, backBitmap));
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }

    @Override
    public void onAnimationStart(Animation animation) {
    }
}
