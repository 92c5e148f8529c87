/*
 * Checks ElementsPairsList lookups on a list built by JournalPageTest.pairs(1, 2, 3, 1), which
 * yields the pairs "1 - 2" and "3 - 1".
 */
package com.meldaro.kids.journal.entity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class ElementsPairsListTest {

    /** The spot-the-difference and select-and-act pages find a tapped element's pair this way. */
    @Test
    public void pairForElementIsTheFirstHoldingItOnEitherSide() {
        ElementsPairsList pairs = JournalPageTest.pairs(1, 2, 3, 1);
        // A null pair is not counted, so the count stays 2.
        pairs.addPair(null);
        assertEquals(2, pairs.getPairsCount());
        // Element 1 sits in both pairs, and the first pair wins.
        assertEquals("1 - 2", pairs.getPairForElement(new PageElement("a", 1)).toString());
        assertEquals("3 - 1", pairs.getPairForElement(new PageElement("c", 3)).toString());
        assertNull(pairs.getPairForElement(new PageElement("d", 4)));
    }
}
