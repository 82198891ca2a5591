package jp.co.taldefen;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import backend.StubServer;
import app.beacon4.BeaconDatabase;
import jp.co.taldefen.activity.TopActivity;
import jp.co.taldefen.common.ActivityTracker;
import jp.co.taldefen.common.AppBean;
import jp.co.taldefen.db.UserDatabase;
import jp.co.taldefen.webview.JsBridge;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

/**
 * Plays the host's part for the app under Robolectric: the device's sticky battery broadcast, the
 * launcher's intent, and starting each activity that the app starts.
 */
public class Host {

    public final Application app = RuntimeEnvironment.getApplication();

    public Host() {
        try {
            StubServer.start();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        // a new app process: the app's static state starts afresh
        ReflectionHelpers.setStaticField(ActivityTracker.class, "activityStates", new HashMap<String, Integer>());
        for (String count : new String[]{"startedCount", "stoppedCount", "resumedCount", "pausedCount"}) {
            ReflectionHelpers.setStaticField(ActivityTracker.class, count, 0);
        }
        ReflectionHelpers.setStaticField(BeaconDatabase.class, "dbHelper", null);
        ReflectionHelpers.setStaticField(UserDatabase.class, "dbHelper", null);
        ReflectionHelpers.setStaticField(AppBean.class, "firebaseAnalytics", null);
        ReflectionHelpers.setStaticField(FCMIntentService.class, "notificationId", 0);
        ReflectionHelpers.setStaticField(FCMIntentService.class, "activeNotificationIds", new LinkedList<Integer>());
        TopActivity.exitPending = false;
        Intent battery = new Intent(Intent.ACTION_BATTERY_CHANGED);
        battery.putExtra(BatteryManager.EXTRA_LEVEL, 80);
        battery.putExtra(BatteryManager.EXTRA_SCALE, 100);
        app.sendStickyBroadcast(battery);
    }

    /** Launches the LAUNCHER intent and follows the started activities; returns the last one. */
    public Activity start() {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        return follow(launch);
    }

    /** The activities that were launched, in order. */
    public final List<Activity> screens = new ArrayList<>();
    /** Their controllers, to move them through their lifecycle as Android would. */
    public final List<ActivityController<? extends Activity>> controllers = new ArrayList<>();

    /**
     * A first start, then the policy page's agreement, push consent and profile for the shop, as
     * the page's script sends them; returns the customer number. The top screen it opens is not
     * started.
     */
    public String register(String shop) {
        WebView policy = start().findViewById(R.id.webView);
        JsBridge bridge = (JsBridge) shadowOf(policy).getJavascriptInterface("tsubame");
        bridge.giveAgreed();
        bridge.registPermitInfo("1");
        bridge.registCustomerData(shop, "", "1980-01-01", "1");
        awaitStarted();
        return app.getSharedPreferences("tsubame_pref", Context.MODE_PRIVATE).getString("cstNo", null);
    }

    /** Starts the activity of the intent, then each activity it starts, printing each screen. */
    public Activity follow(Intent intent) {
        Activity last = null;
        Deque<Intent> queue = new ArrayDeque<>();
        queue.add(intent);
        while (!queue.isEmpty()) {
            last = launch(queue.poll());
            queue.addAll(awaitStarted());
        }
        return last;
    }

    public Activity launch(Intent intent) {
        try {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            ActivityController<? extends Activity> previous = controllers.isEmpty() ? null : controllers.get(controllers.size() - 1);
            if (previous != null) {
                previous.pause();
            }
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent).setup();
            if (previous != null) {
                previous.stop();
                if (previous.get().isFinishing()) {
                    previous.destroy();
                }
            }
            idle();
            System.out.println("screen: " + cls.getSimpleName() + " " + texts(controller.get().getWindow().getDecorView()));
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog != null && dialog.isShowing()) {
                System.out.println("  dialog: " + texts(dialog.getWindow().getDecorView()));
            }
            screens.add(controller.get());
            controllers.add(controller);
            return controller.get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Runs the main looper until the app starts activities or its background work has settled;
     * returns the started intents in the order they were started.
     */
    public List<Intent> awaitStarted() {
        List<Intent> started = new ArrayList<>();
        for (int i = 0; i < 160 && started.isEmpty(); i++) {
            idle();
            for (Intent next; (next = shadowOf(app).getNextStartedActivity()) != null; ) {
                started.add(0, next);
            }
            if (started.isEmpty()) {
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
        }
        return started;
    }

    public void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The texts a user sees in the view tree. */
    public static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        if (view.getVisibility() != View.VISIBLE) {
            return out;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                out.addAll(texts(group.getChildAt(i)));
            }
        }
        return out;
    }
}
