/*
 * Holds the current folder and the entries it shows. refresh rebuilds mEntries from listEntries
 * and the adapter's labels in the same order, so a tapped position maps straight to a File. The
 * callback decides whether a choice closes the dialog; returning false keeps it open for another
 * pick. Without a callback, a file tap closes the dialog and a folder long tap does nothing. show
 * builds a new list and dialog on each call.
 */
package com.belsaro.mdc.android.gui.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Environment;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.belsaro.mdc.android.gui.R;
import com.belsaro.mdc.android.gui.dialog.callback.FileChooserDialogCallback;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Lets the user browse the device storage and pick a file. A tap on a folder opens it, a long tap
 * chooses the folder itself; ".." goes up. Only files whose extension is among the available
 * types are listed (all files when none are set). The dialog closes when the callback accepts
 * the choice.
 */
public class FileChooserDialog {

	private final Context mContext;
	private FileChooserDialogCallback mCallback;
	/**
	 * Lower case, without the dot and never "*". Empty means every file is listed.
	 */
	private List<String> mExtensions = new ArrayList<>();
	private File mCurrentDir;
	private final List<File> mEntries = new ArrayList<>();
	private ArrayAdapter<String> mAdapter;
	private AlertDialog mDialog;

	public FileChooserDialog(Context context) {
		mContext = context;
		// Browsing starts at the external storage root.
		mCurrentDir = Environment.getExternalStorageDirectory();
	}

	public void setFileChooserListener(FileChooserDialogCallback callback) {
		mCallback = callback;
	}

	/**
	 * File extensions to list, with or without the dot ("pdf", ".jpg"); "*" or none lists all.
	 */
	public void setAvailableMimeTypes(String[] extensions) {
		mExtensions = new ArrayList<>();
		if (extensions != null) {
			for (String ext : extensions) {
				// Example: " .PDF " becomes "pdf". Blank entries and "*" are dropped, so {"*"}
				// lists all files.
				String e = ext.trim().toLowerCase(Locale.ROOT);
				if (e.startsWith(".")) e = e.substring(1);
				if (!e.isEmpty() && !e.equals("*")) mExtensions.add(e);
			}
		}
	}

	public void show() {
		ListView listView = new ListView(mContext);
		mAdapter = new ArrayAdapter<>(mContext, android.R.layout.simple_list_item_1, new ArrayList<>());
		listView.setAdapter(mAdapter);
		// The position indexes mEntries because refresh fills the adapter in the same order.
		listView.setOnItemClickListener((parent, view, position, id) -> onEntryClick(mEntries.get(position)));
		listView.setOnItemLongClickListener((parent, view, position, id) -> {
			File entry = mEntries.get(position);
			// A long tap on a file does nothing, but returning true still consumes the event.
			if (entry.isDirectory() && mCallback != null && mCallback.onDirectorySelected(entry)) {
				mDialog.dismiss();
			}
			return true;
		});
		mDialog = new AlertDialog.Builder(mContext)
				.setTitle(R.string.fileChooserTitle)
				.setView(listView)
				.setNegativeButton(android.R.string.cancel, null)
				.create();
		refresh();
		mDialog.show();
	}

	private void onEntryClick(File entry) {
		if (entry.isDirectory()) {
			mCurrentDir = entry;
			refresh();
		} else if (mCallback == null || mCallback.onFileSelected(entry)) {
			mDialog.dismiss();
		}
	}

	/** The entries of the current folder: "..", then folders, then the matching files, by name. */
	List<File> listEntries() {
		List<File> dirs = new ArrayList<>();
		List<File> files = new ArrayList<>();
		// listFiles returns null for a folder it cannot read, which then shows only the parent
		// entry, if any.
		File[] children = mCurrentDir != null ? mCurrentDir.listFiles() : null;
		if (children != null) {
			// Sorted once before the split, so folders and files each stay in name order, ignoring
			// case.
			Arrays.sort(children, (a, b) -> a.getName().compareToIgnoreCase(b.getName()));
			for (File child : children) {
				// Hidden entries are skipped, folders included.
				if (child.isHidden()) continue;
				if (child.isDirectory()) {
					dirs.add(child);
				} else if (isAccepted(child)) {
					files.add(child);
				}
			}
		}
		List<File> entries = new ArrayList<>();
		File parent = mCurrentDir != null ? mCurrentDir.getParentFile() : null;
		// The parent is listed only when it can be read.
		if (parent != null && parent.canRead()) entries.add(parent);
		entries.addAll(dirs);
		entries.addAll(files);
		return entries;
	}

	private boolean isAccepted(File file) {
		if (mExtensions.isEmpty()) return true;
		String name = file.getName().toLowerCase(Locale.ROOT);
		int dot = name.lastIndexOf('.');
		// When a filter is set, a name without a dot is left out. "a.tar.gz" matches only "gz".
		return dot >= 0 && mExtensions.contains(name.substring(dot + 1));
	}

	private void refresh() {
		mEntries.clear();
		mEntries.addAll(listEntries());
		mAdapter.clear();
		File parent = mCurrentDir != null ? mCurrentDir.getParentFile() : null;
		for (File entry : mEntries) {
			// The parent is recognised by equality and labelled with the parent-folder string
			// instead of its name.
			if (entry.equals(parent)) {
				mAdapter.add(mContext.getString(R.string.fileChooserParentDir));
			} else {
				// Folders get a trailing "/" so they stand apart from files.
				mAdapter.add(entry.isDirectory() ? entry.getName() + "/" : entry.getName());
			}
		}
		mAdapter.notifyDataSetChanged();
		// show calls refresh after creating the dialog, so the title resource is replaced by the
		// folder path straight away.
		if (mDialog != null && mCurrentDir != null) {
			mDialog.setTitle(mCurrentDir.getAbsolutePath());
		}
	}
}
