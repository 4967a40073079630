/*
 * Reports the outcome of a social query to a Unity game object method as a status-prefixed string:
 * "1;" on success, with the response discarded, or "0;" followed by the error text on failure.
 */
package com.jalvedex.social;

import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;

public class UnityQueryDelegate implements PPYSocialQuery.QueryDelegate {
	private String gameObjectName;
	private String methodName;
	public UnityQueryDelegate(String gameObjectName, String methodName) {
		this.gameObjectName = gameObjectName;
		this.methodName = methodName;
	}

	@Override
	public void onQueryFailed(PPYSocialQuery query, String error) {
		UnityPlayer.UnitySendMessage(gameObjectName, methodName, "0;"+error);
	}

	@Override
	public void onQueryResponse(PPYSocialQuery query, JSONObject response) {
		UnityPlayer.UnitySendMessage(gameObjectName, methodName, "1;");
	}

}
