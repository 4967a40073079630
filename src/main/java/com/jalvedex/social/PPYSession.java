package com.jalvedex.social;

import com.jalvedex.core.UserSession;

import java.util.HashMap;

/**
 * The user's session with the social server, as the game reads it. The one instance is the
 * UserSession singleton, which the SDK fills from the server's login payload.
 */
public class PPYSession {
    protected int uid;
    protected String nickname;
    protected int appID;
    protected String sessionKey;
    protected String sessionSecret;
    protected String sessionReceipt;
    protected long expirationDate;
    /** Scores by board name; the default board is "". */
    protected final HashMap<String, Integer> scores = new HashMap<String, Integer>();

    protected PPYSession() {
    }

    public static PPYSession getInstance() {
        return UserSession.getInstance();
    }

    public int getUID() {
        return uid;
    }

    public String getNickname() {
        return nickname;
    }

    public int getAppID() {
        return appID;
    }

    public String getSessionSecret() {
        return sessionSecret;
    }

    public String getSessionReceipt() {
        return sessionReceipt;
    }

    /**
     * The name of the default score board: "" (scores set without a name).
     */
    public String getDefaultBoardID() {
        return "";
    }

    public int getScore() {
        return getScore(null);
    }

    public synchronized int getScore(String name) {
        Integer score = scores.get(name == null ? "" : name);
        return score == null ? 0 : score;
    }

    /**
     * True while the session holds a key from the server that has not expired.
     */
    public boolean isConnected() {
        return uid > 0 && sessionKey != null && sessionKey.length() > 0 && expirationDate * 1000L > System.currentTimeMillis();
    }

    @Override
    public String toString() {
        return "PPYSession{uid=" + uid + ", nickname=" + nickname + ", appID=" + appID + ", score=" + getScore() + ", connected=" + isConnected() + "}";
    }
}
