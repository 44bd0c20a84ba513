// Stand-in for the camera maker's stream SDK: what AVIStreamer reports about a recording. Called
// off the main thread.
package com.jieli.lib.stream.interfaces;

public interface OnRecordListener {

	/**
	 * A new file has been opened.
	 */
	void onStart(String filePath);

	/**
	 * A file has been closed.
	 *
	 * @param isSuccess  the file was written completely
	 * @param isContinue recording goes on in a new file (the duration ran out)
	 */
	void onCompletion(String filePath, boolean isSuccess, boolean isContinue);

	/**
	 * Recording stopped on an error.
	 */
	void onError(int state, String messages);
}
