/*
 * One request object serves both queries. Each entry point sets url and the single flag and then
 * starts the request, and onFinished reads that flag to pick how to parse the body. Run one query
 * at a time per object, because the flag set by the latest call decides how a response is read.
 */
package com.jalvedex.core;

import com.jalvedex.achievement.PPYAchievement;
import com.jalvedex.achievement.PPYAchievementDelegate;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Reads the game's achievements with the user's unlock state: the list (json_achievementlist,
 * onListSuccess) or one of them (json_achievement, onLoadSuccess). Failures report onListFailed.
 */
public final class AchievementRequest extends HttpRequest {
    private final PPYAchievementDelegate delegate;
    private boolean single;

    public AchievementRequest(PPYAchievementDelegate delegate) {
        // No URL is given here. Each query method sets url before it starts the request.
        super(null, false);
        this.delegate = delegate;
    }

    public void getAchievementList() {
        url = JsonUtils.createURL("json_achievementlist");
        single = false;
        start(true);
    }

    public void loadAchievement(int id) {
        // The id is appended as a query parameter, so id 7 gives json_achievement?id=7.
        url = JsonUtils.createURL("json_achievement?id=" + id);
        single = true;
        start(true);
    }

    @Override
    protected void onFinished() {
        // Without a delegate the response is ignored.
        if (delegate == null) {
            return;
        }
        JSONObject result = JsonUtils.parseJsonObject(ReflectUtil.utf8String(getData(), null));
        // A body that does not parse, or any "error" key, counts as failure for either query.
        if (result == null || result.has("error")) {
            delegate.onListFailed();
        } else if (single) {
            JSONObject data = result.optJSONObject("data");
            if (data == null) {
                delegate.onListFailed();
            } else {
                delegate.onLoadSuccess(new PPYAchievement(data));
            }
        } else {
            JSONArray data = result.optJSONArray("data");
            ArrayList<PPYAchievement> list = new ArrayList<PPYAchievement>();
            // A missing data array gives an empty list and still reports success.
            for (int i = 0; data != null && i < data.length(); i++) {
                list.add(new PPYAchievement(data.optJSONObject(i)));
            }
            delegate.onListSuccess(list);
        }
    }

    @Override
    protected void onFailed(int errorCode) {
        // Network failures use the same onListFailed callback, and the error code is not passed
        // on.
        if (delegate != null) {
            delegate.onListFailed();
        }
    }
}
