// Stand-in for the Unity Android player (com.unity3d.player.UnityPlayer): instead of handing a
// message to a running Unity scene, UnitySendMessage keeps it, in order, where the game or a test reads it.
package com.unity3d.player;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Unlike Unity, no GameObject is called; calls only pile up in messages.
 */
public class UnityPlayer {
  /** Every message sent so far, each as {object, method, text}. */
  public static final List<String[]> messages = Collections.synchronizedList(new ArrayList<String[]>());

  public static void UnitySendMessage(String obj, String method, String text) {
    messages.add(new String[] {obj, method, text});
  }
}
