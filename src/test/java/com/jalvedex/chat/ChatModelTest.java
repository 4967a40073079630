/*
 * Checks how the session model reacts to what the socket server pushes or relays: messages filed
 * into the sender's card with unread counts, group chat titles and members, private chats for
 * white-listed strangers and friend list order. Each test starts from TestHost's logged-in state
 * and waits for a friend list before using its first entry. Pushes arrive on socket threads, so
 * every check after a push goes through waitFor.
 */
package com.jalvedex.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.jalvedex.TestHost;
import com.jalvedex.core.AppContext;
import com.jalvedex.core.AppRuntime;
import com.jalvedex.core.ChatMessage;
import com.jalvedex.core.GroupChatCard;
import com.jalvedex.core.PrivateChat;
import com.jalvedex.core.PrivateChatCard;
import com.jalvedex.core.Session;
import com.jalvedex.core.SocialManager;
import com.jalvedex.core.UserCard;
import com.jalvedex.core.UserSession;
import com.jalvedex.standin.SocialSocketServer;

import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Chat messages the server relays, unread counts, the private-chat white list, card order. */
@RunWith(RobolectricTestRunner.class)
public class ChatModelTest {
  private SocialSocketServer socket;
  private int uid;
  private Session session;

  @Before
  public void setUp() {
    TestHost.start();
    socket = TestHost.server.socket();
    uid = UserSession.getInstance().getUID();
    session = AppContext.getSession();
    // Tests read getFriends().get(0), so the list must be loaded first.
    TestHost.waitFor(() -> session.isLoggedIn() && session.getFriends().size() > 0);
  }

  @Test
  public void relayedMessageLandsInSendersCardAndCountsUntilTheChatIsActive() {
    UserCard friend = session.getFriends().get(0);
    AtomicInteger badge = new AtomicInteger();
    AtomicInteger chattings = new AtomicInteger();
    // Listeners return false because the counters never go negative; only the number of calls is
    // checked.
    AppRuntime.getTabBadgeValues().addDataStateListener(e -> badge.incrementAndGet() < 0);
    session.getChattings().addDataStateListener(e -> chattings.incrementAndGet() < 0);

    socket.push(uid, 410, friend.userId, friend.name, "hello", 0);
    TestHost.waitFor(() -> friend.messages != null && friend.messages.size() == 1);
    ChatMessage message = friend.messages.get(0);
    // A received message has type 3 and the friend's card as sender.
    assertEquals(3, message.type);
    assertSame(friend, message.sender);
    assertEquals("hello", message.text);
    assertEquals(1, friend.messages.getUnread());
    assertTrue(session.getChattings().contains(friend));
    assertTrue(badge.get() > 0 && chattings.get() > 0);

    // Making the chat active clears the unread count, and messages arriving while it is active do
    // not raise it.
    friend.setChatActive(true);
    assertEquals(0, friend.messages.getUnread());
    socket.push(uid, 410, friend.userId, friend.name, "while open", 0);
    TestHost.waitFor(() -> friend.messages.size() == 2);
    assertEquals(0, friend.messages.getUnread());
  }

  @Test
  public void groupChatTakesItsTitleAndOtherMembersFromEachMessage() {
    UserCard friend = session.getFriends().get(0);
    int guest = TestHost.server.addAccount("guest", "secret3");
    // The group holds the friend and this uid, so its member cards list only the friend.
    int id = socket.addGroup(true, "party", friend.userId, uid);
    socket.sendAs(friend.userId, 0, 412, id, "one");
    TestHost.waitFor(() -> session.getChattings().size() == 1);
    GroupChatCard party = (GroupChatCard) session.getChattings().get(0);
    assertEquals("party", party.getTitle());
    assertEquals(1, party.privateChatCards.size());
    assertEquals(friend.name, party.privateChatCards.get(0).title);

    // A 48 invite of guest followed by another 412 message updates the member cards to two.
    socket.sendAs(friend.userId, 0, 48, id, guest);
    socket.sendAs(friend.userId, 0, 412, id, "two");
    TestHost.waitFor(() -> party.messages.size() == 2);
    assertEquals(2, party.privateChatCards.size());
    PrivateChatCard invited = party.privateChatCards.get(1);
    assertEquals(guest, invited.userId);
    assertEquals("guest", invited.title);
  }

  @Test
  public void whiteListedStrangerGetsANewPrivateChat() {
    // 99001 is neither a friend nor a known chat; being white-listed is what lets its message open
    // a new PrivateChat titled from the message and counted as unread.
    session.getPrivateChatWhiteList().add(99001);
    socket.push(uid, 410, 99001, "stranger", "psst", 0);
    TestHost.waitFor(() -> session.getChattings().size() == 1);
    PrivateChat chat = (PrivateChat) session.getChattings().get(0);
    assertEquals(99001, chat.userId);
    assertEquals("stranger", chat.getTitle());
    assertSame(chat, session.getPrivateChats().get(0));
    assertEquals(1, chat.messages.getUnread());
  }

  @Test
  public void offlineFriendsSortLastThenByTitle() throws Exception {
    UserCard friend = session.getFriends().get(0);
    JSONArray friends = new JSONArray()
        .put(new JSONObject().put("uid", friend.userId).put("nickname", friend.name))
        .put(new JSONObject().put("uid", 99002).put("nickname", "zed"));
    // A [1, friends] response sets the list to the existing friend plus zed, keeping the same
    // UserCard object for the friend.
    SocialManager.getInstance().handleResponse(new JSONArray().put(1).put(friends));
    Session.FriendList list = session.getFriends();
    UserCard zed = list.findByUserID(99002);
    assertSame(friend, list.findByUserID(friend.userId));

    // Offline friends sort last: with the friend at state 0 and zed at 1, zed comes first although
    // "zed" sorts after "friend1".
    socket.push(uid, 411, friend.userId, 0);
    socket.push(uid, 411, 99002, 1);
    TestHost.waitFor(() -> list.get(0) == zed && zed.getState() == 1);
    assertSame(friend, list.get(1));
    assertTrue(friend.isGrayScaled());

    // Both online again, the order falls back to title, so "friend1" precedes "zed".
    socket.push(uid, 411, friend.userId, 1);
    TestHost.waitFor(() -> list.get(0) == friend);
    assertSame(zed, list.get(1));
  }
}
