// Stand-in for the HTTP client library: the callbacks of one request. Override the ones needed.
package com.litesuits.http.listener;

import com.litesuits.http.exception.HttpException;
import com.litesuits.http.request.AbstractRequest;
import com.litesuits.http.response.Response;

public class HttpListener<T> {
	private final boolean runOnUiThread;
	private final boolean readingNotify;
	private final boolean uploadingNotify;

	/**
	 * @param runOnUiThread   callbacks are posted to the main Looper; otherwise they run on the
	 *                        request's worker thread
	 * @param readingNotify   onLoading is called while the body is read
	 * @param uploadingNotify kept for the callers; nothing is uploaded
	 */
	public HttpListener(boolean runOnUiThread, boolean readingNotify, boolean uploadingNotify) {
		this.runOnUiThread = runOnUiThread;
		this.readingNotify = readingNotify;
		this.uploadingNotify = uploadingNotify;
	}

	public boolean isRunOnUiThread() {
		return runOnUiThread;
	}

	public boolean isReadingNotify() {
		return readingNotify;
	}

	public boolean isUploadingNotify() {
		return uploadingNotify;
	}

	public void onSuccess(T data, Response<T> response) {

	}

	public void onFailure(HttpException e, Response<T> response) {

	}

	/**
	 * @param total the body length, or 0 when the server did not send one
	 * @param len   the bytes read so far
	 */
	public void onLoading(AbstractRequest<T> request, long total, long len) {

	}
}
