package com.meldaro.kids.journal.entity.enums;

/**
 * How a page paints its background: nothing, the page color, an image cropped to fill, an image
 * stretched over the page, or an image repeated as tiles.
 */
public enum BackgroundType {
    NONE,
    COLOR,
    IMAGE,
    IMAGE_STRETCH,
    TILE
}
