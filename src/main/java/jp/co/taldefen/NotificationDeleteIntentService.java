/*
 * Runs when the user dismisses a push notification and asks FCMIntentService to drop that
 * notification's ID from its tracked queue and cancel it.
 */
package jp.co.taldefen;

import android.app.IntentService;
import android.content.Intent;

import app.util2.FileLogger;

public class NotificationDeleteIntentService extends IntentService {

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent.hasExtra("jp.co.taldefen.NOTIFICATION_CLEAR")) {
			final int idx = intent.getIntExtra("jp.co.taldefen.NOTIFICATION_CLEAR", -1);
			FileLogger.debug("Notification clear : " + idx, null);
			// A missing or unreadable extra yields -1, so negative IDs are ignored.
			if (idx >= 0) {
				FCMIntentService.cancelNotification(NotificationDeleteIntentService.this, idx);
			}
		}
	}

	public NotificationDeleteIntentService() {
		super("ReceiveRecognitionIntentService");
	}
}
