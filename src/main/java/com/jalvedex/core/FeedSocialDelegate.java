/*
 * Reacts to social account and session events by showing the feed view's register state and
 * resetting its URL. Score updates are ignored.
 */
package com.jalvedex.core;

import com.jalvedex.social.PPYFeedView;
import com.jalvedex.social.PPYSocial;

public final class FeedSocialDelegate
  implements PPYSocial.Delegate
{
  private PPYFeedView feedView;

  public FeedSocialDelegate(PPYFeedView feedView)
  {
    this.feedView = feedView;
  }

  public void onAccountChanged(int oldUID, int newUID)
  {
    this.feedView.showRegister();
    // Passes true after an account change and false after a session update.
    this.feedView.setURL(true);
  }

  public void onScoreUpdated()
  {
  }

  public void onSessionUpdated()
  {
    this.feedView.showRegister();
    this.feedView.setURL(false);
  }
}
