/*
 * Host activity for the example. onCreate starts the SDK with the fixed GameConfig and then stacks
 * a logo, the feed view and a banner ad vertically. The ad credentials are static so that a
 * launcher can replace them before the activity is created. The view fields are package-visible so
 * that ExampleHost can inspect them.
 */
package com.jalvedex.example;

import android.app.Activity;
import android.os.Bundle;
import android.widget.LinearLayout;

import com.jalvedex.core.ResourceIds;
import com.jalvedex.cross.promotion.BannerAdView;
import com.jalvedex.cross.promotion.CrossPromotion;
import com.jalvedex.social.PPYFeedView;
import com.jalvedex.social.PPYLogoView;
import com.jalvedex.social.PPYSNSRegion;
import com.jalvedex.social.PPYSocial;

/** The host's part: a game screen that starts the SDK and shows its views. */
public class GameActivity extends Activity {
  /**
   * Read only inside onCreate, so a change made after an activity was created affects only
   * activities created later.
   */
  public static String adAppId = "example-app";
  public static String adSecret = "example-secret";

  PPYFeedView feedView;
  PPYLogoView logoView;
  BannerAdView bannerView;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Runs first, so the SDK is started before any of its views is constructed.
    PPYSocial.initialize(this, new GameConfig());

    LinearLayout layout = new LinearLayout(this);
    layout.setOrientation(LinearLayout.VERTICAL);
    logoView = new PPYLogoView(this);
    logoView.setImageResource(ResourceIds.drawableID("banner_logo"));
    // LayoutParams sizes are in pixels, so the logo takes 96x96 pixels whatever the screen
    // density.
    layout.addView(logoView, new LinearLayout.LayoutParams(96, 96));
    feedView = new PPYFeedView(this);
    layout.addView(feedView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 160));
    // The CrossPromotion object is built before the banner view and is not kept in any field here.
    new CrossPromotion(this, adAppId, adSecret, 0, 21);
    bannerView = new BannerAdView(this, 12, true);
    layout.addView(bannerView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 120));
    setContentView(layout);
  }

  /**
   * Gives constant answers to every config query of the SDK. The maps key and the R class are
   * returned as null.
   */
  static final class GameConfig extends PPYSocial.Config {
    @Override public String getApiKey() { return "example-api-key"; }
    @Override public String getChinaApiKey() { return "example-api-key-cn"; }
    @Override public PPYSNSRegion getSNSRegion() { return PPYSNSRegion.GLOBAL; }
    @Override public String getPreferredLanguage() { return "auto"; }
    @Override public String getAndroidMapsAPIKey() { return null; }
    @Override public int timeToShowRegistration() { return -1; }
    @Override public int getBillingChannels() { return 0; }
    @Override public boolean isLeaderboardVisible() { return true; }
    @Override public boolean isSkipEnabledInRegistration() { return true; }
    @Override public Class<? extends Activity> getGameActivity() { return GameActivity.class; }
    @Override public Class getRClass() { return null; }
  }
}
