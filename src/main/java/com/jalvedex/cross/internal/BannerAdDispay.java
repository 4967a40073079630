/*
 * Declares an empty public class with no fields or methods.
 */
package com.jalvedex.cross.internal;

public class BannerAdDispay {
	
}
