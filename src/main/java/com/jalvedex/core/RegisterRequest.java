/*
 * Two constructors build the two kinds of account request as POST calls; both mark the request
 * dispatchable, and null arguments are sent as empty fields rather than left out.
 */
package com.jalvedex.core;

/**
 * Registers the current account under a name and password (json_register, answers {ret, msg}), or
 * signs in with a Facebook token (json_fblogin, answers {status, msg}). On success the dispatched
 * payloads update the session.
 */
public final class RegisterRequest extends HttpRequest {

    public RegisterRequest(String user, String password) {
        super(JsonUtils.createURL("json_register"), true);
        // Fields are sent UTF-8 encoded with third argument 0, as QueryRequest does for text
        // params.
        addPostParam("name", ReflectUtil.getBytes(ReflectUtil.nullAsEmpty(user)), 0);
        addPostParam("password", ReflectUtil.getBytes(ReflectUtil.nullAsEmpty(password)), 0);
        setDispatchable(true);
    }

    public RegisterRequest(String facebookToken) {
        super(JsonUtils.createURL("json_fblogin"), true);
        addPostParam("token", ReflectUtil.getBytes(ReflectUtil.nullAsEmpty(facebookToken)), 0);
        setDispatchable(true);
    }
}
