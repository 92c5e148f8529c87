/*
 * Fetches a list of remote resources on a background thread into a local folder named after the
 * remote folder, and reports to registered listeners on the main thread. doInBackground first
 * measures every resource by opening a connection and summing content lengths. Unless the task
 * only measures size, it then streams each resource to disk in order and stops at the first error
 * string. Progress is a shared text field that update() publishes and onProgressUpdate forwards to
 * listeners, while onPostExecute reports finished or error depending on whether the result is
 * empty. interrupt() sets a volatile flag that the copy loop reads between buffer reads.
 */
package com.meldaro.kids.journal.download;

import android.os.AsyncTask;

import com.meldaro.kids.journal.JournalApplication;
import com.meldaro.kids.journal.config.Config;
import com.meldaro.kids.journal.utils.EntityUtils;
import com.meldaro.kids.journal.utils.FileUtils;
import com.meldaro.kids.journal.utils.L;
import com.meldaro.kids.journal.utils.TextUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

/*
    This asynchronous task downloads resources from the network into the local project folder.
 */

public class DownloadFile extends AsyncTask<DownloadFile.DownloadableResource, String, String> {

    /**
     * Fixed progress labels; STARTIND_DOWNLOAD is the initial value of progress.
     */
    public static final String UNPACKING = "unpacking", STARTIND_DOWNLOAD = "starting_download";
    /**
     * Written by interrupt() from another thread and read in the download loop, hence volatile.
     */
    private volatile boolean interrupt = false;
    /**
     * Notified in insertion order on every callback; addListener never adds null.
     */
    private final List<IDownloadListener> listeners = new ArrayList<>();
    /**
     * When true, the task only sums content lengths and reports them through updateSize; nothing
     * is cleared or written.
     */
    private final boolean isSizeOnly;

    /**
     * Sum of the content lengths reported for all resources, read by onPostExecute for size-only
     * tasks.
     */
    public long totalLength = 0;
    /**
     * Bytes written so far across all resources of this task; it is not reset between files.
     */
    private long currentLength = 0;
    /**
     * Label published to listeners: STARTIND_DOWNLOAD first, then a percentage, then "completed".
     */
    private String progress = STARTIND_DOWNLOAD;
    /**
     * Subfolder used both in resource URLs and for the local target folder; may be null.
     */
    private final String remoteFolder;

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        for (IDownloadListener listener : listeners) {
            listener.started();
        }
    }

    @Override
    protected void onProgressUpdate(String... values) {
        super.onProgressUpdate(values);
        for (IDownloadListener listener : listeners) {
            // Only the first value is forwarded, which is enough because update() publishes
            // exactly one string.
            listener.updateProgress(values[0]);
        }
    }

    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);

        // A null or empty result means success; any other string is the error returned by
        // doInBackground.
        if(TextUtils.isEmpty(result)) {
            for (IDownloadListener listener : listeners) {
                listener.finished();
            }
        } else {
            for (IDownloadListener listener : listeners) {
                listener.error(result);
            }
        }

        // Size is reported after finished, so size-only listeners receive both calls, with
        // finished first.
        if(isSizeOnly) {
            for (IDownloadListener listener : listeners) {
                listener.updateSize(totalLength);
            }
        }
    }

    public DownloadFile(String remoteFolder, boolean isSizeOnly) {
        this.remoteFolder = remoteFolder;
        this.isSizeOnly = isSizeOnly;
    }

    @Override
    protected String doInBackground(DownloadableResource... files) {
        // The local project folder is cleared before anything is fetched; size-only mode keeps it.
        if(!isSizeOnly) {
            FileUtils.clearProjectFolder(remoteFolder);
        }

        // Every resource is measured before any bytes are written, so percentages are relative to
        // the full total.
        for(DownloadableResource file : files) {
            addFileLength(file);
        }

        if(isSizeOnly) {
            return null;
        }

        for(DownloadableResource file : files) {
            // Republishes the last label before each resource starts, so listeners hear from the
            // task before bytes arrive.
            update();
            String error = downloadFile(file);
            // Stops at the first failing resource; later resources are not fetched.
            if(!TextUtils.isEmpty(error)) {
                return error;
            }
        }
        // Reached only when no resource returned an error.
        progress = "completed";
        return null;
    }

    /**
     * Opens a connection only to read its content length; failures are printed and skipped, which
     * leaves that resource out of the total.
     */
    private void addFileLength(DownloadableResource file) {
        try {
            URL url = new URL(file.getResourceUrl(remoteFolder));
            URLConnection conection = url.openConnection();
            conection.connect();
            totalLength += conection.getContentLength();
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns null on success or when the resource is not found, "interrupted" when stopped, and
     * the exception message otherwise.
     */
    private String downloadFile(DownloadableResource localFile) {
        InputStream input = null;
        FileOutputStream output = null;
        try {
            String urlRespurce = localFile.getResourceUrl(remoteFolder);
            L.e("Downloading: " + urlRespurce);
            URL url = new URL(urlRespurce);
            URLConnection conexion = url.openConnection();
            conexion.connect();
            input = new BufferedInputStream(url.openStream());

            File folder = new File(getLocalFilePath());
            // Creates any missing parent folders and does nothing when the folder already exists.
            folder.mkdirs();
            output = new FileOutputStream(new File(folder, getFileName(localFile)));

            byte data[] = new byte[1024];
            int count;
            while ((count = input.read(data)) != -1) {
                // Checked once per 1024-byte chunk; the partial file stays on disk and is closed
                // in finally.
                if(interrupt) {
                    return "interrupted";
                }
                currentLength += count;
                // Progress is cumulative across all resources. With totalLength 2000 and 500 bytes
                // read so far, the label is "25%". Without a known length the label stays.
                if(totalLength > 0) {
                    progress = String.valueOf(currentLength * 100 / totalLength) + "%";
                }
                // Publishes once per chunk read.
                update();
                output.write(data, 0, count);
            }
            output.flush();
            return null;
        } catch (FileNotFoundException e) {
            // A missing remote file counts as success, so the remaining resources still download.
            return null;
        } catch (Exception e) {
            e.printStackTrace();
            return e.getMessage();
        } finally {
            // Both streams are closed whichever branch returned, including the interrupt return.
            FileUtils.close(output);
            FileUtils.close(input);
        }
    }

    private String getFileName(DownloadableResource localFile) {
        // IMAGES and SOUNDS are saved under fixed local names instead of their remote archive
        // names; other resources keep their remote name.
        if(localFile == DownloadableResource.IMAGES) {
            return Config.FileNames.IMAGES_DAT;
        }
        if(localFile == DownloadableResource.SOUNDS) {
            return Config.FileNames.SOUNDS_DAT;
        }
        return localFile.fileName;
    }

    private String getLocalFilePath() {
        return FileUtils.getSdCardPath(null, remoteFolder);
    }

    private void update() {
        publishProgress(progress);
    }

    public CharSequence getProgress() {
        return progress;
    }

    public void addListener(IDownloadListener listener) {
        if (listener != null) {
            listeners.add(listener);
        }
    }

    public void removeAllListeners() {
        listeners.clear();
    }

    /**
     * Sends an error from outside to every listener except one; except must not be null because
     * equals is called on it.
     */
    public void error(String message, IDownloadListener except) {
        for (IDownloadListener listener : listeners) {
            if(!except.equals(listener)) {
                listener.error(message);
            }
        }
    }

    public void removeListener(IDownloadListener listener) {
        listeners.remove(listener);
    }

    /**
     * Takes effect at the next chunk read in downloadFile; measuring lengths and clearing the
     * folder are not stopped by it.
     */
    public void interrupt() {
        interrupt = true;
    }

    public enum DownloadableResource {
        DESCRIPTION(Config.FileNames.JOURNAL_FILE, "description"),
        /**
         * The images archive name depends on the device and is computed once, when the enum is
         * first loaded.
         */
        IMAGES(EntityUtils.getImagesZipNameForDevice(JournalApplication.DEVICE), "projects"),
        SOUNDS(Config.FileNames.SOUNDS_ARCHIVE, "sounds"),
        CATALOG(Config.FileNames.CATALOG_DAT, "catalog"),
        CATALOG_EN(Config.FileNames.CATALOG_EN_DAT, "catalog"),
        CATALOG_TH(Config.FileNames.CATALOG_TH_DAT, "catalog");

        public String fileName;
        public String description;

        DownloadableResource(String fileName, String description) {
            this.fileName = fileName;
            this.description = description;
        }

        public String getResourceUrl(String remoteFolder) {
            // With remoteFolder "abc" and fileName F, the URL is the base link + "abc/" + F; a
            // null or empty folder gives the base link + F.
            return Config.Links.getLink() + (TextUtils.isEmpty(remoteFolder) ? "" : remoteFolder + "/")+fileName;
        }
    }

    public interface IDownloadListener {
        void started();
        void finished();
        void updateProgress(String text);
        void updateSize(long size);
        void error(String message);
    }

    /**
     * Empty implementations, so callers override only the callbacks they need; getSize and
     * LocalCatalogSize take this type.
     */
    public static class IDownloadAdapter implements IDownloadListener {

        @Override
        public void started() {}

        @Override
        public void finished() {}

        @Override
        public void updateProgress(String text) {}

        @Override
        public void updateSize(long size) {}

        @Override
        public void error(String message) {}
    }
}
