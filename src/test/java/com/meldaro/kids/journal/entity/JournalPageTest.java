/*
 * Checks that removing or moving an element of a JournalPage rewrites the properties that point at
 * elements by position, whether a property holds a single position, a list of positions or a list
 * of position pairs. Each test builds pages of three types holding e1 to e5 through page, changes
 * the element at one place, then reads back the element order and each property. Element lookups
 * use getElementAtPosition with a zero-based index, while the properties store one-based
 * positions.
 */
package com.meldaro.kids.journal.entity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.meldaro.kids.journal.entity.enums.PageType;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class JournalPageTest {
    /**
     * Property names as the page stores them. INDICATOR and CARD_BACK each hold one element
     * position, CORRECT holds a list of positions and SPOT holds a list of position pairs, so
     * together they cover each kind of reference a change must rewrite.
     */
    private static final String INDICATOR = "commonProperties_COMPLETION_INDICATOR";
    private static final String CARD_BACK = "findAPair_CARD_BACK";
    private static final String CORRECT = "selectSeveralElements_CORRECT_ANSWER";
    private static final String SPOT = "spotTheDifference_PAIRS";

    @Test
    public void removeElementDropsAndShiftsEveryReferenceKind() {
        JournalPage findAPair = page(PageType.FIND_A_PAIR, INDICATOR, 5, CARD_BACK, 3);
        JournalPage select = page(PageType.SHOW_ELEMENTS, INDICATOR, 2, CORRECT, list(1, 3, 5), SPOT, pairs(3, 4));
        JournalPage spot = page(PageType.SPOT_THE_DIFFERENCE, SPOT, pairs(1, 3, 5, 2));
        for (JournalPage page : Arrays.asList(findAPair, select, spot)) {
            // getElementAtPosition takes a zero-based index, so index 2 removes e3, and e4 and e5
            // are renumbered 3 and 4.
            page.removeElement(page.getElementAtPosition(2));
            assertEquals("[1. e1, 2. e2, 3. e4, 4. e5]", page.getElements().toString());
        }
        // The indicator pointed at e5, now at 4. The card back pointed at the removed e3, so that
        // property is dropped rather than kept on another element.
        assertEquals(4, findAPair.getProperty(INDICATOR));
        assertNull(findAPair.getProperty(CARD_BACK));
        // Position 2 lies before the removed one and stays.
        assertEquals(2, select.getProperty(INDICATOR));
        // In [1, 3, 5] the 3 is dropped and the 5 becomes 4.
        assertEquals("[1, 4]", select.getProperty(CORRECT).toString());
        assertEquals("[3 - 4]", pairsOf(select, SPOT).toString()); // not a property of this page type
        // Pair 1 - 3 names the removed element and goes whole, while pair 5 - 2 becomes 4 - 2.
        assertEquals("[4 - 2]", pairsOf(spot, SPOT).toString());
    }

    @Test
    public void moveElementCarriesEveryReferenceKindThereAndBack() {
        JournalPage findAPair = page(PageType.FIND_A_PAIR, INDICATOR, 2, CARD_BACK, 4);
        JournalPage select = page(PageType.SHOW_ELEMENTS, CORRECT, list(1, 2, 3, 5));
        JournalPage spot = page(PageType.SPOT_THE_DIFFERENCE, SPOT, pairs(2, 3, 4, 5));
        List<JournalPage> pages = Arrays.asList(findAPair, select, spot);
        for (JournalPage page : pages) {
            // e2 jumps two places to position 4, and e3 and e4 each move up one to fill its place.
            assertTrue(move(page, 2, 2));
            assertEquals("[1. e1, 2. e3, 3. e4, 4. e2, 5. e5]", page.getElements().toString());
        }
        // Each reference follows its element: the indicator on e2 goes from 2 to 4, and the card
        // back on e4 goes from 4 to 3.
        assertEquals(4, findAPair.getProperty(INDICATOR));
        assertEquals(3, findAPair.getProperty(CARD_BACK));
        // The list keeps its order and only its values change: 2 becomes 4 and 3 becomes 2, while
        // 1 and 5 are untouched.
        assertEquals("[1, 4, 2, 5]", select.getProperty(CORRECT).toString());
        // Pair 2 - 3 becomes 4 - 2, and pair 4 - 5 becomes 3 - 5.
        assertEquals("[4 - 2, 3 - 5]", pairsOf(spot, SPOT).toString());
        for (JournalPage page : pages) {
            // Jumping e2 back two places from position 4 restores the first order and every
            // property checked below.
            assertTrue(move(page, 4, -2));
            // off either end is refused and changes nothing
            assertFalse(move(page, 1, -1));
            assertFalse(move(page, 5, 1));
            assertEquals("[1. e1, 2. e2, 3. e3, 4. e4, 5. e5]", page.getElements().toString());
        }
        assertEquals(2, findAPair.getProperty(INDICATOR));
        assertEquals(4, findAPair.getProperty(CARD_BACK));
        assertEquals("[1, 2, 3, 5]", select.getProperty(CORRECT).toString());
        assertEquals("[2 - 3, 4 - 5]", pairsOf(spot, SPOT).toString());
    }

    /** A page of the type with elements e1..e5 at positions 1..5 and the given properties. */
    private static JournalPage page(PageType type, Object... namesAndValues) {
        JournalPage page = new JournalPage(type.name(), 1);
        page.pageType = type;
        for (int i = 1; i <= 5; i++) {
            page.addElement(new PageElement("e" + i, i));
        }
        // Arguments alternate name and value, so each step takes two, and names are cast to
        // String.
        for (int i = 0; i < namesAndValues.length; i += 2) {
            page.addProperty((String) namesAndValues[i], namesAndValues[i + 1]);
        }
        return page;
    }

    private static ElementsList list(int... positions) {
        ElementsList list = new ElementsList();
        for (int position : positions) {
            list.add(position);
        }
        return list;
    }

    /** Pairs of the given ends, as DragPairs (a subclass of ElementsPair). */
    static ElementsPairsList pairs(int... ends) {
        ElementsPairsList pairs = new ElementsPairsList();
        // Ends are read two at a time, first then second, so pairs(1, 3, 5, 2) makes 1 - 3 and 5 -
        // 2.
        for (int i = 0; i < ends.length; i += 2) {
            DragPair pair = new DragPair();
            pair.first = ends[i];
            pair.second = ends[i + 1];
            pairs.addPair(pair);
        }
        return pairs;
    }

    private static List<ElementsPair> pairsOf(JournalPage page, String name) {
        return ((ElementsPairsList) page.getProperty(name)).getPairs();
    }

    /** Moves the element at the 1-based position, then sorts, since a move rewrites positions only. */
    private static boolean move(JournalPage page, int position, int jump) {
        boolean moved = page.moveElement(page.getElementAtPosition(position - 1), jump);
        page.sort();
        return moved;
    }
}
