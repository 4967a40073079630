/*
 * Runs the action picked from the chat screen's action button against the activity's active card,
 * switching on the action id. Most cases check the card's type first, so an action that does not
 * fit the card does nothing. Private-chat toggles add or remove user ids in the session's
 * whitelist, and group flag changes send a request and update the card locally. Any exception is
 * logged rather than thrown.
 */
package com.jalvedex.core;

import com.jalvedex.chat.ChatActivity;
import com.jalvedex.view.Action;
import com.jalvedex.view.ActionsImageButton;

public final class ChatActionDelegate
  implements ActionsImageButton.Delegate
{
  private ChatActivity chatActivity;

  public ChatActionDelegate(ChatActivity chatActivity)
  {
    this.chatActivity = chatActivity;
  }

  public final void onActionSelected(ActionsImageButton btn, Action action)
  {
    try
    {
      Session session = AppContext.getSession();
      // Ids 2 and 4 have no case and fall through to the logged default.
      switch (action.id)
      {
      case 0:
        if (this.chatActivity.activeCard != null)
          this.chatActivity.closeActiveChat();
        break;
      case 1:
        if ((this.chatActivity.activeCard instanceof UserCard))
        {
          UserCard userCard = (UserCard)this.chatActivity.activeCard;
          Navigator.openHome(this.chatActivity, userCard.getUserID());
        }
        break;
      case 3:
        if ((this.chatActivity.activeCard instanceof UserCard))
          this.chatActivity.showDialog(5);
        break;
      case 5:
        if ((this.chatActivity.activeCard instanceof GroupChatCard))
          this.chatActivity.showDialog(2);
        break;
      case 6:
        if ((this.chatActivity.activeCard instanceof GroupChatCard))
        {
          GroupChatCard card = (GroupChatCard)this.chatActivity.activeCard;
          card.addSystemMessage(AppContext.getString("privateoff_info"));
          card.privateChatEnabled = false;
          // Turning private chat off for a group removes the id of each of its private-chat users
          // from the session whitelist, then fires so views redraw.
          for (int i = 0; i < card.privateChatCards.size(); i++)
            session.getPrivateChatWhiteList().remove(card.privateChatCards.get(i).userId);
          card.fireDataStateChanged();
        }
        else if ((this.chatActivity.activeCard instanceof PrivateChat))
        {
          this.chatActivity.activeCard.addSystemMessage(AppContext.getString("chat_msg_sys_private_chat_off"));
          // For a one-to-one private chat only that single user id is dropped.
          session.getPrivateChatWhiteList().remove(((PrivateChat)this.chatActivity.activeCard).userId);
          this.chatActivity.activeCard.fireDataStateChanged();
        }
        break;
      case 7:
        if ((this.chatActivity.activeCard instanceof GroupChatCard))
        {
          GroupChatCard card = (GroupChatCard)this.chatActivity.activeCard;
          card.addSystemMessage(AppContext.getString("privateon_info"));
          card.privateChatEnabled = true;
          for (int i = 0; i < card.privateChatCards.size(); i++)
            session.getPrivateChatWhiteList().add(card.privateChatCards.get(i).userId);
          card.fireDataStateChanged();
        }
        else if ((this.chatActivity.activeCard instanceof PrivateChat))
        {
          this.chatActivity.activeCard.addSystemMessage(AppContext.getString("chat_msg_sys_private_chat_on"));
          session.getPrivateChatWhiteList().add(((PrivateChat)this.chatActivity.activeCard).userId);
          this.chatActivity.activeCard.fireDataStateChanged();
        }
        break;
      case 8:
        this.chatActivity.showDialog(4);
        break;
      case 9:
        if ((this.chatActivity.activeCard instanceof GroupCard))
          Navigator.openPRIALink(this.chatActivity, "static_manage_chatgroup?gid=" + ((GroupCard)this.chatActivity.activeCard).groupId);
        break;
      case 10:
        this.chatActivity.showDialog(3);
        break;
      case 11:
        if ((this.chatActivity.activeCard instanceof GroupCard))
        {
          GroupCard card = (GroupCard)this.chatActivity.activeCard;
          // Sends request 315 with the group id and 1, then changes bit 0 of flags through bitSet
          // with 1 at once, without waiting for a reply; case 12 repeats this with 0.
          AppContext.send(315, Integer.valueOf(card.groupId), Integer.valueOf(1));
          card.flags = ReflectUtil.bitSet(card.flags, 0, 1);
          card.fireDataStateChanged();
        }
        break;
      case 12:
        if ((this.chatActivity.activeCard instanceof GroupCard))
        {
          GroupCard card = (GroupCard)this.chatActivity.activeCard;
          AppContext.send(315, Integer.valueOf(card.groupId), Integer.valueOf(0));
          card.flags = ReflectUtil.bitSet(card.flags, 0, 0);
          card.fireDataStateChanged();
        }
        break;
      default:
        Logger.e("unknown action: " + action.id);
      }
    }
    catch (Exception exp)
    {
      Logger.e(exp, "Error occurred in onActionSelected");
    }
  }
}
