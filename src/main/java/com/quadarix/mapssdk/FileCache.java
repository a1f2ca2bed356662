/*
 * Stores and reads the SDK's files under one root folder, with paths relative to it. init or
 * prepare must run before getInstance, which throws otherwise. The static methods reach the single
 * instance through getInstance. Every write goes through store, which writes to a temporary file
 * and renames it. setCacheKey empties the whole root when the stored key differs. The JSON helpers
 * use Gson on top of read and write.
 */
package com.quadarix.mapssdk;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * The SDK's files: data set files, tiles and images under the app's files folder (quadarix/), by
 * paths relative to that folder. Files are written to a temporary file first and then renamed, so
 * a reader never sees half a file.
 */
final class FileCache {
    private static FileCache instance;
    /**
     * The context is kept so that the no-argument init can rebuild the instance later.
     */
    private static Context context;

    final File root;
    /** API key of the data bundled in the assets, or null */
    String offlineApiKey;

    private FileCache(Context context) {
        root = new File(context.getFilesDir(), "quadarix");
        root.mkdirs();
    }

    static synchronized void init(Context appContext) {
        // The application context is preferred, so an activity passed in is not the one that gets
        // kept.
        context = appContext.getApplicationContext() != null ? appContext.getApplicationContext() : appContext;
        // A new instance is made only when none exists or when the files folder has changed;
        // otherwise the existing one is reused.
        if (instance == null || !instance.root.equals(new File(context.getFilesDir(), "quadarix"))) {
            instance = new FileCache(context);
        }
    }

    /** Makes sure the cache exists for the context given before */
    static synchronized void init() {
        if (instance == null && context != null) {
            instance = new FileCache(context);
        }
    }

    /** Looks for bundled offline data: a folder in the assets holding one folder named after its API key. */
    static void initOfflineData(Context appContext, String assetFolder, String cacheFolder) {
        init(appContext);
        try {
            // The first asset entry is taken as the API key; an empty or unreadable asset folder
            // leaves it null. The order of the entries is the one AssetManager.list returns.
            String[] entries = appContext.getAssets().list(assetFolder);
            instance.offlineApiKey = entries != null && entries.length > 0 ? entries[0] : null;
        } catch (IOException e) {
            instance.offlineApiKey = null;
        }
    }

    static synchronized boolean isInitialized() {
        return instance != null;
    }

    static synchronized FileCache getInstance() {
        if (instance == null) {
            // Any static helper called before init ends up here.
            throw new IllegalStateException("FileCache has not been initialized");
        }
        return instance;
    }

    static void prepare() {
        init();
        getInstance().root.mkdirs();
    }

    static File ensureDir(String path) {
        File dir = getInstance().getFile(path);
        dir.mkdirs();
        return dir;
    }

    final File getFile(String path) {
        return new File(root, path);
    }

    private File file(String path, String dir) {
        // A null dir resolves the name directly under root.
        return dir == null ? getFile(path) : new File(getFile(dir), path);
    }

    static File write(String fileName, String dir, InputStream in) {
        return store(new File(ensureDir(dir), fileName), in);
    }

    static File write(String fileName, String dir, byte[] data) {
        return store(new File(ensureDir(dir), fileName), new java.io.ByteArrayInputStream(data));
    }

    static byte[] read(String fileName, String dir) {
        File f = getInstance().file(fileName, dir);
        try (InputStream in = new FileInputStream(f)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            copy(in, out);
            return out.toByteArray();
        } catch (IOException e) {
            // A missing or unreadable file ends up here, so callers get null rather than an
            // exception.
            return null;
        }
    }

    static boolean exists(String fileName, String dir) {
        return getInstance().file(fileName, dir).isFile();
    }

    /** Writes the stream to dst (closing it); null when that fails */
    static File store(File dst, InputStream in) {
        File parent = dst.getParentFile();
        if (parent != null) {
            parent.mkdirs();
        }
        // The thread id in the temporary file name keeps two threads that write the same file from
        // sharing one temporary file.
        File tmp = new File(parent, dst.getName() + "." + Thread.currentThread().getId() + ".tmp");
        // try-with-resources closes the caller's stream too, whether or not the copy succeeds.
        try (InputStream input = in; OutputStream out = new FileOutputStream(tmp)) {
            copy(input, out);
        } catch (IOException e) {
            // A partial temporary file is removed, so the target file is never touched by a failed
            // copy.
            tmp.delete();
            return null;
        }
        // The file only appears under its final name once it is complete; a failed rename returns
        // null.
        return tmp.renameTo(dst) ? dst : null;
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int n;
        // read returns -1 at end of stream; only the n bytes actually read are written.
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
    }

    private static SimpleDateFormat httpDate() {
        // The HTTP date form in GMT with US day and month names. A new formatter is made on every
        // call, so no SimpleDateFormat is shared between threads.
        SimpleDateFormat f = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("GMT"));
        return f;
    }

    /** Stores the Last-Modified header value as the file time */
    static void setLastModified(File file, String lastModified) {
        try {
            Date date = httpDate().parse(lastModified);
            if (date != null) {
                file.setLastModified(date.getTime());
            }
        } catch (ParseException ignored) {
        }
    }

    /** The file time as an If-Modified-Since value, or null when there is no file */
    static String getLastModified(File file) {
        return file != null && file.isFile() ? httpDate().format(new Date(file.lastModified())) : null;
    }

    final boolean isCachedOnDisk(String path, String dir) {
        return file(path, dir).isFile();
    }

    final InputStream getLastCacheStream(String path, String dir) {
        try {
            // A missing file throws FileNotFoundException, an IOException, so null is returned.
            return new FileInputStream(file(path, dir));
        } catch (IOException e) {
            return null;
        }
    }

    final void evictCache(String path, String dir) {
        file(path, dir).delete();
    }

    final void removeFile(String fileName, String dir) {
        file(fileName, dir).delete();
    }

    final void deleteFile(String path) {
        getFile(path).delete();
    }

    final void deleteDirectory(String path) {
        delete(getFile(path));
    }

    /** Empties the folder and keeps it */
    final void clearFolder(String path) {
        // listFiles gives null when the path is not a folder, and then nothing is deleted.
        File[] files = getFile(path).listFiles();
        if (files != null) {
            for (File f : files) {
                delete(f);
            }
        }
    }

    private static void delete(File f) {
        // The children are deleted first, because a folder can only be deleted once it is empty;
        // for a plain file listFiles is null.
        File[] files = f.listFiles();
        if (files != null) {
            for (File c : files) {
                delete(c);
            }
        }
        f.delete();
    }

    /** A key other than the stored one (e.g. "") empties the cache: its data belongs to another SDK version. */
    final void setCacheKey(String key) {
        byte[] stored = read(".cachekey", null);
        // A missing key file also counts as a mismatch, so a fresh root is cleared and stamped
        // with the key.
        if (stored == null || !new String(stored, StandardCharsets.UTF_8).equals(key)) {
            // The path "" resolves to root itself, so every cached file goes, the old key file
            // included.
            clearFolder("");
            write(".cachekey", "", key.getBytes(StandardCharsets.UTF_8));
        }
    }

    final void saveList(String name, List<?> list) {
        // Lists are stored as name.json directly under root.
        write(name + ".json", "", new Gson().toJson(list).getBytes(StandardCharsets.UTF_8));
    }

    final <T> List<T> loadList(String name, Class<T> type) {
        byte[] data = exists(name + ".json", "") ? read(name + ".json", "") : null;
        if (data == null) {
            return null;
        }
        // The parameterized ArrayList type makes Gson build objects of the given class rather than
        // generic maps. JSON errors are not caught here, unlike in loadObject.
        return new Gson().fromJson(new String(data, StandardCharsets.UTF_8), TypeToken.getParameterized(ArrayList.class, type).getType());
    }

    final <T> T loadObject(String fileName, String dir, Class<T> type) {
        byte[] data = exists(fileName, dir) ? read(fileName, dir) : null;
        try {
            return data == null ? null : new Gson().fromJson(new String(data, StandardCharsets.UTF_8), type);
        } catch (RuntimeException e) {
            return null;
        }
    }
}
