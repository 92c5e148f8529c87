package com.meldaro.kids.journal.entity.enums;

/**
 * When a frame animation starts: as soon as its page is shown, or when its element is tapped.
 */
public enum AnimationStart {
    ON_OPEN,
    ON_CLICK
}
