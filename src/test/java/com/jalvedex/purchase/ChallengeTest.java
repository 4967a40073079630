/*
 * Follows a challenge from sender to receiver on one device. The logged-in player sends it to
 * their first friend, the friend logs in, and accepting it through PPYSocialChallengeService must
 * send one Unity message, start UnityPlayerActivity and set the challenge's server status to 1.
 * The rid returned by the send is carried from the query callback to the later steps in an
 * AtomicInteger that waitFor polls. At the end the static delegate and the shared Unity message
 * list are reset.
 */
package com.jalvedex.purchase;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import com.jalvedex.TestHost;
import com.jalvedex.core.LoginRequest;
import com.jalvedex.core.SocialManager;
import com.jalvedex.core.UserSession;
import com.jalvedex.social.PPYSocialChallengeRecord;
import com.jalvedex.social.PPYSocialChallengeService;
import com.jalvedex.social.PPYSocialQuery;
import com.jalvedex.social.UnityChallengeDelegate;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ChallengeTest {

    @Test
    public void acceptedChallengeBringsUnityForwardWithTheRecord() {
        TestHost.start();
        // Takes the first friend the server lists for the current user; get(0) throws if that user
        // has no friends after start().
        int friend = TestHost.server.friendsOf(UserSession.getInstance().getUID()).get(0);
        AtomicInteger rid = new AtomicInteger();
        SocialManager.getInstance().sendChallenge(TestHost.game, new PPYSocialChallengeRecord(7, friend, "beat me", "level3"),
                new PPYSocialQuery.QueryDelegate() {
                    @Override
                    public void onQueryFailed(PPYSocialQuery query, String error) {
                        // Failing inside the callback makes a refused send surface with its error
                        // text.
                        throw new AssertionError(error);
                    }

                    @Override
                    public void onQueryResponse(PPYSocialQuery query, JSONObject response) {
                        rid.set(response.optInt("rid"));
                    }
                });
        // optInt gives 0 when the response has no rid, so the wait ends only on a real positive
        // id.
        TestHost.waitFor(() -> rid.get() > 0);

        // The friend logs in on this device and accepts.
        new LoginRequest("friend1", "secret2").start(true);
        // The accept must run as the receiver, so the test waits until the session UID is the
        // friend's.
        TestHost.waitFor(() -> UserSession.getInstance().getUID() == friend);
        // Cleared so that get(0) below is the accept's message and not one left by earlier steps.
        UnityPlayer.messages.clear();
        PPYSocialChallengeService.setDelegate(new UnityChallengeDelegate("Game", "OnChallenge"));
        PPYSocialChallengeService.acceptChallenge(rid.get());
        TestHost.waitFor(() -> !UnityPlayer.messages.isEmpty());

        // The third element is rid;message;payload;friend id. With rid 12 and friend 5 it would be
        // "12;beat me;level3;5".
        assertArrayEquals(new String[] { "Game", "OnChallenge", rid.get() + ";beat me;level3;" + friend }, UnityPlayer.messages.get(0));
        assertEquals(UnityPlayerActivity.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
        assertEquals(1, TestHost.server.challenge(rid.get()).optInt("status"));
        PPYSocialChallengeService.setDelegate(null);
        UnityPlayer.messages.clear();
    }
}
