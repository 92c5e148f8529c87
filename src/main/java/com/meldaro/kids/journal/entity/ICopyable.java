package com.meldaro.kids.journal.entity;

/**
 * A value that can give an independent copy of itself, so that editing the copy leaves the source
 * untouched.
 */
public interface ICopyable<T> {
    T createCopy();
}
