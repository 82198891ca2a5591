package jp.co.taldefen.callback;

import jp.co.taldefen.dialog.ErrorType;

/**
 * Message コールバック
 */
public interface MessageCallback {
    void onTitleSet(String title);
    void onMessageSet(String message);
    /**
     * Passes an ErrorType, an int s, and a key/value pair.
     */
    void onItemAction(ErrorType type, int s, String key, String value);
    void onError(String message);
}
