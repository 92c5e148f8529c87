/*
 * Id is a positioned, XML-mapped reference to a journal by its string value. It is a leaf of the
 * journal tree, so its child and name methods return empty defaults, and copyFrom and setName do
 * nothing.
 */
package com.meldaro.kids.journal.entity;

import com.meldaro.kids.journal.ui.IJournalTreeComponent;

import java.io.Serializable;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

@Root(strict = false)
public class Id implements Comparable<Id>, IJournalTreeComponent, Serializable {
    private static final long serialVersionUID = 2858190726619575020L;
    @Attribute(required = true)
    public String value;

    @Attribute(required = false)
    public Integer position;

    /**
     * Lets reflective code, such as the XML mapping, build an Id before its fields are set.
     */
    private Id() {}

    public Id(String id) {
        this.value = id;
    }

    @Override
    public String toString() {
        return this.position + ". " + this.value;
    }

    @Override
    public int getPosition() {
        return position;
    }

    @Override
    public void setPosition(int position) {
        this.position = position;
    }

    @Override
    public int compareTo(Id id) {
        // Orders Ids by ascending position.
        return ((Integer)this.position).compareTo(id.position);
    }

    @Override
    public Id createCopy() {
        Id copy = new Id(this.value);
        copy.position = this.position;
        return copy;
    }

    @Override
    public void copyFrom(IJournalComponent component) {}

    @Override
    public Object getChild(int i) {
        return null;
    }

    @Override
    public int getChildCount() {
        return 0;
    }

    /**
     * Returns 0 for any argument, since a leaf has no children to search.
     */
    @Override
    public int getIndexOfChild(Object o) {
        return 0;
    }

    @Override
    public String getName() {
        return null;
    }

    @Override
    public void setName(String name) {

    }
}
