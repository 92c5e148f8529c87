package com.meldaro.library.common.animation.rotate;

import android.graphics.Bitmap;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;

/**
 * Runs at half turn, while the card is edge-on: shows its other face and turns it the rest of the
 * way. A card showing its face (currentView true) turns to its back, otherwise to its face.
 */
public final class SwapViews implements Runnable {

    /**
     * The second half takes as long as the first.
     */
    private static final int DURATION = 300;

    private final boolean mCurrentView;
    private final ImageView image;
    private final Bitmap imageBitmap;
    private final Bitmap backBitmap;

    public SwapViews(boolean currentView, ImageView image, Bitmap imageBitmap, Bitmap backBitmap) {
        this.mCurrentView = currentView;
        this.image = image;
        this.imageBitmap = imageBitmap;
        this.backBitmap = backBitmap;
    }

    @Override
    public void run() {
        final float centerX = image.getWidth() / 2.0f;
        final float centerY = image.getHeight() / 2.0f;
        RotateAnimation rotation;

        // The first half went 0 to 90 when turning back and 0 to -90 when turning up; the second
        // half starts from the opposite edge so the turn keeps its direction.
        if (mCurrentView) {
            image.setImageBitmap(backBitmap);
            rotation = new RotateAnimation(-90, 0, centerX, centerY);
        } else {
            image.setImageBitmap(imageBitmap);
            rotation = new RotateAnimation(90, 0, centerX, centerY);
        }

        rotation.setDuration(DURATION);
        rotation.setFillAfter(true);
        rotation.setInterpolator(new DecelerateInterpolator());

        image.startAnimation(rotation);
    }
}
