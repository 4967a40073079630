/*
 * Picks one helper when the class loads: a ZongWrapper object when that class is present,
 * otherwise a plain instance of this class, whose payment methods do nothing.
 */
package com.jalvedex.core;

import android.app.Activity;

import com.jalvedex.web.WebViewController;

public final class PaymentHelper {
  private static PaymentHelper instance = getInstance();

  /**
   * Private, and called only by the static initializer.
   */
  private static PaymentHelper getInstance() {
    if (instance == null) {
      if (ReflectUtil.existClass("com.jalvedex.payment.ZongWrapper"))
        instance = (PaymentHelper)ReflectUtil.newInstance("com.jalvedex.payment.ZongWrapper");
      else {
        instance = new PaymentHelper();
      }
    }

    return instance;
  }

  public static void preStartZong(Activity activity, final WebViewController controller, final String callback) {
  }

  protected final void startZong(final Activity activity, final WebViewController controller, String callback)
  {
  }
}
