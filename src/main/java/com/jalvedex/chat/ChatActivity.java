/*
 * Builds the chat screen in code and keeps it in step with the session's chattings and with the
 * card being viewed. onCreate registers the chattings listener and then calls it once, which
 * decides what to show. refreshWithCard moves to a card through showCard and then redraws the
 * chatting bar. Two fields track the card: activeCard is what the screen should show, and
 * shownCard is the card whose listener and chat-active flag it holds. refreshChattingBar
 * reconciles the two. onDestroy releases both listeners, so the session's lists hold no reference
 * to a destroyed screen.
 */
package com.jalvedex.chat;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.jalvedex.core.AppContext;
import com.jalvedex.core.CardSelectListener;
import com.jalvedex.core.ChatActionDelegate;
import com.jalvedex.core.ChatAdapter;
import com.jalvedex.core.ChatCard;
import com.jalvedex.core.ChatDataListener;
import com.jalvedex.core.ChatEmoticonDelegate;
import com.jalvedex.core.ChattingNowList;
import com.jalvedex.core.GroupChatCard;
import com.jalvedex.core.PrivateChatCard;
import com.jalvedex.core.PrivateChatDelegate;
import com.jalvedex.core.ReflectUtil;
import com.jalvedex.view.Action;
import com.jalvedex.view.ActionsImageButton;
import com.jalvedex.view.CustomDialog;
import com.jalvedex.view.EmoticonPanelView;

import java.util.ArrayList;
import java.util.List;

/**
 * The chat screen: a bar with the session's chattings, the active card's messages, an input
 * field with send, the actions menu (ChatActionDelegate), the emoticon panel (dialog 0) and the
 * group chat's members for a private chat (dialog 2, PrivateChatDelegate). It follows the
 * session's data through ChatDataListener (on the chattings) and CardSelectListener (on the shown
 * card). Dialogs 3, 4 and 5 have no content, so showDialog does nothing for them.
 */
public class ChatActivity extends Activity implements View.OnClickListener
{
  /**
   * Public, so other classes may set it directly. Whenever it differs from shownCard, the next
   * refreshChattingBar switches the screen to it.
   */
  public ChatCard activeCard;
  public EditText inputField;
  /**
   * The card whose listener and chat-active flag this screen holds. It is changed only through
   * showCard.
   */
  ChatCard shownCard;
  /**
   * Taken once in onCreate. onDestroy must unregister from this same list object.
   */
  ChattingNowList chattings;
  TextView titleView;
  LinearLayout chattingBar;
  ListView listView;
  ChatAdapter adapter;
  ActionsImageButton actionsButton;
  Button emoticonButton;
  Button sendButton;
  LinearLayout membersView;
  /**
   * The listeners are kept in fields so that the same instances can be removed later. A second add
   * of the same listener is ignored by DataSource.
   */
  private ChatDataListener chatDataListener;
  private CardSelectListener cardSelectListener;
  private PrivateChatDelegate privateChatDelegate;

  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    this.chattings = AppContext.getSession().getChattings();
    this.chatDataListener = new ChatDataListener(this);
    this.cardSelectListener = new CardSelectListener(this);
    this.privateChatDelegate = new PrivateChatDelegate(this);

    LinearLayout root = new LinearLayout(this);
    root.setOrientation(LinearLayout.VERTICAL);

    LinearLayout top = new LinearLayout(this);
    this.titleView = new TextView(this);
    this.titleView.setTypeface(Typeface.DEFAULT_BOLD);
    top.addView(this.titleView, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
    this.actionsButton = new ActionsImageButton(this);
    List<Action> actions = new ArrayList<Action>();
    // Each Action pairs the number that ChatActionDelegate acts on with a label looked up by
    // string resource name.
    actions.add(new Action(0, getLabel("chat_action_close")));
    actions.add(new Action(1, getLabel("chat_action_home")));
    actions.add(new Action(5, getLabel("chat_action_members")));
    actions.add(new Action(6, getLabel("chat_action_private_off")));
    actions.add(new Action(7, getLabel("chat_action_private_on")));
    actions.add(new Action(9, getLabel("chat_action_manage")));
    actions.add(new Action(11, getLabel("chat_action_flag_on")));
    actions.add(new Action(12, getLabel("chat_action_flag_off")));
    this.actionsButton.setActions(actions);
    this.actionsButton.setDelegate(new ChatActionDelegate(this));
    top.addView(this.actionsButton);
    root.addView(top);

    HorizontalScrollView barScroll = new HorizontalScrollView(this);
    this.chattingBar = new LinearLayout(this);
    barScroll.addView(this.chattingBar);
    root.addView(barScroll);

    this.adapter = new ChatAdapter(this);
    this.listView = new ListView(this);
    // In normal transcript mode the list follows newly added rows only while its last row is
    // visible.
    this.listView.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_NORMAL);
    this.listView.setAdapter(this.adapter);
    // The adapter also handles taps on the message rows.
    this.listView.setOnItemClickListener(this.adapter);
    // A height of 0 with weight 1 gives the list all the vertical space the top and bottom bars
    // leave over.
    root.addView(this.listView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));

    LinearLayout bottom = new LinearLayout(this);
    this.emoticonButton = new Button(this);
    this.emoticonButton.setText(EmoticonPanelView.TOKENS[0]);
    this.emoticonButton.setOnClickListener(this);
    bottom.addView(this.emoticonButton);
    this.inputField = new EditText(this);
    bottom.addView(this.inputField, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
    this.sendButton = new Button(this);
    this.sendButton.setText(getLabel("chat_send"));
    this.sendButton.setOnClickListener(this);
    bottom.addView(this.sendButton);
    root.addView(bottom);
    setContentView(root);

    // The listener is registered before the first call below, so a change to the chattings made
    // during that call still reaches it.
    this.chattings.addDataStateListener(this.chatDataListener);
    // The listener's own rules pick the first chatting, or finish when there is none.
    this.chatDataListener.onDataStateChanged(this.chattings);
  }

  protected void onDestroy()
  {
    // Unregistering first stops the chattings from calling into this destroyed screen.
    // showCard(null) then clears the shown card's chat-active flag and removes its listener.
    this.chattings.removeDataStateListener(this.chatDataListener);
    showCard(null);
    super.onDestroy();
  }

  private static CharSequence getLabel(String name)
  {
    // Resolves the label by string resource name through AppContext.
    return AppContext.getString(name);
  }

  /**
   * Makes card the shown one: it becomes chat-active (no unread count) and the screen follows its
   * changes; the card shown before loses both.
   */
  private void showCard(ChatCard card)
  {
    // Calling with the card already shown, including null twice, changes nothing, so repeated
    // refreshes do not flip the flag or register again.
    if (card == this.shownCard)
      return;
    // The old card loses its flag and listener before the new card gets them, so at most one card
    // is chat-active through this screen.
    if (this.shownCard != null)
    {
      this.shownCard.setChatActive(false);
      this.shownCard.removeDataStateListener(this.cardSelectListener);
    }
    this.shownCard = card;
    if (card != null)
    {
      card.setChatActive(true);
      card.addDataStateListener(this.cardSelectListener);
    }
  }

  /**
   * Shows card and its messages; scrollToEnd moves the list to the last message (otherwise the
   * list follows new messages only while it is at its end).
   */
  public void refreshWithCard(ChatCard card, boolean scrollToEnd)
  {
    // Both fields are set to the same card here, so the refreshChattingBar call at the end takes
    // its drawing path and does not come back into this method.
    showCard(card);
    this.activeCard = card;
    // A null card shows an empty title, and a card with a null title also shows an empty one.
    this.titleView.setText(card == null ? "" : ReflectUtil.nullAsEmpty(card.getTitle()));
    this.adapter.refreshWithCard(card);
    if (scrollToEnd)
      this.listView.setSelection(this.adapter.getCount() - 1);
    refreshChattingBar(this.chattings);
  }

  /**
   * One button per chatting, titled with its unread count; the active one is bold. An active card
   * chosen elsewhere (ChatDataListener) is shown first.
   */
  public void refreshChattingBar(ChattingNowList list)
  {
    // Covers an activeCard set elsewhere but not yet shown. refreshWithCard redraws the bar
    // itself, so returning here keeps the bar from being drawn twice.
    if (this.activeCard != this.shownCard)
    {
      refreshWithCard(this.activeCard, true);
      return;
    }
    // The bar is rebuilt from nothing on every refresh.
    this.chattingBar.removeAllViews();
    for (int i = 0; i < list.size(); i++)
    {
      ChatCard card = list.get(i);
      // A card without a message list counts as 0 unread. A card titled "Ann" with 3 unread reads
      // "Ann (3)", and with 0 unread it reads just "Ann".
      int unread = card.messages != null ? card.messages.getUnread() : 0;
      String title = ReflectUtil.nullAsEmpty(card.getTitle());
      Button button = new Button(this);
      button.setText(unread > 0 ? title + " (" + unread + ")" : title);
      button.setTypeface(card == this.activeCard ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
      // The tag is how onClick tells a chatting button apart from the send and emoticon buttons.
      button.setTag(card);
      button.setOnClickListener(this);
      this.chattingBar.addView(button);
    }
  }

  /**
   * Removes the active card from the chattings; the chattings' listeners then show the next one
   * or finish the screen.
   */
  public void closeActiveChat()
  {
    // The card is released and activeCard cleared before the removal, so when the event reaches
    // ChatDataListener nothing on this screen still points at the removed card.
    ChatCard card = this.activeCard;
    showCard(null);
    this.activeCard = null;
    if (card != null)
      this.chattings.remove(card);
    // The change is fired explicitly after the removal. It is fired even when no card was active,
    // so the listeners always decide what comes next.
    this.chattings.fireDataStateChanged();
  }

  private void send()
  {
    String text = this.inputField.getText().toString();
    // Nothing is sent when no card is active or the field is empty. Text made only of spaces
    // passes this check.
    if ((this.activeCard == null) || (text.length() == 0))
      return;
    // The text goes to the session first and is then appended locally as a self message. Firing
    // the card's change notifies its listeners, this screen's CardSelectListener among them,
    // before the list scrolls to the new last row.
    AppContext.getSession().sendMessage(this.activeCard, text);
    this.activeCard.addSelfMessage(text);
    this.inputField.setText("");
    this.activeCard.fireDataStateChanged();
    this.listView.setSelection(this.adapter.getCount() - 1);
  }

  public void onClick(View v)
  {
    // The send and emoticon buttons are matched by identity. Any other view counts only if its tag
    // is a ChatCard, as set in refreshChattingBar, so other views do nothing.
    if (v == this.sendButton)
      send();
    else if (v == this.emoticonButton)
      showDialog(0);
    else if (v.getTag() instanceof ChatCard)
      refreshWithCard((ChatCard)v.getTag(), true);
  }

  /**
   * With Activity's managed dialogs this runs once per id, and onPrepareDialog runs each time that
   * dialog is shown. The members dialog therefore builds only an empty container here, and any
   * other id returns null.
   */
  protected Dialog onCreateDialog(int id)
  {
    switch (id)
    {
    case 0:
      EmoticonPanelView panel = new EmoticonPanelView(this);
      panel.setDelegate(new ChatEmoticonDelegate(this));
      return new CustomDialog.Builder(this).setView(panel).create();
    case 2:
      ScrollView scroll = new ScrollView(this);
      // Kept in a field because onPrepareDialog refills it. It stays null until dialog 2 has been
      // created once.
      this.membersView = new LinearLayout(this);
      this.membersView.setOrientation(LinearLayout.VERTICAL);
      scroll.addView(this.membersView);
      return new CustomDialog.Builder(this).setTitle(getLabel("chat_members")).setView(scroll).create();
    default:
      return null;
    }
  }

  /**
   * Dialog 2 lists the active group chat's members, each with the actions of PrivateChatDelegate
   * (home page, private chat, invite) and the member as the button's payload.
   */
  protected void onPrepareDialog(int id, Dialog dialog)
  {
    // Only dialog 2 with a group chat active is filled. For any other active card the dialog keeps
    // the rows it last had.
    if ((id != 2) || (!(this.activeCard instanceof GroupChatCard)))
      return;
    // One action list is shared by all member buttons. Each button carries its own member in
    // payload, so PrivateChatDelegate can tell which row was tapped.
    List<Action> actions = new ArrayList<Action>();
    actions.add(new Action(1, getLabel("chat_action_home")));
    actions.add(new Action(2, getLabel("chat_action_private_chat")));
    actions.add(new Action(4, getLabel("chat_action_invite")));
    // Cleared before refilling, so rows do not pile up over repeated showings.
    this.membersView.removeAllViews();
    GroupChatCard card = (GroupChatCard)this.activeCard;
    for (int i = 0; i < card.privateChatCards.size(); i++)
    {
      PrivateChatCard member = card.privateChatCards.get(i);
      LinearLayout row = new LinearLayout(this);
      TextView name = new TextView(this);
      name.setText(member.title);
      row.addView(name, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
      ActionsImageButton button = new ActionsImageButton(this);
      button.payload = member;
      button.setActions(actions);
      button.setDelegate(this.privateChatDelegate);
      row.addView(button);
      this.membersView.addView(row);
    }
  }
}
