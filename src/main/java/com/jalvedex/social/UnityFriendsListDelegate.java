/*
 * Turns a friends-list query result into one delimited string and passes it to a Unity game object
 * method through UnitySendMessage. The string starts with the entry count and a semicolon. Then
 * comes one record per entry, each ending in a semicolon, with five comma-separated fields: id,
 * name, isplayer, avatar_version and avatar_url. A missing field becomes a single space. On
 * failure a fixed message is sent and the error text is dropped.
 */
package com.jalvedex.social;

import com.jalvedex.core.Logger;
import com.unity3d.player.UnityPlayer;

import org.json.JSONArray;
import org.json.JSONObject;

public class UnityFriendsListDelegate implements PPYSocialQuery.QueryDelegate{
	
	private String gameObjectName;
	private String methodName;
	public UnityFriendsListDelegate(String gameObjectName, String methodName) {
		this.gameObjectName = gameObjectName;
		this.methodName = methodName;
	}

	@Override
	public void onQueryFailed(PPYSocialQuery query, String error) {
		UnityPlayer.UnitySendMessage(gameObjectName, methodName, "Fail to get friends list.");
	}

	@Override
	public void onQueryResponse(PPYSocialQuery query, JSONObject json) {
		JSONArray entries = json.optJSONArray("data");
		// The count covers every entry, and each of the three branches below appends exactly one
		// record, so the prefix matches the record count; for example, two entries give "2;"
		// followed by two records.
		String str = Integer.toString(entries.length()) + ";";
		for(int i=0; i<entries.length(); i++){
			JSONObject data = entries.optJSONObject(i);
			// A "uid" takes precedence over an "id". Because optInt is used, a value that is not
			// numeric is written as 0.
			if(data.has("uid")){
				str = str
						+ data.optInt("uid") + ","
						+(data.has("name") ? data.optString("name") : " ") + ","
						+(data.has("isplayer") ? data.optString("isplayer") : " ") + ","
						+(data.has("avatar_version") ? data.optString("avatar_version") : " ") + ","
						+(data.has("avatar_url") ? data.optString("avatar_url") : " ") + ";";
			}
			else if(data.has("id")){
				// For entries keyed by "id", "nickname" is preferred over "name"; without a
				// nickname, the name or a space fills that field.
				if(data.has("nickname")){
					str = str
							+ data.optInt("id") + ","
							+ data.optString("nickname") + ","
							+(data.has("isplayer") ? data.optString("isplayer") : " ") + ","
							+(data.has("avatar_version") ? data.optString("avatar_version") : " ") + ","
							+(data.has("avatar_url") ? data.optString("avatar_url") : " ") + ";";
				}
				else{
					str = str
							+ data.optInt("id") + ","
							+(data.has("name") ? data.optString("name") : " ") + ","
							+(data.has("isplayer") ? data.optString("isplayer") : " ") + ","
							+(data.has("avatar_version") ? data.optString("avatar_version") : " ") + ","
							+(data.has("avatar_url") ? data.optString("avatar_url") : " ") + ";";
				}
			}
			else{
				// entry without any id: leave the id column blank
				str = str
						+ " " + ","
						+(data.has("name") ? data.optString("name") : " ") + ","
						+(data.has("isplayer") ? data.optString("isplayer") : " ") + ","
						+(data.has("avatar_version") ? data.optString("avatar_version") : " ") + ","
						+(data.has("avatar_url") ? data.optString("avatar_url") : " ") + ";";
			}
		}
		Logger.d("return friends list: %s",str);
		// The same string that was logged is what reaches Unity.
		UnityPlayer.UnitySendMessage(gameObjectName, methodName, str);
	}

}
