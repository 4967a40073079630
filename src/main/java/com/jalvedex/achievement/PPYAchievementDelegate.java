/*
 * Callback set of AchievementRequest. A failed list and a failed single load both arrive as
 * onListFailed.
 */
package com.jalvedex.achievement;

import android.graphics.Bitmap;

import java.util.List;

/**
 * Receives the results of achievement requests.
 */
public interface PPYAchievementDelegate {

    public void onDownloadIconSuccess(Bitmap icon);

    public void onListFailed();

    public void onListSuccess(List<PPYAchievement> achievements);

    public void onLoadSuccess(PPYAchievement achievement);

    public void onUnlockSuccess(Boolean newlyUnlocked);
}
