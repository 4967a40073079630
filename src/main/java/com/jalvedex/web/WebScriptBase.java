/*
 * Exposes methods to page JavaScript under the name in NAME. Queries are wrapped as Callables and
 * run through query, which calls them directly on the main thread and otherwise posts a FutureTask
 * and blocks the calling thread for up to 10 seconds; any error or timeout gives null, which each
 * method turns into a default. Actions are wrapped as Runnables and handed to
 * PapayaUtils.runInHandlerThread without waiting, so the page gets no result or error back.
 * sendSMS only opens a confirm dialog; the send happens in SendSmsListener.
 */
package com.jalvedex.web;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.DialogInterface;
import android.content.Intent;
import android.telephony.SmsManager;
import android.webkit.JavascriptInterface;

import com.jalvedex.core.AppContext;
import com.jalvedex.core.Logger;
import com.jalvedex.core.PapayaUtils;
import com.jalvedex.core.ReflectUtil;
import com.jalvedex.core.Statistics;
import com.jalvedex.core.UserSession;
import com.jalvedex.service.AppManager;
import com.jalvedex.social.PPYSocialChallengeService;
import com.jalvedex.social.PPYUser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;

/**
 * The JavaScript bridge of a server page (window.SocialSDK). Pages call it on the WebView's bridge
 * thread; the work runs on the main thread, and queries wait there for their answer.
 */
public class WebScriptBase {
	/**
	 * Package-private so WebViewController registers the bridge under this same name.
	 */
	static final String NAME = "SocialSDK";
	/**
	 * Used only as the owner of the SMS confirm dialog.
	 */
	private final Activity activity;

	public WebScriptBase(Activity activity) {
		this.activity = activity;
	}

	/**
	 * Runs the query on the main thread and returns its answer, or null when it fails.
	 */
	private static Object query(Callable<?> callable) {
		try {
			// Calling call() directly avoids posting to the main thread and then blocking that
			// same thread on get, which could never complete.
			if (PapayaUtils.isMainThread())
				return callable.call();
			FutureTask<Object> task = new FutureTask<Object>((Callable<Object>) callable);
			PapayaUtils.post(task);
			// A task still running after 10 seconds makes get throw TimeoutException, caught
			// below, so the page sees the default; the task is not cancelled and may still finish
			// later.
			return task.get(10, TimeUnit.SECONDS);
		} catch (Exception e) {
			Logger.e(e, "Failed in script query");
			return null;
		}
	}

	/** 1 when userId is a friend, else 0. */
	@JavascriptInterface
	public int isFriend(int userId) {
		Object result = query(new IsFriendQuery(userId));
		// A failed or timed-out query reads as 0, just like a user who is not a friend.
		return result == null ? 0 : (Integer) result;
	}

	/** [id, nickname, id, nickname, ...] ordered by nickname; "[]" with none. */
	@JavascriptInterface
	public String listFriends() {
		Object result = query(new FriendListQuery());
		// Failure also yields "[]", the same as an empty friend list.
		return result == null ? "[]" : (String) result;
	}

	@JavascriptInterface
	public void trackPageView(String pageName) {
		// Fire-and-forget: the page call returns before Statistics runs.
		PapayaUtils.runInHandlerThread(new TrackPageViewTask(pageName));
	}

	@JavascriptInterface
	public void trackEvent(String category, String action, String label, int value) {
		PapayaUtils.runInHandlerThread(new TrackEventTask(category, action, label, value));
	}

	@JavascriptInterface
	public void addIMAccount(int imType, String account, String accountId) {
		PapayaUtils.runInHandlerThread(new AddIMAccountTask(imType, account, accountId));
	}

	@JavascriptInterface
	public void launchApplication(String appId) {
		PapayaUtils.runInHandlerThread(new LaunchApplicationTask(appId));
	}

	@JavascriptInterface
	public void tryLogin() {
		PapayaUtils.runInHandlerThread(new TryLoginTask());
	}

	/** The page accepted challenge record recordId; the game's challenge delegate hears of it. */
	@JavascriptInterface
	public void acceptChallenge(final int recordId) {
		PapayaUtils.runInHandlerThread(new Runnable() {
			@Override
			public void run() {
				// The returned query is dropped; the outcome reaches the game only through
				// PPYSocialChallengeService's delegate.
				PPYSocialChallengeService.acceptChallenge(recordId);
			}
		});
	}

	/**
	 * Asks the user first; the text goes to phoneNumber only when the user confirms.
	 */
	@JavascriptInterface
	public void sendSMS(final String phoneNumber, final String message) {
		PapayaUtils.runInHandlerThread(new Runnable() {
			@Override
			public void run() {
				// The dialog shows the number and the full text so the user sees what will be sent
				// before confirming; the cancel button sends nothing.
				new AlertDialog.Builder(activity)
						.setTitle(AppContext.getString("send_sms"))
						.setMessage(phoneNumber + "\n" + message)
						.setPositiveButton(AppContext.getString("ok"), new SendSmsListener(message, phoneNumber))
						.setNegativeButton(AppContext.getString("cancel"), null)
						.show();
			}
		});
	}

	/**
	 * Returns 1 when userId is a friend of the current session, otherwise 0.
	 */
	private static final class IsFriendQuery implements Callable {
		private int userId;

		IsFriendQuery(int userId) {
			this.userId = userId;
		}

		@Override
		public final Object call() throws Exception {
			// Boxed to Integer, which isFriend unboxes after its null check.
			return UserSession.getInstance().isFriend(userId) ? 1 : 0;
		}
	}

	private static final class FriendListQuery implements Callable {

		FriendListQuery() {
		}

		@Override
		public final Object call() throws Exception {
			// Builds one flat array that alternates id and nickname, e.g. [5,"ann",9,"bob"], in the
			// order set by NicknameOrder. No friends gives "[]".
			JSONArray idsAndNicknames = new JSONArray();
			// Collections.sort reorders this list itself, not a copy; every element must be a
			// PPYUser or the casts fail with ClassCastException.
			ArrayList friends = UserSession.getInstance().listFriends();
			Collections.sort(friends, new NicknameOrder());
			for (int i = 0; i < friends.size(); i++) {
				PPYUser friend = (PPYUser) friends.get(i);
				idsAndNicknames.put(friend.getUserID());
				idsAndNicknames.put(friend.getNickname());
			}
			return idsAndNicknames.length() == 0 ? "[]" : idsAndNicknames.toString();
		}

		/**
		 * Orders friends by nickname, ignoring case; a missing nickname sorts first.
		 */
		private static final class NicknameOrder implements Comparator<PPYUser> {

			NicknameOrder() {
			}

			@Override
			public final int compare(PPYUser a, PPYUser b) {
				// Case is ignored, so "Bob" and "amy" order as "amy", "Bob".
				return ReflectUtil.nullAsEmpty(a.getNickname()).compareToIgnoreCase(ReflectUtil.nullAsEmpty(b.getNickname()));
			}
		}
	}

	/**
	 * When run, records pageName as a page view through Statistics.
	 */
	private static final class TrackPageViewTask implements Runnable {
		private String pageName;

		TrackPageViewTask(String pageName) {
			this.pageName = pageName;
		}

		@Override
		public final void run() {
			Statistics.trackPageView(pageName);
		}
	}

	/**
	 * Holds an event's four fields so that Statistics.trackEvent can be called later, when this runs.
	 */
	private static final class TrackEventTask implements Runnable {
		private String category;
		private String action;
		private String label;
		private int value;

		TrackEventTask(String category, String action, String label, int value) {
			this.category = category;
			this.action = action;
			this.label = label;
			this.value = value;
		}

		@Override
		public final void run() {
			Statistics.trackEvent(category, action, label, value);
		}
	}

	/**
	 * When run, adds the IM account of type imType to the current app session.
	 */
	private static final class AddIMAccountTask implements Runnable {
		private int imType;
		private String account;
		private String accountId;

		AddIMAccountTask(int imType, String account, String accountId) {
			this.imType = imType;
			this.account = account;
			this.accountId = accountId;
		}

		@Override
		public final void run() {
			// The session is looked up when the task runs, so the account goes to whatever session
			// is current then, not when the page called.
			AppContext.getSession().addIMAccount(imType, account, accountId);
		}
	}

	/**
	 * When run, launches the application identified by appId through AppManager.
	 */
	private static final class LaunchApplicationTask implements Runnable {
		private String appId;

		LaunchApplicationTask(String appId) {
			this.appId = appId;
		}

		@Override
		public final void run() {
			AppManager.launchApplication(appId);
		}
	}

	/**
	 * When run, starts a login attempt through the shared login service.
	 */
	private static final class TryLoginTask implements Runnable {
		@Override
		public final void run() {
			AppContext.loginService.tryLogin();
		}
	}

	/**
	 * Dialog click handler that texts message to phoneNumber. Any failure is logged and not rethrown,
	 * so the dialog flow continues.
	 */
	private static final class SendSmsListener implements DialogInterface.OnClickListener {
		private String message;
		private String phoneNumber;

		SendSmsListener(String message, String phoneNumber) {
			this.message = message;
			this.phoneNumber = phoneNumber;
		}

		@Override
		public final void onClick(DialogInterface dialog, int which) {
			try {
				// Any exception from sending, including a SecurityException when the SMS
				// permission is missing, ends in the catch below.
				SmsManager smsManager = SmsManager.getDefault();
				// All parts share this one broadcast on "papayamobile.ct.sms.send", so the sent results of
				// separate parts cannot be told apart.
				PendingIntent sentIntent = PendingIntent.getBroadcast(AppContext.getApplicationContext(), 0,
						new Intent("papayamobile.ct.sms.send"), 0);
				// messages longer than one SMS are sent in parts
				if (message.length() > 70) {
					// divideMessage chooses where the parts break, and each part goes out through
					// its own sendTextMessage call; text of 70 characters or fewer is sent whole.
					for (String part : smsManager.divideMessage(message)) {
						smsManager.sendTextMessage(phoneNumber, null, part, sentIntent, null);
					}
				} else {
					smsManager.sendTextMessage(phoneNumber, null, message, sentIntent, null);
				}
			} catch (Exception e) {
				// Errors are only logged; the user gets no notice that the send failed.
				Logger.e(e, "sms send failed %s", new Object[] { e.getMessage() });
			}
		}
	}
}
