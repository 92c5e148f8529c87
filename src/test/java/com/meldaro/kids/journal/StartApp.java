package com.meldaro.kids.journal;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.meldaro.kids.journal.catalog.StructuredCatalogActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start in its host, Robolectric (not a test: README runs it on its own). It starts the
 * server stand-in, then the real JournalApplication and SplashActivity; a tap on the splash opens
 * the catalog. Each screen's texts are printed and its picture saved under target/screens.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        StubServer.start();
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        show(splash, "splash");

        splash.findViewById(R.id.splash).performClick();
        Screens.waitFor(splash::isFinishing);
        Intent next = shadowOf(splash).getNextStartedActivity();
        StructuredCatalogActivity catalog = Robolectric
                .buildActivity(StructuredCatalogActivity.class, next).setup().get();
        Screens.waitFor(() -> catalog.getScheme() != null
                || catalog.getSupportFragmentManager().findFragmentByTag("catalog_error") != null);
        show(catalog, "catalog");
        StubServer.stop();
    }

    private static void show(Activity activity, String name) throws Exception {
        System.out.println("== " + activity.getClass().getSimpleName() + ": "
                + Screens.texts(activity.getWindow().getDecorView()) + " -> " + Screens.save(activity, name));
    }
}
