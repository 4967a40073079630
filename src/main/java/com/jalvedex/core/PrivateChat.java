/*
 * A chat card for a non-friend: never grayed out, shows no time label, and takes its title from
 * the public title field.
 */
package com.jalvedex.core;

/**
 * A chat with a user who is not a friend, opened from a group chat's member list.
 */
public final class PrivateChat extends ChatCard
{
  public String title;
  public int userId;
  public int rank;

  public boolean isGrayScaled()
  {
    return false;
  }

  public String getTimeLabel()
  {
    return null;
  }

  public String getTitle()
  {
    return title;
  }
}
