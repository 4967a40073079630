/*
 * Carries out an action on a user card carried as the button's payload, dismissing dialog 2 first
 * in each handled case. It can open the user's home, start a private chat with that user, or, when
 * the active card is a group chat, send request 48 with the group chat id and user id. Any
 * exception is logged.
 */
package com.jalvedex.core;

import com.jalvedex.chat.ChatActivity;
import com.jalvedex.view.Action;
import com.jalvedex.view.ActionsImageButton;

public final class PrivateChatDelegate implements ActionsImageButton.Delegate
{
  private ChatActivity chatActivity;

  public PrivateChatDelegate(ChatActivity chatActivity)
  {
    this.chatActivity = chatActivity;
  }

  public final void onActionSelected(ActionsImageButton btn, Action action)
  {
    Session session = AppContext.getSession();
    try
    {
      PrivateChatCard card = (PrivateChatCard)btn.payload;
      switch (action.id)
      {
      case 1:
        this.chatActivity.dismissDialog(2);
        Navigator.openHome(this.chatActivity, card.userId);
        break;
      case 2:
        this.chatActivity.dismissDialog(2);
        session.getPrivateChatWhiteList().add(card.userId);
        // An existing chat is looked up among friends by user id, then among private chats by
        // rank; only when both miss is a new PrivateChat built and registered, so picking the same
        // user again reuses it.
        ChatCard chatCard = session.getFriends().findByUserID(card.userId);
        if (chatCard == null)
          chatCard = session.getPrivateChats().findBySID(card.rank);
        if (chatCard == null)
        {
          PrivateChat privateChat = new PrivateChat();
          privateChat.title = card.title;
          privateChat.userId = card.userId;
          privateChat.rank = card.rank;
          session.getPrivateChats().add(privateChat);
          chatCard = privateChat;
        }
        // The chat is opened and shown, then both the card and the session fire so lists showing
        // either redraw.
        session.getChattings().add(chatCard);
        this.chatActivity.refreshWithCard(chatCard, false);
        chatCard.fireDataStateChanged();
        session.fireDataStateChanged();
        break;
      case 4:
        this.chatActivity.dismissDialog(2);
        if ((this.chatActivity.activeCard instanceof GroupChatCard))
        {
          GroupChatCard groupChatCard = (GroupChatCard)this.chatActivity.activeCard;
          AppContext.send(48, Integer.valueOf(groupChatCard.groupChatId), Integer.valueOf(card.userId));
        }
        break;
      default:
        Logger.e("unknown action id: " + action.id);
      }
    }
    catch (Exception exp)
    {
      Logger.e(exp, "Failed in onActionSelected");
    }
  }
}
