/*
 * Keeps one JSON text file per cache name in the app's private files directory and gives
 * subclasses raw string read and write access to it, along with a shared Gson instance for
 * serializing. Neither call throws: a failed read returns an empty string and a failed write is
 * only logged.
 */
package com.belsaro.mdc.android.store.cache;

import android.content.Context;

import com.google.gson.Gson;
import com.belsaro.mdc.android.log.Logger;

import java.io.File;

import org.apache.commons.io.FileUtils;

public abstract class ACache {

	// Json GSON
	protected static final Gson 	mGSon   = new Gson();
	
	// Properties
	private String 	mName;
	private File 	mFile;


	// ===================================================================================================================================================================
	// CONSTRUCTOR
	
	public ACache(Context context, String cacheName) {
		mName = cacheName;
		// The file name uses the lowercased cache name, so "FileToSend" and "filetosend" both map
		// to cache-filetosend.json, while mName keeps the name as passed.
		cacheName = "cache-" + cacheName.toLowerCase() + ".json";
		mFile = new File(context.getFilesDir(), cacheName);
	}

	
	// ===================================================================================================================================================================
	// PROTECTED METHODS
	
	protected String read() {
		// The empty string is what callers get when the file is missing or unreadable, so they
		// must treat "" as no stored data.
		String response = "";
		try {
			response = FileUtils.readFileToString(mFile, "UTF-8");
		} catch (Exception e) {
			// SKIP
			Logger.d("Cache file not found " + mFile.getAbsolutePath());
		}
		
		return response;
	}
	
	
	protected void write(String record) {
		try {
			// Replaces the whole file content with the record; on failure the exception is logged
			// and the old content may remain.
			FileUtils.write(mFile, record, "UTF-8");
		} catch (Exception e) {
			Logger.e(e);
		}
	}
	
	
}
