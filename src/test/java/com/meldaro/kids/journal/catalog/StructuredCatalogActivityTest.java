/*
 * Runs the catalog activity under Robolectric for menu-driven catalog updates, a catalog file that
 * cannot be parsed, the user's library, settings, and how preferences and scheme.xml shape the
 * loaded Scheme and its grid. Tests that need a changed catalog copy the built-in catalog_en.dat
 * zip with scheme.xml edited to the path FileUtils gives for the English catalog before starting
 * the activity. Preferences are seeded before start() so the scheme is built with them. Helpers
 * find menu items and alerts by their string resources and idle the main looper after each tap so
 * its effects are in place before the next check. The default locale is saved when the test object
 * is built and restored after each test.
 */
package com.meldaro.kids.journal.catalog;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.View;
import android.widget.ListAdapter;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.preference.ListPreference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.SwitchPreferenceCompat;
import androidx.viewpager.widget.ViewPager;

import com.meldaro.kids.journal.R;
import com.meldaro.kids.journal.Screens;
import com.meldaro.kids.journal.StubServer;
import com.meldaro.kids.journal.catalog.catalog.CatalogPagerAdapter;
import com.meldaro.kids.journal.catalog.description.DescriptionFragment;
import com.meldaro.kids.journal.catalog.main.HeaderGridView;
import com.meldaro.kids.journal.catalog.main.MainFragment;
import com.meldaro.kids.journal.entity.Category;
import com.meldaro.kids.journal.entity.JournalInfo;
import com.meldaro.kids.journal.entity.Scheme;
import com.meldaro.kids.journal.settings.SettingsFragment;
import com.meldaro.kids.journal.utils.AppUtils;
import com.meldaro.kids.journal.utils.FileUtils;
import com.meldaro.library.common.utils.LocaleUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.UnaryOperator;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * Jobs 2, 3, 11 and 13 on the catalog screen: update from the menu, a damaged catalog, the
 * library and settings; then the rules they rest on. The server stand-in runs only where a test
 * needs it; elsewhere the server does not answer (offline).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StructuredCatalogActivityTest {
    /**
     * Captured when JUnit builds the test object, before the test can change the locale.
     */
    private final Locale locale = Locale.getDefault();
    /**
     * The application's default preferences, which tests seed before start() so the scheme reads
     * them.
     */
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

    @After
    public void tearDown() {
        // stop() also clears StubServer's noLength flag, so no test inherits it.
        StubServer.stop();
        Locale.setDefault(locale);
    }

    @Test
    public void menuUpdateOffersAndAppliesTheNewerCatalog() throws Exception {
        StubServer.start();
        StructuredCatalogActivity activity = start();
        // The built-in catalog is recorded as 1.62; the server has 1.63, which even the silent
        // check at start offers. The user declines, then asks from the menu.
        assertEquals(1.62f, prefs.getFloat("key_current_versionen", 0), 0);
        // The negative button dismisses the offer without updating.
        button(waitForDialog(activity, R.string.dialog_has_update), DialogInterface.BUTTON_NEGATIVE);
        // Asking from the menu brings the same offer back; the positive button applies it.
        menu(activity, R.string.catalog_menu_update);
        button(waitForDialog(activity, R.string.dialog_has_update), DialogInterface.BUTTON_POSITIVE);
        // j0007 exists only in the newer catalog, so its presence shows the update has been
        // loaded.
        Screens.waitFor(() -> activity.getScheme().findInfoById("j0007") != null);

        // The stored version, j0001's version and the first category all now come from the newer
        // catalog.
        assertEquals(1.63f, prefs.getFloat("key_current_versionen", 0), 0);
        assertEquals(1.1f, activity.getScheme().findInfoById("j0001").version, 0);
        assertEquals("Journals", pages(activity).getCategory(0).title);
        Screens.save(activity, "catalog_updated");
        // Now current: the loud check says so on the toolbar.
        menu(activity, R.string.catalog_menu_update);
        // The message is found among the window's texts rather than in an alert.
        String noUpdate = activity.getString(R.string.dialog_no_update);
        Screens.waitFor(() -> Screens.texts(activity.getWindow().getDecorView()).contains(noUpdate));
    }

    @Test
    public void damagedCatalogShowsTheErrorWhoseButtonDownloadsItAgain() throws Exception {
        // Keeps the first half of scheme.xml, so the XML is cut short and the catalog cannot be
        // parsed.
        writeCatalog(scheme -> scheme.substring(0, scheme.length() / 2));
        StubServer.start();
        StructuredCatalogActivity activity = start();
        // With no scheme the error view shows and the pager is invisible.
        assertNull(activity.getScheme());
        View pager = activity.findViewById(R.id.catalog_pager);
        assertEquals(View.INVISIBLE, pager.getVisibility());
        Screens.save(activity, "catalog_damaged");

        // The error view's button fetches the catalog from the server; afterwards the error
        // fragment is gone and the pager shows again.
        activity.findViewById(R.id.damaged_catalog_view_button).performClick();
        Screens.waitFor(() -> activity.getScheme() != null);
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("catalog_error"));
        assertEquals(View.VISIBLE, pager.getVisibility());
        assertEquals("Games", pages(activity).getCategory(1).title);
    }

    @Test
    public void myLibraryListsInstalledAndPurchasedJournalsOrTellsItIsEmpty() throws Exception {
        // Built through a controller so the same activity can be recreated below.
        ActivityController<StructuredCatalogActivity> controller = Robolectric.buildActivity(StructuredCatalogActivity.class).setup();
        Screens.waitFor(() -> controller.get().getScheme() != null);
        // No journal is installed yet, so the library is empty.
        menu(controller.get(), R.string.catalog_my_lib);
        shadowOf(Looper.getMainLooper()).idle();
        // The text stays when the screen is recreated, as on rotation.
        StructuredCatalogActivity empty = controller.recreate().get();
        Screens.waitFor(() -> empty.getScheme() != null);
        assertTrue(Screens.texts(empty.findViewById(R.id.catalog_content))
                .contains(empty.getString(R.string.catalog_my_lib_empty)));
        // Back closes the library and brings the pager back.
        empty.getOnBackPressedDispatcher().onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, empty.findViewById(R.id.catalog_pager).getVisibility());

        // A bought pack, as a purchase leaves it, opens the library from its description.
        prefs.edit().putBoolean("pack0001_purchased", true).putFloat("pack0001_installed_version", 1.0f)
                .putFloat("j0001_installed_version", 1.0f).commit();
        StructuredCatalogActivity activity = start();
        // The first row of the grid is the header row, as wide as the column count, so the pack is
        // at position equal to the column count.
        HeaderGridView grid = firstPageGrid(activity);
        int pack = grid.getNumColumns();
        grid.performItemClick(grid.getChildAt(pack), pack, pack);
        shadowOf(Looper.getMainLooper()).idle();
        Fragment description = activity.getSupportFragmentManager().findFragmentByTag("description_fragment");
        // For a bought pack the buy button opens the library fragment with the reveal argument,
        // removes the description and hides the pager.
        description.getView().findViewById(R.id.journal_buy_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        MainFragment library = (MainFragment) activity.getSupportFragmentManager().findFragmentByTag("my_lib");
        assertTrue(library.isLib() && library.getArguments().containsKey("reveal_animation_x"));
        // The library lists the pack first, then the journals seeded or bought with it.
        assertEquals(Arrays.asList("pack0001", "j0001", "j0004", "j0005"), ids(grid(library).getAdapter()));
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("description_fragment"));
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.catalog_pager).getVisibility());
        Screens.save(activity, "my_library");

        activity.getOnBackPressedDispatcher().onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.catalog_pager).getVisibility());
        // Back returns to the pager with no description fragment left.
        assertTrue(activity.getSupportFragmentManager().getFragments().stream().noneMatch(f -> f instanceof DescriptionFragment));
    }

    @Test
    public void settingsKeepTheirKeysAndALanguageChangeComesBackToSettings() throws Exception {
        StructuredCatalogActivity activity = start();
        menu(activity, R.string.catalog_menu_settings);
        shadowOf(Looper.getMainLooper()).idle();
        PreferenceFragmentCompat settings = (PreferenceFragmentCompat) activity.getSupportFragmentManager()
                .findFragmentByTag("settings");
        Screens.save(activity, "settings");
        // The settings screen must not contain these keys, while the next ones must remain.
        for (String removed : new String[] {"google_play", "social_section", "development", "key_autoplay"}) {
            assertNull(removed, settings.findPreference(removed));
        }
        for (String kept : new String[] {"key_text_enabled", "key_start_over", "key_wake_lock"}) {
            assertNotNull(kept, settings.findPreference(kept));
        }
        // The version row shows the app's version name.
        assertEquals("2.4.0", settings.findPreference("key_version").getSummary());
        SwitchPreferenceCompat sound = settings.findPreference("key_use_sound");
        // Sound is on by default and AppUtils reads the same value; one click turns it off.
        assertTrue(sound.isChecked() && AppUtils.isUseSound(activity));
        sound.performClick();
        assertFalse(AppUtils.isUseSound(activity));

        // Picking a language as the list's dialog does: the listener restarts the screen.
        ListPreference language = settings.findPreference("key_app_language");
        assertEquals("English", language.getSummary());
        // The list's dialog stores the value only if the change listener accepts it; here
        // accepting also starts a new catalog.
        if (language.callChangeListener("ru")) {
            language.setValue("ru");
        }
        // The restart intent brings the catalog back on the settings screen in Russian and removes
        // the settings-screen key.
        Intent restart = shadowOf(activity).getNextStartedActivity();
        StructuredCatalogActivity restarted = Robolectric.buildActivity(StructuredCatalogActivity.class, restart)
                .setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("ru", LocaleUtils.getLang(restarted));
        assertNotNull(restarted.getSupportFragmentManager().findFragmentByTag("settings"));
        assertFalse(prefs.contains(SettingsFragment.SHOW_GENERAL_SCREEN_TAG));
        // The menu title now resolves from the Russian resources.
        assertEquals("Настройки", restarted.getString(R.string.catalog_menu_settings));
        Screens.save(restarted, "settings_ru");
    }

    @Test
    public void runtimeFlagsPacksAndPositionsComeFromPreferencesAndScheme() throws Exception {
        // The Games category lists its journals in reverse position order.
        writeCatalog(scheme -> scheme.replace("\"j0003\" position=\"1\"", "\"j0003\" position=\"2\"")
                .replace("\"j0002\" position=\"2\"", "\"j0002\" position=\"1\""));
        // j0001 at 0.9 is below its scheme version, so it has an update; j0003 at 1.0 has none;
        // the promo flag and the bought pack mark j0002, j0004 and j0005 as purchased.
        prefs.edit().putFloat("j0001_installed_version", 0.9f).putFloat("j0003_installed_version", 1.0f)
                .putBoolean("j0002_promo", true).putBoolean("pack0001_purchased", true).commit();
        Scheme scheme = start().getScheme();

        JournalInfo j0001 = scheme.findInfoById("j0001");
        JournalInfo j0003 = scheme.findInfoById("j0003");
        assertTrue(j0001.installed && j0001.hasUpdate && !j0001.purchased);
        assertTrue(j0003.installed && !j0003.hasUpdate);
        assertFalse(scheme.findInfoById("j0006").installed);
        assertTrue(scheme.findInfoById("j0002").purchased);
        assertTrue(scheme.findInfoById("j0004").purchased && scheme.findInfoById("j0005").purchased);
        // The pack lists its own journals.
        assertEquals(Arrays.asList("j0004", "j0005"), ids(scheme.findInfoById("pack0001").journalsInfo));
        // With positions swapped in the edited scheme, j0002 comes before j0003.
        assertEquals(Arrays.asList("j0002", "j0003"), ids(scheme.findCategoryById("catg0001").journalsInfo));
        // The first category lists the pack before the journals.
        assertEquals(Arrays.asList("pack0001", "j0001", "j0004", "j0005"),
                ids(scheme.findCategoryById("catg0000").journalsInfo));
        // The tales subscription added in code leads its category and holds every journal.
        Category tales = scheme.findCategoryById("catg0005");
        assertEquals(Arrays.asList("talesubs0001_en", "j0006", "j0004"), ids(tales.journalsInfo));
        assertEquals(6, tales.journalsInfo.get(0).journalsInfo.size());
    }

    @Test
    public void gridTapUnderTheBannerRowOpensThatJournal() throws Exception {
        StubServer.start();
        StructuredCatalogActivity activity = start();
        HeaderGridView grid = firstPageGrid(activity);
        ListAdapter adapter = grid.getAdapter();
        int columns = grid.getNumColumns();
        // Three columns and one header row: the header takes three positions and the category's
        // four items follow, giving seven.
        assertEquals(3, columns);
        assertEquals(1, grid.getHeaderViewCount());
        assertEquals(columns + 4, adapter.getCount());
        // The last header position is a filler and cannot be tapped.
        assertFalse(adapter.isEnabled(columns - 1));
        assertEquals("pack0001", ((JournalInfo) adapter.getItem(columns)).id);
        // The header cell spans the grid's full inner width.
        assertEquals(grid.getWidth() - grid.getPaddingLeft() - grid.getPaddingRight(), grid.getChildAt(0).getWidth());

        // Taps the second item after the header and checks its description text.
        grid.performItemClick(grid.getChildAt(columns + 1), columns + 1, adapter.getItemId(columns + 1));
        shadowOf(Looper.getMainLooper()).idle();
        Fragment description = activity.getSupportFragmentManager().findFragmentByTag("description_fragment");
        assertTrue(Screens.texts(description.getView()).toString().contains("Spring has come"));
    }

    @Test
    public void offlineCheckIsSilentAtStartAndShowsTheErrorFromTheMenu() {
        // No server is started, so the catalog check cannot reach it.
        StructuredCatalogActivity activity = start();
        // Waits for every background task so any error the start check would show has had its
        // chance.
        idleTasks();
        Dialog shown = ShadowDialog.getLatestDialog();
        // The check at start stays silent: no dialog, or none still showing.
        assertTrue(shown == null || !shown.isShowing());

        menu(activity, R.string.catalog_menu_update);
        // The same failure asked for from the menu shows the error alert.
        assertNotNull(waitForDialog(activity, R.string.catalog_error_dialog));
    }

    private static StructuredCatalogActivity start() {
        StructuredCatalogActivity activity = Robolectric.buildActivity(StructuredCatalogActivity.class).setup().get();
        // Waits for either result, since a damaged catalog leaves the scheme null and shows the
        // error fragment.
        Screens.waitFor(() -> activity.getScheme() != null
                || activity.getSupportFragmentManager().findFragmentByTag("catalog_error") != null);
        return activity;
    }

    /** Writes the built-in catalog, its scheme.xml edited, as the catalog file of the language. */
    private static void writeCatalog(UnaryOperator<String> schemeEdit) throws IOException {
        File file = new File(FileUtils.getSdCardPath(FileUtils.getCatalogName("en"), null));
        file.getParentFile().mkdirs();
        // Copies each zip entry, editing only scheme.xml.
        try (ZipInputStream in = new ZipInputStream(RuntimeEnvironment.getApplication().getAssets().open("catalog_en.dat"));
             ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
            for (ZipEntry entry; (entry = in.getNextEntry()) != null; ) {
                byte[] data = in.readAllBytes();
                if (entry.getName().equals("scheme.xml")) {
                    data = schemeEdit.apply(new String(data, UTF_8)).getBytes(UTF_8);
                }
                // A new entry with only the name, so sizes from the source entry, which no longer
                // fit edited data, are not carried over.
                out.putNextEntry(new ZipEntry(entry.getName()));
                out.write(data);
            }
        }
    }

    /** Taps the shown options menu item with this title, as on the toolbar's overflow. */
    private static void menu(Activity activity, int titleId) {
        // Idles first so a menu rebuilt after earlier changes is current.
        shadowOf(Looper.getMainLooper()).idle();
        Menu menu = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
        for (int i = 0; i < menu.size(); i++) {
            // Only visible items count; contentEquals compares text with the title's CharSequence.
            if (menu.getItem(i).isVisible() && activity.getString(titleId).contentEquals(menu.getItem(i).getTitle())) {
                menu.performIdentifierAction(menu.getItem(i).getItemId(), 0);
                return;
            }
        }
        // Fails the test when no visible item has this title.
        fail("no menu item " + activity.getString(titleId));
    }

    private static AlertDialog waitForDialog(Activity activity, int messageId) {
        String message = activity.getString(messageId);
        Screens.waitFor(() -> {
            // Only the latest alert is checked; the wait ends once it is showing with this
            // message.
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            return dialog != null && dialog.isShowing() && message.contentEquals(shadowOf(dialog).getMessage());
        });
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static void button(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        // Idles so the click's handlers have run before the caller checks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits until no background task of the app runs. */
    private static void idleTasks() {
        // Both an empty queue and no active thread are needed, since a task leaves the queue
        // before it finishes.
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        Screens.waitFor(() -> pool.getActiveCount() == 0 && pool.getQueue().isEmpty());
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static CatalogPagerAdapter pages(StructuredCatalogActivity activity) {
        return (CatalogPagerAdapter) ((ViewPager) activity.findViewById(R.id.catalog_pager)).getAdapter();
    }

    private static HeaderGridView firstPageGrid(StructuredCatalogActivity activity) {
        ViewPager pager = activity.findViewById(R.id.catalog_pager);
        // Takes page 0's fragment from the pager's adapter and reads its grid.
        return grid((Fragment) pages(activity).instantiateItem(pager, 0));
    }

    private static HeaderGridView grid(Fragment fragment) {
        return fragment.getView().findViewById(R.id.main_view_grid);
    }

    private static List<String> ids(ListAdapter adapter) {
        List<JournalInfo> infos = new ArrayList<>();
        // Reads each adapter position, so the list follows the order the grid shows.
        for (int i = 0; i < adapter.getCount(); i++) {
            infos.add((JournalInfo) adapter.getItem(i));
        }
        return ids(infos);
    }

    private static List<String> ids(List<JournalInfo> infos) {
        List<String> ids = new ArrayList<>();
        for (JournalInfo info : infos) {
            ids.add(info.id);
        }
        return ids;
    }
}
