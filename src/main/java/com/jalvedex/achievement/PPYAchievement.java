/*
 * Value object built from one JSON object of the server. AchievementRequest creates one per entry
 * of a list, or one for a single load. Its fields never change after construction.
 */
package com.jalvedex.achievement;

import org.json.JSONObject;

/**
 * One achievement of the game as the server lists it.
 */
public final class PPYAchievement {
    private int id;
    private String title;
    private String description;
    private boolean secret;
    private boolean unlocked;

    /**
     * Reads the server's keys id, title, description, secret and unlocked.
     */
    public PPYAchievement(JSONObject json) {
        // A missing id reads as 0, and a missing title or description reads as null. The flags are
        // true for any nonzero number, so a missing flag or 0 is false.
        id = json.optInt("id");
        title = json.optString("title", null);
        description = json.optString("description", null);
        secret = json.optInt("secret", 0) != 0;
        unlocked = json.optInt("unlocked", 0) != 0;
    }

    public final int getId() {
        return id;
    }

    public final String getTitle() {
        return title;
    }

    public final String getDescription() {
        return description;
    }

    public final boolean isSecret() {
        return secret;
    }

    public final boolean isUnlocked() {
        return unlocked;
    }
}
