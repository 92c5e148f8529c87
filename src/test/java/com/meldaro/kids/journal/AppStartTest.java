/*
 * Drives the splash and the catalog screens under Robolectric, advancing the main looper's clock
 * by hand so the splash's timed hand-off can be checked on both sides of its delay. The first test
 * leaves one splash by a tap, one by waiting and one started with the push extra, and checks that
 * each started exactly one catalog intent. It then opens the catalog from the tapped splash's
 * intent and reads the pager's categories and the window's texts. The second test reads the launch
 * counter and first-launch keys in the default shared preferences after a start, a recreate and a
 * second start.
 */
package com.meldaro.kids.journal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;

import androidx.viewpager.widget.ViewPager;

import com.meldaro.kids.journal.analytics.Analytics;
import com.meldaro.kids.journal.catalog.StructuredCatalogActivity;
import com.meldaro.kids.journal.catalog.catalog.CatalogPagerAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.Arrays;

/**
 * Jobs 1 and 16: the splash opens the catalog once whichever way it is left, the first launch
 * shows the built-in catalog, and each start of the app is counted.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void splashTapTimeoutAndPushEachOpenTheCatalogOnce() {
        // The tap is followed by 6 s of looper time, so any timer the splash set has also come
        // due; catalogStartedOnce then shows the tap and the timer together started only one
        // catalog.
        Activity tapped = Robolectric.buildActivity(SplashActivity.class).setup().get();
        tapped.findViewById(R.id.splash).performClick();
        idle(6000);
        assertTrue(tapped.isFinishing());
        Intent next = catalogStartedOnce(tapped);

        Activity waited = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Nothing has started at 4.9 s, but after 200 ms more (5.1 s in all) the catalog has,
        // which places the splash's own delay inside that window.
        idle(4900);
        assertEquals(null, shadowOf(waited).getNextStartedActivity());
        idle(200);
        catalogStartedOnce(waited);

        // The extra's key is read from the same string resource the app uses, so a renamed key
        // keeps both sides in step.
        Intent push = new Intent(RuntimeEnvironment.getApplication(), SplashActivity.class)
                .putExtra(RuntimeEnvironment.getApplication().getString(R.string.key_push_clicked), true);
        Activity pushed = Robolectric.buildActivity(SplashActivity.class, push).setup().get();
        idle(6000);
        catalogStartedOnce(pushed);

        // The first launch copies the built-in catalog of the language and shows its categories.
        StructuredCatalogActivity catalog = Robolectric.buildActivity(StructuredCatalogActivity.class, next)
                .setup().get();
        // The scheme is loaded in the background; waitFor keeps idling the looper until the
        // activity exposes it.
        Screens.waitFor(() -> catalog.getScheme() != null);
        CatalogPagerAdapter pages = (CatalogPagerAdapter) ((ViewPager) catalog.findViewById(R.id.catalog_pager))
                .getAdapter();
        // Three categories are expected, checked by the titles at both ends.
        assertEquals(3, pages.getCount());
        assertEquals("Journals", pages.getCategory(0).title);
        assertEquals("Tales", pages.getCategory(2).title);
        assertTrue(Screens.texts(catalog.getWindow().getDecorView()).containsAll(
                Arrays.asList("Games", "Sea pack", "Spring", "Free", "0.99")));
    }

    @Test
    public void launchesAreCountedFirstLaunchDateAndFunnelStepsKeptOnce() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        String launches = RuntimeEnvironment.getApplication().getString(R.string.key_number_of_launches);
        String firstDate = RuntimeEnvironment.getApplication().getString(R.string.key_first_launch_date);
        String funnel = "first_launch_funnel_";

        // start() returns only after the scheme is loaded, so the counter and keys written during
        // the start are in place when read.
        ActivityController<StructuredCatalogActivity> first = start();
        assertEquals(1, prefs.getLong(launches, 0));
        assertNotNull(prefs.getString(firstDate, null));
        assertTrue(prefs.getBoolean(funnel + Analytics.ACTION_FIRST_LAUNCH_CATALOG_INITILIZE_SUCCESS, false));
        assertFalse(prefs.contains(funnel + Analytics.ACTION_FIRST_LAUNCH_CATALOG_INITILIZE_FAILED));

        // A recreated screen is no new start; a second start counts but keeps the first date.
        prefs.edit().putString(firstDate, "marker").commit();
        // A recreate runs the lifecycle again on the same controller; the counter must stay at 1.
        first.recreate();
        assertEquals(1, prefs.getLong(launches, 0));
        // A new controller is a new start and must raise the counter to 2 while leaving the
        // first-launch date as written.
        start();
        assertEquals(2, prefs.getLong(launches, 0));
        assertEquals("marker", prefs.getString(firstDate, null));
    }

    /**
     * Returns the controller rather than the activity so a caller can recreate it.
     */
    private static ActivityController<StructuredCatalogActivity> start() {
        ActivityController<StructuredCatalogActivity> controller = Robolectric
                .buildActivity(StructuredCatalogActivity.class).setup();
        Screens.waitFor(() -> controller.get().getScheme() != null);
        return controller;
    }

    /**
     * idleFor moves the paused looper's clock forward and runs every task that comes due within
     * that time, but no later one.
     */
    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * getNextStartedActivity removes the intent it returns, so the second call must give null; one
     * call per splash thus proves exactly one start.
     */
    private static Intent catalogStartedOnce(Activity splash) {
        Intent intent = shadowOf(splash).getNextStartedActivity();
        assertEquals(StructuredCatalogActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(null, shadowOf(splash).getNextStartedActivity());
        return intent;
    }
}
