/*
 * Runs a scale to zero about the view's centre and a fade to transparent together as one set, over
 * the platform's medium animation time.
 */
package com.meldaro.library.common.animation;

import android.content.Context;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;

/**
 * Shrinks the view to nothing while fading it out. With fill-after the view stays gone.
 */
public class ZoomOutWithAlphaAnimation extends AbstractAnimation {

    public ZoomOutWithAlphaAnimation(Context context, View view) {
        super(context, view);
    }

    @Override
    protected Animation createAnimation(Context context) {
        // True shares the set's interpolator, so shrink and fade keep in step.
        AnimationSet animation = new AnimationSet(true);
        animation.addAnimation(createScale(1f, 0f));
        animation.addAnimation(new AlphaAnimation(1f, 0f));
        animation.setDuration(getDuration(context, android.R.integer.config_mediumAnimTime));
        return animation;
    }
}
