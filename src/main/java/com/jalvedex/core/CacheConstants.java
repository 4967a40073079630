/*
 * Builds the cache URI prefix from the provider's authority, so cache URIs are that authority
 * followed by a /cache/ path.
 */
package com.jalvedex.core;

import com.jalvedex.web.PapayaWebContentProvider;

public final class CacheConstants {
  /**
   * URIs of web cache files served by the content provider (as SocialManager sets
   * ContentCache.uriPrefix).
   */
  public static final String CACHE_URI_PREFIX = "content://" + PapayaWebContentProvider.AUTHORITY + "/cache/";

  private CacheConstants() {
  }
}
