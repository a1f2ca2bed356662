/*
 * Records one pending upload and defines equality on the answer keys plus filepath, so a list of
 * them can find or remove an entry by value after a JSON round trip.
 */
package com.belsaro.mdc.android.model;

import com.belsaro.android.lib.model.JSONModel;

/**
 * A media file of a saved answer (idq, idgr, idd, progressivo) waiting to be uploaded. The list of
 * them is kept as JSON in the file-to-send cache, so two instances with the same values are equal.
 */
public class FileToSend extends JSONModel {

	private static final long serialVersionUID = 6113460466916447063L;

	private int idq;
	private int idgr;
	private int idd;
	private int progressivo;
	private String filepath;
	/**
	 * status is outside equals and hashCode: two entries that differ only in status, such as 0 and
	 * 1, compare equal.
	 */
	private int status;

	public FileToSend(int idq, int idgr, int idd, int progressivo, String filepath, int status) {
		this.idq = idq;
		this.idgr = idgr;
		this.idd = idd;
		this.progressivo = progressivo;
		this.filepath = filepath;
		this.status = status;
	}

	public int getIdq() {
		return idq;
	}

	public int getIdgr() {
		return idgr;
	}

	public int getIdd() {
		return idd;
	}

	public int getProgressivo() {
		return progressivo;
	}

	public String getFilepath() {
		return filepath;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (!(o instanceof FileToSend)) return false;
		FileToSend f = (FileToSend) o;
		return idq == f.idq && idgr == f.idgr && idd == f.idd && progressivo == f.progressivo
				&& (filepath == null ? f.filepath == null : filepath.equals(f.filepath));
	}

	@Override
	public int hashCode() {
		// Folds the same five fields as equals with the usual multiply-by-31 step; a field added
		// to one method must be added to the other, or equal objects could hash apart.
		int h = idq;
		h = 31 * h + idgr;
		h = 31 * h + idd;
		h = 31 * h + progressivo;
		return 31 * h + (filepath != null ? filepath.hashCode() : 0);
	}

	@Override
	public String toString() {
		return "FileToSend [idq=" + idq + ", idgr=" + idgr + ", idd=" + idd + ", progressivo=" + progressivo
				+ ", filepath=" + filepath + ", status=" + status + "]";
	}
}
