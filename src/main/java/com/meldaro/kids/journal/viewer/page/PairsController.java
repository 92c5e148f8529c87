/*
 * Counts finished pairs and, on the limit-th pairCompleted call (the third when limit is 3), calls
 * completed once; counter -1 then ignores further calls until reset.
 */
package com.meldaro.kids.journal.viewer.page;

public class PairsController {

    private int counter = 0;
    private int limit;
    private ICompletable result;

    public PairsController(int limit, ICompletable result) {
        this.limit = limit;
        this.result = result;
    }

    public void reset() {
        counter = 0;
    }

    public void pairCompleted() {
        if (counter == -1) {
            //already won
            return;
        }
        if (counter < limit - 1) {
            counter++;
        } else {
            result.completed();
            counter = -1;
        }
    }
}
