/*
 * Wraps Glide to load images either from a given path or from the server's "resources/" folder,
 * whose base comes from the login connection at construction. Calls form a chain: with(context)
 * makes a fresh instance, load or loadDefault set the pending request, and resize, displayWidth
 * and progress fill options and a progress bar that later calls read. into or intoCache then
 * attach a listener, apply the options and start the load; without a prior load they do nothing.
 * bitmap and bitmapDefault instead fetch synchronously and give null on any exception. The static
 * resize scales an existing Bitmap to a size read from a spec string.
 */
package com.belsaro.mdc.android.app;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.request.transition.Transition;
import com.belsaro.android.lib.util.BitmapUtils;
import com.belsaro.android.lib.util.NumberUtils;
import com.belsaro.mdc.android.gui.R;
import com.belsaro.mdc.android.log.Logger;

import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.lang3.StringUtils;

public class AppImage {

    public enum ResourceDataSource {
        UNDEFINED, LOCAL, REMOTE, DATA_DISK_CACHE, RESOURCE_DISK_CACHE, MEMORY_CACHE
    }

    public interface Callback {
        void onSuccess(ResourceDataSource resourceDataSource);
        void onError();
    }

    private static final boolean CLEAR_CACHE_FIRST_CALL = false;
    private static AtomicBoolean mFirstTimeCacheCleared = new AtomicBoolean(false);
    private String mRemoteResourcePath = "";

    private RequestManager mRequestManager = null;
    private RequestBuilder mRequestBuilder = null;
    private RequestOptions mOptions = null;
    private ProgressBar mPb = null;

    /**
     * Needs a logged-in connection: the base URL is read here, so a base of "srv/app" or
     * "srv/app/" both give "srv/app/resources/".
     */
    private AppImage(Context context) {
        // Build Glide settings
        mRequestManager = Glide.with(context);

        // Base path for remote resources
        String serverBaseUrl = AppLogin.getInstance().getConnectionParams().getServerBaseUrl();

        mRemoteResourcePath = serverBaseUrl.endsWith("/") ? serverBaseUrl + "resources/" : serverBaseUrl + "/resources/";
    }

    /**
     * The constructor always ends the path with "/", so the first branch is the one taken;
     * "logo.png" becomes "srv/app/resources/logo.png".
     */
    public String getDefaultRemoteResourcePath(String resource){
        return mRemoteResourcePath.endsWith("/") ? mRemoteResourcePath + resource : mRemoteResourcePath + "/" + resource;
    }

    /**
     * Reads "width=" and "height=" values that end at the next "&" or at the end of the string.
     * For "width=200&height=100" the bitmap is scaled to 200x100. For "width=200" alone, or an
     * empty spec, the default size is used instead. If the chosen size is not positive in both
     * dimensions, srcBitmap itself is returned.
     */
    public static Bitmap resize(Bitmap srcBitmap, String mediacaptureurispecs, int defaultWidth, int defaultHeight){
        int w = defaultWidth;
        int h = defaultHeight;

        // Estract resize data
        if(!StringUtils.isEmpty(mediacaptureurispecs)) {
            String fieldName =  "width=";
            // If "width=" is missing, the width stays 0 and the defaults are used.
            int index = mediacaptureurispecs.indexOf(fieldName);
            int lastIndex;
            int fetchedWidth = 0;
            if(index >= 0) {
                index += fieldName.length();
                // Width may be the last field, so a missing "&" means read to the end of the string.
                lastIndex = mediacaptureurispecs.indexOf("&", index);
                lastIndex = (lastIndex < 0 ? mediacaptureurispecs.length() : lastIndex);
                fetchedWidth = NumberUtils.convertStringToInteger(mediacaptureurispecs.substring(index, lastIndex));
            }

            fieldName =  "height=";
            index = mediacaptureurispecs.indexOf(fieldName);
            int fethcedHeight = 0;
            if(index >= 0) {
                index += fieldName.length();
                lastIndex = mediacaptureurispecs.indexOf("&", index);
                lastIndex = (lastIndex < 0 ? mediacaptureurispecs.length() : lastIndex);
                fethcedHeight = NumberUtils.convertStringToInteger(mediacaptureurispecs.substring(index, lastIndex));
            }

            // Both values must be positive; a spec giving only one dimension falls back to the
            // defaults for both.
            if(fetchedWidth > 0 && fethcedHeight > 0){
                w = fetchedWidth;
                h = fethcedHeight;
            }
        }

        // Scale only when a valid size is available, otherwise return the same bitmap
        if(w > 0 && h > 0){
            return BitmapUtils.createScaledBitmap(srcBitmap, w, h, 2);
        } else {
            return srcBitmap;
        }
    }

    public static AppImage with(Context context){
        return new AppImage(context);
    }

    /**
     * submit().get() blocks the calling thread until Glide finishes, and any failure, including an
     * interrupted wait, yields null.
     */
    public Bitmap bitmap(String resourcePath){
        Logger.d("AppImage - bitmap: " + resourcePath);
        try {
            // Get bitmap
            return mRequestManager.asBitmap().load(resourcePath).submit().get();
        } catch (Exception e) {
            return null;
        }

    }

    public AppImage load(String resourcePath){
        Logger.d("AppImage - load: " + resourcePath);
        try {
            // Each call replaces the pending request; if it throws, the previous builder, or null,
            // stays in place.
            mRequestBuilder = mRequestManager.load(resourcePath);
        } catch (Exception e) {
            // Do nothing
        }
        return this;
    }

    public Bitmap bitmapDefault(String resource){
        return bitmap(getDefaultRemoteResourcePath(resource));
    }

    public AppImage loadDefault(String resource){
        load(getDefaultRemoteResourcePath(resource));
        return this;
    }

    /**
     * Options are created lazily and shared by later calls. Once they exist, into skips its
     * centerInside and placeholder defaults.
     */
    public AppImage resize(int width, int height){
        if(mOptions == null){
            mOptions = new RequestOptions();
        }
        mOptions.override(width, height);
        return this;
    }

    public AppImage resize(int maxSize){
        if(mOptions == null){
            mOptions = new RequestOptions();
        }
        // A single value is used as both width and height.
        mOptions.override(maxSize);
        return this;
    }

    /**
     * Sets the same width and height override as resize(width, height).
     */
    public AppImage displayWidth(int maxWidth, int maxHeight){
        if(mOptions == null){
            mOptions = new RequestOptions();
        }
        mOptions.override(maxWidth, maxHeight);
        return this;
    }

    public AppImage progress(ProgressBar pb){
        mPb = pb;
        // The bar is shown at once and is hidden by the listener in into, on either success or
        // failure.
        if(pb != null) pb.setVisibility(View.VISIBLE);

        return this;
    }

    /**
     * img and callback may each be null; the listener reports the outcome and the target shows the
     * drawable.
     */
    public void into(final ImageView img, final Callback callback){
        // Add listener
        if(mRequestBuilder != null){
            mRequestBuilder.listener(new RequestListener() {
                @Override
                public boolean onLoadFailed(GlideException e, Object model, Target target, boolean isFirstResource) {
                    Logger.d("AppImage - onLoadFailed");
                    if(mPb != null) mPb.setVisibility(View.GONE);
                    if(e != null) e.printStackTrace();
                    if(callback != null){
                        callback.onError();
                    }
                    // Returning false lets Glide continue its normal failure handling instead of
                    // treating the event as consumed.
                    return false;
                }

                @Override
                public boolean onResourceReady(Object resource, Object model, Target target, DataSource dataSource, boolean isFirstResource) {
                    Logger.d("AppImage - onResourceReady");
                    if(mPb != null) mPb.setVisibility(View.GONE);

                    if(callback != null){
                        // Stays UNDEFINED if Glide reports a source not matched below.
                        ResourceDataSource resourceDataSource = ResourceDataSource.UNDEFINED;

                        switch (dataSource){
                            case LOCAL:
                                resourceDataSource = ResourceDataSource.LOCAL;
                                break;
                            case REMOTE:
                                resourceDataSource = ResourceDataSource.REMOTE;
                                break;
                            case DATA_DISK_CACHE:
                                resourceDataSource = ResourceDataSource.DATA_DISK_CACHE;
                                break;
                            case RESOURCE_DISK_CACHE:
                                resourceDataSource = ResourceDataSource.RESOURCE_DISK_CACHE;
                                break;
                            case MEMORY_CACHE:
                                resourceDataSource = ResourceDataSource.MEMORY_CACHE;
                                break;
                        }

                        callback.onSuccess(resourceDataSource);
                    }
                    return false;
                }
            });

            // Centering and the placeholder apply only when no resize or displayWidth call made
            // options first.
            if(mOptions == null){
                mOptions = new RequestOptions();
                mOptions.centerInside();
                mOptions.placeholder(R.drawable.default_img_placeholder);
            }
            mRequestBuilder.apply(mOptions);

            mRequestBuilder.into(new SimpleTarget() {
                @Override
                public void onResourceReady(Object resource, Transition transition) {
                    if(img != null && resource != null) {
                        try {
                            // load(String) on the RequestManager builds a Drawable request, so the
                            // cast matches what Glide delivers. With a null img the result is only
                            // reported to the callback.
                            img.setImageDrawable((Drawable) resource);
                            img.setVisibility(View.VISIBLE);
                        } catch (Exception e){
                            Logger.e(e);
                        }
                    }
                }
            });
        }
    }

    public void into(final ImageView img){
        into(img, null);
    }

    public void intoCache(final Callback callback){
        // Passing no view makes the load only fill Glide's caches and notify the callback.
        into(null, callback);
    }
}
