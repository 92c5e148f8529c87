/*
 * Runs journal downloads one at a time through a single shared instance. download() creates a
 * DownloadFile for each id and stores it in cache; the first one starts, and later ones wait in
 * downloadQueue. An internal listener on each task removes the finished id and starts the next
 * queued one. A failure other than an interrupt passes the message to every cached task's
 * listeners and drops all pending work. Catalog and size tasks run outside cache and queue, and
 * lock guards the state that callbacks and callers share.
 */
package com.meldaro.kids.journal.download;

import android.content.Context;

import com.meldaro.kids.journal.R;
import com.meldaro.kids.journal.analytics.Analytics;
import com.meldaro.kids.journal.analytics.firstlaunch.FirstLaunchFunnel;
import com.meldaro.kids.journal.utils.AppUtils;
import com.meldaro.kids.journal.utils.FileUtils;
import com.meldaro.kids.journal.utils.TextUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DownloadManager {

    private static volatile DownloadManager instance;
    private static final Object lock  = new Object();

    /**
     * Every accepted id, running or waiting, mapped to its task; while an id is present, a second
     * download of it is refused.
     */
    private Map<String, DownloadFile> cache= new HashMap<String, DownloadFile>();
    /**
     * Ids waiting behind currentDownload, in arrival order.
     */
    private List<String> downloadQueue = new ArrayList<String>();

    /**
     * Id whose task is running, or null when idle.
     */
    private String currentDownload = null;

    /**
     * Added to each journal task as its first listener, so it runs before any listener attached
     * later.
     */
    private DownloadFile.IDownloadListener managerListener = new DownloadFile.IDownloadListener() {
        @Override
        public void started() {}

        @Override
        public void finished() {
            synchronized (lock) {
                // The running id leaves cache before the queue is checked.
                cache.remove(currentDownload);
                if(downloadQueue.isEmpty()) {
                    cache.clear();
                    currentDownload = null;
                } else {
                    // The next id in arrival order becomes current; its task was already created
                    // in download().
                    currentDownload = downloadQueue.remove(0);
                    startDownload();
                }
            }
        }

        @Override
        public void updateProgress(String text) {}

        @Override
        public void updateSize(long size) {}

        @Override
        public void error(String message) {
            synchronized (lock) {
                // An interrupted task has its partial journal deleted, and the manager moves on to
                // the next queued id as if the task had finished.
                if ("interrupted".equals(message)) {
                    FileUtils.deleteJournal(currentDownload);
                    finished();
                    return;
                }

                // Every cached task, running or waiting, passes the message to its other
                // listeners, so waiting journals fail as well.
                for (DownloadFile downloadFile : cache.values()) {
                    downloadFile.error(message, managerListener);
                }
                cache.clear();
                downloadQueue.clear();
                currentDownload = null;
            }
        }
    };

    private DownloadManager() {
    }

    /**
     * Double-checked locking; the volatile field makes the new instance visible to other threads.
     */
    public static DownloadManager getInstance() {
        if (instance == null) {
            synchronized (lock) {
                if (instance == null) {
                    instance = new DownloadManager();
                }
            }
        }
        return instance;
    }

    /**
     * Returns false when offline (after showing a dialog) or when the id is already running or
     * queued; otherwise returns true once the id is started or queued.
     */
    public synchronized boolean download(Context context, String id) {
        if(!AppUtils.isOnlineWithDialog(context)) {
            return false;
        }
        if(cache.containsKey(id)) {
            return false;
        }
        AppUtils.trackEvent(context, Analytics.EVENT_APPLICATION, Analytics.CATEGORY_DOWNLOAD_TOTAL, id);
        // new task for new active download
        DownloadFile file = new DownloadFile(id, false);
        file.addListener(managerListener); // clean cache and remove current download from queue after complete or cancel
        cache.put(id, file);
        synchronized (lock) {
            // A cache size of one means nothing else is running, so this id starts now; otherwise
            // it waits.
            if (cache.size() == 1) {
                currentDownload = id;
                startDownload();
            } else {
                downloadQueue.add(id);
            }
        }
        return true;
    }

    private void startDownload() {
        synchronized (lock) {
            if(currentDownload != null) {
                // Every journal fetches the same three resources, in this order.
                AppUtils.executeTask(cache.get(currentDownload),
                        DownloadFile.DownloadableResource.DESCRIPTION,
                        DownloadFile.DownloadableResource.IMAGES,
                        DownloadFile.DownloadableResource.SOUNDS);
            }
        }
    }

    public void setListenerForId(DownloadFile.IDownloadListener listener, String id) {
        // Does nothing when the id is not cached, for example after its download has finished.
        DownloadFile file = cache.get(id);
        if(file != null) {
            file.addListener(listener);
        }
    }

    public boolean isDownloading(String resourceId) {
        if(TextUtils.isEmpty(resourceId)) {
            return false;
        }
        return cache.containsKey(resourceId);
    }

    public void downloadCatalog(Context context, DownloadFile.IDownloadListener listener) {
        if(!AppUtils.isOnlineWithDialog(context)) {
            // When offline, the failure is reported through the listener's error callback.
            listener.error(context.getString(R.string.error_no_connection));
            return;
        }
        // A null folder builds the URL from the base link alone. This task is not added to cache,
        // and its end leaves the journal queue alone.
        DownloadFile task = new DownloadFile(null, false); // null means catalog
        task.addListener(listener); // external listener

        FirstLaunchFunnel.getInstance().catalogDownloadStart();
        AppUtils.executeTask(task, FileUtils.getCatalogResource(context));
    }

    public CharSequence getProgress(String id) {
        // The id must be cached, so call isDownloading first.
        return cache.get(id).getProgress();
    }

    public void getSize(String id, boolean local, DownloadFile.IDownloadAdapter callback) {
        // do not use downloadmanager cache for this task
        if(local) {
            File file = new File(FileUtils.getSdCardPath(null, null), id);
            AppUtils.executeTask(new LocalCatalogSize(file, callback));
        }else {
            DownloadFile file = new DownloadFile(id, true);
            file.addListener(callback);
            AppUtils.executeTask(file,
                    DownloadFile.DownloadableResource.DESCRIPTION,
                    DownloadFile.DownloadableResource.IMAGES,
                    DownloadFile.DownloadableResource.SOUNDS);
        }
    }

    /**
     * True while any journal is running or queued.
     */
    public boolean isActive() {
        return !cache.isEmpty();
    }

    /**
     * Listeners are removed before interrupting, so the resulting "interrupted" error reaches no
     * one. Waiting ids are dropped with their tasks.
     */
    public void stopAll() {
        synchronized (lock) {
            for (DownloadFile downloadFile : cache.values()) {
                downloadFile.removeAllListeners();
                downloadFile.interrupt();
            }
            cache.clear();
            downloadQueue.clear();
            currentDownload = null;
        }
    }

    public void removeListener(DownloadFile.IDownloadListener downloadListener) {
        for (DownloadFile downloadFile : cache.values()) {
            downloadFile.removeListener(downloadListener);
        }
    }

    public void interrupt(String id) {
        // The task reports "interrupted" on its next chunk, and the manager listener then deletes
        // the partial journal and starts the next id.
        if (TextUtils.isNotEmpty(id) && cache.containsKey(id)) {
            cache.get(id).interrupt();
        }
    }
}
