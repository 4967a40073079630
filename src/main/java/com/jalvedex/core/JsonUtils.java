/*
 * Static helpers shared by the requests. createURL turns server paths into URLs carrying the api
 * key. encrypt and decrypt apply a repeating-key XOR with HostConstants.secretKey plus URL-safe
 * Base64. The parse and get helpers turn missing or bad JSON into null or a default instead of
 * throwing.
 */
package com.jalvedex.core;

import android.net.Uri;
import android.util.Base64;

import java.net.URL;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * JSON helpers, the URLs of the social server and the wire encoding of the protocol.
 */
public final class JsonUtils {

  private JsonUtils() {
  }

  /**
   * Absolute URLs stay as they are; a relative path is resolved against AppConfig.socialUrl and
   * gets the api key appended.
   */
  public static URL createURL(String path) {
    try {
      if (path.startsWith("http://") || path.startsWith("https://"))
        return new URL(path);
      String apiKey = UserSession.getInstance().getApiKey();
      StringBuilder sb = new StringBuilder(path);
      // Example: "page?x=1" becomes "page?x=1&api_key=K", resolved against AppConfig.socialUrl; a
      // path without '?' gets "?api_key=K".
      sb.append(path.indexOf('?') >= 0 ? '&' : '?').append("api_key=").append(Uri.encode(ReflectUtil.nullAsEmpty(apiKey)));
      return new URL(AppConfig.socialUrl, sb.toString());
    } catch (Exception e) {
      Logger.e(e, "Failed to create url %s", path);
      return null;
    }
  }

  /**
   * XOR with the bytes of HostConstants.secretKey, then Base64 (URL-safe, no wrap).
   */
  public static String encrypt(String plain) {
    if (plain == null)
      return null;
    byte[] data = xor(ReflectUtil.getBytes(plain));
    return Base64.encodeToString(data, Base64.NO_WRAP | Base64.URL_SAFE);
  }

  /**
   * Inverse of encrypt; null when the input is not in that encoding.
   */
  public static String decrypt(String encoded) {
    if (encoded == null)
      return null;
    try {
      // Trimmed first so surrounding whitespace or a trailing newline does not break decoding;
      // invalid Base64 throws and ends in null.
      byte[] data = Base64.decode(encoded.trim(), Base64.NO_WRAP | Base64.URL_SAFE);
      return ReflectUtil.utf8String(xor(data), null);
    } catch (Exception e) {
      Logger.w(e, "Failed to decrypt");
      return null;
    }
  }

  /**
   * Byte i is XORed with key[i % key.length], so with a 3-byte key byte 4 uses key[1]. Applying it
   * twice restores the input, which is why encrypt and decrypt share it.
   */
  private static byte[] xor(byte[] data) {
    byte[] key = ReflectUtil.getBytes(HostConstants.secretKey == null ? "" : HostConstants.secretKey);
    if (key.length == 0)
      return data;
    byte[] out = new byte[data.length];
    for (int i = 0; i < data.length; i++)
      out[i] = (byte) (data[i] ^ key[i % key.length]);
    return out;
  }

  public static JSONObject parseJsonObject(String s) {
    if (s == null)
      return null;
    try {
      return new JSONObject(s);
    } catch (Exception e) {
      Logger.w("Failed to parse json object: %s", s);
      return null;
    }
  }

  public static JSONObject getJsonObject(JSONArray array, int index) {
    return array == null ? null : array.optJSONObject(index);
  }

  public static int getJsonInt(JSONObject object, String key, int defaultValue) {
    return object == null ? defaultValue : object.optInt(key, defaultValue);
  }

  public static String getJsonString(JSONObject object, String key) {
    return getJsonString(object, key, null);
  }

  public static String getJsonString(JSONObject object, String key, String defaultValue) {
    // A key mapped to JSON null yields the default, checked before optString is reached.
    if (object == null || !object.has(key) || object.isNull(key))
      return defaultValue;
    return object.optString(key, defaultValue);
  }
}
