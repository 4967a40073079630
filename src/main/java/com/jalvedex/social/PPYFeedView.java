/*
 * Shows a banner that rotates news items fetched for the connected user, with an avatar, up to
 * four friend icons and a badge with the count of new items. Construction picks a phone or tablet
 * layout in calculateSizes, inflates it, wires the TextSwitcher and registers a social-manager
 * delegate. It then calls setURL, which loads the avatar and sends the news request to a
 * FeedRequestCallback built on this view. receivData parses such a response into newsItems and the
 * badge text, then starts or stops rotation through setRunThread and runHandle, which hand
 * newsItems to a FeedRefreshHandler. The static newsIndex selects the item a click opens, and
 * updateLayout rearranges the lower row and sets the shown text.
 */
package com.jalvedex.social;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextSwitcher;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.jalvedex.core.AppConfig;
import com.jalvedex.core.AppContext;
import com.jalvedex.core.ApkUtils;
import com.jalvedex.core.FeedRefreshHandler;
import com.jalvedex.core.FeedRefreshTask;
import com.jalvedex.core.FeedRequestCallback;
import com.jalvedex.core.FeedSocialDelegate;
import com.jalvedex.core.HttpRequest;
import com.jalvedex.core.JsonUtils;
import com.jalvedex.core.Logger;
import com.jalvedex.core.Navigator;
import com.jalvedex.core.PapayaUtils;
import com.jalvedex.core.ResourceIds;
import com.jalvedex.core.SocialManager;
import com.jalvedex.core.UserSession;
import com.jalvedex.view.LazyImageView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PPYFeedView extends FrameLayout implements ViewSwitcher.ViewFactory {
    /**
     * Static, so it is read once when the class loads and every banner shows the same welcome
     * string.
     */
    private static String welcomeText = AppContext.getString("papaya_welcome");
    /**
     * Public and static, so one value is shared by every banner and can be written from outside;
     * -1 means no item is selected, and receivData resets it to -1 on each response.
     */
    public static int newsIndex = -1;
    /**
     * Holds the most recent banner request; setURL replaces it each time it fetches.
     */
    private HttpRequest request;
    private Context context;
    private TextView bannerCountView;
    private TextSwitcher textSwitcher;
    private FeedRequestCallback responseListener;
    private FeedSocialDelegate socialObserver;
    /**
     * All sizes below are set by calculateSizes, which runs before the layout is inflated.
     */
    private int avaMarginLeft;
    private int friendsMargin;
    private int friendsMarginRight;
    private int friendsOffset;
    private int friendsSize;
    private int textSizeSmall;
    private int friendIconSize;
    private int textSizeLarge;
    /**
     * Read back through isenableRun; setRunThread writes it before it decides whether to start or
     * stop rotation.
     */
    private boolean enableRun = true;
    private LazyImageView avaImage = null;
    private LazyImageView[] friendsImages = null;
    private RelativeLayout lowLayout = null;
    private int textColor = Color.WHITE;
    /**
     * Null until a response arrives, which setURL(false) takes as "not fetched yet"; an empty
     * array means a response came with no items, and clicks then go home.
     */
    private JSONObject[] newsItems = null;
    /**
     * The single rotation handler in use; each replaced handler has its feedItems set to null
     * first.
     */
    private FeedRefreshHandler newsTask = null;
    private RelativeLayout.LayoutParams textLayoutParams = null;
    private RelativeLayout.LayoutParams[] friendsLayoutParams = null;
    private RelativeLayout.LayoutParams avaLayoutParams = null;
    /**
     * Default only; calculateSizes overwrites it with "banner" or "banner_h" before inflation.
     */
    private String layoutName = "banner";

    public PPYFeedView(Context context) {
        super(context);
        initBannerView(context, null, 0);
    }

    public PPYFeedView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        initBannerView(context, attributeSet, 0);
    }

    public PPYFeedView(Context context, AttributeSet attributeSet, int defStyle) {
        super(context, attributeSet, defStyle);
        initBannerView(context, attributeSet, defStyle);
    }

    private void initBannerView(Context context, AttributeSet attributeSet, int defStyle) {
        // Must come before inflate, because it picks layoutName and the sizes that the views below
        // are set up with.
        calculateSizes();
        this.inflate(getContext(), ResourceIds.layoutID(layoutName), this);
        // Kept for showRegister, which passes it to PapayaUtils.showRegister.
        this.context = context;

        avaImage = (LazyImageView) this.findViewById(ResourceIds.id("avaicon"));
        lowLayout = (RelativeLayout) this.findViewById(ResourceIds.id("lowlinear"));
        // Empty slots that updateLayout fills for the friend icons it places.
        friendsLayoutParams = new RelativeLayout.LayoutParams[4];
        // Built once and reused by every updateLayout call, so the rules added to it there build
        // up across calls.
        avaLayoutParams = new RelativeLayout.LayoutParams(friendIconSize, friendIconSize);

        // The four friend icons from the inflated layout, in the order updateLayout chains them
        // from right to left.
        friendsImages = new LazyImageView[4];
        friendsImages[0] = (LazyImageView) this.findViewById(ResourceIds.id("friends1"));
        friendsImages[1] = (LazyImageView) this.findViewById(ResourceIds.id("friends2"));
        friendsImages[2] = (LazyImageView) this.findViewById(ResourceIds.id("friends3"));
        friendsImages[3] = (LazyImageView) this.findViewById(ResourceIds.id("friends4"));

        bannerCountView = (TextView) this.findViewById(ResourceIds.id("bannumber"));
        bannerCountView.setTextSize(textSizeLarge);
        bannerCountView.setText("");
        bannerCountView.setTextColor(Color.WHITE);
        bannerCountView.setTypeface(Typeface.DEFAULT_BOLD);
        // The count stays hidden until receivData sees a nonzero newslen.
        bannerCountView.setVisibility(View.GONE);
        textSwitcher = (TextSwitcher) this.findViewById(ResourceIds.id("bantext"));
        // The factory must be set before setText, because the switcher creates its two TextViews
        // through makeView.
        textSwitcher.setFactory(this);
        textSwitcher.setText(welcomeText);
        textSwitcher.setOnClickListener(new View.OnClickListener() {
            public final void onClick(View view) {
                // Checks run in order: a forced welcome screen comes first, then a banner with no
                // items opens home, and only then the current item is opened.
                if (SocialManager.getInstance().isForceShowWelcome()) {
                    try {
                        SocialManager.getInstance().showWelcome(AppContext.getApplicationContext());
                    } catch (Exception exception) {
                        Logger.e(exception, "Failed to showWelcome");
                    }
                } else if (newsItems == null || newsItems.length == 0)
                    Navigator.openPRIALink(getContext(), "static_home", "home");
                else {
                    try {
                        // An item whose newsformat is 1 is opened as a URL through an ACTION_VIEW
                        // intent; any other format goes through Navigator. For example, newsIndex
                        // 2 with newsformat 0 and an empty tabname opens that item's url.
                        if (newsIndex < 0 || newsItems[newsIndex].getInt("newsformat") != 1) {
                            // With no current item, or at index 0 while the welcome text is still
                            // showing, the click goes home instead of to an item.
                            if (newsIndex < 0 || newsIndex == 0 && ((TextView) textSwitcher.getCurrentView()).getText().equals(AppContext.getString("papaya_welcome")))
                                Navigator.openPRIALink(getContext(), "static_home", "home");
                            else
                            if ("".equals(newsItems[newsIndex].getString("tabname")))
                                Navigator.openPRIALink(getContext(), newsItems[newsIndex].getString("url"));
                            else
                                Navigator.openPRIALink(getContext(), "static_home", newsItems[newsIndex].getString("tabname"));
                        } else {
                            // The key is read exactly as "chest_soure", so it has to match the
                            // response; its value is appended to AppConfig.socialUrlString.
                            String chestSource = newsItems[newsIndex].getString("chest_soure");
                            String chestUrl = AppConfig.socialUrlString + chestSource;
                            Intent intent = new Intent();
                            intent.setAction(Intent.ACTION_VIEW);
                            intent.setData(Uri.parse(chestUrl));
                            getContext().startActivity(intent);
                        }
                    } catch (JSONException jsonException) {
                        Logger.e("failed openRPINALink error: %s", jsonException);
                    }
                }
            }
        }
        );
        // These fade animations play on each text change until removeAnimation clears them.
        Animation fadeIn = AnimationUtils.loadAnimation(getContext(), ResourceIds.animID("fade_in"));
        Animation fadeOut = AnimationUtils.loadAnimation(getContext(), ResourceIds.animID("fade_out"));
        textSwitcher.setInAnimation(fadeIn);
        textSwitcher.setOutAnimation(fadeOut);
        responseListener = new FeedRequestCallback(this);
        socialObserver = new FeedSocialDelegate(this);
        // Registers the delegate built on this view with the social manager, passing true as the
        // second argument.
        SocialManager.getInstance().addDelegate(socialObserver, true);
    	// With force false, this fetches only what is missing, and it does nothing while the user
    	// is not connected.
    	setURL(false);
    }

    private void calculateSizes() {
        // Tablets get larger margins and icons, larger text and the "banner_h" layout; phones get
        // "banner". The pixel values go through PapayaUtils.rp, and the text sizes are passed to
        // setTextSize as they are.
        if (ApkUtils.isTabletDevice(getContext())) {
            avaMarginLeft =  PapayaUtils.rp(36);
            friendsMargin =  PapayaUtils.rp(8);
            friendsMarginRight =  PapayaUtils.rp(40);
            friendsOffset =  PapayaUtils.rp(25);
            friendsSize =  PapayaUtils.rp(60);
            textSizeSmall = 20;
            friendIconSize =  PapayaUtils.rp(40);
            layoutName = "banner_h";
            textSizeLarge = 15;
        }
        else {
            avaMarginLeft =  PapayaUtils.rp(18);
            friendsMargin =  PapayaUtils.rp(4);
            friendsMarginRight =  PapayaUtils.rp(8);
            friendsOffset =  PapayaUtils.rp(15);
            friendsSize =  PapayaUtils.rp(60);
            textSizeSmall = 11;
            friendIconSize =  PapayaUtils.rp(24);
            layoutName = "banner";
            textSizeLarge = 9;
        }
    }

    public LazyImageView getAvaImage() {
        return avaImage;
    }

    public LazyImageView[] getFriendsArray() {
        return friendsImages;
    }

    public HttpRequest getReq() {
        return request;
    }

    protected TextSwitcher getSw() {
        return textSwitcher;
    }

    public int getTextColor() {
        return textColor;
    }

    public boolean isenableRun() {
        return enableRun;
    }

    /**
     * The TextSwitcher calls this for each of its two views, so they use the textColor and
     * textSizeSmall set at that moment; setTextColor later recolors both.
     */
    public View makeView() {
        TextView textView = new TextView(getContext());
        textView.setTextColor(textColor);
        textView.setGravity(19); // Gravity.LEFT | Gravity.CENTER_VERTICAL
        textView.setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.FILL_PARENT,
                FrameLayout.LayoutParams.FILL_PARENT));
        textView.setEllipsize(
                TextUtils.TruncateAt.END);
        textView.setTextSize(textSizeSmall);
        return textView;
    }

    /**
     * Element 0 of the array carries newslen and elements 1 to N-1 are items. For example, a
     * 4-element array yields newsItems of length 3, holding elements 1, 2 and 3.
     */
    public void receivData(String content) {
        // Index 0: newly feed item count json object
        // Index 1 --> N-1 : json object
        newsIndex = -1;
        JSONArray jsonArray;
        try {
            jsonArray = new JSONArray(content);
        }
        catch (Exception e) {
            Logger.e(e, "JSONArray error");
            jsonArray = null;
        }

        // More than one element is needed; an array holding only the count object goes to the
        // empty branch.
        if (jsonArray != null && jsonArray.length() > 1) {
            newsItems = null;
            this.newsItems = new JSONObject[jsonArray.length() - 1];
            // If newslen is missing, the count stays 0 and the badge is hidden.
            Integer newsCount = 0;
            for (int i=0; i<jsonArray.length() - 1; i++)
                newsItems[i] = JsonUtils.getJsonObject(jsonArray, i+1);

            try {
                newsCount = (Integer) (((JSONObject) jsonArray.get(0)).get("newslen"));
                Logger.d("number of  bannernews %d", newsCount);
            } catch (JSONException exception) {
                Logger.e(exception, "error in jsonarray ");
            }

            // The badge holds at most two characters: 12 becomes "9+" and 3 stays "3".
            final String finalCountText = newsCount > 9 ? "9+" : newsCount.toString();

            // The badge is updated through PapayaUtils.runInHandlerThread; a text of "0" hides it,
            // and any other count shows it.
            PapayaUtils.runInHandlerThread(new Runnable() {
                public final void run() {
                    bannerCountView.setText(finalCountText);
                    if (finalCountText.equals("0"))
                        bannerCountView.setVisibility(View.GONE);
                    else
                        bannerCountView.setVisibility(View.VISIBLE);
                }
            });
            // Rotation starts right away with the new items, replacing any handler that is
            // running.
            setRunThread(true);
        } else {
            // An empty array, not null, marks the response as received, so a later setURL(false)
            // does not fetch again.
            newsItems = new JSONObject[0];
            PapayaUtils.runInHandlerThread(new Runnable() {
                public final void run() {
                    bannerCountView.setVisibility(View.GONE);
                    ((TextView) textSwitcher.getCurrentView()).setText(AppContext.getString("papaya_welcome"));
                    setRunThread(false);
                }
            });
        }
    }

    public void removeAnimation() {
        if (textSwitcher != null) {
            textSwitcher.setInAnimation(null);
            textSwitcher.setOutAnimation(null);
        }
    }

    /**
     * Does nothing when newsItems is null or empty; otherwise it posts, through PapayaUtils.post,
     * the creation of a new handler for the current items.
     */
    protected void runHandle() {
        if (newsItems != null && (newsItems == null || newsItems.length != 0)) {
            PapayaUtils.post(new Runnable() {
                public final void run() {
                    // The new handler captures the newsItems array as it is at this moment. A task
                    // that an earlier post made is cleared first, so only one rotates.
                    if (newsTask != null)
                        newsTask.feedItems = null;
                    newsTask = new FeedRefreshHandler(PPYFeedView.this, newsItems);
                    FeedRefreshHandler feedRefreshHandler = newsTask;
                    // Only when the items are not null and not empty, post the first step
                    if (feedRefreshHandler.feedItems != null && (feedRefreshHandler.feedItems == null || feedRefreshHandler.feedItems.length != 0))
                        feedRefreshHandler.post(new FeedRefreshTask(feedRefreshHandler));
                }
            });
        }
    }

    public void setAvaImage(LazyImageView imageView) {
        avaImage = imageView;
    }

    /**
     * Any existing handler is detached in both branches, so a handler never stays linked once
     * enableRun is false. A new one is started only when enableRun is true and the switcher
     * exists.
     */
    public void setRunThread(boolean enable) {
        setenableRun(enable);
        if (isenableRun() && textSwitcher != null) {
            if (newsTask != null) {
                newsTask.feedItems = null;
                newsTask = null;
            }
            runHandle();
        } else
        if (newsTask != null) {
            newsTask.feedItems = null;
            newsTask = null;
        }
    }

    protected void setSw(TextSwitcher textSwitcher) {
        this.textSwitcher = textSwitcher;
    }

    /**
     * The stored color is used by views that makeView creates later; the two views that already
     * exist are recolored here.
     */
    public void setTextColor(int color) {
        textColor = color;
        if (textSwitcher != null) {
            ((TextView)textSwitcher.getCurrentView()).setTextColor(color);
            ((TextView)textSwitcher.getNextView()).setTextColor(color);
        }
    }

    /**
     * force makes it fetch both the avatar and the news again. Without it, the avatar loads only
     * while none is drawn, and the news only while newsItems is null. Both need a connected
     * session.
     */
    public void setURL(boolean force) {
        if (((force || avaImage.getDrawable() == null) && UserSession.getInstance().isConnected())) {
            String url = PPYSocial.getAvatarUrlString(PPYSession.getInstance().getUID());
            avaImage.setImageUrl(url);
        }
        if ((force || newsItems == null) && UserSession.getInstance().isConnected()) {
            // The query carries the session uid and the app's package name.
            String bannerUrl = AppConfig.socialUrlString + "bannernews_v2?uid=" + PPYSession.getInstance().getUID()+ "&identifier=" + AppConfig.packageName;
            // A new request on every start, with the current uid.
            request = new HttpRequest(JsonUtils.createURL(bannerUrl), false);
            request.setDelegate(responseListener);
            request.start(true);
        }

    }

    public void setenableRun(boolean enable) {
        enableRun = enable;
    }

    /**
     * Shows the register prompt on the 5th initialization and on every multiple of 10. For
     * example, 5, 10 and 20 show it, while 0 and 15 do not.
     */
    public void showRegister() {
        int initializedTimes = SocialManager.getInstance().initializedTimes;
        Logger.d("times = " + initializedTimes);
        if (initializedTimes == 5 || initializedTimes % 10 == 0 && initializedTimes > 0) {
            PapayaUtils.showRegister(context, 1, true);
        }
    }

    /**
     * friendsCount 0 shows the avatar and text; 1 shows one large friend image at the right; 2
     * shows all four small icons. Any other value only clears the row and sets the text.
     */
    public void updateLayout(int friendsCount, String text) {
        // The row is cleared first, so each view is added only once and the rules that refer to
        // ids always point at views in this row.
        lowLayout.removeAllViews();
        switch (friendsCount) {
            case 0:
                for (int i=0; i<friendsImages.length; i++)
                    friendsImages[i].setVisibility(View.INVISIBLE);
                // Id 1 is the anchor of the text's RIGHT_OF rule. addRule overwrites the same
                // verb, so reusing avaLayoutParams keeps these fixed.
                avaImage.setId(1);
                avaLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                avaLayoutParams.leftMargin = avaMarginLeft;
                avaLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
                lowLayout.addView(avaImage, avaLayoutParams);
                textLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                textLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                textLayoutParams.addRule(RelativeLayout.RIGHT_OF, 1);
                lowLayout.addView(textSwitcher, textLayoutParams);
                textLayoutParams.leftMargin = friendsMargin;
                avaImage.setVisibility(View.VISIBLE);
                break;
            // The avatar is added but left invisible, because the text's RIGHT_OF rule needs id 1
            // as an anchor; the single image is friendsImages[2] with id 5, and the text fills the
            // space between ids 1 and 5.
            case 1:
                for (int i=0; i<friendsImages.length; i++)
                    friendsImages[i].setVisibility(View.INVISIBLE);
                avaImage.setId(1);
                avaLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                avaLayoutParams.leftMargin = avaMarginLeft;
                avaLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
                lowLayout.addView(avaImage, avaLayoutParams);
                avaImage.setVisibility(View.INVISIBLE);
                friendsImages[2].setId(5);
                friendsImages[2].setVisibility(View.VISIBLE);
                friendsImages[2].setBackgroundColor(Color.TRANSPARENT);
                // New params are built on every call, so rules from an earlier layout do not carry
                // over to this image.
                friendsLayoutParams[2] = new RelativeLayout.LayoutParams(friendsSize, friendsSize);
                friendsLayoutParams[2].addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                friendsLayoutParams[2].rightMargin = friendsMarginRight;
                lowLayout.addView(friendsImages[2], friendsLayoutParams[2]);
                textLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                textLayoutParams.addRule(RelativeLayout.LEFT_OF, 5);
                textLayoutParams.addRule(RelativeLayout.RIGHT_OF, 1);
                textLayoutParams.leftMargin = friendsMargin - friendsOffset - PapayaUtils.rp(3);
                lowLayout.addView(textSwitcher, textLayoutParams);
                break;
            // The friend icons get ids 3 to 6 and form a chain from the right edge: [3] aligns to
            // the parent's right, [2] sits left of id 6, [1] left of id 5, and [0] left of id 4.
            case 2:
                avaImage.setId(1);
                avaLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                avaLayoutParams.leftMargin = avaMarginLeft;
                avaLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
                lowLayout.addView(avaImage, avaLayoutParams);
                avaImage.setVisibility(View.INVISIBLE);
                for (int i=0; i<friendsImages.length; i++) {
                    friendsImages[i].setVisibility(View.VISIBLE);
                    friendsImages[i].setId(i + 3);
                    friendsImages[i].setBackgroundColor(Color.WHITE);
                    // New params are made for each icon on every call, because addRule on reused
                    // params would pile up rules.
                    friendsLayoutParams[i] = new RelativeLayout.LayoutParams(friendIconSize, friendIconSize);
                    friendsLayoutParams[i].addRule(RelativeLayout.CENTER_VERTICAL);
                    friendsLayoutParams[i].rightMargin = friendsMargin;
                }
                friendsLayoutParams[3].addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                friendsLayoutParams[2].addRule(RelativeLayout.LEFT_OF, 6);
                friendsLayoutParams[1].addRule(RelativeLayout.LEFT_OF, 5);
                friendsLayoutParams[0].addRule(RelativeLayout.LEFT_OF, 4);
                for (int i=0; i<friendsImages.length; i++)
                    lowLayout.addView(friendsImages[i], friendsLayoutParams[i]);
                textLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                // The text ends at id 3, the leftmost icon, and starts after the hidden avatar
                // with id 1.
                textLayoutParams.addRule(RelativeLayout.LEFT_OF, 3);
                textLayoutParams.addRule(RelativeLayout.RIGHT_OF, 1);
                textLayoutParams.leftMargin = friendsMargin - friendsOffset;
                lowLayout.addView(textSwitcher, textLayoutParams);
                break;
        }
        // The text is set after the layout is rebuilt, so the new text enters with the switcher's
        // current animations.
        textSwitcher.setText(text);
        invalidate();
    }
}
