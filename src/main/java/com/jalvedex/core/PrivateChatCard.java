/*
 * Serializable record of one group-chat member, holding user id, rank and display title, filled in
 * by Session from a 412 command.
 */
package com.jalvedex.core;

import java.io.Serializable;

/**
 * A member of a group chat that one may chat with privately (GroupChatCard.privateChatCards).
 */
public final class PrivateChatCard implements Serializable
{
  public int userId;
  public int rank;
  public String title;
}
