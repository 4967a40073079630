/*
 * Abstract base for a connection that keeps an integer state and reports every change of it to a
 * listener held weakly. Subclasses supply connect, send, recv, close and state.
 */
package com.jalvedex.core;

import java.lang.ref.WeakReference;

public abstract class Connector {
  protected int state = 0;

  /**
   * Held weakly so the connector does not keep the listener alive; once it is collected, state
   * changes go unreported.
   */
  private WeakReference<ConnectionStateListener> stateListener;
  public long startTime;

  public Connector(ConnectionStateListener stateListener) {
    this.stateListener = new WeakReference(stateListener);
  }

  /**
   * Ignores the protocol argument and always returns a socket-based connector.
   */
  public static Connector getConnector(int defaultProtocol, ConnectionStateListener stateListener) {
    return new SocketConnector(stateListener);
  }

  public abstract void close();

  public abstract void connect(String host, int port);

  public abstract byte[] recv();

  public abstract boolean send(Object data);

  /**
   * The listener gets the old and the new value, even when they are equal.
   */
  public void setState(int newState) {
    int oldState = this.state;
    this.state = newState;
	ConnectionStateListener s = this.stateListener == null ? null : this.stateListener.get();
    if (s != null) {
      s.onConnectionStateUpdated(oldState, newState);
    }
  }

  public abstract int state();

  public static abstract interface ConnectionStateListener {
    public abstract void onConnectionStateUpdated(int stateBefore, int currentState);
  }
}
