/*
 * Represents one journal page: an ordered list of PageElement objects, optional text-and-sound
 * entries and a map of page-type properties, all stored through Simple XML. The property map is
 * keyed by the names in pageType.properties, and several property types hold element positions.
 * removeElement and moveElement therefore rewrite those references before they change the element
 * list. Optional collections are created on first write and reset to null when emptied, and
 * optimizeProperties prunes the map. The tree methods expose elements by list index. createCopy
 * and copyFrom deep-copy the elements, the text-and-sound entries and any copyable property
 * values.
 */
package com.meldaro.kids.journal.entity;

import com.meldaro.kids.journal.entity.enums.BackgroundType;
import com.meldaro.kids.journal.entity.enums.PageType;
import com.meldaro.kids.journal.entity.enums.PropertyType;
import com.meldaro.kids.journal.ui.IJournalTreeComponent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.ElementMap;
import org.simpleframework.xml.Root;

@Root(strict = false)
public class JournalPage implements Comparable<JournalPage>, ITextAndSound, IJournalTreeComponent {
    @Attribute
    public String name;
    @Attribute
    public int position;
    @Attribute
    public BackgroundType backgroundType = BackgroundType.NONE;
    @Attribute(required = false)
    public String background;
    @Attribute(required = false)
    public String backgroundMusic;
    /**
     * getElements hands out copies of this list, so outside code cannot reorder or change it
     * directly.
     */
    @ElementList
    private List<PageElement> elements = new ArrayList<>();
    @Attribute
    public PageType pageType = PageType.INFO;
    private boolean isDirty;

    @ElementList(required = false)
    private List<PageTextAndSound> textAndSounds;

    /**
     * Each value's type depends on the property type that pageType declares for its key. DRAG_PAIR
     * and ELEMENTS_PAIR hold an ElementsPairsList, SEVERAL_ELEMENTS an ElementsList, and ELEMENT
     * an Integer element position. The casts in removeElement and moveElement rely on this.
     */
    @ElementMap(required = false)
    private Map<String, Object> properties;
    @Attribute(required = false)
    public String color;

    //required
    public JournalPage() {
    }

    /**
     * create new page with name and position
     *
     * @param name page name
     * @param position page position
     */
    public JournalPage(String name, int position) {
        this.name = name;
        this.position = position;
    }

    public int getNumberOfElements() {
        return elements.size();
    }

    @Override
    public String toString() {
        return position + ". " + name + " (" + getNumberOfElements() + ")" + (isDirty ? "*" : "");
    }

    public List<PageElement> getElements() {
        return new ArrayList<>(elements);
    }

    public List<PageTextAndSound> getTextAndSounds() {
        return textAndSounds == null ? new ArrayList<>() : new ArrayList<>(textAndSounds);
    }

    /**
     * add new element, it must not be null
     *
     * @param element element to add
     */
    public void addElement(PageElement element) {
        // Appends the element as it is; its position field is not assigned here.
        elements.add(element);
    }

    /**
     * Indexes the list, not the elements' position fields.
     */
    public PageElement getElementAtPosition(int position) {
        return elements.get(position);
    }

    /**
     * remove the single element and update positions for other
     *
     * @param element element to remove
     */
    public void removeElement(PageElement element) {
        // Property references are fixed before the element leaves the list, while element.position
        // still holds the old value those references were built on.
        if (properties != null) {
            for (Property property : pageType.properties) {
                // The pair lists and multi-element lists are told which position is gone and do
                // their own cleanup.
                if (property.type == PropertyType.DRAG_PAIR || property.type == PropertyType.ELEMENTS_PAIR) {
                    ElementsPairsList list = (ElementsPairsList) properties.get(property.propertyName);
                    if (list != null) {
                        list.removePairsContainingId(element.position);
                    }
                } else if (property.type == PropertyType.SEVERAL_ELEMENTS) {
                    ElementsList list = (ElementsList) properties.get(property.propertyName);
                    if (list != null) {
                        list.removeElement(element.position);
                    }
                } else if (property.type == PropertyType.ELEMENT) {
                    Integer id = (Integer) properties.get(property.propertyName);
                    if (id != null) {
                        // A single-element reference to the removed element is dropped, and
                        // references to later elements shift down by one. Removing position 2: a
                        // reference to 2 is removed, a reference to 5 becomes 4, and a reference
                        // to 1 stays.
                        if (id == element.position) {
                            properties.remove(property.propertyName);
                        } else if (id > element.position) {
                            properties.put(property.propertyName, id - 1);
                        }
                    }
                }
            }
        }
        // As this method's description says, the helper removes the element and renumbers the
        // others.
        IPositionable.TreeUtils.removeAndUpdatePositions(elements, element);
    }

    /**
     * Removes the elements one at a time, so each removal adjusts property references before the
     * next one runs.
     */
    public void removeElements(List<PageElement> deleteElements) {
        for (PageElement deleteElement : deleteElements) {
            removeElement(deleteElement);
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
    public IJournalComponent createCopy() {
        // copyFrom replaces both position and name, so the constructor arguments do not survive
        // into the copy.
        JournalPage result = new JournalPage(name, -1);
        result.copyFrom(this);
        return result;
    }

    @Override
    public void copyFrom(IJournalComponent copy) {
        if (!(copy instanceof JournalPage)) {
            throw new IllegalArgumentException("Got " + copy.getClass() + ", expected JournalPage");
        }
        JournalPage other = (JournalPage) copy;
        this.position = other.position;
        this.name = other.name;
        this.backgroundType = other.backgroundType;
        this.background = other.background;
        this.backgroundMusic = other.backgroundMusic;
        this.color = other.color;
        this.pageType = other.pageType;
        this.isDirty = other.isDirty;
        // Elements and text-and-sound entries are appended to whatever this page already holds,
        // each through its own createCopy. On a fresh target from createCopy, the elements list
        // starts empty and the text-and-sound list starts null.
        for (PageElement element : other.getElements()) {
            addElement((PageElement) element.createCopy());
        }
        for (PageTextAndSound textAndSound : other.getTextAndSounds()) {
            addTextAndSound(textAndSound.createCopy());
        }
        if (other.properties != null) {
            // ICopyable values get their own copy, other non-null values such as Integer positions
            // are shared by reference, and entries with null values are dropped.
            for (Map.Entry<String, Object> entry : other.properties.entrySet()) {
                Object object = entry.getValue();
                if (ICopyable.class.isInstance(object)) {
                    addProperty(entry.getKey(), ((ICopyable) object).createCopy());
                } else if (object != null) {
                    addProperty(entry.getKey(), object);
                }
            }
        }
    }

    @Override
    public int compareTo(JournalPage another) {
        return Integer.valueOf(position).compareTo(another.position);
    }

    public void sort() {
        Collections.sort(elements);
    }

    public boolean moveElement(PageElement element, int jump) {
        int position = element.position;
        int newPosition = position + jump;
        // A move must land within 1 to the element count and must actually change the position. A
        // rejected move leaves the properties and the dirty flag untouched.
        if (newPosition < 1 || newPosition > getChildCount() || newPosition == position) {
            return false;
        }
        if (properties != null) {
            for (Property property : pageType.properties) {
                if (property.type == PropertyType.DRAG_PAIR || property.type == PropertyType.ELEMENTS_PAIR) {
                    ElementsPairsList list = (ElementsPairsList) properties.get(property.propertyName);
                    if (list != null) {
                        list.elementMoved(position, newPosition);
                    }
                } else if (property.type == PropertyType.SEVERAL_ELEMENTS) {
                    ElementsList list = (ElementsList) properties.get(property.propertyName);
                    if (list != null) {
                        list.moveElement(position, newPosition);
                    }
                } else if (property.type == PropertyType.ELEMENT) {
                    Integer id = (Integer) properties.get(property.propertyName);
                    if (id != null) {
                        // Moving 2 to 5: a reference to 2 becomes 5, references to 3, 4 and 5 drop
                        // by one, and the rest stay. Moving 5 to 2: a reference to 5 becomes 2,
                        // and references to 2, 3 and 4 rise by one.
                        if (id == position) {
                            properties.put(property.propertyName, newPosition);
                        } else if (id >= Math.min(position, newPosition) && id <= Math.max(position, newPosition)) {
                            properties.put(property.propertyName, position > newPosition ? id + 1 : id - 1);
                        }
                    }
                }
            }
        }
        // The page is marked dirty before the helper runs, whatever the helper returns.
        isDirty = true;
        return IPositionable.TreeUtils.moveElementInCollection(elements, element, jump);
    }

    @Override
    public void addTextAndSound(PageTextAndSound textAndSound) {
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

    /**
     * Creates an empty map as a side effect even on a read, and returns null for an unset
     * property.
     */
    public Object getProperty(String propertyName) {
        if (properties == null) {
            properties = new HashMap<>();
        }
        return properties.get(propertyName);
    }

    public void addProperty(String propertyName, Object propertyValue) {
        if (properties == null) {
            properties = new HashMap<>();
        }
        properties.put(propertyName, propertyValue);
    }

    /**
     * Leaves the field null rather than holding an empty map, which matches what removeProperty
     * and optimizeProperties do.
     */
    public void clearProperies() {
        if (properties == null) {
            return;
        }
        properties.clear();
        properties = null;
    }

    /**
     * Resets the map to null once its last entry is removed.
     */
    public void removeProperty(String propertyName) {
        if (properties == null) {
            return;
        }
        properties.remove(propertyName);
        if (properties.isEmpty()) {
            properties = null;
        }
    }

    /**
     * Removes three kinds of entry: those with null values, those whose key is not declared by the
     * current pageType, and the completion indicator when it holds the Integer 0. A map emptied
     * this way becomes null.
     */
    public void optimizeProperties() {
        if (properties == null) {
            return;
        }
        for (Iterator<Map.Entry<String, Object>> it = properties.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<String, Object> entry = it.next();
            if (entry.getValue() == null || !isThisPageProperty(entry.getKey())) {
                it.remove();
            } else if ("commonProperties_COMPLETION_INDICATOR".equals(entry.getKey())) {
                // Only an Integer zero matches here; a zero of another numeric type stays in the
                // map.
                if (new Integer(0).equals(entry.getValue())) {
                    it.remove();
                }
            }
        }
        if (properties.isEmpty()) {
            properties = null;
        }
    }

    /**
     * Scans the property declarations of the current page type in order, so the answer changes
     * whenever pageType changes.
     */
    private boolean isThisPageProperty(String propertyName) {
        for (Property property : pageType.properties) {
            if (property.propertyName.equals(propertyName)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public int getChildCount() {
        return getNumberOfElements();
    }

    /**
     * Children are addressed by list index, as in getChild.
     */
    @Override
    public int getIndexOfChild(Object child) {
        return elements.indexOf(child);
    }

    @Override
    public Object getChild(int index) {
        return getElementAtPosition(index);
    }

    @Override
    public int getPosition() {
        return position;
    }

    @Override
    public void setPosition(int position) {
        this.position = position;
    }
}
