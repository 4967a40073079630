/*
 * Caches server-side version numbers of images, keyed by resource type and id, and fetches unknown
 * ones in throttled batches. getVersion returns a cached version or queues a request. poll, driven
 * from the network loop, moves queued requests into an in-flight list of at most ten and sends
 * them. The command 24 reply stores the version, clears the request and notifies the listeners
 * registered with addDelegate. On a dropped connection the in-flight requests go back to the queue
 * so they are sent again.
 */
package com.jalvedex.core;

import android.util.SparseArray;
import android.util.SparseIntArray;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Vector;

public final class ImageVersions implements ServerResponseHandler, ConnectionListener, Observable {
  /**
   * Two-level map from type to a map from id to version.
   */
  private SparseArray<SparseIntArray> versions = new SparseArray<SparseIntArray>();
  private SparseArray<ListMap<Integer, ImageUpdateListener>> updateDelegates = new SparseArray<ListMap<Integer, ImageUpdateListener>>();
  /**
   * Requests sent and not yet answered; poll keeps this at ten or fewer.
   */
  private ArrayList<VersionRequest> activeRequests = new ArrayList<VersionRequest>(10);
  /**
   * Requests waiting to be sent; poll takes them from the head.
   */
  private LinkedList<VersionRequest> pendingRequests = new LinkedList<VersionRequest>();
  private long lastPollTime;
  private static ContentCache webCache;

  public interface ImageUpdateListener {
    public boolean onImageUpdated(int resourceType, int resourceID, int version);
  }

  /**
   * The file cache of web content of the current application context.
   */
  public static synchronized ContentCache getWebCache() {
    // A new cache is made whenever the application context differs from the one the current cache
    // was built with.
    android.content.Context context = AppRuntime.getApplicationContext();
    if (webCache == null || webCache.context != context)
      webCache = new ContentCache(context, "ppy_webcache");
    return webCache;
  }

  public ImageVersions() {
    if (AppRuntime.papaya != null) {
      AppRuntime.papaya.addConnectionDelegate(this);
      AppRuntime.papaya.registerCmds(this, 24);
    } else {
      Logger.e("Papaya.papaya is null");
    }
  }

  /**
   * Nothing is queued while the same type and id are in flight. If the pair is already pending, it
   * is added again at the head so the next poll sends it first.
   */
  private void addRequest(int type, int id) {
    if (findRequest(activeRequests, type, id) == -1) {
      int index = findRequest(pendingRequests, type, id);
      if (index != -1)
        pendingRequests.addFirst(pendingRequests.get(index));
      else
        pendingRequests.add(new VersionRequest(type, id));
    }
  }

  private int findRequest(List<VersionRequest> reqs, int resourceType,
      int resourceID) {

    for (int i = 0; i < reqs.size(); i++) {
      VersionRequest req = reqs.get(i);
      if (req.type == resourceType && req.id == resourceID) {
        return i;
      }
    }
    return -1;
  }

  /**
   * A null entry, or a listener whose onImageUpdated returns true, is removed after the call;
   * listeners returning false stay registered for later updates.
   */
  private void fireUpdate(int type, int id, int version) {
    ListMap<Integer, ImageUpdateListener> map = updateDelegates.get(type);
    if (map == null) {
      return;
    }

    TrimmableList<ImageUpdateListener> listeners = map.getList(id);
    if (listeners == null) {
      return;
    }

    listeners.trimGarbage();
    Iterator<ImageUpdateListener> iterator = listeners.iterator();
    while (iterator.hasNext()) {
      ImageUpdateListener listener = iterator.next();
      if (listener == null || listener.onImageUpdated(type, id, version)) {
        iterator.remove();
      }
    }
  }

  private void removeRequest(List<VersionRequest> reqs, int resourceType,
      int resourceID) {

    int index = findRequest(reqs, resourceType, resourceID);
    if (index != -1)
      reqs.remove(index);
  }

  public final void addDelegate(ImageUpdateListener listener, int type, int id) {
    ListMap<Integer, ImageUpdateListener> map = updateDelegates.get(type);
    if (map == null) {
      map = new ListMap<Integer, ImageUpdateListener>();
      updateDelegates.put(type, map);
    }
    map.put(id, listener);
  }

  public final void close() {
    if (AppRuntime.papaya != null) {
      AppRuntime.papaya.removeConnectionDelegate(this);
      AppRuntime.papaya.unregisterCmd(this, 24);
      activeRequests.clear();
      pendingRequests.clear();
      updateDelegates.clear();
    }
  }

  /**
   * A result of -1 means the version is not known yet. While a request for the pair is queued or
   * in flight, it returns -1 without queuing another. On a cache miss it queues one, so repeated
   * calls before the reply do not add more requests.
   */
  public final int getVersion(int type, int id) {
    if (findRequest(activeRequests, type, id) != -1 ||
        findRequest(pendingRequests, type, id) != -1) {
      return -1;
    }

    SparseIntArray id2VMap = versions.get(type);
    int ver = -1;
    if (id2VMap != null)
      ver = id2VMap.get(id, -1);
    if (ver == -1)
      addRequest(type, id);
    return ver;
  }

  @Override
  public final void handleServerResponse(Vector<Object> params) {
    int cmd = ReflectUtil.sgetInt(params, 0);

    if (cmd == 24) {
      final int type = ReflectUtil.sgetInt(params, 1);
      final int id = ReflectUtil.sgetInt(params, 2);
      final int version = ReflectUtil.sgetInt(params, 3);

      // The reply ends the request whichever list holds it. The cache is updated before listeners
      // run, so they can read the new value through getVersion.
      removeRequest(activeRequests, type, id);
      removeRequest(pendingRequests, type, id);
      putVersion(type, id, version);
      fireUpdate(type, id, version);
    } else {
      Logger.e("unknown cmd: " + cmd);
    }
  }

  @Override
  public final void onConnectionEstablished() {
    // do nothing
  }

  @Override
  public final void onConnectionLost() {
    // Unanswered requests are re-queued behind those already pending, and go out again once poll
    // finds the session logged in.
    pendingRequests.addAll(activeRequests);
    activeRequests.clear();
  }

  public final void poll() {
    // Runs at most once every 2000 ms; calls in between return without doing anything.
    if (System.currentTimeMillis() - lastPollTime > 2000) {
      lastPollTime = System.currentTimeMillis();

      PapayaUtils.runInHandlerThread(new Runnable() {
        public void run() {
          if (!AppRuntime.getSession().isLoggedIn())
            return;
          // at most 10 requests in flight at a time
          int count = 10 - activeRequests.size();
          // Example: with 7 in flight and 5 pending, count is 10 - 7 = 3, so the three oldest
          // pending requests are moved and sent with command 321.
          if (count > 0 && !pendingRequests.isEmpty()) {
            count = Math.min(count, pendingRequests.size());
            for (int i = 0; i < count; i++) {
              VersionRequest req = pendingRequests.removeFirst();
              activeRequests.add(req);
              AppRuntime.send(321, req.type, req.id);
            }
          }
        }
      });
    }
  }

  public final void putVersion(int type, int id, int version) {
    SparseIntArray id2VMap = versions.get(type);
    if (id2VMap == null) {
      id2VMap = new SparseIntArray();
      versions.put(type, id2VMap);
    }
    id2VMap.put(id, version);
  }

  public final void removeDelegate(ImageUpdateListener listener, int pictureType, int id) {
    ListMap<Integer, ImageUpdateListener> map = updateDelegates.get(pictureType);
    if (map != null) {
      map.remove(id, listener);
    }
  }
}
