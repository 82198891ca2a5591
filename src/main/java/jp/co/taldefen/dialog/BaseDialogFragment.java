/*
 * Base dialog fragment that adds a null-safe showing check, skips show() when no FragmentManager
 * is given, and keeps the saved-state Bundle from ever being empty.
 */
package jp.co.taldefen.dialog;

import android.app.Dialog;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

/**
 * Fragment によるダイアログの基底クラス.
 */
public class BaseDialogFragment extends DialogFragment {

    public BaseDialogFragment() {
        super();
    }

    /**
     * ダイアログ表示中か否か.
     *
     * @return ダイアログ表示中の場合 true
     */
    public boolean isDialogShowing() {
        boolean ret = false;
        // getDialog() is null before onCreateDialog has run or after the dialog is torn down, so
        // that case reports false.
        Dialog dlg = this.getDialog();

        if (dlg != null) {
            ret = dlg.isShowing();
        }

        return ret;
    }

    /**
     * 状態情報保存.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The dummy key is written only after super has stored its state, so it is added just when
        // nothing else was saved.
        super.onSaveInstanceState(outState);

        if (outState.isEmpty()) {
            // 空の Bundle にしないためのダミー値
            outState.putBoolean("WORKAROUND_FOR_BUG_19917_KEY", true);
        }
    }

    /**
     * FragmentManager が null の場合は表示しない.
     */
    @Override
    public void show(FragmentManager manager, String tag) {
        if (manager != null) {
            super.show(manager, tag);
        }
    }

}
