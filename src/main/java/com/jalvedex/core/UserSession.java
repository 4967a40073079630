package com.jalvedex.core;

import android.content.Context;
import android.database.Cursor;

import com.jalvedex.social.PPYSession;
import com.jalvedex.social.PPYUser;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The one session object (PPYSession.getInstance() returns it too): what the server's login
 * payload set, the api key, the scores and the friends. save() keeps it in the settings database,
 * from which it is read back once the SDK runs in a (new) application.
 */
public final class UserSession extends PPYSession {
    private static UserSession instance;
    private static Context restoredFor;

    public String sessionExtra;
    private String apiKey;
    private boolean dev;
    private boolean casual;
    private final ArrayList<PPYUser> friends = new ArrayList<PPYUser>();

    private UserSession() {
    }

    public static UserSession getInstance() {
        UserSession session;
        boolean restore = false;
        synchronized (UserSession.class) {
            if (instance == null) {
                instance = new UserSession();
            }
            Context context = AppRuntime.getApplicationContext();
            if (context != null && context != restoredFor && SocialManager.getInstance().getSocialConfig() != null) {
                restoredFor = context;
                restore = true;
            }
            session = instance;
        }
        if (restore) {
            session.restore();
        }
        return session;
    }

    public String getApiKey() {
        return apiKey;
    }

    public void setApiKey(String apiKey) {
        this.apiKey = apiKey;
    }

    public String getSessionKey() {
        return sessionKey;
    }

    public void setSessionKey(String sessionKey) {
        this.sessionKey = sessionKey;
    }

    /**
     * A new uid drops the previous account's scores and user-scoped databases.
     */
    public synchronized void setUID(int uid) {
        if (uid != this.uid) {
            scores.clear();
            DatabaseManager.getInstance().closeUserDatabases();
        }
        this.uid = uid;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public void setAppID(int appID) {
        this.appID = appID;
    }

    public void setSessionSecret(String sessionSecret) {
        this.sessionSecret = sessionSecret;
    }

    public void setSessionReceipt(String sessionReceipt) {
        this.sessionReceipt = sessionReceipt;
    }

    /**
     * @param expirationDate seconds since the epoch
     */
    public void setExpirationDate(long expirationDate) {
        this.expirationDate = expirationDate;
    }

    public void setDev(boolean dev) {
        this.dev = dev;
    }

    public void setCasual(boolean casual) {
        this.casual = casual;
    }

    public boolean isCasual() {
        return casual;
    }

    public synchronized void setScore(String name, int score) {
        scores.put(name == null ? "" : name, score);
    }

    public synchronized boolean isFriend(int userID) {
        for (PPYUser friend : friends) {
            if (friend.getUserID() == userID) {
                return true;
            }
        }
        return false;
    }

    public synchronized ArrayList listFriends() {
        return new ArrayList<PPYUser>(friends);
    }

    /**
     * Replaces the friends with the user objects {uid, nickname} of the array.
     */
    public synchronized void setFriends(JSONArray users) {
        friends.clear();
        for (int i = 0; users != null && i < users.length(); i++) {
            JSONObject user = users.optJSONObject(i);
            if (user != null) {
                friends.add(new PPYUser(user));
            }
        }
    }

    public synchronized void save() {
        try {
            JSONObject json = new JSONObject();
            json.put("uid", uid).put("nickname", nickname).put("appID", appID).put("sessionKey", sessionKey);
            json.put("secret", sessionSecret).put("receipt", sessionReceipt).put("expires", expirationDate);
            json.put("extra", sessionExtra).put("dev", dev).put("casual", casual).put("scores", new JSONObject(scores));
            Database settings = DatabaseManager.getInstance().settingDB();
            settings.createTable("create table if not exists usersession (id INTEGER, data TEXT, PRIMARY KEY(id))");
            settings.update("REPLACE INTO usersession (id, data) VALUES (?, ?)", 1, json.toString());
        } catch (Exception e) {
            Logger.e(e, "Failed to save the session");
        }
    }

    private synchronized void restore() {
        Cursor cursor = null;
        try {
            Database settings = DatabaseManager.getInstance().settingDB();
            settings.createTable("create table if not exists usersession (id INTEGER, data TEXT, PRIMARY KEY(id))");
            cursor = settings.query("SELECT data FROM usersession WHERE id=?", 1);
            if (cursor != null && cursor.moveToNext()) {
                JSONObject json = new JSONObject(cursor.getString(0));
                uid = json.optInt("uid");
                nickname = json.optString("nickname", null);
                appID = json.optInt("appID");
                sessionKey = json.optString("sessionKey", null);
                sessionSecret = json.optString("secret", null);
                sessionReceipt = json.optString("receipt", null);
                expirationDate = json.optLong("expires");
                sessionExtra = json.optString("extra", null);
                dev = json.optBoolean("dev");
                casual = json.optBoolean("casual");
                scores.clear();
                JSONObject saved = json.optJSONObject("scores");
                for (Iterator<String> names = saved.keys(); names.hasNext();) {
                    String name = names.next();
                    scores.put(name, saved.optInt(name));
                }
            }
        } catch (Exception e) {
            Logger.e(e, "Failed to restore the session");
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }
}
