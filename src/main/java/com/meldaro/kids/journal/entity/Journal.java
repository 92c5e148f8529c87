/*
 * Holds one journal as a Simple XML root: an ordered list of pages, optional lists of correct and
 * wrong phrases, and display flags. Getters return new lists, so changes go through addPage,
 * removePage, movePage and the phrase add and remove methods. The tree methods expose pages as
 * children. getChild and getPageAtPosition index the list directly, while movePage checks each
 * page's own position value. createCopy and copyFrom build a deep copy by asking each page for its
 * own copy. Quest journals store their progress, and other journals derive it from the page count.
 */
package com.meldaro.kids.journal.entity;

import com.meldaro.kids.journal.utils.TextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(strict = false)
public class Journal implements ITreeCollection, IJournalComponent {
    @Attribute
    public float version = 0.1f;
    @ElementList
    private List<JournalPage> pages = new ArrayList<>();
    @Attribute
    public String name;
    @Attribute(required = true)
    public String id;
    /**
     * Both phrase lists are optional: they stay null until the first phrase is added and go back
     * to null when the last one is removed. Their getters hide the null by returning an empty
     * list.
     */
    @ElementList(required = false)
    private List<String> correctPhrases;
    @ElementList(required = false)
    private List<String> wrongPhrases;

    @Attribute(required = false)
    public Boolean quest;
    @Attribute(required = false)
    public String backgroundColor;
    @Attribute(required = false)
    public Boolean noSwipe;
    /**
     * projectDirectory, completedProgress and isDirty have no Simple XML annotation, so they are
     * runtime state only and are never read from or written to XML; copyFrom still carries all
     * three over.
     */
    private String projectDirectory;
    private int completedProgress = 1;

    private boolean isDirty;

    //required
    public Journal() {
    }

    /**
     * Stores the argument as the id, not as the display name, so name stays null until setName is
     * called.
     */
    public Journal(String journalName) {
        id = journalName;
    }

    /**
     * number of pages
     *
     * @return number of pages
     */
    public int getNumberOfPages() {
        return pages.size();
    }

    /**
     * get a copy of all pages
     *
     * @return pages
     */
    public List<JournalPage> getPages() {
        // Returns a new list on each call, so adding to or removing from it leaves the journal
        // unchanged; the page objects inside are the same ones the journal holds.
        return new ArrayList<>(pages);
    }

    public List<String> getCorrectPhrases() {
        return correctPhrases == null ? new ArrayList<>() : new ArrayList<>(correctPhrases);
    }

    public List<String> getWrongPhrases() {
        return wrongPhrases == null ? new ArrayList<>() : new ArrayList<>(wrongPhrases);
    }

    /**
     * add new page, it must be not null
     *
     * @param page page to add
     */
    public void addPage(JournalPage page) {
        if (page == null) {
            throw new IllegalArgumentException("Page cannot be null");
        }
        pages.add(page);
    }

    public void addCorrectPhrase(String phrase) {
        // Empty input is ignored and an existing phrase is not added twice, so the list only holds
        // distinct, non-empty phrases.
        if (TextUtils.isEmpty(phrase)) {
            return;
        }
        if (correctPhrases == null) {
            correctPhrases = new ArrayList<>();
        }
        if (!correctPhrases.contains(phrase)) {
            correctPhrases.add(phrase);
        }
    }

    public void removeCorrectPhrase(String phrase) {
        if (correctPhrases == null) {
            return;
        }
        correctPhrases.remove(phrase);
        // Resetting the emptied list to null keeps the optional element out of the serialized
        // journal.
        if (correctPhrases.isEmpty()) {
            correctPhrases = null;
        }
    }

    public void removeWrongPhrase(String phrase) {
        if (wrongPhrases == null) {
            return;
        }
        wrongPhrases.remove(phrase);
        if (wrongPhrases.isEmpty()) {
            wrongPhrases = null;
        }
    }

    public void addWrongPhrase(String phrase) {
        if (TextUtils.isEmpty(phrase)) {
            return;
        }
        if (wrongPhrases == null) {
            wrongPhrases = new ArrayList<>();
        }
        if (!wrongPhrases.contains(phrase)) {
            wrongPhrases.add(phrase);
        }
    }

    @Override
    public String toString() {
        return name + " v." + version + " (" + getNumberOfPages() + ")";
    }

    /**
     * Indexes the list directly rather than looking up page.position, so the result matches a
     * page's position only as far as the list order follows the positions.
     */
    public JournalPage getPageAtPosition(int position) {
        return pages.get(position);
    }

    /**
     * remove single page, and update other positions
     *
     * @param page page to be removed
     */
    public void removePage(JournalPage page) {
        // As this method's description says, the shared helper removes the page and renumbers the
        // remaining ones.
        IPositionable.TreeUtils.removeAndUpdatePositions(pages,page);
    }

    @Override
    public IJournalComponent createCopy() {
        Journal result = new Journal(id);
        result.copyFrom(this);
        return result;
    }

    @Override
    public void copyFrom(IJournalComponent copy) {
        if (!(copy instanceof Journal)) {
            throw new IllegalArgumentException("Got " + copy.getClass() + ", expected Journal");
        }
        Journal other = (Journal) copy;
        this.id = other.id;
        this.name = other.name;
        this.version = other.version;
        this.quest = other.quest;
        this.backgroundColor = other.backgroundColor;
        this.noSwipe = other.noSwipe;
        this.isDirty = other.isDirty;
        this.projectDirectory = other.projectDirectory;
        this.completedProgress = other.completedProgress;

        // Replaces the page list rather than merging into it, and copies each page through
        // createCopy, so the copy shares no page objects with the source.
        this.pages = new ArrayList<>();
        for (JournalPage page : other.getPages()) {
            pages.add((JournalPage) page.createCopy());
        }
        // Phrase lists are copied only when the source has them; a fresh target from createCopy
        // starts with both null.
        if (other.correctPhrases != null) {
            this.correctPhrases = new ArrayList<>(other.correctPhrases);
        }
        if (other.wrongPhrases != null) {
            this.wrongPhrases = new ArrayList<>(other.wrongPhrases);
        }
    }

    /**
     * Orders pages by their position field and then orders each page's elements the same way, so
     * list indices follow positions afterwards.
     */
    public void sort() {
        Collections.sort(pages);
        for (JournalPage page : pages) {
            page.sort();
        }
    }

    /**
     * Checks a copy of each page's elements with contains. PageElement defines no equals, so this
     * is an identity match. Returns null when no page holds the element.
     */
    public JournalPage findPageWithElement(PageElement element) {
        for (JournalPage page : pages) {
            if (page.getElements().contains(element)) {
                return page;
            }
        }
        return null;
    }

    public boolean movePage(JournalPage page, int jump) {
        // Positions run from 1 to the page count. With 5 pages, a page at 3 may jump by -2 to 1 or
        // by +2 to 5. A jump of -3 gives 0, which is rejected without marking the journal dirty.
        int newPosition = page.position + jump;
        if (newPosition < 1 || newPosition > getChildCount()) {
            return false;
        }
        // The journal is marked dirty before the move, so the flag is set whatever the helper
        // returns.
        isDirty = true;
        return IPositionable.TreeUtils.moveElementInCollection(pages, page, jump);
    }

    public void setDirty(boolean dirty) {
        isDirty = dirty;
    }

    public boolean isDirty() {
        return isDirty;
    }

    public String getProjectDirectory() {
        return projectDirectory;
    }

    public void setProjectDirectory(String projectDirectory) {
        this.projectDirectory = projectDirectory;
    }

    @Override
    public void setName(String newName) {
        name = newName;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public int getChildCount() {
        return getNumberOfPages();
    }

    @Override
    public int getIndexOfChild(Object child) {
        return pages.indexOf(child);
    }

    @Override
    public Object getChild(int index) {
        return getPageAtPosition(index);
    }

    public void setProgress(int progress) {
        // Only quest journals record progress, and only upward: with completedProgress at 4,
        // setProgress(3) is ignored and setProgress(6) stores 6.
        if (quest == Boolean.TRUE && completedProgress < progress) {
            completedProgress = progress;
        }
    }

    public int getProgress() {
        // Non-quest journals report the page count minus one, so a 5-page journal returns 4 and an
        // empty one returns -1. Quest journals return the stored value, which starts at 1.
        return quest == Boolean.TRUE ? completedProgress : getNumberOfPages() - 1;
    }
}
