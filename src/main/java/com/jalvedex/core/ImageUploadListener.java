/*
 * Receives image upload results, either by feed id or by message id and image index, and only
 * writes them to the log; isThumb is logged as the raw int and nothing is stored or forwarded.
 */
package com.jalvedex.core;

/**
 * Outcome of image uploads the server reports (command 71, payload 71). Nothing in the SDK waits
 * for them, so they are logged.
 */
public final class ImageUploadListener {

  private ImageUploadListener() {
  }

  public static void onImageUploaded(int feedId, int isThumb) {
    Logger.i("image of feed %d uploaded (thumb %d)", feedId, isThumb);
  }

  public static void onImageUploadFailed(int feedId) {
    Logger.w("image upload of feed %d failed", feedId);
  }

  public static void fireImageUploaded(int messageId, int index, int isThumb) {
    Logger.i("image %d of message %d uploaded (thumb %d)", index, messageId, isThumb);
  }

  public static void fireImageUploadFailed(int messageId, int index) {
    Logger.w("image %d of message %d failed to upload", index, messageId);
  }
}
