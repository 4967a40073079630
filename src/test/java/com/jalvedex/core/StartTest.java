/*
 * Starts the SDK through TestHost with most of its permissions granted, then checks the static
 * runtime that start-up fills in: the application context, language and URL config, region code,
 * init counters, cache URI prefix and a logged-in session. The one permission left ungranted must
 * be named in the integration warning toast, which shows that the permission check runs during the
 * same start.
 */
package com.jalvedex.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;

import com.jalvedex.TestHost;
import com.jalvedex.social.PPYSNSRegion;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** PPYSocial.initialize from a game Activity. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void initializeSetsUpRuntimeConfigSettingsProviderAndLogin() {
        Application app = RuntimeEnvironment.getApplication();
        // RECORD_AUDIO is not in this grant, so the toast asserted at the end lists exactly that
        // permission and no others.
        shadowOf(app).grantPermissions("android.permission.INTERNET", "android.permission.GET_ACCOUNTS",
                "android.permission.READ_PHONE_STATE", "android.permission.WRITE_EXTERNAL_STORAGE");
        // Clearing the prefix first means the later assertion proves start-up sets it, rather than
        // the value surviving from an earlier test in the same JVM.
        ContentCache.uriPrefix = null;
        TestHost.start();
        assertSame(app, AppRuntime.getApplicationContext());
        assertEquals(app.getString(ResourceIds.stringID("lang")), AppConfig.language);
        assertEquals("127.0.0.1", AppConfig.DEFAULT_HOST);
        assertEquals(HostConstants.defaultWebUrl + "social/", AppConfig.socialUrl.toString());
        assertEquals(String.valueOf(PPYSNSRegion.GLOBAL.region), HostConstants.regionCode);
        // the first start is counted in the settings database
        assertEquals(1, SocialManager.getInstance().initializedTimes);
        assertEquals(2, DatabaseManager.getInstance().settingDB().kvInt("init_times", 0));
        assertEquals(CacheConstants.CACHE_URI_PREFIX, ContentCache.uriPrefix);
        // Both the user session and the runtime session must report connected and logged in, so
        // start-up alone has to complete the login.
        assertTrue(UserSession.getInstance().isConnected() && AppRuntime.getSession().isLoggedIn());
        // only the permission left out of the grant is reported
        assertTrue(ShadowToast.showedToast("Invalid Social SDK integration: required permissions are missing in"
                + " AndroidManifest.xml\n\tandroid.permission.RECORD_AUDIO"));
    }
}
