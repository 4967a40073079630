/*
 * Drives the registration, account-login, social-login and recommendation dialogs end to end. The
 * blocking PapayaUtils.showRegister call runs on a Flow thread. The test waits for each dialog to
 * become Robolectric's latest shown dialog and plays the user by running clicks, typing and focus
 * changes on that thread. Validation messages are polled from the dialog's validationView together
 * with their text color. The integer showRegister returns tells how the dialog ended. Tests start
 * from becomeCasual, since a registered user gets no dialog, as the end of registration() checks.
 */
package com.jalvedex.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Looper;
import android.os.Message;
import android.os.MessageQueue;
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
import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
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
        // Deleting the cache file makes the next tryLogin behave as a first login on this device.
        // The wait requires both that the login has finished and that the session is casual.
        new File(RuntimeEnvironment.getApplication().getFilesDir(), HostConstants.cacheFileName).delete();
        AppRuntime.loginService.tryLogin();
        TestHost.waitFor(() -> !AppRuntime.loginService.isLoggingin() && UserSession.getInstance().isCasual());
    }

    private static Flow showRegister(int scene) {
        // The scene picks the greeting, e.g. 5 gives common_suffix3 and 12 gives common_suffix10,
        // as registration() checks.
        Flow flow = new Flow(() -> PapayaUtils.showRegister(TestHost.game, scene, true));
        // Returns only once the dialog is up, so callers can act on it at once.
        shown(RegisterDialog.class);
        return flow;
    }

    /** Waits for a shown dialog of the type to be the latest one and gives it. */
    private static <T extends Dialog> T shown(Class<T> type) {
        // Both conditions are needed because a dismissed dialog can remain the latest one.
        TestHost.waitFor(() -> type.isInstance(ShadowDialog.getLatestDialog()) && ShadowDialog.getLatestDialog().isShowing());
        return type.cast(ShadowDialog.getLatestDialog());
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
        TextView link = view(dialog, id);
        // The link is a ClickableSpan inside the text, not a view listener, so its first span is
        // clicked directly on the flow thread.
        user.ui(() -> ((Spanned) link.getText()).getSpans(0, link.length(), ClickableSpan.class)[0].onClick(link));
    }

    private static void type(Flow user, Dialog dialog, String id, String text) {
        // Typing happens on the flow thread, where the dialog's loop runs.
        user.ui(() -> ((TextView) view(dialog, id)).setText(text));
    }

    /** Moves the focus out of the box. */
    private static void leave(Flow user, Dialog dialog, String id) {
        View box = view(dialog, id);
        // Calls the focus listener with false directly; this is where the dialog checks whether
        // the typed name is free.
        user.ui(() -> box.getOnFocusChangeListener().onFocusChange(box, false));
    }

    private static void message(Dialog dialog, String message, int color) {
        // The message arrives asynchronously, so the text is awaited before its color is compared.
        TestHost.waitFor(() -> text(dialog, "validationView").equals(message));
        assertEquals(color, ((TextView) view(dialog, "validationView")).getCurrentTextColor());
    }

    @Test
    public void registration() {
        becomeCasual();
        Flow user = showRegister(5);
        RegisterDialog register = shown(RegisterDialog.class);
        assertEquals(AppRuntime.getString("common_suffix3"), text(register, "helloView"));
        assertEquals(View.VISIBLE, view(register, "skipButton").getVisibility());
        clickLink(user, register, "skipButton");
        // Skipping ends the call with 1.
        assertEquals(1, user.end());

        user = showRegister(12);
        RegisterDialog backed = shown(RegisterDialog.class);
        assertEquals(AppRuntime.getString("common_suffix10"), text(backed, "helloView"));
        // Backing out ends the call with 5.
        user.ui(backed::onBackPressed);
        assertEquals(5, user.end());

        user = showRegister(1);
        register = shown(RegisterDialog.class);
        clickLink(user, register, "termsView");
        // The terms link opens TermsDialog; it is dismissed before the form is used.
        user.ui(shown(TermsDialog.class)::dismiss);

        type(user, register, "accountBox", "");
        type(user, register, "passwordBox", "");
        click(user, register, "confirmButton");
        // An empty name is rejected before the password is looked at.
        message(register, AppRuntime.getString("userNameEmpty"), Color.RED);
        type(user, register, "accountBox", "newplayer");
        click(user, register, "confirmButton");
        // With a name but an empty password, the passwordMatch message appears.
        message(register, AppRuntime.getString("passwordMatch"), Color.RED);

        type(user, register, "accountBox", "player1");
        leave(user, register, "accountBox");
        // A taken name is reported with a message from the server when focus leaves the box.
        message(register, "The name player1 is taken", Color.RED);
        type(user, register, "accountBox", "newplayer");
        leave(user, register, "accountBox");
        // A free name is reported in its own color, not red.
        message(register, AppRuntime.getString("nameAvailable"), -10381824);

        type(user, register, "passwordBox", "pw1");
        click(user, register, "confirmButton");
        // A three-character password is refused with the server's message; five characters pass.
        message(register, "The password needs at least 4 characters", Color.RED);
        type(user, register, "passwordBox", "pass1");
        click(user, register, "confirmButton");
        // A successful registration ends the call with 2, closes the dialog, and the session
        // becomes the registered nickname.
        assertEquals(2, user.end());
        assertFalse(RegisterDialog.isDialogShowing);
        TestHost.waitFor(() -> "newplayer".equals(UserSession.getInstance().getNickname()) && !UserSession.getInstance().isCasual());

        // A registered user sees no dialog.
        Dialog latest = ShadowDialog.getLatestDialog();
        // For a registered user, showRegister returns 0 and the latest dialog is unchanged.
        assertEquals(0, PapayaUtils.showRegister(TestHost.game, 5, true));
        assertEquals(latest, ShadowDialog.getLatestDialog());
    }

    @Test
    public void accountLogin() {
        becomeCasual();
        Flow user = showRegister(2);
        // The away button leads to the account chooser, and the account button there to the login
        // dialog.
        click(user, shown(RegisterDialog.class), "awayButton");
        AccountChooserDialog chooser = shown(AccountChooserDialog.class);
        click(user, chooser, "accountButton");
        LoginDialog login = shown(LoginDialog.class);

        click(user, login, "forgetButton");
        // The forgot-password button opens the static_forgotpwd page.
        assertTrue(SocialPagesTest.page().contains("/social/static_forgotpwd?"));

        type(user, login, "unBox", "player1");
        type(user, login, "pwBox", "wrong");
        click(user, login, "loginButton");
        // A wrong password keeps the dialog open with a red message.
        message(login, "Wrong account name or password", Color.RED);
        type(user, login, "pwBox", "secret1");
        click(user, login, "loginButton");
        // A correct login ends the call with 4; afterwards both dialogs close and the session is
        // connected as player1.
        assertEquals(4, user.end());
        TestHost.waitFor(() -> !chooser.isShowing() && !login.isShowing() && UserSession.getInstance().isConnected()
                && "player1".equals(UserSession.getInstance().getNickname()));
    }

    @Test
    public void facebookLogin() {
        // Sign in, log out, sign in again through new dialogs: each sign-in ends its own dialogs.
        for (int round = 0; round < 2; round++) {
            becomeCasual();
            Flow user = showRegister(3);
            click(user, shown(RegisterDialog.class), "awayButton");
            AccountChooserDialog chooser = shown(AccountChooserDialog.class);
            click(user, chooser, "facebookButton");
            // Social sign-in from the chooser ends the call with 3.
            assertEquals(3, user.end());
            TestHost.waitFor(() -> !chooser.isShowing());
            assertTrue(FacebookWrapper.isSessionValid());
            // The token checked here begins with the app id followed by "|".
            assertTrue(FacebookWrapper.getAccessToken().startsWith(FacebookWrapper.getAppId() + "|"));
            TestHost.waitFor(() -> UserSession.getInstance().getNickname().startsWith("Facebook") && !UserSession.getInstance().isCasual());

            FacebookWrapper.logout();
            assertFalse(FacebookWrapper.isSessionValid());
            // Logout clears every stored value in the facebook-session preferences.
            assertTrue(RuntimeEnvironment.getApplication().getSharedPreferences("facebook-session", Context.MODE_PRIVATE).getAll().isEmpty());
        }
    }

    @Test
    public void aRefusedFacebookLoginHidesTheProgress() {
        becomeCasual();
        // a stored token the server refuses
        RuntimeEnvironment.getApplication().getSharedPreferences("facebook-session", Context.MODE_PRIVATE).edit().putString("access_token", "").commit();
        // Re-initializes the wrapper after the preference has been written.
        FacebookWrapper.initialize(RuntimeEnvironment.getApplication());
        Flow user = showRegister(3);
        RegisterDialog register = shown(RegisterDialog.class);
        click(user, register, "awayButton");
        AccountChooserDialog chooser = shown(AccountChooserDialog.class);
        click(user, chooser, "facebookButton");
        // The progress dialog shows while the token is tried and must be hidden once it is
        // refused. The chooser stays open and the user stays casual.
        Dialog progress = shown(ProgressDialog.class);
        TestHost.waitFor(() -> !progress.isShowing());
        assertTrue(chooser.isShowing() && UserSession.getInstance().isCasual());
        // Backing out ends the flow, and the logout clears the stored token for later tests.
        user.ui(register::onBackPressed);
        user.end();
        FacebookWrapper.logout();
    }

    @Test
    public void welcomeAndRecommend() throws Exception {
        SocialManager.getInstance().showWelcome(TestHost.game);
        // showWelcome starts SocialRegistrationActivity.
        SocialPagesTest.started(SocialRegistrationActivity.class);

        SocialManager.getInstance().recommendMyApp(TestHost.game, "42");
        // For the logged-in user, recommendMyApp shows RecommendDialog, and its positive button
        // opens the recommend page with the app id.
        RecommendDialog recommend = shown(RecommendDialog.class);
        recommend.getButton(Dialog.BUTTON_POSITIVE).performClick();
        assertTrue(SocialPagesTest.page().contains("/social/static_recommend?appid=42&"));

        becomeCasual();
        // For a casual user, recommendMyApp shows the blocking register dialog instead, so it runs
        // on a Flow; the lambda returns 0 only to fit Callable<Integer>.
        Flow user = new Flow(() -> {
            SocialManager.getInstance().recommendMyApp(TestHost.game, "42");
            return 0;
        });
        RegisterDialog register = shown(RegisterDialog.class);
        assertEquals(AppRuntime.getString("common_suffix8"), text(register, "helloView"));
        user.ui(register::onBackPressed);
        user.end();
        TestHost.idle();
        // After backing out, no further dialog follows the register dialog.
        assertTrue(ShadowDialog.getLatestDialog() == register);

        // A game whose config says no skip gets no Skip link on the welcome.
        Object config = SocialManager.getInstance().getSocialConfig();
        // Sets the private skipRegistration flag of the game's config to false through reflection.
        Field skip = config.getClass().getDeclaredField("skipRegistration");
        skip.setAccessible(true);
        skip.setBoolean(config, false);
        TestHost.idle();
        // onCreate posts the welcome flow to the main queue, where it would block the main looper.
        Activity activity = Robolectric.buildActivity(SocialRegistrationActivity.class).create().get();
        // The flow that onCreate posted runs on a Flow thread instead (found in the main queue).
        Field head = MessageQueue.class.getDeclaredField("mMessages");
        Field next = Message.class.getDeclaredField("next");
        head.setAccessible(true);
        next.setAccessible(true);
        Message posted;
        // Walks the main queue's pending messages through the private mMessages and next fields,
        // under the queue's lock, until it finds a callback whose class is nested in
        // SocialRegistrationActivity.
        synchronized (Looper.getMainLooper().getQueue()) {
            posted = (Message) head.get(Looper.getMainLooper().getQueue());
            while (posted.getCallback() == null || posted.getCallback().getClass().getEnclosingClass() != SocialRegistrationActivity.class) {
                posted = (Message) next.get(posted);
            }
        }
        Runnable flow = posted.getCallback();
        // Removes the callback from the main queue so that it runs only on the Flow thread.
        posted.getTarget().removeCallbacks(flow);
        Flow welcome = new Flow(() -> {
            flow.run();
            return 0;
        });
        RegisterDialog noSkip = shown(RegisterDialog.class);
        assertEquals(View.GONE, view(noSkip, "skipButton").getVisibility());
        welcome.ui(noSkip::onBackPressed);
        welcome.end();
        // Backing out of the no-skip dialog finishes the activity.
        assertTrue(activity.isFinishing());
    }
}
