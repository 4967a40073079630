/*
 * Mutable static server settings that are read each time they are used, so values set before
 * initialization apply to every later call. They cover the host names and web url, the key
 * JsonUtils.xor mixes into the wire encoding, the region, the account cache file LoginService
 * reads, and the SDK version strings.
 */
package com.jalvedex.core;

/**
 * Server settings. The defaults point at this machine; tests and the example set them to the
 * stand-in servers before initialize.
 */
public final class HostConstants {
  public static String host = "localhost";
  public static String baseHost = "localhost";
  public static String defaultHost = "localhost";
  public static String defaultWebUrl = "http://localhost:8080/";
  public static String secretKey = "__ppy_secret";
  public static String regionCode = "0";
  public static String cacheFileName = "ppy_account.cache";
  public static String sdkVersion = "1.7";
  public static String sdkBuild = "1";

  private HostConstants() {
  }
}
