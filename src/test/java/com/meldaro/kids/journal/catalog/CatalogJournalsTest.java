/*
 * Exercises the journal description screen against the local HTTP server started by StubServer:
 * free, paid, demo and online journals, updating and deleting an installed one, stopping a
 * download, a journal file damaged on disk, no network, and the banner row. Every test goes
 * through startCatalog, then describe taps a grid cell and waits for the description fragment's
 * view, whose buttons are pressed and whose texts and files on disk are checked. Billing is
 * switched by a private static field and the download manager's static instance is cleared before
 * each test, while the AsyncTask executor may be replaced to hold tasks back; tearDown undoes the
 * billing flag and the executor and stops the server. buttonWhenIdle waits until the download
 * manager is idle before reading a label.
 */
package com.meldaro.kids.journal.catalog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.meldaro.kids.journal.R;
import com.meldaro.kids.journal.Screens;
import com.meldaro.kids.journal.StubServer;
import com.meldaro.kids.journal.catalog.description.DescriptionFragment;
import com.meldaro.kids.journal.catalog.main.banner.Banner;
import com.meldaro.kids.journal.catalog.main.banner.BannerView;
import com.meldaro.kids.journal.download.DownloadManager;
import com.meldaro.kids.journal.entity.JournalInfo;
import com.meldaro.kids.journal.purchase.google.GooglePlayBillingHelper;
import com.meldaro.kids.journal.utils.FileUtils;
import com.meldaro.kids.journal.viewer.JournalActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Jobs 4-8 and 12 from the catalog's start against the server stand-in: a tap on a journal opens
 * its description, whose buttons download, buy, try the demo or read online.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CatalogJournalsTest {
    /**
     * Kept in a field so tests can pause, resume or destroy the catalog, not just read it.
     */
    private ActivityController<StructuredCatalogActivity> controller;
    private StructuredCatalogActivity catalog;
    private SharedPreferences prefs;

    /**
     * Starts the server, then clears the manager's static instance so nothing a previous test left
     * in it carries over, since static fields can outlive a single test.
     */
    @Before
    public void setUp() throws Exception {
        StubServer.start();
        Field instance = DownloadManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /**
     * Resets the static billing flag and the executor, which would otherwise leak into the next
     * test.
     */
    @After
    public void tearDown() throws Exception {
        setPaid(false);
        ShadowPausedAsyncTask.overrideExecutor(null);
        StubServer.stop();
    }

    /** Switches the billing stand-in, which answers unpaid unless a test sets its private field. */
    private static void setPaid(boolean paid) throws Exception {
        // The field is static, so the value holds for every billing check until changed.
        Field field = GooglePlayBillingHelper.class.getDeclaredField("paid");
        field.setAccessible(true);
        field.set(null, paid);
    }

    /** Starts the catalog; waits for its first category and dismisses the offer of the server's newer catalog. */
    private void startCatalog() {
        controller = Robolectric.buildActivity(StructuredCatalogActivity.class).setup();
        catalog = controller.get();
        // The && order matters: cell() reads the scheme, so it is only called once the scheme is
        // set; the update offer appears because the server holds a newer catalog than the built-in
        // one.
        Screens.waitFor(() -> catalog.getScheme() != null && cell("j0001") != null
                && dialog(R.string.dialog_has_update) != null);
        // Dismissed so it does not sit above the screens the test taps next.
        dialog(R.string.dialog_has_update).dismiss();
    }

    /** The shown alert with this message, or null. */
    private AlertDialog dialog(int messageId) {
        // Scans every shown dialog, not only the latest, and skips ones no longer showing;
        // String.valueOf turns a null message into text so the comparison cannot throw.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof AlertDialog && dialog.isShowing() && catalog.getString(messageId)
                    .equals(String.valueOf(shadowOf((AlertDialog) dialog).getMessage()))) {
                return (AlertDialog) dialog;
            }
        }
        return null;
    }

    private JournalInfo info(String id) {
        // Reads from the loaded scheme, so it must only be called after getScheme() is non-null.
        return catalog.getScheme().findInfoById(id);
    }

    /** The grid cell of the first category that shows this journal, null until it is laid out. */
    private View cell(String id) {
        GridView grid = catalog.findViewById(R.id.main_view_grid);
        // The grid may not exist yet, and cells are matched by their title text, so the first cell
        // with an equal title wins.
        for (int i = 0; grid != null && i < grid.getChildCount(); i++) {
            TextView title = grid.getChildAt(i).findViewById(R.id.journal_title);
            if (title != null && title.getText().toString().equals(info(id).title)) {
                return grid.getChildAt(i);
            }
        }
        return null;
    }

    /** Taps the journal in the catalog and returns the description that opens. */
    private View describe(String id) {
        GridView grid = catalog.findViewById(R.id.main_view_grid);
        View cell = cell(id);
        // The position comes from the grid itself, as a real tap would report it; the id passed is
        // 0.
        grid.performItemClick(cell, grid.getPositionForView(cell), 0);
        // The fragment and its view appear only after the transaction runs, so both are waited
        // for.
        Screens.waitFor(() -> description() != null && description().getView() != null);
        return description().getView();
    }

    private DescriptionFragment description() {
        return (DescriptionFragment) catalog.getSupportFragmentManager().findFragmentByTag("description_fragment");
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private File folder(String id) {
        // The folder FileUtils gives for this journal id; the demo uses its own id, such as
        // j0004_demo.
        return new File(FileUtils.getSdCardPath(null, id));
    }

    private boolean downloaded(String id) {
        // All three files must exist; a partial download counts as not downloaded.
        return new File(folder(id), "journal.xml").isFile() && new File(folder(id), "idata.dat").isFile()
                && new File(folder(id), "sdata.dat").isFile();
    }

    private Intent viewerStarted() {
        // Removes the intent from the shadow's queue, so each call checks a new start.
        Intent intent = shadowOf(catalog).getNextStartedActivity();
        assertNotNull(intent);
        assertEquals(JournalActivity.class.getName(), intent.getComponent().getClassName());
        return intent;
    }

    private String buttonWhenIdle(View view, int id) {
        // Waits first, because the button keeps its in-progress label until the download ends.
        Screens.waitFor(() -> !DownloadManager.getInstance().isActive());
        return text(view, id);
    }

    @Test
    public void freeJournalDownloadsAndOpens() throws Exception {
        startCatalog();
        View view = describe("j0001");
        assertEquals(info("j0001").title, text(view, R.id.journal_title));
        // The scheme text holds a backslash and n where the screen shows a line break, so the
        // expected text is converted the same way.
        assertEquals(info("j0001").longDescription.replace("\\n", "\n"), text(view, R.id.journal_description));
        // The size is filled in later from the server, so the test waits for the "Size: N kB"
        // form.
        Screens.waitFor(() -> text(view, R.id.journal_size).matches("Size: [0-9.]+ kB"));
        Screens.save(catalog, "description_free");

        view.findViewById(R.id.journal_buy_button).performClick();
        // The label changes on the tap itself, before any background work runs.
        assertEquals("Downloading…", text(view, R.id.journal_buy_button));
        assertEquals("Open", buttonWhenIdle(view, R.id.journal_buy_button));
        assertTrue(downloaded("j0001"));
        // After the download the installed version matches the journal's scheme version, 1.0.
        assertEquals(1.0f, prefs.getFloat("j0001_installed_version", 0), 0);

        view.findViewById(R.id.journal_buy_button).performClick();
        // With the journal installed the same button now opens the viewer, passing the id as
        // journal_id.
        assertEquals("j0001", viewerStarted().getStringExtra("journal_id"));

        catalog.getSupportFragmentManager().popBackStackImmediate();
        // Back on the grid, the cell's price text becomes "Installed" once the grid refreshes.
        Screens.waitFor(() -> "Installed".equals(text(cell("j0001"), R.id.journal_price)));
    }

    @Test
    public void paidJournalIsDownloadedOnlyWhenPaid() throws Exception {
        startCatalog();
        View view = describe("j0004");
        assertEquals("0.99", text(view, R.id.journal_buy_button));
        // Billing answers unpaid, so the tap shows the purchase error and starts no download.
        view.findViewById(R.id.journal_buy_button).performClick();
        assertNotNull(dialog(R.string.purchase_failed));
        assertFalse(DownloadManager.getInstance().isActive());
        assertFalse(folder("j0004").exists());
        assertFalse(info("j0004").purchased);

        setPaid(true);
        // With billing paid, the same tap buys and downloads, records j0004_purchased, raises the
        // purchase counter to 1 and hides the demo button.
        view.findViewById(R.id.journal_buy_button).performClick();
        assertEquals("Open", buttonWhenIdle(view, R.id.journal_buy_button));
        assertTrue(downloaded("j0004"));
        assertTrue(prefs.getBoolean("j0004_purchased", false));
        assertEquals(1, prefs.getLong(catalog.getString(R.string.key_number_of_purchases), 0));
        assertEquals(View.GONE, view.findViewById(R.id.journal_demo_button).getVisibility());
    }

    @Test
    public void demoDownloadsAndOpensAndBuyingDeletesIt() throws Exception {
        startCatalog();
        View view = describe("j0004");
        View demo = view.findViewById(R.id.journal_demo_button);
        assertEquals("Demo", text(view, R.id.journal_demo_button));
        // The demo goes to its own folder, so the full journal's folder must still not exist
        // afterwards.
        demo.performClick();
        assertEquals("Demo", buttonWhenIdle(view, R.id.journal_demo_button));
        assertTrue(downloaded("j0004_demo"));
        assertFalse(folder("j0004").exists());

        demo.performClick();
        Intent intent = viewerStarted();
        assertEquals("j0004_demo", intent.getStringExtra("journal_id"));
        // The default passed is true, so the test passes only if the extra is explicitly false.
        assertFalse(intent.getBooleanExtra("show_ad", true));

        setPaid(true);
        // These checks run right after the tap, before waiting on the download: buying removes the
        // demo's folder and sets its installed flag to false, not merely absent, as the default of
        // true shows.
        view.findViewById(R.id.journal_buy_button).performClick();
        assertFalse(folder("j0004_demo").exists());
        assertFalse(prefs.getBoolean("j0004_demo_installed", true));
        assertEquals("Open", buttonWhenIdle(view, R.id.journal_buy_button));
    }

    @Test
    public void onlineJournalDownloadsBehindDialogAndOpensWithAd() {
        startCatalog();
        View view = describe("j0005");
        assertEquals("Online", text(view, R.id.journal_demo_button));
        view.findViewById(R.id.journal_demo_button).performClick();
        // A progress dialog covers the online download and must be gone once the manager is idle.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof ProgressDialog);
        assertTrue(dialog.isShowing());

        Screens.waitFor(() -> !DownloadManager.getInstance().isActive());
        assertFalse(dialog.isShowing());
        assertTrue(downloaded("j0005"));
        Intent intent = viewerStarted();
        assertEquals("j0005", intent.getStringExtra("journal_id"));
        // An online journal opens with show_ad true; the default false means the extra must be
        // present.
        assertTrue(intent.getBooleanExtra("show_ad", false));

        // Started again, the unbought journal keeps its price, opens online at once and is not in the library.
        catalog.finish();
        // Destroys the first activity fully so the next startCatalog builds a fresh one.
        controller.pause().stop().destroy();
        startCatalog();
        View again = describe("j0005");
        assertEquals(info("j0005").price, text(again, R.id.journal_buy_button));
        // Still unbought, the buy button fails; nothing must start the viewer.
        again.findViewById(R.id.journal_buy_button).performClick();
        assertNotNull(dialog(R.string.purchase_failed));
        assertNull(shadowOf(catalog).getNextStartedActivity());
        again.findViewById(R.id.journal_demo_button).performClick();
        // Checked right after the tap: the online journal opens without a new download.
        assertFalse(DownloadManager.getInstance().isActive());
        assertTrue(viewerStarted().getBooleanExtra("show_ad", false));
        // The library then shows its empty text, so an online download does not count as
        // installed.
        catalog.showMyLib(catalog.findViewById(R.id.toolbar));
        Screens.waitFor(() -> Screens.texts(catalog.findViewById(R.id.catalog_content))
                .contains(catalog.getString(R.string.catalog_my_lib_empty)));
    }

    @Test
    public void installedJournalOffersOpenOrUpdateAndCanBeDeleted() {
        // An installed version below the scheme's 1.0 marks the journal as having an update.
        prefs.edit().putFloat("j0001_installed_version", 0.9f).commit();
        startCatalog();
        assertEquals("Update ready", text(cell("j0001"), R.id.journal_price));
        View view = describe("j0001");
        assertEquals("Update", text(view, R.id.journal_buy_button));
        view.findViewById(R.id.journal_buy_button).performClick();
        // The tap offers a two-item list; item 1 is Update, which downloads and records version
        // 1.0.
        ShadowAlertDialog offer = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("Open", offer.getItems()[0].toString());
        assertEquals("Update", offer.getItems()[1].toString());
        offer.clickOnItem(1);
        assertEquals("Open", buttonWhenIdle(view, R.id.journal_buy_button));
        assertTrue(downloaded("j0001"));
        assertEquals(1.0f, prefs.getFloat("j0001_installed_version", 0), 0);

        Menu menu = ((Toolbar) catalog.findViewById(R.id.toolbar)).getMenu();
        // The delete item appears only once the journal is installed and the menu is rebuilt.
        Screens.waitFor(() -> menu.findItem(StructuredCatalogActivity.MENU_DELETE_JOURNAL).isVisible());
        menu.performIdentifierAction(StructuredCatalogActivity.MENU_DELETE_JOURNAL, 0);
        // Deleting removes the folder and sets the button back to Download.
        assertFalse(folder("j0001").exists());
        assertEquals("Download", text(view, R.id.journal_buy_button));
    }

    @Test
    public void interruptedDownloadLeavesNoFilesAndLeavingStopsDownloads() {
        startCatalog();
        View view = describe("j0001");
        // Background tasks wait here, so the download is still running when Stop is tapped.
        List<Runnable> held = new ArrayList<>();
        // From here each AsyncTask is added to the list instead of running, so the download stays
        // active.
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        view.findViewById(R.id.journal_buy_button).performClick();
        Menu menu = ((Toolbar) catalog.findViewById(R.id.toolbar)).getMenu();
        // While downloading, only the interrupt item shows; delete and the item with id 1 are
        // hidden.
        Screens.waitFor(() -> menu.findItem(StructuredCatalogActivity.MENU_INTERRUPT_DOWNLOAD).isVisible());
        assertFalse(menu.findItem(StructuredCatalogActivity.MENU_DELETE_JOURNAL).isVisible());
        assertFalse(menu.findItem(1).isVisible()); // the catalog's own group is hidden
        menu.performIdentifierAction(StructuredCatalogActivity.MENU_INTERRUPT_DOWNLOAD, 0);
        // The real executor is restored and the held tasks run on it, so the stopped download can
        // finish and leave nothing behind.
        ShadowPausedAsyncTask.overrideExecutor(null);
        held.forEach(AsyncTask.THREAD_POOL_EXECUTOR::execute);
        assertEquals("Download", buttonWhenIdle(view, R.id.journal_buy_button));
        assertFalse(folder("j0001").exists());
        // The default is 0, so this passes whether the key is absent or 0.
        assertEquals(0, prefs.getFloat("j0001_installed_version", 0), 0);

        // Tasks are held again so the download is still active when the screen is destroyed; these
        // held tasks are never run.
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        view.findViewById(R.id.journal_buy_button).performClick();
        assertTrue(DownloadManager.getInstance().isActive());
        catalog.finish();
        controller.pause().stop().destroy();
        assertFalse(DownloadManager.getInstance().isActive());
    }

    @Test
    public void damagedJournalIsDeletedWhenTheViewerReturns() throws Exception {
        startCatalog();
        View view = describe("j0001");
        view.findViewById(R.id.journal_buy_button).performClick();
        assertEquals("Open", buttonWhenIdle(view, R.id.journal_buy_button));
        // Overwrites the journal file with XML cut short, so the viewer cannot read it.
        Files.write(new File(folder("j0001"), "journal.xml").toPath(), "<journal".getBytes());

        view.findViewById(R.id.journal_buy_button).performClick();
        // The catalog is paused while the viewer runs, as when one activity covers another.
        controller.pause();
        JournalActivity viewer = Robolectric.buildActivity(JournalActivity.class, viewerStarted()).setup().get();
        // The viewer finishes on its own when the journal file cannot be read.
        Screens.waitFor(viewer::isFinishing);
        controller.resume();
        // On resume the catalog shows the damaged-journal alert, deletes the folder and leaves no
        // damaged-journal key in the preferences.
        Screens.waitFor(() -> dialog(R.string.catalog_journal_damaged) != null);
        assertFalse(folder("j0001").exists());
        assertFalse(prefs.contains(catalog.getString(R.string.key_damaged_journal)));
        catalog.getSupportFragmentManager().popBackStackImmediate();
        // With the files gone the cell shows the free price again.
        Screens.waitFor(() -> "Free".equals(text(cell("j0001"), R.id.journal_price)));
    }

    @Test
    public void offlineShowsTheErrorDialog() {
        startCatalog();
        ConnectivityManager cm = (ConnectivityManager) catalog.getSystemService(Context.CONNECTIVITY_SERVICE);
        // No active network from here on; the catalog was already loaded online.
        shadowOf(cm).setActiveNetworkInfo(null);
        View view = describe("j0001");
        assertEquals("Size: unknown while offline", text(view, R.id.journal_size));
        view.findViewById(R.id.journal_buy_button).performClick();
        // The tap shows the no-connection alert and leaves the button unchanged.
        assertNotNull(dialog(R.string.error_no_connection));
        assertFalse(DownloadManager.getInstance().isActive());
        assertEquals("Download", text(view, R.id.journal_buy_button));
    }

    @Test
    public void bannersLoadAndJournalBannerOpensItsDescription() throws Exception {
        startCatalog();
        // The banner row is found by searching the window's view tree for its type.
        BannerView banner = find(catalog.getWindow().getDecorView(), BannerView.class);
        // A height above 0 shows the banners are laid out and tappable.
        Screens.waitFor(() -> banner.getAdapter() != null && banner.getHeight() > 0);
        assertEquals(3, banner.getAdapter().getCount());
        Screens.save(catalog, "catalog_banners");
        // The first banner belongs to j0003, so tapping it opens that journal's description.
        banner.getChildAt(0).performClick();
        Screens.waitFor(() -> description() != null && description().getView() != null);
        assertEquals(info("j0003").title, text(description().getView(), R.id.journal_title));

        // A banner whose type is missing or unknown does nothing when tapped.
        Field banners = banner.getAdapter().getClass().getDeclaredField("banners");
        banners.setAccessible(true);
        ((List<Banner>) banners.get(banner.getAdapter())).get(0).type = null;
        banner.getChildAt(0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The description still shows j0003, so the tap opened nothing new.
        assertEquals(info("j0003").title, text(description().getView(), R.id.journal_title));
    }

    /** The first view of this type under the given one. */
    private static <T> T find(View view, Class<T> type) {
        // Searches depth first: the loop does not run when the view itself matches, and otherwise
        // returns the first match among its children in order.
        for (int i = 0; !type.isInstance(view) && view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return type.isInstance(view) ? type.cast(view) : null;
    }
}
