package com.meldaro.kids.journal.entity;

import java.util.ArrayList;
import java.util.List;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

/**
 * Layout of the catalog screen, read from scheme.xml: the categories with the ids of their
 * journals, and the infos of packs and subscriptions, which the catalog itself does not list.
 */
@Root(strict = false)
public class Scheme {
    @ElementList
    public List<Category> categories = new ArrayList<>();
    @ElementList(required = false)
    public List<JournalInfo> subsAndPacks = new ArrayList<>();

    /**
     * Looks in subsAndPacks first, then in the infos resolved into each category; null when none
     * has this id.
     */
    public JournalInfo findInfoById(String id) {
        for (JournalInfo info : subsAndPacks) {
            if (info.id.equals(id)) {
                return info;
            }
        }
        for (Category category : categories) {
            synchronized (category.journalsInfo) {
                for (JournalInfo info : category.journalsInfo) {
                    if (info.id.equals(id)) {
                        return info;
                    }
                }
            }
        }
        return null;
    }

    public Category findCategoryById(String id) {
        for (Category category : categories) {
            if (category.id.equals(id)) {
                return category;
            }
        }
        return null;
    }

    /**
     * True when subsAndPacks already holds an info with this id.
     */
    public boolean hasSubscription(String id) {
        for (JournalInfo info : subsAndPacks) {
            if (info.id.equals(id)) {
                return true;
            }
        }
        return false;
    }
}
