package jp.co.taldefen.callback;

import jp.co.taldefen.dialog.ErrorType;

/**
 * エラーダイアログ コールバック
 */
public interface ErrorDialogListener {
    /**
     * OK and the back key are reported in onErrorAnswered; onErrorDismissed follows once the
     * dialog is gone. Each carries the dialog's ErrorType.
     */
    void onErrorDismissed(ErrorType type);
    void onErrorAnswered(ErrorType type);
}
