/*
 * Adds a locale-dependent subscription id to the set of available purchases. When the catalog
 * scheme does not already report that id, it also builds a synthetic subscription entry that
 * covers every journal in the catalog. That entry is inserted at the front of a fixed category and
 * of the scheme's subscriptions and packs. The build flavor flags choose the branch, and if
 * neither flag holds nothing changes. Both the passed set and the scheme are changed in place.
 */
package com.meldaro.kids.journal.catalog.subscription;

import android.content.Context;

import com.meldaro.kids.journal.R;
import com.meldaro.kids.journal.build.Build;
import com.meldaro.kids.journal.entity.Catalog;
import com.meldaro.kids.journal.entity.Category;
import com.meldaro.kids.journal.entity.Id;
import com.meldaro.kids.journal.entity.JournalInfo;
import com.meldaro.kids.journal.entity.Scheme;
import com.meldaro.library.common.utils.LocaleUtils;

import java.util.Set;

/**
 * This class add virtual subscription.
 */
public class Subscriptions {

    /**
     *
     * @param ops - all available subscriptions
     * @param scheme - catalog scheme
     * @param catalog - all ids of the journals in the application
     */
    public static void addProgrammatically(Set<String> ops, Scheme scheme, Catalog catalog, Context context) {
        if (Build.IS_TALES()) {

            // Only the language "ru" selects the unsuffixed id; any other language, for example
            // "de", gets "talesubs0001_en".
            String id = "ru".equals(LocaleUtils.getLang(context)) ? "talesubs0001" : "talesubs0001_en";
            // The id is added to ops even when the scheme already has it, so the purchase set
            // holds it on every call in this branch.
            ops.add(id);

            // When the scheme already reports this id, no second entry is built or inserted.
            if (!scheme.hasSubscription(id)) {
                // We should add virtual Subscription to the scheme
                JournalInfo talesSubInfo = new JournalInfo();
                talesSubInfo.id = id;
                talesSubInfo.title = context.getString(R.string.subscription_tales_title);
                talesSubInfo.isPackOrSubscription = true;
                talesSubInfo.isSubscription = true;
                talesSubInfo.shortDescription = context.getString(R.string.subscription_tales_short_description);
                talesSubInfo.longDescription = context.getString(R.string.subscription_tales_long_description);
                talesSubInfo.price = "2";
                talesSubInfo.version = 0.3f;
                talesSubInfo.numberOfPreviews = 4;
                talesSubInfo.isProgrammatical = true;
                // The subscription lists the id of every journal the catalog holds at the time of
                // the call.
                for (JournalInfo journal : catalog.getInfos()) {
                    talesSubInfo.ids.add(new Id(journal.id));
                }
                Category catg = scheme.findCategoryById("catg0005");
                // If the category is missing, the built entry is discarded and neither list
                // changes, though ops still keeps the id.
                if (catg != null) {
                    // Inserting at index 0 in both lists puts the subscription first in the
                    // category and first among subscriptions and packs.
                    catg.journals.add(0, new Id(talesSubInfo.id));
                    scheme.subsAndPacks.add(0, talesSubInfo);
                }
            }
        } else if (Build.IS_JOURNAL()) {

            // Same locale rule as the tales branch: "ru" gives "subs0001", any other language
            // gives "subs0001_en".
            String id = "ru".equals(LocaleUtils.getLang(context)) ? "subs0001" : "subs0001_en";
            ops.add(id);

            if (!scheme.hasSubscription(id)) {
                // We should add virtual Subscription to the scheme
                JournalInfo journalsSubInfo = new JournalInfo();
                journalsSubInfo.id = id;
                journalsSubInfo.title = context.getString(R.string.subscription_journals_title);
                journalsSubInfo.isPackOrSubscription = true;
                journalsSubInfo.isSubscription = true;
                journalsSubInfo.shortDescription = context.getString(R.string.subscription_journals_short_description);
                journalsSubInfo.longDescription = context.getString(R.string.subscription_journals_long_description);
                journalsSubInfo.price = "3";
                journalsSubInfo.version = 0.3f;
                journalsSubInfo.numberOfPreviews = 4;
                journalsSubInfo.isProgrammatical = true;
                for (JournalInfo journal : catalog.getInfos()) {
                    journalsSubInfo.ids.add(new Id(journal.id));
                }
                // Mirrors the tales branch but targets a different category, with its own price
                // and strings.
                Category catg = scheme.findCategoryById("catg0000");
                if (catg != null) {
                    catg.journals.add(0, new Id(journalsSubInfo.id));
                    scheme.subsAndPacks.add(0, journalsSubInfo);
                }
            }
        }
    }
}
