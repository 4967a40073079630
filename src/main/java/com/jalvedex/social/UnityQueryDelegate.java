package com.jalvedex.social;

import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;

/**
 * Tells Unity only the outcome: "1;" on success or "0;<error>" on failure. The response body is
 * not forwarded.
 */
public class UnityQueryDelegate implements PPYSocialQuery.QueryDelegate {
	private String gameObjectName;
	private String methodName;
	public UnityQueryDelegate(String go_name, String method_name) {
		gameObjectName = go_name;
		methodName = method_name;
	}

	@Override
	public void onQueryFailed(PPYSocialQuery arg0, String error) {
		UnityPlayer.UnitySendMessage(gameObjectName, methodName, "0;"+error);
	}

	@Override
	public void onQueryResponse(PPYSocialQuery arg0, JSONObject arg1) {
		UnityPlayer.UnitySendMessage(gameObjectName, methodName, "1;");
	}

}
