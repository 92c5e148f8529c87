/*
 * Describes one element placed on a page: its name and position, plus layout, appearance, an
 * optional link, click action, frame animation and text-and-sound entries, all stored through
 * Simple XML. It is a leaf in the journal tree and reports no children. createCopy and copyFrom
 * produce a deep copy, cloning the nested objects through their own createCopy. Elements order by
 * their position field, which JournalPage uses for sorting and for the property references it
 * rewrites.
 */
package com.meldaro.kids.journal.entity;

import com.meldaro.kids.journal.entity.enums.ElementAlign;
import com.meldaro.kids.journal.ui.IJournalTreeComponent;

import java.util.ArrayList;
import java.util.List;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(strict = false)
public class PageElement implements Comparable<PageElement>, ITextAndSound, IJournalTreeComponent {
    @Attribute
    public String name;
    @Attribute
    public int position;
    @Attribute(required = false)
    public String image;
    @Attribute(required = false)
    public ElementAlign align;
    @Attribute(required = false)
    public Boolean stretch;
    /**
     * alpha is a required attribute that starts at 255, and width and height likewise start at 4
     * and 3.
     */
    @Attribute
    public int alpha = 255;
    @Attribute
    public float x;
    @Attribute
    public float y;
    /**
     * Text colour defaults to the string "000000"; the text background colour and font size stay
     * unset unless given.
     */
    @Attribute(required = false)
    public String fontColor = "000000";
    @Attribute(required = false)
    public String textBackgroundColor = null;
    @Attribute(required = false)
    public Integer fontSize;
    @Attribute
    public float width = 4;
    @Attribute
    public float height = 3;
    @Attribute(required = false)
    public String link = null;

    @Element(required = false)
    public ElementClickAction clickAction;

    @ElementList(required = false)
    private List<PageTextAndSound> textAndSounds;

    @Element(required = false)
    public FrameAnimation frameAnimation;

    /**
     * imageOnly and isDirty have no annotation, so they are not stored in XML; copyFrom carries
     * isDirty over.
     */
    public boolean imageOnly = false;
    private boolean isDirty = false;

    //required
    public PageElement() {
    }

    /**
     * create new element with name and position
     *
     * @param name    element name
     * @param position element position
     */
    public PageElement(String name, int position) {
        this.position = position;
        this.name = name;
    }

    @Override
    public String toString() {
        return position + ". " + name + (isDirty ? "*" : "");
    }

    @Override
    public IJournalComponent createCopy() {
        // copyFrom overwrites the name and the -1 position straight away.
        PageElement result = new PageElement(name, -1);
        result.copyFrom(this);
        return result;
    }

    @Override
    public void copyFrom(IJournalComponent copy) {
        if (!(copy instanceof PageElement)) {
            throw new IllegalArgumentException("Got " + copy.getClass() + ", expected PageElement");
        }
        PageElement other = (PageElement) copy;
        this.position = other.position;
        this.name = other.name;
        this.image = other.image;
        this.align = other.align;
        this.stretch = other.stretch;
        this.alpha = other.alpha;
        this.x = other.x;
        this.y = other.y;
        this.fontColor = other.fontColor;
        this.textBackgroundColor = other.textBackgroundColor;
        this.fontSize = other.fontSize;
        this.width = other.width;
        this.height = other.height;
        this.link = other.link;
        // Click action and frame animation are copied rather than shared, so editing them on the
        // copy leaves the source element unchanged.
        this.clickAction = other.clickAction == null ? null : other.clickAction.createCopy();
        this.frameAnimation = other.frameAnimation == null ? null : other.frameAnimation.createCopy();
        this.isDirty = other.isDirty;
        // Text-and-sound entries are appended to this element's list, each through its own
        // createCopy.
        for (PageTextAndSound textAndSound : other.getTextAndSounds()) {
            addTextAndSound(textAndSound.createCopy());
        }
    }

    /**
     * Ascending by position; JournalPage.sort orders its elements with this.
     */
    @Override
    public int compareTo(PageElement another) {
        return Integer.valueOf(position).compareTo(another.position);
    }

    public List<PageTextAndSound> getTextAndSounds() {
        return textAndSounds == null ? new ArrayList<>() : new ArrayList<>(textAndSounds);
    }

    @Override
    public void addTextAndSound(PageTextAndSound textAndSound) {
        // The list is created on the first add and reset to null when the last entry is removed,
        // so getTextAndSounds returns an empty list in both cases.
        if (textAndSounds == null) {
            textAndSounds = new ArrayList<>();
        }
        textAndSounds.add(textAndSound);
    }

    @Override
    public void removeTextAndSound(PageTextAndSound textAndSound) {
        if (textAndSounds == null) {
            return;
        }
        textAndSounds.remove(textAndSound);
        if (textAndSounds.isEmpty()) {
            textAndSounds = null;
        }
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
    public int getPosition() {
        return position;
    }

    @Override
    public void setPosition(int position) {
        this.position = position;
    }

    /**
     * As a leaf node, getChild returns null for any index and getIndexOfChild returns -1 for any
     * object.
     */
    @Override
    public Object getChild(int index) {
        return null;
    }

    @Override
    public int getChildCount() {
        return 0;
    }

    @Override
    public int getIndexOfChild(Object child) {
        return -1;
    }
}
