package com.netease.rpmms.update;

public interface DownloadListener {
	/**
	 * Called when the download progress of a file changes.
	 * 
	 * @param progress
	 *            the download progress in terms of percentage (i.e. [0-100]).
	 */
	public void onProgressChanged(int progress);
}
