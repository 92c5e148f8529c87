package com.meldaro.library.common.animation;

import android.content.Context;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;

/**
 * A view animation built once for one view. Setters return the animation itself, so calls can be
 * chained before play().
 */
public abstract class AbstractAnimation {

    private final View view;
    private final Animation animation;

    protected AbstractAnimation(Context context, View view) {
        this.view = view;
        this.animation = createAnimation(context);
    }

    /**
     * Builds the animation. Durations come from the platform's animation times in context.
     */
    protected abstract Animation createAnimation(Context context);

    public AbstractAnimation setFillAfter(boolean fillAfter) {
        animation.setFillAfter(fillAfter);
        return this;
    }

    public AbstractAnimation setRepeatCount(int repeatCount) {
        animation.setRepeatCount(repeatCount);
        return this;
    }

    public void play() {
        view.startAnimation(animation);
    }

    /**
     * Plays the animation and posts onEnd to the view once it has ended. A null onEnd just plays.
     */
    public void play(final Runnable onEnd) {
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Posted, so the runnable runs after the drawing pass that ended the animation.
                if (onEnd != null) {
                    view.post(onEnd);
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        play();
    }

    /**
     * Scales around the centre of the view, from and to are scale factors.
     */
    protected static Animation createScale(float from, float to) {
        return new ScaleAnimation(from, to, from, to,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
    }

    protected static int getDuration(Context context, int durationResource) {
        return context.getResources().getInteger(durationResource);
    }
}
