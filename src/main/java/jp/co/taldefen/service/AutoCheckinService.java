/*
 * Handles queued intents off the main thread, either to register a check-in or to reset the stored
 * one. Registration needs a stored user row. It then fetches a location ID from the server, checks
 * its format and registers the check-in. Only if no local check-in row exists does it request the
 * check-in message. The message callback stores messSid, title and classId in fields, saves the
 * check-in state, and then launches a dialog activity built from those fields. The reset path
 * calls resetCheckin for the current customer.
 */
package jp.co.taldefen.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteException;
import android.os.AsyncTask;
import android.os.Bundle;

import app.callback.ItemCallback;
import app.util2.DeviceUtils;
import app.util2.FileLogger;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.co.taldefen.R;
import jp.co.taldefen.activity.TransparentPushActivity;
import jp.co.taldefen.net.SaveResultTask;
import jp.co.taldefen.api.request.AntsRequest;
import jp.co.taldefen.api.request.CheckinRegisterRequest;
import jp.co.taldefen.api.request.NewCheckinMessRequest;
import jp.co.taldefen.bean.CheckinBean;
import jp.co.taldefen.bean.CheckinMessBean;
import jp.co.taldefen.bean.ResultBean;
import jp.co.taldefen.bean.UserInfoBean;
import jp.co.taldefen.common.AppBean;
import jp.co.taldefen.common.DialogType;
import jp.co.taldefen.db.UserDatabase;

import app.http.ApiRequest;
import app.http.HttpRequestTask;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class AutoCheckinService extends IntentService {

	// DB
	private UserDatabase database = null;
	/**
	 * Cast from the Application, and set in onHandleIntent before any request or query, because it
	 * supplies the customer number and device UUID to all of them.
	 */
	private AppBean app = null;

	public AutoCheckinService() {
		super("AutoCheckinService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// インテント有無チェック
		if (intent == null) {
			// A null intent carries no extras to decide on, so only a log entry is written.
			FileLogger.logError(null, null);
			return;
		}
		database = new UserDatabase(getApplicationContext());
		app = (AppBean) getApplication();

		// チェックイン登録要求の有無
		boolean registCheckin = intent.getBooleanExtra(
				"jp.co.taldefen.CHECKIN_REGIST", false);
		// The do/while(false) blocks let each failed step break to the end of onHandleIntent
		// without running the later requests.
		if (registCheckin) do {
			// DBチェック
			UserInfoBean user = null;
			try {
				// Replaces the shared database field, as isCheckinMissing does again later;
				// saveCheckinState reads whichever instance was assigned last.
				database = new UserDatabase(getApplicationContext());
				user = database.selectUserInfo(app.getCustomerNo());
			} catch (Exception e) {
				FileLogger.logError(null, e);
			}
			// A missing user row, or a failed query that leaves user null, stops registration
			// before any network call.
			if (user == null)
				break;

			// チェックイン位置情報取得
			HttpRequestTask task = new SaveResultTask(getApplicationContext());
			ApiRequest<String> request = new AntsRequest(getApplicationContext());
			String checkinId = null;
			try {
				task.execute(request);
				checkinId = request.getData();
				if (checkinId != null)
					checkinId = checkinId.trim();
				// チェックイン位置情報チェック
				if (!DeviceUtils.isBlank(checkinId)) {
					// After trimming, the ID must be "A" plus exactly eight digits. " A12345678 "
					// passes, while "A1234567" or "B12345678" becomes null and then stops at the
					// blank check.
					Pattern pattern = Pattern.compile("^A[0-9]{8}$");
					Matcher matcher = pattern.matcher(checkinId);
					if (!matcher.find())
						checkinId = null;
				}
			} catch (IOException err) {
				FileLogger.logError(null, err);
			}
			// Covers an empty reply, a reply that failed the pattern, and an IOException while
			// fetching.
			if (DeviceUtils.isBlank(checkinId))
				break;

			FileLogger.debug(checkinId, null);
			// チェックイン実行
			try {
				task = new SaveResultTask(getApplicationContext());
				String device = app.getUuid();
				ApiRequest<ResultBean> result = new CheckinRegisterRequest(
						getApplicationContext(), app.getCustomerNo(), device,
						checkinId);
				task.execute(result);
				ResultBean resultBean = result.getData();
				// The message is requested only when both result flags report success and no
				// check-in row is stored locally yet.
				if (resultBean != null && resultBean.isResultSuccess()
						&& resultBean.isSuccess() && isCheckinMissing()) {
					// 未チェックインの場合はメッセージ取得
					startCheckinTask();
				}

			} catch (IOException err) {
				FileLogger.logError(null, err);
			} catch (Exception err) {
				FileLogger.logError(null, err);
			}
			break;
		} while (false);
		else do {
			// Without the registration flag, the intent does anything only if it carries the reset
			// flag.
			if (intent.getBooleanExtra("jp.co.taldefen.CHECKIN_RESET", false) == false)
				break;

			try {
				// Uses the database created at the start of onHandleIntent, keyed by the current
				// customer number.
				database.resetCheckin(app.getCustomerNo());
			} catch (SQLiteException e) {
				FileLogger.logError(null, e);
			}
		} while (false);
	}

	/**
	 * チェックイン情報表示
	 * @param service
	 */
	static void showCheckinResult(final AutoCheckinService service) {
		// When messSid is null, url stays null and query stays "?", so no URL extras are added and
		// the dialog simply shows the title.
		String url = null;
		String query = "?";
		if (service.messSid != null) {
			String urlbase = service.getString(R.string.web_url_base);
			List<NameValuePair> reqParams = new ArrayList<>();
			String page = null;
			// A null classId logs and returns before any intent is built, so no dialog appears in
			// that case.
			if (service.classId != null) {

				page = "info_list.php";
				// add request parameter
				reqParams.add(new BasicNameValuePair("page", page));
				url = urlbase + page;
				// main info
				AppBean app = service.app;
				if (app != null) {
					UserInfoBean userInfo = app.getMainInfo();

					// shop
					if (!DeviceUtils.isBlank(userInfo.getShop())) {
						// add request parameter
						reqParams.add(new BasicNameValuePair("shopSid",
								userInfo.getShop()));
						// set url
						query = query + "shopSid=" + userInfo.getShop();
					}
					// class
					if (!DeviceUtils.isBlank(service.classId)) {
						// add request parameter
						reqParams.add(new BasicNameValuePair("classId",
								service.classId));
						// set url
						query = query + "&classId=" + service.classId;
					}
					// With shop "S1" and class "C2" the hand-built query is
					// "?shopSid=S1&classId=C2&type=mypage". With a blank shop it becomes
					// "?&classId=C2&type=mypage". type=mypage is never added to reqParams.
					query = query + "&type=mypage";

				}
			} else {
				FileLogger.logError("page is failed -> info_list.php", null);
				return;
			}
			try {
				// The list always holds "page" here, so the encoded query replaces the hand-built
				// one in WEB_ACCESS_PARAM; POSITIVE_URL is the page alone, as FCMIntentService sends it.
				if (!reqParams.isEmpty()) {
					query = DeviceUtils.buildQuery(reqParams);
				}
			} catch (UnsupportedEncodingException err) {
				FileLogger.logError(null, err);
			}

		}
		Context ac = service.getApplicationContext();
		// メッセージ起動用インテント生成
		final Intent push_intent = new Intent(ac,
				TransparentPushActivity.class);
		// FLAG_ACTIVITY_NEW_TASK is needed because the activity is started from the application
		// context rather than from an Activity.
		push_intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		if (!DeviceUtils.isBlank(url)) {
			push_intent.putExtra("jp.co.taldefen.POSITIVE_URL", url);
			push_intent.putExtra("jp.co.taldefen.WEB_ACCESS_PARAM", query);
		}
		push_intent.putExtra("jp.co.taldefen.FROM_REMOTE_PUSH", true);

		// 通知起動用インテント生成
		final Intent noti_intent = new Intent(ac.getApplicationContext(),
				TransparentPushActivity.class);
		Bundle bundle = new Bundle();
		bundle.putString("jp.co.taldefen.dialog.title", "チェックインしました。");
		bundle.putString("jp.co.taldefen.dialog.message", service.title);
		bundle.putInt("jp.co.taldefen.dialog.icon", R.drawable.ic_launcher);
		// The dialog type travels as an int ordinal, so its meaning depends on the declaration
		// order of DialogType.
		noti_intent.putExtra("jp.co.taldefen.DIALOG_TYPE", DialogType.PUSH_DIALOG.ordinal());
		noti_intent.putExtra("jp.co.taldefen.BUNDLE", bundle);
		noti_intent.putExtra("jp.co.taldefen.NOTIFICATION_SELECT", 1);
		if (!DeviceUtils.isBlank(url)) {
			noti_intent.putExtra("jp.co.taldefen.POSITIVE_URL", url);
			noti_intent.putExtra("jp.co.taldefen.WEB_ACCESS_PARAM", query);
		}

		noti_intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		
		ac.startActivity(noti_intent);
	}

	/**
	 * チェックインの処理を開始する.
	 */
	protected void startCheckinTask() {
		// クリーンアップ用タスク
		AsyncTask task = new SaveResultTask(
				getApplicationContext());
		// チェックイン用リクエスト
		String device = app.getUuid();
		NewCheckinMessRequest request = new NewCheckinMessRequest(
				getApplicationContext(), app.getCustomerNo(), device);
		// The callback runs when the message request completes, and it drives the save and display
		// steps.
		request.setCallback(callback);
		task.execute(new ApiRequest[]{request});
	}

	// リクエスト後処理
	private String messSid = null;
	private String title = null;
	private String classId = null;

	/**
	 * Holds the result of the message request. On success it fills the three fields above and then
	 * calls saveCheckinState and showCheckinResult in that order.
	 */
	private ItemCallback<CheckinMessBean> callback = new ItemCallback<CheckinMessBean>() {

		@Override
		public void onItem(int type, int statusCode, CheckinMessBean target) {
			// 結果チェック
			if (target == null) return;
			// チェックに成功した場合
			if (target.isSuccess()) {
				try {
					// チェックイン情報をDBに保存
					messSid = target.getMessSid();
					title = target.getTitle();
					classId = target.getClassId();
					saveCheckinState(AutoCheckinService.this);
					showCheckinResult(AutoCheckinService.this);
				} catch (NumberFormatException err) {
					FileLogger.logError(null, err);
				}

			} else {
				// チェックインに失敗した場合
				FileLogger.logError("responce error:" + target.getError(), null);
			}
		}
	};

	/**
	 * チェックイン状態を保存する。
	 */
	static boolean saveCheckinState(final AutoCheckinService service) {
		// チェックイン
		boolean result = false;
		try {
			// Returns false if SQLiteException is thrown; otherwise it returns whatever
			// resetAndInsertCheckin reports.
			result = service.database.resetAndInsertCheckin(service.app
					.getCustomerNo());
		} catch (SQLiteException e) {
			FileLogger.logError(null, e);
		}
		return result;
	}

	/**
	 * チェックイン情報が未登録の場合はtrue
	 */
	private boolean isCheckinMissing() {
		boolean result = false;

		CheckinBean checkin = null;
		try {
			database = new UserDatabase(getApplicationContext());
			checkin = database.selectCheckin(app.getCustomerNo());
		} catch (Exception e) {
			FileLogger.logError(null, e);
		}
		// A failed query also leaves checkin null, so an error counts as a missing check-in and
		// lets the message request go ahead.
		if (checkin == null) {
			result = true;
		}

		return result;
	}

}
