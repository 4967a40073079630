/*
 * Describes one request to the social server: a name, a JSON object of parameters built up with
 * chained put calls, and the QueryDelegate that receives the failure or response. Whoever sends it
 * reads getName, getParams and getDelegate.
 */
package com.jalvedex.social;

import android.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A named query to the social server with its parameters; the result goes to the QueryDelegate.
 */
public final class PPYSocialQuery {

    /**
     * Receives the server's answer to a query.
     */
    public static interface QueryDelegate {

        public void onQueryFailed(PPYSocialQuery query, String error);

        public void onQueryResponse(PPYSocialQuery query, JSONObject response);
    }

    private String name;
    private QueryDelegate delegate;
    /**
     * getParams returns this object itself, so changes made through it go straight into the query.
     */
    private JSONObject params = new JSONObject();

    public PPYSocialQuery(String name, QueryDelegate delegate) {
        this.name = name;
        this.delegate = delegate;
    }

    public final String getName() {
        return name;
    }

    public final QueryDelegate getDelegate() {
        return delegate;
    }

    public final JSONObject getParams() {
        return params;
    }

    /**
     * Adds a parameter; binary values are sent as Base64 text.
     *
     * @return self
     */
    public final PPYSocialQuery put(String key, Object value) {
        if (value instanceof byte[]) {
            // NO_WRAP keeps the encoded text on one line; e.g. a 100-byte array becomes 136
            // characters with no line breaks.
            value = Base64.encodeToString((byte[]) value, Base64.NO_WRAP);
        }
        try {
            params.put(key, value);
        } catch (JSONException e) {
            // A JSONException, such as from a NaN or infinite number, is rethrown unchecked so a
            // chain of put calls needs no try.
            throw new IllegalArgumentException(e);
        }
        return this;
    }
}
