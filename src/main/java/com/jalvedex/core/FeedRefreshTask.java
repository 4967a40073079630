/*
 * Rotates a feed view through its items every four seconds, showing one at a time according to its
 * newsformat field. The task reposts itself on the handler that holds the items and the view. It
 * keeps the current position in the view's static index, so the position is shared across
 * instances. Types 0, 1 and 2 fill the avatar, the third friend slot or several friend slots
 * before the layout is updated.
 */
package com.jalvedex.core;

import com.jalvedex.social.PPYFeedView;
import com.jalvedex.social.PPYSNSRegion;

import org.json.JSONArray;
import org.json.JSONException;

public final class FeedRefreshTask
  implements Runnable
{
  private FeedRefreshHandler handler;

  public FeedRefreshTask(FeedRefreshHandler handler)
  {
    this.handler = handler;
  }

  /**
   * Rescheduling stops when the view disables running or there are no items. The task reposts
   * itself before updating, so a JSON error in one item does not end the rotation.
   */
  public void run()
  {
    if ((!this.handler.feedView.isenableRun()) || (this.handler.feedItems == null) || (this.handler.feedItems.length == 0))
    {
      return;
    }this.handler.postDelayed(this, 4000L);
   
    if (!this.handler.feedView.isenableRun())
      return;
    try {
      if ((this.handler.feedItems != null) && (this.handler.feedItems.length > 0))
      {
        // Advances cyclically: with 5 items, index 4 becomes 0.
        PPYFeedView.newsIndex = (++PPYFeedView.newsIndex % this.handler.feedItems.length);

        int newsType = this.handler.feedItems[PPYFeedView.newsIndex].getInt("newsformat");

        // A type 1 item is skipped when its app is installed: com.jalvedex.pie in the China region,
        // com.jalvedex.pieen elsewhere.
        if (newsType == 1) {
          if (PPYSNSRegion.CHINA.equals(SocialManager.getInstance().getSocialConfig().getSNSRegion())) {
            if (ApkUtils.checkApkExist("com.jalvedex.pie")) {
              Logger.d("com.jalvedex.pie exist count ++ ");
              PPYFeedView.newsIndex = (++PPYFeedView.newsIndex % this.handler.feedItems.length);
            }
          }
          else if (ApkUtils.checkApkExist("com.jalvedex.pieen")) {
              PPYFeedView.newsIndex = (++PPYFeedView.newsIndex % this.handler.feedItems.length);
          }

        }

        // Reads the type again because the skip may have moved to the next item, which is then
        // shown whatever its type.
        newsType = this.handler.feedItems[PPYFeedView.newsIndex].getInt("newsformat");
        String content = this.handler.feedItems[PPYFeedView.newsIndex].getString("message");
        // An item of any other type changes nothing in the view.
        if (newsType == 0) {
          String avatarUrl = this.handler.feedItems[PPYFeedView.newsIndex].getString("avatar_url");
          // The avatar image is reloaded only when its URL changed.
          if (!avatarUrl.equals(this.handler.feedView.getAvaImage().getImageUrl()))
            this.handler.feedView.getAvaImage().setImageUrl(avatarUrl);
          this.handler.feedView.updateLayout(newsType, content);
        } else if (newsType == 1) {
          String chestUrl = this.handler.feedItems[PPYFeedView.newsIndex].getString("chest_url");
          this.handler.feedView.getFriendsArray()[2].setImageUrl(chestUrl);
          this.handler.feedView.updateLayout(newsType, content);
        } else if (newsType == 2) {
          JSONArray friendUrls = this.handler.feedItems[PPYFeedView.newsIndex].getJSONArray("recfriends");

          // Fills the friend slots in list order, so the list must not be longer than the friends
          // array.
          for (int i = 0; i < friendUrls.length(); i++) {
            this.handler.feedView.getFriendsArray()[i].setImageUrl(friendUrls.getString(i));
          }
          this.handler.feedView.updateLayout(newsType, content);
        }
      }
    }
    catch (JSONException e)
    {
      Logger.e(e, "json error");
    }
   
  }
}
