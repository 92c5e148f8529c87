/*
 * Drives DemoJournalActivity through open(), which builds the activity and waits until its loading
 * progress view is GONE. The first test checks that the seeded file matches the Russian asset byte
 * for byte and checks the first page's text. It also checks the menu's market intent and the Back
 * prompt, whose negative button finishes the activity. The second test checks that opening again
 * leaves the seeded file untouched. Static state in JournalActivity and AudioPlayer is cleared
 * around each test.
 */
package com.meldaro.kids.journal.demo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.meldaro.kids.journal.R;
import com.meldaro.kids.journal.Screens;
import com.meldaro.kids.journal.sound.players.AudioPlayer;
import com.meldaro.kids.journal.utils.FileUtils;
import com.meldaro.kids.journal.viewer.JournalActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

/**
 * The demo build's screen: it seeds its journal from the assets of its language, shows it, asks
 * "Like it?" on Back and links to the full app. It runs in Russian: Robolectric's
 * AssetManager.list("") names files with their folders ("en/journal.xml", no "en"), so the screen's
 * English check never passes here as it does on a device.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "ru")
public class DemoJournalActivityTest {

    @Before
    public void noJournalFromOtherTests() {
        // projectId is static, so clearing it keeps a value set by an earlier test from reaching
        // this one.
        JournalActivity.projectId = null;
    }

    @After
    public void resetPlayer() {
        AudioPlayer.reset();
    }

    private static DemoJournalActivity open() {
        DemoJournalActivity activity = Robolectric.buildActivity(DemoJournalActivity.class).setup().get();
        // Seeding and loading end after setup returns, so the screen is read only once the
        // progress view is GONE.
        Screens.waitFor(() -> activity.findViewById(R.id.load_journal_progress).getVisibility() == View.GONE);
        return activity;
    }

    private static byte[] read(InputStream in) throws Exception {
        // try-with-resources closes the given stream even when reading fails.
        try (InputStream stream = in) {
            return stream.readAllBytes();
        }
    }

    @Test
    public void showsSeededJournalAsksOnBackAndLinksToFullVersion() throws Exception {
        DemoJournalActivity activity = open();
        // The seeded copy in FILES_PATH must equal the "ru" asset, matching the ru qualifier in
        // @Config.
        assertArrayEquals(read(activity.getAssets().open("ru/journal.xml")),
                read(new FileInputStream(new File(FileUtils.FILES_PATH, "journal.xml"))));
        // The viewer starts on the first page.
        assertEquals(0, ((ViewPager) activity.findViewById(R.id.viewer_pager)).getCurrentItem());
        assertEquals("Привет! Это демо-журнал.",
                ((TextView) activity.findViewById(R.id.bottom_panel_content)).getText().toString());
        Screens.save(activity, "demo_first_page");

        // The menu item opens the full app's market page.
        RoboMenu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        // The market item has id 1 in the menu the activity fills.
        MenuItem item = menu.findItem(1);
        assertEquals("Скачать полную версию", item.getTitle().toString());
        activity.onOptionsItemSelected(item);
        // The intent comes from the shadow's record of started activities, so no market app is
        // needed.
        Intent market = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        assertEquals("market://details?id=com.meldaro.kids.journal", market.getDataString());

        // Back asks first; the close button then finishes.
        activity.onBackPressed();
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Вам понравилось?", shadowOf(prompt).getTitle().toString());
        // Back alone only shows the prompt; the activity is not finishing yet.
        assertFalse(activity.isFinishing());
        prompt.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Idling the main looper runs work posted by the click before the dialog and finish state
        // are checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(prompt.isShowing());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void seedsTheJournalOnlyOnce() throws Exception {
        open().finish();
        File journal = new File(FileUtils.FILES_PATH, "journal.xml");
        // The assertTrue checks that the time change took effect. If the second open rewrote the
        // file, its modified time would move off 1000.
        assertTrue(journal.setLastModified(1000));
        open();
        assertEquals(1000, journal.lastModified());
    }
}
