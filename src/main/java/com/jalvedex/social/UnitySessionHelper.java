/*
 * Exposes the PPYSession singleton's accessors as static methods. Each one forwards straight to
 * the same instance, so callers never need to hold a session object themselves.
 */
package com.jalvedex.social;

public class UnitySessionHelper {

	/**
	 * Fetched once when the class is initialized; getInstance is not called again, so every method
	 * reads this same instance.
	 */
	private static PPYSession session = PPYSession.getInstance();
	
	public static int getAppID(){
		return session.getAppID();
	}
	
	public static String getDefaultBoardID(){
		return session.getDefaultBoardID();
	}
	
	public static String getNickname(){
		return session.getNickname();
	}
	
	public static int getScore(){
		return session.getScore();
	}
	
	public static int getScore(String scoreboardID){
		return session.getScore(scoreboardID);
	}
	
	public static String getSessionReceipt(){
		return session.getSessionReceipt();
	}
	
	public static String getSessionSecret(){
		return session.getSessionSecret();
	}
	
	public static int getUID(){
		return session.getUID();
	}
	
	public static boolean isConnected(){
		return session.isConnected();
	}
	
	public static String sessionToString(){
		return session.toString();
	}
}
