// Stand-in for the Facebook Android SDK's DialogError (the sign-in dialog could not be shown; the
// stand-in's local sign-in never reports one).
package com.jalvedex.core;

public class FacebookDialogError extends Exception {
}
