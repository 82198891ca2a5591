/*
 * Closes its activity on the app-finish action, or on the other-than-top action when the activity
 * is not a TopActivity. It removes its own registration first.
 */
package jp.co.taldefen.base;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import jp.co.taldefen.activity.TopActivity;

class FinishReceiver extends BroadcastReceiver {

    final BaseScreenActivity activity;

    @Override
    public void onReceive(Context ctx, Intent intent) {
        final String action = intent.getAction();
        boolean isFinish = "jp.co.taldefen.APP_FINISH".equals(action);

        if (!isFinish && "jp.co.taldefen.OTHER_THAN_TOP_FINISH".equals(action) && !(this.activity instanceof TopActivity)) {
            isFinish = true;
        }

        if (isFinish) {
            // activity.receiver holds this same instance, set in onCreate, so this removes its
            // registration before finish runs.
            LocalBroadcastManager.getInstance(this.activity.getApplicationContext()).unregisterReceiver(this.activity.receiver);
            this.activity.finish();
        }

    }


    FinishReceiver(BaseScreenActivity _act) {
        activity = _act;
    }
}
