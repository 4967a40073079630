// Stand-in for the Facebook Android SDK's DialogError (the sign-in dialog could not be shown).
package com.jalvedex.core;

public class FacebookDialogError extends Exception {
  public FacebookDialogError(String message) {
    super(message);
  }
}
