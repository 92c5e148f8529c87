package com.meldaro.kids.journal.catalog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import com.amazon.device.iap.PurchasingService;
import com.meldaro.kids.journal.BuildConfig;
import com.meldaro.kids.journal.R;
import com.meldaro.kids.journal.TrackableActionBarActivity;
import com.meldaro.kids.journal.analytics.Analytics;
import com.meldaro.kids.journal.catalog.catalog.CatalogPagerAdapter;
import com.meldaro.kids.journal.catalog.description.DescriptionFragment;
import com.meldaro.kids.journal.catalog.empty.CatalogEmptyFragment;
import com.meldaro.kids.journal.catalog.error.CatalogErrorFragment;
import com.meldaro.kids.journal.catalog.main.IRefreshable;
import com.meldaro.kids.journal.catalog.main.MainFragment;
import com.meldaro.kids.journal.catalog.subscription.Subscriptions;
import com.meldaro.kids.journal.config.Config;
import com.meldaro.kids.journal.download.CheckForUpdate;
import com.meldaro.kids.journal.download.CopyCatalog;
import com.meldaro.kids.journal.download.DownloadFile;
import com.meldaro.kids.journal.download.DownloadManager;
import com.meldaro.kids.journal.entity.Catalog;
import com.meldaro.kids.journal.entity.Category;
import com.meldaro.kids.journal.entity.Id;
import com.meldaro.kids.journal.entity.JournalInfo;
import com.meldaro.kids.journal.entity.Scheme;
import com.meldaro.kids.journal.purchase.amazon.AmazonPurchasingListener;
import com.meldaro.kids.journal.purchase.google.GooglePlayBillingHelper;
import com.meldaro.kids.journal.settings.SettingsFragment;
import com.meldaro.kids.journal.utils.AppUtils;
import com.meldaro.kids.journal.utils.Dialogs;
import com.meldaro.kids.journal.utils.EntityUtils;
import com.meldaro.kids.journal.utils.FileUtils;
import com.meldaro.kids.journal.utils.UIUtils;
import com.meldaro.kids.journal.viewer.JournalActivity;
import com.meldaro.kids.journal.xml.XmlSerializer;
import com.meldaro.library.common.utils.LocaleUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;

/**
 * The catalog screen: the scheme's categories in a pager, with the library, settings and the
 * catalog error shown over it in catalog_content. It reads the catalog file of the current
 * language, copying the built-in one on first launch, and checks the server for a newer one.
 */
public class StructuredCatalogActivity extends TrackableActionBarActivity {
    /**
     * Options menu groups: 1 holds the catalog actions, 2 the actions on the journal whose
     * description is open. MainFragment and DescriptionFragment show one and hide the other.
     */
    public static final int MENU_GROUP_CATALOG = 1;
    public static final int MENU_GROUP_JOURNAL = 2;
    private static final int MENU_UPDATE_CATALOG = 1;
    private static final int MENU_MY_LIB = 2;
    private static final int MENU_SETTINGS = 3;
    public static final int MENU_DELETE_JOURNAL = 4;
    public static final int MENU_INTERRUPT_DOWNLOAD = 5;

    /**
     * Dialog ids shown through showDialog: 6 by CheckForUpdate and CopyCatalog, 7 by
     * InfoToHolderLoader with the online journal's id in the bundle.
     */
    public static final int DIALOG_CATALOG_ERROR = 6;
    public static final int DIALOG_ONLINE_DOWNLOAD = 7;

    private static final String TAG_CATALOG_ERROR = "catalog_error";
    private static final String TAG_MY_LIB = "my_lib";
    private static final String TAG_SETTINGS = "settings";
    public static final String TAG_DESCRIPTION = "description_fragment";

    private ViewPager pager;
    private Catalog catalog;
    private Scheme scheme;
    private GooglePlayBillingHelper helperDelegate;
    private final Handler handler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_catalog);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        pager = (ViewPager) findViewById(R.id.catalog_pager);
        helperDelegate = new GooglePlayBillingHelper(this);

        final SharedPreferences prefs = getSettings();
        // Counted once per start of the app; the first launch date is written only once.
        if (savedInstanceState == null) {
            Analytics.increaseNumberOfLaunches(this);
            if (!prefs.contains(getString(R.string.key_first_launch_date))) {
                Analytics.saveFirstlLaunchDate(this);
            }
        }
        if (AppUtils.isAmazon()) {
            PurchasingService.registerListener(getApplicationContext(), AmazonPurchasingListener.getInstance());
        }

        // The pager is hidden while the library, settings or the catalog error cover it.
        getSupportFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                updatePagerVisibility();
            }
        });

        File catalogFile = new File(FileUtils.getSdCardPath(FileUtils.getCatalogName(LocaleUtils.getLang(this)), null));
        if (!catalogFile.exists() && BuildConfig.BUILT_IN_CATALOG) {
            // First launch: the built-in catalog is copied, then loaded and checked for an update.
            AppUtils.executeTask(new CopyCatalog(this, new Runnable() {
                @Override
                public void run() {
                    loadCatalog();
                    checkForUpdate(true, false);
                }
            }));
        } else {
            loadCatalog();
            if (savedInstanceState == null) {
                checkForUpdate(true, false);
            }
        }

        // Set by SettingsFragment before a language change restarts the app: settings open again.
        if (prefs.getBoolean(SettingsFragment.SHOW_GENERAL_SCREEN_TAG, false)) {
            prefs.edit().remove(SettingsFragment.SHOW_GENERAL_SCREEN_TAG).commit();
            showSettings();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        checkDamagedJournal();
    }

    /**
     * Downloads run in the process-wide DownloadManager; leaving the catalog stops them.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (isFinishing() && DownloadManager.getInstance().isActive()) {
            DownloadManager.getInstance().stopAll();
        }
    }

    /**
     * Reads catalog and scheme from the catalog file of the current language and shows the
     * scheme's categories. A file that does not load shows CatalogErrorFragment instead.
     */
    private void loadCatalog() {
        String path = FileUtils.getSdCardPath(FileUtils.getCatalogName(LocaleUtils.getLang(this)), null);
        XmlSerializer serializer = new XmlSerializer();
        Catalog newCatalog = serializer.getCatalogFromFile(path);
        Scheme newScheme = newCatalog == null ? null : serializer.getSchemeFromFile(path);

        FragmentManager fragmentManager = getSupportFragmentManager();
        Fragment errorFragment = fragmentManager.findFragmentByTag(TAG_CATALOG_ERROR);
        if (newScheme == null) {
            if (errorFragment == null) {
                fragmentManager.beginTransaction().add(R.id.catalog_content, new CatalogErrorFragment(), TAG_CATALOG_ERROR).commitNowAllowingStateLoss();
            }
            updatePagerVisibility();
            return;
        }

        Subscriptions.addProgrammatically(new HashSet<String>(), newScheme, newCatalog, this);
        catalog = newCatalog;
        scheme = newScheme;

        SharedPreferences prefs = getSettings();
        for (JournalInfo pack : scheme.subsAndPacks) {
            setRuntimeFlags(pack, prefs);
        }
        // A pack or subscription holds the catalog's own infos, so a purchase marks them too;
        // this comes before their own flags, which count a paid journal installed only when bought.
        for (JournalInfo pack : scheme.subsAndPacks) {
            for (Id id : sortByPosition(pack.getIds())) {
                JournalInfo subInfo = findInfo(id.value);
                if (subInfo != null) {
                    pack.journalsInfo.add(subInfo);
                    if (pack.purchased) {
                        subInfo.purchased = true;
                        subInfo.subscribed = Boolean.TRUE.equals(pack.isSubscription);
                    }
                }
            }
        }
        for (JournalInfo info : catalog.getInfos()) {
            setRuntimeFlags(info, prefs);
        }
        for (Category category : scheme.categories) {
            for (Id id : sortByPosition(category.getJournalsIds())) {
                category.addJournalInfo(findInfo(id.value));
            }
        }

        if (errorFragment != null) {
            fragmentManager.beginTransaction().remove(errorFragment).commitNowAllowingStateLoss();
        }
        pager.setAdapter(new CatalogPagerAdapter(fragmentManager, scheme.categories));
        updatePagerVisibility();
    }

    /**
     * Purchased when bought, granted by a promo or by a bought pack; installed when a version is
     * recorded and the journal is free or purchased (a paid journal read online records one too),
     * with an update when the catalog's version is newer.
     */
    private void setRuntimeFlags(JournalInfo info, SharedPreferences prefs) {
        info.purchased = info.purchased || prefs.getBoolean(info.id + "_purchased", false) || prefs.getBoolean(info.id + "_promo", false);
        float installedVersion = prefs.getFloat(info.id + JournalActivity.TAG_INSTALLED_VERSION, 0);
        info.installed = installedVersion != 0 && (info.purchased || EntityUtils.isFree(info));
        info.hasUpdate = info.installed && installedVersion < info.version;
    }

    /**
     * Ids without a position, such as a subscription added programmatically at index 0, come
     * first; the sort is stable, so they keep their order.
     */
    private static List<Id> sortByPosition(List<Id> ids) {
        List<Id> sorted = new ArrayList<Id>(ids);
        Collections.sort(sorted, new Comparator<Id>() {
            @Override
            public int compare(Id first, Id second) {
                return Integer.compare(first.position == null ? 0 : first.position, second.position == null ? 0 : second.position);
            }
        });
        return sorted;
    }

    /**
     * A journal of the catalog, else a pack or subscription of the scheme; null when neither has
     * this id.
     */
    private JournalInfo findInfo(String id) {
        JournalInfo info = catalog.getInfoById(id);
        if (info == null) {
            for (JournalInfo pack : scheme.subsAndPacks) {
                if (pack.id.equals(id)) {
                    return pack;
                }
            }
        }
        return info;
    }

    /**
     * The current version is stored per language by CopyCatalog and CheckForUpdate; the catalog is
     * read again once a new one has been downloaded.
     */
    private void checkForUpdate(boolean silentUpdate, boolean forceDownload) {
        float currentVersion = getSettings().getFloat(getString(R.string.key_current_version) + LocaleUtils.getLang(this), 0);
        AppUtils.executeTask(new CheckForUpdate(this, silentUpdate, forceDownload, currentVersion, new Runnable() {
            @Override
            public void run() {
                loadCatalog();
            }
        }));
    }

    /**
     * With force the catalog is downloaded at once, otherwise only when the server has another
     * version. Failures are reported to the user.
     */
    public void downloadCatalog(boolean force) {
        checkForUpdate(false, force);
    }

    /**
     * The viewer stores the id of a journal it could not open. Its files are deleted so it can be
     * downloaded again, and the user is told. It waits until a catalog is loaded to find the
     * journal in.
     */
    private void checkDamagedJournal() {
        SharedPreferences prefs = getSettings();
        String key = getString(R.string.key_damaged_journal);
        String id = prefs.getString(key, null);
        if (id == null || scheme == null) {
            return;
        }
        JournalInfo info = findInfo(id);
        // An id that is no journal of the catalog is a demo.
        if (info != null) {
            FileUtils.deleteJournal(info, prefs);
        } else {
            FileUtils.deleteDemo(id, prefs);
        }
        prefs.edit().remove(key).commit();
        Dialogs.showErrorDialog(this, R.string.catalog_journal_damaged, null);
        refreshGridView();
    }

    public Scheme getScheme() {
        return scheme;
    }

    public GooglePlayBillingHelper getHelperDelegate() {
        return helperDelegate;
    }

    /**
     * Refreshes every fragment showing journals, and the menu, whose journal actions depend on the
     * download and install state.
     */
    public void refreshGridView() {
        for (Fragment fragment : getSupportFragmentManager().getFragments()) {
            if (fragment instanceof IRefreshable) {
                ((IRefreshable) fragment).refresh();
            }
        }
        supportInvalidateOptionsMenu();
    }

    /**
     * Shows the installed and purchased journals over the catalog, revealed from the centre of
     * the given view; Back returns to the catalog. A description marked to be destroyed leaves
     * first.
     */
    public void showMyLib(View view) {
        AppUtils.trackEvent(this, Analytics.EVENT_CLICK, Analytics.CATEGORY_DRAWER, Analytics.ACTION_DRAWER_MY_LIB);
        Category library = new Category(getString(R.string.catalog_my_lib));
        library.id = Config.ANDROID.CATEGORY_MY_ID;
        if (scheme != null) {
            for (JournalInfo pack : scheme.subsAndPacks) {
                if (pack.installed || pack.purchased) {
                    library.addJournalInfo(pack);
                }
            }
            for (JournalInfo info : catalog.getInfos()) {
                if (info.installed || info.purchased) {
                    library.addJournalInfo(info);
                }
            }
        }

        Fragment fragment;
        if (library.journalsInfo.isEmpty()) {
            fragment = new CatalogEmptyFragment(getString(R.string.catalog_my_lib_empty));
        } else {
            int[] viewLocation = new int[2];
            int[] contentLocation = new int[2];
            view.getLocationInWindow(viewLocation);
            findViewById(R.id.catalog_content).getLocationInWindow(contentLocation);
            Bundle arguments = new Bundle();
            arguments.putInt("reveal_animation_x", viewLocation[0] - contentLocation[0] + view.getWidth() / 2);
            arguments.putInt("reveal_animation_y", viewLocation[1] - contentLocation[1] + view.getHeight() / 2);
            fragment = new MainFragment(library);
            fragment.setArguments(arguments);
        }

        FragmentManager fragmentManager = getSupportFragmentManager();
        DescriptionFragment descriptionFragment = (DescriptionFragment) fragmentManager.findFragmentByTag(TAG_DESCRIPTION);
        if (descriptionFragment != null && descriptionFragment.isToBeDestroyed()) {
            fragmentManager.popBackStack(TAG_DESCRIPTION, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
        fragmentManager.beginTransaction()
                .add(R.id.catalog_content, fragment, TAG_MY_LIB)
                .addToBackStack(TAG_MY_LIB)
                .commit();
    }

    private void showSettings() {
        AppUtils.trackEvent(this, Analytics.EVENT_CLICK, Analytics.CATEGORY_DRAWER, Analytics.ACTION_DRAWER_SETTINGS);
        getSupportFragmentManager().beginTransaction()
                .add(R.id.catalog_content, new SettingsFragment(), TAG_SETTINGS)
                .addToBackStack(TAG_SETTINGS)
                .commit();
    }

    private void updatePagerVisibility() {
        pager.setVisibility(getSupportFragmentManager().findFragmentById(R.id.catalog_content) == null ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Group 2 is created hidden; a DescriptionFragment shows it while it is open.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(MENU_GROUP_CATALOG, MENU_UPDATE_CATALOG, 1, R.string.catalog_menu_update);
        menu.add(MENU_GROUP_CATALOG, MENU_MY_LIB, 2, R.string.catalog_my_lib);
        menu.add(MENU_GROUP_CATALOG, MENU_SETTINGS, 3, R.string.catalog_menu_settings);
        menu.add(MENU_GROUP_JOURNAL, MENU_DELETE_JOURNAL, 4, R.string.catalog_menu_delete_journal);
        menu.add(MENU_GROUP_JOURNAL, MENU_INTERRUPT_DOWNLOAD, 5, R.string.catalog_menu_interrupt_download);
        menu.setGroupVisible(MENU_GROUP_JOURNAL, false);
        return true;
    }

    /**
     * Group 2 items are left to the DescriptionFragment, which knows the journal.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case MENU_UPDATE_CATALOG:
                AppUtils.trackEvent(this, Analytics.EVENT_CLICK, Analytics.CATEGORY_MENU, Analytics.ACTION_MENU_UPDATE_CATALOG);
                downloadCatalog(false);
                return true;
            case MENU_MY_LIB:
                showMyLib(findViewById(R.id.toolbar));
                return true;
            case MENU_SETTINGS:
                showSettings();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == DIALOG_CATALOG_ERROR) {
            return new AlertDialog.Builder(this)
                    .setTitle(R.string.error)
                    .setMessage(R.string.catalog_error_dialog)
                    .setPositiveButton(R.string.button_ok, null)
                    .create();
        }
        // Reached from showDialog(7, bundle) too: the bundle is read in onPrepareDialog.
        if (id == DIALOG_ONLINE_DOWNLOAD) {
            ProgressDialog dialog = new ProgressDialog(this);
            // Not cancelable: InfoToHolderLoader dismisses it when the download ends.
            dialog.setCancelable(false);
            return dialog;
        }
        return super.onCreateDialog(id);
    }

    /**
     * The dialog is shown just before the online journal's download is queued, so its progress
     * listener is attached once the current click has been handled.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog, Bundle args) {
        super.onPrepareDialog(id, dialog, args);
        if (id == DIALOG_ONLINE_DOWNLOAD) {
            final ProgressDialog progressDialog = (ProgressDialog) dialog;
            final String journalId = args.getString("journal_id");
            progressDialog.setMessage(getString(R.string.catalog_state_downloading));
            handler.post(new Runnable() {
                @Override
                public void run() {
                    DownloadManager.getInstance().setListenerForId(new DownloadFile.IDownloadAdapter() {
                        @Override
                        public void updateProgress(String text) {
                            progressDialog.setMessage(UIUtils.getProgress(StructuredCatalogActivity.this, text));
                        }
                    }, journalId);
                }
            });
        }
    }

    private SharedPreferences getSettings() {
        return PreferenceManager.getDefaultSharedPreferences(this);
    }
}
