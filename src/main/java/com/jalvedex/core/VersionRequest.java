package com.jalvedex.core;

/**
 * An image version asked of the server: resource type and id.
 */
public final class VersionRequest {
  public int type;
  public int id;

  public VersionRequest(int type, int id) {
    this.type = type;
    this.id = id;
  }
}
