/*
 * Appends the chosen emoticon's token to the chat input field and dismisses dialog 0; the emoticon
 * id goes unused.
 */
package com.jalvedex.core;

import com.jalvedex.chat.ChatActivity;
import com.jalvedex.view.EmoticonPanelView;

public final class ChatEmoticonDelegate implements EmoticonPanelView.Delegate
{
  private ChatActivity chatActivity;

  public ChatEmoticonDelegate(ChatActivity chatActivity)
  {
    this.chatActivity = chatActivity;
  }

  public final void onEmoticonSelected(EmoticonPanelView view, int emoticonId, String emoticonToken)
  {
    this.chatActivity.inputField.append(emoticonToken);
    this.chatActivity.dismissDialog(0);
  }
}
