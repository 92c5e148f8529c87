/*
 * Holds pairs of element positions, mapped to XML as an element list, and keeps them in step with
 * the elements they link. removePairsContainingId drops pairs that lose an element and renumbers
 * the rest, elementMoved remaps both ends after a move, and getPairForElement looks up a pair by
 * an element's position.
 */
package com.meldaro.kids.journal.entity;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(strict = false)
public class ElementsPairsList implements ICopyable<ElementsPairsList> {

    @ElementList
    private List<ElementsPair> pairs = new ArrayList<ElementsPair>();

    public void addPair(ElementsPair pair) {
        if (pair != null)
            this.pairs.add(pair);
    }

    /**
     * Deletion goes through the iterator so it is allowed while looping. Surviving ends above po
     * drop by one, so pair (2, 5) with po 3 becomes (2, 4).
     */
    public void removePairsContainingId(int po) {
        Iterator<ElementsPair> iterator = pairs.iterator();
        while (iterator.hasNext()) {
            ElementsPair pair = iterator.next();
            if (pair.first == po || pair.second == po)
                iterator.remove();
            else {
                if (pair.first > po)
                    pair.first--;
                if (pair.second > po)
                    pair.second--;
            }
        }
    }

    public List<ElementsPair> getPairs() {
        return new ArrayList<ElementsPair>(this.pairs);
    }

    public void clear() {
        this.pairs.clear();
    }

    /**
     * Returns the first pair with either end equal to the element's position, or null.
     */
    public ElementsPair getPairForElement(PageElement element) {
        for (ElementsPair pair : this.pairs) {
            if (element.position == pair.first  || element.position == pair.second)
                return pair;
        }
        return null;
    }

    public int getPairsCount() {
        return this.pairs.size();
    }

    /**
     * Each pair is copied through createCopy, so the copy shares no pair objects with this list.
     */
    @Override
    public ElementsPairsList createCopy() {
        ElementsPairsList copy = new ElementsPairsList();

        for (ElementsPair pair : getPairs()) {
            copy.addPair((ElementsPair)pair.createCopy());
        }

        return copy;
    }

    /**
     * Same remapping as ElementsList.moveElement, applied to each end separately: with from 1 and
     * to 3, pair (1, 3) becomes (3, 2). When from equals to, nothing changes.
     */
    public void elementMoved(int from, int to) {
        for (ElementsPair pair : pairs) {
            int frst = pair.first;
            if (frst == from)
                pair.first = to;
            else if (frst >= Math.min(from,to) && frst <= Math.max(from, to))
                pair.first = frst + (from > to ? 1 : -1);

            int scnd = pair.second;
            if (scnd == from)
                pair.second = to;
            else if (scnd >= Math.min(from,to) && scnd <= Math.max(from, to))
                pair.second = scnd + (from > to ? 1 : -1);
        }
    }
}
