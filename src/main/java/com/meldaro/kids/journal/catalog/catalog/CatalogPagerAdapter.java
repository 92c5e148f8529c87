package com.meldaro.kids.journal.catalog.catalog;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.meldaro.kids.journal.catalog.main.MainFragment;
import com.meldaro.kids.journal.entity.Category;

import java.util.List;

/**
 * Pages of the catalog: one MainFragment per scheme category, in scheme order. Only the first
 * page shows the banner header.
 */
public class CatalogPagerAdapter extends FragmentStatePagerAdapter {
    private final List<Category> categories;

    /**
     * A state adapter removes its fragments when the pager gets a new adapter, so a reloaded
     * catalog gets fresh pages instead of the old categories.
     */
    public CatalogPagerAdapter(FragmentManager fragmentManager, List<Category> categories) {
        super(fragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        this.categories = categories;
    }

    @Override
    public Fragment getItem(int i) {
        MainFragment fragment = new MainFragment(categories.get(i));
        fragment.setShowBanner(i == 0);
        return fragment;
    }

    @Override
    public int getCount() {
        return categories.size();
    }

    public Category getCategory(int i) {
        return categories.get(i);
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return categories.get(position).title;
    }
}
