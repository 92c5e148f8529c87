/*
 * Keeps one process-wide registry of frame-by-frame animations, each tagged with the page it was
 * built for, and drives them as the reader moves between pages. createAnimation fills the
 * registry. startAnimationForPage and stopAll switch animations on or off by page, and
 * startAnimationOnClick starts matching tap-triggered ones. unloadForPage releases a page's
 * bitmaps and drops its entries. All state lives in the static map, so every caller shares it.
 */
package com.meldaro.kids.journal.viewer.page.animation;

import android.content.Context;
import android.widget.ImageView;

import com.meldaro.kids.journal.entity.FrameAnimation;
import com.meldaro.kids.journal.entity.enums.AnimationStart;
import com.meldaro.kids.journal.utils.EntityUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class AnimationsMananager {

    /**
     * Keys are the animation objects themselves and values are the page number each belongs to;
     * the wrapper synchronizes individual map calls.
     */
    private static final Map<FramesSequenceAnimation, Integer> animationsCache = Collections.synchronizedMap(new HashMap<FramesSequenceAnimation, Integer>());

    public static void stopAll(){
        // Unless an animation was registered under -1, every entry falls into the stop branch.
        startAnimationForPage(-1);
    }

    public static void startAnimationForPage(int pageNumber){
        for(Map.Entry<FramesSequenceAnimation, Integer> entry : animationsCache.entrySet()){
            FramesSequenceAnimation animation = entry.getKey();
            // Only ON_OPEN animations of the given page start; everything else is stopped,
            // including ON_CLICK animations on that same page.
            if(entry.getValue() == pageNumber && animation.getFrameAnimation().start == AnimationStart.ON_OPEN){
                animation.start();
            }
            else{
                animation.stop();
            }
        }
    }

    public static void startAnimationOnClick(FrameAnimation frameAnimation){
        for(Map.Entry<FramesSequenceAnimation, Integer> entry : animationsCache.entrySet()){
            FramesSequenceAnimation animation = entry.getKey();
            // Matches by FrameAnimation.equals, so every registered animation built from an equal
            // entity starts, whatever page it is on.
            if(animation.getFrameAnimation().equals(frameAnimation)){
                if(frameAnimation.start == AnimationStart.ON_CLICK){
                    animation.start();
                }
            }
        }
    }

    public static void createAnimation(Context context, ImageView imageView, FrameAnimation frameAnimation, int pageNumber){
        List<String> frames = new ArrayList<>();
        for (int i = 0; i < frameAnimation.numberOfFrames; i++) {
            frames.add(EntityUtils.getAnimationFileName(frameAnimation.baseImage, i));
        }
        FramesSequenceAnimation animation = new FramesSequenceAnimation(
                imageView, frames, frameAnimation);

        // A non-repeating animation stops after its last frame.
        animation.setOneShot(!frameAnimation.repeat);
        animationsCache.put(animation, pageNumber);
    }
    
    public static void unloadForPage(int pageNumber){
        // Removal goes through the iterator so the entry set can be edited while it is walked.
        Iterator<Map.Entry<FramesSequenceAnimation, Integer>> iterator = animationsCache.entrySet().iterator();
        while(iterator.hasNext()){
            Map.Entry<FramesSequenceAnimation, Integer> entry = iterator.next();
            if(entry.getValue() == pageNumber){
                entry.getKey().unload();
                iterator.remove();
            }
        }
    }
}
