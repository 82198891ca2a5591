/*
 * Counts activity start and stop callbacks and records the latest lifecycle stage of each activity
 * class in static state, so any code can ask whether the app is in the foreground or whether a
 * given screen still exists. An instance must be registered as lifecycle callbacks, which AppBean
 * does in onCreate, and the static queries reflect only callbacks received after that.
 */
package jp.co.taldefen.common;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.util.HashMap;

/**
 * activityのライフサイクルを検知するクラス
 * AppBeanにlifecycleCallbackをもうけ、引数として渡し、登録し活用する
 */

public class ActivityTracker implements Application.ActivityLifecycleCallbacks {

    private static int startedCount;
    private static int stoppedCount;
    private static int resumedCount;
    private static int pausedCount;

    /**
     * Keyed by simple class name, so two live instances of one activity class share an entry and
     * the latest callback from either of them wins.
     */
    private static HashMap<String, Integer> activityStates = new HashMap<>();

    /**
     * True while some activity is visible (started, not yet stopped), e.g. started 3, stopped 2;
     * this holds in the onCreate of a screen being opened, after the previous one has paused.
     */
    public  static boolean isAppForeground() {
        return startedCount > stoppedCount;
    }

    /**
     * True for every stage but destroyed, including stopped (-3). An activity never created since
     * registration has no entry and gives false.
     */
    public  static boolean isActivityAlive(String activityName) {
        return (activityStates.containsKey(activityName) && activityStates.get(activityName) != -1);
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle bundle) {
        activityStates.put(activity.getClass().getSimpleName(), 1);
    }

    @Override
    public void onActivityStarted(Activity activity) {
        startedCount++;
        activityStates.put(activity.getClass().getSimpleName(), 3);
    }

    @Override
    public void onActivityResumed(Activity activity) {
        resumedCount++;
        activityStates.put(activity.getClass().getSimpleName(), 2);
    }

    @Override
    public void onActivityPaused(Activity activity) {
        pausedCount++;
        activityStates.put(activity.getClass().getSimpleName(), 0);
    }

    @Override
    public void onActivityStopped(Activity activity) {
        stoppedCount++;
        activityStates.put(activity.getClass().getSimpleName(), -3);
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        activityStates.put(activity.getClass().getSimpleName(), -1);
    }

}
