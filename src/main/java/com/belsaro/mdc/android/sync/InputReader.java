/*
 * Parses a newline-separated sync payload on a background thread. A VERSION line decides whether
 * the data must end with a terminator line; then T, TF, RO and V lines build rows for each table,
 * and CMD lines set flags. Rows are grouped by lowercased table name into a delete map and an
 * insert-or-replace map, and SyncTable appends to both. After parsing, every delete batch goes to
 * the callback, then every insert-or-replace batch, then onSuccess with the flags and the union of
 * table names. Any exception ends in onFailure instead.
 */
package com.belsaro.mdc.android.sync;

import com.belsaro.android.lib.util.NumberUtils;
import com.belsaro.mdc.android.log.Logger;
import com.belsaro.mdc.android.util.BytesUtil;
import com.belsaro.mdc.android.util.HashIndexedArray;
import com.belsaro.mdc.android.util.HumansUtil;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

/**
 * Input reader is used to parse an input <code>byte[]</code> containing sync data
 * to create a series of tables contained updated / inserted and deleted records.
 * Once data has been parsed, the records are passed to the callback to be stored.
 */
class InputReader {
    private static final String TAG = "INPUT_READER";

    /**
     * Separator used on both kinds of line: between column names on TF lines and between values on
     * V lines.
     */
    private static final byte[] FIELD_NAME_SEPARATOR = "|?|".getBytes();
    private static final byte[] VERSION_TOKEN = "VERSION=".getBytes();
    /**
     * validateFormat looks for this text on a line with no '=' when VERSION is 2 or more.
     */
    private static final byte[] END_RECORD_TOKEN = "#!#!--END--!#!#".getBytes();
    private static final byte[] VALUE_IUD_TOKEN = "V=".getBytes();
    private static final byte[] VK_TOKEN = "VK=".getBytes();
    /**
     * An RO line sets the operation code for the V lines that follow it: 3 means delete, and any
     * other number means insert or replace.
     */
    private static final byte[] RO_IUD_TOKEN = "RO=".getBytes();
    private static final byte[] TABLE_NAME_TOKEN = "T=".getBytes();
    private static final byte[] FIELD_NAMES_TOKEN = "TF=".getBytes();
    private static final byte[] UPDATED_APP_TOKEN = "CMD=".getBytes();

    /**
     * Column names are decoded as plain UTF-8 with no marker replacement, unlike values.
     */
    private static final BytesUtil.StringFromBytesBuilder COLUMN_NAME_DECODER = new BytesUtil.StringFromBytesBuilder() {
        @Override
        public String newString(byte[] buf, int off, int count) {
            return new String(buf, off, count, StandardCharsets.UTF_8);
        }
    };

    /**
     * Values go through dataValueDecoder, so the newline marker becomes a real '\n'.
     */
    private static final BytesUtil.StringFromBytesBuilder DATA_VALUE_DECODER = new BytesUtil.StringFromBytesBuilder() {
        @Override
        public String newString(byte[] buf, int off, int count) {
            return dataValueDecoder(buf, off, count);
        }
    };

    /**
     * Marker written in place of a newline inside a value, because the parser ends a line at every
     * raw '\n'.
     */
    private static final byte[] NEW_LINE_REPLACEMENT = "$#!NL!#$".getBytes();

    /**
     * Set by a CMD=UPDATE_APP line, which also fills mAppDownloadUrl with the rest of the command.
     */
    private boolean mIsRequiredToUpdateApp = false;
    /**
     * Set by CMD=DELETE_ALL, right after onDbClear has been called.
     */
    private boolean mIsDeleteAll = false;
    private String mAppDownloadUrl = "";
    /**
     * These three are stored by the public loadData before the worker starts and are passed back
     * unchanged in onSuccess.
     */
    private InputReaderCallBack mCallback;
    private int mSessionId;
    private boolean mLastStep;

    // Records to insert or update received from the server, grouped by table
    private final HashMap<String, ArrayList<DataValues>> mHsInsertOrReplace = new HashMap<>();

    // Records to delete received from the server, grouped by table
    private final HashMap<String, ArrayList<DataValues>> mHsDelete = new HashMap<>();

    /**
     * State of the table now being parsed: its lowercased name, its column list, and cached
     * references to its lists in the two shared maps, so each appended row skips the map lookup.
     * Each T line makes a new SyncTable, so a table that appears again later finds its existing
     * list through addToTableMap and keeps adding to it.
     */
    private static final class SyncTable {
        private final String tableName;
        private ArrayList<DataValues> upsertRows;
        private ArrayList<DataValues> deleteRows;

        private HashIndexedArray<String> fieldList;

        SyncTable(final String tableName) {
            this.tableName = tableName.toLowerCase();
        }

        /**
         * Lowercases every column name. Each row gets the same HashIndexedArray instance, and rows
         * added before a later TF line keep the list they were built with.
         */
        void setFieldList(final List<String> uncasedFieldList) {
            int size = uncasedFieldList.size();
            String[] fieldList = new String[size];
            for (int i = 0; i < size; i++) {
                fieldList[i] = uncasedFieldList.get(i).toLowerCase();
            }
            this.fieldList = new HashIndexedArray<>(fieldList);
        }

        String getTableName() {
            return tableName;
        }

        /**
         * Number of columns from the last TF line; every V line is checked against it.
         */
        int getColumnCount() {
            return fieldList.size();
        }

        /**
         * On the first row, fetches or creates this table's list in the insert-or-replace map,
         * then reuses that list for later rows.
         */
        void addToInsertOrReplace(final Map<String, ArrayList<DataValues>> tablesData, final List<String> fieldValue) {
            if (upsertRows == null) {
                upsertRows = addToTableMap(tablesData, tableName);
            }
            upsertRows.add(new DataValues(fieldList, fieldValue));
        }

        void addToDelete(final Map<String, ArrayList<DataValues>> tablesData, final List<String> fieldValue) {
            if (deleteRows == null) {
                deleteRows = addToTableMap(tablesData, tableName);
            }
            deleteRows.add(new DataValues(fieldList, fieldValue));
        }

        /**
         * Returns the existing list for the key or puts a new empty one. So repeated T lines for
         * one table, such as 'T=Orders' and then 'T=orders', share a single list.
         */
        private ArrayList<DataValues> addToTableMap(final Map<String, ArrayList<DataValues>> tablesData, final String tableName) {
            ArrayList<DataValues> row = tablesData.get(tableName);
            if (row != null) {
                return row;
            }
            row = new ArrayList<>();
            tablesData.put(tableName, row);
            return row;
        }
    }

    /**
     * The method to start reading the sync data in a separate thread. At the end of the reading also the result of DB updates will be notified when values become available.
     *
     * @param data          The {@code byte[]} to read as input.
     * @param sessionId     The session identification code assigned by the server.
     * @param lastStep      The boolean value used to determine if this loadData is the last (true) otherwise it means that at least one more block of data will be sent (false).
     * @param callBack      Connect the result of loadings to this callback.
     */
    public void loadData(final byte[] data, final int sessionId, final boolean lastStep, final InputReaderCallBack callBack) {
        // The fields are assigned before start(), and start() happens-before the thread's run, so
        // the worker sees these values.
        mCallback = callBack;
        mSessionId = sessionId;
        mLastStep = lastStep;
        Thread thread = new Thread() {
            @Override
            public void run() {
                try {
                    long startTime = System.currentTimeMillis();
                    loadData(data);
                    long stopTime = System.currentTimeMillis();
                    Logger.d("load data " + HumansUtil.humanSize(data.length) + " took " + HumansUtil.humanTimeMillis(stopTime - startTime));
                } catch (Exception e) {
                    Logger.e(e);
                    callBack.onFailure();
                }
            }
        };
        thread.start();
    }

    /**
     * Finds the first line starting with VERSION= and parses the rest as an int. If there is no
     * such line, or the version is below 2, the data passes with no further checks. Otherwise it
     * walks backwards line by line and passes only if some line has no '=' and contains the
     * terminator.
     */
    private static boolean validateFormat(final byte[] data) {
        int dataSize = data.length;
        // Verify the version (>=2)
        int startPos = 0;
        int version = -1;
        for (int i = 0; i < dataSize; i++) {
            if (data[i] == '\n') {
                int tmpLength = i - startPos;
                if (BytesUtil.startsWith(data, startPos, tmpLength, VERSION_TOKEN)) {
                    startPos += VERSION_TOKEN.length;
                    version = NumberUtils.convertStringToInteger(new String(data, startPos, tmpLength - VERSION_TOKEN.length));
                    break;
                }
                startPos = i + 1;
            }
        }

        // Example: with 'VERSION=1' or no VERSION line, version is 1 or -1, so the method returns
        // true at once.
        if (version < 2) {
            return true;
        }

        // Start scanning from the end of received data looking for a line with '#!#!--END--!#!#' and no '='.
        int lastLineEnd = data.length - 1;
        // Each newline found closes the line that ran from it to lastLineEnd. lastLineEnd then
        // moves to that newline, so lines are tested from last to first.
        for (int i = lastLineEnd; i >= 0; i--) {
            // Skip until we find a new line
            if (data[i] != '\n') {
                continue;
            }
            startPos = i + 1;
            // An empty line, such as the one after a trailing newline, is skipped and leaves
            // lastLineEnd in place.
            if (lastLineEnd > startPos) {
                // In this case line!="" so I can test the '=' position
                Logger.d("dddd: " + new String(data, startPos, lastLineEnd - startPos));
                // A line containing '=' is a tagged line such as a V line, so terminator text
                // inside it does not count.
                if (BytesUtil.indexOf(data, startPos, lastLineEnd - startPos, (byte) '=') < 0
                        && BytesUtil.contains(data, startPos, lastLineEnd - startPos, END_RECORD_TOKEN)) {
                    // Data OK
                    return true;
                }
                lastLineEnd = i;
            }
        }
        return false;
    }

    /**
     * Makes a single pass: the index moves past each byte, and a line is handled only when its
     * '\n' is reached, with tmpLength leaving out that newline. Bytes after the last newline are
     * never handled.
     */
    private void loadData(final byte[] data) throws Exception {
        SyncTable syncTable = null;

        // Cycle that reads through the file line by line
        int dataSize = data.length;
        int startPos = 0;
        // -1 means no RO line has been read yet for the current table; every T line resets it.
        int opCode = -1;
        int recordNumForNotify = 0;
        long startTime, stopTime;

        long startTimeForLog;
        long stopTimeForLog;

        startTimeForLog = System.currentTimeMillis();
        boolean validFormat = validateFormat(data);
        stopTimeForLog = System.currentTimeMillis();
        Logger.d("validate time " + HumansUtil.humanTimeMillis(stopTimeForLog - startTimeForLog));
        if (!validFormat) {
            throw new Exception("Invalid data received, data terminator not found.");
        }

        startTimeForLog = System.currentTimeMillis();
        for (int i = 0; i < dataSize;) {
            if (data[i++] != '\n') {
                continue;
            }
            int tmpLength = i - 1 - startPos;
            if (BytesUtil.startsWith(data, startPos, tmpLength, VALUE_IUD_TOKEN)) {
                // Only an RO line sets opCode, and RO requires a table, so a non-negative opCode
                // also means syncTable is set.
                if (opCode < 0) {
                    throw new Exception("Invalid sync-data format. expected opCode (RO) before tag V");
                }
                List<String> fieldValue = BytesUtil.splitAsString(data, startPos + VALUE_IUD_TOKEN.length,
                    tmpLength - VALUE_IUD_TOKEN.length, FIELD_NAME_SEPARATOR, DATA_VALUE_DECODER);
                // A V line whose number of values differs from the TF column count aborts the
                // whole load.
                if (fieldValue.size() != syncTable.getColumnCount()) {
                    throw new Exception("Invalid sync-data format. tag V table " + syncTable.getTableName() + " column mismatch expected=" + syncTable.getColumnCount() + " got " + fieldValue.size());
                }
                recordNumForNotify++;
                // Notify progress to the callback:
                // every 99 records beyond the first 100
                // every 29 records otherwise
                if (recordNumForNotify > 100) {
                    if (recordNumForNotify % 99 == 0 && mCallback != null) {
                        mCallback.onProgress(syncTable.getTableName(), recordNumForNotify);
                    }
                } else if (recordNumForNotify % 29 == 0 && mCallback != null) {
                    mCallback.onProgress(syncTable.getTableName(), recordNumForNotify);
                }
                iudRecord(syncTable, opCode, fieldValue);
            } else if (BytesUtil.startsWith(data, startPos, tmpLength, RO_IUD_TOKEN)) {
                if (syncTable == null) {
                    throw new Exception("Invalid sync-data format. expected table (T) before tag RO");
                }
                // Integer.parseInt throws NumberFormatException on non-numeric text, which aborts
                // the load.
                opCode = Integer.parseInt(BytesUtil.newString(data, startPos, tmpLength, RO_IUD_TOKEN));
            } else if (BytesUtil.startsWith(data, startPos, tmpLength, TABLE_NAME_TOKEN)) {
                // SyncTable lowercases the name, so every map key handed to the callback is
                // lowercase.
                syncTable = new SyncTable(BytesUtil.newString(data, startPos, tmpLength, TABLE_NAME_TOKEN));
                // reset vars
                opCode = -1;
                recordNumForNotify = 0;
            } else if (BytesUtil.startsWith(data, startPos, tmpLength, FIELD_NAMES_TOKEN)) {
                if (syncTable == null) {
                    throw new Exception("Invalid sync-data format. expected table (T) before tag TF");
                }
                syncTable.setFieldList(BytesUtil.splitAsString(data, startPos + FIELD_NAMES_TOKEN.length,
                    tmpLength - FIELD_NAMES_TOKEN.length, FIELD_NAME_SEPARATOR, COLUMN_NAME_DECODER));
            } else if (BytesUtil.startsWith(data, startPos, tmpLength, UPDATED_APP_TOKEN)) {
                String cmd = BytesUtil.newString(data, startPos, tmpLength, UPDATED_APP_TOKEN);
                // onDbClear runs during parsing, before any batch below reaches the callback.
                if (cmd.equals("DELETE_ALL")) {
                    mCallback.onDbClear();
                    mIsDeleteAll = true;
                }
                if (cmd.startsWith("UPDATE_APP")) {
                    // Skips the keyword plus the one character after it; the remainder becomes the
                    // download URL.
                    updateApp(cmd.substring("UPDATE_APP".length() + 1));
                }
            }
            // The next line starts right after the newline just consumed.
            startPos = i;
        }
        stopTimeForLog = System.currentTimeMillis();
        Logger.d("parse time " + HumansUtil.humanTimeMillis(stopTimeForLog - startTimeForLog));

        // Deleted records
        if (!mHsDelete.isEmpty()) {
            for (Map.Entry<String, ArrayList<DataValues>> entry : mHsDelete.entrySet()) {
                startTime = System.currentTimeMillis();
                mCallback.onDbDelete(entry.getKey(), entry.getValue());
                stopTime = System.currentTimeMillis();
                Logger.d("db delete " + entry.getKey() + " " + entry.getValue().size() + " records. time " + HumansUtil.humanTimeMillis(stopTime - startTime));
            }
        }

        // Insert or update the data in the DB.
        if (!mHsInsertOrReplace.isEmpty()) {
            for (Map.Entry<String, ArrayList<DataValues>> entry : mHsInsertOrReplace.entrySet()) {
                startTime = System.currentTimeMillis();
                mCallback.onDbInsertOrUpdate(entry.getKey(), entry.getValue());
                stopTime = System.currentTimeMillis();
                Logger.d("db upsert " + entry.getKey() + " " + entry.getValue().size() + " records. time " + HumansUtil.humanTimeMillis(stopTime - startTime));
            }
        }

        // Union of the tables that had deletes or upserts, so a table with both kinds appears
        // once.
        HashSet<String> listOfTableReceived = new HashSet<>();
        listOfTableReceived.addAll(mHsInsertOrReplace.keySet());
        listOfTableReceived.addAll(mHsDelete.keySet());
        mCallback.onSuccess(mSessionId, mIsRequiredToUpdateApp, mIsDeleteAll, mAppDownloadUrl, listOfTableReceived, mLastStep);
    }

    private void updateApp(final String downloadUrl) {
        mIsRequiredToUpdateApp = true;
        mAppDownloadUrl = downloadUrl;
    }

    /**
     * Utility method to insert or delete a row of the current table.
     * An opCode of 3 means delete, any other value means insert or replace.
     */
    private void iudRecord(final SyncTable syncTable, final int opCode, final List<String> fieldValue) {
        // Deletes and upserts go to separate maps, so one table can receive both kinds in a single
        // load.
        if (opCode == 3) {
            // Delete Record
            syncTable.addToDelete(mHsDelete, fieldValue);
        } else {
            syncTable.addToInsertOrReplace(mHsInsertOrReplace, fieldValue);
        }
    }

    /**
     * Returns "" for zero length and decodes directly when there is no marker. Otherwise it copies
     * the bytes before each marker, appends '\n' and continues after the marker, using the index
     * from BytesUtil.indexOf as a count from offset. Example: 'ab$#!NL!#$c' (11 bytes) sizes the
     * builder to 11-8+1=4 and returns "ab\nc".
     */
    private static String dataValueDecoder(final byte[] buf, final int off, final int count) {
        int offset = off;
        if (count == 0) {
            return "";
        }
        int nlIndex = BytesUtil.indexOf(buf, offset, count, NEW_LINE_REPLACEMENT);
        if (nlIndex < 0) {
            return new String(buf, offset, count, StandardCharsets.UTF_8);
        }
        int end = offset + count;
        StringBuilder sb = new StringBuilder(count - NEW_LINE_REPLACEMENT.length + 1);
        while (nlIndex >= 0) {
            sb.append(new String(buf, offset, nlIndex, StandardCharsets.UTF_8));
            sb.append('\n');
            offset += nlIndex + NEW_LINE_REPLACEMENT.length;
            nlIndex = BytesUtil.indexOf(buf, offset, end - offset, NEW_LINE_REPLACEMENT);
        }
        // Appends the bytes after the last marker; a marker at the very end leaves nothing to
        // append.
        if (offset < end) {
            sb.append(new String(buf, offset, end - offset, StandardCharsets.UTF_8));
        }
        return sb.toString();
    }
}
