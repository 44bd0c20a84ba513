// Stand-in for the HTTP client library: one GET request over HttpURLConnection (so the JVM's
// http.proxyHost and http.proxyPort apply); its listener's callbacks run on the main thread.
package com.litesuits.http.request;

import android.os.Handler;
import android.os.Looper;

import com.litesuits.http.exception.HttpException;
import com.litesuits.http.listener.HttpListener;
import com.litesuits.http.response.Response;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public abstract class AbstractRequest<T> {
	private static final int CONNECT_TIMEOUT_MS = 15 * 1000;
	private static final int READ_TIMEOUT_MS = 30 * 1000;
	// onLoading is called at most this often, besides the first and the last report
	private static final long LOADING_INTERVAL_MS = 100;

	private final String url;
	private volatile HttpListener<T> httpListener;
	private long lastLoadingTime = 0;

	protected AbstractRequest(String url) {
		this.url = url;
	}

	/**
	 * @return this request
	 */
	public AbstractRequest<T> setHttpListener(HttpListener<T> httpListener) {
		this.httpListener = httpListener;
		return this;
	}

	/**
	 * Runs the request on the calling thread: connects, reads the body through readBody on a 2xx
	 * status, then calls onSuccess; any error or other status calls onFailure instead. LiteHttp
	 * calls this on its worker threads.
	 */
	public void execute() {
		final Response<T> response = new Response<T>();
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
			connection.setReadTimeout(READ_TIMEOUT_MS);
			int code = connection.getResponseCode();
			if (code < 200 || code > 299) {
				throw new IOException("HTTP status " + code);
			}
			long total = connection.getContentLengthLong();
			final T result;
			try (InputStream in = connection.getInputStream()) {
				result = readBody(in, total < 0 ? 0 : total);
			}
			post(() -> httpListener.onSuccess(result, response));
		} catch (IOException e) {
			discardResult();
			final HttpException exception = new HttpException("Request to " + url + " failed: " + e, e);
			post(() -> httpListener.onFailure(exception, response));
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	/**
	 * Reads the whole body.
	 *
	 * @param total the Content-Length, or 0 when the server did not send one
	 */
	protected abstract T readBody(InputStream in, long total) throws IOException;

	/**
	 * Called when the request failed, before onFailure; drops anything partly written.
	 */
	protected abstract void discardResult();

	/**
	 * Reports progress to onLoading. Reports closer together than LOADING_INTERVAL_MS are skipped
	 * unless force is set.
	 */
	protected final void notifyLoading(final long total, final long len, boolean force) {
		long now = System.currentTimeMillis();
		if (!force && now - lastLoadingTime < LOADING_INTERVAL_MS) {
			return;
		}
		lastLoadingTime = now;
		post(() -> httpListener.onLoading(this, total, len));
	}

	private void post(Runnable callback) {
		new Handler(Looper.getMainLooper()).post(callback);
	}
}
