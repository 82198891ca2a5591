/*
 * Shows TransparentActivity's dialogs over the lock screen and lets the app close a pending
 * local-push dialog by broadcast. The receiver lives from onCreate to onDestroy and is registered
 * as not exported, so only broadcasts from this app reach it.
 */
package jp.co.taldefen.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

import androidx.core.content.ContextCompat;

import jp.co.taldefen.common.DialogType;

/**
 * Inherits the whole dialog flow; only the window flags and the dismiss receiver are added.
 */
public class TransparentPushActivity extends TransparentActivity {

    /**
     * ローカルプッシュDismiss受信用Receiver
     */
    private final BroadcastReceiver dismissReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();
            if ("jp.co.taldefen.DISMISS_LOCAL_PUSH".equals(intentAction)) {
                // Only a PUSH_DIALOG is closed this way; other dialog types ignore the broadcast.
                if (dialogType == DialogType.PUSH_DIALOG) {
                    finish();
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // ローカルプッシュDismiss受信用
        ContextCompat.registerReceiver(this, dismissReceiver, new IntentFilter("jp.co.taldefen.DISMISS_LOCAL_PUSH"), ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    @Override
    protected void onDestroy() {
        // ローカルプッシュDismiss受信用解除
        unregisterReceiver(dismissReceiver);
        super.onDestroy();
    }

    /**
     * TransparentActivity.onCreate calls setContentView, so the flags are added to the window
     * before the layout is set; the dialog then shows over the keyguard and turns the screen on.
     */
    @Override
    public void setContentView(int layoutResID) {
        Window window = getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        super.setContentView(layoutResID);
    }
}
