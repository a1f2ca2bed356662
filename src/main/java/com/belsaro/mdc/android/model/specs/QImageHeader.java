/*
 * Holder for a header image path, created empty and filled by setPath or from JSON; the path
 * starts as "", but setPath stores null as given.
 */
package com.belsaro.mdc.android.model.specs;

import java.io.Serializable;

/**
 * Header image of a question, given as JSON in the question's "|QHI:{...}|" option: the path or
 * address of the image.
 */
public class QImageHeader implements Serializable {

	private static final long serialVersionUID = 2781183526386839413L;

	private String path = "";

	public QImageHeader() {
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}
}
