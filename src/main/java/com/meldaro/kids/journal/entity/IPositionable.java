/*
 * Defines a 1-based position contract, and TreeUtils adds list helpers that renumber positions
 * after a removal or a move without reordering the list.
 */
package com.meldaro.kids.journal.entity;

import java.util.List;

public interface IPositionable {
    int getPosition();
    void setPosition(int position);

    static class TreeUtils {
        /**
         * Removes element, then decrements every remaining position above the removed one:
         * removing the second of positions 1, 2, 3 leaves 1, 2.
         */
        public static void removeAndUpdatePositions(List<? extends IPositionable> positionables, IPositionable element) {
            positionables.remove(element);

            for (IPositionable p : positionables) {
                if (p.getPosition() > element.getPosition())
                    p.setPosition(p.getPosition() - 1);
            }
        }

        /**
         * Assumes list index i holds position i + 1. Every element from the old index to the new
         * one, the moved one included, shifts by one step, and then the moved one gets newPosition
         * + 1. Moving index 1 by +2 in positions 1 to 4 gives 1, 4, 2, 3 in list order.
         */
        public static boolean moveElementInCollection(List<? extends IPositionable> positionables, IPositionable element, int move) {
            int oldPosition = positionables.indexOf(element);
            int newPosition = oldPosition + move;
            if (move == 0 || newPosition < 0 || newPosition > positionables.size() - 1)
                return false;
            int inc = move > 0 ? -1 : 1;
            int from = Math.min(newPosition, oldPosition);
            int to = Math.max(newPosition, oldPosition);
            for (int i = from; i <= to; i++) {
                IPositionable p = positionables.get(i);
                p.setPosition(p.getPosition() + inc);
            }
            element.setPosition(newPosition + 1);
            return true;
        }
    }
}
