/*
 * Stand-in for the socket side of the social server (the game's server, not available here):
 * the framed command protocol that PapayaThread / SocketConnector speak on port 1237, on loopback.
 * Frames are a 4-byte big-endian length and a com.jalvedex.core.Serializer body (a Vector whose
 * element 0 is the command). Logins are checked against the session keys that the HTTP side
 * (SocialServer) issued; chats are relayed from the in-memory state: group chats and groups keep a
 * name and their members, pictures sent with messages are kept and served by SocialServer
 * (chatpicture?id=), a game's page is SocialServer's static_app?aid=. Commands: see
 * com.jalvedex.core.Session, PapayaThread, ImageVersions and DatabaseManager.
 */
package com.jalvedex.standin;

import com.jalvedex.core.Serializer;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * One acceptor thread takes connections and gives each Client its own daemon reader thread, which
 * decodes frames and passes them to handle; replies and pushes go out through Client.send, which
 * is synchronized per connection so frames written from different threads never interleave. A
 * connection counts as logged in while its uid is above 0, and only a 400 whose session key maps
 * to the claimed uid sets that; until then the chat commands of handleUser are ignored, while
 * sendAs reaches them without any connection. The maps are guarded by this object's monitor,
 * pictures by its own list, and clients is a copy-on-write list, so delivery loops iterate without
 * a lock. A 402 or a dropped connection clears uid, and only when no other connection still holds
 * that uid are friends sent 411 with state 0.
 */
public final class SocialSocketServer {
  private final SocialServer http;
  private ServerSocket serverSocket;
  private final List<Client> clients = new CopyOnWriteArrayList<Client>();
  private final Map<Integer, List<Vector<Object>>> sent = new HashMap<Integer, List<Vector<Object>>>();
  private final Map<Integer, List<Vector<Object>>> received = new HashMap<Integer, List<Vector<Object>>>();
  private final Map<String, Integer> imageVersions = new HashMap<String, Integer>();
  private final Map<String, Integer> featureVisible = new HashMap<String, Integer>();
  private final Map<Integer, Group> groupChats = new HashMap<Integer, Group>();
  private final Map<Integer, Group> groups = new HashMap<Integer, Group>();
  private final List<byte[]> pictures = new ArrayList<byte[]>();

  /**
   * A group chat (command 412) or a group (413): its name and its members in the order they joined.
   */
  private static final class Group {
    String name = "";
    final Set<Integer> members = new LinkedHashSet<Integer>();
  }

  public SocialSocketServer(SocialServer http) {
    this.http = http;
  }

  /**
   * Listens on the loopback port.
   */
  public void start(int port) {
    try {
      serverSocket = new ServerSocket();
      serverSocket.setReuseAddress(true);
      serverSocket.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 50);
    } catch (IOException e) {
      throw new IllegalStateException("cannot listen on port " + port, e);
    }
    Thread acceptor = new Thread(new Runnable() {
      public void run() {
        accept();
      }
    }, "SocialSocketServer-accept");
    acceptor.setDaemon(true);
    acceptor.start();
  }

  public void stop() {
    try {
      if (serverSocket != null)
        serverSocket.close();
    } catch (IOException e) {
    }
    for (Client c : clients)
      c.close();
  }

  /**
   * Sends [cmd, args...] to every connection logged in as uid.
   */
  public void push(int uid, int cmd, Object... args) {
    Vector<Object> message = new Vector<Object>();
    message.add(cmd);
    message.addAll(Arrays.asList(args));
    deliver(uid, message);
  }

  /**
   * Makes a group chat (chat true, command 412) or a group (413) named name with the members, in
   * that order; returns its id.
   */
  public synchronized int addGroup(boolean chat, String name, int... members) {
    Map<Integer, Group> map = chat ? groupChats : groups;
    int id = map.size() + 1;
    while (map.containsKey(id))
      id++;
    Group group = group(map, id);
    group.name = name;
    for (int uid : members)
      group.members.add(uid);
    return id;
  }

  /**
   * Plays a user whose client is not on this machine: handles the chat command (410, 412, 413, 48,
   * 315) as if uid had sent it from the game appId.
   */
  public void sendAs(int uid, int appId, Object... command) {
    handleUser(uid, appId, (Integer) command[0], new Vector<Object>(Arrays.asList(command)));
  }

  /**
   * The picture with that id (sent with a chat message), or null.
   */
  public byte[] picture(int id) {
    synchronized (pictures) {
      return id > 0 && id <= pictures.size() ? pictures.get(id - 1) : null;
    }
  }

  /**
   * The commands a logged-in user sent, in order (heartbeats left out).
   */
  public synchronized List<Vector<Object>> sentBy(int uid) {
    return new ArrayList<Vector<Object>>(listOf(sent, uid));
  }

  /**
   * The chat messages routed to uid, also while it was offline.
   */
  public synchronized List<Vector<Object>> receivedBy(int uid) {
    return new ArrayList<Vector<Object>>(listOf(received, uid));
  }

  private static List<Vector<Object>> listOf(Map<Integer, List<Vector<Object>>> map, int uid) {
    List<Vector<Object>> list = map.get(uid);
    if (list == null) {
      list = new ArrayList<Vector<Object>>();
      map.put(uid, list);
    }
    return list;
  }

  private void accept() {
    while (!serverSocket.isClosed()) {
      try {
        final Client client = new Client(serverSocket.accept());
        clients.add(client);
        Thread reader = new Thread(new Runnable() {
          public void run() {
            client.read();
          }
        }, "SocialSocketServer-client");
        reader.setDaemon(true);
        reader.start();
      } catch (IOException e) {
        // closed by stop()
      }
    }
  }

  private boolean online(int uid) {
    for (Client c : clients) {
      if (c.uid == uid)
        return true;
    }
    return false;
  }

  private void deliver(int uid, Vector<Object> message) {
    for (Client c : clients) {
      if (c.uid == uid)
        c.send(message);
    }
  }

  private void tellFriends(int uid, int state) {
    Vector<Object> message = new Vector<Object>(Arrays.<Object>asList(411, uid, state));
    for (int friend : http.friendsOf(uid))
      deliver(friend, message);
  }

  /**
   * A chat message to uid: kept for receivedBy and sent to its connections.
   */
  private void route(int uid, Vector<Object> message) {
    synchronized (this) {
      listOf(received, uid).add(message);
    }
    deliver(uid, message);
  }

  private synchronized Group group(Map<Integer, Group> map, int id) {
    Group group = map.get(id);
    if (group == null) {
      group = new Group();
      map.put(id, group);
    }
    return group;
  }

  private String baseUrl() {
    return "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + http.port() + "/social/";
  }

  /**
   * [code, uid, nickname, text, appId, appUrl, pictureUrl] for the message cmd (text at 2, an
   * optional picture at 3) that uid sent from the game appId; the URLs are "" when there is no
   * game or picture.
   */
  private Vector<Object> message(int code, int uid, int appId, Vector<Object> cmd) {
    String pictureUrl = "";
    if (cmd.size() > 3 && cmd.get(3) instanceof byte[]) {
      synchronized (pictures) {
        pictures.add((byte[]) cmd.get(3));
        pictureUrl = baseUrl() + "chatpicture?id=" + pictures.size();
      }
    }
    String appUrl = appId > 0 ? baseUrl() + "static_app?aid=" + appId : "";
    return new Vector<Object>(Arrays.<Object>asList(code, uid, http.nickname(uid), cmd.get(2), appId, appUrl, pictureUrl));
  }

  private void handle(Client client, Vector<Object> cmd) {
    int code = intAt(cmd, 0);
    int uid = client.uid;
    if (uid > 0 && code != 9999) {
      synchronized (this) {
        listOf(sent, uid).add(cmd);
      }
    }
    switch (code) {
      case 400: {
        Integer known = http.uidForSessionKey((String) cmd.get(2));
        if (known == null || known != intAt(cmd, 1)) {
          client.send(new Vector<Object>(Arrays.<Object>asList(401, 0, "unknown session")));
          break;
        }
        client.uid = known;
        client.appId = intAt(cmd, 3);
        client.send(new Vector<Object>(Arrays.<Object>asList(401, 1)));
        for (int friend : http.friendsOf(known))
          client.send(new Vector<Object>(Arrays.<Object>asList(411, friend, online(friend) ? 1 : 0)));
        tellFriends(known, 1);
        break;
      }
      case 321: {
        int type = intAt(cmd, 1);
        int id = intAt(cmd, 2);
        int version;
        synchronized (this) {
          String key = type + ":" + id;
          Integer v = imageVersions.get(key);
          version = v == null ? 1 : v;
          imageVersions.put(key, version);
        }
        client.send(new Vector<Object>(Arrays.<Object>asList(24, type, id, version)));
        break;
      }
      case 109: {
        String feature = (String) cmd.get(1);
        int visible;
        synchronized (this) {
          Integer v = featureVisible.get(feature);
          visible = v == null ? 1 : v;
          featureVisible.put(feature, visible);
        }
        Vector<Object> features = new Vector<Object>(Arrays.<Object>asList(feature, visible));
        client.send(new Vector<Object>(Arrays.<Object>asList(109, features)));
        break;
      }
      case 402:
        client.uid = 0;
        if (uid > 0 && !online(uid))
          tellFriends(uid, 0);
        break;
      case 9999:
      case 20:
        break;
      default:
        if (uid <= 0)
          break;
        handleUser(uid, client.appId, code, cmd);
    }
  }

  /**
   * Chat commands of a logged-in user. A group chat's message carries its name and, for each
   * receiver, the other members in the order they joined as [uid, nickname, rank, ...] (rank: the
   * member's chat id, the same in every group chat, here the uid); a group's message carries its name.
   */
  private void handleUser(int uid, int appId, int code, Vector<Object> cmd) {
    switch (code) {
      case 410:
        route(intAt(cmd, 1), message(410, uid, appId, cmd));
        break;
      case 412:
      case 413: {
        int id = intAt(cmd, 1);
        Group group = group(code == 412 ? groupChats : groups, id);
        List<Integer> members;
        Vector<Object> message = message(code, uid, appId, cmd);
        message.add(1, id);
        synchronized (this) {
          group.members.add(uid);
          members = new ArrayList<Integer>(group.members);
          message.add(group.name);
        }
        for (int member : members) {
          if (member == uid)
            continue;
          Vector<Object> copy = new Vector<Object>(message);
          if (code == 412) {
            Vector<Object> others = new Vector<Object>();
            for (int i = 0; i < members.size(); i++) {
              if (members.get(i) != member)
                others.addAll(Arrays.<Object>asList(members.get(i), http.nickname(members.get(i)), members.get(i)));
            }
            copy.add(others);
          }
          route(member, copy);
        }
        break;
      }
      case 315: {
        Group group = group(groups, intAt(cmd, 1));
        synchronized (this) {
          group.members.add(uid);
        }
        break;
      }
      case 48: {
        Group group = group(groupChats, intAt(cmd, 1));
        synchronized (this) {
          group.members.add(uid);
          group.members.add(intAt(cmd, 2));
        }
        break;
      }
      default:
        break;
    }
  }

  private static int intAt(Vector<Object> v, int index) {
    Object o = index < v.size() ? v.get(index) : null;
    return o instanceof Number ? ((Number) o).intValue() : 0;
  }

  private final class Client {
    private final Socket socket;
    private final DataOutputStream out;
    volatile int uid;
    volatile int appId;

    Client(Socket socket) throws IOException {
      this.socket = socket;
      this.out = new DataOutputStream(socket.getOutputStream());
    }

    void read() {
      try {
        DataInputStream in = new DataInputStream(socket.getInputStream());
        while (true) {
          byte[] body = new byte[in.readInt()];
          in.readFully(body);
          handle(this, (Vector<Object>) Serializer.loads(body));
        }
      } catch (IOException e) {
        // the client went away
      } finally {
        close();
      }
    }

    synchronized void send(Vector<Object> message) {
      try {
        byte[] body = Serializer.dumps(message);
        out.writeInt(body.length);
        out.write(body);
        out.flush();
      } catch (IOException e) {
        close();
      }
    }

    void close() {
      try {
        socket.close();
      } catch (IOException e) {
      }
      if (clients.remove(this) && uid > 0) {
        int gone = uid;
        uid = 0;
        if (!online(gone))
          tellFriends(gone, 0);
      }
    }
  }
}
