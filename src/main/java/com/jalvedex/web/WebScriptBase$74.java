package com.jalvedex.web;

import com.jalvedex.core.UserSession;
import com.jalvedex.social.PPYUser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.Callable;

import org.json.JSONArray;

final class WebScriptBase$74 implements Callable {
	
	WebScriptBase$74() {
	}
	
	 @Override
	 public final Object call()
	     throws Exception
	   {
	     // Builds one flat array that alternates id and nickname, e.g. [5,"ann",9,"bob"], in the
	     // order set by WebScriptBase$74$1. No friends gives "[]".
	     JSONArray localJSONArray = new JSONArray();
	     ArrayList localArrayList = UserSession.getInstance().listFriends();
	     Collections.sort(localArrayList, new WebScriptBase$74$1());
	     for (int i = 0; i < localArrayList.size(); i++) {
	       PPYUser localPPYUser = (PPYUser)localArrayList.get(i);
	       localJSONArray.put(localPPYUser.getUserID());
	       localJSONArray.put(localPPYUser.getNickname());
	     }
	     return localJSONArray.length() == 0 ? "[]" : localJSONArray.toString(); 
	   }
}
