/*
 * Copies the app's bundled assets into the app's files directory through FileCache. copyAssets
 * lists one asset folder and sends each entry whose name contains a dot to copyAssetFile and every
 * other entry to copyAssetDir, which copies that folder's entries one level down. The chosen asset
 * folder is kept in a static field, so it carries over into later calls. Each step reports success
 * as a boolean, and the callers fold these into one result.
 */
package com.quadarix.mapssdk;

import android.content.Context;
import android.text.TextUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

class AssetCopier {

	public static final String LOG_TAG = "b";

	private static String targetPath = "";
	private static String assetsRoot = "";
	private static String filesDir;

	static boolean copyAssets(Context context, String assetsPath, String filesPath) {

        filesDir = context.getFilesDir().getPath();

		if(!TextUtils.isEmpty(filesPath)) {
			targetPath = filesDir + File.separator + filesPath;
		}

        // An empty assetsPath leaves assetsRoot as it was, so a later call without a path lists
        // the folder chosen by an earlier call, or the asset root when none was ever set.
        if(!TextUtils.isEmpty(assetsPath)) {
            assetsRoot = assetsPath;
        }

        final ArrayList<Boolean> copyResults;
        try {
            String files[] = context.getAssets().list(assetsRoot);
            if(files == null) {
            	if (dbglog.isDeveloperMode()) {
                    dbglog.LogI(LOG_TAG, "Assets folder is empty");
                }
				return false;
            }

            copyResults = new ArrayList<>(files.length);

            for (int fileCounter = 0; fileCounter < files.length; ++fileCounter) {
                String fileName = files[fileCounter];
                // A dot marks a file: "style.json" is copied directly, while "fonts" is treated as
                // a folder and copied from "fonts" or "<root>/fonts".
                if (fileName.contains(".")) {
                    copyResults.add(copyAssetFile(context, fileName, TextUtils.isEmpty(assetsRoot) ? null : assetsRoot));
                }
                else {
                    copyResults.add(copyAssetDir(context, TextUtils.isEmpty(assetsRoot) ? fileName : assetsRoot + File.separator + fileName));
                }
            }
        }
        catch (IOException e) {
            e.printStackTrace();
            return false;
        }
        // True only when no entry failed; a folder that lists no entries gives an empty result
        // list and so true.
        return !copyResults.contains(Boolean.FALSE);
    }

    private static boolean copyAssetDir(Context context, String path) throws IOException {
        String files[] = context.getAssets().list(path);
        FileCache.init();
        FileCache.ensureDir(path);

        if(files == null) {
        	if (dbglog.isDeveloperMode()) {
                dbglog.LogI(LOG_TAG, "Asset Subdirectory is empty : " + path);
            }
        	return false;
        }

        final ArrayList<Boolean> copyResults = new ArrayList<>(files.length);
        for(int fileCounter = 0 ; fileCounter < files.length; ++fileCounter)  {
            copyResults.add(copyAssetFile(context, files[fileCounter], path));
        }

        return !copyResults.contains(Boolean.FALSE);
    }

    private static boolean copyAssetFile(Context c, String filename, String path) throws IOException {

    	final String assetFile;

    	if(path == null) {
    		assetFile = filename ;
    	} else {
    		assetFile = path + File.separator + filename ;
    	}

        InputStream in = c.getAssets().open( assetFile );

        if(path != null) {
            FileCache.init();
            FileCache.ensureDir(path);
		}

        FileCache.init();
        File file = FileCache.write(filename, path != null ? path : "", in);
        return ( file != null ) ;
    }
}
