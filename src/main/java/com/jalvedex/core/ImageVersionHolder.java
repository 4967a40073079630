/*
 * Keeps one ImageVersions per AppRuntime.papaya client under the class lock. When the current
 * client differs from the stored one, it closes the old instance and creates a new one; with no
 * client it returns null.
 */
package com.jalvedex.core;

/**
 * Holds the ImageVersions of the current socket client.
 */
public final class ImageVersionHolder {
  private static ImageVersions imageVersions;
  private static PapayaClient client;

  private ImageVersionHolder() {
  }

  /**
   * Created once the client exists; a new client gets a new one.
   */
  public static synchronized ImageVersions getImageVersion() {
    if (AppRuntime.papaya == null)
      return null;
    if (imageVersions == null || client != AppRuntime.papaya) {
      if (imageVersions != null)
        imageVersions.close();
      client = AppRuntime.papaya;
      imageVersions = new ImageVersions();
    }
    return imageVersions;
  }
}
