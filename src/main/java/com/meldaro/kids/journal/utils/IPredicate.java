/*
 * Single-method test on a value of type T, returning true on match.
 */
package com.meldaro.kids.journal.utils;

public interface IPredicate<T> {
    boolean apply(T type);
}
