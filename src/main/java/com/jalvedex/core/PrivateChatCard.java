package com.jalvedex.core;

/**
 * A member of a group chat that one may chat with privately.
 */
public final class PrivateChatCard extends ChatCard {
  public String title;
  public int userId;
  public int rank;

  public boolean isGrayScaled() {
    return false;
  }

  public String getTimeLabel() {
    return null;
  }

  public String getTitle() {
    return title;
  }
}
