/*
 * Immutable pair of a user id and nickname, made directly or from the server's JSON user object.
 */
package com.jalvedex.social;

import org.json.JSONObject;

/**
 * A user known to the social server, such as one of the session's friends.
 */
public final class PPYUser {
    private int userID;
    private String nickname;

    public PPYUser(int userID, String nickname) {
        this.userID = userID;
        this.nickname = nickname;
    }

    /**
     * Reads a user object as the server sends it: {uid, nickname}.
     */
    public PPYUser(JSONObject json) {
        // A missing uid reads as 0 and a missing nickname as null, not as an empty string.
        this(json.optInt("uid"), json.optString("nickname", null));
    }

    public int getUserID() {
        return userID;
    }

    public String getNickname() {
        return nickname;
    }
}
