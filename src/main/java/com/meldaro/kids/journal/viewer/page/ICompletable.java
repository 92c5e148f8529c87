package com.meldaro.kids.journal.viewer.page;

/**
 * Implemented by pages that can be finished, such as games, and then reset to their start.
 */
public interface ICompletable {
    /**
     * If page can be completed, like game or something else
     */
    boolean isCompletable();

    void completed();

    /**
     * Action, which will return completed page to start position
     */
    void playAgain();
}
