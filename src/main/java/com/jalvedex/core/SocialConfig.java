/*
 * Holds a fixed set of settings for the social layer by answering every getter of PPYSocial.Config
 * from a field set once in the constructor. SocialManager.copyConfig builds one from a caller's
 * config by reading each getter once, so the values served here no longer follow later changes in
 * the caller's object. There are no setters. The only value that can differ from the source is the
 * registration delay, which copyConfig caps at 3.
 */
package com.jalvedex.core;

import android.app.Activity;

import com.jalvedex.social.PPYSNSRegion;
import com.jalvedex.social.PPYSocial;

final class SocialConfig extends PPYSocial.Config {

    private String apiKey;
    private String chinaApiKey;
    private PPYSNSRegion snsRegion;
    private String preferredLanguage;
    private String androidMapsApiKey;
    private int registrationDelay;
    private int billingChannels;
    private boolean leaderboardVisible;

    private boolean skipRegistration;
    private Class gameActivity;
    private Class rClass;

    /**
     * Arguments are positional, and gameActivity comes before rClass. Both are raw Class, so
     * swapping them at a call site would still compile.
     */
    SocialConfig(String apiKey, String chinaApiKey, PPYSNSRegion snsRegion, String preferredLanguage, String androidMapsApiKey, int registrationDelay, int billingChannels, boolean leaderboardVisible, boolean skipRegistration, Class gameActivity, Class rClass) {
        this.apiKey = apiKey;
        this.chinaApiKey = chinaApiKey;
        this.snsRegion = snsRegion;
        this.preferredLanguage = preferredLanguage;
        this.androidMapsApiKey = androidMapsApiKey;
        this.registrationDelay = registrationDelay;
        this.billingChannels = billingChannels;
        this.leaderboardVisible = leaderboardVisible;
        this.skipRegistration = skipRegistration;
        this.gameActivity = gameActivity;
        this.rClass = rClass;
    }

    @Override
    public String getAndroidMapsAPIKey() {
        return androidMapsApiKey;
    }

    @Override
    public String getApiKey() {
        return apiKey;
    }

    @Override
    public int getBillingChannels() {
        return billingChannels;
    }

    @Override
    public String getChinaApiKey() {
        return chinaApiKey;
    }

    /**
     * The field is a raw Class, so this return is an unchecked conversion; nothing here checks
     * that the class is an Activity.
     */
    @Override
    public Class<? extends Activity> getGameActivity() {
        return gameActivity;
    }

    @Override
    public String getPreferredLanguage() {
        return preferredLanguage;
    }

    @Override
    public Class getRClass() {
        return rClass;
    }

    @Override
    public PPYSNSRegion getSNSRegion() {
        return snsRegion;
    }

    @Override
    public boolean isLeaderboardVisible() {
        return leaderboardVisible;
    }

    @Override
    public boolean isSkipEnabledInRegistration() {
        return skipRegistration;
    }

    @Override
    public int timeToShowRegistration() {
        return registrationDelay;
    }
}
