/*
 * Helpers for files under the app's external files directory. They build paths there, decode
 * images stored as entries in zip archives (the language catalog or a folder's images file), and
 * copy zip entries out to files. They also delete journal and demo folders and reset the matching
 * preference keys. Catalog and version file names are chosen per language. Bitmap decoding goes
 * through tryCatchOutOfMemory, which retries once after a garbage collection. Streams and zips are
 * always released through the quiet close helpers.
 */
package com.meldaro.kids.journal.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;

import com.meldaro.kids.journal.BuildConfig;
import com.meldaro.kids.journal.build.Build;
import com.meldaro.kids.journal.config.Config;
import com.meldaro.kids.journal.download.DownloadFile.DownloadableResource;
import com.meldaro.kids.journal.entity.JournalInfo;
import com.meldaro.kids.journal.viewer.JournalActivity;
import com.meldaro.library.common.utils.LocaleUtils;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class FileUtils {

    /**
     * Resolves to <external storage>/Android/data/<application id>/files and is the root of every
     * path built by getSdCardPath.
     */
    public static String FILES_PATH = Environment.getExternalStorageDirectory() + File.separator + "Android"
            + File.separator + "data" + File.separator + BuildConfig.APPLICATION_ID + File.separator + "files";

    /**
     * An empty or null part is dropped along with its separator: ("a.dat", null) gives
     * FILES_PATH/a.dat, while ("", "book") gives FILES_PATH/book/ with a trailing separator.
     */
    public static String getSdCardPath(String name, String folder) {
        return FILES_PATH + File.separator +
                (TextUtils.isEmpty(folder) ? "" : (folder + File.separator)) +
                (TextUtils.isEmpty(name) ? "" : name);
    }

    public static Bitmap getBitmapFromCatalogZip(final String localFileName, String lang) {
        try {
            return doGetBitmapFromZip(localFileName, getSdCardPath(getCatalogName(lang), null));
        } catch (Exception e2) {
            return doGetBitmapFromZip(localFileName, getSdCardPath(getCatalogName(lang), null));
        }
    }

    public static Bitmap getBitmapFromZip(final String localFileName, final String folder) {
        return doGetBitmapFromZip(localFileName, getSdCardPath(Config.FileNames.IMAGES_DAT, folder));
    }

    /**
     * Returns null for an empty entry name, a missing entry or an IOException opening the zip. The
     * decode runs inside the try, so the entry stream is still open while it is read and is closed
     * only afterwards in finally.
     */
    private static Bitmap doGetBitmapFromZip(final String localFileName, final String zipPath) {
        if (TextUtils.isEmpty(localFileName)) {
            return null;
        }
        ZipFile zipFile = null;
        InputStream is = null;
        try {
            zipFile = new ZipFile(zipPath);
            final ZipEntry zipEntry = zipFile.getEntry(localFileName);
            if (zipEntry == null) {
                return null;
            }
            is = zipFile.getInputStream(zipEntry);
            // The anonymous provider can only capture an effectively final variable, and is itself
            // reassigned, so it is copied here.
            final InputStream copyOfInputStream = is;
            return tryCatchOutOfMemory(new IBitmapProvider() {
                @Override
                public Bitmap getBitmap() {
                    return BitmapFactory.decodeStream(copyOfInputStream);
                }
            });
        } catch (IOException e2) {
            e2.printStackTrace();
            return null;
        } finally {
            close(zipFile);
            close(is);
        }
    }


    /**
     * On the first OutOfMemoryError it requests a collection and calls the provider a second time.
     * A second failure yields null instead of propagating the error.
     */
    public static Bitmap tryCatchOutOfMemory(IBitmapProvider bitmapProvider) {
        try {
            return bitmapProvider.getBitmap();
        } catch (OutOfMemoryError e1) {
            L.e("OutOfMemory1");
            System.gc();
            try {
                return bitmapProvider.getBitmap();

            } catch (OutOfMemoryError e2) {
                L.e("OutOfMemory2");
                return null;
            }
        }
    }

    /**
     * Streams the entry in 16 KB chunks to tempFileName in the zip's grandparent directory. For
     * example, a zip at files/id/x.dat writes to files/tempFileName. Returns null if the entry is
     * missing or any I/O fails.
     */
    public static File copyStreamToTempFile(String zipEntryName, String zipPath, String tempFileName) {
        ZipFile zipFile = null;
        InputStream is = null;
        FileOutputStream fos = null;
        try {
            zipFile = new ZipFile(zipPath);
            final ZipEntry zipEntry = zipFile.getEntry(zipEntryName);
            if (zipEntry == null) {
                return null;
            }
            is = zipFile.getInputStream(zipEntry);
            File outputFile = new File(new File(zipPath).getParentFile().getParentFile(), tempFileName);
            fos = new FileOutputStream(outputFile);

            final byte[] buffer = new byte[16384];
            int read = 0;

            while ((read = is.read(buffer)) != -1) {
                fos.write(buffer, 0, read);
            }
            return outputFile;
        } catch (IOException e2) {
            e2.printStackTrace();
            return null;
        } finally {
            close(zipFile);
            close(is);
            close(fos);
        }
    }

    public static void close(Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Overload chosen when the static type is ZipFile; it swallows close failures just like the
     * Closeable version.
     */
    private static void close(ZipFile z) {
        if (z != null) {
            try {
                z.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public static void removeTempAudioFile(final String uuid) {
        File tempAudioFile = new File(getSdCardPath(uuid, null));
        tempAudioFile.delete();
    }

    public static void clearProjectFolder(final String folderName) {
        if (TextUtils.isEmpty(folderName)) {
            return;
        }
        // The empty name makes getSdCardPath return the folder path itself, with a trailing
        // separator.
        final File folderToDelete = new File(getSdCardPath("", folderName));
        if (folderToDelete.exists()) {
            removeAllFilesFromfolder(folderToDelete);
            folderToDelete.delete();
        }
    }

    /**
     * Depth-first: a directory's children are deleted before the directory itself, because
     * File.delete only removes empty directories.
     */
    private static void removeAllFilesFromfolder(File folderToDelete) {
        for (File child : folderToDelete.listFiles()) {
            if (child.isDirectory()) {
                removeAllFilesFromfolder(child);
            }
            child.delete();
        }
    }

    public static void deleteCatalog(Context context) {
        File catalogFile = new File(getSdCardPath(FileUtils.getCatalogName(LocaleUtils.getLang(context)), null));
        if (catalogFile.exists()) catalogFile.delete();
    }

    /**
     * Resets installed version to 0 and drops progress and start-page keys, with a synchronous
     * commit. It then clears the in-memory flags, removing purchased only for journals priced "0".
     * Finally it deletes the journal folder and its demo.
     */
    public static void deleteJournal(JournalInfo info, SharedPreferences prefs) {
        prefs.edit()
                .putFloat(info.id + JournalActivity.TAG_INSTALLED_VERSION, 0)
                .remove(info.id + JournalActivity.TAG_PROGRESS)
                .remove(info.id + JournalActivity.TAG_START_PAGE)
                .commit();

        info.installed = false;
        info.hasUpdate = false;
        if ("0".equals(info.price)) {
            info.purchased = false;
        }

        clearProjectFolder(info.id);

        deleteDemo(info.demo, prefs);
    }

    /**
     * The demo is tracked by a "<demo>_installed" boolean, distinct from the journal keys; an
     * empty demo name skips everything.
     */
    public static void deleteDemo(String demo, SharedPreferences prefs) {
        if (TextUtils.isNotEmpty(demo)) {
            prefs.edit()
                    .putBoolean(demo + "_installed", false)
                    .commit();
            clearProjectFolder(demo);
        }
    }

    /**
     * The same language rule is used in getCatalogResource and getVersionFile: an IS_DIBICAST
     * build always gets English, otherwise "ru" and "th" get their own file, and any other
     * language, including null, gets English.
     */
    public static String getCatalogName(String lang) {
        if (Build.IS_DIBICAST()) {
            return Config.FileNames.CATALOG_EN_DAT;
        } else if ("ru".equals(lang)) {
            return Config.FileNames.CATALOG_DAT;
        } else if ("th".equals(lang)) {
            return Config.FileNames.CATALOG_TH_DAT;
        } else {
            return Config.FileNames.CATALOG_EN_DAT;
        }
    }

    public static DownloadableResource getCatalogResource(Context context) {
        return getCatalogResource(LocaleUtils.getLang(context));
    }

    public static DownloadableResource getCatalogResource(String lang) {
        if (Build.IS_DIBICAST()) {
            return DownloadableResource.CATALOG_EN;
        } else if ("ru".equals(lang)) {
            return DownloadableResource.CATALOG;
        } else if ("th".equals(lang)) {
            return DownloadableResource.CATALOG_TH;
        } else {
            return DownloadableResource.CATALOG_EN;
        }
    }

    public static void deleteJournal(String companionId) {
        clearProjectFolder(companionId);
    }

    /**
     * Recursively sums the lengths of regular files; a plain file returns its own length.
     */
    public static long getFolderSize(File folder) {
        if (folder.isDirectory()) {
            long result = 0;
            for (File f : folder.listFiles()) {
                result += getFolderSize(f);
            }
            return result;
        } else {
            return folder.length();
        }
    }

    public static String getVersionFile(String lang) {
        if (Build.IS_DIBICAST()) {
            return Config.FileNames.VERSION_EN;
        } else if ("ru".equals(lang)) {
            return Config.FileNames.VERSION;
        } else if ("th".equals(lang)) {
            return Config.FileNames.VERSION_TH;
        } else {
            return Config.FileNames.VERSION_EN;
        }
    }

    /**
     * Copies in 4 KB chunks until read returns 0 or less, then closes both streams, so callers
     * must not reuse them.
     */
    public static void copy(InputStream src, OutputStream dst) throws IOException {
        byte[] buff = new byte[1024 * 4];
        int read;
        while ((read = src.read(buff)) > 0) {
            dst.write(buff, 0, read);
        }
        src.close();
        dst.close();
    }
}
