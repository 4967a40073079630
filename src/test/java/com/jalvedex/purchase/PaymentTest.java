/*
 * Drives payments through SocialManager and the billing object from BillingFactory, checking what
 * the PPYPaymentDelegate hears, which toasts appear and how many purchases the billing's history
 * keeps. switchBilling sets BillingService support and reruns checkSupport before a payment, and
 * tearDown turns support off again. The stored-purchase count is read by reflection on
 * PurchaseManager's private purchaseDb field, and each test compares it with the count it read at
 * its start, never with an absolute number. The billing-channel test reads the url extra of each
 * activity the SDK starts.
 */
package com.jalvedex.purchase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.jalvedex.TestHost;
import com.jalvedex.billing.BillingService;
import com.jalvedex.core.AppContext;
import com.jalvedex.core.BillingFactory;
import com.jalvedex.core.PurchaseHistory;
import com.jalvedex.core.PurchaseManager;
import com.jalvedex.core.PurchaseRecord;
import com.jalvedex.core.SocialManager;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PaymentTest {
    /** What the delegate heard: "finished" or "failed", with the payment. */
    private final ArrayList<Object[]> heard = new ArrayList<Object[]>();
    /**
     * One delegate serves every payment in a test, so the order of entries in heard is the order
     * of callbacks.
     */
    private final PPYPaymentDelegate delegate = new PPYPaymentDelegate() {
        @Override
        public void onPaymentFinished(PPYPayment payment) {
            heard.add(new Object[] { "finished", payment });
        }

        @Override
        public void onPaymentFailed(PPYPayment payment, int errorCode, JSONObject detail) {
            heard.add(new Object[] { "failed", payment });
        }
    };

    @Before
    public void setUp() {
        TestHost.start();
    }

    @After
    public void tearDown() {
        // Resets the static support flag so that a test that switched billing on does not leave it
        // on.
        BillingService.setSupported(false);
    }

    private static void switchBilling(boolean on) {
        BillingService.setSupported(on);
        // checkSupport makes the billing pick up the new flag, and idle runs the pending work
        // before the caller pays.
        BillingFactory.getBilling().checkSupport();
        TestHost.idle();
    }

    private static PurchaseHistory history() throws Exception {
        // getDeclaredField finds only a field declared on PurchaseManager itself; the object read
        // is whatever BillingFactory returns, so it must be a PurchaseManager or a subclass of it.
        Field db = PurchaseManager.class.getDeclaredField("purchaseDb");
        db.setAccessible(true);
        return (PurchaseHistory) db.get(BillingFactory.getBilling());
    }

    private static int storedPurchases() throws Exception {
        return history().getPurchaseList().length;
    }

    @Test
    public void unpaidBillingRefusesThePaymentAndNobodyHears() {
        // With billing unsupported, addPayment only shows the refusal toast; neither delegate
        // callback runs.
        switchBilling(false);
        SocialManager.getInstance().addPayment(TestHost.game, new PPYPayment("sword", 10, "A sword", delegate));
        TestHost.idle();
        assertTrue(ShadowToast.showedToast("You are not allowed to make payments!"));
        assertTrue(heard.isEmpty());
    }

    @Test
    public void purchaseIsVerifiedAndTheDelegateHearsTheTransaction() throws Exception {
        switchBilling(true);
        int stored = storedPurchases();
        PPYPayment payment = new PPYPayment("sword", 10, "A sword", delegate);
        SocialManager.getInstance().addPayment(TestHost.game, payment);
        TestHost.waitFor(() -> !heard.isEmpty());
        assertEquals("finished", heard.get(0)[0]);
        assertSame(payment, heard.get(0)[1]);
        // A verified payment is the same object given to addPayment, now carrying a transaction ID
        // starting with T and a 32-character receipt.
        assertTrue(payment.getTransactionID().startsWith("T"));
        assertEquals(32, payment.getReceipt().length());
        assertTrue(ShadowToast.showedToast(AppContext.getString("bill_purchase") + " sword"));
        // The count returns to its start value, so a verified purchase is not left in the history.
        assertEquals(stored, storedPurchases());
    }

    @Test
    public void forgedPurchaseFailsAndAnUnansweredOneStaysStored() throws Exception {
        int stored = storedPurchases();
        PPYPayment payment = new PPYPayment("shield", 5, "A shield", delegate);
        // Ties the product id "shield" to this payment, which is how the failed verification below
        // reaches this delegate.
        BillingFactory.getBilling().setPurchaseDetail("shield", payment);
        String data = "{\"nonce\":1,\"orders\":[{\"orderId\":\"o1\",\"productId\":\"shield\",\"purchaseState\":0}]}";
        BillingFactory.getBilling().verifyPurchases(data, "forged", new ArrayList<String>(Arrays.asList("shield")));
        // The purchase is stored as soon as verification is sent, before any answer, hence stored
        // + 1 right after the call.
        assertEquals(stored + 1, storedPurchases());
        TestHost.waitFor(() -> !heard.isEmpty());
        assertEquals("failed", heard.get(0)[0]);
        // A rejected purchase gets no transaction ID and no purchase toast, and its stored record
        // is removed again.
        assertNull(payment.getTransactionID());
        assertFalse(ShadowToast.showedToast(AppContext.getString("bill_purchase") + " shield"));
        assertEquals(stored, storedPurchases());

        // The server could not read it: the purchase stays stored for the next login.
        BillingFactory.getBilling().verifyPurchases("not json", "x", new ArrayList<String>());
        // Unreadable data brings an "invalid request" toast instead of a delegate call.
        TestHost.waitFor(() -> ShadowToast.showedToast("invalid request"));
        PurchaseRecord[] kept = history().getPurchaseList();
        assertEquals(stored + 1, kept.length);
        // heard still holds only the earlier failure, so the unreadable request reached no
        // delegate.
        assertEquals(1, heard.size());
        // Deletes the kept record by its secret so that later tests start from an unchanged count.
        history().deletePurchase(kept[kept.length - 1].getSecret());
    }

    @Test
    public void billingChannelFollowsAutoChargeAndConfig() {
        SocialManager.getInstance().showBillingChannel(TestHost.game, 50, true);
        // With autoCharge true the channel opens static_googlecheckout, with false
        // static_getpapayas, each carrying the papaya amount in the query.
        assertTrue(startedUrl().contains("static_googlecheckout?papayas=50"));
        SocialManager.getInstance().showBillingChannel(TestHost.game, 20, false);
        assertTrue(startedUrl().contains("static_getpapayas?papayas=20"));
    }

    private static String startedUrl() {
        // getNextStartedActivity pops the oldest unread started intent, so each call returns the
        // intent of the showBillingChannel just before it; with none pending it returns null and
        // getStringExtra throws.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        return intent.getStringExtra("url");
    }
}
