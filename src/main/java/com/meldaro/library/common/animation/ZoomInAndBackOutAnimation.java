package com.meldaro.library.common.animation;

import android.content.Context;
import android.view.View;
import android.view.animation.Animation;

/**
 * Zooms the view in to 120% and back to its own size.
 */
public class ZoomInAndBackOutAnimation extends AbstractAnimation {

    public ZoomInAndBackOutAnimation(Context context, View view) {
        super(context, view);
    }

    @Override
    protected Animation createAnimation(Context context) {
        Animation animation = createScale(1f, 1.2f);
        animation.setDuration(getDuration(context, android.R.integer.config_mediumAnimTime));
        // One reversed repeat brings the view back.
        animation.setRepeatMode(Animation.REVERSE);
        animation.setRepeatCount(1);
        return animation;
    }
}
