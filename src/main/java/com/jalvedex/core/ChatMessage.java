/*
 * Serializable record of one chat line with public, mutable fields. The constructor does not set
 * imageUrl, so it stays null until assigned.
 */
package com.jalvedex.core;

import java.io.Serializable;

/**
 * One chat line. Types: 1 system, 2 self, 3 from another sender. imageUrl is the picture the
 * server sent with the message, if any.
 */
public final class ChatMessage implements Serializable
{
  public int type;
  public ChatCard sender;
  public CharSequence text;
  public int appId;
  public String imageUrl;

  public ChatMessage(int type, ChatCard sender, CharSequence text, int appId)
  {
    this.type = type;
    this.sender = sender;
    this.text = text;
    this.appId = appId;
  }
}
