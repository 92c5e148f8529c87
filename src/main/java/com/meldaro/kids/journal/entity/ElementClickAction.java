package com.meldaro.kids.journal.entity;

import com.meldaro.kids.journal.entity.enums.AnimationType;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

/**
 * What a tap on an element does: swap in newImage, play sound, run animation, then go to the
 * 1-based page goToPage. Every part is optional.
 */
@Root(strict = false)
public class ElementClickAction implements ICopyable<ElementClickAction> {
    @Attribute(required = false)
    public String newImage;
    @Attribute(required = false)
    public String sound;
    @Attribute(required = false)
    public Integer goToPage;
    @Attribute(required = false)
    public AnimationType animation = AnimationType.NONE;

    @Override
    public ElementClickAction createCopy() {
        ElementClickAction copy = new ElementClickAction();
        copy.newImage = newImage;
        copy.sound = sound;
        copy.goToPage = goToPage;
        copy.animation = animation;
        return copy;
    }
}
