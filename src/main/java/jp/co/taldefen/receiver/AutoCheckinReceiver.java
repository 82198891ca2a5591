/*
 * Reacts to the auto check-in broadcast. When the current Wi-Fi SSID is the spot's name, it starts
 * AutoCheckinService with the registration flag set. Other actions are ignored, and errors while
 * reading Wi-Fi are only logged.
 */
package jp.co.taldefen.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.util2.DeviceUtils;
import app.util2.FileLogger;

import jp.co.taldefen.service.AutoCheckinService;

public class AutoCheckinReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // The do/while(false) only gives break a target, so a non-matching action exits early.
        do {
            // チェックイン判定
            if (!intent.getAction().equals("jp.co.taldefen.AUTO_CHECKIN_CHECK")) {
                break;
            }
            FileLogger.info("auto check in");
            // wifi情報取得
            try {
                String wifiSsidStr = DeviceUtils.getWifiSsid(context);
                // Both the bare and the double-quoted SSID are accepted, since Android can report
                // the name wrapped in quotes.
                if ("-TALDEFEN_SPOT-".equals(wifiSsidStr) || "\"-TALDEFEN_SPOT-\"".equals(wifiSsidStr)) {
                    Intent serviceIntent = new Intent(context, AutoCheckinService.class);
                    serviceIntent.putExtra("jp.co.taldefen.CHECKIN_REGIST", true);
                    context.startService(serviceIntent);
                }
            } catch (Exception err) {
                FileLogger.logError(null, err);
            }
        } while (false);
    }
}
