/*
 * Logging entry points for a message, a throwable or both; every body is empty, so calls have no
 * effect.
 */
package com.meldaro.kids.journal.utils;

public class L {
    public static void e(String m) {
    }

    public static void e(Throwable throwable) {
    }

    public static void e(String s, Throwable e) {
    }
}
