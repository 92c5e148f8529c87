package com.meldaro.kids.journal.entity;

/**
 * A named part of a journal or catalog tree that can be copied: createCopy gives a new, detached
 * component, and copyFrom fills this one from another of the same class.
 */
public interface IJournalComponent {
    IJournalComponent createCopy();

    /**
     * Implementations throw IllegalArgumentException for a component of another class.
     */
    void copyFrom(IJournalComponent component);

    void setName(String name);

    String getName();
}
