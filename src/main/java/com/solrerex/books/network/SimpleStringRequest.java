/*
 * Sends the given map as the POST body through getParams, and hands the text reply or the error to
 * a RequestFuture that a caller can block on.
 */
package com.solrerex.books.network;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.RequestFuture;
import com.android.volley.toolbox.StringRequest;

import java.util.Map;

/**
 * A form POST whose reply is text; keeps the HTTP status of the reply, error replies included.
 */
public class SimpleStringRequest extends StringRequest {
    private final Map<String, String> mParams;
    private int mStatusCode;

    public SimpleStringRequest(String url, Map<String, String> params, RequestFuture<String> future) {
        // The future is both the success and the error listener, so a caller waiting on it gets
        // either the string or the error.
        super(Method.POST, url, future, future);
        mParams = params;
    }

    @Override
    protected Map<String, String> getParams() {
        return mParams;
    }

    @Override
    protected Response<String> parseNetworkResponse(NetworkResponse response) {
        mStatusCode = response.statusCode;
        return super.parseNetworkResponse(response);
    }

    @Override
    protected VolleyError parseNetworkError(VolleyError volleyError) {
        // An error with no response, such as a timeout, leaves the status as it was, 0 when
        // nothing was received.
        if (volleyError.networkResponse != null) {
            mStatusCode = volleyError.networkResponse.statusCode;
        }
        return volleyError;
    }

    /**
     * Read after the future returns; 0 means no reply with a status arrived.
     */
    public int getStatusCode() {
        return mStatusCode;
    }
}
