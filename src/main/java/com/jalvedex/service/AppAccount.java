package com.jalvedex.service;

import android.accounts.Account;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * An account on the device: its name and type.
 */
public final class AppAccount {
    private final String name;
    private final String type;

    AppAccount(Account account) {
        this.name = account.name;
        this.type = account.type;
    }

    /**
     * The accounts as a JSON array of {name, type} objects, in the given order.
     */
    public static JSONArray toJSONArray(AppAccount[] accounts) throws JSONException {
        JSONArray array = new JSONArray();
        for (AppAccount account : accounts) {
            array.put(new JSONObject().put("name", account.name).put("type", account.type));
        }
        return array;
    }
}
