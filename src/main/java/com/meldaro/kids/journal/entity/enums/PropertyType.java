package com.meldaro.kids.journal.entity.enums;

/**
 * Kind of value a page property holds in JournalPage's property map.
 */
public enum PropertyType {
    /** Integer: 1-based position of one element of the page. */
    ELEMENT,
    /** ElementsList of 1-based element positions. */
    SEVERAL_ELEMENTS,
    /** ElementsPairsList of ElementsPair. */
    ELEMENTS_PAIR,
    /** ElementsPairsList of DragPair. */
    DRAG_PAIR,
    /** String: image file name. */
    IMAGE_FILE,
    /** String: sound file name. */
    SOUND_FILE,
    /** Integer. */
    INTEGER,
    /** Float. */
    FLOAT,
    /** Boolean. */
    BOOLEAN
}
