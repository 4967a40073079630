package com.jalvedex.social;

import android.app.Activity;
import android.content.Context;

import com.jalvedex.core.SocialManager;

/**
 * The game's entry to the social SDK: start it with {@link #initialize(Context, Config)}.
 */
public final class PPYSocial {

    /**
     * The game's settings, read once by initialize.
     */
    public static abstract class Config {

        public abstract String getAndroidMapsAPIKey();

        public abstract String getApiKey();

        /**
         * Bit 1 enables the Google checkout channel (GLOBAL region only).
         */
        public abstract int getBillingChannels();

        public abstract String getChinaApiKey();

        public abstract Class<? extends Activity> getGameActivity();

        public abstract String getPreferredLanguage();

        public abstract Class getRClass();

        public abstract PPYSNSRegion getSNSRegion();

        public abstract boolean isLeaderboardVisible();

        public abstract boolean isSkipEnabledInRegistration();

        /**
         * Number of starts before the welcome page shows (at most 3).
         */
        public abstract int timeToShowRegistration();
    }

    /**
     * Receives account, score and session changes.
     */
    public static interface Delegate {

        public void onAccountChanged(int oldUID, int newUID);

        public void onScoreUpdated();

        public void onSessionUpdated();
    }

    private PPYSocial() {
    }

    /**
     * Starts the SDK with the game's context and settings.
     */
    public static void initialize(Context context, Config config) {
        SocialManager.getInstance().initialize(context, context, config);
    }

    /**
     * Adds a delegate, held weakly (as PPYFeedView adds its own), so a view or activity that adds
     * itself is not kept alive by the SDK; the caller keeps its delegate referenced.
     */
    public static void addDelegate(Delegate delegate) {
        SocialManager.getInstance().addDelegate(delegate, true);
    }

    public static String getAvatarUrlString(int uid) {
        return SocialManager.getInstance().getAvatarUrlString(uid);
    }
}
