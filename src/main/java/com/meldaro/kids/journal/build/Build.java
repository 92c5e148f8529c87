package com.meldaro.kids.journal.build;

import com.meldaro.kids.journal.BuildConfig;

/**
 * Build kind and features of the flavour this app was built from, read from BuildConfig. The
 * flavour "kingdom39" (the thrice-nine kingdom of the fairy tales) is a tales build.
 */
public final class Build {

    private Build() {
    }

    public static boolean IS_JOURNAL() {
        return "journal".equals(BuildConfig.FLAVOR);
    }

    public static boolean IS_TALES() {
        return "kingdom39".equals(BuildConfig.FLAVOR);
    }

    public static boolean IS_DIBICAST() {
        return "dibicast".equals(BuildConfig.FLAVOR);
    }

    /**
     * Quest journals keep their progress and start page; such builds never autoplay.
     */
    public static boolean HAS_PROGRESS() {
        return BuildConfig.HAS_PROGRESS;
    }

    public static boolean HIDE_PRICE() {
        return BuildConfig.HIDE_PRICE;
    }
}
