/*
 * Base for every chat entry: a message list created on first use, a presence state and an
 * active-chat flag. The add*Message helpers build a ChatMessage of type 1 (system), 2 (self) or 3
 * (incoming) and all go through addMessage, which also puts this card in the session's chattings
 * list. Incoming messages count as unread only while the chat is not active, and
 * setChatActive(true) resets the count. compareTo puts online cards before offline ones and then
 * orders by title.
 */
package com.jalvedex.core;

import android.graphics.drawable.Drawable;

import java.io.Serializable;

public abstract class ChatCard extends DataSource implements Serializable, Comparable<ChatCard>
{
  public MessageList messages;
  protected boolean chatActive = false;
  /**
   * 0 offline, 1 online, 2 idle, 3 busy per getStateString; any other value gets an empty label.
   */
  public int state;

  public static String getStateString(int state)
  {
    switch (state)
    {
      case 0:
        return AppContext.getString("state_offline");
      case 1:
        return AppContext.getString("state_online");
      case 2:
        return AppContext.getString("state_idle");
      case 3:
        return AppContext.getString("state_busy");
      default:
        return "";
    }
  }

  public ChatMessage addChatMessage(CharSequence text, ChatCard sender, int appId)
  {
    ChatMessage message = new ChatMessage(3, sender, text, appId);
    addMessage(message);
    if (!chatActive)
    {
      if (messages != null)
        messages.increaseUnread();
      // The unread indicator fires for every incoming message while the chat is inactive, after
      // the count has been raised.
      ResourceIds.ResourceIdLookup.indicateUnread(sender, text);
    }
    return message;
  }

  public void addMessage(ChatMessage message)
  {
    if (messages == null)
      messages = new MessageList();
    messages.add(message);
    // Every message re-adds this card to the chattings list, so that list's add decides what
    // happens to a card already present.
    AppContext.getSession().getChattings().add(this);
  }

  public ChatMessage addSelfMessage(CharSequence text)
  {
    ChatMessage message = new ChatMessage(2, Session.self, text, 0);
    addMessage(message);
    return message;
  }

  public ChatMessage addSystemMessage(CharSequence text)
  {
    ChatMessage message = new ChatMessage(1, null, text, 0);
    addMessage(message);
    return message;
  }

  public abstract boolean isGrayScaled();

  public abstract String getTimeLabel();

  public abstract String getTitle();

  public Drawable getDefaultDrawable()
  {
    return null;
  }

  public String getImageUrl()
  {
    return null;
  }

  public CharSequence getSubtitle()
  {
    return null;
  }

  public int getState()
  {
    return state;
  }

  public boolean isChatActive()
  {
    return chatActive;
  }

  public int compareTo(ChatCard another)
  {
    if (this == another)
      return 0;
    // Only offline (0) against any other state matters: idle and busy tie and fall to the title,
    // e.g. offline "Ann" sorts after online "Zed". A null title compares as empty.
    if ((state == 0) && (another.state != 0))
      return 1;
    if ((state != 0) && (another.state == 0))
      return -1;
    String title0 = getTitle();
    String title1 = another.getTitle();
    return ReflectUtil.nullAsEmpty(title0).compareTo(ReflectUtil.nullAsEmpty(title1));
  }

  public void setChatActive(boolean chatActive)
  {
    this.chatActive = chatActive;
    if ((chatActive) && (messages != null))
      messages.setUnread(0);
  }

  public void setState(int state)
  {
    this.state = state;
  }
}
