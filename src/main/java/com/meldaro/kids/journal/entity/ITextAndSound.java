package com.meldaro.kids.journal.entity;

/**
 * Holder of text-and-sound entries (one per language): pages and page elements.
 */
public interface ITextAndSound {
    void addTextAndSound(PageTextAndSound textAndSound);

    void removeTextAndSound(PageTextAndSound textAndSound);
}
