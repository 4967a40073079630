/*
 * Accepts challenges on the server and forwards each accepted record to one process-wide delegate.
 * acceptChallenge sends status 1 through SocialManager.updateChallengeStatus and returns that
 * query; the answer arrives later through the query delegate, which parses the record object. The
 * delegate field is read when the answer arrives, not when the call is made.
 */
package com.jalvedex.social;

import com.jalvedex.core.Logger;
import com.jalvedex.core.SocialManager;

import org.json.JSONObject;

/**
 * Keeps the game's challenge delegate and tells it of challenges the user accepts.
 */
public final class PPYSocialChallengeService {

    /**
     * Receives a challenge once the user has accepted it.
     */
    public static interface Delegate {

        public void onChallengeAccepted(PPYSocialChallengeRecord record);
    }

    /** Status sent to the server for an accepted challenge. */
    private static final int STATUS_ACCEPTED = 1;

    /**
     * Static, so the last setDelegate call wins for the whole process; null silences
     * notifications.
     */
    private static Delegate delegate;

    private PPYSocialChallengeService() {
    }

    public static void setDelegate(Delegate challengeDelegate) {
        delegate = challengeDelegate;
    }

    /**
     * Accepts the challenge record on the server; when the server answers with the record
     * (key "record"), the delegate hears onChallengeAccepted.
     */
    public static PPYSocialQuery acceptChallenge(int recordID) {
        return SocialManager.getInstance().updateChallengeStatus(recordID, STATUS_ACCEPTED, new PPYSocialQuery.QueryDelegate() {
            @Override
            public void onQueryFailed(PPYSocialQuery query, String error) {
                // Failures are only logged; the challenge delegate is not told.
                Logger.w("Failed to accept challenge: %s", error);
            }

            @Override
            public void onQueryResponse(PPYSocialQuery query, JSONObject response) {
                // A response without a record object is dropped without notice.
                JSONObject record = response.optJSONObject("record");
                if (record != null && delegate != null) {
                    delegate.onChallengeAccepted(new PPYSocialChallengeRecord(record));
                }
            }
        });
    }
}
