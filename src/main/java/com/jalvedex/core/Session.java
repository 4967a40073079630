/*
 * Keeps the user's chat state in step with the socket server. login registers for the server
 * commands and sends 400, and handleServerResponse then updates the friend, private-chat and
 * chatting lists and fires their listeners. logout or a lost connection clears the logged-in flag.
 * The friend list is also fed from an HTTP payload in reupdateFriendList and cached in a per-user
 * file that loadCoreData reads back. self is a public static card for the signed-in user.
 */
package com.jalvedex.core;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Vector;

/**
 * The chat session over the socket: login, friends, private chats and the chats holding messages.
 * <p>
 * Socket commands:
 * <ul>
 * <li>400 login, client to server: [400, uid, sessionKey, appId]; answer [401, 1] (logged in) or
 * [401, 0, reason].</li>
 * <li>402 logout, client to server: [402].</li>
 * <li>403 IM account, client to server: [403, imType, account, accountId].</li>
 * <li>410 user chat: client to server [410, toUid, text]; server to client
 * [410, fromUid, nickname, text, appId, appUrl, imageUrl].</li>
 * <li>411 user state, server to client: [411, uid, state] (ChatCard states, 0 offline, 1
 * online).</li>
 * <li>412 group chat: client to server [412, groupChatId, text]; server to client
 * [412, groupChatId, fromUid, nickname, text, appId, appUrl, imageUrl, title,
 * [uid, nickname, rank, ...]] (the other members).</li>
 * <li>413 group: client to server [413, groupId, text]; server to client
 * [413, groupId, fromUid, nickname, text, appId, appUrl, imageUrl, name].</li>
 * </ul>
 * appUrl is the page of the game appId the message was sent from (kept in AppRuntime.appUrls),
 * imageUrl the picture sent with it; either may be empty. A user message from someone who is
 * neither a friend nor on the private-chat white list is dropped. Server commands are handled on
 * the main thread.
 */
public final class Session extends DataSource implements ServerResponseHandler, ConnectionListener
{
  /**
   * Set by login and cleared by logout; null before the first login.
   */
  public static ChatCard self;

  /**
   * volatile, so a change made by the command handler or the connection callback is seen by
   * readers on other threads.
   */
  private volatile boolean loggedIn;
  private final FriendList friends = new FriendList();
  private final PrivateChatList privateChats = new PrivateChatList();
  private final ChattingNowList chattings = new ChattingNowList();
  /**
   * Besides friends, only these user ids can start a private chat by sending a 410; callers fill
   * it through getPrivateChatWhiteList.
   */
  private final HashSet<Integer> privateChatWhiteList = new HashSet<Integer>();

  /**
   * Friends as UserCards, kept sorted (offline last).
   */
  public static final class FriendList extends CardGroup<UserCard>
  {
    /**
     * Linear search that returns the first card with that id, or null.
     */
    public synchronized UserCard findByUserID(int userId)
    {
      for (int i = 0; i < items.size(); i++)
      {
        if (items.get(i).userId == userId)
          return items.get(i);
      }
      return null;
    }
  }

  /**
   * Private chats with users who are not friends.
   */
  public static final class PrivateChatList extends CardGroup<PrivateChat>
  {
    /**
     * Matches the rank field and returns the first chat whose rank equals the argument, or null.
     */
    public synchronized PrivateChat findBySID(int rank)
    {
      for (int i = 0; i < items.size(); i++)
      {
        if (items.get(i).rank == rank)
          return items.get(i);
      }
      return null;
    }

    synchronized PrivateChat findByUserID(int userId)
    {
      for (int i = 0; i < items.size(); i++)
      {
        if (items.get(i).userId == userId)
          return items.get(i);
      }
      return null;
    }
  }

  public Session()
  {
  }

  /**
   * Sends the login; the session is logged in once the server accepts it (401).
   */
  public void login()
  {
    // Registered before 400 is sent, so a 401 answer is never left without a handler.
    AppRuntime.papaya.registerCmds(this, 401, 410, 411, 412, 413);
    AppRuntime.papaya.addConnectionDelegate(this);
    UserSession user = UserSession.getInstance();
    UserCard card = new UserCard();
    card.userId = user.getUID();
    card.name = user.getNickname();
    // State 1 is online, so the user's own card shows as online from the start.
    card.state = 1;
    self = card;
    // loggedIn stays false here; only a 401 with status 1 sets it.
    AppRuntime.send(400, user.getUID(), user.getSessionKey(), user.getAppID());
  }

  /**
   * Leaves the server and forgets the user's chats.
   */
  public void logout()
  {
    // 402 is sent only when the server had accepted the login.
    if (loggedIn)
      AppRuntime.send(402);
    loggedIn = false;
    self = null;
    friends.clear();
    privateChats.clear();
    chattings.clear();
    privateChatWhiteList.clear();
    // Only the friend and chatting lists fire; the private-chat list and the session's own
    // listeners are not notified.
    friends.fireDataStateChanged();
    chattings.fireDataStateChanged();
  }

  public boolean isLoggedIn()
  {
    return loggedIn;
  }

  /**
   * Loads the cached friend list of the user (written by reupdateFriendList) while none is known.
   */
  public void loadCoreData()
  {
    final int uid = getUserID();
    final String name = coreDataName(uid);
    if (uid <= 0 || !Serializer.exist(name))
      return;
    final byte[] data = Serializer.read(name);
    if (data == null)
      return;
    // The file is read on the calling thread; only the parsing and the list update run on the
    // handler thread.
    PapayaUtils.runInHandlerThread(new Runnable()
    {
      public void run()
      {
        try
        {
          // Checked again on the handler thread, so a friend list that arrived in the meantime, or
          // a switch of user since the read, wins over the cache.
          if (friends.size() > 0 || uid != getUserID())
            return;
          // The cache is a flat list alternating uid and nickname; e.g. [7, "Ann", 9, "Bo"] gives
          // two cards, and an odd trailing element is ignored.
          Vector cached = (Vector)Serializer.loads(data);
          for (int i = 0; i + 1 < cached.size(); i += 2)
            friends.add(newUserCard(ReflectUtil.intValue(cached.get(i)), (String)cached.get(i + 1)));
          friends.sort();
          friends.fireDataStateChanged();
        }
        catch (Exception e)
        {
          // A corrupt file, including a wrong element type, is only logged; cards added before the
          // failure stay in the list.
          Logger.e(e, "Failed to load core data");
        }
      }
    });
  }

  private static String coreDataName(int uid)
  {
    // One file per user; e.g. uid 42 uses chatcore.42 in the app's files dir.
    return ReflectUtil.format("chatcore.%d", uid);
  }

  public int getUserID()
  {
    return UserSession.getInstance().getUID();
  }

  public FriendList getFriends()
  {
    return friends;
  }

  public PrivateChatList getPrivateChats()
  {
    return privateChats;
  }

  public ChattingNowList getChattings()
  {
    return chattings;
  }

  /**
   * Ids of the users who may chat privately with the user.
   */
  public HashSet<Integer> getPrivateChatWhiteList()
  {
    return privateChatWhiteList;
  }

  /**
   * Payload 1: [1, [{uid, nickname, ...}, ...]]. Replaces the friend list, keeping the cards (and
   * their messages) of users who stay friends, and caches it for loadCoreData.
   */
  public void reupdateFriendList(JSONArray payload)
  {
    // Index 0 of the payload is not read; a missing or non-array element 1 counts as an empty list
    // and removes every friend.
    JSONArray users = payload.optJSONArray(1);
    if (users == null)
      users = new JSONArray();
    UserSession.getInstance().setFriends(users);
    Vector<Object> cache = new Vector<Object>();
    // Copied aside before the clear, so findByUserID below can still reach the previous cards.
    FriendList old = new FriendList();
    for (UserCard card : friends.toList())
      old.add(card);
    friends.clear();
    for (int i = 0; i < users.length(); i++)
    {
      JSONObject user = users.optJSONObject(i);
      // Non-object entries are skipped and are also left out of the cache.
      if (user == null)
        continue;
      // A missing uid reads as 0 and a missing nickname as the empty string; a card that is kept
      // takes the new nickname.
      int uid = user.optInt("uid");
      String nickname = user.optString("nickname", "");
      UserCard card = old.findByUserID(uid);
      if (card == null)
        card = newUserCard(uid, nickname);
      card.name = nickname;
      friends.add(card);
      cache.add(uid);
      cache.add(nickname);
    }
    friends.sort();
    // The cache file is rewritten on every update, under the current user's id, before listeners
    // are notified.
    Serializer.write(coreDataName(getUserID()), Serializer.dumps(cache));
    friends.fireDataStateChanged();
    fireDataStateChanged();
  }

  private static UserCard newUserCard(int uid, String name)
  {
    UserCard card = new UserCard();
    card.userId = uid;
    card.name = name;
    return card;
  }

  public void addIMAccount(int imType, String account, String accountId)
  {
    AppRuntime.send(403, imType, account, accountId);
  }

  /**
   * Sends text to the peer of card: a user (UserCard, PrivateChat), a group chat or a group.
   */
  public void sendMessage(ChatCard card, String text)
  {
    // A card of any other type, null included, is logged and nothing is sent.
    if (card instanceof UserCard)
      AppRuntime.send(410, ((UserCard)card).userId, text);
    else if (card instanceof PrivateChat)
      AppRuntime.send(410, ((PrivateChat)card).userId, text);
    else if (card instanceof GroupChatCard)
      AppRuntime.send(412, ((GroupChatCard)card).groupChatId, text);
    else if (card instanceof GroupCard)
      AppRuntime.send(413, ((GroupCard)card).groupId, text);
    else
      Logger.e("cannot send to %s", card);
  }

  public void handleServerResponse(Vector<Object> params)
  {
    // A missing or non-numeric command number reads as 0 and falls to the default branch.
    int cmd = ReflectUtil.sgetInt(params, 0);
    switch (cmd)
    {
    case 401:
      // Any status other than 1, a missing one included, counts as refused; the reason at index 2
      // is only logged.
      loggedIn = ReflectUtil.sgetInt(params, 1) == 1;
      if (!loggedIn)
        Logger.w("socket login refused: %s", ReflectUtil.sget(params, 2));
      fireDataStateChanged();
      break;
    case 410:
    {
      int fromUid = ReflectUtil.sgetInt(params, 1);
      String nickname = (String)ReflectUtil.sget(params, 2);
      // A friend's message goes onto that friend's own card. A non-friend must be on the white
      // list and then gets a private chat, created once per user and titled with the nickname from
      // the first message.
      ChatCard card = friends.findByUserID(fromUid);
      if (card == null)
      {
        if (!privateChatWhiteList.contains(fromUid))
        {
          Logger.w("dropped a message from %d, not a friend nor on the white list", fromUid);
          break;
        }
        PrivateChat privateChat = privateChats.findByUserID(fromUid);
        if (privateChat == null)
        {
          privateChat = new PrivateChat();
          privateChat.userId = fromUid;
          privateChat.title = nickname;
          privateChats.add(privateChat);
        }
        card = privateChat;
      }
      // For a user chat the card is also the sender, and the text starts at index 3.
      received(card, card, params, 3);
      break;
    }
    case 411:
    {
      UserCard card = friends.findByUserID(ReflectUtil.sgetInt(params, 1));
      if (card != null)
      {
        card.setState(ReflectUtil.sgetInt(params, 2));
        // Re-sorted because the order depends on state, with offline users last.
        friends.sort();
        card.fireDataStateChanged();
        friends.fireDataStateChanged();
      }
      break;
    }
    case 412:
    {
      int groupChatId = ReflectUtil.sgetInt(params, 1);
      int fromUid = ReflectUtil.sgetInt(params, 2);
      GroupChatCard card = null;
      // The group chat is looked up by id among the current chats, and the last match wins; with
      // no match a new card is made.
      for (ChatCard c : chattings.toList())
      {
        if (c instanceof GroupChatCard && ((GroupChatCard)c).groupChatId == groupChatId)
          card = (GroupChatCard)c;
      }
      if (card == null)
      {
        card = new GroupChatCard();
        card.groupChatId = groupChatId;
      }
      // Title and members are overwritten by every message, so the latest 412 decides them.
      card.title = (String)ReflectUtil.sget(params, 8);
      Vector members = (Vector)ReflectUtil.sget(params, 9);
      List<PrivateChatCard> memberCards = new ArrayList<PrivateChatCard>();
      // Members come as flat triples [uid, nickname, rank, ...]; e.g. 7 elements give two members
      // and the seventh is ignored, and a missing list gives none.
      for (int i = 0; members != null && i + 2 < members.size(); i += 3)
      {
        PrivateChatCard member = new PrivateChatCard();
        member.userId = ReflectUtil.sgetInt(members, i);
        member.title = (String)members.get(i + 1);
        member.rank = ReflectUtil.sgetInt(members, i + 2);
        memberCards.add(member);
      }
      card.privateChatCards = memberCards;
      // A non-friend sender gets a new card named from index 3, made again for each message.
      ChatCard sender = friends.findByUserID(fromUid);
      if (sender == null)
        sender = newUserCard(fromUid, (String)ReflectUtil.sget(params, 3));
      received(card, sender, params, 4);
      break;
    }
    case 413:
    {
      int groupId = ReflectUtil.sgetInt(params, 1);
      GroupCard card = null;
      for (ChatCard c : chattings.toList())
      {
        if (c instanceof GroupCard && ((GroupCard)c).groupId == groupId)
          card = (GroupCard)c;
      }
      if (card == null)
      {
        card = new GroupCard();
        card.groupId = groupId;
      }
      // The group name is at index 8; indexes 4 to 7 hold the text, app id, app URL and image URL.
      card.name = (String)ReflectUtil.sget(params, 8);
      // The sender card comes from the group itself, looked up by uid and nickname.
      MemberCard sender = card.getUserCard(ReflectUtil.sgetInt(params, 2), (String)ReflectUtil.sget(params, 3));
      received(card, sender, params, 4);
      break;
    }
    default:
      // An unknown command is only logged; no listener fires.
      Logger.e("unknown cmd: %d", cmd);
    }
  }

  /**
   * Adds the message at params[textIndex] to card and tells its listeners. The app id, the app's
   * page URL (kept in AppRuntime.appUrls) and the picture's URL follow the text.
   */
  private void received(ChatCard card, ChatCard sender, Vector<Object> params, int textIndex)
  {
    String text = (String)ReflectUtil.sget(params, textIndex);
    int appId = ReflectUtil.sgetInt(params, textIndex + 1);
    String appUrl = (String)ReflectUtil.sget(params, textIndex + 2);
    // An empty or missing app URL leaves any earlier URL for that app id in place; an absent app
    // id reads as 0.
    if (!ReflectUtil.isEmpty(appUrl))
      AppRuntime.appUrls.put(appId, appUrl);
    ChatMessage message = card.addChatMessage(text, sender, appId);
    // Set before any listener is told, so listeners see the image URL along with the message.
    message.imageUrl = (String)ReflectUtil.sget(params, textIndex + 3);
    card.fireDataStateChanged();
    chattings.fireDataStateChanged();
  }

  public void onConnectionEstablished()
  {
  }

  public void onConnectionLost()
  {
    // Friends and chats stay in memory; only the flag is cleared and the session's listeners are
    // told.
    loggedIn = false;
    fireDataStateChanged();
  }
}
