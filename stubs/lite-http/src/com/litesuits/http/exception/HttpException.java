// Stand-in for the HTTP client library: the failure handed to HttpListener.onFailure.
package com.litesuits.http.exception;

public class HttpException extends Exception {
	private static final long serialVersionUID = 1L;

	public HttpException(String message, Throwable cause) {
		super(message, cause);
	}
}
