/*
 * Holds the maps API key copied from the social config. Its single instance is an LBSWrapper
 * object when that class is present and a plain holder otherwise.
 */
package com.jalvedex.core;

import com.jalvedex.social.PPYSocial;

public class MapConfigHolder {
	/**
	 * Set through getInstance while the class loads, so the lookup runs once.
	 */
	private static MapConfigHolder instance = getInstance();
	public String androidMapsApiKey;

	public static MapConfigHolder getInstance() {
		if (instance == null) {
			boolean existClass = ReflectUtil.existClass("com.jalvedex.location.LBSWrapper");
			Logger.e("support exist class: %s", existClass);
			if (existClass) {
				instance = (MapConfigHolder) ReflectUtil.newInstance("com.jalvedex.location.LBSWrapper");
			} else {
				instance = new MapConfigHolder();
			}
		}
		return instance;
	}

	public void init(PPYSocial.Config socialConfig) {
		this.androidMapsApiKey = socialConfig.getAndroidMapsAPIKey();
	}

}
