/*
 * Static wrappers over commons-io FilenameUtils, each passing its result through this package's
 * StringUtils.trim. The extension is taken after the last dot only: "x.tar.gz" gives extension
 * "gz" and base name "x.tar".
 */
package com.belsaro.android.lib.util;

import org.apache.commons.io.FilenameUtils;

/**
 * Parts of a file path, as commons-io reads them; "" for null.
 */
public class FileNameUtils {

	private FileNameUtils() {
	}

	/** "pdf" for "/a/b/file.pdf"; "" when the name has no dot. */
	public static String getExtension(String path) {
		return StringUtils.trim(FilenameUtils.getExtension(path));
	}

	/** "file" for "/a/b/file.pdf". */
	public static String getBaseName(String path) {
		return StringUtils.trim(FilenameUtils.getBaseName(path));
	}

	/** "/a/b/" for "/a/b/file.pdf". */
	public static String getFullPath(String path) {
		return StringUtils.trim(FilenameUtils.getFullPath(path));
	}
}
