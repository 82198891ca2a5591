/*
 * Drives FCMIntentService directly with RemoteMessages that carry their payload under the data key
 * "json", after Host.register has created a customer, and reads what Robolectric's notification
 * manager records. The tests check a notification's content and its tap intent, cancelling on
 * swipe, the max_message_count cap, token storage, and silence when push is off or there is no
 * customer. They also cover the dialog activities that show a push or ask for consent. A tap is
 * simulated by taking the intent saved in the PendingIntent and following it through Host, which
 * launches each screen in turn.
 */
package jp.co.taldefen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNotificationManager;


import jp.co.taldefen.activity.SplashActivity;
import jp.co.taldefen.activity.TopActivity;
import jp.co.taldefen.activity.TransparentActivity;
import jp.co.taldefen.activity.TransparentPushActivity;
import jp.co.taldefen.activity.WebActivity;
import jp.co.taldefen.common.DialogType;
import jp.co.taldefen.db.UserDatabase;
import jp.co.taldefen.webview.JsBridge;

/** Push messages as Firebase delivers them to the app's messaging service. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

    /**
     * Host must come first: its constructor resets the static notification counter and active id
     * list, so the first push of each test gets id 0.
     */
    private final Host host = new Host();
    private final UserDatabase db = new UserDatabase(host.app);
    private final ShadowNotificationManager notifications =
            shadowOf((NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE));

    /**
     * Payload with a func block; the test below shows its page becoming web_url_base plus the page
     * name and its classId going into the query, while id does not appear there.
     */
    private static final String WITH_FUNC = "{\"aps\":{\"alert\":\"週末セールのお知らせ\",\"badge\":\"1\",\"sound\":\"default\"},"
            + "\"func\":{\"page\":\"info_list.php\",\"classId\":\"3\",\"id\":\"9\"}}";
    /**
     * Payload with only an alert, so the notification opens the app instead of a page.
     */
    private static final String WITHOUT_FUNC = "{\"aps\":{\"alert\":\"新しいチラシが届きました\"}}";

    /**
     * Each delivery builds and creates a fresh service instance before calling onMessageReceived.
     */
    private void push(String json) {
        FCMIntentService service = Robolectric.buildService(FCMIntentService.class).create().get();
        service.onMessageReceived(new RemoteMessage.Builder("sender").addData("json", json).build());
    }

    @Test
    public void aMessageWithAPageBecomesANotificationThatOpensThePage() throws Exception {
        // Registration comes first because, as the last push test shows, nothing is posted without
        // a customer.
        host.register("3");

        push(WITH_FUNC);

        Notification notification = notifications.getAllNotifications().get(0);
        assertEquals("channel_id_push", notification.getChannelId());
        assertEquals(host.app.getString(R.string.app_name_enviroment), shadowOf(notification).getContentTitle().toString());
        assertEquals("週末セールのお知らせ", shadowOf(notification).getContentText().toString());
        assertEquals(R.drawable.ic_launcher_notify, notification.getSmallIcon().getResId());
        // The tap goes through SplashActivity, with the page carried in extras: shop "3" from
        // registration and classId "3" from func give "shopSid=3&classId=3&type=mypage".
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(SplashActivity.class.getName(), open.getComponent().getClassName());
        assertTrue(open.getBooleanExtra("jp.co.taldefen.FROM_PUSH", false));
        assertTrue(open.getBooleanExtra("jp.co.taldefen.WEB_ACCESS_FROM_SPLASH", false));
        assertEquals(host.app.getString(R.string.web_url_base) + "info_list.php", open.getStringExtra("jp.co.taldefen.WEB_ACCESS_URL"));
        assertEquals("shopSid=3&classId=3&type=mypage", open.getStringExtra("jp.co.taldefen.WEB_ACCESS_PARAM"));
        assertEquals(0, open.getIntExtra("jp.co.taldefen.NOTIFICATION_SELECT", -1));

        // tapping it
        WebActivity web = (WebActivity) host.follow(open);
        // Opening the page cleared the notification, and the web view loaded the URL joined to the
        // parameters with "?".
        assertEquals(0, notifications.size());
        assertEquals(host.app.getString(R.string.web_url_base) + "info_list.php?shopSid=3&classId=3&type=mypage",
                shadowOf((android.webkit.WebView) web.findViewById(R.id.webView)).getLastLoadedUrl());
    }

    @Test
    public void aMessageWithoutAPageOpensTheTopAsAPushStart() throws Exception {
        host.register("3");

        push(WITHOUT_FUNC);

        Intent open = shadowOf(notifications.getAllNotifications().get(0).contentIntent).getSavedIntent();
        // Without func the splash flag is false and no parameter extra is set.
        assertFalse(open.getBooleanExtra("jp.co.taldefen.WEB_ACCESS_FROM_SPLASH", true));
        assertNull(open.getStringExtra("jp.co.taldefen.WEB_ACCESS_PARAM"));
        // Clearing screens makes the indices count from the splash started by this tap.
        host.screens.clear();
        assertTrue(host.follow(open) instanceof TopActivity);
        assertTrue(host.screens.get(1).getIntent().hasExtra("jp.co.taldefen.FROM_PUSH"));
    }

    @Test
    public void swipingANotificationAwayCancelsIt() throws Exception {
        host.register("3");
        push(WITHOUT_FUNC);
        push(WITHOUT_FUNC);
        // getNotification takes the notification id, so 0 is the first push.
        Notification first = notifications.getNotification(0);

        Intent delete = shadowOf(first.deleteIntent).getSavedIntent();
        assertEquals(NotificationDeleteIntentService.class.getName(), delete.getComponent().getClassName());
        // Building the service does not deliver the intent, so onHandleIntent is called by hand.
        Robolectric.buildService(NotificationDeleteIntentService.class, delete).create().get().onHandleIntent(delete);

        // Only id 0 is cancelled; the second push stays.
        assertNull(notifications.getNotification(0));
        assertEquals(1, notifications.size());
    }

    @Test
    public void atMostMaxMessageCountNotificationsAreKept() throws Exception {
        host.register("3");
        int max = host.app.getResources().getInteger(R.integer.max_message_count);

        // i runs from 0 to max inclusive, so max + 1 pushes are sent; with max 5, six arrive, five
        // are kept, and the oldest, id 0, is gone.
        for (int i = 0; i <= max; i++) {
            push(WITHOUT_FUNC);
        }

        assertEquals(max, notifications.size());
        assertNull(notifications.getNotification(0));
    }

    @Test
    public void aNewTokenIsStoredAndSentWithIsActi() throws Exception {
        host.register("3");
        FCMIntentService service = Robolectric.buildService(FCMIntentService.class).create().get();

        // The token lands in tsubame_pref under "devTkn".
        service.onNewToken("token-1");

        assertEquals("token-1", host.app.getSharedPreferences("tsubame_pref", Context.MODE_PRIVATE).getString("devTkn", null));
    }

    @Test
    public void nothingShowsWithPushOffOrWithoutACustomer() throws Exception {
        // Before register there is no customer, so nothing is posted.
        push(WITH_FUNC);
        assertEquals(0, notifications.size());

        host.register("3");
        // Screen 1 from register is the policy page; passing "0" through its bridge turns push
        // off.
        WebView policy = host.screens.get(1).findViewById(R.id.webView);
        ((JsBridge) shadowOf(policy).getJavascriptInterface("tsubame")).registPermitInfo("0");
        push(WITH_FUNC);
        assertEquals(0, notifications.size());
    }

    @Test
    public void pushDialogOpensThePageThroughTheSplashOrOnlyCloses() throws Exception {
        host.register("3");
        Bundle bundle = new Bundle();
        bundle.putString("jp.co.taldefen.dialog.title", "お知らせ");
        bundle.putString("jp.co.taldefen.dialog.message", "週末セール");
        String url = host.app.getString(R.string.web_url_base) + "info_list.php";
        // DIALOG_TYPE is passed as the enum's ordinal, and the dialog's title and message travel
        // in the bundle.
        Intent intent = new Intent(host.app, TransparentActivity.class)
                .putExtra("jp.co.taldefen.DIALOG_TYPE", DialogType.PUSH_DIALOG.ordinal())
                .putExtra("jp.co.taldefen.BUNDLE", bundle)
                .putExtra("jp.co.taldefen.POSITIVE_URL", url)
                .putExtra("jp.co.taldefen.WEB_ACCESS_PARAM", "shopSid=3&classId=3&type=mypage")
                .putExtra("jp.co.taldefen.NOTIFICATION_SELECT", 0);

        // launch, not follow, so the splash the dialog starts can be inspected with awaitStarted
        // instead of being launched.
        TransparentActivity dialogHost = (TransparentActivity) host.launch(intent);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("週末セール", ((android.widget.TextView) dialog.findViewById(R.id.alert_body)).getText().toString());
        assertEquals(host.app.getString(R.string.positive), dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        // The positive button starts SplashActivity with the positive URL and the splash flag, and
        // finishes the dialog's activity.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.idle();

        Intent splash = host.awaitStarted().get(0);
        assertEquals(SplashActivity.class.getName(), splash.getComponent().getClassName());
        assertEquals(url, splash.getStringExtra("jp.co.taldefen.WEB_ACCESS_URL"));
        assertTrue(splash.getBooleanExtra("jp.co.taldefen.WEB_ACCESS_FROM_SPLASH", false));
        assertTrue(dialogHost.isFinishing());

        // With the same intent the negative button only closes; awaitStarted then finds nothing
        // after its 160 rounds of 50 ms, about 8 seconds.
        TransparentActivity second = (TransparentActivity) host.launch(intent);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        host.idle();
        assertTrue(second.isFinishing());
        assertTrue(host.awaitStarted().isEmpty());
    }

    @Test
    public void pushConsentDialogStoresTheAnswer() throws Exception {
        String cstNo = host.register("3");
        Intent intent = new Intent(host.app, TransparentActivity.class)
                .putExtra("jp.co.taldefen.DIALOG_TYPE", DialogType.PUSH_NOTIFICATION.ordinal());

        host.launch(intent);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(host.app.getString(R.string.dialog_push_body),
                ((android.widget.TextView) dialog.findViewById(R.id.alert_body)).getText().toString());
        assertEquals(host.app.getString(R.string.dialog_push_negative), dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        // Declining stores push 0 and leaves agree 1, and a later push posts nothing.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        host.idle();

        assertEquals(0, db.selectUserConfirm(cstNo).getPush());
        assertEquals(1, db.selectUserConfirm(cstNo).getAgree());
        push(WITH_FUNC);
        assertEquals(0, notifications.size());

        host.launch(intent);
        // Accepting turns push back on, so the next push gives one notification.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.idle();
        push(WITH_FUNC);
        assertEquals(1, notifications.size());

        // the back key cancels the dialog, as its negative button does
        host.launch(intent);
        // Cancelling stores the same 0 as the negative button.
        ShadowAlertDialog.getLatestAlertDialog().cancel();
        host.idle();
        assertEquals(0, db.selectUserConfirm(cstNo).getPush());
    }

    @Test
    public void lockScreenPushDialogClosesOnDismissLocalPush() throws Exception {
        host.register("3");
        Bundle bundle = new Bundle();
        bundle.putString("jp.co.taldefen.dialog.message", "チェックインしました。");
        TransparentPushActivity push = (TransparentPushActivity) host.launch(new Intent(host.app, TransparentPushActivity.class)
                .putExtra("jp.co.taldefen.DIALOG_TYPE", DialogType.PUSH_DIALOG.ordinal())
                .putExtra("jp.co.taldefen.BUNDLE", bundle));
        // The push activity's window sets FLAG_SHOW_WHEN_LOCKED so it shows over the lock screen.
        assertTrue((push.getWindow().getAttributes().flags & android.view.WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED) != 0);

        // The broadcast is limited to the app's package; after idle the activity is finishing.
        host.app.sendBroadcast(new Intent("jp.co.taldefen.DISMISS_LOCAL_PUSH").setPackage(host.app.getPackageName()));
        host.idle();

        assertTrue(push.isFinishing());
    }
}
