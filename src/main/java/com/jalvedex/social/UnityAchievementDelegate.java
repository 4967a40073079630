/*
 * Reports achievement results to a Unity game object through UnitySendMessage, always to the
 * object and method given at construction. A list is sent as its count followed by one
 * semicolon-ended record per achievement, a failed list as a fixed text, and an unlock as the
 * stored unlockCode with true or false. Icon and single-load results send nothing.
 */
package com.jalvedex.social;

import android.graphics.Bitmap;

import com.jalvedex.achievement.PPYAchievement;
import com.jalvedex.achievement.PPYAchievementDelegate;
import com.unity3d.player.UnityPlayer;

import java.util.List;

public class UnityAchievementDelegate implements PPYAchievementDelegate {
    private String unityObjectName;
    private String unityMethodName;
    /**
     * Stays 0 with the two-argument constructor; onUnlockSuccess sends it back in its message.
     */
    private int unlockCode;

    public UnityAchievementDelegate(String unityObjectName, String unityMethodName) {
        this.unityObjectName = unityObjectName;
        this.unityMethodName = unityMethodName;
    }
    
    public UnityAchievementDelegate(String unityObjectName, String unityMethodName, int unlockCode) {
      this.unityObjectName = unityObjectName;
      this.unityMethodName = unityMethodName;
      this.unlockCode = unlockCode;
    }

    @Override
    public void onListFailed() {
      UnityPlayer.UnitySendMessage(unityObjectName, unityMethodName, "Fail to get Achievements.");
    }

    @Override
    public void onListSuccess(List<PPYAchievement> achievements) {
        // For example, two achievements give "2;" and then records such as
        // "7,Title,Desc,false,true;", with fields in the order id, title, description, secret,
        // unlocked.
        String message = Integer.toString(achievements.size()) + ";";
        for(PPYAchievement achievement : achievements) {
            message += achievement.getId() + "," +
                achievement.getTitle() + "," +
                achievement.getDescription() + "," +
                achievement.isSecret() + "," + 
                achievement.isUnlocked() + ";";
        }
        UnityPlayer.UnitySendMessage(unityObjectName, unityMethodName, message);
    }

    @Override
    public void onUnlockSuccess(Boolean newlyUnlocked) {
       // For example, unlockCode 3 and a newly unlocked achievement give "3;true".
       UnityPlayer.UnitySendMessage(unityObjectName, unityMethodName, unlockCode + ";" + (newlyUnlocked? "true":"false"));
    }

    @Override
    public void onDownloadIconSuccess(Bitmap icon) {
    }

    @Override
    public void onLoadSuccess(PPYAchievement achievement) {
    }

}
