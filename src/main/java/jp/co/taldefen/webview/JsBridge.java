/*
 * Exposes app features to JavaScript in a WebView, one callable method per @JavascriptInterface
 * entry. Most methods log and pass their arguments to the MainViewCallback, and skip the call when
 * that callback is null. Others act directly: they open the Wi-Fi settings, send local broadcasts,
 * read the app version, or read and write user records in UserDatabase keyed by the userMgrSid set
 * at construction. getWifiConnect checks that the device is on one fixed Wi-Fi network, fetches a
 * shop code, registers it through a second API request, and reports the outcome through
 * callWifiConnect. The page gets results either as return values or through listener callbacks.
 */
package jp.co.taldefen.webview;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteException;
import android.os.AsyncTask;
import android.provider.Settings;
import android.webkit.JavascriptInterface;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.http.ApiRequest;
import app.http.HttpRequestTask;
import app.callback.ItemCallback;
import app.util2.DeviceUtils;
import app.util2.FileLogger;
import jp.co.taldefen.R;
import jp.co.taldefen.net.SaveResultTask;
import jp.co.taldefen.api.request.AntsRequest;
import jp.co.taldefen.api.request.ShopDevRequest;
import jp.co.taldefen.dialog.ErrorType;
import jp.co.taldefen.bean.ResultBean;
import jp.co.taldefen.bean.UserConfirmBean;
import jp.co.taldefen.bean.UserInfoBean;
import jp.co.taldefen.callback.MainViewCallback;
import jp.co.taldefen.common.ResultCode;
import jp.co.taldefen.db.UserDatabase;

import org.apache.http.message.BasicNameValuePair;

/**
 * JavaScriptの橋渡しクラス。
 */
public class JsBridge {

	/**
	 * Receives most of the page's requests. It can be replaced at any time through setJsListener.
	 */
	private MainViewCallback jsListener;
	/**
	 * Used to start activities, send broadcasts, read preferences and open UserDatabase.
	 * Broadcasts and the database use its application context.
	 */
	private Context context;
	/**
	 * Key for every UserDatabase read and write in this class. getUserMgrSid returns it to the
	 * page unchanged.
	 */
	private String userMgrSid;

	///////////////////////////////////////////////
	// WEB ⇒ APPへの呼び出し api メソッド
	///////////////////////////////////////////////

	/**
	 * ビーコンスキャンを呼び出す
	 */
	@JavascriptInterface
	public void callBeaconScan() {
		FileLogger.debug(null, null);

		if(null != jsListener){
			jsListener.callBeaconScan();
		}
	}
	
	@JavascriptInterface
	public void callBrowserApp(String url, String label, String subject){
		FileLogger.debug(null, null);
		
		if(null != jsListener){
			jsListener.callBrowserApp(url);
		}
	}

	/**
	 * Webからアプリのカレンダーチェッカーを実行する
	 */
	public void callDatePicker() {
		// This overload has no @JavascriptInterface, so only Java code can call it. It passes null
		// as the initial date.
		callDatePicker(null);
	}

	/**
	 * Webからアプリのカレンダーチェッカーを実行する
	 * @param dateString 日付文字列
	 */
	@JavascriptInterface
	public void callDatePicker(String dateString){
		FileLogger.debug("dateString=" + dateString, null);
		if(null != jsListener){
			jsListener.callDatePicker(dateString);
		}
	}

	/**
	 * エラーダイアログを表示する
	 */
	@JavascriptInterface
	public void callErrDialog(String errorType) {
		FileLogger.debug("errorType = "+ errorType, null);
		if(null != jsListener){
			// The page sends an error code string, and ErrorType.fromCode maps it to the dialog
			// type to show.
			jsListener.showError(ErrorType.fromCode(errorType));
		}
	}

	@JavascriptInterface
	public void callErrDialogPref(String errorType) {
		// Does the same as callErrDialog: it logs the code, then shows the mapped error.
		FileLogger.debug("errorType = "+ errorType, null);
		if(null != jsListener){
			jsListener.showError(ErrorType.fromCode(errorType));
		}
	}

	/**
	 * Webからアプリの性別選択を実行する
	 */
	@JavascriptInterface
	public void callListDialogSex(){
		// Passes null as the current gender.
		callListDialogSex(null);
	}

	/**
	 * Webからアプリの性別選択を実行する
	 */
	@JavascriptInterface
	public void callListDialogSex(String sexString){
		FileLogger.debug("gender=" + sexString, null);
		if(null != jsListener){
			jsListener.callListDialogSex(sexString);
		}
	}

	/**
	 * 電話を呼び出す
	 */
	@JavascriptInterface
	public void callTelephone(String tel) {
		if(null != jsListener){
			jsListener.callTelephone(tel);
		}
	}

	@JavascriptInterface
	public boolean callTopMenu() {
		/**
		 * WIFI設定画面を展開
		 */
		Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
		// NEW_TASK lets startActivity work from a context that is not an Activity.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		Intent serviceIntent = new Intent("jp.co.taldefen.START_SERVICE");
		// The broadcast is sent before the settings screen opens. Only receivers in this process
		// that are registered with LocalBroadcastManager get it.
		LocalBroadcastManager.getInstance(context.getApplicationContext()).sendBroadcast(serviceIntent);
		context.startActivity(intent);

		// The return value is always true.
		return true;
	}

	/**
	 * 各種ヘッダー、フッターの表示／非表示を設定する
	 */
	@JavascriptInterface
	public boolean ctrlHeaderFooter() {
		jsListener.ctrlHeaderFooter();
		return true;
	}

	/**
	 * ビデオアップロード画面を表示する
	 * 
	 * @param url アップロード対象ビデオのURL
	 */
	@JavascriptInterface
	public void callUploadVideo(String url) {
		FileLogger.debug(null, null);

		if (null != jsListener) {
			jsListener.callUploadVideo(url);
		}
	}

	/**
	 * ビデオプレーヤー画面を表示する
	 * 
	 * @param url
	 *            再生対象ビデオのURL
	 */
	@JavascriptInterface
	public void callVideoPlayer(String url) {
		FileLogger.debug(null, null);

		if(null != jsListener){
			jsListener.callVideoPlayer(url);
		}
	}

	/**
	 * ビデオレコーダーを起動
	 * 
	 */
	@JavascriptInterface
	public void callVideoRecorder() {
		FileLogger.debug(null, null);

		if(null != jsListener){
			jsListener.callVideoRecorder();
		}
	}

	/**
	 * 端末のWIFI設定画面を立ち上げる
	 */
	@JavascriptInterface
	public void callWiFiSetting() {
		FileLogger.debug(null, null);

		Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	/**
	 * インジケーターを非表示にする
	 */
	@JavascriptInterface
	public void dismissIndicator() {
		FileLogger.debug(null, null);

		if(null != jsListener){
			jsListener.setIndicatorVisible(false);
		}
	}

	/**
	 * アプリ終了のブロードキャストを送信する
	 */
	@JavascriptInterface
	public void finishApp() {
		FileLogger.debug(null, null);

		Intent localIntent = new Intent();
		localIntent.setAction("jp.co.taldefen.APP_FINISH");
		// The bridge ends nothing itself. The request reaches only local receivers registered for
		// this action.
		LocalBroadcastManager.getInstance(context.getApplicationContext()).sendBroadcast(localIntent);
	}

	/**
	 * 管理者ログイン状態を登録する。
	 */
	@JavascriptInterface
	public void registAdminLoginStatus(String expireTime,
			String lockTime, String lockFlag) {
		FileLogger.debug(null, null);

		if(null != jsListener){
			jsListener.registAdminLoginStatus(expireTime, lockTime, lockFlag);
		}
	}

	/**
	 * 管理者ログイン状態を取得する
	 */
	@JavascriptInterface
	public void getAdminLoginStatus() {
		FileLogger.debug(null, null);

		if(null != jsListener){
			jsListener.getAdminLoginStatus();
		}
	}

	/**
	 * アプリのバージョン名を返す。取得できない場合はエラーメッセージを返す。
	 */
	@JavascriptInterface
	public String getAppVersion() {
		FileLogger.debug(null, null);

		String rtn = "";
		try {
			rtn = this.context.getPackageManager().getPackageInfo(this.context.getPackageName(), PackageManager.GET_ACTIVITIES).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			FileLogger.logError(null, e);
			// On failure the page receives a localized message instead of a version name, and both
			// are plain strings.
			rtn = this.context.getString(R.string.app_version_notfound);
		}
		return rtn;
	}

	@JavascriptInterface
	public void getCustomerData() {
		FileLogger.debug(null, null);

		if(null != jsListener){
			jsListener.getCustomerData();
		}
	}

	/**
	 * お気に入りクーポンデータを契機とした動作
	 */
	@JavascriptInterface
	public void getFavoriteCouponList() {
		FileLogger.debug(null, null);

		if(null != jsListener){
			jsListener.getFavoriteCouponList();
		}
	}

	@JavascriptInterface
	public int getPermitInfo() {
		FileLogger.debug(null, null);

		// Stays 0 when no confirmation record exists for userMgrSid or the query throws. A thrown
		// error also shows an INTERNAL error.
		int rtn = 0;
		try {
			// ユーザー管理SIDをキーに取得
			UserDatabase userDb = new UserDatabase(context.getApplicationContext());
			UserConfirmBean userConfirm = userDb.selectUserConfirm(userMgrSid);
			if (null != userConfirm) {
				rtn = userConfirm.getPush();
			}

		} catch (Exception e) {
			FileLogger.logError(null, e);
			if(null != jsListener){
				jsListener.showError(ErrorType.INTERNAL);
			}
		}
		return rtn;
	}

	@JavascriptInterface
	public void getRecordVideo() {
		FileLogger.debug(null, null);

		if(null != jsListener){
			jsListener.getRecordVideo();
		}
	}

	@JavascriptInterface
	public void getRecorderStatus() {
		FileLogger.debug(null, null);

		if(null != jsListener){
			jsListener.getRecorderStatus();
		}
	}

	/**
	 * ユーザー情報から店舗情報を返す。
	 */
	@JavascriptInterface
	public String getShopData() {
		FileLogger.debug(null, null);

		// Stays null when no user record exists or the query fails. A failure also shows an
		// INTERNAL error.
		String rtn = null;
		try {
			// ユーザー管理SIDをキーに取得
			UserDatabase userDb = new UserDatabase(context.getApplicationContext());
			UserInfoBean userInfo = userDb.selectUserInfo(userMgrSid);
			if (null != userInfo) {
				rtn = userInfo.getShop();
			}

		} catch (Exception e) {
			FileLogger.logError(null, e);
			if(null != jsListener){
				jsListener.showError(ErrorType.INTERNAL);
			}
		}
		return rtn;
	}

	/**
	 * ユーザー管理SIDを返す。
	 */
	@JavascriptInterface
	public String getUserMgrSid() {
		FileLogger.debug(null, null);

		return this.userMgrSid;
	}

	@JavascriptInterface
	public void getUserPosition() {
		FileLogger.debug(null, null);

		if (null != jsListener) {
			jsListener.getUserPosition();
		}
	}

	@JavascriptInterface
	public String getUuid() {
		FileLogger.debug(null, null);
		
		// An empty string is returned when no listener is set.
		String result = "";
		if (null != jsListener) {
			result = jsListener.getUuid();
		}
		return result;
	}

	@JavascriptInterface
	public void getWifiConnect() {
		FileLogger.debug(null, null);

		// With no listener there is nowhere to send the result, so the network check is skipped
		// too.
		if (null == jsListener) {
			return;
		}

		String wifiName = DeviceUtils.getWifiSsid(context);
		// The SSID is accepted with or without surrounding double quotes. On any other network the
		// page gets an empty shop code at once and no request is made.
		if(!"-TALDEFEN_SPOT-".equals(wifiName) && !"\"-TALDEFEN_SPOT-\"".equals(wifiName)) {
			jsListener.callWifiConnect("");
			return;
		}

		String rtn = null;
		HttpRequestTask task = null;
		ApiRequest<String> obj = null;

		task = new SaveResultTask(this.context);
		obj = new jp.co.taldefen.api.request.AntsRequest(this.context);
		try {
			task.execute(obj);
			// The AntsRequest result is read here and trimmed. A null or blank value then counts
			// as no shop.
			rtn = obj.getData();

			if (null != rtn) {
				rtn = rtn.trim();
			}

			// 戻り値が空なら値なし返す
			if (DeviceUtils.isBlank(rtn)){
				rtn = null;
			} else {
				// マッチング条件
				// ・先頭に半角英字(A)が1文字
				// ・先頭の半角英字のあとに半角数値が8文字
				Pattern pattern = Pattern.compile("^A[0-9]{8}$");
				// For example, "A12345678" passes, while "A1234567" or "B12345678" becomes null
				// and is reported as an empty code.
				Matcher matcher = pattern.matcher(rtn);
				if (!matcher.find()) {
					rtn = null;
				}
			}
		} catch (IOException e) {
			// An IOException is only logged. rtn stays null if the throw happens before getData
			// returns, so the page gets an empty code.
			FileLogger.logError(null, e);
		}

		// 取得結果が正常でない場合
		if (DeviceUtils.isBlank(rtn)) {
			jsListener.callWifiConnect("");
		} else {
			//1.データ読み込み
			SharedPreferences pref = context.getSharedPreferences(
					"tsubame_pref", Context.MODE_PRIVATE);
			// cstNo and uuid are null if they were never saved, and they are passed to
			// ShopDevRequest as they are.
			String cstNo = pref.getString("cstNo", null);
			String uuid = pref.getString("uuid", null);
			// The validated code, for example A12345678, is sent to the registration API. On
			// success the same code goes back to the page.
			String shopCd = rtn;

			//2.お客さま位置情報登録APIの呼び出し
			ApiRequest<ResultBean> shopDevObj = new ShopDevRequest(this.context, cstNo, uuid, shopCd);
			AsyncTask shopDevTask = new SaveResultTask(this.context);

			shopDevObj.setCallback(new ItemCallback() {
				@Override
				public void onItem(int type, int statusCode, Object obj) {
					ResultBean result = (ResultBean) obj;

					//HTTP通信が失敗した場合
					if (-1 >= statusCode){
						// A status code of -1 or below means no HTTP result, and the page gets an
						// empty code.
						FileLogger.logError("EnergiaHttpRequest.STATUS_NO_VALUE", null);
						jsListener.callWifiConnect("");
						return;
					}

					//3.画面更新
					if(null != result && result.isSuccess() && ResultCode.IS_SHOP_DEV.valueText().equals(result.getResult())) {
						try {
							UserDatabase userDb = new UserDatabase(context.getApplicationContext());
							userDb.resetAndInsertCheckin(userMgrSid);
						} catch (SQLiteException e) {
							// A database error is only logged, and the page still receives the
							// shop code.
							FileLogger.logError(null, e);
						}

						//コールバック関数呼び出し
						jsListener.callWifiConnect(shopCd);
					} else {
						FileLogger.logError("null == result || !result.isNoError() || !ResultCode.IS_SHOP_DEV.getStrCode().equals(result.getResult()))", null);
						jsListener.callWifiConnect("");
					}
				}
			});

			// Starts the registration request. The page hears the outcome only through the
			// callback above.
			shopDevTask.execute(new ApiRequest[]{shopDevObj});
		}
	}

	/**
	 * 同意状態を登録する
	 */
	@JavascriptInterface
	public boolean giveAgreed() {
		FileLogger.debug(null, null);

		boolean rtn = false;
		// 新規データ更新処理を呼ぶ
		UserDatabase userDb = new UserDatabase(context.getApplicationContext());
		// Records agreement as true for this user. The listener is told whether the write
		// succeeded, and the same flag is returned to the page.
		rtn = userDb.upsertAgreeConfirm(userMgrSid, true);
		jsListener.giveAgreed(rtn);

		return rtn;
	}

	/**
	 * クーポン画面へ遷移を行う。
	 */
	@JavascriptInterface
	public void mvCpn(String cpnSid) {
		FileLogger.debug("cpnSid = " + cpnSid, null);

		if (null != jsListener) {
			// Opens the coupon screen with cpnSid as its only parameter.
			jsListener.mvCpn("coupon", new BasicNameValuePair("cpnSid", cpnSid));
		}
	}

	@JavascriptInterface
	public void pushWebBtn() {
		FileLogger.debug(null, null);

		if(null != jsListener){
			jsListener.pushWebBtn();
		}
	}

	/**
	 * 顧客データを登録する
	 */
	@JavascriptInterface
	public void registCustomerData(String shop, String shopName, String birth, String sex) {		
		FileLogger.debug("shop = " + shop + "shopName = " + shopName + " birth = " + birth + " sex = " + sex, null);
		 
		// The listener is asked first, and only a true result leads to a local save. shopName goes
		// only to the listener, while the stored row keeps shop, birth and sex. A save returns to
		// the top screen; either failure shows IF_CONNECT.
		if(jsListener.registUserInfo(shop, shopName, birth, sex)) {
			UserDatabase userDb = new UserDatabase(context.getApplicationContext());
			boolean rtn = userDb.saveUserInfo(userMgrSid, shop, birth, sex);
			
			if (rtn) {
				jsListener.returnToTop();
			} else {
				jsListener.showError(ErrorType.IF_CONNECT);
			}
		}
		else {
			jsListener.showError(ErrorType.IF_CONNECT);
		}
	}

	/**
	 * 通知情報の設定値を更新する
	 * 
	 * @param notice
	 * 			0：許諾せず<br>
	 * 			1：許諾する
	 */
	@JavascriptInterface
	public boolean registPermitInfo(String notice) {
		FileLogger.debug("permit = " + notice, null);

		boolean rtn = false;
		try {
			// 新規データ更新処理を呼ぶ
			UserDatabase userDb = new UserDatabase(context.getApplicationContext());
			// Only the exact string "1" turns push on. "0", null or any other value stores false.
			rtn = userDb.upsertPushConfirm(userMgrSid, "1".equals(notice));
		} catch (Exception e) {
			FileLogger.logError(null, e);
			if(null != jsListener){
				jsListener.showError(ErrorType.INTERNAL);
			}
		}
		// false also covers a thrown error, which additionally shows an INTERNAL error.
		return rtn;

	}

	@JavascriptInterface
	public void sendAppDebug(String key, String value) {
		FileLogger.debug(null, null);

		if(null != jsListener){
			jsListener.sendAppDebug(key, value);
		}
	}

	@JavascriptInterface
	public void sendDelFavoriteCoupon(String message) {
		FileLogger.debug(null, null);

		if(null != jsListener){
			jsListener.sendDelFavoriteCoupon(message);
		}
	}

	/**
	 * ページ名を通知する
	 */
	@JavascriptInterface
	public void sendPageName(String pageName) {
		FileLogger.debug("pageName = " + pageName, null);

		if(null != jsListener){
			jsListener.sendPageName(pageName);
		}
	}

	/**
	 * お気に入りクーポンを登録する
	 */
	@JavascriptInterface
	public void sendRegistFavoriteCoupon(String tabId) {
		FileLogger.debug(null, null);

		if(null != jsListener){
			jsListener.sendRegistFavoriteCoupon(tabId);
		}
	}

	@JavascriptInterface
	public void sendShopName(String shopName) {
		FileLogger.debug("shopName = " + shopName, null);

		if(null != jsListener){
			jsListener.sendShopName(shopName);
		}
	}

	@JavascriptInterface
	public void sendTwoSides() {
		FileLogger.debug(null, null);

		if(null != jsListener){
			jsListener.sendTwoSides();
		}
	}

	@JavascriptInterface
	public void sendUseCoupon(String cpnSid, String srlNo, String time) {
		FileLogger.debug(null, null);

		if(null != jsListener){
			jsListener.sendUseCoupon(cpnSid, srlNo, time);
		}
	}


	/**
	 * ローディング画面を表示する
	 */
	@JavascriptInterface
	public void showIndicator() {
		FileLogger.debug(null, null);

		if(null != jsListener){
			jsListener.setIndicatorVisible(true);
		}
	}

	/**
	 * 生年月日の設定値を更新する
	 */
	@JavascriptInterface
	public void updateBirth(String birth) {
		FileLogger.debug("birth = " + birth, null);

		if(null != jsListener){
			jsListener.updateBirth(birth);
		}
	}

	/**
	 * マイ・ショップの設定値を更新する
	 * 
	 * @param shopCd
	 * 			店舗コード
	 */
	@JavascriptInterface
	public void updateMyShop(String shopCd, String shopName) {
		FileLogger.debug("shopId = " + shopCd + ",shopName = " + shopName, null);
		
		if(null != jsListener){
			jsListener.updateMyShop(shopCd, shopName);
		}
	}

	/**
	 * 通知情報の設定値を更新する
	 * 
	 * @param notice
	 * 			0：許諾しない<br>
	 * 			1：許諾する
	 */
	@JavascriptInterface
	public boolean updateNotice(String notice) {
		FileLogger.debug("permit = " + notice, null);

		// Delegates entirely, so the same "1" rule and error handling apply.
		return registPermitInfo(notice);
	}

	/**
	 * 性別の設定値を更新する
	 */
	@JavascriptInterface
	public void updateSex(String sex) {
		FileLogger.debug("sex = " + sex, null);
		
		if(null != jsListener){
			jsListener.updateSex(sex);
		}
	}

	/**
	 * エリアの設定値を更新する
	 * 
	 * @return true：成功<br>
	 * 		false：失敗
	 */
	@JavascriptInterface
	public boolean updateUserArea(String area) {
		FileLogger.debug("shopId = " + area, null);

		UserDatabase userDb = new UserDatabase(context.getApplicationContext());
		try {
			
			// The area replaces only the shop field, and the stored birth and sex are kept. With
			// no record or on an error, control falls through to the IF_CONNECT error and false.
			UserInfoBean userInfo= userDb.selectUserInfo(userMgrSid);
			if(null != userInfo){
				return userDb.saveUserInfo(userMgrSid, area, userInfo.getBirth(), userInfo.getSex());
			}
		} catch (Exception e) {
			FileLogger.logError(null, e);
		}
		

		if(null != jsListener){
			jsListener.showError(ErrorType.IF_CONNECT);
		}
		return false;
	}

	/**
	 * コンストラクタ
	 */
	public JsBridge(final Context context, MainViewCallback listener, final String userMgrSid) {
		this.context = context;
		// context and userMgrSid are fixed for the bridge's lifetime. Only the listener can change
		// later.
		this.userMgrSid = userMgrSid;

		setJsListener(listener);
	}

	/**
	 * jsのリスナの設定
	 */
	public void setJsListener(MainViewCallback listener) {
		// Applies to every later bridge call. A null listener turns most forwarding methods into
		// no-ops.
		jsListener = listener;
	}
}
