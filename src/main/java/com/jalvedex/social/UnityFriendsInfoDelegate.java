package com.jalvedex.social;

import com.unity3d.player.UnityPlayer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends the friend info for the requested ids to Unity as one delimited string.
 */
public class UnityFriendsInfoDelegate implements PPYSocialQuery.QueryDelegate {
    private String unityObjectName;
    private String unityMethodName;
    private JSONArray friendIds;
    
    public UnityFriendsInfoDelegate(String unityObjectName, 
            String unityMethodName, JSONArray friendIds) {
        this.unityObjectName = unityObjectName;
        this.unityMethodName = unityMethodName;
        this.friendIds = friendIds;
    }
    
    @Override
    public void onQueryFailed(PPYSocialQuery query, String message) {
        UnityPlayer.UnitySendMessage(unityObjectName, unityMethodName, "Fail to get friends info list.");
    }
    
    @Override
    public void onQueryResponse(PPYSocialQuery query, JSONObject queryResult) {
        try {
            // "data" maps each friend id to an array of [name, number]
            JSONObject data = queryResult.optJSONObject("data");
            // The format is "count;id,name,number;" for each friend, for example
            // "2;11,name,5;12,name,3;".
            String message = Integer.toString(friendIds.length()) + ";";
            for(int i=0; i<friendIds.length(); i++) {
                // Each id is read as a string key and written as an int, so ids must be numeric. A
                // missing id throws, and then Unity gets the failure text instead.
                JSONArray friendInfo = data.getJSONArray(friendIds.optString(i));
                message += friendIds.getInt(i) + "," + 
                    friendInfo.getString(0) + ","
                    + friendInfo.getInt(1) + ";";
            }
            UnityPlayer.UnitySendMessage(unityObjectName, unityMethodName, message);
        }
        catch (JSONException e) {
            // On any JSON error, Unity receives the same text as for a failed query.
            e.printStackTrace();
            onQueryFailed(query, e.getMessage());
        }
    }

}
