/*
 * Stores integer indexes, mapped to XML as one element list. When an indexed item is removed or
 * moved, removeElement and moveElement renumber the stored values rather than the list order.
 */
package com.meldaro.kids.journal.entity;

import java.util.ArrayList;
import java.util.List;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(strict = false)
public class ElementsList implements ICopyable<ElementsList> {

    @ElementList
    private List<Integer> list = new ArrayList<Integer>();

    public void add(Integer value) {
        list.add(value);
    }

    /**
     * The Integer cast selects remove(Object), so the first value equal to po is removed and
     * larger values shift down: [1, 3, 4] with po 3 becomes [1, 3].
     */
    public void removeElement(int po) {
        list.remove((Integer)po);
        for (int i = 0; i < list.size(); i++) {
            int element = list.get(i);
            if (element > po) {
                list.set(i, element - 1);
            }
        }
    }

    public List<Integer> getElements() {
        return new ArrayList<Integer>(list);
    }

    public int getCount() {
        return this.list.size();
    }

    public void clear() {
        this.list.clear();
    }

    @Override
    public ElementsList createCopy() {
        ElementsList copy = new ElementsList();
        copy.list.addAll(this.list);
        return copy;
    }

    /**
     * Remaps values as if item from moved to slot to, shifting values in between one step toward
     * the gap: with from 2 and to 4, [2, 3, 4, 5] becomes [4, 2, 3, 5].
     */
    public void moveElement(int from, int to) {
        if (from == to)
            return;

        for (int i = 0; i < list.size(); i++) {
            int element = list.get(i);
            if (element == from) {
                list.set(i, to);
            } else if (element >= Math.min(from,to) && element <= Math.max(from, to)) {
                list.set(i, element +  (from > to ? 1 : -1));
            }
        }
    }

    @Override
    public String toString() {
        return this.list.toString();
    }
}
