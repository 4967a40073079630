package com.jalvedex.core;

import android.os.Handler;
import android.os.Message;

/**
 * Its only job is to unwind the blocking wait in RegisterDialog.showDialog.
 */
final class StopLoopHandler extends Handler {

	// Throwing breaks out of the nested Looper.loop() in RegisterDialog.showDialog
	@Override
	public final void handleMessage(Message message) {
		throw new RuntimeException();
	}
}
