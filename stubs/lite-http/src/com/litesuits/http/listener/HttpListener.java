// Stand-in for the HTTP client library: the callbacks of one request. Override the ones needed.
package com.litesuits.http.listener;

import com.litesuits.http.exception.HttpException;
import com.litesuits.http.request.AbstractRequest;
import com.litesuits.http.response.Response;

public class HttpListener<T> {

	/**
	 * The app asks for (true, true, false): callbacks on the main thread and onLoading while the
	 * body is read, which is what every request here does.
	 */
	public HttpListener(boolean runOnUiThread, boolean readingNotify, boolean uploadingNotify) {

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
