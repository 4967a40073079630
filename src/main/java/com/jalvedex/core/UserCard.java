package com.jalvedex.core;

/**
 * A user one can chat with: a friend, or the session's own user (Session.self).
 */
public class UserCard extends ChatCard
{
  public int userId;
  public String name;

  public int getUserID()
  {
    return userId;
  }

  public boolean isGrayScaled()
  {
    return state == 0;
  }

  public String getTimeLabel()
  {
    return null;
  }

  public String getTitle()
  {
    return name;
  }

  public String getImageUrl()
  {
    return SocialManager.getInstance().getAvatarUrlString(userId);
  }
}
