package com.jalvedex.core;

import java.util.ArrayList;
import java.util.List;

/**
 * A group chat: its members that allow private chats, and whether private chat is on.
 */
public final class GroupChatCard extends ChatCard {
  public int groupChatId;
  public String title;
  public boolean privateChatEnabled;
  public List<PrivateChatCard> privateChatCards = new ArrayList<PrivateChatCard>();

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
