/*
 * Passes an accepted challenge on to Unity. It starts UnityPlayerActivity from the application
 * context through Navigator, then sends the record's id, message, payload and receiver user id,
 * joined by semicolons, to the object and method given at construction.
 */
package com.jalvedex.social;

import android.content.Intent;

import com.jalvedex.core.AppContext;
import com.jalvedex.core.Logger;
import com.jalvedex.core.Navigator;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

public class UnityChallengeDelegate implements PPYSocialChallengeService.Delegate{
    private String unityObjectName;
    private String unityMethodName;

    public UnityChallengeDelegate(String unityObjectName, String unityMethodName) {
        this.unityObjectName = unityObjectName;
        this.unityMethodName = unityMethodName;
    }
    
    @Override
    public void onChallengeAccepted(PPYSocialChallengeRecord record) {
        // Bring the Unity activity to the front before passing the record to Unity.
        Logger.i("onChallengeAccepted" + unityMethodName);
        // The intent is built on the application context, so no activity reference is needed here.
        Intent intent = new Intent(AppContext.getApplicationContext(), UnityPlayerActivity.class);
        Navigator.startActivity(intent);
        UnityPlayer.UnitySendMessage(unityObjectName, unityMethodName, 
                record.getRecordID() + ";" + 
                record.getMessage() + ";" + 
                record.getPayload() + ";" + 
                record.getReceiverUserID());
    }
}
