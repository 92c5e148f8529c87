/*
 * Checks page moves and the dirty flag on a Journal, what a Journal copy keeps, the order of a
 * Catalog copy, and that the shared TreeUtils move refuses jumps outside the list. Each test works
 * on small collections built by hand.
 */
package com.meldaro.kids.journal.entity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class JournalTest {

    @Test
    public void movePageStaysWithinThePages() {
        Journal journal = new Journal("j");
        for (int i = 1; i <= 4; i++) {
            journal.addPage(new JournalPage("p" + i, i));
        }
        // Index 1 is p2 at position 2. A jump of 3 would land on position 5, past the last of four
        // pages, so it is refused.
        assertFalse(journal.movePage(journal.getPageAtPosition(1), 3));
        // p1 jumping back one would reach position 0, which is also refused.
        assertFalse(journal.movePage(journal.getPageAtPosition(0), -1));
        // Refused moves leave the journal unmarked and its order untouched.
        assertFalse(journal.isDirty());
        assertEquals("[1. p1 (0), 2. p2 (0), 3. p3 (0), 4. p4 (0)]", journal.getPages().toString());

        // p4 jumps from position 4 to 1, and p1 to p3 each move back one place.
        assertTrue(journal.movePage(journal.getPageAtPosition(3), -3));
        assertTrue(journal.isDirty());
        // The move rewrites positions only, so sort puts the list in their order before it is
        // read.
        journal.sort();
        assertEquals("[1. p4 (0), 2. p1 (0), 3. p2 (0), 4. p3 (0)]", journal.getPages().toString());
    }

    @Test
    public void copyKeepsQuestProgressAndFolder() {
        Journal quest = new Journal("q");
        quest.quest = true;
        quest.backgroundColor = "#ffffff";
        quest.noSwipe = true;
        quest.setProjectDirectory("/journals/q");
        quest.setProgress(4);
        // createCopy's result is cast back to Journal. Progress, project directory, background
        // colour and the swipe flag must all survive the copy.
        Journal copy = (Journal) quest.createCopy();
        assertEquals(4, copy.getProgress());
        assertEquals("/journals/q", copy.getProjectDirectory());
        assertEquals("#ffffff", copy.backgroundColor);
        assertTrue(copy.noSwipe);
    }

    @Test
    public void catalogCopySortsInfosWithoutAPositionFirst() {
        Catalog catalog = new Catalog();
        JournalInfo placed = new JournalInfo();
        placed.id = "placed";
        placed.position = 1;
        catalog.addInfo(placed);
        JournalInfo unplaced = new JournalInfo();
        unplaced.id = "unplaced";
        catalog.addInfo(unplaced);
        Catalog copy = (Catalog) catalog.createCopy();
        // unplaced never gets a position, and the copy sorts it ahead of the info at position 1.
        assertEquals("unplaced", copy.getInfos().get(0).id);
        assertEquals("placed", copy.getInfos().get(1).id);
    }

    /** Catalog, category and pack ids move through TreeUtils with no check of their own. */
    @Test
    public void treeUtilsRefusesMovesOffTheList() {
        List<Id> ids = new ArrayList<>();
        for (int i = 1; i <= 4; i++) {
            ids.add(new Id("id" + i));
            // Positions are set by hand, 1 to 4, in list order.
            ids.get(i - 1).position = i;
        }
        // ids.get(1) is at position 2. A jump of 0 is refused, like the jump of +3 to position 5
        // and the jump of -2 to position 0.
        assertFalse(IPositionable.TreeUtils.moveElementInCollection(ids, ids.get(1), 0));
        assertFalse(IPositionable.TreeUtils.moveElementInCollection(ids, ids.get(1), 3));
        assertFalse(IPositionable.TreeUtils.moveElementInCollection(ids, ids.get(1), -2));
        assertEquals("[1. id1, 2. id2, 3. id3, 4. id4]", ids.toString());
    }
}
