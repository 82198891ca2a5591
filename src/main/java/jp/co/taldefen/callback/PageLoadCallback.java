package jp.co.taldefen.callback;

import jp.co.taldefen.dialog.ErrorType;

/**
 * ページ読込 コールバック
 */
public interface PageLoadCallback {
    void onTitleSet(String title);
    void onPageStarted(String url);
    /**
     * Reports a page that failed to load, with the WebView's error code and description.
     */
    void onLoadError(ErrorType type, int errorCode, String description, String failingUrl);
    void onPageFinished(String url);
}
