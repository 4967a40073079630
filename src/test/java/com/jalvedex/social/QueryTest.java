/*
 * Checks the friend and challenge queries of SocialManager against the server held by TestHost.
 * Friend queries answer through Unity delegates, and unityTexts collects their messages by method
 * name. Challenge queries answer through Answers, which keeps each result under the query's name
 * until await takes it. The first test registers a friend and a stranger and compares each Unity
 * text with records built from server data; the second sends a text and a binary challenge, reads
 * both back from the server, and updates one challenge's status.
 */
package com.jalvedex.social;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import com.jalvedex.TestHost;
import com.jalvedex.core.SocialManager;
import com.jalvedex.core.UserSession;
import com.jalvedex.standin.SocialServer;
import com.unity3d.player.UnityPlayer;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class QueryTest {

    /** Keeps each query's answer by query name: the JSON, or "failed: message". */
    static final class Answers implements PPYSocialQuery.QueryDelegate {
        final Map<String, Object> byName = new HashMap<String, Object>();

        public synchronized void onQueryFailed(PPYSocialQuery query, String error) {
            // A failure is stored as a String, so await on a failed query throws
            // ClassCastException at the cast instead of returning.
            byName.put(query.getName(), "failed: " + error);
        }

        public synchronized void onQueryResponse(PPYSocialQuery query, JSONObject response) {
            byName.put(query.getName(), response);
        }

        JSONObject await(String name) {
            TestHost.waitFor(() -> byName.get(name) != null);
            // Removing the answer lets the same name be awaited again: both sends answer as
            // w_send_challenge, and the second await sees only the second answer.
            return (JSONObject) byName.remove(name);
        }
    }

    private static Map<String, String> unityTexts(int count) {
        // Waits for exactly count messages; two messages with the same method name would leave
        // only the later text in the map.
        TestHost.waitFor(() -> UnityPlayer.messages.size() == count);
        Map<String, String> texts = new HashMap<String, String>();
        for (String[] message : UnityPlayer.messages) {
            texts.put(message[1], message[2]);
        }
        return texts;
    }

    @Test
    public void friendQueriesAnswerTheirDelegates() throws Exception {
        TestHost.start();
        SocialServer server = TestHost.server;
        int friend = server.addAccount("friend1", "secret2");
        // The nanoTime suffix gives a name ending in 0 to 999, so the stranger's name varies
        // between runs.
        int stranger = server.addAccount("stranger" + System.nanoTime() % 1000, "pw1234");
        // Cleared so that the seven messages counted below come only from these seven queries.
        UnityPlayer.messages.clear();
        SocialManager social = SocialManager.getInstance();
        social.getFriendsList(new UnityFriendsListDelegate("Game", "Friends"), 0, 50);
        social.getRecommendedFriendsList(new UnityFriendsListDelegate("Game", "Recommended"));
        JSONArray ids = new JSONArray().put(friend).put(stranger);
        social.getUserInfosList(new UnityFriendsInfoDelegate("Game", "Infos", ids), ids);
        social.unitySocialQuery("get_friends_info_nonplayer", 0, 50, new UnityFriendsListDelegate("Game", "NonPlayers"));
        social.unitySocialQuery("get_friends_info_player", 0, 50, new UnityFriendsListDelegate("Game", "Players"));
        // An unknown query name still gets an answer: "0;unknown query: " followed by the name.
        social.unitySocialQuery("no_such_query", 0, 1, new UnityQueryDelegate("Game", "Unknown"));
        // stranger + 1000 is expected to match no account, so this info query fails as a whole
        // even though the friend exists.
        JSONArray gone = new JSONArray().put(friend).put(stranger + 1000);
        social.getUserInfosList(new UnityFriendsInfoDelegate("Game", "GoneInfos", gone), gone);
        Map<String, String> texts = unityTexts(7);

        String friendRecord = friend + ",friend1,";
        assertTrue(texts.get("Friends"), texts.get("Friends").contains(friendRecord));
        // A friend record carries 1 and then the friend's avatar URL, ending with a semicolon.
        assertTrue(texts.get("Friends").contains(",1," + SocialManager.getInstance().getAvatarUrlString(friend) + ";"));
        // a friend is either a player of this game or not
        assertTrue(texts.get("NonPlayers").contains(friendRecord) != texts.get("Players").contains(friendRecord));
        String recommended = texts.get("Recommended");
        // Recommended lists the stranger with 0 and a blank field, and leaves out anyone who is
        // already a friend.
        assertTrue(recommended, recommended.contains(stranger + "," + server.nickname(stranger) + ",0, ,"));
        assertTrue(recommended, !recommended.contains(friend + ",friend1"));
        // Infos gives the count, then id,nickname,score for each user. For friend 5 with score 40
        // and stranger 6 named s1, the text is "2;5,friend1,40;6,s1,0;".
        assertEquals("2;" + friend + ",friend1," + server.score(friend, "") + ";" + stranger + "," + server.nickname(stranger) + ",0;", texts.get("Infos"));
        assertEquals("0;unknown query: no_such_query", texts.get("Unknown"));
        assertEquals("Fail to get friends info list.", texts.get("GoneInfos"));
    }

    @Test
    public void challengesReachTheServerAndAnswer() throws Exception {
        TestHost.start();
        SocialServer server = TestHost.server;
        int me = UserSession.getInstance().getUID();
        int friend = server.addAccount("friend1", "secret2");
        Answers answers = new Answers();
        SocialManager social = SocialManager.getInstance();
        // A text payload is stored on the server as given; a byte payload is stored Base64-encoded
        // with type 1, as the checks below show.
        social.sendChallenge(TestHost.game, new PPYSocialChallengeRecord(7, friend, "beat 300", "level=3"), answers);
        int text = answers.await("w_send_challenge").getInt("rid");
        byte[] replay = { 0, 1, 2, (byte) 255 };
        social.sendChallenge(TestHost.game, new PPYSocialChallengeRecord(8, friend, "watch", replay), answers);
        int binary = answers.await("w_send_challenge").getInt("rid");

        JSONObject record = server.challenge(text);
        assertEquals(7, record.getInt("cid"));
        assertEquals(friend, record.getInt("receiver"));
        assertEquals(me, record.getInt("sender"));
        assertEquals("beat 300", record.getString("msg"));
        assertEquals("level=3", record.getString("payload"));
        // A new challenge starts at status 0; updateChallengeStatus sets it to 1, and its answer
        // returns the updated record under "record".
        assertEquals(0, record.getInt("status"));
        record = server.challenge(binary);
        assertEquals(1, record.getInt("type"));
        assertArrayEquals(replay, Base64.decode(record.getString("payload"), Base64.DEFAULT));

        social.updateChallengeStatus(text, 1, answers);
        assertEquals(text, answers.await("w_update_challenge_status").getJSONObject("record").getInt("rid"));
        assertEquals(1, server.challenge(text).getInt("status"));
    }
}
