/*
 * Tests how InfoToHolderLoader fills a journal's views from a JournalInfo. Each state case binds
 * the same info twice through shown(): once into a catalog cell and once into a description
 * layout. It then compares one "price | button | demo" string. A second test parks a download so
 * the description binds to its progress, then waits for the loader's static uiListenersCache to
 * empty after garbage collection. A third test calls the private byteCountSI by reflection.
 */
package com.meldaro.kids.journal.catalog.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.meldaro.kids.journal.R;
import com.meldaro.kids.journal.download.DownloadManager;
import com.meldaro.kids.journal.entity.JournalInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The labels and buttons InfoToHolderLoader gives a journal in each state, in a catalog cell and in
 * the description; and the size format.
 */
@RunWith(RobolectricTestRunner.class)
public class InfoToHolderLoaderTest {
    /**
     * One built activity per test instance supplies the layout inflater and the context passed to
     * every loader.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    /**
     * Every case uses the id "state_test", which is also the id the download test queues, so the
     * description sees that journal as downloading. adSupport is boxed, so cases can pass null
     * instead of true or false.
     */
    private static JournalInfo info(String price, String demo, Boolean adSupport, boolean pack) {
        JournalInfo info = new JournalInfo();
        info.id = "state_test";
        info.price = price;
        info.demo = demo;
        info.adSupport = adSupport;
        info.isPackOrSubscription = pack;
        return info;
    }

    /** "price | button | demo button" as the cell and the description show them. */
    private String shown(JournalInfo info) {
        // The cell is bound with false and no setShowDescription, while the description gets true
        // plus setShowDescription(true). Each layout must hide the other's control, and that is
        // asserted before any text is read.
        View cell = activity.getLayoutInflater().inflate(R.layout.grid_view_item, null);
        new InfoToHolderLoader(activity, info, new InfoViewHolder(cell), false).load();
        View description = activity.getLayoutInflater().inflate(R.layout.description_fragment, null);
        new InfoToHolderLoader(activity, info, new InfoViewHolder(description), true).setShowDescription(true).load();
        assertEquals(View.GONE, cell.findViewById(R.id.journal_buy_button).getVisibility());
        assertEquals(View.GONE, description.findViewById(R.id.journal_price).getVisibility());
        return text(cell, R.id.journal_price) + " | " + text(description, R.id.journal_buy_button) + " | "
                + text(description, R.id.journal_demo_button);
    }

    private static String text(View parent, int id) {
        TextView view = parent.findViewById(id);
        // Any view that is not VISIBLE reads as "-", so "Free | Download | -" means the demo
        // button was hidden.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : "-";
    }

    @Test
    public void labelsAndButtonsFollowTheJournalState() {
        assertEquals("Free | Download | -", shown(info("0", null, null, false)));
        // A demo id with no adSupport gives a "Demo" button; the next case sets adSupport to true
        // and the same button reads "Online".
        assertEquals("0.99 | 0.99 | Demo", shown(info("0.99", "demo_id", null, false)));
        assertEquals("0.99 | 0.99 | Online", shown(info("0.99", "demo_id", true, false)));

        JournalInfo bought = info("0.99", "demo_id", true, false);
        bought.purchased = true;
        // Once purchased, the demo button is hidden and the buy button offers "Download";
        // subscribed on top changes only the price label.
        assertEquals("Bought | Download | -", shown(bought));
        bought.subscribed = true;
        assertEquals("Subscribed | Download | -", shown(bought));

        JournalInfo installed = info("0.99", "demo_id", null, false);
        installed.purchased = true;
        installed.installed = true;
        // Installed turns the button into "Open", and hasUpdate then turns it into "Update" with
        // the label "Update ready".
        assertEquals("Installed | Open | -", shown(installed));
        installed.hasUpdate = true;
        assertEquals("Update ready | Update | -", shown(installed));

        JournalInfo pack = info("1.49", null, null, true);
        pack.purchased = true;
        // A purchased pack that is not marked installed still shows "Open" rather than "Download".
        assertEquals("Bought | Open | -", shown(pack));
    }

    @Test
    public void rowsLeftDuringADownloadAreNotKept() throws Exception {
        // The download waits here, so the description binds its progress to the button.
        List<Runnable> held = new ArrayList<>();
        // While overridden, each AsyncTask's runnable is only added to the list and never run, so
        // the download stays pending. Resetting to null right after lets later tasks, such as the
        // size query, run.
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        DownloadManager.getInstance().download(activity, "state_test");
        ShadowPausedAsyncTask.overrideExecutor(null);
        String shown = shown(info("0", null, null, false));
        DownloadManager.getInstance().stopAll();
        // The buy button shows the download progress while the cell's price stays "Free".
        assertEquals("Free | Downloading… | -", shown);

        Field field = InfoToHolderLoader.class.getDeclaredField("uiListenersCache");
        field.setAccessible(true);
        // get(null) works because uiListenersCache is a static field.
        Map<?, ?> cache = (Map<?, ?>) field.get(null);
        // The size query of the bound row answers first; then nothing else holds the row.
        for (int i = 0; i < 50 && !cache.isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            System.gc();
            Thread.sleep(20);
        }
        assertTrue(cache.isEmpty());
    }

    @Test
    public void sizesAreFormattedInSteps() throws Exception {
        Method byteCountSI = InfoToHolderLoader.class.getDeclaredMethod("byteCountSI", long.class);
        byteCountSI.setAccessible(true);
        // 1023 is below 1024 and stays in bytes. The steps are powers of 1024 with one decimal:
        // 1500/1024 = 1.46 gives "1.5 kB", and 999949/1024 = 976.51 gives "976.5 kB".
        assertEquals("1023 B", byteCountSI.invoke(null, 1023L));
        assertEquals("1.5 kB", byteCountSI.invoke(null, 1500L));
        assertEquals("976.5 kB", byteCountSI.invoke(null, 999949L));
        // 5000000/1048576 = 4.77 gives "4.8 MB", and 2000000000/1073741824 = 1.86 gives "1.9 GB".
        assertEquals("4.8 MB", byteCountSI.invoke(null, 5000000L));
        assertEquals("1.9 GB", byteCountSI.invoke(null, 2000000000L));
    }
}
