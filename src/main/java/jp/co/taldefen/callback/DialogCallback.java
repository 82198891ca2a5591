/*
 * Lets a dialog report showing, confirming, cancelling and dismissal to its implementer.
 */
package jp.co.taldefen.callback;

/**
 * Dialog コールバック
 */
public interface DialogCallback {
    void onShow();
    void onConfirm();
    void onCancel();
    void onDismiss();
}
