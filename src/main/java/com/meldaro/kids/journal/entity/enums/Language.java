package com.meldaro.kids.journal.entity.enums;

/**
 * Language of a text-and-sound entry; the app's catalogs come in these languages.
 */
public enum Language {
    RU,
    EN,
    TH
}
