/*
 * Tests DownloadManager's queue and DownloadFile's callbacks against StubServer, which serves
 * journal files from stubs/server/data/<id>. setUp starts the stub and clears the manager's static
 * instance by reflection. tearDown drops any executor override and stops the stub. A Recorder
 * listener turns callbacks into strings so tests can assert their order, and serverSize sums the
 * served files for comparing totals. Tests wait on manager or recorder state through
 * Screens.waitFor.
 */
package com.meldaro.kids.journal.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.meldaro.kids.journal.Screens;
import com.meldaro.kids.journal.StubServer;
import com.meldaro.kids.journal.utils.AppUtils;
import com.meldaro.kids.journal.utils.FileUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * DownloadManager runs one journal at a time from its queue; DownloadFile reports progress over
 * the whole batch, sizes, and errors. Against the server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadRulesTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private DownloadManager manager;

    @Before
    public void setUp() throws Exception {
        StubServer.start();
        Field instance = DownloadManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        // Clears the static singleton before getInstance, so each test starts from a new manager
        // rather than one holding an earlier test's queue.
        instance.set(null, null);
        manager = DownloadManager.getInstance();
    }

    @After
    public void tearDown() {
        // A held executor would park every later task. Resetting here also covers a test that
        // fails before its own reset.
        ShadowPausedAsyncTask.overrideExecutor(null);
        StubServer.stop();
    }

    /** Writes each call as "name" or "name:value". */
    private static class Recorder extends DownloadFile.IDownloadAdapter {
        /**
         * Kept in arrival order; tests read them by index.
         */
        final List<String> calls = new ArrayList<>();
        /**
         * A no-op by default; a test swaps it to inspect state at the moment started fires.
         */
        Runnable onStarted = () -> { };

        @Override
        public void started() {
            calls.add("started");
            onStarted.run();
        }

        @Override
        public void finished() {
            calls.add("finished");
        }

        @Override
        public void updateProgress(String text) {
            calls.add("progress:" + text);
        }

        @Override
        public void updateSize(long size) {
            calls.add("size:" + size);
        }

        @Override
        public void error(String message) {
            // Only "error" is recorded, without the message, so whole call lists can be compared.
            calls.add("error");
        }
    }

    /** The bytes of the three files the app fetches for this journal. */
    private static long serverSize(String id) {
        long size = 0;
        // Sums journal.xml, the IMAGES resource file and sounds.zip. File.length gives 0 for a
        // missing file, so an absent file adds nothing.
        for (String name : new String[]{"journal.xml", DownloadFile.DownloadableResource.IMAGES.fileName, "sounds.zip"}) {
            size += new File("stubs/server/data/" + id, name).length();
        }
        return size;
    }

    @Test
    public void queueRunsOneJournalAtATime() {
        Recorder first = new Recorder();
        Recorder second = new Recorder();
        // download returns false for an id already queued, and true for a new one.
        assertTrue(manager.download(context, "j0002"));
        assertFalse(manager.download(context, "j0002"));
        assertTrue(manager.download(context, "j0003"));
        manager.setListenerForId(first, "j0002");
        manager.setListenerForId(second, "j0003");
        // j0003 is still waiting behind j0002, so its progress reports "starting_download".
        assertEquals("starting_download", manager.getProgress("j0003").toString());
        boolean[] firstDoneWhenSecondStarted = new boolean[1];
        // When j0003 starts, this records whether j0002's sdata.dat already exists, which shows
        // that the first journal finished first. A one-element array lets the lambda set the flag.
        second.onStarted = () -> firstDoneWhenSecondStarted[0] = new File(FileUtils.getSdCardPath("sdata.dat", "j0002")).isFile();

        Screens.waitFor(() -> !manager.isActive());
        assertTrue(first.calls.contains("finished"));
        assertEquals("started", second.calls.get(0));
        assertTrue(firstDoneWhenSecondStarted[0]);
        assertTrue(second.calls.contains("finished"));
        // The finished folder holds exactly the bytes the server serves for j0003.
        assertEquals(serverSize("j0003"), FileUtils.getFolderSize(new File(FileUtils.getSdCardPath(null, "j0003"))));
    }

    @Test
    public void anErrorDropsTheWholeQueue() {
        // With the server down the first journal fails.
        StubServer.stop();
        Recorder first = new Recorder();
        Recorder second = new Recorder();
        manager.download(context, "j0002");
        manager.download(context, "j0003");
        manager.setListenerForId(first, "j0002");
        manager.setListenerForId(second, "j0003");
        Screens.waitFor(() -> !manager.isActive());
        assertTrue(first.calls.contains("error"));
        assertFalse(first.calls.contains("finished"));
        // The waiting journal never starts: its only call is "error", with no "started".
        assertEquals(List.of("error"), second.calls);
    }

    @Test
    public void catalogDownloadAndStopAllLeaveTheQueueConsistent() throws Exception {
        // Journal tasks wait here, so they are still running when the catalog ends.
        List<Runnable> held = new ArrayList<>();
        // Only j0002's task reaches the executor and is parked, because j0003 waits in the queue.
        // That is why held holds one runnable later.
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        manager.download(context, "j0002");
        manager.download(context, "j0003");
        ShadowPausedAsyncTask.overrideExecutor(null);
        Recorder catalog = new Recorder();
        // The catalog runs normally once the override is reset, while both journals stay queued.
        manager.downloadCatalog(context, catalog);
        Screens.waitFor(() -> catalog.calls.contains("finished"));
        StubServer.stop();
        Recorder failed = new Recorder();
        manager.downloadCatalog(context, failed);
        Screens.waitFor(() -> failed.calls.contains("error"));
        // Neither the finished catalog nor the failed one changed the journal queue.
        assertTrue(manager.isDownloading("j0002") && manager.isDownloading("j0003"));
        assertEquals(1, held.size());

        // Stopped with one waiting, a later download runs alone and ends the queue.
        manager.stopAll();
        // stopAll ran with j0002 parked and j0003 waiting. j0001 then runs alone, and the manager
        // becomes inactive, so neither stopped journal is left active.
        StubServer.start();
        Recorder later = new Recorder();
        manager.download(context, "j0001");
        manager.setListenerForId(later, "j0001");
        Screens.waitFor(() -> !manager.isActive());
        assertTrue(later.calls.contains("finished"));
    }

    @Test
    public void progressCoversTheWholeBatchAndSizeOnlyWritesNothing() {
        Recorder recorder = new Recorder();
        // false asks for a real download; the later true asks only for sizes.
        DownloadFile download = new DownloadFile("j0001", false);
        download.addListener(recorder);
        AppUtils.executeTask(download, DownloadFile.DownloadableResource.DESCRIPTION,
                DownloadFile.DownloadableResource.IMAGES, DownloadFile.DownloadableResource.SOUNDS);
        Screens.waitFor(() -> recorder.calls.contains("finished"));
        // Index 0 is "started", so the first progress report is "starting_download".
        assertEquals("progress:starting_download", recorder.calls.get(1));
        // The entry before "finished" is 100%, reached across all three files together.
        assertEquals("progress:100%", recorder.calls.get(recorder.calls.size() - 2));
        assertEquals("completed", download.getProgress().toString());
        // totalLength adds up the whole batch, not just one file.
        assertEquals(serverSize("j0001"), download.totalLength);

        // Asking the size of a downloaded journal leaves its files as they are.
        Recorder sizer = new Recorder();
        DownloadFile size = new DownloadFile("j0001", true);
        size.addListener(sizer);
        AppUtils.executeTask(size, DownloadFile.DownloadableResource.DESCRIPTION,
                DownloadFile.DownloadableResource.IMAGES, DownloadFile.DownloadableResource.SOUNDS);
        // The size-only task reports the full server total for the three files.
        Screens.waitFor(() -> sizer.calls.contains("size:" + serverSize("j0001")));
        // The folder still holds the same number of bytes after the size query.
        assertEquals(serverSize("j0001"), FileUtils.getFolderSize(new File(FileUtils.getSdCardPath(null, "j0001"))));

        // A server that sends no length: the download completes without a percentage.
        StubServer.noLength = true;
        Recorder unsized = new Recorder();
        DownloadFile noLength = new DownloadFile("j0006", false);
        noLength.addListener(unsized);
        AppUtils.executeTask(noLength, DownloadFile.DownloadableResource.DESCRIPTION,
                DownloadFile.DownloadableResource.IMAGES, DownloadFile.DownloadableResource.SOUNDS);
        // Waiting on error as well keeps a failed run from hanging; the size check below then
        // tells the two outcomes apart.
        Screens.waitFor(() -> unsized.calls.contains("finished") || unsized.calls.contains("error"));
        // Without a length, no progress text ends in a percent sign.
        assertTrue(unsized.calls.stream().noneMatch(call -> call.endsWith("%")));
        assertEquals(serverSize("j0006"), FileUtils.getFolderSize(new File(FileUtils.getSdCardPath(null, "j0006"))));
    }
}
