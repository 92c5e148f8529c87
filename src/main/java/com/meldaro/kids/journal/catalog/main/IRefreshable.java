/*
 * Contract for screens that redraw their content on request.
 */
package com.meldaro.kids.journal.catalog.main;

public interface IRefreshable {
    void refresh();
}
