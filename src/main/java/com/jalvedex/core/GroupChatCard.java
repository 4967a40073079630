/*
 * A chat card for one group chat that holds the group id, title, private-chat flag and the private
 * chat cards of its members; it is never gray-scaled and has no time label.
 */
package com.jalvedex.core;

import java.util.ArrayList;
import java.util.List;

/**
 * A group chat: its title and its other members (both from the server's messages, Session), and
 * whether private chat with them is on.
 */
public final class GroupChatCard extends ChatCard
{
  public int groupChatId;
  public String title;
  public boolean privateChatEnabled;
  public List<PrivateChatCard> privateChatCards = new ArrayList<PrivateChatCard>();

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
