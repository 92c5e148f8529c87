package com.meldaro.library.common.animation;

import android.content.Context;
import android.view.View;
import android.view.animation.Animation;

/**
 * Three quick beats to 110% and back; the view ends at its own size.
 */
public class PulseAnimation extends AbstractAnimation {

    public PulseAnimation(Context context, View view) {
        super(context, view);
    }

    @Override
    protected Animation createAnimation(Context context) {
        Animation animation = createScale(1f, 1.1f);
        animation.setDuration(getDuration(context, android.R.integer.config_shortAnimTime) / 2);
        animation.setRepeatMode(Animation.REVERSE);
        // Odd, so the last run goes back to the start: 6 runs, 3 beats.
        animation.setRepeatCount(5);
        return animation;
    }
}
