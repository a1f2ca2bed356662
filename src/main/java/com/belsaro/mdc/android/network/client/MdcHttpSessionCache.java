/*
 * Persists the current MdcHttpSession as JSON in mdcsession.dat in the app's files directory.
 * Every call reads or writes that file directly and keeps no copy in memory, so the last
 * setSession determines what later reads return.
 */
package com.belsaro.mdc.android.network.client;

import com.belsaro.mdc.android.app.App;
import com.belsaro.mdc.android.log.Logger;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;

public class MdcHttpSessionCache {

    private static final String TAG = "HTTP_SESSION_CACHE";
    private static final String SESSION_CACHE_FILE_NAME = "mdcsession.dat";

    private MdcHttpSessionCache() {}

    /**
     * Overwrites the file; a write failure is logged only at debug level and leaves the previous
     * content.
     */
    public static void setSession(MdcHttpSession session) {

        final File cacheFile = new File(App.getInstance().getFilesDir(), SESSION_CACHE_FILE_NAME);

        Logger.d(TAG, "setSession in " + cacheFile.getAbsolutePath());

        try {
            FileUtils.write(cacheFile, session.toJson(), "UTF-8");
        } catch (IOException ex) {
            Logger.d(TAG, ex.getMessage());
        }
    }

    /**
     * Returns null when the file is missing, unreadable or can't be parsed.
     */
    public static MdcHttpSession getSession() {

        final File cacheFile = new File(App.getInstance().getFilesDir(), SESSION_CACHE_FILE_NAME);

        Logger.d(TAG, "getSession from " + cacheFile.getAbsolutePath());

        try {
            String sessionJson = FileUtils.readFileToString(cacheFile, "UTF-8");
            return MdcHttpSession.fromJson(sessionJson, MdcHttpSession.class);
        } catch (Exception ex) {
            Logger.d(TAG, ex.getMessage());
        }

        return null;
    }

    /**
     * True when the file reads and parses to a non-null session.
     */
    static boolean sessionExists() {
        MdcHttpSession session = getSession();
        Logger.d(TAG, "sessionExists " + (session != null));
        return (session != null);
    }

}
