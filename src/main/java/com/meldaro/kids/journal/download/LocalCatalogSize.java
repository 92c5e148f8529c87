/*
 * Measures the total size of a local folder on a background thread and passes the byte count to
 * the callback's updateSize on the main thread; DownloadManager.getSize uses it for local ids.
 */
package com.meldaro.kids.journal.download;

import android.os.AsyncTask;

import com.meldaro.kids.journal.utils.FileUtils;

import java.io.File;

public class LocalCatalogSize extends AsyncTask<Object, Object, Long> {

    private File file;
    private DownloadFile.IDownloadAdapter callback;

    LocalCatalogSize(File file, DownloadFile.IDownloadAdapter callback) {
        this.file = file;
        this.callback = callback;
    }

    @Override
    protected Long doInBackground(Object... params) {
        return FileUtils.getFolderSize(file);
    }

    @Override
    protected void onPostExecute(Long aLong) {
        super.onPostExecute(aLong);
        callback.updateSize(aLong);
    }
}
