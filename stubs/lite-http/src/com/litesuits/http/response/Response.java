// Stand-in for the HTTP client library: the outcome of one request, handed to the listener's
// callbacks; the app reads nothing from it.
package com.litesuits.http.response;

public class Response<T> {

}
