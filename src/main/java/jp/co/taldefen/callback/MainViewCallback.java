package jp.co.taldefen.callback;

import org.apache.http.message.BasicNameValuePair;

import jp.co.taldefen.dialog.ErrorType;

/**
 * Collects title, message, loading, lifecycle and request operations behind one interface.
 */
public interface MainViewCallback {

    void finishScreen();

    void setEnabled(boolean isEnabled);
    boolean isValid(String userId, String shopId, String itemId,
                            String itemState);
    void dismissAll();
    void putValue(String key, String value);
    void putPref(String key, String value);
    void saveState(String arg1, String arg2, String arg3);

    void onItemClicked(ErrorType type);

    void showTitle(String title);
    void setTitle(String title);
    void setTab(String title);
    void setMenu(String title);
    void setBadge(String title);

    void showError(String msg);
    void showUrl(String url);
    void showMessage(String msg);
    void showDialog(String title);
    void showToast(String msg);

    void onBack();
    void reload();
    void openUrl(String url);
    void onReceive(String url);

    void showLoading();
    void hideLoading();
    void setLoadingVisible(boolean isVisible);

    void onPause();
    void onStop();
    void onStart();
    void onResume();

    /**
     * The request target is passed already split into scheme, host and path.
     */
    void startRequest(String scheme, String host, String path);
    String getShopSid();
    void setShopSid(String value);
    /**
     * value is a full BasicNameValuePair that carries its own name in addition to key.
     */
    void addRequestParam(String key, BasicNameValuePair value);
    void refresh();

    void showEmpty();
}
