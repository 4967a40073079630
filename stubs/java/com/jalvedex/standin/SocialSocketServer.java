/*
 * Stand-in for the socket side of the social server (the game's server, not available here):
 * the framed command protocol that PapayaThread / SocketConnector speak on port 1237, on loopback.
 * Frames are a 4-byte big-endian length and a com.jalvedex.core.Serializer body (a Vector whose
 * element 0 is the command). Logins are checked against the session keys that the HTTP side
 * (SocialServer) issued; chats are relayed from the in-memory state. Commands: see
 * com.jalvedex.core.Session and the first commit's PapayaThread/ImageVersions/DatabaseManager.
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

public final class SocialSocketServer {
  private final SocialServer http;
  private ServerSocket serverSocket;
  private final List<Client> clients = new CopyOnWriteArrayList<Client>();
  private final Map<Integer, List<Vector<Object>>> sent = new HashMap<Integer, List<Vector<Object>>>();
  private final Map<Integer, List<Vector<Object>>> received = new HashMap<Integer, List<Vector<Object>>>();
  private final Map<String, Integer> imageVersions = new HashMap<String, Integer>();
  private final Map<String, Integer> featureVisible = new HashMap<String, Integer>();
  private final Map<Integer, Set<Integer>> groupChatMembers = new HashMap<Integer, Set<Integer>>();
  private final Map<Integer, Set<Integer>> groupMembers = new HashMap<Integer, Set<Integer>>();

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

  private synchronized Set<Integer> members(Map<Integer, Set<Integer>> map, int id) {
    Set<Integer> set = map.get(id);
    if (set == null) {
      set = new LinkedHashSet<Integer>();
      map.put(id, set);
    }
    return set;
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
      case 9999:
      case 20:
        break;
      default:
        if (uid <= 0)
          break;
        handleUser(client, uid, code, cmd);
    }
  }

  /**
   * Commands of a logged-in user.
   */
  private void handleUser(Client client, int uid, int code, Vector<Object> cmd) {
    switch (code) {
      case 402:
        client.uid = 0;
        if (!online(uid))
          tellFriends(uid, 0);
        break;
      case 410:
        route(intAt(cmd, 1), new Vector<Object>(Arrays.<Object>asList(410, uid, http.nickname(uid), cmd.get(2), client.appId)));
        break;
      case 412:
      case 413: {
        int id = intAt(cmd, 1);
        Set<Integer> set = members(code == 412 ? groupChatMembers : groupMembers, id);
        List<Integer> others;
        synchronized (this) {
          set.add(uid);
          others = new ArrayList<Integer>(set);
        }
        others.remove(Integer.valueOf(uid));
        for (int member : others)
          route(member, new Vector<Object>(Arrays.<Object>asList(code, id, uid, http.nickname(uid), cmd.get(2), client.appId)));
        break;
      }
      case 315: {
        int groupId = intAt(cmd, 1);
        synchronized (this) {
          members(groupMembers, groupId).add(uid);
        }
        break;
      }
      case 48: {
        Set<Integer> set = members(groupChatMembers, intAt(cmd, 1));
        synchronized (this) {
          set.add(uid);
          set.add(intAt(cmd, 2));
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
