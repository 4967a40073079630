/*
 * A serializable list of chat messages plus an unread counter, each access synchronized on the
 * list. add never changes the counter, which is set or incremented separately, so callers keep the
 * two in step.
 */
package com.jalvedex.core;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * The messages of one chat and how many of them are unread.
 */
public final class MessageList implements Serializable
{
  private final ArrayList<ChatMessage> messages = new ArrayList<ChatMessage>();
  private int unread;

  public synchronized void add(ChatMessage message)
  {
    messages.add(message);
  }

  public synchronized ChatMessage get(int index)
  {
    return messages.get(index);
  }

  public synchronized int size()
  {
    return messages.size();
  }

  public synchronized int getUnread()
  {
    return unread;
  }

  public synchronized void increaseUnread()
  {
    unread++;
  }

  public synchronized void setUnread(int unread)
  {
    this.unread = unread;
  }
}
