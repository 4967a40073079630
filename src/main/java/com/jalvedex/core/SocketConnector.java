/*
 * Runs a TCP connection with a background reader thread. Outgoing objects are serialized, framed
 * with a 4-byte big-endian length and queued, then written by checksend from both the caller and
 * the reader. The reader assembles incoming frames into a queue that recv drains without blocking.
 * It also sends a heartbeat after a long silence. State 1 covers the connect attempt and state 2
 * the running reader; state 3 stops the reader loop, and state 0 follows its exit or a failed
 * attempt.
 */
package com.jalvedex.core;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.Vector;

public final class SocketConnector extends Connector
  implements Runnable
{
  private InputStream inputStream;
  private OutputStream outputStream;
  private Socket socket;
  /**
   * Complete incoming payloads, oldest first, filled by the reader thread and taken by recv.
   */
  private Vector<byte[]> receivedPackets = new Vector();

  /**
   * Outgoing chunks, each header followed by its payload, written in queue order.
   */
  private Vector<byte[]> pendingPackets = new Vector();
  private String host;
  private int port;
  private Thread reader;

  public SocketConnector(Connector.ConnectionStateListener stateListener)
  {
   
    super(stateListener);
  }

  /**
   * Writes the queued chunks oldest first. If a write fails, that chunk goes back to the front and
   * the rest wait for the next call. Before a stream exists nothing is written, so earlier sends
   * stay queued.
   */
  private synchronized void checksend() {
    if (this.outputStream != null)
      while (this.pendingPackets.size() > 0) {
        byte[] data = this.pendingPackets.remove(0);
        try {
          this.outputStream.write(data);
        } catch (Exception e) {
          this.pendingPackets.add(0, data);
          Logger.e(e, "error in send");
          break;
        }
      }
  }

  /**
   * Closes each stream and the socket in its own try, so one failure does not skip the others. A
   * field becomes null only when its close succeeded.
   */
  protected void _close()
  {
    try
    {
      this.inputStream.close();
      this.inputStream = null;
    }
    catch (Exception e) {
    }
    try
    {
      this.outputStream.close();
      this.outputStream = null;
    }
    catch (Exception e) {
    }
    try {
      this.socket.close();
      this.socket = null;
    }
    catch (Exception e) {
    }
  }

  /**
   * Opens the socket with a 100 ms read timeout, so the reader loop wakes regularly to check the
   * state, flush sends and count heartbeats. Any failure returns false.
   */
  protected boolean _connect() {
    try {
      this.socket = new Socket(this.host, this.port);
      this.socket.setSoTimeout(100);

      this.inputStream = this.socket.getInputStream();
      this.outputStream = this.socket.getOutputStream();
      return true;
    }
    catch (SecurityException e)
    {
      return false;
    } catch (Exception e) {
    }
    return false;
  }

  /**
   * Does nothing in state 0. Otherwise it sets state 3, which ends the reader loop, closes the
   * socket and drops all queued incoming and outgoing data.
   */
  public void close() {
    if (this.state == 0)
      return;
    try
    {
      setState(3);
      _close();

      this.receivedPackets.removeAllElements();
      this.pendingPackets.removeAllElements();

      this.host = null;
    }
    catch (Exception e) {
    }
  }

  /**
   * Drops any previous connection first and waits for its reading thread to end, as that thread
   * closes the fields on its way out. The reading thread starts only if the socket opened.
   */
  public void connect(String host, int port) {
    close();
    try {
      if (this.reader != null)
        this.reader.join();
    } catch (InterruptedException e) {
    }
    // Marks the attempt, so that a failed one also waits the retry interval before the next.
    this.startTime = System.currentTimeMillis();

    this.host = host;
    this.port = port;

    setState(1);
    if (_connect()) {
      setState(2);
      this.reader = new Thread(this);
      this.reader.start();
    } else {
      setState(0);
    }
  }

  /**
   * Non-blocking: returns the oldest complete payload, or null when none is waiting or the state
   * is not 2.
   */
  public byte[] recv() {
    if (this.state != 2)
      return null;
    byte[] data = null;
    try {
      if (this.receivedPackets.size() == 0)
        data = null;
      else
        data = this.receivedPackets.remove(0);
    }
    catch (Exception e)
    {
    }return data;
  }

  // Reads packets framed by a 4-byte big-endian length header and sends a
  // heartbeat after 600 reads without incoming data.
  public void run()
  {
    this.startTime = System.currentTimeMillis();
    byte[] packageHeader = new byte[4];
    try
    {
      // data is null while a header is being read and holds the payload buffer after that. offset
      // counts the bytes filled in whichever buffer is current.
      byte[] data = null;
      int offset = 0;
      int heartbeatCounter = 0;

      while (this.state == 2) {
        try {
          if (!this.socket.isConnected()) {
            setState(3);
            break;
          }

          heartbeatCounter++;

          // A read that times out leaves the count at 0, so the pass still reaches the heartbeat
          // and flush steps.
          int countRead = 0;
          try {
            if (data == null)
              countRead = this.inputStream.read(packageHeader, offset, 4 - offset);
            else
              countRead = this.inputStream.read(data, offset, data.length - offset);
          }
          catch (SocketTimeoutException e) {
          }
          // A negative count means the peer closed the stream.
          if (countRead < 0) {
            Logger.i("read failed ret=%d, closing the channel", Integer.valueOf(countRead));
            setState(3);
            break;
          }
          // Every successful read resets the heartbeat count, whether it completes a header, a
          // payload or neither.
          if (countRead > 0) {
            offset += countRead;
            if (data == null) {
              if (offset >= 4) {
                // Big-endian decode: header bytes 00 00 01 00 give 256.
                int packageSize = packageHeader[3] & 0xFF | (packageHeader[2] & 0xFF) << 8 | (packageHeader[1] & 0xFF) << 16 | (packageHeader[0] & 0xFF) << 24;
                if ((packageSize > 1048576) || (packageSize < 0)) {
                  Logger.i("read package length=%d, closing the channel", Integer.valueOf(packageSize));
                  setState(3);
                  break;
                }

                // An empty frame is delivered at once, since no payload read follows it.
                if (packageSize == 0)
                  this.receivedPackets.add(new byte[0]);
                else {
                  data = new byte[packageSize];
                }
                offset = 0;
                heartbeatCounter = 0;
              } else {
                heartbeatCounter = 0;
              }
            }
            else if (offset >= data.length) {
              this.receivedPackets.add(data);
              data = null;
              offset = 0;
              heartbeatCounter = 0;
            } else {
              heartbeatCounter = 0;
            }
          }

          // With 100 ms timeouts, 600 idle reads take about 60 seconds. The heartbeat is a
          // one-element list holding 9999, serialized and framed like any other send.
          if (heartbeatCounter >= 600) {
            Vector cmds = new Vector();
            cmds.add(Integer.valueOf(9999));
            send(cmds);
            heartbeatCounter = 0;
          }
          // Flushes queued chunks on every pass, so a chunk left by a failed write is retried
          // here.
          checksend();
        }
        catch (Exception e)
        {
          Logger.e(e, "other error in run of vSocketConnector");
          setState(3);
          break;
        }
      }
    } catch (Exception e) {
      Logger.e(e, "error in run of vSocketConnector");
    }

    // The socket stays set unless close already cleared it; state 0 is reported last, after the
    // thread's own cleanup.
    if (this.socket != null) {
      _close();
    }
    setState(0);
  }

  /**
   * A null argument sends nothing and returns whether data is still queued. Otherwise the object
   * is queued and written at once where possible, and true is returned even if nothing could be
   * written yet. For example, a 300-byte payload gets the header 00 00 01 2C.
   */
  public boolean send(Object data) {
    if (data == null) {
      if (this.pendingPackets.size() > 0)
        return true;
      return false;
    }

    byte[] dataBytes = Serializer.dumps(data);
    byte[] size = new byte[4];
    size[0] = ((byte)(dataBytes.length >> 24));
    size[1] = ((byte)(dataBytes.length >> 16));
    size[2] = ((byte)(dataBytes.length >> 8));
    size[3] = ((byte)dataBytes.length);

    this.pendingPackets.addElement(size);
    this.pendingPackets.addElement(dataBytes);
    checksend();
    return true;
  }

  public int state() {
    return this.state;
  }
}
