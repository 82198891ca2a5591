/*
 * Receives Firebase data messages, turns the JSON under the "json" key into stored settings and a
 * notification that opens SplashActivity with a target web URL and query, and sends the device
 * token to the server when Firebase issues a new one. While a message is handled it holds a
 * partial wake lock of up to 60 seconds, kept in a static SparseArray keyed by a rolling request
 * ID. IDs of posted notifications sit in a static FIFO queue capped by the max_message_count
 * resource. The oldest entry is cancelled when the cap is reached, and
 * NotificationDeleteIntentService removes IDs as the user dismisses notifications.
 */
package jp.co.taldefen;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.util.SparseArray;

import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import app.http.ApiRequest;
import app.http.HttpRequestTask;
import app.util2.BeanMapper;
import app.util2.DeviceUtils;
import app.util2.FileLogger;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;

import jp.co.taldefen.activity.SplashActivity;
import jp.co.taldefen.bean.PushFunctionBean;
import jp.co.taldefen.bean.PushMessageBean;
import jp.co.taldefen.bean.ResultBean;
import jp.co.taldefen.bean.UserBaseBean;
import jp.co.taldefen.bean.UserConfirmBean;
import jp.co.taldefen.bean.UserInfoBean;
import jp.co.taldefen.common.AppBean;
import jp.co.taldefen.db.UserDatabase;
import jp.co.taldefen.net.SaveResultTask;
import jp.co.taldefen.api.request.ActiRequest;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class FCMIntentService extends FirebaseMessagingService {

	/**
	 * Next wake-lock request ID; it starts at 1 and goes back to 1 if it wraps past
	 * Integer.MAX_VALUE, so every ID handed out is positive.
	 */
	private static int wakeLockSeq = 1;
	/**
	 * Wake locks held by messages still being handled, keyed by request ID; this map is also the
	 * monitor that guards wakeLockSeq.
	 */
	private static final SparseArray<PowerManager.WakeLock> wakeLocks = new SparseArray<PowerManager.WakeLock>();
	/**
	 * ID for the next posted notification, also passed as the select and clear extras so the tap
	 * and dismiss handlers know which notification they belong to.
	 */
	private static int notificationId = 0;
	/**
	 * Incremented twice per notification, once for the content intent and once for the delete
	 * intent, so each PendingIntent gets its own request code and FLAG_CANCEL_CURRENT does not
	 * replace an earlier notification's intent.
	 */
	private static int pendingRequestCode = 0;
	/**
	 * IDs of posted notifications, oldest first; showNotification trims it to max_message_count
	 * and cancelNotification removes single entries.
	 */
	private static Queue<Integer> activeNotificationIds = new LinkedList<Integer>();
	
	@Override
	public void onMessageReceived(RemoteMessage message){

		// The data payload is copied into a Bundle, but only its "json" entry is used, and a
		// message without it is logged and dropped before any lock is taken.
		String sender = message.getFrom();
		Map<String, String> map = message.getData();
		Bundle extras = new Bundle();
		for(Map.Entry<String, String> entry : map.entrySet()){
			extras.putString(entry.getKey(), entry.getValue());
		}
		if (!extras.containsKey("json")){
			FileLogger.logError("push message is null.", null);
			return;
		}
		final String jsonStr = extras.getString("json");
		FileLogger.debug("GCM onMessage-------------", null);
		FileLogger.debug("GCM from=" + sender, null);
		FileLogger.debug("GCM jsonStr=" + jsonStr, null);

		int wakeLockID = -1;

		try {
			final JSONObject jsonObject = new JSONObject(jsonStr);
			PushMessageBean msg = null;
			PushFunctionBean func = null;
			final AppBean app = (AppBean) this.getApplication();

			final UserDatabase userDatabase = new UserDatabase(this.getApplicationContext());
			// Looked up before the push check; info is read later only when the payload has a func
			// section.
			final UserInfoBean info = userDatabase.selectUserInfo(app.getCustomerNo());

			// Settings from the "aps" and "func" objects are applied to the application before the
			// push-enabled check, so they take effect even for users who have push turned off.
			if(jsonObject.has("aps")){
				msg = BeanMapper.fromJson(jsonObject.getString("aps"), PushMessageBean.class);
				app.setUserSettings(msg);
			}
			if(jsonObject.has("func")){
				func = BeanMapper.fromJson(jsonObject.getString("func"), PushFunctionBean.class);
				app.setAppSettings(func);
			}
			String alertMessage = null;
			// A missing or blank alert leaves alertMessage null, so the notification is posted
			// with no text.
			if (msg != null && !DeviceUtils.isBlank(msg.getAlert())) {
				alertMessage = msg.getAlert();
			}

			//Push通知の受け入れ可否チェック
			boolean isPushEnabled = isPushEnabled(this);
			// Returning here skips the release block below, but no lock has been acquired yet, so
			// there is nothing to release.
			if (!isPushEnabled) {
				FileLogger.debug("push message disable.", null);
				return;
			}

			// ロックを取得する
			wakeLockID = acquireWakeLock(this);

			//遷移先リクエストアドレス
			final String baseUrl = getString(R.string.web_url_base);
			// Default page, used when the payload has no func section or func gives no page; it is
			// appended to web_url_base.
			String reqUrl = "chirashi_list.php";

			//リクエストパラメータ
			String reqParam = null;

			//設定がある場合は指定ページへ
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			// Query parameters come only from func; with no func, params stays empty, reqParam
			// stays null and the notification's splash flag becomes false.
			if (func != null) {
				if(func.getPage() !=null){
					reqUrl = func.getPage();
				}
				//店舗コード(info.shop)
				if(!DeviceUtils.isBlank(info.getShop())){
					params.add(new BasicNameValuePair("shopSid", info.getShop()));
				}
				if(!DeviceUtils.isBlank(func.getClassId())){
					params.add(new BasicNameValuePair("classId", func.getClassId()));
				}
				// type=mypage is added whenever func exists, so params is never empty in that
				// case.
				params.add(new BasicNameValuePair("type", "mypage"));
			}

			//パラメータがある場合はリクエストパラメータ用へセット
				if (!params.isEmpty()) {
					try {
						// If encoding fails, the error is logged and reqParam stays null, which
						// the notification treats as having no parameters.
						reqParam = DeviceUtils.buildQuery(params);
					} catch (UnsupportedEncodingException e) {
						FileLogger.logError(null, e);
					}
				}

			//通知を投げる
			final String appName = getString(R.string.app_name_enviroment);
			showNotification(appName, alertMessage, baseUrl + reqUrl, reqParam);

		} catch (JSONException e) {
			FileLogger.logError(null, e);
		} catch(Exception e) {
			FileLogger.logError(null, e);
		}

		// ロックを解除する
		if(wakeLockID != -1 && wakeLockID != 0){
			synchronized (wakeLocks) {
				PowerManager.WakeLock w = wakeLocks.get(wakeLockID);
				if(w != null){
					w.release();
					wakeLocks.remove(wakeLockID);
				}
			}
		}
		
	}

	@Override
	public void onNewToken(String token) {
		try {
			registerDeviceToken(token);
		}catch(Exception e){
			FileLogger.logError(null, e);
		}
	}

	/**
	 * 新しいリクエストID
	 */
	private static int newRequestId() {
		// The lock is re-entrant, so acquireWakeLock can call this while it already holds the same
		// monitor.
		synchronized (wakeLocks) {
			int id = wakeLockSeq++;
			if (wakeLockSeq <= 0) {
				wakeLockSeq = 1;
			}
			return id;
		}
	}

	/**
	 * Posts one notification, sets up its tap and dismiss intents, and records its ID in
	 * activeNotificationIds.
	 */
	private void showNotification(String appName, String message, String reqUrl, String requestParam) {
		try {
			// The channel starts as null and is set to channel_id_push on API 26 and later,
			// further down.
			NotificationCompat.Builder builder = new NotificationCompat.Builder(this, (String) null);
			builder.setTicker(message);
			builder.setContentTitle(appName);
			builder.setContentText(message);
			builder.setSmallIcon(R.drawable.ic_launcher_notify);

			// True only when a query string exists; SplashActivity receives this flag along with
			// the URL and the parameters.
			final boolean isFromSplash = (requestParam != null);
			final Intent notificationIntent = new Intent(this.getApplicationContext(), SplashActivity.class);
			notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			notificationIntent.putExtra("jp.co.taldefen.WEB_ACCESS_FROM_SPLASH", isFromSplash);
			notificationIntent.putExtra("jp.co.taldefen.WEB_ACCESS_URL", reqUrl);
			notificationIntent.putExtra("jp.co.taldefen.WEB_ACCESS_PARAM", requestParam);

			notificationIntent.putExtra("jp.co.taldefen.FROM_PUSH", true);
			// notificationId is read here, before the increment at the end of the method, so this
			// extra matches the ID passed to notify.
			notificationIntent.putExtra("jp.co.taldefen.NOTIFICATION_SELECT", notificationId);
			
			builder.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS);
			//通知キャンセル時の処理起動
			final Intent deleteIntent = new Intent(getApplicationContext(), NotificationDeleteIntentService.class);
			// When the user dismisses the notification, NotificationDeleteIntentService receives
			// this ID and removes it from the queue.
			deleteIntent.putExtra("jp.co.taldefen.NOTIFICATION_CLEAR", notificationId);
			//Android12以降対応
			int flag;
			// Android 12 requires every PendingIntent to declare its mutability, so FLAG_MUTABLE
			// is added on S and later.
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S){
				flag = PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_CANCEL_CURRENT;
			}else{
				flag = PendingIntent.FLAG_CANCEL_CURRENT;
			}
			TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);

			stackBuilder.addNextIntent(notificationIntent);
			// Each notification takes two request codes: the first notification uses 0 and 1, the
			// second uses 2 and 3.
			PendingIntent stackPendingIntent = stackBuilder.getPendingIntent(pendingRequestCode++, flag);
			PendingIntent deletePendingIntent = PendingIntent.getService(this, pendingRequestCode++, deleteIntent, flag);


			builder.setDeleteIntent(deletePendingIntent);

			builder.setContentIntent(stackPendingIntent);
			NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
				builder.setChannelId("channel_id_push");
			}


			notificationManager.notify(notificationId, builder.build());
			final int id = notificationId;
			// The cap is checked after notify; with max_message_count 3 and IDs 0, 1 and 2 queued,
			// posting ID 3 cancels 0 and leaves 1, 2 and 3 in the queue.
			final int size = getResources().getInteger(R.integer.max_message_count);
			if(activeNotificationIds.size() >= size){
				Integer i = activeNotificationIds.poll();
				notificationManager.cancel(i.intValue());

			}
			activeNotificationIds.offer(id);
			// If an exception is thrown earlier in this method, the increment is skipped and the
			// next notification reuses the same ID.
			notificationId++;
		}catch(Exception e){
			FileLogger.logError(null, e);
		}
	}

	/**
	 * Saves the new token locally, then sends it to the server through ActiRequest, together with
	 * the stored customer's base record.
	 */
	private void registerDeviceToken(String deviceToken) {

		//アプリ内にデバイストークンを保存
		final SharedPreferences pref = getSharedPreferences("tsubame_pref", Context.MODE_PRIVATE);
		final SharedPreferences.Editor editor = pref.edit();
		// The token is stored before the server call, so it is kept even when that call fails or
		// no customer number exists.
		editor.putString("devTkn", deviceToken);
		editor.apply();

		//Actiへ登録
		try {
			ApiRequest<ResultBean> request = null;
			final HttpRequestTask task = new SaveResultTask(this.getApplicationContext());
			final UserDatabase userDatabase = new UserDatabase(this.getApplicationContext());
			//会員情報取得
			String customerNo = pref.getString("cstNo", null);
			String errorMsg = null;
			// Without cstNo in preferences, no request is sent and the token stays only in
			// preferences.
			if (customerNo != null) {
				UserBaseBean user = userDatabase.selectUserBase(customerNo);
				user.setDevTkn(deviceToken);
				request = new ActiRequest(this.getApplicationContext(), user);
				task.execute(request);
				// The result is read right after execute. Success needs a non-null ResultBean with
				// both success flags set, and any other outcome is logged as an auth failure.
				ResultBean resultBean = request.getData();
				if(resultBean != null && resultBean.isResultSuccess() && resultBean.isSuccess()){

				}else{
					errorMsg = "Is Acti error(auth failed)";
					FileLogger.logError(errorMsg, null);
				}
			}else{
				errorMsg = "cstNo is null";
				FileLogger.logError(errorMsg, null);
			}
		}catch(Exception e){
			FileLogger.logError(null, e);
		}
	}

	/**
	 * Push is allowed only when a customer number is stored and that customer's confirm record has
	 * push set to 1; a missing record or a database error gives false.
	 */
	private static boolean isPushEnabled(Context context) {
		final SharedPreferences pref = context.getSharedPreferences("tsubame_pref", Context.MODE_PRIVATE);
		final String KEY_CUSTOMER_NO = "cstNo";
		boolean isPushEnabled = false;
		if (pref.contains(KEY_CUSTOMER_NO)) {
			final String customerNo = pref.getString(KEY_CUSTOMER_NO, null);
			try {
				final UserDatabase db = new UserDatabase(context.getApplicationContext());
				UserConfirmBean userConfirm = db.selectUserConfirm(customerNo);
				if(userConfirm != null){
					isPushEnabled = 1 == userConfirm.getPush();
				}
			}catch (Exception e) {
				FileLogger.logError(null, e);
			}
		}
		return isPushEnabled;
	}

	/**
	 * Removes messageId by draining the queue and re-offering the other IDs in their original
	 * order, then cancels that notification; with an empty queue nothing is cancelled.
	 */
	public static void cancelNotification(Context context, int messageId) {
		if (activeNotificationIds.size() > 0){
			List<Integer> list = new ArrayList<>();
			// The size is taken before polling because the queue shrinks while it is drained.
			final int count = activeNotificationIds.size();
			for(int i = 0; i < count; i++){
				Integer id = activeNotificationIds.poll();
				if(id.intValue() != messageId){
					list.add(id);
				}
			}
			for(int i = 0; i < list.size(); i++){
				activeNotificationIds.offer(list.get(i));
			}
			NotificationManager nm = (NotificationManager) context.getSystemService(NOTIFICATION_SERVICE);
			nm.cancel(messageId);
		}
	}

	/**
	 * Empties the tracked IDs and cancels every notification this app has posted.
	 */
	public static void cancelAllNotifications(Context context) {
		if (activeNotificationIds.size() > 0){
			activeNotificationIds.clear();
		}
		NotificationManager nm = (NotificationManager) context.getSystemService(NOTIFICATION_SERVICE);
		nm.cancelAll();
	}
	
	/**
	 * Takes a partial wake lock that ends on its own after 60 seconds and returns the positive ID
	 * it is stored under, for the release in onMessageReceived.
	 */
	public static int acquireWakeLock(Context context){
		//ロックの要求ID
		synchronized (wakeLocks) {
			int id = newRequestId();
			PowerManager powerManager = (PowerManager) context.getSystemService(POWER_SERVICE);
			PowerManager.WakeLock wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,"wake:" + FCMIntentService.class);
			// The lock is not reference counted, so a single release frees it.
			wakeLock.setReferenceCounted(false);
			// 60秒間のロックを取得する
			wakeLock.acquire(60000L);
			wakeLocks.put(id, wakeLock);
			return id;
		}
	}

}
