package com.meldaro.kids.journal.utils;

public final class TextUtils {

    private TextUtils() {
    }

    /**
     * True for null and for "". Whitespace is not empty: " " gives false.
     */
    public static boolean isEmpty(CharSequence str) {
        return str == null || str.length() == 0;
    }

    public static boolean isNotEmpty(CharSequence str) {
        return !isEmpty(str);
    }
}
