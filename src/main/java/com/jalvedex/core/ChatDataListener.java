/*
 * Keeps the chat activity in step with the list of open chats: it closes the activity when the
 * list is empty, closes the active chat when that card has left the list, and otherwise refreshes
 * the chatting bar.
 */
package com.jalvedex.core;

import com.jalvedex.chat.ChatActivity;

public final class ChatDataListener implements DataStateListener
{
  private ChatActivity chatActivity;

  public ChatDataListener(ChatActivity chatActivity)
  {
    this.chatActivity = chatActivity;
  }

  public final boolean onDataStateChanged(DataStateEvent evt)
  {
    ChattingNowList list = (ChattingNowList)evt;
    if (list.size() == 0)
    {
      this.chatActivity.finish();
    }
    else
    {
      // With no active card the first open chat is chosen, so the contains check below then
      // passes.
      if (this.chatActivity.activeCard == null)
        this.chatActivity.activeCard = list.get(0);
      if (!list.contains(this.chatActivity.activeCard))
        this.chatActivity.closeActiveChat();
      else
        this.chatActivity.refreshChattingBar(list);
    }
    return false;
  }
}
