/*
 * Turns an element's configured tap effect into an animation bound to the tapped view. NONE yields
 * null, which callers must treat as no effect. Any other value outside the three effects throws
 * IllegalArgumentException, and a null type fails at the switch with NullPointerException.
 */
package com.meldaro.kids.journal.viewer.page.animation;

import android.content.Context;
import android.widget.ImageView;

import com.meldaro.kids.journal.entity.enums.AnimationType;
import com.meldaro.library.common.animation.AbstractAnimation;
import com.meldaro.library.common.animation.PulseAnimation;
import com.meldaro.library.common.animation.ZoomInAndBackOutAnimation;
import com.meldaro.library.common.animation.ZoomOutAnimation;

public class ClickAnimation {
    public static AbstractAnimation getAnimationByType(AnimationType animationType, Context context, ImageView view){
        switch(animationType){
            case ZOOM_IN: return new ZoomInAndBackOutAnimation(context, view);
            case ZOOM_OUT: return new ZoomOutAnimation(context, view);
            case PULSE: return new PulseAnimation(context, view);
            case NONE: return null;
            default: throw new IllegalArgumentException("Unsupported animation type: " + animationType.toString());
        }
    }


}
