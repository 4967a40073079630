/*
 * Holds one challenge record, built either by the caller with a text or binary payload or from the
 * server's JSON, and exposes it only through getters. payloadType decides which payload field is
 * filled: 0 means payload holds text, and any other value means payloadBinary holds the bytes
 * while the other field stays null. recordID is only set from JSON, so records built locally
 * report 0.
 */
package com.jalvedex.social;

import android.util.Base64;

import org.json.JSONObject;

/**
 * A challenge sent to another user: its definition, receiver, message and payload (text when the
 * payload type is 0, binary otherwise).
 */
public final class PPYSocialChallengeRecord {
    private int recordID;
    private int challengeDefinitionID;
    private int receiverUserID;
    private String message;
    private String payload;
    private byte[] payloadBinary;
    /**
     * Defaults to 0, so the text constructor needs no assignment; only the binary constructor sets
     * 1.
     */
    private int payloadType;

    public PPYSocialChallengeRecord(int challengeDefinitionID, int receiverUserID, String message, String payload) {
        this.challengeDefinitionID = challengeDefinitionID;
        this.receiverUserID = receiverUserID;
        this.message = message;
        this.payload = payload;
    }

    public PPYSocialChallengeRecord(int challengeDefinitionID, int receiverUserID, String message, byte[] payloadBinary) {
        this.challengeDefinitionID = challengeDefinitionID;
        this.receiverUserID = receiverUserID;
        this.message = message;
        this.payloadBinary = payloadBinary;
        this.payloadType = 1;
    }

    /**
     * A record as the server sends it (keys rid, cid, receiver, msg, payload, type).
     */
    PPYSocialChallengeRecord(JSONObject json) {
        recordID = json.optInt("rid");
        challengeDefinitionID = json.optInt("cid");
        receiverUserID = json.optInt("receiver");
        // The null fallback keeps an absent msg as null instead of an empty string.
        message = json.optString("msg", null);
        // type is read before payload because it decides how payload is decoded; a missing type
        // reads as 0 and so as text.
        payloadType = json.optInt("type");
        if (payloadType == 0) {
            payload = json.optString("payload", null);
        } else {
            // A missing payload decodes from the empty string, giving an empty array rather than
            // null; malformed Base64 makes Base64.decode throw IllegalArgumentException out of
            // this constructor.
            payloadBinary = Base64.decode(json.optString("payload", ""), Base64.DEFAULT);
        }
    }

    public final int getRecordID() {
        return recordID;
    }

    public final int getChallengeDefinitionID() {
        return challengeDefinitionID;
    }

    public final int getReceiverUserID() {
        return receiverUserID;
    }

    public final String getMessage() {
        return message;
    }

    public final String getPayload() {
        return payload;
    }

    public final byte[] getPayloadBinary() {
        return payloadBinary;
    }

    public final int getPayloadType() {
        return payloadType;
    }
}
