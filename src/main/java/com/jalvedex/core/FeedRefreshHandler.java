/*
 * Handler that carries the feed items and the feed view for the rotating refresh task, which posts
 * itself back onto it.
 */
package com.jalvedex.core;

import android.os.Handler;

import com.jalvedex.social.PPYFeedView;

import org.json.JSONObject;

public final class FeedRefreshHandler extends Handler
{
  public JSONObject[] feedItems = null;
  PPYFeedView feedView;

  public FeedRefreshHandler(PPYFeedView feedView, JSONObject[] feedItems)
  {
    this.feedItems = feedItems;
    this.feedView = feedView;
  }
}
