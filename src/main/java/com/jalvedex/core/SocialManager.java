/*
 * Acts as the process-wide entry point of the social SDK. A single instance, created when the
 * class loads, holds the copied configuration, the chosen API key, the local score and achievement
 * stores and two lists of listeners. initialize must run first: it copies the config, picks the
 * key by region, opens the stores, counts launches and starts a login. Server replies arrive
 * through handleResponse, which dispatches on the first array element to update the shared
 * UserSession, local caches and overlays, and then notifies listeners through the fire methods.
 * Most UI entry points first check isForceShowWelcome and open the registration screen instead.
 */
package com.jalvedex.core;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.net.Uri;
import android.view.Gravity;
import android.view.View;
import android.widget.Toast;

import com.jalvedex.achievement.PPYAchievementDelegate;
import com.jalvedex.purchase.PPYPayment;
import com.jalvedex.service.AppAccountManager;
import com.jalvedex.social.PPYSNSRegion;
import com.jalvedex.social.PPYSocial;
import com.jalvedex.social.PPYSocialAward;
import com.jalvedex.social.PPYSocialChallengeRecord;
import com.jalvedex.social.PPYSocialQuery;
import com.jalvedex.social.SocialRegistrationActivity;
import com.jalvedex.view.LazyImageView;
import com.jalvedex.view.OverlayMessage;
import com.jalvedex.view.OverlayTitleMessageView;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;

final public class SocialManager {
    
    /**
     * Describes one web page reachable through show: the page path, an optional category passed on
     * to the web view, and whether the page opens full screen.
     */
    static final class PageEntry {
        public final String pageName;
        public final String category;
        public boolean fullScreen = true;
        /**
         * The one-argument form is for pages without a category and opens them windowed,
         * overriding the field default of true.
         */
        PageEntry(String pageName) {
            this.pageName = pageName;
            this.category = null;
            fullScreen = false;
        }
        /**
         * Keeps fullScreen at its default of true; category may still be null.
         */
        PageEntry(String pageName, String category) {
            this.pageName = pageName;
            this.category = category;
        }
    }
    
    /**
     * Maps the page IDs accepted by show and showLeaderboard to their pages. IDs 12 and 14 share
     * one path and differ only in category. ID 10 is never read, because show routes it to
     * showLBS.
     */
    private static final HashMap<Integer, PageEntry> pageEntries = new HashMap<Integer, PageEntry>(10);
    
    static {
        pageEntries.put(0, new PageEntry("static_home", "home"));
        pageEntries.put(1, new PageEntry("static_friends", "friends"));
        pageEntries.put(2, new PageEntry("static_photos", null));
        pageEntries.put(3, new PageEntry("static_mail", null));
        pageEntries.put(4, new PageEntry("static_newavatarnavi", null));
        pageEntries.put(5, new PageEntry("static_leaderboard", "game"));
        pageEntries.put(6, new PageEntry("static_localleaderboard"));
        pageEntries.put(7, new PageEntry("static_invite", null));
        pageEntries.put(8, new PageEntry("static_achievement", "game"));
        pageEntries.put(9, new PageEntry("static_mycircles", "circle"));
        pageEntries.put(10, new PageEntry("static_mylocation", "location"));
        pageEntries.put(11, new PageEntry("static_challenge_list", null));
        pageEntries.put(12, new PageEntry("static_moreapps", null));
        pageEntries.put(13, new PageEntry("static_signup_complete", null));
        pageEntries.put(14, new PageEntry("static_moreapps", "game"));
        pageEntries.put(15, new PageEntry("static_getpapayas", null));
        pageEntries.put(16, new PageEntry("static_findfriends", null));
        pageEntries.put(17, new PageEntry("static_request", null));
        // Creates the singleton as soon as the class loads, after the table above is filled. The
        // later declaration of _instance has no initializer, so it does not reset this value.
        _instance = getInstance();
    }
    
    private static SocialManager _instance;
    private Context appContext;
    private String apiKey;

    private PPYSocial.Config config;
    
    /**
     * Strongly held listeners; the fire methods notify these first.
     */
    private ArrayList<PPYSocial.Delegate> delegates = new ArrayList<PPYSocial.Delegate>(4);
    /**
     * Listeners added with isWeak set; the fire methods check each entry for null before calling
     * it.
     */
    private TrimmableList<PPYSocial.Delegate> weakDelegates = new TrimmableList<PPYSocial.Delegate>(4);
    private ScoreDatabase scoreDatabase;
    private AchievementDatabase achievementDatabase;
    /**
     * Per-name score stores created lazily by getScoreDatabase(String), keyed by the raw name.
     */
    private HashMap<String, ScoreDatabase> scoreDatabases = new HashMap<String, ScoreDatabase>(4);
    /**
     * Cleared only by command -2 in handleResponse; while it is true, isForceShowWelcome is always
     * false.
     */
    private boolean welcomeEnabled = true;
    /**
     * Launch count read in initialize: the nth initialization with the stored counter sees n.
     * showRegister tests this value.
     */
    public int initializedTimes;
    /**
     * Key-value settings store set in initialize; it holds the launch counter.
     */
    private Database settings;

    protected SocialManager() {
    }

    /**
     * Joins a fixed prefix, the name (null becomes empty) and the score with underscores, then
     * hashes the text through ZipUtil.md5. For a null name and score 10, the hashed text is the
     * prefix followed by two underscores and 10.
     */
    private String computeScoreSignature(String name, int score) {
        return ZipUtil.md5(ReflectUtil.format("%s_%s_%d", "papaya social 1.7", ReflectUtil.nullAsEmpty(name), score));
    }

    /**
     * Reads every getter once into a new SocialConfig. The registration delay is capped: 7 becomes
     * 3, while 2 stays 2 and negative values pass unchanged.
     */
    private PPYSocial.Config copyConfig(Context context, PPYSocial.Config config) {
        String apiKey = config.getApiKey();
        String chinaApiKey = config.getChinaApiKey();
        PPYSNSRegion snsRegion = config.getSNSRegion();
        String preferredLanguage = config.getPreferredLanguage();
        String androidMapsApiKey = config.getAndroidMapsAPIKey();
        int registrationDelay = config.timeToShowRegistration() > 3 ? 3 : config.timeToShowRegistration();
        int billingChannels = config.getBillingChannels();
        boolean leaderboardVisible = config.isLeaderboardVisible();
        boolean skipRegistration = config.isSkipEnabledInRegistration();
        Class rClass = config.getRClass();
        Class gameActivity = config.getGameActivity();
        return new SocialConfig(apiKey, chinaApiKey, snsRegion, preferredLanguage, androidMapsApiKey, registrationDelay, billingChannels, leaderboardVisible, skipRegistration, gameActivity, rClass);
    }

    private void fireAccountChanged(int oldUID, int newUID) {
        // Iterates over a copy, so a delegate may add or remove delegates during the callback
        // without disturbing the loop. Each call is wrapped, so one failing delegate does not stop
        // the rest.
        ArrayList<PPYSocial.Delegate> toNotify = new ArrayList<PPYSocial.Delegate>(delegates);
        for (int i = 0; i < toNotify.size(); i++) {
            try {
                toNotify.get(i).onAccountChanged(oldUID, newUID);
            } catch (Exception e) {
                Logger.w(e, "Failed to invoke onAccountChanged");
            }
        }
        toNotify.clear();
        // Weak listeners are copied the same way and notified after the strong ones; null entries
        // are skipped.
        TrimmableList<PPYSocial.Delegate> weakListeners = new TrimmableList<PPYSocial.Delegate>(weakDelegates.size());
        weakListeners.addAll(weakDelegates);
        for (int i = 0, count = weakListeners.size(); i < count; i++) {
            try {
                PPYSocial.Delegate delegate = weakListeners.get(i);
                if (delegate != null)
                    delegate.onAccountChanged(oldUID, newUID);
            } catch (Exception e) {
                Logger.w(e, "Failed to invoke onAccountChanged on weak ref");
            }
        }
    }

    /**
     * Same two-pass pattern as fireAccountChanged: strong delegates from a snapshot, then weak
     * ones, with exceptions logged per delegate.
     */
    private void fireScoreUpdated() {
        ArrayList<PPYSocial.Delegate> toNotify = new ArrayList<PPYSocial.Delegate>(delegates);
        for (int i = 0; i < toNotify.size(); i++) {
            try {
                toNotify.get(i).onScoreUpdated();
            } catch (Exception e) {
                Logger.w(e, "Failed to invoke onScoreUpdated");
            }
        }
        toNotify.clear();
        TrimmableList<PPYSocial.Delegate> weakListeners = new TrimmableList<PPYSocial.Delegate>(weakDelegates.size());
        weakListeners.addAll(weakDelegates);
        for (int i = 0, count = weakListeners.size(); i < count; i++) {
            try {
                PPYSocial.Delegate delegate = weakListeners.get(i);
                if (delegate != null)
                    delegate.onScoreUpdated();
            } catch (Exception e) {
                Logger.w(e, "Failed to invoke onScoreUpdated on weak ref");
            }
        }
    }

    /**
     * Same pattern again; this one can also be triggered from outside through
     * fireSessionUpdatedPub.
     */
    private void fireSessionUpdated() {
        ArrayList<PPYSocial.Delegate> toNotify = new ArrayList<PPYSocial.Delegate>(delegates);
        Logger.d("fireSessionUpdated: " + toNotify);
        for (int i = 0; i < toNotify.size(); i++) {
            try {
                toNotify.get(i).onSessionUpdated();
            } catch (Exception e) {
                Logger.w(e, "Failed to invoke onSessionUpdated");
            }
        }
        toNotify.clear();
        TrimmableList<PPYSocial.Delegate> weakListeners = new TrimmableList<PPYSocial.Delegate>(weakDelegates.size());
        weakListeners.addAll(weakDelegates);
        for (int i = 0, count = weakListeners.size(); i < count; i++) {
            try {
                PPYSocial.Delegate delegate = weakListeners.get(i);
                if (delegate != null)
                    delegate.onSessionUpdated();
            } catch (Exception e) {
                Logger.w(e, "Failed to invoke onSessionUpdated on weak ref");
            }
        }
    }

    /**
     * Lazily creates the singleton. When the SocialInternal class can be found, it is built
     * reflectively and used; otherwise a plain SocialManager is created. There is no locking here;
     * the first call comes from the static initializer, which the JVM runs once.
     */
    public static SocialManager getInstance() {
        if (_instance == null) {
            if (ReflectUtil.existClass("com.jalvedex.social.internal.SocialInternal")) {
                _instance = (SocialManager) ReflectUtil.newInstance("com.jalvedex.social.internal.SocialInternal");
            } else {
                _instance = new SocialManager();
            }
        }

        return _instance;
    }

    private void initLogin(Context context) {
        boolean shouldShowWelcome = initializedTimes >= config.timeToShowRegistration() && settings.kvInt("welcome_page", 0) == 0;
        if (!shouldShowWelcome) {
            AppRuntime.loginService.tryLogin();
        } else {
            settings.kvSaveInt("welcome_page", 1, -1);
            showWelcome(context);
        }
    }
    
    /** 
     * Prompts registration on the 5th start and on every 10th start.
     */
    private void showRegister() {
        Logger.d("initializedTimes :%s",initializedTimes);
        // Example: launch counts 5, 10, 20 and 30 prompt, while 0, 1 and 15 do not. The nonzero
        // check keeps a count of 0 from matching the modulo test.
        if (initializedTimes == 5 || (initializedTimes % 10 == 0  && initializedTimes != 0)) {
            PapayaUtils.showRegister(appContext, 1, true);
        }
    }

    /**
     * Checks five manifest permissions. If any are missing, it logs and shows a long toast listing
     * each one on its own line; initialization continues either way.
     */
    private void validateIntegration(Context context) {
        String[] invalidPermissions = validatePermissions(context, "android.permission.INTERNET", "android.permission.GET_ACCOUNTS", "android.permission.READ_PHONE_STATE", "android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.RECORD_AUDIO");
        if (invalidPermissions.length > 0) {
            StringBuilder errorMessage = new StringBuilder("Invalid Social SDK integration: required permissions are missing in AndroidManifest.xml");
            for (int i = 0; i < invalidPermissions.length; i++) {
                String permission = invalidPermissions[i];
                errorMessage.append("\n\t").append(permission);
            }

            String msg = errorMessage.toString();
            Logger.e(msg);
            Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Returns, in the order given, the permissions that checkCallingOrSelfPermission does not
     * report as granted; an empty array means all are granted.
     */
    private String[] validatePermissions(Context context, String... permissions) {
        ArrayList<String> invalidPermissions = new ArrayList<String>();
        for (int i = 0; i < permissions.length; i++) {
            String permission = permissions[i];
            if (context.checkCallingOrSelfPermission(permission) != PackageManager.PERMISSION_GRANTED)
                invalidPermissions.add(permission);
        }

        return invalidPermissions.toArray(new String[invalidPermissions.size()]);
    }

    /**
     * Synchronized so concurrent adds do not interleave. A delegate already present in the chosen
     * list is not added again, but nothing stops the same object from sitting in both lists.
     */
    final public synchronized void addDelegate(PPYSocial.Delegate delegate, boolean isWeak) {
        if (isWeak) {
            if (!weakDelegates.contains(delegate))
                weakDelegates.add(delegate);
        } else if (!delegates.contains(delegate)) {
            delegates.add(delegate);
        }
    }

    final public void addPayment(Context context, PPYPayment payment) {
        addPayment(context, payment, false);
    }

    /**
     * When the welcome screen is forced, no payment is started at all. Otherwise the call is
     * tracked and a PaymentStarter is built; the object is not kept here.
     */
    final public void addPayment(Context context, PPYPayment payment, boolean reserved) {
        if (isForceShowWelcome()) {
            showWelcome(context);
        } else {
            Statistics.trackEvent("Client_SDK_apis", "call_payment", AppRuntime.getApplicationContext().getPackageName(), 1);
            new PaymentStarter(context, payment, reserved);
        }
    }

    /**
     * Needs the application context from AppRuntime and returns null before one has been set. The
     * cast on the image view expects getImageView to return the LazyImageView passed to the
     * constructor.
     */
    public final OverlayMessage createOverlayMessage(String imageUrl, String titleAndMessage, View.OnClickListener listener) {
        OverlayMessage overlay = null;
        if (AppRuntime.getApplicationContext() != null) {
            Context context = AppRuntime.getApplicationContext();
            OverlayTitleMessageView contentView = new OverlayTitleMessageView(context, new LazyImageView(context));
            ((LazyImageView) contentView.getImageView()).setImageUrl(imageUrl);
            contentView.getTextView().setText(titleAndMessage);
            overlay = new OverlayMessage(context, contentView, false);
            overlay.setOnClickListener(listener);
        }

        return overlay;
    }

    public void dispose() {
        AppRuntime.quit();
    }

    public void fireSessionUpdatedPub() {
        fireSessionUpdated();
    }

    public AchievementDatabase getAchievementDatabase() {
        return achievementDatabase;
    }

    public void getAchievementList(PPYAchievementDelegate delegate) {
        new AchievementRequest(delegate).getAchievementList();
    }

    public String getApiKey() {
        return apiKey;
    }

    /**
     * Both avatar URLs append the numeric user ID to AppConfig.socialUrlString; for uid 42, the
     * head URL ends in getavatarhead?uid=42.
     */
    public String getAvatarUrlString(int targetUid) {
        return AppConfig.socialUrlString + "getavatarhead?uid=" + targetUid;
    }

    public String getAvatarbodyUrlString(int targetUid) {
        return AppConfig.socialUrlString + "getavatar?uid=" + targetUid;
    }

    /**
     * offset and length are sent as offset and limit. The reply reaches the delegate through the
     * QueryRequest started by submitQuery.
     */
    public void getFriendsList(PPYSocialQuery.QueryDelegate delegate, int offset, int length) {
        PPYSocialQuery query = new PPYSocialQuery("list_friends", delegate);
        query.put("offset", offset);
        query.put("limit", length);
        submitQuery(query);
    }
    
    public void getRecommendedFriendsList(PPYSocialQuery.QueryDelegate delegate){
    	PPYSocialQuery query = new PPYSocialQuery("get_recommended_friends", delegate);
    	submitQuery(query);
    }

    public ScoreDatabase getScoreDatabase() {
        return scoreDatabase;
    }

    /**
     * Null or empty names share the default store from initialize. Any other name gets its own
     * store, named by appending the hash of the name to a fixed prefix, and the store is cached,
     * so repeated calls with the same name return the same object.
     */
    public ScoreDatabase getScoreDatabase(String name) {
        if (ReflectUtil.isEmpty(name)) {
            return scoreDatabase;
        }
        ScoreDatabase db = scoreDatabases.get(name);
        if (db == null) {
            db = new ScoreDatabase("com.jalvedex.social.score" + ZipUtil.md5(name));
            scoreDatabases.put(name, db);
        }
        return db;
    }

    public PPYSocial.Config getSocialConfig() {
        return config;
    }

    public void getUserInfosList(PPYSocialQuery.QueryDelegate delegate, JSONArray ids) {
        PPYSocialQuery query = new PPYSocialQuery("get_user_infos", delegate);
        // The ID array is sent as its JSON text.
        query.put("ids", ids.toString());
        submitQuery(query);
    }

    /**
     * Dispatches a server message on its first element. Null payloads are ignored, and an
     * exception in any branch is logged with the payload instead of propagating. A missing first
     * element reads as 0, which is the login branch.
     */
    public void handleResponse(JSONArray payload) {
        if (payload != null) {
            UserSession session = UserSession.getInstance();
            int cmd = 0;
            try {
                cmd = payload.optInt(0);
                switch (cmd) {
                // A nonempty string at index 1 is written as bytes to the cache file in the app's
                // files directory; an empty or missing one deletes that file. Index 2 equal to 1
                // marks the session casual. The launch-count registration prompt is then checked.
                case -3: {
                    File cacheFile = new File(AppRuntime.getApplicationContext().getFilesDir(), HostConstants.cacheFileName);
                    String contentString = payload.optString(1, null);
                    boolean casual = payload.optInt(2, 0) == 1;
                    UserSession.getInstance().setCasual(casual);
                    if (ReflectUtil.isEmpty(contentString)) {
                        ZipUtil.deleteFile(cacheFile);
                    } else {
                        byte[] content = ReflectUtil.getBytes(contentString);
                        ZipUtil.writeBytesToFile(cacheFile, content);
                    }
                    showRegister();
                    break;
                }
                case -2:
                    // Turns off welcomeEnabled, which lets isForceShowWelcome become true while no
                    // user is connected or logging in.
                    welcomeEnabled = false;
                    break;
                case -1:
                    UpdateRequestHandler.getInstance().updatePages(payload);
                    break;
                // Login reply. The previous session is logged out and the connection closed before
                // the new values are stored, and the connection restarts only after listeners are
                // notified. Index 3 is a lifetime in seconds: with a clock of 1,000,000 s and a
                // value of 3600, the expiry is 1,003,600.
                case 0: {
                    int oldUID = session.getUID();
                    AppRuntime.getSession().logout();
                    AppRuntime.connection.close();
                    session.setUID(payload.optInt(1));
                    session.setSessionKey(payload.optString(2));
                    session.setExpirationDate(System.currentTimeMillis() / 1000L + payload.optInt(3));
                    session.setNickname(payload.optString(4));
                    session.setAppID(payload.optInt(6));
                    session.setDev(payload.optInt(7, 0) > 0);
                    session.sessionExtra = payload.optString(8, null);
                    session.setSessionSecret(payload.optString(9, null));
                    session.setSessionReceipt(payload.optString(10, null));
                    boolean casual = payload.optInt(11, 0) == 1;
                    UserSession.getInstance().setCasual(casual);

                    // XXX: detecting temporary account
                    int temporary = payload.optInt(12, 0);
                    // Index 12 equal to 1 flags a temporary account; the tracked event records
                    // whether the device lists any accounts.
                    if (temporary == 1) {
                        int hasAccount = AppAccountManager.getWrapper().listAccounts().length > 0 ? 1 : 0;
                        Statistics.trackEvent("Client_SDK_registration", "temporary_account", String.valueOf(hasAccount), 6544);
                    }
                    showRegister();
                    // The session is saved before any listener is notified.
                    session.save();

                    // An account change is reported only when a previous user existed; a first
                    // login from UID 0 raises no event.
                    if (oldUID > 0 && session.getUID() != oldUID) {
                        fireAccountChanged(oldUID, session.getUID());
                    }
                    AppRuntime.getSession().fireDataStateChanged();
                    fireSessionUpdated();
                    AppRuntime.connection.start();
                    // Billing state is keyed by the new UID, so it is set up only after the UID is
                    // stored.
                    BillingFactory.getBilling().initPurchaseDB(UserSession.getInstance().getUID());
                    BillingFactory.getBilling().checkSupport();
                    break;
                }

                // Same cache update and casual flag as command -3, but followed by a login attempt
                // instead of the launch-count registration prompt.
                case 10001: {
                    File cacheFile = new File(AppRuntime.getApplicationContext().getFilesDir(), HostConstants.cacheFileName);
                    String contentString = payload.optString(1, null);
                    boolean casual = payload.optInt(2, 0) == 1;
                    UserSession.getInstance().setCasual(casual);
                    if (ReflectUtil.isEmpty(contentString)) {
                        ZipUtil.deleteFile(cacheFile);
                    } else {
                        byte[] content = ReflectUtil.getBytes(contentString);
                        ZipUtil.writeBytesToFile(cacheFile, content);
                    }
                    AppRuntime.loginService.tryLogin();
                    break;
                }
                case 1: {
                    AppRuntime.getSession().reupdateFriendList(payload);
                    break;
                }
                case 2:
                    break;
                case 3:
                    // Keeps the current nickname when index 1 is missing.
                    session.setNickname(payload.optString(1, session.getNickname()));
                    fireSessionUpdated();
                    break;
                case 4:
                    // Ignored unless connected. Index 1 holds alternating names and scores, so
                    // ["a",10,"b",20] sets a to 10 and b to 20; a missing score reads as 0.
                    // Listeners are told once, after all pairs are stored.
                    if (session.isConnected()) {
                        JSONArray array = payload.optJSONArray(1);
                        for (int i = 0; i < array.length(); i += 2) {
                            session.setScore(array.optString(i, null), array.optInt(i + 1, 0));
                        }

                        fireScoreUpdated();
                    }

                    break;
                case 5: {
                    // Duration defaults to 5000 and position to bottom when the server omits them.
                    OverlayMessage.showSecondTitleMessage(payload.optString(1), payload.optString(2), payload.optString(3), payload.optString(4), payload.optInt(5, 5000), PapayaUtils.toGravity(payload.optString(6, "bottom"), Gravity.BOTTOM), 90, payload.optString(7));
                    break;
                }
                case 6: {
                    // Same defaults as command 5, plus a final value that defaults to 100.
                    OverlayMessage.showMessage(payload.optString(1), payload.optString(2), payload.optString(3), payload.optInt(4, 5000), PapayaUtils.toGravity(payload.optString(5, "bottom"), Gravity.BOTTOM), payload.optInt(6, 100));
                    break;
                }
                case 71: {
                    // Index 2 holds two numbers joined by a dash, and the part after the dash
                    // picks the upload handler, so "7-3" reports to handler 3. Code 1 means
                    // success and passes index 3 along; any other code reports failure.
                    int code = payload.optInt(1, 0);
                    String ids = payload.optString(2);
                    String[] parts = ids.split("-");
                    ReflectUtil.intValue(parts[0]);
                    int handler = ReflectUtil.intValue(parts[1]);
                    if (code == 1) {
                        ImageUploadListener.onImageUploaded(handler, payload.optInt(3));
                    } else {
                        ImageUploadListener.onImageUploadFailed(handler);
                    }
                    break;
                }

                default:
                    Logger.i("unknown payload cmd, %s", cmd);
                }
            } catch (Exception e) {
                Logger.e(e, "Failed to process payload %s", payload);
            }
        }
    }

    /**
     * context becomes appContext on every call. Everything else runs only when input's application
     * context differs from the one AppRuntime already holds, so a second call from the same
     * application changes nothing more. Any exception shows a short toast on input and is logged,
     * and fields set before the failure keep their values.
     */
    public void initialize(Context context, Context input, PPYSocial.Config config) {
        try {
            appContext = context;
            if (AppRuntime.getApplicationContext() != input.getApplicationContext()) {
                context = input.getApplicationContext();

                boolean initProvider = false;
                // The copy is stored in this.config before AppRuntime.initialize, and the rest of
                // this method reads the capped copy rather than the caller's object.
                this.config = copyConfig(context, config);
                AppRuntime.initialize(context);

                Statistics.trackPageView("/sdk_init");
                Statistics.trackEvent("sdk", "init", context.getPackageName(), 0);

                context.getResources().getDisplayMetrics();

                validateIntegration(input);
                try {
                    PackageManager pm = context.getPackageManager();
                    PackageInfo info = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_PROVIDERS);
                    ProviderInfo[] providers = info.providers;
                    if (providers != null) {
                        for (ProviderInfo provider : providers) {
                            if (provider != null && "com.jalvedex.web.PapayaWebContentProvider".equals(provider.name)) {
                                ContentCache.uriPrefix = "content://" + provider.authority + "/cache/";
                                initProvider = true;
                                break;
                            }
                        }
                    }
                } catch (Exception e) {
                    Logger.e("Failed to read the configuration of PPYSocialContentProvider: %s", e);
                }
                if (!initProvider) {
                    Logger.e("Failed to find the configuration of PPYSocialContentProvider");
                }

                // The China key is used only for the CHINA region; every other region uses the
                // main key. isInitialized tests this field.
                this.apiKey = this.config.getSNSRegion() == PPYSNSRegion.CHINA ? this.config.getChinaApiKey() : this.config.getApiKey();
                MapConfigHolder.getInstance().init(this.config);
                UserSession.getInstance().setApiKey(apiKey);

                scoreDatabase = new ScoreDatabase("com.jalvedex.social.score");
                settings = DatabaseManager.getInstance().settingDB();
                achievementDatabase = new AchievementDatabase("com.jalvedex.social.achievement");
                UserSession.getInstance().setDev(false);
                // A key starting with dev- turns on developer mode; the setDev(false) just above
                // clears any earlier state first.
                if (apiKey.startsWith("dev-")) {
                    UserSession.getInstance().setDev(true);
                    PapayaUtils.showToast("Enabled dev mode of Papaya Social SDK", Toast.LENGTH_LONG);
                }
                // The stored counter is the next launch number. A first run reads 0, uses 1 and
                // stores 2; the next run reads 2 and stores 3.
                initializedTimes = settings.kvInt("init_times", 0);
                if (initializedTimes == 0) {
                    initializedTimes = 1;
                }
                settings.kvSaveInt("init_times", initializedTimes + 1, -1);
                AppRuntime.loginService.tryLogin();
                Logger.i("Papaya Social SDK (%s/%s) is initialized. LBS support (%b)", HostConstants.sdkVersion, HostConstants.sdkBuild, false);
            }
        } catch (Exception e) {
            Toast.makeText(input, "Failed to initialize Papaya Social", Toast.LENGTH_SHORT).show();
            Logger.e(e, "Error occurred while initializing Papaya Social SDK");
        }
    }

    /**
     * True only after the server sent command -2, and only while there is neither a connected
     * session nor a login in progress.
     */
    final public boolean isForceShowWelcome() {
        return !welcomeEnabled && !UserSession.getInstance().isConnected() && !AppRuntime.loginService.isLoggingin();
    }

    /**
     * True once initialize has chosen a key; it stays false if initialization failed before that
     * step.
     */
    public boolean isInitialized() {
        return apiKey != null;
    }

    public void loadAchievement(int achId, PPYAchievementDelegate delegate) {
        new AchievementRequest(delegate).loadAchievement(achId);
    }

    public void postNewsfeed(String message, String uri, int post, byte[] photo) {
        // Nothing is sent for a null or empty message. The message and optional uri are
        // URL-encoded, post is sent as type, and a photo, when given, goes as a post parameter.
        if (!ReflectUtil.isEmpty(message)) {
            StringBuilder path = new StringBuilder("json_postnewsfeed?message=").append(Uri.encode(message));
            path.append("&type=").append(post);
            if (uri != null)
                path.append("&uri=").append(Uri.encode(uri));
            HttpRequest req = new HttpRequest(JsonUtils.createURL(path.toString()), false);
            if (photo != null)
                req.addPostParam("photo", photo, 2);
            req.setDispatchable(true);
            req.start(true);
        }
    }

    public void postNewsfeed(String message, String uri, byte[] photo) {
        postNewsfeed(message, uri, 0, photo);
    }

    public void recommendMyApp(final Context context, final String appID) {
        // When showRegister returns 5, the dialog is skipped. Otherwise the recommend dialog is
        // shown directly on the main thread, or posted through runInHandlerThread from any other
        // thread.
        int result = PapayaUtils.showRegister(context, 10, false);
        if (result == 5) {
        } else {
            Logger.d("end register dialog");
        	if (PapayaUtils.isMainThread()) {
        		new RecommendDialog(context, appID).show();
        	} else {
        		PapayaUtils.runInHandlerThread(new Runnable() {

                            @Override
                        public void run() {
                            new RecommendDialog(context, appID).show();
                        }
                    });
        	}
        }
    }
    
    

    /**
     * Removes the delegate from both lists, so one call drops it however it was added.
     */
    final public synchronized void removeDelegate(PPYSocial.Delegate delegate) {
        delegates.remove(delegate);
        weakDelegates.remove(delegate);
    }

    public AwardRequest sendAward(PPYSocialAward award) {
        AwardRequest ret = new AwardRequest(award);
        ret.start(true);
        return ret;
    }

    /**
     * Returns null without sending anything when showRegister returns 5. A payload type of 0 sends
     * the text payload; any other type sends the binary one.
     */
    public PPYSocialQuery sendChallenge(Context context, PPYSocialChallengeRecord record, PPYSocialQuery.QueryDelegate delegate) {
        PPYSocialQuery query = null;
        int result = PapayaUtils.showRegister(context, 12, false);
        if (result == 5) {

        } else {
            query = new PPYSocialQuery("w_send_challenge", delegate);
            query.put("cid", record.getChallengeDefinitionID()).put("rid", record.getReceiverUserID()).put("msg", record.getMessage());
            if (record.getPayloadType() == 0) {
                query.put("payload", record.getPayload()).put("type", record.getPayloadType());
            } else {
                query.put("payload", record.getPayloadBinary()).put("type", record.getPayloadType());
            }
            submitQuery(query);
        }
        return query;
    }

    /**
     * Sets the score to an absolute value: update=1 is sent with a signature over name and score,
     * then the score is added to the per-name store and written to the session.
     */
    public void setScore(Context context, int score, String name) {
        PapayaUtils.showRegister(context, 5, true);
        StringBuilder path = new StringBuilder("json_updatescore?update=1&value=");
        path.append(score);
        if (name != null) {
            path.append("&name=").append(Uri.encode(name));
        }
        String signature = Uri.encode(computeScoreSignature(name, score));
        path.append("&sig=").append(signature);
        HttpRequest req = new HttpRequest(JsonUtils.createURL(path.toString()), false);
        req.setDispatchable(true);
        req.start(true);
        getScoreDatabase(name).addScore(score);
        UserSession.getInstance().setScore(name, score);
    }

    public void show(Context context, int pageID) {
        // ID 10 never reaches the table and goes to showLBS.
        if (pageID == 10) {
            showLBS(context);
        } else {
            PageEntry pe = pageEntries.get(pageID);
            Statistics.trackEvent("Client_SDK_apis", "call_showsocial", pe.pageName, 1);
            showWebActivity(context, pe.pageName, pe.category, pe.fullScreen);
        }
    }

    /**
     * The first link is used only when auto-charge is requested, the region is GLOBAL and bit 0 of
     * billingChannels is set: a value of 3 qualifies, 2 does not. Both links carry tokenCount.
     */
    public void showBillingChannel(Context context, int tokenCount, boolean tryAutoCharge) {
        if (isForceShowWelcome()) {
            showWelcome(context);
        } else if (tryAutoCharge && config.getSNSRegion() == PPYSNSRegion.GLOBAL && (config.getBillingChannels() & 1) == 1) {
            Dialogs.openPRIALink(null, ReflectUtil.format("static_googlecheckout?papayas=%d", tokenCount));
        } else {
            Dialogs.openPRIALink(null, ReflectUtil.format("static_getpapayas?papayas=%d", tokenCount));
        }
    }

    public void showHome(Context context, int homeID) {
        Dialogs.openHome(PapayaUtils.contextAsActivity(context), homeID);
    }

    /**
     * Either forces the welcome screen or only shows a toast; no location page is opened.
     */
    public void showLBS(Context context) {
        if (isForceShowWelcome()) {
            showWelcome(context);
        } else {
            PapayaUtils.showToast("LBS is not enabled", Toast.LENGTH_LONG);
        }
    }

    /**
     * knownsOnly picks entry 5 (category game, full screen); otherwise entry 6 (no category,
     * windowed) is used. A name is appended encoded, as in static_leaderboard?name=weekly%20cup.
     */
    public void showLeaderboard(Context context, String name, boolean knownsOnly) {
        PageEntry pe = pageEntries.get(knownsOnly ? 5 : 6);
        String page = pe.pageName;
        if (name != null) {
            page += "?name=" + Uri.encode(name);
        }
        showWebActivity(context, page, pe.category, pe.fullScreen);
    }

    public void showURL(Context context, String url) {
        try {
            if (ReflectUtil.isNotEmpty(url)) {
                if (url.startsWith("lbs://")) {
                    showLBS(context);
                } else if (url.startsWith("login://")) {
                    showWelcome(context);
                } else {
                    showWebActivity(context, url, null, true);
                }
            }
        } catch (Exception e) {
            Logger.w(e, "failed to showURL: " + url);
        }
    }

    /**
     * Every web page request from show, showLeaderboard and showURL passes through here, so the
     * forced welcome check covers all of them.
     */
    public void showWebActivity(Context context, String url, String category, boolean fullscreen) {
        try {
            if (isForceShowWelcome()) {
                showWelcome(context);
            } else {
                Dialogs.openPRIALinkFromGame(context, url, category, fullscreen, null);
            }
        } catch (Exception e) {
            Logger.e(e, "Failed to show web activity");
        }
    }

    public void showWelcome(Context context) {
        Dialogs.startActivity(context, new Intent(AppRuntime.getApplicationContext(), SocialRegistrationActivity.class));
    }

    /**
     * Builds and starts the request and returns it; callers that need the query itself keep their
     * own reference.
     */
    public QueryRequest submitQuery(PPYSocialQuery query) {
        QueryRequest ret = new QueryRequest(query);
        ret.start(false);
        return ret;
    }

    public void unitySocialQuery(String query, int offset, int length, PPYSocialQuery.QueryDelegate delegate) {
        PPYSocialQuery sc = new PPYSocialQuery(query, delegate);
        // Only these three queries get paging values; for any other name, offset and length are
        // dropped.
        if (query.equals("get_friends_info_player") || query.equals("get_friends_info_nonplayer") || query.equals("list_friends")) {
            sc.put("offset", offset);
            sc.put("limit", length);
        }

        submitQuery(sc);
    }

    /**
     * challengeId is sent as rid.
     */
    public PPYSocialQuery updateChallengeStatus(int challengeId, int status, PPYSocialQuery.QueryDelegate delegate) {
        PPYSocialQuery ret = new PPYSocialQuery("w_update_challenge_status", delegate);
        ret.put("rid", challengeId).put("status", status);
        submitQuery(ret);
        return ret;
    }

    /**
     * Adds amount to the score: update=0 is sent with a signature over name and amount, and the
     * session score grows locally, so 40 plus 5 gives 45. Unlike setScore, this does not touch the
     * per-name score store.
     */
    public void updateScore(Context context, int amount, String name) {
        PapayaUtils.showRegister(context, 5, true);

        StringBuilder path = new StringBuilder("json_updatescore?update=0&value=");
        path.append(amount);
        if (name != null) {
            path.append("&name=").append(Uri.encode(name));
        }
        String signature = Uri.encode(computeScoreSignature(name, amount));
        path.append("&sig=").append(signature);
        HttpRequest req = new HttpRequest(JsonUtils.createURL(path.toString()), false);
        req.setDispatchable(true);
        req.start(true);

        UserSession userInfo = UserSession.getInstance();
        int score = userInfo.getScore(name);
        userInfo.setScore(name, score + amount);
    }

    /**
     * Sends the image as the photo post parameter with no other fields; unlike postNewsfeed, the
     * request is not marked dispatchable.
     */
    public void uploadPicture(byte[] imageData) {
        StringBuilder path = new StringBuilder("social/json_uploadscreenshot");
        HttpRequest request = new HttpRequest(JsonUtils.createURL(path.toString()), false);
        request.addPostParam("photo", imageData, 2);
        request.start(true);
    }
}
