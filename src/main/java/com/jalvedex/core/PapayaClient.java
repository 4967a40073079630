/*
 * Owns at most one PapayaThread. start creates and starts it; close flags it stopped, closes its
 * connector and drops it; send forwards commands to the current thread and does nothing after
 * close. Handlers register per command id in a map guarded by this object's lock. dispatchCmd
 * copies a command's handler list under that lock and runs the copy on the main thread, so
 * registration changes during delivery do not affect that delivery. Connection delegates sit in a
 * copy-on-write list and are told of lost or established connections on the main thread, each call
 * in its own try.
 */
package com.jalvedex.core;

import android.app.ActivityManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The socket client: runs a PapayaThread, sends commands through it, and hands received commands
 * to the handlers registered for them and connection changes to the connection delegates, both on
 * the main thread.
 */
public class PapayaClient {
  PapayaThread thread;
  private final CopyOnWriteArrayList<ConnectionListener> connectionDelegates = new CopyOnWriteArrayList<ConnectionListener>();
  private final HashMap<Integer, List<ServerResponseHandler>> handlers = new HashMap<Integer, List<ServerResponseHandler>>();

  public synchronized void start() {
    if (thread != null)
      return;
    thread = new PapayaThread(this);
    thread.start();
  }

  public synchronized void close() {
    if (thread == null)
      return;
    // The thread is only flagged and its connector closed; close does not wait for the thread to
    // end.
    thread.stopped = true;
    if (thread.connector != null)
      thread.connector.close();
    thread = null;
  }

  public void send(int cmd, Object... args) {
    // Read once into a local so a concurrent close between the check and the call cannot cause a
    // null dereference.
    PapayaThread t = thread;
    if (t != null)
      t.send(cmd, args);
  }

  public void addConnectionDelegate(ConnectionListener delegate) {
    // addIfAbsent keeps a delegate from being registered twice and so from being called twice per
    // event.
    connectionDelegates.addIfAbsent(delegate);
  }

  public void removeConnectionDelegate(ConnectionListener delegate) {
    connectionDelegates.remove(delegate);
  }

  /**
   * Example: registerCmds(h, 71, 72) puts h in the lists for 71 and 72; registering h again for 71
   * changes nothing.
   */
  public synchronized void registerCmds(ServerResponseHandler handler, int... cmds) {
    for (int cmd : cmds) {
      List<ServerResponseHandler> list = handlers.get(cmd);
      if (list == null) {
        list = new ArrayList<ServerResponseHandler>(2);
        handlers.put(cmd, list);
      }
      if (!list.contains(handler))
        list.add(handler);
    }
  }

  public synchronized void unregisterCmd(ServerResponseHandler handler, int cmd) {
    List<ServerResponseHandler> list = handlers.get(cmd);
    if (list != null) {
      list.remove(handler);
      // An emptied list is removed so dispatchCmd returns false again for that command.
      if (list.isEmpty())
        handlers.remove(cmd);
    }
  }

  /**
   * Returns true when a handler is registered for cmd; the handlers then get the command on the
   * main thread.
   */
  public boolean dispatchCmd(int cmd, final Vector params) {
    final List<ServerResponseHandler> targets;
    synchronized (this) {
      List<ServerResponseHandler> list = handlers.get(cmd);
      if (list == null)
        return false;
      // Copied under the lock so the handlers run on the main thread without holding it.
      targets = new ArrayList<ServerResponseHandler>(list);
    }
    PapayaUtils.runInHandlerThread(new Runnable() {
      public void run() {
        for (ServerResponseHandler handler : targets) {
          try {
            // A failing handler is logged and the remaining handlers still get the params.
            handler.handleServerResponse(params);
          } catch (Exception e) {
            Logger.e(e, "Failed to handle %s", params);
          }
        }
      }
    });
    return true;
  }

  /**
   * True while the app is not the one in front of the user.
   */
  public boolean isBackground() {
    ActivityManager.RunningAppProcessInfo info = new ActivityManager.RunningAppProcessInfo();
    ActivityManager.getMyMemoryState(info);
    // Every importance other than IMPORTANCE_FOREGROUND counts as background, including a visible
    // but not foreground process.
    return info.importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
  }

  public void fireConnectionLost() {
    PapayaUtils.runInHandlerThread(new Runnable() {
      public void run() {
        for (ConnectionListener delegate : connectionDelegates) {
          try {
            delegate.onConnectionLost();
          } catch (Exception e) {
            Logger.e(e, "Failed in onConnectionLost of %s", delegate);
          }
        }
      }
    });
  }

  public void fireConnectionEstablished() {
    PapayaUtils.runInHandlerThread(new Runnable() {
      public void run() {
        for (ConnectionListener delegate : connectionDelegates) {
          try {
            delegate.onConnectionEstablished();
          } catch (Exception e) {
            Logger.e(e, "Failed in onConnectionEstablished of %s", delegate);
          }
        }
      }
    });
  }
}
