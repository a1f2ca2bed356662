/*
 * Keeps a history of sync results as lines in an app-private file. addSyncLog appends one LogSync
 * line per entry, and getLogs reads the file back, parsing each line into a LogSync with the
 * newest first. Reading also deletes the file once it holds MAX_LOG_COUNT or more entries, so the
 * size limit applies only when the log is read. LogSync works in two directions: it is built from
 * fields for writing, or parsed from a stored line for reading and HTML display.
 */
package com.belsaro.mdc.android.app;

import android.content.Context;

import com.belsaro.android.lib.util.NumberUtils;
import com.belsaro.android.lib.util.StringTokenizerUtils;
import com.belsaro.mdc.android.log.Logger;
import com.belsaro.mdc.android.util.DateTimeUtil;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Date;

public class AppSyncLog {

    // ---------------------- CONSTANTS -----------------------
    private static final int MAX_LOG_COUNT = 2000;
    /**
     * Opened through openFileInput, openFileOutput and deleteFile, so the file lives in the app's
     * private files directory.
     */
    private static final String LOG_SYNC_FILENAME = "mdclogsync.log";
    // ---------------------- VARIABLES -----------------------
    private static AppSyncLog instance;

    // ----------------- CONSTRUCTOR / INIT -------------------
    public static AppSyncLog getInstance() {
        if (instance==null) {
            instance = new AppSyncLog();
        }
        return instance;
    }

    /**
     * Construction only logs a message; no file is touched until the first read or write.
     */
    private AppSyncLog() {
        _init(true);
    }

    private void _init(boolean created) {
        String msgType = (created) ? "Created" : "Initialized";
        Logger.d("LogSyncUtil - "+msgType+" succesfuly.");
    }

    // ------------------- UTILITY FUNCTIONS --------------------
    public void addSyncLog(LogSync log) {
        // toString ends with a newline, so each entry becomes exactly one line of the file.
        String sLog = log.toString();
        writeLog(sLog);
    }

    /**
     * Keeps getLogs' newest-first order. Because it goes through getLogs, it can also delete the
     * file once the limit is reached.
     */
    public ArrayList<String> getHtmlLogLines() {
        ArrayList<String> lines = new ArrayList<String>();
        ArrayList<LogSync> logs = getLogs();
        int logsCount = logs.size();
        for (int i=0; i<logsCount; i++) {
            lines.add(logs.get(i).toHtmlString());
        }
        return lines;
    }

    /**
     * Each parsed line is inserted at index 0, so the last line written comes first. If the file
     * does not exist yet, the exception is logged and an empty list is returned.
     */
    public ArrayList<LogSync> getLogs() {
        FileInputStream fis = null;
        BufferedReader fin = null;
        ArrayList<LogSync> logs = new ArrayList<LogSync>();
        // Read log file, newest entries first
        try {
            fis = App.getInstance().openFileInput(LOG_SYNC_FILENAME);
            fin = new BufferedReader(new InputStreamReader(fis));
            String line = null;
            while ( (line = fin.readLine()) != null) {
                LogSync log = new LogSync(line);
                logs.add(0, log);
            }
        } catch (Exception e) {
            Logger.e(e);
        } finally {
            try {
                fin.close();
                fis.close();
            } catch (Exception e){
            }
        }
        // At 2000 or more entries the file is deleted after reading. This call still returns all
        // of them, but the next read starts from whatever has been written since.
        if (logs.size()>=MAX_LOG_COUNT) {

            clear();


        }
        return logs;
    }

    public void clear() {
        // Delete file
        try {
            App.getInstance().deleteFile(LOG_SYNC_FILENAME);
        } catch (Exception e) {
            Logger.e(e);
        }
    }

    private void writeLog(String sLog) {

        FileOutputStream fos = null;
        OutputStreamWriter outWriter = null;

        // Try to write data
        try {
            // MODE_PRIVATE is 0, so the sum equals MODE_APPEND: each entry is added to the end
            // instead of replacing the file.
            fos = App.getInstance().openFileOutput(LOG_SYNC_FILENAME, Context.MODE_APPEND + Context.MODE_PRIVATE);
            outWriter = new OutputStreamWriter(fos);
            outWriter.write(sLog);
            outWriter.flush();
        } catch (Exception e) {
            Logger.e(e);
        } finally {
            try {
                outWriter.close();
                fos.close();
            } catch (Exception e){
            }
        }
    }

    // ----------------- INNER CLASS -----------------
    public class LogSync {

        /**
         * Message and error are written without escaping, so the split on read assumes neither
         * contains this delimiter.
         */
        private static final String FIELD_DELIMITER = "||";

        /**
         * Only the parsing constructor sets sDateTime, and only the field constructor sets
         * dateTime. Parsed entries are therefore for reading and display, while new entries are
         * only for writing.
         */
        private String sDateTime;
        private boolean syncDone;
        private String message;
        private String error;
        private Date dateTime;

        public LogSync(boolean syncDone, String message, String error) {
            this.dateTime = new Date();
            this.syncDone = syncDone;
            this.message = message;
            this.error = error;
        }

        /**
         * Reads positions 1 to 4 in the order toString writes them: date-time, done flag, message
         * and error. The flag counts as done when it converts to a positive integer, as "1" does.
         */
        public LogSync(String logStr) {
            StringTokenizerUtils st = new StringTokenizerUtils(logStr, FIELD_DELIMITER);
            this.sDateTime = st.getString(1);
            this.syncDone = NumberUtils.convertStringToInteger( st.getString(2) )>0;
            this.message = st.getString(3);
            this.error = st.getString(4);
        }

        public String getStringDateTime() {
            return sDateTime;
        }

        public boolean isSyncDone() {
            return syncDone;
        }

        public String getMessage() {
            return message;
        }

        public String getError() {
            return error;
        }

        /**
         * Writes the date-time, the flag as 1 or 0, the message and the error, each pair separated
         * by FIELD_DELIMITER, with a newline at the end. The date-time is the date and time
         * formats from DateTimeUtil joined by a space.
         */
        public String toString() {
            String ret = "";
            ret += DateTimeUtil.convertDateToString(dateTime, 2);
            ret += " ";
            ret += DateTimeUtil.convertTimeToString(dateTime, 20);
            ret += FIELD_DELIMITER;
            ret += (syncDone) ? "1" : "0";
            ret += FIELD_DELIMITER;
            ret += message;
            ret += FIELD_DELIMITER;
            ret += error;
            ret += "\n";
            return ret;
        }

        /**
         * Failed syncs render in red and successful ones in black, with non-breaking spaces
         * between the fields and a blank line after each entry.
         */
        public String toHtmlString() {
            String ret = "";
            ret += "<font color=\""+((syncDone) ?"black" : "red")+"\">";
            ret += "<b>"+sDateTime+"</b>";
            ret += "&nbsp;"+message;
            ret += "&nbsp;"+error;
            ret += "</font>";
            ret += "<br/><br/>";
            return ret;
        }

    }
}
