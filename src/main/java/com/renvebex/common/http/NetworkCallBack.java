/*
 * Receives either the parsed response or the Volley error of one request.
 */
package com.renvebex.common.http;

import com.android.volley.VolleyError;

public interface NetworkCallBack<T> {
    public void onResponse(T response);
    public void onErrorResponse(VolleyError error);
}
