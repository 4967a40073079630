/*
 * Refreshes the chat activity with a card whenever that card reports a change; the event is cast
 * to ChatCard.
 */
package com.jalvedex.core;

import com.jalvedex.chat.ChatActivity;

public final class CardSelectListener
  implements DataStateListener
{
  private ChatActivity chatActivity;

  public CardSelectListener(ChatActivity chatActivity)
  {
    this.chatActivity = chatActivity;
  }

  public final boolean onDataStateChanged(DataStateEvent evt)
  {
    ChatCard card = (ChatCard)evt;
    this.chatActivity.refreshWithCard(card, false);
    return false;
  }
}
