package com.meldaro.kids.journal.catalog.description;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;

import com.meldaro.kids.journal.R;
import com.meldaro.kids.journal.analytics.Analytics;
import com.meldaro.kids.journal.catalog.StructuredCatalogActivity;
import com.meldaro.kids.journal.catalog.main.BaseFragment;
import com.meldaro.kids.journal.catalog.ui.InfoToHolderLoader;
import com.meldaro.kids.journal.catalog.ui.InfoViewHolder;
import com.meldaro.kids.journal.download.DownloadManager;
import com.meldaro.kids.journal.entity.JournalInfo;
import com.meldaro.kids.journal.utils.AppUtils;
import com.meldaro.kids.journal.utils.FileUtils;

/**
 * Full description of one journal with its buy, download, open and demo buttons. While it is open
 * the catalog menu shows the actions on this journal (group 2) instead of the catalog ones.
 */
public class DescriptionFragment extends BaseFragment {
    private static final String KEY_ICON = "key_icon";
    private static final String KEY_INFO = "key_info";
    private JournalInfo info;
    private InfoViewHolder holder;
    private boolean toBeDestroyed = false;

    public DescriptionFragment() {
    }

    /**
     * The info is kept in the arguments as the catalog's own object, so purchases and downloads
     * started here show in the catalog too. icon is shown until the icon is loaded; it may be
     * null.
     */
    public static DescriptionFragment newInstance(Bitmap icon, JournalInfo info) {
        DescriptionFragment fragment = new DescriptionFragment();
        Bundle arguments = new Bundle();
        arguments.putParcelable(KEY_ICON, icon);
        arguments.putSerializable(KEY_INFO, info);
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        info = (JournalInfo) getArguments().getSerializable(KEY_INFO);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.description_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        holder = new InfoViewHolder(view);
        Bitmap icon = getArguments().getParcelable(KEY_ICON);
        if (icon != null) {
            holder.icon.setImageBitmap(icon);
        }
        load();
    }

    private void load() {
        new InfoToHolderLoader(getActivity(), info, holder, true).setShowDescription(true).load();
    }

    /**
     * Marks the description to leave when the library is shown, so Back from the library returns
     * to the catalog.
     */
    public void setToBeDestroyed(boolean toBeDestroyed) {
        this.toBeDestroyed = toBeDestroyed;
    }

    public boolean isToBeDestroyed() {
        return toBeDestroyed;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        menu.setGroupVisible(StructuredCatalogActivity.MENU_GROUP_CATALOG, false);
        menu.setGroupVisible(StructuredCatalogActivity.MENU_GROUP_JOURNAL, true);
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Delete is offered for an installed journal, interrupt while it or its demo downloads.
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        MenuItem delete = menu.findItem(StructuredCatalogActivity.MENU_DELETE_JOURNAL);
        MenuItem interrupt = menu.findItem(StructuredCatalogActivity.MENU_INTERRUPT_DOWNLOAD);
        if (delete != null && interrupt != null) {
            DownloadManager downloadManager = DownloadManager.getInstance();
            delete.setVisible(info.installed && !info.isPackOrSubscription);
            interrupt.setVisible(downloadManager.isDownloading(info.id) || downloadManager.isDownloading(info.demo));
        }
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case StructuredCatalogActivity.MENU_DELETE_JOURNAL:
                AppUtils.trackEvent(getActivity(), Analytics.EVENT_CLICK, Analytics.CATEGORY_MENU, Analytics.ACTION_MENU_DELETE_JOURNAL);
                FileUtils.deleteJournal(info, PreferenceManager.getDefaultSharedPreferences(getActivity()));
                load();
                ((StructuredCatalogActivity) getActivity()).refreshGridView();
                return true;
            case StructuredCatalogActivity.MENU_INTERRUPT_DOWNLOAD:
                AppUtils.trackEvent(getActivity(), Analytics.EVENT_CLICK, Analytics.CATEGORY_MENU, Analytics.ACTION_MENU_INTERRUPT_DOWNLOAD);
                DownloadManager.getInstance().interrupt(info.id);
                DownloadManager.getInstance().interrupt(info.demo);
                return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
