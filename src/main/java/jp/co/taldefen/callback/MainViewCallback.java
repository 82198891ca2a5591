package jp.co.taldefen.callback;

import org.apache.http.message.BasicNameValuePair;

import jp.co.taldefen.dialog.ErrorType;

/**
 * The web screen's side of the JavaScript bridge: each method carries out the bridge call of the
 * same name, or the part of it that needs the screen.
 */
public interface MainViewCallback {

    void getAdminLoginStatus();

    void setIndicatorVisible(boolean visible);
    boolean registUserInfo(String shop, String shopName, String birth,
                            String sex);
    void callVideoRecorder();
    void updateMyShop(String shopCd, String shopName);
    void sendAppDebug(String key, String value);
    void registAdminLoginStatus(String flag, String userId, String uuid);

    void showError(ErrorType type);

    void callVideoPlayer(String url);
    void callListDialogSex(String sex);
    void sendRegistFavoriteCoupon(String cpnSid);
    void sendShopName(String shopName);
    void sendPageName(String pageName);

    void updateBirth(String birth);
    void callDatePicker(String dateString);
    void sendDelFavoriteCoupon(String cpnSid);
    void updateSex(String sex);
    void callWifiConnect(String shopCd);

    void getRecordVideo();
    void returnToTop();
    void callUploadVideo(String url);
    void callBrowserApp(String url);

    void ctrlHeaderFooter();
    void getFavoriteCouponList();
    void giveAgreed(boolean agreed);

    void getUserPosition();
    void callBeaconScan();
    void pushWebBtn();
    void sendTwoSides();

    /**
     * The coupon's sid, the shop's sid and the time of use, as the page gives them.
     */
    void sendUseCoupon(String cpnSid, String shopSid, String usedTime);
    String getUuid();
    void callTelephone(String tel);
    /**
     * value is a full BasicNameValuePair that carries its own name in addition to key.
     */
    void mvCpn(String key, BasicNameValuePair value);
    void getRecorderStatus();

    void getCustomerData();
}
