// Stand-in for the HTTP client library: the outcome of one request.
package com.litesuits.http.response;

import com.litesuits.http.request.AbstractRequest;

public class Response<T> {
	private final AbstractRequest<T> request;
	private T result;
	// -1 until a status line has been read
	private int httpStatusCode = -1;

	public Response(AbstractRequest<T> request) {
		this.request = request;
	}

	public AbstractRequest<T> getRequest() {
		return request;
	}

	/**
	 * @return the downloaded data, or null when the request failed
	 */
	public T getResult() {
		return result;
	}

	public void setResult(T result) {
		this.result = result;
	}

	public int getHttpStatusCode() {
		return httpStatusCode;
	}

	public void setHttpStatusCode(int httpStatusCode) {
		this.httpStatusCode = httpStatusCode;
	}

	@Override
	public String toString() {
		return "Response{url=" + request.getUrl() + ", status=" + httpStatusCode + ", result=" + result + "}";
	}
}
