package com.meldaro.library.common.animation;

import android.content.Context;
import android.view.View;
import android.view.animation.Animation;

/**
 * Zooms the view in to 120%. Repeats run back and forth, so an even repeat count ends zoomed in.
 */
public class ZoomInAnimation extends AbstractAnimation {

    public ZoomInAnimation(Context context, View view) {
        super(context, view);
    }

    @Override
    protected Animation createAnimation(Context context) {
        Animation animation = createScale(1f, 1.2f);
        animation.setDuration(getDuration(context, android.R.integer.config_mediumAnimTime));
        animation.setRepeatMode(Animation.REVERSE);
        return animation;
    }
}
