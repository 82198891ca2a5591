/*
 * Runs app start-up behind the system splash screen and then routes to the next screen. onCreate
 * installs the splash, sets the file log level, caches the AppBean application object and a
 * UserDatabase, and initialises the Facebook SDK. onStart hands StartupTask.runStartup to a single
 * background thread, and when it finishes navigateNext runs on the main thread. runStartup fills
 * the shared AppBean (customer number, UUID, main info) and the errorType field from saved
 * preferences, the local database or a server registration. navigateNext reads that state to
 * choose an error screen, the first-time policy page, a web page from a push, or TopActivity.
 */
package jp.co.taldefen.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;

import androidx.core.content.ContextCompat;
import androidx.core.splashscreen.SplashScreen;
import androidx.fragment.app.FragmentActivity;

import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;

import java.io.IOException;
import java.util.UUID;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.common.LogLevel;
import app.http.ApiRequest;
import app.http.HttpRequestTask;
import app.util2.BeanMapper;
import app.util2.DeviceUtils;
import app.util2.FileLogger;
import jp.co.taldefen.FCMIntentService;
import jp.co.taldefen.R;
import jp.co.taldefen.api.request.ActiRequest;
import jp.co.taldefen.api.request.OldAppUserRequest;
import jp.co.taldefen.api.request.UserInfoRegisterRequest;
import jp.co.taldefen.api.request.UserMgrIdRegisterRequest;
import jp.co.taldefen.bean.ResultBean;
import jp.co.taldefen.bean.UserBaseBean;
import jp.co.taldefen.bean.UserInfoBean;
import jp.co.taldefen.bean.UserProfileBean;
import jp.co.taldefen.callback.ErrorDialogListener;
import jp.co.taldefen.common.ActivityTracker;
import jp.co.taldefen.common.DialogType;
import jp.co.taldefen.common.AppBean;
import jp.co.taldefen.db.UserDatabase;
import jp.co.taldefen.dialog.ErrorType;
import jp.co.taldefen.dialog2.ErrorDialogFragment;
import jp.co.taldefen.net.SaveResultTask;

/**
 * 起動時の初期化と画面の振り分けを行うアクティビティ
 */
public class SplashActivity extends FragmentActivity {




    /**
     * ユーザーマネージャ
     */
    private UserDatabase localDatabase;
    /**
     * エラーダイアログ
     */
    private ErrorDialogFragment errorDialog = new ErrorDialogFragment();
    /**
     * エラー種別
     */
    private ErrorType errorType = ErrorType.INTERNAL;


    /**
     * アプリケーション共通
     */
    private AppBean appBean;

    public static final int DEFAULT_VALUE = 0;
    /**
     * スプラッシュスクリーン
     */
    private SplashScreen splashScreen;

    /**
     * 共通のダイアログのリスナー
     */
    ErrorDialogListener dialogListener = new ErrorDialogListener() {
        // Finishing on dismissal means a start-up error shown by navigateNext ends the splash
        // instead of leaving it on screen; answering the dialog does nothing extra here.
        @Override
        public void onErrorDismissed(ErrorType errorType) {
            finish();
        }

        @Override
        public void onErrorAnswered(ErrorType errorType) {
        }
    };

    /**
     * 次の画面に遷移する
     */
    public static void navigateNext(SplashActivity activity) {
        // Runs on the main thread after runStartup. While the error dialog is already active it
        // does nothing, not even finish. The local errorType, always INTERNAL, is used for
        // database failures in this method, while the field activity.errorType, set by runStartup,
        // is what the alert for a failed start-up receives.
        ErrorType errorType = ErrorType.INTERNAL;
        // Replaces the condition installed in onCreate with SplashFlagFalseChecker.INSTANCE before
        // any screen is started.
        activity.splashScreen.setKeepOnScreenCondition(SplashFlagFalseChecker.INSTANCE);

        if (!activity.errorDialog.isActive()) {
            // お客様番号が無ければ初期化に失敗したと判断しエラーダイアログを表示する
            if (DeviceUtils.isBlank(activity.appBean.getCustomerNo())) {
                // WebActivity is started first and the TransparentActivity alert second, so the
                // alert opens above it; the header menu and footer are both turned off for this
                // page.
                Intent webIntent = new Intent(activity.getApplication(), WebActivity.class);
                webIntent.putExtra("jp.co.taldefen.HEADER_MENU", false);
                webIntent.putExtra("jp.co.taldefen.WEB_FOOTER", false);
                activity.startActivity(webIntent);

                Intent errorIntent = new Intent(activity.getApplicationContext(), TransparentActivity.class);
                // Dialog and error types travel as enum ordinals, which TransparentActivity turns
                // back into values by indexing DialogType.copyValues() and ErrorType.copyValues(),
                // so the enum order must match on both sides.
                errorIntent.putExtra("jp.co.taldefen.DIALOG_TYPE", DialogType.ALERT.ordinal());
                errorIntent.putExtra("jp.co.taldefen.ERROR_TYPE", activity.errorType.ordinal());
                activity.startActivity(errorIntent);

                activity.finish();
            } else {
                Intent intent = null;
                UserBaseBean userBasic;
                try {
                    // A database failure shows the error dialog and returns without calling
                    // finish; the dialog listener finishes the activity when the dialog is
                    // dismissed.
                    userBasic = activity.localDatabase.selectUserInfo(activity.appBean.getCustomerNo());
                } catch (Exception e) {
                    FileLogger.logError(null, e);
                    activity.errorDialog.showError(errorType, activity.getSupportFragmentManager());
                    return;
                }

                // A push launch with a NOTIFICATION_SELECT of 0 or more clears every notification;
                // a missing extra reads as -1 and leaves them in place.
                if (activity.getIntent().getBooleanExtra("jp.co.taldefen.FROM_PUSH", false)) {
                    int i = activity.getIntent().getIntExtra("jp.co.taldefen.NOTIFICATION_SELECT", -1);
                    FileLogger.debug("Notification select : " + i, null);

                    if (i >= 0) {
                        FCMIntentService.cancelAllNotifications(activity);
                    }
                }

                // hasCheck is set only when the incoming intent carries WEB_ACCESS_FROM_SPLASH,
                // and it forces TopActivity to be started even when one is already alive.
                boolean hasCheck = false;
                Intent nextIntent;
                if (userBasic != null && !DeviceUtils.isBlank(userBasic.getCstNo())) {
                    nextIntent = new Intent(activity.getApplication(), TopActivity.class);
                    Intent currentIntent = activity.getIntent();
                    // A task relaunched from the recent-tasks list gets its original intent and
                    // extras again, so the FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY test keeps an old
                    // push link from being reopened.
                    if (currentIntent.hasExtra("jp.co.taldefen.WEB_ACCESS_FROM_SPLASH") && (currentIntent.getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) != Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) {
                        // True routes straight to WebActivity with the URL and parameter that
                        // TransparentActivity forwarded; false keeps TopActivity and only passes
                        // FROM_PUSH on.
                        if (currentIntent.getBooleanExtra("jp.co.taldefen.WEB_ACCESS_FROM_SPLASH", false)) {
                            intent = new Intent(activity.getApplication(), WebActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            intent.putExtra("jp.co.taldefen.WEB_ACCESS_URL", currentIntent.getStringExtra("jp.co.taldefen.WEB_ACCESS_URL"));
                            intent.putExtra("jp.co.taldefen.FROM_PUSH", currentIntent.getBooleanExtra("jp.co.taldefen.FROM_PUSH", false));
                            intent.putExtra("jp.co.taldefen.WEB_ACCESS_PARAM", currentIntent.getStringExtra("jp.co.taldefen.WEB_ACCESS_PARAM"));
                        } else {
                            nextIntent.putExtra("jp.co.taldefen.FROM_PUSH", currentIntent.getBooleanExtra("jp.co.taldefen.FROM_PUSH", false));
                        }
                        hasCheck = true;
                    }
                } else {
                    // No stored record, or a blank cstNo, sends the user to the first-time policy
                    // page with PAGE_TYPE 1 and ends here, so the push and TopActivity handling
                    // below is skipped.
                    try {
                        nextIntent = new Intent(activity.getApplication(), WebActivity.class);
                        nextIntent.putExtra("jp.co.taldefen.WEB_ACCESS_URL", activity.getString(R.string.web_url_base) + "policy_firsttime.php");
                        nextIntent.putExtra("PAGE_TYPE", 1);
                        nextIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        activity.startActivity(nextIntent);
                        activity.finish();
                        return;
                    } catch (Exception e) {
                        FileLogger.logError(null, e);
                        activity.errorDialog.showError(errorType, activity.getSupportFragmentManager());
                        return;
                    }
                }

                // Example: a normal relaunch from the launcher while TopActivity is alive has no
                // WEB_ACCESS_FROM_SPLASH extra, so hasCheck is false and topAlive is true; nothing
                // is started and the splash only finishes. The Boolean result is unboxed in the
                // test below.
                Boolean topAlive = ActivityTracker.isActivityAlive(TopActivity.class.getSimpleName());
                // 次の画面を返す
                if (intent != null) {
                    activity.startActivity(intent);
                } else {
                    if (hasCheck || !topAlive) {
                        activity.startActivity(nextIntent);
                    }
                }

                activity.finish();
            }
        }
    }

    /**
     * installSplashScreen is called before super.onCreate, and the keep-on-screen condition is set
     * at once, so AlwaysTrueChecker.INSTANCE governs the splash until runStartup or navigateNext
     * replaces it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // スプラッシュ対応
        SplashScreen screen = SplashScreen.installSplashScreen(this);
        this.splashScreen = screen;

        // スプラッシュ表示を継続する条件
        this.splashScreen.setKeepOnScreenCondition(AlwaysTrueChecker.INSTANCE);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        // ログレベル
        int logLevelValue = (int) getResources().getInteger(R.integer.log_level);
        // Maps the log_level integer resource onto LogLevel using android.util.Log priorities: 2
        // VERBOSE, 3 DEBUG, 4 INFO, 5 WARN, 6 ERROR, and 10 for NON. Any other value, for example
        // 7 (Log.ASSERT), keeps LogLevel.DEFAULT.
        LogLevel logLevel = LogLevel.DEFAULT;
        switch (logLevelValue) {
            case Log.VERBOSE:
                logLevel = LogLevel.VERBOSE;
                break;
            case Log.DEBUG:
                logLevel = LogLevel.DEBUG;
                break;
            case Log.INFO:
                logLevel = LogLevel.INFO;
                break;
            case Log.WARN:
                logLevel = LogLevel.WARN;
                break;
            case Log.ERROR:
                logLevel = LogLevel.ERROR;
                break;
            case 10:
                logLevel = LogLevel.NON;
                break;
        }
        FileLogger.setLevel(logLevel, getResources().getBoolean(R.bool.log_file_output));


        // アプリケーション共通クラスを取得しておく。
        this.appBean = (AppBean) this.getApplication();
        // appBean and localDatabase are read by StartupTask on the background thread, so both must
        // be set here before onStart submits it.
        localDatabase = new UserDatabase(getApplicationContext());

        this.errorDialog.setListener(dialogListener);

        FacebookSdk.sdkInitialize(this.getApplicationContext());
        AppEventsLogger.activateApp(getApplication());
    }


    /**
     * Start-up runs every time the activity starts. The executor is shut down right after the task
     * is queued; shutdown still lets the queued task run to the end and then lets the thread exit,
     * so no executor is kept between starts.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // 最初の初期化処理の実行（別スレッドで実行。結果はメインスレッドで処理される）
        StartupTask startupTask = new StartupTask(this);
        ExecutorService executorService = Executors.newSingleThreadExecutor();
        Executor mainThreadExecutor = ContextCompat.getMainExecutor(this);
        executorService.execute(new SplashLaunchTask(startupTask, mainThreadExecutor, () -> {
            navigateNext(SplashActivity.this);
        }));
        executorService.shutdown();
        System.out.println("onstart");
    }


    /**
     * 各種初期化処理を行うクラス
     */
    class StartupTask {

        /**
         * Holds the activity so the background code can reach appBean, errorType, splashScreen and
         * the activity Context.
         */
        public StartupTask(SplashActivity splashActivity) {
            this.splashActivity = splashActivity;
        }


        SplashActivity splashActivity;
        /**
         * Set at the start of runStartup and read again by its later steps, including the devTkn
         * lookup.
         */
        SharedPreferences prefs;


        /**
         * 各種初期化処理を行う（別スレッドで動作します）
         */
        public void runStartup() {
            // プッシュ、ジオフェンスの共通設定
            prefs = splashActivity.getSharedPreferences("tsubame_pref", Context.MODE_PRIVATE);
            // runStartup fills the AppBean and the errorType field that navigateNext reads. This
            // one editor gathers the battery level and any geofence defaults and is applied once
            // below.
            SharedPreferences.Editor editor = prefs.edit();

            // 電池残量を毎回保存
            int battery;
            // 電池残量取得
            battery = DeviceUtils.getBatteryLevel(splashActivity.getApplicationContext());
            editor.putInt("battery", battery);

            // ジオフェンス初期設定（仕様としては「シェアープリファレンス未設定の場合のみの設定」）
            int geofAccu = prefs.getInt("geofAccu", -1);
            // -1 marks a missing geofAccu key; all geofence defaults are seeded together from
            // resources only then, so values already saved are not overwritten.
            if (geofAccu == -1) {
                FileLogger.info("reset sharedPref");
                // getResources here is the outer SplashActivity's, reached through the inner
                // class.
                Resources res = getResources();

                // ジオフェンスの精度条件
                editor.putInt("geofAccu", res.getInteger(R.integer.geofAccu));

                // 位置情報更新のタイミング
                editor.putInt("geofLocUpFreq", res.getInteger(R.integer.geofLocUpFreq));

                // ジオフェンスの精度条件
                editor.putInt("geofPreAreaAccu", res.getInteger(R.integer.geofPreAreaAccu));

                // 位置情報更新のタイミング
                editor.putInt("geofPreAreaLocUpFreq", res.getInteger(R.integer.geofPreAreaLocUpFreq));

                // ジオフェンスの設置範囲
                editor.putInt("geofPreAreaDist", res.getInteger(R.integer.geofPreAreaDist));

                // ジオフェンスイベント解除の制限時間（開始時間）
                editor.putString("geofStaTime", res.getString(R.string.geofStaTime));
                editor.putString("geofEndTime", res.getString(R.string.geofEndTime));

                // 位置情報取得時の閾値
                editor.putInt("geofAccuThre", res.getInteger(R.integer.geofAccuThre));
                editor.putInt("geofAccuThreDevWorstSet", res.getInteger(R.integer.geofAccuThreDevWorstSet));
            }
            // apply updates the in-memory preferences at once and writes to disk in the
            // background, so the reads of prefs further down see these values.
            editor.apply();

            // 保存済みのユーザー情報を確認し、無ければ新規登録する
            boolean isSuccess = false;
            // isSuccess ends true only once a customer number and UUID are in AppBean;
            // needsRegistration decides whether a new server registration is tried. No cstNo key
            // registers; a cstNo key holding null clears the preferences and skips registration; a
            // stored number whose base record has a UUID succeeds; a record that is missing or has
            // a blank UUID registers again; a database error skips registration and fails.
            boolean needsRegistration = true;
            ErrorType connectError = ErrorType.IF_CONNECT;
            if (prefs.contains("cstNo")) {
                String customerNo = prefs.getString("cstNo", null);
                if (customerNo == null) {
                    prefs.edit().clear().apply();
                    needsRegistration = false;
                } else {
                    splashActivity.appBean.setCustomerNo(customerNo);

                    UserBaseBean userInfo = null;
                    try {
                        userInfo = localDatabase.selectUserBase(customerNo);
                    } catch (Exception e) {
                        FileLogger.logError(null, e);
                        needsRegistration = false;
                    }
                    if (userInfo != null && (!DeviceUtils.isBlank(userInfo.getUuid()))) {
                        isSuccess = true;
                        needsRegistration = false;
                        splashActivity.appBean.setUuid(userInfo.getUuid());
                    }
                }
            }
            // Registration sends a fresh random UUID; the server answers with a JSON ResultBean
            // whose result is taken as the new customer number.
            if (needsRegistration) {
                // ユーザー新規登録処理を行う
                String uuid = UUID.randomUUID().toString();

                try {
                    HttpRequestTask task = new SaveResultTask(splashActivity.getApplicationContext());
                    ApiRequest<String> request = new UserMgrIdRegisterRequest(
                            splashActivity.getApplicationContext(), uuid);
                    task.execute(request);

                    String result = request.getData();

                    // A status code of -1 or below is reported as NW_CONNECT_STARTUP, a blank body
                    // or an unsuccessful ResultBean as IF_CONNECT, an IOException as IF_CONNECT
                    // and any other exception as INTERNAL; in each of these cases isSuccess stays
                    // false.
                    int requestState = request.getStatusCode();
                    if (requestState <= -1) {
                        splashActivity.errorType = ErrorType.NW_CONNECT_STARTUP;
                    } else {
                        if (DeviceUtils.isBlank(result)) {
                            FileLogger.logError("RegUserMgrIdRequest result empty", null);
                            splashActivity.errorType = connectError;
                        } else {
                            final ResultBean resultBean = BeanMapper.fromJson(result, ResultBean.class);

                            String cstNo = (String) resultBean.getResult();
                            if (!resultBean.isSuccess()) {
                                FileLogger.logError("responce error:" + resultBean.getError(), null);
                                splashActivity.errorType = connectError;
                            } else {
                                // The number and UUID are written to the database, the preferences
                                // and AppBean, so the next start finds them through the cstNo key
                                // and skips registration.
                                localDatabase.saveUserBase(cstNo, uuid, null);
                                // 新規お客様番号に更新するだけ
                                editor = prefs.edit();
                                editor.putString("cstNo", cstNo);
                                editor.putString("uuid", uuid);
                                editor.apply();

                                isSuccess = true;
                                splashActivity.appBean.setCustomerNo(cstNo);
                                splashActivity.appBean.setUuid(uuid);
                            }
                        }
                    }
                } catch (IOException e) {
                    FileLogger.logError(null, e);
                    splashActivity.errorType = connectError;
                } catch (Exception e) {
                    FileLogger.logError(null, e);
                    splashActivity.errorType = ErrorType.INTERNAL;
                }
            }
            // For a registered user, a stored main info record leads to the activation request
            // carrying the saved devTkn, and a missing one falls back to registerByAndroidId. A
            // failed activation is only logged, and start-up still counts as successful.
            if (isSuccess) {
                try {
                    // SQLiteの起動判定をする
                    UserInfoBean mainInfo = localDatabase.selectUserInfo(splashActivity.appBean.getCustomerNo());
                    if (mainInfo != null) {
                        // 起動通知を送る

                        UserBaseBean userBase = localDatabase.selectUserBase(splashActivity.appBean.getCustomerNo());
                        // 本体情報を保持しておく
                        splashActivity.appBean.setMainInfo(mainInfo);
                        HttpRequestTask task = new SaveResultTask(splashActivity.getApplicationContext());
                        userBase.setDevTkn(prefs.getString("devTkn", null));
                        ApiRequest<ResultBean> actiRequest = new ActiRequest(splashActivity.getApplicationContext(), userBase);
                        task.execute(actiRequest);
                        ResultBean resultBean = actiRequest.getData();
                        if (resultBean == null || !resultBean.isResultSuccess() || !resultBean.isSuccess()) {
                            FileLogger.logError("Is Acti error(auth failed)", null);
                        }
                    } else {
                        // 新バージョン対応のため初回起動情報あるか確認してあれば登録する
                        registerByAndroidId();
                    }
                } catch (IOException e) {
                    // A network failure keeps the customer number, so navigateNext still routes
                    // onward.
                    FileLogger.logError(null, e);
                } catch (Exception e) {
                    // Any other failure clears AppBean, which makes navigateNext show the start-up
                    // error.
                    FileLogger.logError(null, e);
                    splashActivity.appBean.setCustomerNo(null);
                    splashActivity.appBean.setUuid(null);
                    splashActivity.appBean.setMainInfo(null);
                }
            } else {
                // 通信に失敗おそれがあるのでステイタスを初期化
                splashActivity.appBean.setCustomerNo(null);
                // Clearing every key also removes the battery and geofence values written above,
                // so the next start seeds the geofence defaults again.
                splashActivity.appBean.setUuid(null);
                splashActivity.appBean.setMainInfo(null);
                // プレファレンスクリア
                prefs.edit().clear().apply();
            }
            // A blank customer number here means navigateNext will take its error branch; before
            // that, the keep-on-screen condition is switched to AlwaysFalseChecker.INSTANCE from
            // this background thread.
            if (DeviceUtils.isBlank(splashActivity.appBean.getCustomerNo())) {
                splashActivity.splashScreen.setKeepOnScreenCondition(AlwaysFalseChecker.INSTANCE);
            }
        }


        /**
         * Looks for an Android ID saved in the CA10A01 preferences and, when one is found, fetches
         * that user's profile from the server. Only a successful profile with shop, birthday and
         * sex all non-blank is registered against the current customer number. After a successful
         * registration the confirmation flags and user info are saved locally, and the new record
         * becomes AppBean's main info.
         */
        private void registerByAndroidId() {
            SharedPreferences legacyPrefs = getSharedPreferences("CA10A01", Context.MODE_PRIVATE);
            String androidId = legacyPrefs.getString("android_id", null);
            if (!DeviceUtils.isBlank(androidId)) {
                try {
                    HttpRequestTask task = new SaveResultTask(getApplicationContext());
                    ApiRequest<UserProfileBean> profileRequest = new OldAppUserRequest(getApplicationContext(), androidId);
                    task.execute(profileRequest);

                    UserProfileBean profile = profileRequest.getData();

                    if (profile != null && profile.isSuccess()
                            && !DeviceUtils.isBlank(profile.getShopSid())
                            && !DeviceUtils.isBlank(profile.getBirthday())
                            && !DeviceUtils.isBlank(profile.getSex())) {
                        UserDatabase userDatabase = new UserDatabase(getApplicationContext());
                        // Failures from here on are only logged, so start-up goes on without main
                        // info.
                        try {
                            UserBaseBean userBase = userDatabase.selectUserBase(appBean.getCustomerNo());
                            // 旧APPのユーザの個人情報を登録
                            ApiRequest<ResultBean> registerRequest = new UserInfoRegisterRequest(getApplicationContext(), userBase, profile.getShopSid(), profile.getBirthday(), profile.getSex(), 1);
                            task.execute(registerRequest);

                            if (registerRequest.getData() != null && registerRequest.getData().isSuccess()) {
                                userDatabase.insertUserConfirm(appBean.getCustomerNo(), true, true);
                                userDatabase.saveUserInfo(appBean.getCustomerNo(), profile.getShopSid(), profile.getBirthday(),
                                        profile.getSex());

                                UserInfoBean userInfo = userDatabase.selectUserInfo(appBean.getCustomerNo());
                                appBean.setMainInfo(userInfo);
                            }
                        } catch (Exception e) {
                            FileLogger.logError(null, e);
                        }
                    }
                } catch (IOException e) {
                    FileLogger.logError(null, e);
                }
            }
        }
    }


    /**
     * Consumes the Back key press while the splash is shown, so start-up cannot be left halfway;
     * other keys pass through.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if ((event.getAction() == KeyEvent.ACTION_DOWN) && (event.getKeyCode() == KeyEvent.KEYCODE_BACK)) {
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    protected void onResume() {
        super.onResume();

    }
}
