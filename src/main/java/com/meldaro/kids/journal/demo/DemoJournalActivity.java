/*
 * Demo version of the journal viewer. Before the inherited loader runs, it copies the journal,
 * image and sound data files from the assets into the project folder if they are missing there. It
 * picks the Russian or English asset folder from the device locale. The language chosen during
 * loading also sets the text of the back-press and menu prompts, which send the user to the full
 * app on Google Play.
 */
package com.meldaro.kids.journal.demo;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.AssetManager;
import android.view.Menu;
import android.view.MenuItem;

import com.meldaro.kids.journal.R;
import com.meldaro.kids.journal.config.Config;
import com.meldaro.kids.journal.utils.FileUtils;
import com.meldaro.kids.journal.viewer.JournalActivity;
import com.meldaro.kids.journal.viewer.LoadJournalXml;
import com.meldaro.library.common.markets.Market;
import com.meldaro.library.common.utils.LocaleUtils;
import com.meldaro.kids.journal.utils.AppUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;

public class DemoJournalActivity extends JournalActivity {

    enum Lang {
        RU, EN
    }

    /**
     * LANG is null until the background load sets it. Every check compares it with RU, so a prompt
     * shown earlier falls back to English.
     */
    private Lang LANG;

    @Override
    protected void doLoadJournal() {
        new LoadJournalXml(this, projectId, new Runnable() {
            @Override
            public void run() {
                sendMessage(2, 0);
            }
        }) {

            // Looks for the file in this project's storage folder, the same place doCopy writes
            // to.
            private boolean exists(String fileName) {
                return new File(FileUtils.getSdCardPath(fileName, JournalActivity.projectId)).exists();
            }

            // Copies one asset from the language folder into the project folder. Any IOException
            // is only printed, so a missing asset leaves the file absent and loading continues
            // anyway.
            private void doCopy(String fileName) {

                try {
                    String path = LANG == Lang.RU ? Config.Folders.PATH_TO_RU : Config.Folders.PATH_TO_EN;

                    AssetManager am = getAssets();
                    String sdCardPath = FileUtils.getSdCardPath(null, JournalActivity.projectId);
                    // The folder is created first because opening a FileOutputStream in a missing
                    // directory fails.
                    new File(sdCardPath).mkdirs();
                    File fileIdata = new File(sdCardPath, fileName);
                    FileUtils.copy(am.open(path + fileName), new FileOutputStream(fileIdata));
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            @Override
            protected Boolean doInBackground(Void... params) {
                // Russian is the default, so it stays in effect when listing the assets throws.
                LANG = Lang.RU;
                try {
                    // English is chosen only if the locale resolves to "en" and the asset root
                    // contains an "en" entry. For example, an "en" locale with no en folder still
                    // gives RU.
                    LANG = LocaleUtils.initLocale(DemoJournalActivity.this,
                            R.array.language_values).equals("en")
                            && Arrays.asList(getResources().getAssets().list("")).contains("en") ? Lang.EN
                            : Lang.RU;
                } catch (IOException e) {
                    e.printStackTrace();
                }

                // Only missing files are copied, so files already on storage are never
                // overwritten. All copies finish before super.doInBackground, so the loader finds
                // them.
                if (!exists(Config.FileNames.JOURNAL_FILE))
                    doCopy(Config.FileNames.JOURNAL_FILE);
                if (!exists(Config.FileNames.IMAGES_DAT))
                    doCopy(Config.FileNames.IMAGES_DAT);
                if (!exists(Config.FileNames.SOUNDS_DAT))
                    doCopy(Config.FileNames.SOUNDS_DAT);
                return super.doInBackground(params);
            }
        }.execute();

    }

    @Override
    protected String getJournalId() {
        return null;
    }

    @Override
    public void onBackPressed() {
        // The first back press closes an open top panel, and only a press with the panel closed
        // brings up the purchase dialog.
        if (topPanel != null && topPanel.isOpen()) {
            topPanel.setOpen(false, true);
        } else {
            // The negative button of that dialog finishes the activity, while the positive button
            // opens the store and leaves the activity open.
            showPurchaseDialog(LANG == Lang.RU ? "Закрыть и выйти" : "Close and exit",
                    new Runnable() {
                        @Override
                        public void run() {
                            finish();
                        }
                    });
        }
    }
    
    /**
     * Both buttons dismiss the dialog first. The positive one opens the market, and the negative
     * one runs the given callback.
     */
    private void showPurchaseDialog(String closeText, final Runnable doAfterCloseClicked) {
        new AlertDialog.Builder(this)
                .setTitle(LANG == Lang.RU ? "Вам понравилось?" : "Like it?")
                .setMessage(
                        LANG == Lang.RU ? "Этот и другие журналы доступны в полной версии приложения"
                                : "This and other magazines are available in the full version of the app")
                .setPositiveButton(LANG == Lang.RU ? "Скачать" : "Open Google Play",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                openMarket();
                            }
                        })
                .setNegativeButton(closeText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        doAfterCloseClicked.run();
                    }
                }).create().show();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Item id 1 is the one onOptionsItemSelected handles. Its title uses LANG as it is when
        // the menu is created.
        menu.add(0, 1, 0, LANG == Lang.RU ? "Скачать полную версию"
                : "Download full version");
        
        return super.onCreateOptionsMenu(menu);
    }
    
    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
        // Other item ids, and id 1 after the market opens, still go on to the superclass.
        switch (item.getItemId()) {
            case 1:
	                openMarket();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    private void openMarket() {
        // The market target is the store's prefix for all apps with this app's package name
        // appended.
        AppUtils.goToMarket(
                Market.GOOGLE_PLAY.alternativeLinkToAllApps
                        + Config.ANDROID.PACKAGE, this);
    }
}
