/*
 * Category groups journals by id. The XML-mapped journals list holds Id entries with 1-based
 * positions, while journalsInfo holds JournalInfo objects added at runtime through addJournalInfo
 * and carries no XML annotation. As a tree node, its children are the Id entries, and removeId and
 * moveId renumber them through IPositionable.TreeUtils. createCopy copies only the id, title,
 * flag, position and Id list.
 */
package com.meldaro.kids.journal.entity;

import com.meldaro.kids.journal.ui.IJournalTreeComponent;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(strict = false)
public class Category implements Comparable<Category>, IJournalTreeComponent, Serializable {
    private static final long serialVersionUID = -8994917647744437151L;

    @Attribute(required = true)
    public String id;

    @Attribute(required = true)
    public String title;

    @Attribute(required = false)
    public Integer position;

    @Attribute(required = false)
    public Boolean showPurchasedPacks = false;

    /**
     * Optional in the XML; getJournalsIds and addJournalsIds both handle it being null.
     */
    @ElementList(required = false)
    public List<Id> journals = new ArrayList<Id>();

    public boolean isMain = false;

    /**
     * Wrapped by Collections.synchronizedList, so each single call on the list locks it.
     */
    public List<JournalInfo> journalsInfo = Collections.synchronizedList(new ArrayList<JournalInfo>());

    public Category() {
        this.title = "Новая категория";
    }

    public Category(String name) {
        this.title = name;
    }

    /**
     * Null infos are ignored. Duplicates are not checked here; containsJournalInfo tests
     * membership by id.
     */
    public void addJournalInfo(JournalInfo journalInfo) {
        if (journalInfo != null) {
            this.journalsInfo.add(journalInfo);
        }
    }

    /**
     * Matches by id, not by identity, so a different object with the same id counts as contained.
     */
    public boolean containsJournalInfo(JournalInfo info) {
        for (JournalInfo journalInfo : this.journalsInfo) {
            if (journalInfo.id.equals(info.id)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Each id is appended with position size + 1, taken before the add, which continues the
     * 1-based numbering: with two existing entries, ids "a" and "b" get positions 3 and 4.
     */
    public void addJournalsIds(String... ids) {
        if (ids.length == 0) {
            return;
        }
        if (this.journals == null) {
            this.journals = new ArrayList<Id>();
        }
        for (String id : ids) {
            Id idEntry = new Id(id);
            idEntry.setPosition(journals.size() + 1);
            this.journals.add(idEntry);
        }
    }

    /**
     * On null this returns a fresh empty list, so additions to it are not stored in the category.
     */
    public List<Id> getJournalsIds() {
        return journals == null ? new ArrayList<Id>() : this.journals;
    }

    @Override
    public String toString() {
        return this.position + ". " + this.title + " (" + this.id + ")";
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
    public IJournalComponent createCopy() {
        Category copy = new Category();
        copy.copyFrom(this);
        return copy;
    }

    @Override
    public void setName(String name) {
        this.title = name;
    }

    @Override
    public String getName() {
        return this.title;
    }

    /**
     * Copies id, title, showPurchasedPacks, position and a copy of each Id. journalsInfo and
     * isMain are left unchanged, and when the source has no journals list this category keeps its
     * own.
     */
    @Override
    public void copyFrom(IJournalComponent source) {
        if (!(source instanceof Category))
            throw new IllegalArgumentException("Got "+source.getClass()+", expected Category");

        Category sourceCat = (Category) source;
        this.id = sourceCat.id;
        this.title = sourceCat.title;
        this.showPurchasedPacks = sourceCat.showPurchasedPacks;
        if (sourceCat.journals != null) {
            this.journals = new ArrayList<Id>();
            for (Id journalId : sourceCat.journals) {
                this.journals.add((Id) journalId.createCopy());
            }
        }
        this.position = sourceCat.position;
    }

    @Override
    public int compareTo(Category category) {
        return ((Integer)this.position).compareTo(category.position);
    }

    @Override
    public int getChildCount() {
        return this.journals.size();
    }

    @Override
    public int getIndexOfChild(Object o) {
        return this.journals.indexOf(o);
    }

    @Override
    public Object getChild(int i) {
        return this.journals.get(i);
    }

    /**
     * Later Ids have their positions decremented by one after the removal.
     */
    public void removeId(Id id) {
        IPositionable.TreeUtils.removeAndUpdatePositions(this.journals, id);

        this.journals.remove(id);
    }

    /**
     * move is a relative offset; the call returns false without change when it is 0 or would lead
     * outside the list.
     */
    public boolean moveId(Id id, int move) {
        return IPositionable.TreeUtils.moveElementInCollection(this.journals, id, move);
    }
}
