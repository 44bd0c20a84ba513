// Stand-in for the HTTP client library: runs requests on background threads.
package com.litesuits.http;

import android.content.Context;

import com.litesuits.http.request.AbstractRequest;

public class LiteHttp {

	private LiteHttp() {

	}

	/**
	 * @param context accepted for the callers; requests need none
	 */
	public static LiteHttp build(Context context) {
		return new LiteHttp();
	}

	/**
	 * Runs the request on a thread of its own; its listener hears the outcome.
	 */
	public void executeAsync(AbstractRequest<?> request) {
		new Thread(request::execute, "http-worker").start();
	}
}
