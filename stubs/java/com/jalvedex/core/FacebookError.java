// Stand-in for the Facebook Android SDK's FacebookError (an error reported by the service; the
// stand-in's local sign-in never reports one).
package com.jalvedex.core;

public class FacebookError extends RuntimeException {
}
