package jp.co.taldefen.callback;

import jp.co.taldefen.dialog.ErrorType;

/**
 * Item コールバック
 */
public interface ShopItemCallback {
    /**
     * Selection and deselection are reported separately, and each carries an ErrorType.
     */
    void onItemSelected(ErrorType type);
    void onItemDeselected(ErrorType type);
}
