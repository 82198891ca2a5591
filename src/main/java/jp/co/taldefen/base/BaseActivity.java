/*
 * Routes dialog callbacks to button hooks that subclasses override, and closes the activity after
 * resuming when skipDialog is set.
 */
package jp.co.taldefen.base;

import androidx.fragment.app.FragmentActivity;

import jp.co.taldefen.callback.DialogCallback;

/**
 * ダイアログだけを表示するアクティビティの基底クラス（OkCancelDialogのホスト）。
 * OkCancelDialogは肯定ボタンでonConfirm、否定ボタンと戻るキーでonCancelを呼ぶので、
 * それぞれ押されたボタンのメソッドへ渡す。
 */
public abstract class BaseActivity extends FragmentActivity implements DialogCallback {

    /**
     * 表示するダイアログが無い場合true（再開後に画面を閉じる）
     */
    protected boolean skipDialog;

    public void onPositiveButton() {
    }

    public void onNegativeButton() {
    }

    public void onNeutralButton() {
    }

    @Override
    public void onDismiss() {
    }

    @Override
    public void onCancel() {
        onNegativeButton();
    }

    @Override
    public void onConfirm() {
        onPositiveButton();
    }

    @Override
    public void onShow() {
        // onShow goes to the neutral hook, so overriding onNeutralButton also reacts to onShow.
        onNeutralButton();
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        // finish runs after every resume for as long as the flag stays true.
        if (skipDialog) {
            finish();
        }
    }
}
