/*
 * Describes a catalogue entry for a journal, with descriptive attributes, tags and a list of Id
 * children, mapped to XML through Simple XML and also Java-serializable. Entries sort by position,
 * and an unset position counts as 0. The Ids are exposed as tree children and can be removed or
 * moved through the shared position helpers. Several boolean flags are runtime state only.
 * copyFrom copies only the XML-mapped fields, while hashCode also folds in three of those flags.
 */
package com.meldaro.kids.journal.entity;

import com.meldaro.kids.journal.ui.IJournalTreeComponent;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(strict = false)
public class JournalInfo implements Comparable<JournalInfo>, IJournalTreeComponent, Serializable {
    private static final long serialVersionUID = -6240037305839648618L;
    @Attribute(required = true)
    public String id;
    @Attribute(required = true)
    public String title;
    @Attribute(required = true)
    public String shortDescription;
    @Attribute(required = true)
    public String longDescription;
    @Attribute(required = true)
    public String price = "0";
    @Attribute(required = true)
    public String category;
    @Attribute(required = true)
    public float version;
    @Attribute(required = true)
    public int numberOfPreviews = 0;
    @Attribute(required = false)
    public String demo;
    @Attribute(required = false)
    public Boolean adSupport;
    @ElementList(required = false)
    public List<String> tags;
    @ElementList(required = false)
    public List<Id> ids = new ArrayList<>();
    @Attribute(required = false)
    public Integer position;
    /**
     * journalsInfo and the plain boolean flags carry no annotation, so they are not part of the
     * XML form, and copyFrom does not copy them.
     */
    public List<JournalInfo> journalsInfo = new ArrayList<>();
    public boolean installed;
    public boolean purchased;
    public boolean priceUpdated;
    public boolean hasUpdate;
    public boolean subscribed;

    @Attribute(required = false)
    public Boolean isPackOrSubscription = false;
    @Attribute(required = false)
    public Boolean isSubscription;
    public boolean isPromo;

    public boolean isProgrammatical = false;

    /**
     * Creates the tag list on first use and skips tags already present, including repeats within
     * one call: addTags("a", "a") adds a single tag.
     */
    public void addTags(String... newTags) {
        if (tags == null) {
            tags = new ArrayList<>();
        }
        for (String newTag : newTags) {
            if (!tags.contains(newTag)) {
                tags.add(newTag);
            }
        }
    }

    /**
     * Leaves an empty list in place rather than resetting the field to null, and does nothing when
     * there are no tags yet.
     */
    public void clearTags() {
        if (tags != null) {
            tags.clear();
        }
    }

    /**
     * Every new entry gets a fixed default title, which setName and copyFrom overwrite.
     */
    public JournalInfo() {
        title = "Новый журнал";
    }

    @Override
    public String toString() {
        return position + " " + title + " (" + id + ")";
    }

    @Override
    public int compareTo(JournalInfo journalInfo) {
        // Compares through getPosition, so an entry with no position orders the same as one at
        // position 0.
        return Integer.compare(getPosition(), journalInfo.getPosition());
    }

    /**
     * An entry whose optional position was never set counts as position 0.
     */
    @Override
    public int getPosition() {
        return position == null ? 0 : position;
    }

    @Override
    public void setPosition(int position) {
        this.position = position;
    }

    @Override
    public IJournalComponent createCopy() {
        JournalInfo result = new JournalInfo();
        result.copyFrom(this);
        return result;
    }

    @Override
    public void setName(String newName) {
        title = newName;
    }

    @Override
    public String getName() {
        return title;
    }

    @Override
    public void copyFrom(IJournalComponent copy) {
        if (!(copy instanceof JournalInfo)) {
            throw new IllegalArgumentException("Got " + copy.getClass() + ", expected JournalInfo");
        }
        JournalInfo other = (JournalInfo) copy;
        this.id = other.id;
        this.title = other.title;
        this.shortDescription = other.shortDescription;
        this.longDescription = other.longDescription;
        this.price = other.price;
        this.category = other.category;
        this.version = other.version;
        this.numberOfPreviews = other.numberOfPreviews;
        this.demo = other.demo;
        this.adSupport = other.adSupport;
        // Tags are copied into a new list only when the source has them. Ids are appended to this
        // entry's existing list, each through its own createCopy, and then sorted. From createCopy
        // that list starts as the empty one from the field initialiser.
        if (other.tags != null) {
            this.tags = new ArrayList<>();
            this.tags.addAll(other.tags);
        }
        for (Id otherId : other.ids) {
            this.ids.add(otherId.createCopy());
        }
        Collections.sort(ids);
        this.position = other.position;

        this.isPackOrSubscription = other.isPackOrSubscription;
        this.isSubscription = other.isSubscription;
    }

    public void addId(Id id) {
        ids.add(id);
    }

    /**
     * Returns the stored list itself, not a copy, so callers can change the entry's ids through
     * it.
     */
    public List<Id> getIds() {
        return ids == null ? new ArrayList<>() : ids;
    }

    @Override
    public int getChildCount() {
        // Treats a null list as having no children, while getIndexOfChild and getChild use the
        // list without that check.
        return ids == null ? 0 : ids.size();
    }

    @Override
    public int getIndexOfChild(Object child) {
        return ids.indexOf(child);
    }

    @Override
    public Object getChild(int index) {
        return ids.get(index);
    }

    public void removeId(Id id) {
        IPositionable.TreeUtils.removeAndUpdatePositions(ids, id);
        for (Iterator<Id> it = ids.iterator(); it.hasNext(); ) {
            if (id.equals(it.next().value)) {
                it.remove();
                break;
            }
        }
    }

    /**
     * Passes straight to the shared helper with no range check of its own, unlike
     * Journal.movePage.
     */
    public boolean moveId(Id id, int jump) {
        return IPositionable.TreeUtils.moveElementInCollection(ids, id, jump);
    }

    @Override
    public int hashCode() {
        // Hashes the string formed by concatenating id, title, price and the installed, purchased
        // and subscribed flags, so changing any of them changes the hash; equals is not overridden
        // here.
        return (id + title + price + installed + purchased + subscribed).hashCode();
    }
}
