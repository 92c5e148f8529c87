package com.meldaro.kids.journal.entity;

import com.meldaro.kids.journal.entity.enums.PropertyType;

/**
 * Describes one page property: the key it has in JournalPage's property map and the kind of value
 * stored under it.
 */
public class Property {
    public final String propertyName;
    public final PropertyType type;

    public Property(String propertyName, PropertyType type) {
        this.propertyName = propertyName;
        this.type = type;
    }

    @Override
    public String toString() {
        return propertyName;
    }
}
