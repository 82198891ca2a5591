/*
 * Hosts one dialog chosen by the DIALOG_TYPE extra of its intent and acts on the user's answer.
 * showDialogFromIntent runs from onResume and from onNewIntent, building an OkCancelDialog for
 * BASE, PUSH_DIALOG and PUSH_NOTIFICATION, or an ErrorDialogFragment for ALERT. The button
 * callbacks then relaunch SplashActivity with the push's link, record the push-permission answer
 * in UserDatabase, or just finish. actionTaken, set by every button callback, decides in onDismiss
 * whether closing the dialog also finishes the activity.
 */
package jp.co.taldefen.activity;

import android.content.Intent;
import android.os.Bundle;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.Set;

import jp.co.taldefen.FCMIntentService;
import jp.co.taldefen.R;
import jp.co.taldefen.base.BaseActivity;
import jp.co.taldefen.callback.ErrorDialogListener;
import jp.co.taldefen.common.AppBean;
import jp.co.taldefen.common.DialogType;
import jp.co.taldefen.db.UserDatabase;
import jp.co.taldefen.dialog.ErrorType;
import jp.co.taldefen.dialog.OkCancelDialog;
import jp.co.taldefen.dialog2.ErrorDialogFragment;
import app.util2.FileLogger;

/**
 * 半透明ダイアログを表示させる用のアクティビティ。
 */
public class TransparentActivity extends BaseActivity implements ErrorDialogListener {

    /**
     * 選択後に次にアクションをとったかを保持する
     */
    private boolean actionTaken;

    /**
     * ダイアログフラグメント
     */
    protected OkCancelDialog dialogFragment = null;
    /**
     * エラーダイアログ
     */
    private ErrorDialogFragment errorDialog = null;
    /**
     * ダイアログ種別（PushDialog表示時に必要になる）
     */
    protected DialogType dialogType;

    /**
     * For BASE and PUSH_DIALOG the push is reopened through SplashActivity. WEB_ACCESS_FROM_SPLASH
     * is true only when WEB_ACCESS_PARAM is present, and the URL comes from POSITIVE_URL. Example:
     * a push with a parameter makes navigateNext open WebActivity on that URL, while one without
     * makes it start TopActivity with FROM_PUSH. ALERT and other types take the default branch and
     * just finish.
     */
    @Override
    public void onPositiveButton() {
        // 正のボタンが押された場合
        actionTaken = true;

        Intent open = getIntent();

        AppBean appBean = (AppBean) getApplication();
        boolean hasWebAccess = false;

        Intent intent = null;
        switch (dialogType) {
            default:
                // なにもしない
                break;
            case BASE:
            case PUSH_DIALOG:
                // ウェブアクセスか否かで変わる（jp.co.taldefen.WEB_ACCESS_PARAM）
                hasWebAccess = open.getStringExtra("jp.co.taldefen.WEB_ACCESS_PARAM") != null;
                // スプラッシュ画面から起動し直す
                intent = new Intent(getApplicationContext(), SplashActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra("jp.co.taldefen.WEB_ACCESS_FROM_SPLASH", hasWebAccess);
                // 次のStartActiviyに渡してもらう
                intent.putExtra("jp.co.taldefen.WEB_ACCESS_URL", open.getStringExtra("jp.co.taldefen.POSITIVE_URL"));

                intent.putExtra("jp.co.taldefen.WEB_ACCESS_PARAM", open.getStringExtra("jp.co.taldefen.WEB_ACCESS_PARAM"));
                // パラメタを渡す
                intent.putExtra("jp.co.taldefen.FROM_PUSH", true);

                // Only the selected notification is cancelled, and only for an index of 0 or more;
                // a missing extra gives -1.
                if (open.hasExtra("jp.co.taldefen.NOTIFICATION_SELECT")) {
                    int i = open.getIntExtra("jp.co.taldefen.NOTIFICATION_SELECT", -1);
                    FileLogger.debug("Notification selectDialog : " + i, null);

                    if (i >= 0) {
                        FCMIntentService.cancelNotification(this, i);
                    }
                }
                break;
            // Records consent to push notifications for the current customer number;
            // onNegativeButton records the refusal.
            case PUSH_NOTIFICATION:
                UserDatabase userManager = new UserDatabase(getApplicationContext());
                userManager.upsertPushConfirm(appBean.getCustomerNo(), true);
                break;
        }
        if (intent != null) {
            startActivity(intent);
        }
        finish();

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_transparent);
    }

    /**
     * インテント情報からダイアログを表示する
     */
    protected void showDialogFromIntent(Intent intent) {
        // The type arrives as an ordinal and is used directly as an index into
        // DialogType.copyValues(); a missing extra gives BASE. Each call replaces dialogType and
        // creates a new dialog, and onResume calls it on every resume.
        int dialogTypeInt = intent.getIntExtra("jp.co.taldefen.DIALOG_TYPE", DialogType.BASE.ordinal());
        dialogType = DialogType.copyValues()[dialogTypeInt];
        switch (dialogType) {
            case BASE:
            case PUSH_DIALOG:
                // 渡されてきたダイアログタイプのダイアログを開く
                if (intent.hasExtra("jp.co.taldefen.BUNDLE")) {
                    // The bundle goes unchanged to OkCancelDialog as its arguments; without the
                    // bundle extra no dialog is created.
                    Bundle bundle = intent.getBundleExtra("jp.co.taldefen.BUNDLE");
                    dialogFragment = new OkCancelDialog();
                    // ダイアログを表示する
                    dialogFragment.setArguments(bundle);
                    dialogFragment.show(getSupportFragmentManager(), DialogType.BASE.toString());
                } else {
                    // セットされるはずのパラメタのうちどれかが未セットの場合該当のダイアログは表示しない
                    skipDialog = true;
                }
                break;
            case PUSH_NOTIFICATION:
                // プッシュ通知の確認ダイアログ
                dialogFragment = new OkCancelDialog();
                Bundle bundle = new Bundle();
                // Unlike BASE, this dialog's texts come from string resources, and the button
                // labels are stored as resource IDs.
                bundle.putString("jp.co.taldefen.dialog.title", getString(R.string.dialog_push_title));
                bundle.putString("jp.co.taldefen.dialog.message", getString(R.string.dialog_push_body));
                bundle.putInt("jp.co.taldefen.dialog.button.positive", R.string.dialog_push_positive);
                bundle.putInt("jp.co.taldefen.dialog.button.negative", R.string.dialog_push_negative);

                dialogFragment.setArguments(bundle);
                // ダイアログを表示する
                dialogFragment.show(getSupportFragmentManager(), DialogType.PUSH_NOTIFICATION.toString());
                break;
            case ALERT:
                // An ALERT without ERROR_TYPE shows nothing and leaves the activity open. With it,
                // the ordinal indexes ErrorType.copyValues(), defaulting to SYSTEM. This path sets
                // only errorDialog, so dialogFragment stays null.
                if (intent.hasExtra("jp.co.taldefen.ERROR_TYPE")) {
                    int int_id = intent.getIntExtra("jp.co.taldefen.ERROR_TYPE", ErrorType.SYSTEM.ordinal());
                    ErrorType errorType = ErrorType.copyValues()[int_id];

                    errorDialog = new ErrorDialogFragment();
                    errorDialog.setListener(this);
                    errorDialog.showError(errorType, getSupportFragmentManager());
                }
                break;
            default:
                // 表示するダイアログがない
                skipDialog = true;
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // 中身はインテントでしか判断しかできない。
        showDialogFromIntent(getIntent());
    }

    /**
     * ダイアログが閉じられた時の処理
     */
    @Override
    public void onDismiss() {
        // Closing without an answer leaves the activity in place. After an answer, a
        // PUSH_NOTIFICATION dialog also broadcasts APP_FINISH through LocalBroadcastManager, which
        // reaches only receivers in this process, before finishing.
        if (!actionTaken) {
            // ボタン操作前に閉じられた場合は何もしない
        } else {
            // ダイアログ終了後の後処理
            if (DialogType.PUSH_NOTIFICATION == dialogType) {
                dialogFragment = null;
                Intent finishIntent = new Intent();
                finishIntent.setAction("jp.co.taldefen.APP_FINISH");
                LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(finishIntent);
                finish();
            } else {
                dialogFragment = null;
                finish();
            }
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // 新しいIntentから呼び出された場合setIntentで内容を更新しておく。

        FileLogger.debug(intent.toString(), null);
        // Intents that arrive before any OkCancelDialog exists, including while only an ALERT
        // error dialog is shown, are ignored and the current intent is kept.
        if (dialogFragment == null) {
            // ダイアログ未作成の場合は無視する。
            return;
        }
        // Returns from the recent-tasks list or the launcher bring no new dialog, so the one on
        // screen stays.
        int flags = intent.getFlags();
        if ((flags & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) == Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) {
            // タスク一覧から復帰した場合の処理はなにもしない
            FileLogger.debug("from history --return", null);
            return;
        }
        Set<String> categorys = intent.getCategories();
        if (categorys != null) {
            for (String category : intent.getCategories()) {
                if (Intent.CATEGORY_LAUNCHER.equals(category)) {
                    // ランチャーから復帰した場合の処理はなにもしない
                    FileLogger.debug("from launcher --return", null);
                    return;
                }
            }
        }
        FileLogger.debug("new dialog", null);
        // ダイアログを保持していれば削除し新しく作成する。
        this.setIntent(intent);

        // setIntent runs first so that later onResume calls rebuild the dialog from the new
        // intent. Both old dialogs are closed with dismissAllowingStateLoss, which also works
        // after the state has been saved.
        if (dialogFragment != null && dialogFragment.isDialogShowing()) {
            dialogFragment.dismissAllowingStateLoss();
        }
        if (errorDialog != null && errorDialog.isDialogShowing()) {
            errorDialog.dismissAllowingStateLoss();
        }
        showDialogFromIntent(intent);
    }

    /**
     * エラーダイアログ用（押された時に呼び出される）
     */
    @Override
    public void onErrorDismissed(ErrorType type) {
        // A closing error dialog finishes the activity only if onErrorAnswered set actionTaken
        // first.
        onDismiss();
    }

    @Override
    public void onErrorAnswered(ErrorType type) {
        actionTaken = true;
    }

    /**
     * Only PUSH_NOTIFICATION records anything, the refusal; every type then finishes.
     */
    @Override
    public void onNegativeButton() {
        // 負のボタンが押された場合
        actionTaken = true;

        AppBean appBean = (AppBean) getApplication();
        switch (dialogType) {
            case PUSH_NOTIFICATION:
                UserDatabase userManager = new UserDatabase(getApplicationContext());
                userManager.upsertPushConfirm(appBean.getCustomerNo(), false);
                break;
        }
        finish();
    }

    /**
     * Marks the answer first, so that onDismiss finishes the activity.
     */
    @Override
    public void onNeutralButton() {
        // 中立ボタンが押された場合
        actionTaken = true;
        onDismiss();
    }

}
