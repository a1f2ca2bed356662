/*
 * Seeds a fresh install from bundled assets. When neither database file exists yet, a zipped
 * database is copied from assets to the cache folder and unzipped into the database folder. Only
 * if that succeeds is a zipped resource bundle unzipped into the download folder. Both steps
 * prefer an asset whose name ends with the device language code and fall back to the plain name,
 * checked through existAssetFile. Failures are logged and swallowed, so init never throws and just
 * leaves the install without seeded data.
 */
package com.belsaro.mdc.android.app;

import android.content.Context;
import android.util.Log;

import com.belsaro.android.lib.util.IOUtils;
import com.belsaro.mdc.android.log.Logger;

import java.io.File;
import java.io.InputStream;
import java.util.Locale;

import net.lingala.zip4j.ZipFile;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;

public class AppDefault {

    private static final String TAG = "APP_DEFAULT";

    private static final boolean ENABLE_INIT_WITH_ASSETS = true;

    // Initial db file in assets. If it is not present, no database is initialized from assets
    private static final String INIT_DB_ASSETS_FOLDER = "initdata/db";
    private static final String INIT_DB_ASSETS_ZIP_PLAIN_DATABASE_FILE_NAME = "mdcdb.db.zip";

    // Initial resources in assets
    private static final String INIT_RESOURCES_ASSETS_FOLDER = "initdata/resources";
    private static final String INIT_RESOURCES_ASSETS_ZIP_FILE_NAME = "resources.zip";

    private AppDefault() {}

    /**
     * Every step reads its Context through App.getInstance(), so App must already have an
     * instance. Because resources follow only a successful database copy, they are extracted on
     * the run that created the database and not on later launches.
     */
    public static void init() {
        Logger.d(TAG,  "init");
        if (ENABLE_INIT_WITH_ASSETS) {
            // If an initial database has been found, insert resources
            if (copyDbFromAssets()) {
                copyResources();
            }
        }
    }

    private static boolean copyDbFromAssets() {
        Logger.d(TAG,  "copyDbFromAssets check");
        boolean copiedDb = false;
        Context context = App.getInstance();
        try {
            // Either database file counts as already present; only when both are missing is
            // anything copied, so an existing database is never overwritten here.
            File dbFile = context.getDatabasePath("mdcdb.db");
            File cdbFile = context.getDatabasePath("cmdcdb.db");
            String dbFolder = FilenameUtils.getPath(dbFile.getAbsolutePath());
            if (!dbFile.exists() && !cdbFile.exists()) {
                // Try to find a localized db. If it exists, use that db file name, otherwise use default
                String locLangDbFileName = INIT_DB_ASSETS_ZIP_PLAIN_DATABASE_FILE_NAME + "." + Locale.getDefault().getLanguage().toLowerCase();
                // On an Italian device the localized candidate is "mdcdb.db.zip.it"; if that asset
                // is missing the plain "mdcdb.db.zip" is used, and the next check skips the copy
                // when neither exists.
                String dbAssetFileName = existAssetFile(INIT_DB_ASSETS_FOLDER, locLangDbFileName) ? locLangDbFileName : INIT_DB_ASSETS_ZIP_PLAIN_DATABASE_FILE_NAME;
                if (existAssetFile(INIT_DB_ASSETS_FOLDER, dbAssetFileName)) {
                    Logger.d(TAG,  "copyDbFromAssets db file name is " + dbAssetFileName);
                    Logger.d(TAG,  "copyDbFromAssets copy init db");
                    File cacheDir = context.getCacheDir();
                    // The cache copy always takes the plain zip name, whichever asset variant was
                    // chosen.
                    File zipFile = new File(cacheDir, INIT_DB_ASSETS_ZIP_PLAIN_DATABASE_FILE_NAME);
                    InputStream in = null;
                    try {
                        // Copy zip file from assets to cache
                        in = context.getAssets().open(INIT_DB_ASSETS_FOLDER + "/" + dbAssetFileName);
                        Logger.d(TAG,  "copyDbFromAssets copy assets db in cache folder");
                        FileUtils.copyInputStreamToFile(in, zipFile);
                        // Closed here so the stream is released before extraction; the finally
                        // block closes it again for the case where the copy failed first.
                        IOUtils.closeSilently(in);
                        // Unzip in db folder
                        Logger.d(TAG,  "copyDbFromAssets unzip compress db in: " + dbFolder);
                        ZipFile z4jZip = new ZipFile(zipFile);
                        z4jZip.extractAll(dbFolder);
                        // Delete cache zip
                        Logger.d(TAG,  "copyDbFromAssets delete cache file");
                        FileUtils.deleteQuietly(zipFile);
                        // Init done
                        copiedDb = true;
                        Logger.d(TAG,  "copyDbFromAssets init db done");
                    }
                    catch (Exception e) {
                        // A failure anywhere in copy or extraction leaves copiedDb false, which
                        // also cancels the resource copy in init.
                        Logger.e(TAG, "copyDbFromAssets init db error ", e);
                    }
                    finally {
                        IOUtils.closeSilently(in);
                    }
                }
            }
        }
        catch (Exception e) {
            Logger.e(TAG,"_copyDbFromAssets", e);
        }
        return copiedDb;
    }

    /**
     * Has no existence check of its own: if neither resource asset exists, open throws and the
     * error is only logged. The finally block removes the cache zip on success and on failure
     * alike.
     */
    private static void copyResources() {
        Logger.d(TAG,  "copyResources");
        Context context = App.getInstance();
        File cacheDir = context.getCacheDir();
        File zipFile = new File(cacheDir, INIT_RESOURCES_ASSETS_ZIP_FILE_NAME);
        // Try to find a localized resource zip. If it exists, use this resource file name, otherwise use default
        String assetFileNameNoLocLang = INIT_RESOURCES_ASSETS_ZIP_FILE_NAME;
        String assetFileNameLocLang = assetFileNameNoLocLang + "." + Locale.getDefault().getLanguage().toLowerCase();
        String assetFileName = existAssetFile(INIT_RESOURCES_ASSETS_FOLDER, assetFileNameLocLang) ? assetFileNameLocLang : assetFileNameNoLocLang;
        Logger.d(TAG,  "copyResources resource file name is " + assetFileName);

        InputStream in = null;
        try {
            // Copy zip file from assets to cache
            Logger.d(TAG,  "copyResources copy assets zip to cache folder");
            in = context.getAssets().open(INIT_RESOURCES_ASSETS_FOLDER + "/" + assetFileName);
            FileUtils.copyInputStreamToFile(in, zipFile);
            IOUtils.closeSilently(in);
            // Unzip cache file in download folder
            Logger.d(TAG,  "copyResources unzip cache file into app data folder");
            ZipFile z4jZip = new ZipFile(zipFile);
            // Entries keep their zip paths, relative to the download folder returned by
            // AppResources.
            z4jZip.extractAll(AppResources.getDownloadFolder());
            // Copy completed
            Logger.d(TAG,  "copyResources done");
        }
        catch (Exception e) {
            Logger.e(TAG, "copyResources", e);
        }
        finally {
            IOUtils.closeSilently(in);
            deleteFileSilently(zipFile);
        }
    }

    /**
     * Used in finally, where the zip may never have been written; forceDelete throws for a missing
     * file, and that error is dropped.
     */
    private static void deleteFileSilently(File f) {
        try {
            FileUtils.forceDelete(f);
        }
        catch (Exception e) {
            // Ignored: deletion failures are not relevant
        }
    }

    /**
     * Lists the entries directly under basePath and matches fileName ignoring case. A listing
     * error is logged as a warning and reported as not found, so callers take the fallback name.
     */
    private static boolean existAssetFile(String basePath, String fileName) {
        Context context = App.getInstance();
        boolean fileExists = false;
        String[] lstFiles;
        try {
            lstFiles = context.getAssets().list(basePath);
            if (lstFiles!=null && lstFiles.length > 0) {
                for (String f : lstFiles) {
                    if (f.equalsIgnoreCase(fileName)) {
                        fileExists = true;
                        break;
                    }
                }
            }
        }
        catch (Exception e) {
            Logger.w(TAG, "existAssetFile file not found: " + basePath + "/" + fileName + " (" + e.getMessage() + ")");
        }
        Log.d(TAG, "existAssetFile " + basePath + "/" + fileName + ": " + fileExists);
        return fileExists;
    }
}
