/*
 * Shrinks the view about its centre over the platform's medium animation time, with no reverse
 * repeat set.
 */
package com.meldaro.library.common.animation;

import android.content.Context;
import android.view.View;
import android.view.animation.Animation;

/**
 * Zooms the view out to 80%.
 */
public class ZoomOutAnimation extends AbstractAnimation {

    public ZoomOutAnimation(Context context, View view) {
        super(context, view);
    }

    @Override
    protected Animation createAnimation(Context context) {
        // Without setFillAfter(true) chained, the view jumps back to full size when this ends.
        Animation animation = createScale(1f, 0.8f);
        animation.setDuration(getDuration(context, android.R.integer.config_mediumAnimTime));
        return animation;
    }
}
