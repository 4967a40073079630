// Stand-in for the Unity Android player's activity (com.unity3d.player.UnityPlayerActivity): a plain
// Activity, which is all the SDK's callers rely on (subclassing, onCreate, being a Context, starting it).
package com.unity3d.player;

import android.app.Activity;

/**
 * Empty, unlike Unity's, which creates and runs a UnityPlayer.
 */
public class UnityPlayerActivity extends Activity {
}
