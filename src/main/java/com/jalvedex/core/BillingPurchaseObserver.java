package com.jalvedex.core;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.jalvedex.billing.BillingService;

import java.lang.reflect.Method;

public abstract class BillingPurchaseObserver
{

  /**
   * Entry 0 stays null until the static block below resolves android.content.IntentSender. The
   * remaining four types must match the Context.startIntentSender signature (IntentSender, Intent,
   * int, int, int).
   */
  @SuppressWarnings("unchecked")
  private static Class[] intentSenderArgTypes = { null, Intent.class,
          int.class, int.class, int.class };
  
  static
  {
    try
    {
      // If this class cannot be loaded, the exception is swallowed and entry 0 stays null.
      // startIntentSender is then looked up with that array as it is.
      intentSenderArgTypes = new Class[] { Class.forName("android.content.IntentSender"),
              Intent.class, int.class, int.class, int.class };
      
    }
    catch (Exception e)
    {
    }
  }

  private final Context mContext;
  private Method startIntentSenderMethod;
  /**
   * This array is reused by every call. startBuyPageActivity overwrites all five slots before each
   * invoke.
   */
  private Object[] startIntentSenderArgs = new Object[5];

  /**
   * Creates the observer. The context is used to start the buy page.
   * 
   * @param context
   *          context used to start the buy page
   */
  public BillingPurchaseObserver(Context context)
  {
    mContext = context;

    initCompatibilityLayer();
  }

  /**
   * Checks if the startIntentSender method is available, and if so, assigns
   * it accordingly.
   */
  private void initCompatibilityLayer()
  {
    try
    {
      // getMethod searches public methods of the context's runtime class, including inherited
      // ones. The parameter types must match intentSenderArgTypes exactly.
      startIntentSenderMethod = mContext.getClass().getMethod(
              "startIntentSender", intentSenderArgTypes);
    }
    catch (SecurityException e)
    {
      // A null method selects the PendingIntent.send path in startBuyPageActivity.
      startIntentSenderMethod = null;
    }
    catch (NoSuchMethodException e)
    {
      startIntentSenderMethod = null;
    }
  }

  /**
   * Called when the purchase state of an item changes.
   * 
   * @param purchaseState
   *          the item purchase state
   * @param productId
   *          the product id
   * @param orderId
   *          the order id of the transaction
   * @param purchaseTime
   *          the time the product was purchased
   */
  public abstract void onPurchaseStateChange(
      BillingConstants.PurchaseState purchaseState, String productId,
      String orderId, long purchaseTime);

  /**
   * Called with the response to a restore transactions request.
   */
  public abstract void onRestoreTransactionsResponse(
      BillingService.RestoreTransactions request, BillingConstants.ResponseCode responseCode);

  /**
   * Called with whether in-app billing is supported.
   * 
   * @param supported
   *          true if in-app billing is supported
   */
  public abstract void onBillingSupported(boolean supported);

  /**
   * Called with the response to a purchase request.
   */
  public abstract void onRequestPurchaseResponse(
      BillingService.RequestPurchase request, BillingConstants.ResponseCode responseCode);

  /**
   * Starts the buy page for the specified {@link PendingIntent}, through
   * <code>startIntentSender()</code> when the context has it and through
   * {@link PendingIntent#send} otherwise.
   */
  public void startBuyPageActivity(PendingIntent pendingIntent, Intent intent)
  {
    if (startIntentSenderMethod != null)
    {
      try
      {
        // The argument order follows intentSenderArgTypes. The three zeros are flagsMask,
        // flagsValues and extraFlags.
        startIntentSenderArgs[0] = pendingIntent.getIntentSender();
        startIntentSenderArgs[1] = intent;
        startIntentSenderArgs[2] = 0;
        startIntentSenderArgs[3] = 0;
        startIntentSenderArgs[4] = 0;
        // Failures inside the target arrive wrapped in InvocationTargetException. They are only
        // logged, with no fallback to send.
        startIntentSenderMethod.invoke(mContext, startIntentSenderArgs);
      }
      catch (Exception e)
      {
        Log.e("PurchaseObserver", "error starting activity", e);
      }
    }
    else
    {
      try
      {
        // Request code 0; the intent is passed as fill-in data.
        pendingIntent.send(mContext, 0, intent);
      }
      catch (PendingIntent.CanceledException e)
      {
        Log.e("PurchaseObserver", "error starting activity", e);
      }
    }
  }

  void postPurchaseStateChange(BillingConstants.PurchaseState purchaseState, String productId,
      int orderQuantity, long purchaseTime)
  {
  }
}
