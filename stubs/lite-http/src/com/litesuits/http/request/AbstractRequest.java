// Stand-in for the HTTP client library: one GET request over HttpURLConnection (so the JVM's
// http.proxyHost and http.proxyPort apply) and the dispatch of its listener's callbacks.
package com.litesuits.http.request;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.litesuits.http.exception.HttpException;
import com.litesuits.http.listener.HttpListener;
import com.litesuits.http.response.Response;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public abstract class AbstractRequest<T> {
	private static final String TAG = "AbstractRequest";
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

	public String getUrl() {
		return url;
	}

	public HttpListener<T> getHttpListener() {
		return httpListener;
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
	public Response<T> execute() {
		final Response<T> response = new Response<T>(this);
		HttpException failure = null;
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
			connection.setReadTimeout(READ_TIMEOUT_MS);
			connection.setRequestMethod("GET");
			connection.setInstanceFollowRedirects(true);
			int code = connection.getResponseCode();
			response.setHttpStatusCode(code);
			if (code < 200 || code > 299) {
				failure = new HttpException("HTTP status " + code + " for " + url);
			} else {
				long total = connection.getContentLengthLong();
				InputStream in = connection.getInputStream();
				try {
					response.setResult(readBody(in, total < 0 ? 0 : total));
				} finally {
					in.close();
				}
			}
		} catch (IOException e) {
			failure = new HttpException("Request to " + url + " failed: " + e, e);
		} catch (RuntimeException e) {
			// for example a URL that is not http(s), which is no HttpURLConnection
			failure = new HttpException("Request to " + url + " failed: " + e, e);
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
		if (failure != null) {
			response.setResult(null);
			discardResult();
			final HttpException exception = failure;
			dispatch(new Runnable() {
				@Override
				public void run() {
					httpListener.onFailure(exception, response);
				}
			});
		} else {
			dispatch(new Runnable() {
				@Override
				public void run() {
					httpListener.onSuccess(response.getResult(), response);
				}
			});
		}
		return response;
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
	protected void discardResult() {

	}

	/**
	 * Reports progress to onLoading when the listener asked for reading notices. Reports closer
	 * together than LOADING_INTERVAL_MS are skipped unless force is set.
	 */
	protected final void notifyLoading(final long total, final long len, boolean force) {
		HttpListener<T> listener = httpListener;
		if (listener == null || !listener.isReadingNotify()) {
			return;
		}
		long now = System.currentTimeMillis();
		if (!force && lastLoadingTime != 0 && now - lastLoadingTime < LOADING_INTERVAL_MS) {
			return;
		}
		lastLoadingTime = now;
		dispatch(new Runnable() {
			@Override
			public void run() {
				httpListener.onLoading(AbstractRequest.this, total, len);
			}
		});
	}

	/**
	 * Runs a callback on this thread, or posts it to the main Looper when the listener wants the
	 * UI thread. An exception thrown by the callback is logged, not turned into a failure.
	 */
	private void dispatch(final Runnable callback) {
		HttpListener<T> listener = httpListener;
		if (listener == null) {
			return;
		}
		Runnable guarded = new Runnable() {
			@Override
			public void run() {
				try {
					callback.run();
				} catch (RuntimeException e) {
					Log.e(TAG, "HttpListener callback threw for " + url, e);
				}
			}
		};
		if (listener.isRunOnUiThread() && Looper.myLooper() != Looper.getMainLooper()) {
			new Handler(Looper.getMainLooper()).post(guarded);
		} else {
			guarded.run();
		}
	}
}
