/*
 * Keeps a list of FileToSend entries in memory, loaded once from the "filetosend" cache file when
 * constructed. Every add, remove and clear changes the list and then rewrites the whole list to
 * the file as JSON, so the file follows memory after each change. Reads and counts work on memory
 * only, and get hands out a copy rather than the live list.
 */
package com.belsaro.mdc.android.store.cache;

import android.content.Context;

import com.google.gson.reflect.TypeToken;
import com.belsaro.mdc.android.model.FileToSend;

import java.util.ArrayList;

public abstract class ACacheFileToSend extends ACache  {

	// Properties
	private ArrayList<FileToSend> mFileToSend;
	private final static String CACHE_NAME = "filetosend";

	
	// ===================================================================================================================================================================
	// CONSTRUCTOR
	
	public ACacheFileToSend(Context context) {
		super(context, CACHE_NAME);
		
		readObj();
	}

	
	
	// ===================================================================================================================================================================
	// PRIVATE METHODS
	
	private void readObj() {
		String record = read();
		
		try {
			// A missing file makes record "", which Gson turns into null; malformed JSON throws
			// and is ignored. Both cases end in the empty-list fallback below.
			mFileToSend = mGSon.fromJson(record, new TypeToken<ArrayList<FileToSend>>(){}.getType());
		} catch (Exception e) {
			// Skip exception
		}
		
		// After this, mFileToSend is never null, so the public methods need no null checks.
		if (mFileToSend == null) {
			mFileToSend = new ArrayList<>();
		}
	}
	
	
	private void writeObj() {
		try {
			String json = mGSon.toJson(mFileToSend, new TypeToken<ArrayList<FileToSend>>() {}.getType());
			write(json);
		} catch (Exception e) {
			// If serialization fails, the in-memory list is emptied while the file keeps whatever
			// it last held.
			mFileToSend = new ArrayList<>();
		}
	}

	
	
	// ===================================================================================================================================================================
	// PUBLIC METHODS
	

	public ArrayList<FileToSend> get() {
		// ArrayList.clone is shallow: callers may add to or remove from the returned list without
		// touching the cache, but the FileToSend objects themselves are shared.
		return (ArrayList<FileToSend>) mFileToSend.clone();
	}
	
	
	public void add(FileToSend fileToSend) {
		mFileToSend.add(fileToSend);
		writeObj();
	}
	
	
	public void remove(FileToSend fileToSend) {
		// ArrayList.remove drops only the first element equal to the argument; if none matches,
		// the list is unchanged but still rewritten.
		mFileToSend.remove(fileToSend);
		writeObj();
	}

	
	public int count() {
		return mFileToSend.size();
	}
	
	
	public int count(int idq) {
		int count = 0;
		// For example, entries with idq 3, 5, 3 give count(3) = 2 and count(7) = 0.
		for (FileToSend fileToSend : mFileToSend) {
			if (fileToSend.getIdq() == idq) {
				count++;
			}
		}
		return count;
	}

	
	public void clear() {
		mFileToSend.clear();
		writeObj();
	}

}
