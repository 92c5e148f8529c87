package com.meldaro.kids.journal.entity;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

/**
 * Drag-and-drop pair: element first is dragged onto element second. Once dropped, the target may
 * show targetImage, and playSound is played.
 */
@Root(strict = false)
public class DragPair extends ElementsPair {
    @Attribute(required = false)
    public String targetImage;
    @Attribute(required = false)
    public String playSound;

    @Override
    public DragPair createCopy() {
        DragPair copy = new DragPair();
        copy.first = first;
        copy.second = second;
        copy.targetImage = targetImage;
        copy.playSound = playSound;
        return copy;
    }
}
