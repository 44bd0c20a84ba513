// Stand-in for the HTTP client library: runs requests on background threads.
package com.litesuits.http;

import android.content.Context;

import com.litesuits.http.request.AbstractRequest;
import com.litesuits.http.response.Response;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

public class LiteHttp {
	private final ExecutorService executor;

	/**
	 * @param context accepted for the callers; requests need none, so it may be null
	 */
	public LiteHttp(Context context) {
		final AtomicInteger number = new AtomicInteger();
		executor = Executors.newCachedThreadPool(new ThreadFactory() {
			@Override
			public Thread newThread(Runnable runnable) {
				// daemon threads, so a pending download never keeps the process alive
				Thread thread = new Thread(runnable, "http-worker-" + number.incrementAndGet());
				thread.setDaemon(true);
				return thread;
			}
		});
	}

	public static LiteHttp build(Context context) {
		return new LiteHttp(context);
	}

	/**
	 * Runs the request on a worker thread; its listener hears the outcome.
	 *
	 * @return the response once the request and its callbacks (those not posted to the main
	 *         thread) are done
	 */
	public <T> Future<Response<T>> executeAsync(final AbstractRequest<T> request) {
		return executor.submit(new Callable<Response<T>>() {
			@Override
			public Response<T> call() {
				return request.execute();
			}
		});
	}
}
