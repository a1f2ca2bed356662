/*
 * Downloads a remote resource into an app-owned folder, or hands back the local copy when one
 * already exists. A caller starts with build(), sets the remote URL and the local relative path
 * with a load method, adds options with the config methods, and ends with getResource().
 * getResource() resolves and checks the local path under the root folder. It then either reports
 * the existing file or runs downloadFile(), on a background thread when the calling thread has a
 * Looper and inline otherwise. Each outcome goes to the optional Callback together with the
 * caller's tag.
 */
package com.belsaro.mdc.android.app;

import android.net.Uri;
import android.os.Looper;
import android.os.Message;

import com.belsaro.android.lib.util.StringUtils;
import com.belsaro.mdc.android.log.Logger;
import com.belsaro.mdc.android.network.client.MdcHttpClient;
import com.belsaro.mdc.android.network.client.MdcHttpRequest;
import com.belsaro.mdc.android.network.client.MdcHttpResponse;
import com.belsaro.mdc.android.network.util.NetworkUtil;
import com.belsaro.mdc.android.os.MHandler;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;

import okhttp3.Request;

import org.apache.commons.io.IOUtils;

public class AppResources {

    private static final String TAG = "APP_RESOURCES";
    /**
     * Counts total attempts, not extra ones: with the default of 2, downloadFile sends at most two
     * requests.
     */
    private static final int DEFAULT_RETRY_COUNT = 2;

    /**
     * Computed once, when the class is loaded, from the App singleton's external files directory,
     * so App must already be set up by then.
     */
    private static final String PUBLIC_ROOT_DOWNLOAD_FOLDER_NAME = App.getInstance().getExternalFilesDir(null).getAbsolutePath();
    /**
     * Internal-storage root used by default for downloads; the constructor copies it into
     * mLocalRootFolderPath.
     */
    private static final String PRIVATE_ROOT_DOWNLOAD_FOLDER_NAME = App.getInstance().getFilesDir().getAbsolutePath() + "/download";

    // Attributes
    private String mServerBaseUrl = "";
    /**
     * Stays null until a load method runs; getResource(true) returns this value when the local
     * path is rejected or the file must be downloaded.
     */
    private String mRemoteResourcePath = null;
    private ResourceVisibility mVisibility = ResourceVisibility.AUTO;
    private String mLocalRootFolderPath = "";
    /**
     * Joined to the root folder with a "/" to form the destination file path.
     */
    private String mLocalRelativeResourcePath = "";
    private boolean mForceDownload = false;
    private Object mTag = null;
    private AppResources.Callback mCallback = null;
    private int mRetryCount = DEFAULT_RETRY_COUNT;

    public interface Callback {
        void onFinish(boolean success, Uri uriResource, Object tag);
    }

    public static enum ResourceVisibility {
        AUTO,
        PUBLIC,
        PRIVATE
    }

    public static String getDownloadFolder() {
        return PRIVATE_ROOT_DOWNLOAD_FOLDER_NAME;
    }

    public static String getPublicDownloadFolder() {
        return PUBLIC_ROOT_DOWNLOAD_FOLDER_NAME;
    }

    /**
     * Matches the private root anywhere in the string, not only as a prefix.
     */
    public static boolean isPrivateFile(String absolutePath) {
        return absolutePath.contains(PRIVATE_ROOT_DOWNLOAD_FOLDER_NAME);
    }

    public static boolean isPrivateFile(File f) {
        return isPrivateFile(f.getAbsolutePath());
    }



    // =============================================================================================================================================================================
    // AppResources - Constructor

    public static AppResources build() {
        return new AppResources();
    }

    /**
     * Adds a trailing slash when needed so that loadDefault can append "resources/" directly: a
     * base ending in "app" becomes "app/".
     */
    private AppResources() {
        mServerBaseUrl = AppLogin.getInstance().getConnectionParams().getServerBaseUrl();
        if (!mServerBaseUrl.endsWith("/")) {
            mServerBaseUrl += "/";
        }
        // Default local root folder
        mLocalRootFolderPath = getDownloadFolder();
    }

    // =============================================================================================================================================================================
    // AppResources - Load

    /**
     * From absolute path
     * @param absolutePath
     */
    public AppResources load(String absolutePath) {
        try {
            mRemoteResourcePath = absolutePath;
            URL url = new URL(absolutePath);
            // Only the URL path is kept, lowercased, so a path of /Docs/A.PDF is stored as
            // /docs/a.pdf. If the URL is malformed, the remote path is already set but the
            // relative path keeps its earlier value, "" on a new instance, which later fails the
            // inside-root check.
            mLocalRelativeResourcePath = url.getPath().toLowerCase();
        } catch (Exception e) {
            Logger.d(TAG, "load(absolutePath)  - invalid URL: " + absolutePath);
        }
        return this;
    }

    /**
     * From absolute path and local path
     * @param absolutePath
     * @param localPath
     */
    public AppResources load(String absolutePath, String localPath) {
        try {
            mRemoteResourcePath = absolutePath;
            // The local path is stored as given, with no lowercasing and no checks;
            // getLocalResourceAbsolutePath rejects it later if it resolves outside the root
            // folder.
            mLocalRelativeResourcePath = localPath;
        } catch (Exception e) {
            Logger.d(TAG, "load(absolutePath, localName) - invalid URL: " + absolutePath);
        }
        return this;
    }

    /**
     * Returns true if parameter is an absolute URL (false if it is a relative path)
     * @param absolutePath
     */
    private boolean isAbsolutePath(String absolutePath) {
        absolutePath = StringUtils.trim(absolutePath);
        return absolutePath.toLowerCase().startsWith("http://") || absolutePath.toLowerCase().startsWith("https://");
    }

    /**
     * From relative path to default directory "resources"
     * @param relativePath
     */
    public AppResources loadDefault(String relativePath) {
        // Backslashes become slashes and one leading slash is dropped, so \img\Logo.PNG becomes
        // img/Logo.PNG. That gives the remote base + "resources/img/Logo.PNG" and the local
        // "img/logo.png".
        String cleanRelative = StringUtils.replace(relativePath, "\\", "/");
        if (cleanRelative.startsWith("/")) {
            cleanRelative = (cleanRelative.length()>1) ? cleanRelative.substring(1) : "";
        }

        // Remote path
        String absolutePath = mServerBaseUrl + "resources/" + cleanRelative;

        try {
            mRemoteResourcePath = absolutePath;
            mLocalRelativeResourcePath = cleanRelative.toLowerCase(); // N.B. local paths are lowercase
        } catch (Exception e) {
            Logger.d(TAG, "loadDefault(relativePath) - invalid URL: " + mRemoteResourcePath);
        }
        return this;
    }



    // =============================================================================================================================================================================
    // AppResources - Config

    /**
     * Visibility (determines root folder for local download)
     * @param visibility
     */
    public AppResources visibility(ResourceVisibility visibility) {
        mVisibility = visibility;
        return this;
    }

    /**
     * Force download even if file already exist at local path
     * @param force
     */
    public AppResources forceDownload(boolean force) {
        mForceDownload = force;
        return this;
    }

    /**
     * Tag returned at onFinish() when called
     * @param tag
     */
    public AppResources tag(Object tag) {
        mTag = tag;
        return this;
    }

    /**
     * Listener (optional callback to retrieve resource after download)
     * @param callback
     */
    public AppResources listener(AppResources.Callback callback) {
        mCallback = callback;
        return this;
    }

    /**
     * Retry to download n times before return error (default = {@value #DEFAULT_RETRY_COUNT})
     * @param retryCount
     */
    public AppResources retry(int retryCount) {
        mRetryCount = retryCount;
        return this;
    }

    // =============================================================================================================================================================================
    // AppResources - Get resource

    public String getResource() {
        return getResource(false);
    }

    /**
     * Returns the local absolute path. With the flag set, it returns the remote URL instead
     * whenever a download is needed or the local path is rejected. On the async path the return
     * comes before the file exists, and the result arrives only through the callback.
     */
    public String getResource(boolean returnRemotePathIfLocalNotExist) {
        // Absolute local path of resource
        String resourceAbsolutePath = getLocalResourceAbsolutePath();
        if (resourceAbsolutePath == null) {
            if (mCallback!=null) {
                mCallback.onFinish(false, null, mTag);
            }
            // A rejected local path reports failure through the callback before returning, so the
            // caller sees it both ways.
            return returnRemotePathIfLocalNotExist ? mRemoteResourcePath : null;
        }
        // Local resource
        final File localResource = new File(resourceAbsolutePath);

        Logger.d(TAG, "getResource() localResource: " + resourceAbsolutePath);

        // Check local resource if exist return it (don't make synch request)
        if (localResource.exists() && !mForceDownload) {
            // Resource is already present, return it to listener callback
            Uri localResourceUri = Uri.fromFile(localResource);
            if (mCallback!=null) {
                Logger.d(TAG, "getResources(" + returnRemotePathIfLocalNotExist + ") - return local media: " + localResourceUri);
                mCallback.onFinish(true, localResourceUri, mTag);
            }
        } else {
            // Resource is NOT already present. make synch request
            if (returnRemotePathIfLocalNotExist) {
                // Return remote path of resource if local resource not present
                resourceAbsolutePath = mRemoteResourcePath;
            }

            // A Looper on the calling thread means it can receive handler messages, so the
            // download runs on its own thread and the result is posted back. Without one the
            // download blocks the caller.
            final boolean haveALooper = (Looper.myLooper() != null);

            if (haveALooper) {
                // posts on the current looper thread
                final MHandler callbackHandler = new MHandler() {
                    @Override
                    public void handleMessage(Message message) {
                        Uri resource = null;
                        if (message.obj != null) {
                            resource = (Uri) message.obj;
                        }
                        // mCallback is not null-checked here because the background thread sends a
                        // message only when mCallback is set. A null obj, from a failed download,
                        // becomes onFinish(false, null, tag).
                        mCallback.onFinish(resource != null, resource, mTag);
                    }
                };

                // This thread runs in the background
                Thread backgroundThread = new Thread() {
                    public void run() {
                        Uri resource = null;
                        try {
                            // Download resource
                            if (downloadFile(mRemoteResourcePath, localResource)) {
                                resource = Uri.fromFile(localResource);
                            }
                        } catch (Exception e) {
                            resource = null;
                            Logger.e(e);
                        }

                        // haveALooper is always true inside this branch, so only the mCallback
                        // check decides whether a message is sent.
                        if (mCallback != null && haveALooper) {
                            Message message = callbackHandler.obtainMessage();
                            message.obj = resource;
                            callbackHandler.sendMessage(message);
                        }
                        Logger.d(TAG, "getResources(" + returnRemotePathIfLocalNotExist + ") - return thread media: " + resource);
                    }
                };
                // execute the background thread
                backgroundThread.start();
            } else {
                // Run on the current thread
                Uri resource = null;
                try {
                    // Blocks the current thread for every attempt in downloadFile before the
                    // callback runs.
                    if (downloadFile(mRemoteResourcePath, localResource)) {
                        resource = Uri.fromFile(localResource);
                    }
                } catch (Exception e) {
                    resource = null;
                    Logger.e(e);
                }
                if (mCallback!=null) {
                    mCallback.onFinish(resource!=null, resource, mTag);
                }
            }
        }

        return resourceAbsolutePath;
    }






    // =============================================================================================================================================================================
    // Private support methods

    private String getLocalResourceAbsolutePath() {
        // Check Visibility
        if (mVisibility == ResourceVisibility.PUBLIC) {
            mLocalRootFolderPath = getDownloadFolder();
        } else if (mVisibility == ResourceVisibility.PRIVATE) {
            mLocalRootFolderPath = getDownloadFolder();
        }

        // Creates the root folder on every call; a failure here is not checked and surfaces later
        // as a failed write.
        File rootDir = new File(mLocalRootFolderPath);
        rootDir.mkdirs();

        // Check Local path
        String destLocalFilePath = mLocalRootFolderPath + "/" + mLocalRelativeResourcePath;
        // The built path can hold "..", an absolute-looking part or an empty relative path. A path
        // that does not resolve strictly below the root returns null, and getResource treats that
        // as failure.
        if (!isInsideFolder(rootDir, new File(destLocalFilePath))) {
            Logger.d(TAG, "getLocalResourceAbsolutePath - local path outside root folder: " + mLocalRelativeResourcePath);
            return null;
        }
        // Create local dir
        int index = destLocalFilePath.lastIndexOf("/");
        // Only the parent directory of the file is created, not the file itself. The file is
        // created later when downloadFile opens its output stream.
        if (index>0) {
            String destLocalDirPath = destLocalFilePath.substring(0, index);
            // The directory is taken from the file path as is, so it is the file's real parent.
            File destLocalDir = new File(destLocalDirPath);
            if (!destLocalDir.exists()) {
                boolean success = destLocalDir.mkdirs();
                Logger.d(TAG, "getLocalResourceAbsolutePath - create local folder: " +  destLocalDir.toString() + " : " + success);
            }
        }
        return destLocalFilePath;
    }


    /**
     * Compares canonical paths, so ".." segments and symbolic links are resolved first. The
     * appended separator stops a sibling such as ".../downloads/x" from matching the root
     * ".../download", and the root itself is not counted as inside. An IOException while resolving
     * returns false.
     */
    private static boolean isInsideFolder(File baseDir, File file) {
        try {
            String basePath = baseDir.getCanonicalPath();
            String filePath = file.getCanonicalPath();
            return filePath.startsWith(basePath.endsWith(File.separator) ? basePath : basePath + File.separator);
        } catch (IOException e) {
            return false;
        }
    }


    /**
     * Tries up to mRetryCount times and returns true only when a successful response was written
     * to outputFile and the file is not empty. With a count of 0 or less no request is made and
     * the result is false.
     */
    private boolean downloadFile(String remoteUrlFile, File outputFile) {
        Logger.d(TAG, "downloadFile - Downloading file: " + remoteUrlFile);

        boolean okDownload = false;
        for (int i=0; i<mRetryCount; i++) {
            // Download file
            {
                BufferedInputStream in = null;
                FileOutputStream out = null;
                try {
                    // Request
                    MdcHttpClient client = MdcHttpClient.getInstance();
                    Request okHttpRequest = new Request.Builder().url(remoteUrlFile).get().build();
                    // The base URL extracted from the full URL and the BEARER_AND_MDC mode are
                    // passed to the shared client, which handles them.
                    MdcHttpRequest request = new MdcHttpRequest(NetworkUtil.getBaseUrl(remoteUrlFile), okHttpRequest, MdcHttpRequest.RequestHeader.BEARER_AND_MDC);
                    // Execute
                    MdcHttpResponse response = client.execute(request);
                    // Write to local file
                    if (response.isOk()) {
                        // Copy file stream
                        in = new BufferedInputStream(response.getBodyAsInputStream());
                        // Overwrites any existing file at this path, which is how forceDownload
                        // replaces an earlier copy.
                        out = new FileOutputStream(outputFile);
                        IOUtils.copy(in, out);
                        okDownload = true;
                        Logger.d(TAG, "downloadFile -  downlaoded " + remoteUrlFile);
                        okDownload = true;
                    } else {
                        Logger.d(TAG, "downloadFile " + remoteUrlFile + " error (" +response.code() + ")");
                    }
                } catch (Exception e) {
                    Logger.e(e);
                    Logger.d(TAG, "downloadFile - " + remoteUrlFile + " error (" +e.getMessage() + ")");
                } finally {
                    // close output stream
                    if (out != null) {
                        // Streams are closed in the finally block even when the copy throws; close
                        // errors are ignored so they cannot hide the download result.
                        try {
                            out.flush();
                        } catch (Exception e) {
                        }
                    }
                    if (out != null) {
                        try {
                            out.close();
                        } catch (Exception e) {
                        }
                    }
                    // close input stream
                    if (in != null) {
                        try {
                            in.close();
                        } catch (Exception e) {
                        }
                    }
                }
            }




            // Size check
            if (okDownload) {
                Logger.d(TAG, "downloadFile -  " + remoteUrlFile + " checking size");

                long message_lenght = 0;
                try {
                    message_lenght = outputFile.length();
                    // A copy that wrote zero bytes still counts as a failure, so an empty body
                    // triggers another attempt.
                    if (message_lenght > 0) {
                        Logger.d(TAG, "downloadFile - " + remoteUrlFile + " size ok (" + message_lenght + ")");
                        okDownload = true;
                    } else {
                        Logger.d(TAG, "downloadFile - " + remoteUrlFile + " invalid size (local: " + message_lenght + ")");
                        okDownload = false;
                    }
                } catch (Exception e) {
                    Logger.e(e);
                    okDownload = false;
                }
            }

            // If last attempt ok return
            if (okDownload) {
                break;
            }

            // if last attempt not ok delete file
            {
                // Runs after every failed attempt, including the last, so a failed download leaves
                // no partial or empty file behind. Delete returns false harmlessly if the file was
                // never created.
                boolean isDeleted = outputFile.delete();
                Logger.d(TAG, "downloadFile - " + outputFile.getAbsolutePath() + " deleted " +isDeleted);
            }
        }


        return okDownload;
    }


}
