package com.jalvedex.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

import com.jalvedex.TestHost;
import com.jalvedex.core.AccountChooserDialog;
import com.jalvedex.core.AppRuntime;
import com.jalvedex.core.FacebookWrapper;
import com.jalvedex.core.HostConstants;
import com.jalvedex.core.LoginDialog;
import com.jalvedex.core.PapayaUtils;
import com.jalvedex.core.RecommendDialog;
import com.jalvedex.core.RegisterDialog;
import com.jalvedex.core.ResourceIds;
import com.jalvedex.core.SocialManager;
import com.jalvedex.core.TermsDialog;
import com.jalvedex.core.UserSession;
import com.jalvedex.social.SocialRegistrationActivity;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class RegistrationTest {

    @Before
    public void setUp() {
        TestHost.start();
    }

    /** This device logs in afresh: the server gives it a new casual account. */
    private static void becomeCasual() {
        new File(RuntimeEnvironment.getApplication().getFilesDir(), HostConstants.cacheFileName).delete();
        AppRuntime.loginService.tryLogin();
        TestHost.waitFor(() -> !AppRuntime.loginService.isLoggingin() && UserSession.getInstance().isCasual());
    }

    private static int showRegister(int scene, java.util.function.Consumer<Flow> user) throws Exception {
        return Flow.run(() -> PapayaUtils.showRegister(TestHost.game, scene, true), user);
    }

    private static <T extends View> T view(Dialog dialog, String id) {
        return dialog.findViewById(ResourceIds.id(id));
    }

    private static String text(Dialog dialog, String id) {
        return ((TextView) view(dialog, id)).getText().toString();
    }

    private static void click(Flow user, Dialog dialog, String id) {
        user.ui(() -> view(dialog, id).performClick());
    }

    private static void clickLink(Flow user, Dialog dialog, String id) {
        user.ui(() -> {
            TextView link = view(dialog, id);
            ((Spanned) link.getText()).getSpans(0, link.length(), ClickableSpan.class)[0].onClick(link);
        });
    }

    private static void type(Flow user, Dialog dialog, String id, String text) {
        user.ui(() -> ((TextView) view(dialog, id)).setText(text));
    }

    /** Moves the focus out of the account box. */
    private static void leave(Flow user, Dialog dialog, String id) {
        user.ui(() -> view(dialog, id).getOnFocusChangeListener().onFocusChange(view(dialog, id), false));
    }

    private static void message(Flow user, Dialog dialog, String message, int color) {
        user.until(() -> text(dialog, "validationView").equals(message));
        assertEquals(color, (int) user.get(() -> ((TextView) view(dialog, "validationView")).getCurrentTextColor()));
    }

    @Test
    public void registration() throws Exception {
        becomeCasual();
        assertEquals(1, showRegister(5, user -> {
            RegisterDialog register = user.shown(RegisterDialog.class);
            assertEquals(AppRuntime.getString("common_suffix3"), user.get(() -> text(register, "helloView")));
            assertEquals(View.VISIBLE, (int) user.get(() -> view(register, "skipButton").getVisibility()));
            clickLink(user, register, "skipButton");
        }));
        assertEquals(5, showRegister(12, user -> {
            RegisterDialog register = user.shown(RegisterDialog.class);
            assertEquals(AppRuntime.getString("common_suffix10"), user.get(() -> text(register, "helloView")));
            user.ui(register::onBackPressed);
        }));
        assertEquals(2, showRegister(1, user -> {
            RegisterDialog register = user.shown(RegisterDialog.class);
            clickLink(user, register, "termsView");
            user.ui(user.shown(TermsDialog.class)::dismiss);

            type(user, register, "accountBox", "");
            type(user, register, "passwordBox", "");
            click(user, register, "confirmButton");
            message(user, register, AppRuntime.getString("userNameEmpty"), Color.RED);
            type(user, register, "accountBox", "newplayer");
            click(user, register, "confirmButton");
            message(user, register, AppRuntime.getString("passwordMatch"), Color.RED);

            type(user, register, "accountBox", "player1");
            leave(user, register, "accountBox");
            message(user, register, "The name player1 is taken", Color.RED);
            type(user, register, "accountBox", "newplayer");
            leave(user, register, "accountBox");
            message(user, register, AppRuntime.getString("nameAvailable"), -10381824);

            type(user, register, "passwordBox", "pw1");
            click(user, register, "confirmButton");
            message(user, register, "The password needs at least 4 characters", Color.RED);
            type(user, register, "passwordBox", "pass1");
            click(user, register, "confirmButton");
        }));
        assertFalse(RegisterDialog.isDialogShowing);
        assertEquals("newplayer", UserSession.getInstance().getNickname());
        assertFalse(UserSession.getInstance().isCasual());

        // A registered user sees no dialog.
        Dialog latest = ShadowDialog.getLatestDialog();
        assertEquals(0, PapayaUtils.showRegister(TestHost.game, 5, true));
        assertEquals(latest, ShadowDialog.getLatestDialog());
    }

    @Test
    public void accountLogin() throws Exception {
        becomeCasual();
        Dialog[] dialogs = new Dialog[2];
        assertEquals(4, showRegister(2, user -> {
            click(user, user.shown(RegisterDialog.class), "awayButton");
            AccountChooserDialog chooser = user.shown(AccountChooserDialog.class);
            click(user, chooser, "papayaButton");
            LoginDialog login = user.shown(LoginDialog.class);
            dialogs[0] = chooser;
            dialogs[1] = login;

            click(user, login, "forgetButton");
            assertTrue(user.get(SocialPagesTest::page).contains("/social/static_forgotpwd?"));

            type(user, login, "unBox", "player1");
            type(user, login, "pwBox", "wrong");
            click(user, login, "loginButton");
            message(user, login, "Wrong account name or password", Color.RED);
            type(user, login, "pwBox", "secret1");
            click(user, login, "loginButton");
        }));
        TestHost.waitFor(() -> !dialogs[0].isShowing() && !dialogs[1].isShowing() && UserSession.getInstance().isConnected()
                && "player1".equals(UserSession.getInstance().getNickname()));
    }

    @Test
    public void facebookLogin() throws Exception {
        becomeCasual();
        assertEquals(3, showRegister(3, user -> {
            click(user, user.shown(RegisterDialog.class), "awayButton");
            click(user, user.shown(AccountChooserDialog.class), "facebookButton");
        }));
        assertTrue(FacebookWrapper.isSessionValid());
        assertTrue(FacebookWrapper.getAccessToken().startsWith(FacebookWrapper.getAppId() + "|"));
        TestHost.waitFor(() -> UserSession.getInstance().getNickname().startsWith("Facebook") && !UserSession.getInstance().isCasual());

        FacebookWrapper.logout();
        assertFalse(FacebookWrapper.isSessionValid());
        assertTrue(RuntimeEnvironment.getApplication().getSharedPreferences("facebook-session", Context.MODE_PRIVATE).getAll().isEmpty());
    }

    @Test
    public void welcomeAndRecommend() throws Exception {
        SocialManager.getInstance().showWelcome(TestHost.game);
        SocialPagesTest.started(SocialRegistrationActivity.class);

        SocialManager.getInstance().recommendMyApp(TestHost.game, "42");
        Dialog recommend = ShadowDialog.getLatestDialog();
        assertTrue(recommend instanceof RecommendDialog && recommend.isShowing());
        ((RecommendDialog) recommend).getButton(Dialog.BUTTON_POSITIVE).performClick();
        assertTrue(SocialPagesTest.page().contains("/social/static_recommend?appid=42&"));

        becomeCasual();
        Flow.run(() -> {
            SocialManager.getInstance().recommendMyApp(TestHost.game, "42");
            return 0;
        }, user -> {
            RegisterDialog register = user.shown(RegisterDialog.class);
            assertEquals(AppRuntime.getString("common_suffix8"), user.get(() -> text(register, "helloView")));
            user.ui(register::onBackPressed);
        });
        TestHost.idle();
        assertTrue(ShadowDialog.getLatestDialog() instanceof RegisterDialog);
    }
}
