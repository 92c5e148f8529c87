package com.meldaro.kids.journal.entity.enums;

/**
 * Where an element's image sits inside its box when the aspect ratios differ; DEFAULT centres it.
 */
public enum ElementAlign {
    DEFAULT,
    TOP_LEFT,
    TOP,
    TOP_RIGHT,
    LEFT,
    RIGHT,
    BOTTOM_LEFT,
    BOTTOM,
    BOTTOM_RIGHT
}
