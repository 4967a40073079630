/*
 * Turns a social query into an HTTP POST and reports the outcome to the query's delegate. The
 * constructor builds the URL from the query name and copies every JSON param into a post field.
 * The HttpRequest base then runs it and calls onFinished or onFailed, and each of these picks
 * exactly one delegate callback; with no delegate the result is dropped.
 */
package com.jalvedex.core;

import android.net.Uri;

import com.jalvedex.social.PPYSocialQuery;

import java.util.Iterator;

import org.json.JSONObject;

/**
 * Sends a PPYSocialQuery (its params as POST fields) to json_socialquery and answers the query's
 * delegate: onQueryResponse with the server's JSON, or onQueryFailed with the server's "error"
 * (or the HTTP failure).
 */
public final class QueryRequest extends HttpRequest {
    private final PPYSocialQuery query;

    public QueryRequest(PPYSocialQuery query) {
        // The query name is URL-encoded, so a name such as "a b&c" arrives as one parameter.
        super(JsonUtils.createURL("json_socialquery?name=" + Uri.encode(query.getName())), true);
        this.query = query;
        JSONObject params = query.getParams();
        for (Iterator<String> keys = params.keys(); keys.hasNext();) {
            String key = keys.next();
            Object value = params.opt(key);
            // Byte arrays go as they are with third argument 1; any other value is sent as its
            // UTF-8 string form with 0, so the number 3 is sent as the text 3.
            if (value instanceof byte[]) {
                addPostParam(key, (byte[]) value, 1);
            } else {
                addPostParam(key, ReflectUtil.getBytes(String.valueOf(value)), 0);
            }
        }
    }

    @Override
    protected void onFinished() {
        PPYSocialQuery.QueryDelegate delegate = query.getDelegate();
        if (delegate == null) {
            return;
        }
        JSONObject result = JsonUtils.parseJsonObject(ReflectUtil.utf8String(getData(), null));
        if (result == null) {
            delegate.onQueryFailed(query, "Invalid response");
        } else if (result.has("error")) {
            delegate.onQueryFailed(query, result.optString("error"));
        } else {
            delegate.onQueryResponse(query, result);
        }
    }

    @Override
    protected void onFailed(int errorCode) {
        PPYSocialQuery.QueryDelegate delegate = query.getDelegate();
        if (delegate != null) {
            delegate.onQueryFailed(query, "Network error " + errorCode);
        }
    }
}
