package com.jalvedex.web;

import android.app.PendingIntent;
import android.content.DialogInterface;
import android.content.Intent;
import android.telephony.SmsManager;

import com.jalvedex.core.AppContext;
import com.jalvedex.core.Logger;

/**
 * Dialog click handler that texts message to phoneNumber. Any failure is logged and not rethrown,
 * so the dialog flow continues.
 */
final class WebScriptBase$94
  implements DialogInterface.OnClickListener
{
	private String message;
	private String phoneNumber;
	
	WebScriptBase$94(String aMessage, String aPhoneNumber) {
		message = aMessage;
		phoneNumber = aPhoneNumber;
	}
	
	@Override
	public final void onClick(DialogInterface paramDialogInterface, int paramInt)
  {
    try
    {
      SmsManager localSmsManager = SmsManager.getDefault();
      Intent localIntent = new Intent("papayamobile.ct.sms.send");
      // All parts share this one broadcast on "papayamobile.ct.sms.send", so the sent results of
      // separate parts cannot be told apart.
      PendingIntent localPendingIntent = PendingIntent.getBroadcast(AppContext.getApplicationContext(), 0, localIntent, 0);
      // messages longer than one SMS are sent in parts
      if (message.length() > 70)
      {
        for (String str2 : localSmsManager.divideMessage(message))
        {
          localSmsManager.sendTextMessage(phoneNumber, null, str2, localPendingIntent, null);
        }
      }
      else
      {
        localSmsManager.sendTextMessage(phoneNumber, null, message, localPendingIntent, null);
      }
    }
    catch (Exception localException)
    {
      Logger.e(localException, "sms send failed %s", new Object[] { localException.getMessage() });
    }
  }
}
