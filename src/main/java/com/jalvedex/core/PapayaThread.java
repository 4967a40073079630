/*
 * Runs the client's network loop on its own thread. It connects to the host and logs the session
 * in, then repeatedly reads and dispatches one server message, polls the request poller and image
 * versions, and reconnects with a growing delay when the link is down. Incoming messages go first
 * to the client's dispatchCmd and reach the local switch only when that returns false; slow
 * handlers are posted to the handler thread. Outgoing data goes through send, which wraps a
 * command number and its arguments into one Vector for the connector. Setting stopped ends the
 * loop.
 */
package com.jalvedex.core;

import android.graphics.Paint;

import java.io.ByteArrayInputStream;
import java.util.List;
import java.util.Vector;

public final class PapayaThread extends Thread implements Connector.ConnectionStateListener {
  private PapayaClient client;
  public Connector connector;
  private static int runCount = 0;
  /**
   * Starts as text from a string resource; the constructor replaces it with a stored value, and
   * server command 36 replaces it at runtime.
   */
  public String papayaFact = AppRuntime.getString(ResourceIds.stringID("base_fpapaya"));
  public boolean stopped = false;
  private long lastLoopTime = 0;
  private Paint textPaint = new Paint();
  /**
   * Delay between reconnect attempts, kept between 5000 and 30000 ms.
   */
  private int connectInterval;
  private static int minConnectInterval = 5000;
  private static int maxConnectInterval = 30000;
  private String host;

  /**
   * Reads at most one message per call, so each loop iteration handles one. Decode and handler
   * errors are logged and swallowed rather than ending the loop.
   */
  private void processCommands() throws Exception {
    try {
      if (!stopped) {
        byte[] data = connector.recv();
        if (!(data == null)) {
          final Vector message = (Vector) Serializer.loads(data);
          if (message != null)
            handleCommand(message);
        }
      }
    } catch (Exception e) {
      Logger.e(e, "Error in processCommands");
    }
  }

  /**
   * Makes a fresh connector on each call and treats state 2 as connected, the same test
   * isConnected uses. A success resets the reconnect delay to its minimum. The overlay dialog is
   * shown and removed only while the client is in the foreground.
   */
  final boolean connect() {
    boolean success = true;
    if (!client.isBackground()) {
      Navigator.showOverlayDialog(4);
    }
    for (int i = 0; i <= 0; i++) {
      connector = Connector.getConnector(0, this);
      connector.connect(host, 1237);
      if (connector.state() == 2) {
        break;
      }
    }
    if (!client.isBackground())
      Navigator.removeOverlayDialog(4);
    success = connector.state() == 2;
    if (success) {
      connectInterval = minConnectInterval;
    }
    return success;
  }

  // Sends all full 512-byte blocks and returns the remaining tail.
  final byte[] sendlarge(byte[] bytes) {
    // Example: 1300 bytes sends bytes 0-511 and 512-1023 as command 20 and returns the last 276.
    // Exactly 1024 sends one block and returns 512, because the loop needs strictly more than a
    // block left. 512 bytes or fewer sends nothing and returns the same array.
    int blocksize = 512;
    int pos = 0;

    while (bytes.length - pos > blocksize) {
      byte[] tmp = new byte[blocksize];
      System.arraycopy(bytes, pos, tmp, 0, blocksize);
      pos = pos + blocksize;
      send(20, new Object[] { tmp });
    }

    if (pos != 0) {
      byte[] tmp = new byte[bytes.length - pos];
      System.arraycopy(bytes, pos, tmp, 0, bytes.length - pos);
      bytes = tmp;
    }
    return bytes;
  }

  public final void showPmailnum(Vector vec) {
  }

  private void handleCommand(Vector message) {
    int command = (Integer) message.elementAt(0);
    // A true result from the client means it handled the command, and the local cases are skipped.
    if (client.dispatchCmd(command, message))
      return;

    try {
      // The Throwable catch below keeps one malformed message, such as a bad cast or a short
      // vector, from stopping the network thread.
      switch (command) {
        case 19:
          Navigator.showInfo((String) message.elementAt(1));
          break;

        case 36:
          papayaFact = (String) message.elementAt(1);
          break;

        case 63:
          message.elementAt(1);
          break;

        case 99:
          Navigator.showInfo((String) message.get(2));
          break;

        case 602:
          final int type = ReflectUtil.sgetInt(message, 1);
          final String badgeValue = (String) ReflectUtil.sget(message, 2);

          AppRuntime.badgeValues.put(type, badgeValue);
          AppRuntime.badgeValues.fireDataStateChanged();

          break;

        case 107:
          PapayaUtils.runInHandlerThread(new Runnable() {
            public void run() {
              UpdateRequestHandler.getInstance().checkUpdateRequest(message);
            }
          });
          break;

        case 108:
          PapayaUtils.runInHandlerThread(new Runnable() {
            public void run() {
              DatabaseManager.getInstance().serverPushedUpdate(message);
            }
          });
          break;

        case 109:
          PapayaUtils.runInHandlerThread(new Runnable() {
            public void run() {
              DatabaseManager.getInstance().updateFeatureVisible(message);
            }
          });
          break;

        case 201:
          // Switches to the host named by the server. The old connector is closed with errors
          // ignored, and login runs only if the new connection succeeds; on failure the main loop
          // keeps retrying this host.
          host = (String) message.elementAt(1);
          try {
            connector.close();
          } catch (Exception e) {
          }

          if (connect())
            AppRuntime.getSession().login();

          break;

        case 1000:
          // Compressed wrapper: type 1 is a zlib payload that is decoded and passed back through
          // handleCommand, so the inner message gets the same dispatch, dispatchCmd included.
          final int ziptype = ReflectUtil.intValue(message.get(1));
          switch (ziptype) {
            case 1:
              byte[] zipData = (byte[]) message.get(2);
              ByteArrayInputStream bis = new ByteArrayInputStream(zipData);

              byte[] cmdData = ZipUtil.decompressZlib(bis);
              if (cmdData != null) {
                Vector params = (Vector)Serializer.loads(cmdData);
                handleCommand(params);
              } else {
                Logger.w("failed to decompress %s", message);
              }
              break;

            default:
              Logger.w("unknown compress type %d", ziptype);
          }
          break;

        case 71:
          final int responseCode = ReflectUtil.sgetInt(message, 1);
          // The upload id is either a number (a feed id) or a string "mid-index"; for example
          // "42-3" gives mid 42 and index 3. A positive response code reports success, anything
          // else failure. The optional fourth element is the thumbnail flag, 0 when absent.
          final Object dataObject = ReflectUtil.sget(message, 2);
          if (dataObject instanceof Number) {
            final int feedID = ((Number) dataObject).intValue();
            final int isThumb = message.size() > 3 ? ReflectUtil.intValue(message.get(3)) : 0;
            if (responseCode > 0) {
              PapayaUtils.runInHandlerThread(new Runnable() {
                public void run() {
                  ImageUploadListener.onImageUploaded(feedID, isThumb);
                }
              });
            } else {
              PapayaUtils.runInHandlerThread(new Runnable() {
                public void run() {
                  ImageUploadListener.onImageUploadFailed(feedID);
                }
              });
            }
          } else if (dataObject instanceof String) {
            String id = (String)dataObject;
            String[] parts = id.split("-");
            final int mid = ReflectUtil.intValue(parts[0]);
            final int index = ReflectUtil.intValue(parts[1]);
            final int isThumb = message.size() > 3 ? ReflectUtil.intValue(message.get(3)) : 0;
            if (parts.length == 2) {
              if (responseCode > 0) {
                PapayaUtils.runInHandlerThread(new Runnable() {
                  public void run() {
                    ImageUploadListener.fireImageUploaded(mid, index, isThumb);
                  }
                });
              } else {
                PapayaUtils.runInHandlerThread(new Runnable() {
                  public void run() {
                    ImageUploadListener.fireImageUploadFailed(mid, index);
                  }
                });
              }
            }
          }
          break;

        default:
          break;
      }
    } catch (Throwable e) {
      Logger.e(e, "processCommands");
    }

  }

  public final void updateProgress(int p) {
  }

  /**
   * Measures characters b to b + len - 1 of str with the default Paint, truncated to int.
   */
  public final int fontsubstringWidth(String str, int b, int len) {
    return (int) textPaint.measureText(str, b, b + len);
  }

  public final int fontstringWidth(String str) {
    return (int) textPaint.measureText(str);
  }

  public final int fontgetHeight() {
    return (int) (textPaint.descent() - textPaint.ascent());
  }

  public PapayaThread(PapayaClient client) {
    this.connectInterval = minConnectInterval;
    this.host = AppConfig.DEFAULT_HOST;
    this.client = client;
    // A stored copy overrides the resource text; if it cannot be decoded, the fact becomes an
    // empty string.
    if (Serializer.exist("papayafact")) {
      byte[] tmpData = Serializer.read("papayafact");
      if (tmpData != null) {
        try {
          papayaFact = (String) ((Vector) Serializer.loads(tmpData)).elementAt(0);
        } catch (Exception e) {
          papayaFact = "";
        }
      }
    }
  }

  /**
   * Example: starting at 5000, three failures give 8000; after 25 failures it stays at 30000 until
   * a successful connect resets it.
   */
  private void increaseConnectInterval() {
    connectInterval += 1000;
    connectInterval = Math.min(connectInterval, maxConnectInterval);
  }

  public final void run() {
    AppRuntime.getSession().loadCoreData();

    try {
      if (connect())
        AppRuntime.getSession().login();
      else {
        if (!client.isBackground())
          Navigator.showOverlayDialog(6);
      }

      while (!stopped) {
        if (connector.state() != 2) {
          long now = System.currentTimeMillis();
          // No attempt is made until connectInterval ms have passed since connector.startTime. A
          // failed attempt lengthens the interval and, in the foreground, shows overlay dialog 6.
          if (now - connector.startTime < connectInterval) {
            // Still waiting: only a failed attempt backs off, not the wait for the next one.
          } else if (connect()) {
            AppRuntime.getSession().login();
          } else {
            increaseConnectInterval();
            if (!client.isBackground())
              Navigator.showOverlayDialog(6);
          }
        }

        runCount++;
        processCommands();
        AppRuntime.requestPoller.poll();

        ImageVersions imgVer = ImageVersionHolder.getImageVersion();
        if (imgVer != null) {
          imgVer.poll();
        }
        Thread.yield();
        // Paces the loop to about one iteration per 50 ms, measured from the end of the previous
        // iteration, but always sleeps at least 1 ms. On the first pass lastLoopTime is 0, so the
        // sleep is 1 ms.
        ReflectUtil.safeSleep(Math.max(1, lastLoopTime + 50 - System.currentTimeMillis()));
        lastLoopTime = System.currentTimeMillis();
      }
    } catch (Exception e) {
      Logger.e(e, "exception in PapayaThread");
    }

    Logger.i("PapayaThread exits");
  }

  public final boolean isConnected() {
    return connector.state() == 2;
  }

  /**
   * Only real changes are forwarded: a move to state 0 reports a lost connection, a move to state
   * 2 an established one, and other states are ignored.
   */
  public final void onConnectionStateUpdated(int oldState, int newState) {
    if (oldState != newState) {
      if (newState == 0) {
        client.fireConnectionLost();
      } else if (newState == 2) {
        client.fireConnectionEstablished();
      }
    }
  }

  public final void requestImage(int resourceType, int resourceID, int withThumbnail) {
    send(71, resourceType, resourceID, withThumbnail);
  }

  public final void resetConnectInterval() {
    this.connectInterval = minConnectInterval;
  }

  /**
   * Before the first connect the connector is null and the data is dropped silently. The message
   * is a Vector holding the command followed by the arguments in order.
   */
  public final void send(int cmd, Object... dataObjects) {
    if (connector == null) {
      return;
    }
    Vector senddata = new Vector();
    senddata.add(cmd);

    for (int i = 0; i < dataObjects.length; i++)
      senddata.add(dataObjects[i]);

    connector.send(senddata);
  }

  /**
   * Sends the list as is, with no command number added.
   */
  public final void send(List dataObject) {
    if (connector == null) {
      return;
    }
    connector.send(dataObject);
  }
}
