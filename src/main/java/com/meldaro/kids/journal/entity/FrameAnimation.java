package com.meldaro.kids.journal.entity;

import com.meldaro.kids.journal.entity.enums.AnimationStart;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

/**
 * Frame-by-frame animation of an element. Frames are baseImage with the frame number inserted
 * (see EntityUtils.getAnimationFileName), shown delay milliseconds apart.
 */
@Root(strict = false)
public class FrameAnimation implements ICopyable<FrameAnimation> {
    @Attribute
    public String baseImage;
    @Attribute
    public int numberOfFrames;
    @Attribute
    public int delay;
    @Attribute(required = false)
    public boolean repeat;
    @Attribute(required = false)
    public AnimationStart start = AnimationStart.ON_OPEN;

    @Override
    public FrameAnimation createCopy() {
        FrameAnimation copy = new FrameAnimation();
        copy.baseImage = baseImage;
        copy.numberOfFrames = numberOfFrames;
        copy.delay = delay;
        copy.repeat = repeat;
        copy.start = start;
        return copy;
    }
}
