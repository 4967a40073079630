/*
 * Drives ChatActivity the way a game opens it, against the local server's socket, which records
 * what each uid sends and receives and can push or relay commands. Each test first puts cards into
 * the session, either directly or by having the server relay messages, then opens the activity. It
 * then picks actions from dialog menus and checks cards, rows, started URLs and commands that
 * reached the server. The helpers choose, select and pickMember depend on the screen's public
 * fields chattingBar, activeCard, adapter, listView and membersView.
 */
package com.jalvedex.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalvedex.TestHost;
import com.jalvedex.core.AppContext;
import com.jalvedex.core.AppViewHolder;
import com.jalvedex.core.ChatCard;
import com.jalvedex.core.ChatMessage;
import com.jalvedex.core.GroupCard;
import com.jalvedex.core.GroupChatCard;
import com.jalvedex.core.PrivateChat;
import com.jalvedex.core.SelfMessageHolder;
import com.jalvedex.core.Session;
import com.jalvedex.core.SystemMessageHolder;
import com.jalvedex.core.UserCard;
import com.jalvedex.core.UserSession;
import com.jalvedex.standin.SocialSocketServer;
import com.jalvedex.view.ActionsImageButton;
import com.jalvedex.view.CustomDialog;
import com.jalvedex.view.EmoticonPanelView;
import com.jalvedex.view.LazyImageView;

import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

/** The chat screen as a game opens it, against the stand-in social server. */
@RunWith(RobolectricTestRunner.class)
public class ChatActivityTest {
  private Session session;
  private SocialSocketServer socket;
  private int uid;
  /**
   * Resolved in setUp, once the friend list holds this uid.
   */
  private int friendUid;
  private UserCard friend;

  @Before
  public void setUp() {
    TestHost.start();
    session = AppContext.getSession();
    socket = TestHost.server.socket();
    uid = UserSession.getInstance().getUID();
    // The test relies on this call yielding friend1's uid, the account TestHost registered on its
    // first start.
    friendUid = TestHost.server.addAccount("friend1", "secret2");
    TestHost.waitFor(() -> session.getFriends().findByUserID(friendUid) != null);
    friend = session.getFriends().findByUserID(friendUid);
  }

  private static ChatActivity open() {
    // The Intent is built from the game Activity; setup runs the activity through create, start
    // and resume, and idle then flushes the work it posted.
    ChatActivity a = Robolectric.buildActivity(ChatActivity.class, new Intent(TestHost.game, ChatActivity.class)).setup().get();
    TestHost.idle();
    return a;
  }

  /** Opens the button's menu and picks the action shown with the label of that string name. */
  private static void choose(ActionsImageButton button, String label) {
    // The label is a string resource name, resolved through AppContext.getString, so the lookup
    // matches the menu text; a missing action fails with the name as the message.
    button.performClick();
    AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
    ShadowAlertDialog shadow = shadowOf(menu);
    List<CharSequence> items = Arrays.asList(shadow.getItems());
    int index = items.indexOf(AppContext.getString(label));
    assertTrue(label, index >= 0);
    shadow.clickOnItem(index);
    TestHost.idle();
  }

  private static void select(ChatActivity a, ChatCard card) {
    // Chatting bar buttons carry their card as tag. If no button matches, nothing is clicked and
    // the assertSame below fails.
    for (int i = 0; i < a.chattingBar.getChildCount(); i++) {
      if (a.chattingBar.getChildAt(i).getTag() == card)
        a.chattingBar.getChildAt(i).performClick();
    }
    assertSame(card, a.activeCard);
  }

  private static View row(ChatActivity a, int position) {
    // A null convertView makes the adapter inflate a new row, so its holder tag belongs to this
    // position only.
    return a.adapter.getView(position, null, a.listView);
  }

  private static ChatMessage message(ChatActivity a, int position) {
    return (ChatMessage) a.adapter.getItem(position);
  }

  /**
   * Depth-first search that checks the view itself first and returns the first match, or null when
   * the tree holds none.
   */
  private static <T extends View> T find(View view, Class<T> type) {
    if (type.isInstance(view))
      return type.cast(view);
    for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
      T found = find(((ViewGroup) view).getChildAt(i), type);
      if (found != null)
        return found;
    }
    return null;
  }

  private String startedUrl(ChatActivity a) {
    // getNextStartedActivity removes the intent it returns, so each call sees the next activity
    // started, or null.
    Intent intent = shadowOf(a).getNextStartedActivity();
    return intent == null ? null : intent.getStringExtra("url");
  }

  private boolean sent(Object... command) {
    // The socket keeps each command as a list, so the arguments must match exactly, in order and
    // in number.
    return socket.sentBy(uid).contains(Arrays.asList(command));
  }

  /** A member's message to the server's group chat (412) or group (413) id; returns the card it lands in. */
  private ChatCard relayed(int member, int code, int id) {
    // The card the relay creates is read at the old size, so it must be appended at the end of the
    // chattings list.
    int before = session.getChattings().size();
    socket.sendAs(member, 0, code, id, "x");
    TestHost.waitFor(() -> session.getChattings().size() > before);
    return session.getChattings().get(before);
  }

  @Test
  public void chatShowsSendsReceivesAndClosesTheLastChat() {
    // Added before opening so rows 0, 1 and 2 are the system, self and received messages, and the
    // sent text becomes row 3.
    friend.addSystemMessage("welcome");
    friend.addSelfMessage("mine");
    friend.addChatMessage("theirs", friend, 0);
    ChatActivity a = open();
    assertSame(friend, a.activeCard);
    assertEquals("friend1", a.titleView.getText().toString());
    assertTrue(row(a, 0).getTag() instanceof SystemMessageHolder);
    assertTrue(row(a, 1).getTag() instanceof SelfMessageHolder);
    assertEquals("theirs", ((AppViewHolder) row(a, 2).getTag()).messageView.getText().toString());

    a.inputField.setText("hello friend");
    a.sendButton.performClick();
    assertEquals("", a.inputField.getText().toString());
    assertEquals(2, message(a, 3).type);
    // The friend's copy has the sender uid at element 1 and the text at element 3.
    TestHost.waitFor(() -> socket.receivedBy(friendUid).stream().anyMatch(m -> m.get(1).equals(uid) && "hello friend".equals(m.get(3))));

    // A pushed 410 from the friend adds row 4, so the count goes from 4 to 5.
    socket.push(uid, 410, friendUid, "friend1", "answer", 0);
    TestHost.waitFor(() -> a.adapter.getCount() == 5);
    assertEquals("answer", message(a, 4).text.toString());

    // Closing the only chat empties the chattings list and finishes the activity.
    choose(a.actionsButton, "chat_action_close");
    assertEquals(0, session.getChattings().size());
    assertTrue(a.isFinishing());
  }

  @Test
  public void chattingBarCountsUnreadSwitchesAndShowsTheNextAfterClose() {
    // A 413 relay from the friend creates the group card; being the only chat, it becomes active
    // when the screen opens.
    ChatCard group = relayed(friendUid, 413, socket.addGroup(false, "club", uid, friendUid));
    ChatActivity a = open();
    assertSame(group, a.activeCard);
    assertEquals("club", a.titleView.getText().toString());

    socket.push(uid, 410, friendUid, "friend1", "psst", 0);
    // A new private message adds a second button without switching away from the active group.
    TestHost.waitFor(() -> a.chattingBar.getChildCount() == 2);
    assertSame(group, a.activeCard);
    // An inactive chat's button shows its unread count after the title; selecting it clears the
    // count.
    assertEquals("friend1 (1)", ((Button) a.chattingBar.getChildAt(1)).getText().toString());

    select(a, friend);
    assertEquals("psst", message(a, 0).text.toString());
    assertEquals("friend1", ((Button) a.chattingBar.getChildAt(1)).getText().toString());

    // Closing one of two chats switches to the remaining card and keeps the activity open.
    choose(a.actionsButton, "chat_action_close");
    assertSame(group, a.activeCard);
    assertEquals(1, a.chattingBar.getChildCount());
    assertFalse(a.isFinishing());
  }

  @Test
  public void actionsWorkOnTheirCards() {
    friend.addSystemMessage("x");
    // These cards are built locally; select later finds them in the chatting bar, which is where
    // the test relies on their added message putting them.
    PrivateChat stranger = new PrivateChat();
    stranger.userId = 901;
    stranger.title = "stranger";
    stranger.addSystemMessage("x");
    int guest = TestHost.server.addAccount("guest", "secret3");
    ChatCard party = relayed(guest, 412, socket.addGroup(true, "party", guest, uid));
    GroupCard group = new GroupCard();
    group.groupId = 8;
    group.addSystemMessage("x");
    ChatActivity a = open();

    choose(a.actionsButton, "chat_action_home");
    assertTrue(startedUrl(a).contains("static_home?uid=" + friendUid));

    // The stranger already has "x" at row 0, so each toggle's system message lands at rows 1 and 2
    // in turn.
    select(a, stranger);
    choose(a.actionsButton, "chat_action_private_off");
    assertEquals(AppContext.getString("chat_msg_sys_private_chat_off"), message(a, 1).text);
    assertFalse(session.getPrivateChatWhiteList().contains(901));
    choose(a.actionsButton, "chat_action_private_on");
    assertEquals(AppContext.getString("chat_msg_sys_private_chat_on"), message(a, 2).text);
    assertTrue(session.getPrivateChatWhiteList().contains(901));

    select(a, party);
    assertEquals("party", a.titleView.getText().toString());
    // On a group chat card the toggle flips privateChatEnabled and adds or removes the other
    // member, guest, on the white list.
    choose(a.actionsButton, "chat_action_private_on");
    assertTrue(((GroupChatCard) party).privateChatEnabled);
    assertTrue(session.getPrivateChatWhiteList().contains(guest));
    choose(a.actionsButton, "chat_action_private_off");
    assertFalse(((GroupChatCard) party).privateChatEnabled);
    assertFalse(session.getPrivateChatWhiteList().contains(guest));
    assertEquals(AppContext.getString("privateoff_info"), message(a, 2).text);

    select(a, group);
    choose(a.actionsButton, "chat_action_flag_on");
    // Only bit 1 of flags is toggled; each toggle also sends 315 with the group id and the new
    // bit.
    assertEquals(1, group.flags & 1);
    choose(a.actionsButton, "chat_action_flag_off");
    assertEquals(0, group.flags & 1);
    TestHost.waitFor(() -> sent(315, 8, 1) && sent(315, 8, 0));
    choose(a.actionsButton, "chat_action_manage");
    assertTrue(startedUrl(a).contains("static_manage_chatgroup?gid=8"));
  }

  @Test
  public void actionsThatDoNotFitTheCardAndEmptyInputDoNothing() {
    friend.addSystemMessage("x");
    GroupCard group = new GroupCard();
    group.groupId = 9;
    group.addSystemMessage("x");
    // Counted before opening, so anything sent by the actions below would raise the count.
    long before = sentGroupFlagsAndMessages();
    ChatActivity a = open();
    // On a friend's card the group actions change nothing; members opens no dialog, so with an
    // empty send and showDialog(4) the latest dialog is still the menu.
    choose(a.actionsButton, "chat_action_flag_on");
    choose(a.actionsButton, "chat_action_manage");
    choose(a.actionsButton, "chat_action_members");
    Dialog menu = ShadowDialog.getLatestDialog();
    a.sendButton.performClick();
    a.showDialog(4);
    assertSame(menu, ShadowDialog.getLatestDialog());

    select(a, group);
    choose(a.actionsButton, "chat_action_home");
    choose(a.actionsButton, "chat_action_private_off");
    // On a GroupCard, home starts nothing and private-off adds no message, so the group keeps only
    // its "x".
    assertNull(startedUrl(a));
    assertEquals(1, group.messages.size());
    // a later command that reaches the server shows that none was sent before it
    session.sendMessage(friend, "barrier");
    TestHost.waitFor(() -> sent(410, friendUid, "barrier"));
    // The count grows by exactly one, the barrier's 410, so no 315 or 410 was sent before it.
    assertEquals(before + 1, sentGroupFlagsAndMessages());
  }

  /**
   * Counts the uid's commands whose first element is 315 or 410.
   */
  private long sentGroupFlagsAndMessages() {
    return socket.sentBy(uid).stream().filter(c -> c.get(0).equals(315) || c.get(0).equals(410)).count();
  }

  @Test
  public void privateChatOffDropsTheStrangersNextMessage() {
    PrivateChat stranger = new PrivateChat();
    stranger.userId = 903;
    stranger.title = "stranger";
    // The stranger is both a private chat and white-listed, so its messages are accepted until
    // private-off.
    session.getPrivateChats().add(stranger);
    session.getPrivateChatWhiteList().add(903);
    stranger.addSystemMessage("x");
    ChatActivity a = open();
    choose(a.actionsButton, "chat_action_private_off");
    socket.push(uid, 410, 903, "stranger", "dropped", 0);
    TestHost.waitFor(() -> ShadowLog.getLogs().stream().anyMatch(l -> l.msg.contains("dropped a message from 903")));
    choose(a.actionsButton, "chat_action_private_on");
    socket.push(uid, 410, 903, "stranger", "kept", 0);
    // Rows are "x", the private-off notice, the private-on notice and "kept", so the dropped
    // message never reached the list.
    TestHost.waitFor(() -> a.adapter.getCount() == 4);
    assertEquals("kept", message(a, 3).text.toString());
  }

  /** Picks an action of a member of the group chat's dialog 2. */
  private static void pickMember(ChatActivity a, ChatCard party, int index, String label) {
    // Opens the group chat's members dialog; each row holds the name at child 0 and an actions
    // button at child 1, and picking any action closes the dialog.
    select(a, party);
    choose(a.actionsButton, "chat_action_members");
    Dialog dialog = ShadowDialog.getLatestDialog();
    LinearLayout row = (LinearLayout) a.membersView.getChildAt(index);
    choose((ActionsImageButton) row.getChildAt(1), label);
    assertFalse(dialog.isShowing());
  }

  @Test
  public void membersDialogOpensHomeStartsPrivateChatsAndInvites() {
    int guest = TestHost.server.addAccount("guest", "secret3");
    // The group holds friend, guest and this uid, but the members view lists only the two others.
    int id = socket.addGroup(true, "members", friendUid, guest, uid);
    GroupChatCard party = (GroupChatCard) relayed(friendUid, 412, id);
    ChatActivity a = open();

    pickMember(a, party, 0, "chat_action_home");
    assertEquals(2, a.membersView.getChildCount());
    assertEquals("guest", ((TextView) ((LinearLayout) a.membersView.getChildAt(1)).getChildAt(0)).getText().toString());
    assertTrue(startedUrl(a).contains("static_home?uid=" + friendUid));
    pickMember(a, party, 0, "chat_action_private_chat");
    // A private chat with a friend reuses the friend's UserCard.
    assertSame(friend, a.activeCard);
    // guest is no friend, so a new PrivateChat opens; it is stored in the private chats under the
    // rank of the member's card, added to chattings and white-listed.
    pickMember(a, party, 1, "chat_action_private_chat");
    PrivateChat privateChat = (PrivateChat) a.activeCard;
    assertEquals(guest, privateChat.userId);
    assertEquals("guest", privateChat.getTitle());
    assertSame(privateChat, session.getPrivateChats().findBySID(party.privateChatCards.get(1).rank));
    assertTrue(session.getChattings().contains(privateChat));
    assertTrue(session.getPrivateChatWhiteList().contains(guest));
    // Picking the same member again switches to that chat instead of creating another.
    pickMember(a, party, 1, "chat_action_private_chat");
    assertSame(privateChat, a.activeCard);
    pickMember(a, party, 1, "chat_action_invite");
    TestHost.waitFor(() -> sent(48, id, guest));
  }

  @Test
  public void emoticonIsAppendedAndItsDialogCloses() {
    friend.addSystemMessage("x");
    ChatActivity a = open();
    a.inputField.setText("hi ");
    a.emoticonButton.performClick();
    Dialog dialog = ShadowDialog.getLatestDialog();
    EmoticonPanelView panel = find(dialog.getWindow().getDecorView(), EmoticonPanelView.class);
    ((ViewGroup) panel.getChildAt(0)).getChildAt(2).performClick();
    assertEquals("hi " + EmoticonPanelView.TOKENS[2], a.inputField.getText().toString());
    assertFalse(dialog.isShowing());
  }

  @Test
  public void rowsOpenTheAppUrlAndTheImage() {
    // A nonzero second argument marks the message as sent from app 12, which shows the app icon
    // and links to static_app?aid=12; the second message carries image bytes instead.
    socket.sendAs(friendUid, 12, 410, uid, "from an app");
    socket.sendAs(friendUid, 0, 410, uid, "a picture", new byte[] {1, 2, 3});
    TestHost.waitFor(() -> friend.messages != null && friend.messages.size() == 2);
    ChatActivity a = open();

    AppViewHolder app = (AppViewHolder) row(a, 0).getTag();
    assertEquals(View.VISIBLE, app.appIcon.getVisibility());
    app.appIcon.performClick();
    Intent intent = shadowOf(a).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, intent.getAction());
    assertTrue(intent.getDataString().endsWith("/static_app?aid=12"));
    assertEquals(View.GONE, ((AppViewHolder) row(a, 1).getTag()).appIcon.getVisibility());

    a.listView.performItemClick(row(a, 0), 0, 0);
    // A row without an image opens no dialog on click.
    assertNull(ShadowDialog.getLatestDialog());
    a.listView.performItemClick(row(a, 1), 1, 1);
    Dialog dialog = ShadowDialog.getLatestDialog();
    assertTrue(dialog instanceof CustomDialog && dialog.isShowing());
    // The image row opens a CustomDialog whose LazyImageView loads the message's chatpicture URL.
    assertTrue(message(a, 1).imageUrl.contains("chatpicture?id="));
    assertEquals(message(a, 1).imageUrl, find(dialog.getWindow().getDecorView(), LazyImageView.class).getImageUrl());
  }
}
