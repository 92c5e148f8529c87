/*
 * Parses a journal's XML file from the SD card path built from the project id on a background
 * thread. It then hands the result to the activity on the main thread and runs the callback. A
 * parse failure leaves the journal null, which the activity treats as a damaged journal.
 */
package com.meldaro.kids.journal.viewer;

import android.os.AsyncTask;

import com.meldaro.kids.journal.config.Config;
import com.meldaro.kids.journal.entity.Journal;
import com.meldaro.kids.journal.utils.FileUtils;
import com.meldaro.kids.journal.xml.SerializationException;
import com.meldaro.kids.journal.xml.XmlSerializer;

public class LoadJournalXml extends AsyncTask<Void, Void, Boolean> {

    private Journal journal;
    private JournalActivity activity;
    private String projectId;
    private Runnable action;

    public LoadJournalXml(JournalActivity activity, String projectId, Runnable action) {
        this.activity = activity;
        this.projectId = projectId;
        this.action = action;
    }

    /**
     * Stores only the id; the parsed journal is read through getJournal.
     */
    public LoadJournalXml(String projectId) {
        this.projectId = projectId;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected void onPostExecute(Boolean result) {
        super.onPostExecute(result);
        // The activity judges success by whether the journal it receives is null.
        activity.setJournal(journal);
        action.run();
    }

    protected Journal getJournal() {
        return journal;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        try {
            XmlSerializer serializer = new XmlSerializer();
            journal = serializer.getJournalFromFile(FileUtils.getSdCardPath(Config.FileNames.JOURNAL_FILE, projectId));
        } catch (SerializationException error) {
            return false;
        }
        return true;
    }
}
