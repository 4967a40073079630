/*
 * Two requests in one class. The two-argument form posts name and password as text fields and is
 * dispatchable, so its payloads reach SocialManager before the delegate runs. The one-argument
 * form posts only the name and is not dispatched. A null name or password is sent as an empty
 * field.
 */
package com.jalvedex.core;

/**
 * Logs in to an existing account (json_accountlogin; on success the dispatched payloads switch the
 * session to it), or checks whether a name is free (json_checkname). Both answer {ret, msg}.
 */
public final class LoginRequest extends HttpRequest {

    public LoginRequest(String user, String password) {
        super(JsonUtils.createURL("json_accountlogin"), true);
        addPostParam("name", ReflectUtil.getBytes(ReflectUtil.nullAsEmpty(user)), 0);
        addPostParam("password", ReflectUtil.getBytes(ReflectUtil.nullAsEmpty(password)), 0);
        setDispatchable(true);
    }

    public LoginRequest(String user) {
        super(JsonUtils.createURL("json_checkname"), true);
        addPostParam("name", ReflectUtil.getBytes(ReflectUtil.nullAsEmpty(user)), 0);
    }
}
