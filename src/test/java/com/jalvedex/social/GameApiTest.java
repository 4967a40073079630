/*
 * Exercises the game-facing calls of SocialManager against the server held by TestHost: scores,
 * newsfeed posts and screenshots, papaya awards, and achievements. Each test starts the host and
 * acts as the logged-in user. Because the answers arrive later, it waits for server records or
 * callback counts to reach the expected values before asserting. Session events are recorded by
 * SessionTest.Events, Unity-bound answers land in UnityPlayer.messages, and the other results come
 * from delegates that append to synchronized lists.
 */
package com.jalvedex.social;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.graphics.Bitmap;

import com.jalvedex.TestHost;
import com.jalvedex.achievement.PPYAchievement;
import com.jalvedex.achievement.PPYAchievementDelegate;
import com.jalvedex.core.SocialManager;
import com.jalvedex.core.UserSession;
import com.jalvedex.standin.SocialServer;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GameApiTest {

    @Test
    public void scoresReachServerDatabaseAndSession() {
        TestHost.start();
        SocialServer server = TestHost.server;
        int uid = UserSession.getInstance().getUID();
        // Records "score" on each onScoreUpdated; the listener is removed once all four updates
        // have been seen.
        SessionTest.Events events = SessionTest.Events.listen();
        SocialManager social = SocialManager.getInstance();
        // The null board is the default one: setting 120 and then adding 5 gives 125, both locally
        // and on the server.
        social.setScore(TestHost.game, 120, null);
        social.updateScore(TestHost.game, 5, null);
        // Board names with a space or & reach the server's board of that name.
        social.updateScore(TestHost.game, 7, "level 2 & up");
        social.setScore(TestHost.game, 12, "boss level");
        // Checked before any waiting, so the local total changes at once. The named-board calls
        // leave it at 125.
        assertEquals(125, UserSession.getInstance().getScore());
        // One score event for each of the four calls, whatever the board.
        TestHost.waitFor(() -> Collections.frequency(events.seen, "score") == 4);
        social.removeDelegate(events);
        assertEquals(125, server.score(uid, null));
        // The Unity helper returns the same total that the server holds for the named board.
        assertEquals(server.score(uid, "level 2 & up"), UnitySessionHelper.getScore("level 2 & up"));
        assertEquals(12, server.score(uid, "boss level"));
        // Newest row first. The top row is the setScore of 120, so the later updateScore added no
        // newer row to this default-board database.
        Cursor cursor = social.getScoreDatabase(null).query("SELECT score FROM score ORDER BY id DESC");
        assertTrue(cursor.moveToNext());
        assertEquals(120, cursor.getInt(0));
        cursor.close();
    }

    @Test
    public void newsfeedAndScreenshotsReachTheServer() throws Exception {
        TestHost.start();
        SocialServer server = TestHost.server;
        int uid = UserSession.getInstance().getUID();
        int posted = server.newsOf(uid).size();
        int shots = server.screenshots(uid);
        SocialManager social = SocialManager.getInstance();
        // The empty message is dropped: only two of the three posts reach the server, which is why
        // the wait counts posted + 2.
        social.postNewsfeed("", null, null);
        social.postNewsfeed("level up", "static_home", null);
        // The post with a four-byte image is stored with type 1 and photo 4, while the post
        // without an image has photo 0.
        social.postNewsfeed("my castle", null, 1, new byte[] { 1, 2, 3, 4 });
        // uploadPicture raises the screenshot count by one and adds no news entry.
        social.uploadPicture(new byte[] { 9, 9 });
        TestHost.waitFor(() -> server.newsOf(uid).size() == posted + 2 && server.screenshots(uid) == shots + 1);
        List<JSONObject> news = server.newsOf(uid);
        // New posts are appended after the ones counted earlier, so index posted is the first new
        // post.
        JSONObject first = news.get(posted);
        JSONObject second = news.get(posted + 1);
        assertEquals("level up", first.getString("message"));
        assertEquals("static_home", first.getString("uri"));
        assertEquals(0, first.getInt("photo"));
        assertEquals("my castle", second.getString("message"));
        assertEquals(1, second.getInt("type"));
        assertEquals(4, second.getInt("photo"));
    }

    @Test
    public void awardsAnswerTheirDelegateUnlessCanceled() {
        TestHost.start();
        int uid = UserSession.getInstance().getUID();
        // The server balance before any award; the final check expects it to have grown by 35.
        int before = TestHost.server.papayas(uid);
        List<String> seen = Collections.synchronizedList(new ArrayList<String>());
        PPYSocialAward.AwardDelegate delegate = new PPYSocialAward.AwardDelegate() {
            public void onAwardFailed(PPYSocialAward award, String message) {
                seen.add(award.getPapayas() + " failed " + message);
            }

            public void onAwardResponse(PPYSocialAward award, JSONObject response) {
                seen.add(award.getPapayas() + " ok " + response.optInt("balance"));
            }
        };
        SocialManager social = SocialManager.getInstance();
        social.sendAward(new PPYSocialAward(30, delegate));
        // Canceled right after sending: its delegate is never called, yet the server still adds
        // its 5 papayas.
        PPYSocialAward canceled = new PPYSocialAward(5, delegate);
        social.sendAward(canceled);
        canceled.cancel();
        // An award of 0 papayas is refused and reported through onAwardFailed.
        social.sendAward(new PPYSocialAward(0, delegate));
        TestHost.waitFor(() -> seen.size() == 2);
        // Running idle after two answers gives a late callback from the canceled award the chance
        // to show up as a third entry.
        TestHost.idle();
        // The success reports the new balance. With 100 papayas before, the entry reads "30 ok
        // 130".
        assertEquals("30 ok " + (before + 30), seen.get(0));
        assertTrue(seen.get(1), seen.get(1).startsWith("0 failed "));
        assertEquals(2, seen.size());
        assertEquals(before + 35, TestHost.server.papayas(uid));
    }

    @Test
    public void achievementsListAndLoad() {
        TestHost.start();
        SocialManager social = SocialManager.getInstance();
        // At 150 points the High roller achievement, needing 1000, stays locked, as asserted
        // below.
        social.setScore(TestHost.game, 150, null);
        UnityPlayer.messages.clear();
        // The whole list goes to Unity as one message whose third element is the count followed by
        // one semicolon-ended record per achievement.
        social.getAchievementList(new UnityAchievementDelegate("Game", "OnAchievements"));
        List<Object> loaded = Collections.synchronizedList(new ArrayList<Object>());
        PPYAchievementDelegate delegate = new PPYAchievementDelegate() {
            public void onDownloadIconSuccess(Bitmap icon) {
            }

            public void onListFailed() {
                loaded.add("failed");
            }

            public void onListSuccess(List<PPYAchievement> list) {
            }

            public void onLoadSuccess(PPYAchievement achievement) {
                loaded.add(achievement);
            }

            public void onUnlockSuccess(Boolean unlocked) {
            }
        };
        // Id 3 loads, while id 99 reaches onListFailed, because the delegate has no separate
        // load-failure callback.
        social.loadAchievement(3, delegate);
        social.loadAchievement(99, delegate);
        TestHost.waitFor(() -> UnityPlayer.messages.size() == 1 && loaded.size() == 2);
        assertEquals("4;1,First points,Score 1 points,false,true;2,Century,Score 100 points,false,true;"
                + "3,High roller,Score 1000 points,false,false;4,Sociable,Have a friend,true,true;", UnityPlayer.messages.get(0)[2]);
        // The loads answer in the order they were sent: 3 first, then 99.
        PPYAchievement highRoller = (PPYAchievement) loaded.get(0);
        assertEquals("High roller", highRoller.getTitle());
        assertFalse(highRoller.isUnlocked());
        assertEquals("failed", loaded.get(1));
    }
}
