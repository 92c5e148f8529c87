package com.meldaro.kids.journal.entity;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

/**
 * Two elements of a page that belong together, given by their 1-based positions.
 */
@Root(strict = false)
public class ElementsPair implements ICopyable<ElementsPair> {
    @Attribute
    public int first;
    @Attribute
    public int second;

    @Override
    public ElementsPair createCopy() {
        ElementsPair copy = new ElementsPair();
        copy.first = first;
        copy.second = second;
        return copy;
    }

    @Override
    public String toString() {
        return first + " - " + second;
    }
}
