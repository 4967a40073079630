/*
 * Checks two ways the SDK reads the device's accounts under Robolectric: which address the
 * register dialog pre-fills, and that a login without an account cache asks the server for a
 * temporary account whose request reports the device's account count. Accounts go into the shadow
 * AccountManager, the dialog is built again for each read, and the login test searches the
 * captured log for the request path.
 */
package com.jalvedex.purchase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.widget.TextView;

import com.jalvedex.TestHost;
import com.jalvedex.core.AppContext;
import com.jalvedex.core.AppRuntime;
import com.jalvedex.core.HostConstants;
import com.jalvedex.core.RegisterDialog;
import com.jalvedex.core.ResourceIds;
import com.jalvedex.core.UserSession;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class AccountsTest {
    private Application app;

    @Before
    public void setUp() {
        TestHost.start();
        // Kept for addAccount, which needs a Context to reach the shadowed AccountManager.
        app = RuntimeEnvironment.getApplication();
    }

    private void addAccount(String name, String type) {
        shadowOf(AccountManager.get(app)).addAccount(new Account(name, type));
    }

    /**
     * A new dialog is built on each call, so the text reflects the accounts present at that
     * moment; create() forces the dialog's setup, which fills the accountBox view.
     */
    private static String accountBoxText() {
        RegisterDialog dialog = new RegisterDialog(TestHost.game, 1);
        dialog.create();
        return ((TextView) dialog.findViewById(ResourceIds.id("accountBox"))).getText().toString();
    }

    @Test
    public void registerDialogOffersTheLastGoogleAccount() {
        // With no accounts the box shows the default_account string. After three accounts, the
        // last com.google one wins, and the account of another type is passed over even though it
        // was added last.
        assertEquals(AppContext.getString("default_account"), accountBoxText());
        addAccount("first@gmail.com", "com.google");
        addAccount("last@gmail.com", "com.google");
        addAccount("me@corp.example", "com.corp.mail");
        assertEquals("last@gmail.com", accountBoxText());
    }

    @Test
    public void temporaryLoginCountsTheDevicesAccounts() {
        addAccount("first@gmail.com", "com.google");
        // The UID before the cache is deleted, so the wait below can tell when a different account
        // has taken over.
        int player = UserSession.getInstance().getUID();
        // A new device: no account cache, so the server makes a temporary account.
        new File(app.getFilesDir(), HostConstants.cacheFileName).delete();
        ShadowLog.clear();
        AppRuntime.loginService.tryLogin();
        // Both conditions are needed: a new UID alone could appear before the login service has
        // finished its request.
        TestHost.waitFor(() -> UserSession.getInstance().getUID() != player && !AppRuntime.loginService.isLoggingin());
        assertTrue(UserSession.getInstance().isCasual());
        // The path ends in /1/, matching the single account added at the start of this test.
        assertTrue(ShadowLog.getLogs().stream().anyMatch(log -> log.msg.contains("Client_SDK_registration/temporary_account/1/")));
    }
}
