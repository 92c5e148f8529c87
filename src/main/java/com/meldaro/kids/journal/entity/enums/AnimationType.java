package com.meldaro.kids.journal.entity.enums;

/**
 * Animation run on an element when it is tapped.
 */
public enum AnimationType {
    NONE,
    ZOOM_IN,
    ZOOM_OUT,
    PULSE
}
