/*
 * Checked exception for chat errors, with or without a detail message.
 */
package com.jalvedex.core;

public final class ChatException extends Exception
{
  public ChatException()
  {
  }

  public ChatException(String detailMessage)
  {
    super(detailMessage);
  }
}
