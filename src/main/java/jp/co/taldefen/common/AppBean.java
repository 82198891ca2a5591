/*
 * Application subclass holding app-wide session state shared by all screens: API credentials,
 * member data, flyer info, video playback position and settings beans, plus beacon and analytics
 * objects created lazily. onCreate registers ActivityTracker and sets up the push notification
 * channel. The customer number and UUID fall back to SharedPreferences when they are not yet in
 * memory, while their setters change only the in-memory copy.
 */
package jp.co.taldefen.common;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.google.firebase.analytics.FirebaseAnalytics;

import app.beacon3.BeaconManager;
import app.util2.DeviceUtils;
import jp.co.taldefen.R;
import jp.co.taldefen.bean.ChirashiBean;
import jp.co.taldefen.bean.MovieBean;
import jp.co.taldefen.bean.PushFunctionBean;
import jp.co.taldefen.bean.PushMessageBean;
import jp.co.taldefen.bean.UserInfoBean;

/**
 * Beanクラス
 */
public class AppBean extends Application {

	private String apiKey;
	private String apiSecret;
	private BeaconManager beaconManager = null;

	// 会員関連
	private String customerNo;
	private UserInfoBean mainInfo;

	// チラシ最新情報
	private ChirashiBean newChirashi;
	private boolean shopDev = false;

	// ビデオ再生状態
	private boolean movieMuted = true; // 消音
	private int movieProgress = 0; // 再生状態(秒)
	private boolean movieCompleted = false; // 再生完了
	private int topPage = 0; // 表示中のページ
	private MovieBean movieInfo;

	private PushFunctionBean appSettings;
	private PushMessageBean userSettings;

	private String uuid;

	// AnalyticsTracker
	private static Tracker analyticsTracker;
	private static FirebaseAnalytics firebaseAnalytics;
	private static Tracker summaryTracker;

	@Override
	public void onCreate() {
		super.onCreate();

		// Registered here so that ActivityTracker's foreground and alive checks cover every
		// activity from app start.
		registerActivityLifecycleCallbacks(new ActivityTracker());

		// チャンネルの生成 OSがOreo以降の場合のみ作成
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationManager nm = getSystemService(NotificationManager.class);
			NotificationChannel channel = nm.getNotificationChannel("channel_id_push");
			// The channel is created only when absent, so an existing channel and the user's
			// settings for it stay as they are. Badges on the launcher icon are turned off.
			if (channel == null) {
				channel = new NotificationChannel("channel_id_push",
						getApplicationContext().getString(R.string.channel_name_push)
						, NotificationManager.IMPORTANCE_DEFAULT);
				channel.setShowBadge(false);

				nm.createNotificationChannel(channel);
			}
		}
	}

	// ApiKey, ApiSecretを取得
	public String getApiKey() {
		return apiKey;
	}

	public String getApiSecret() {
		return apiSecret;
	}

	/**
	 * ApiKey, ApiSecretを保存
	 */
	public void setApiKey(String apiKey) {
		this.apiKey = apiKey;
	}

	public void setApiSecret(String apiSecret) {
		this.apiSecret = apiSecret;
	}

	public BeaconManager getBeaconManager() {
		// Created on the first call and reused afterwards, bound to this Application context.
		if (beaconManager == null) {
			beaconManager = new BeaconManager(this);
		}
		return beaconManager;
	}

	public ChirashiBean getNewChirashi() {
		return newChirashi;
	}

	public void setNewChirashi(ChirashiBean newChirashi) {
		this.newChirashi = newChirashi;
	}


	public String getCustomerNo() {
		// Reads "cstNo" from "tsubame_pref" only while the in-memory value is blank, so a value
		// set through setCustomerNo takes precedence. If the key is absent, the result stays as it
		// was, possibly null.
		if (DeviceUtils.isBlank(this.customerNo)) {
			final SharedPreferences pref = getSharedPreferences("tsubame_pref", Context.MODE_PRIVATE);
			if (pref.contains("cstNo")) {
				this.customerNo = pref.getString("cstNo", null);
			}
		}

		return this.customerNo;
	}

	public void setCustomerNo(String customerNo) {
		this.customerNo = customerNo;
	}

	public synchronized FirebaseAnalytics getFirebaseAnalytics() {
		// Obtained once and cached in a static field for later calls.
		if (firebaseAnalytics == null) {
			firebaseAnalytics = FirebaseAnalytics.getInstance(this);
		}
		return firebaseAnalytics;
	}

	public boolean isShopDev() {
		return shopDev;
	}

	public void setShopDev(boolean val) {
		this.shopDev = val;
	}

	public boolean isMovieMuted() {
		return movieMuted;
	}

	public void setMovieMuted(boolean movieMuted) {
		this.movieMuted = movieMuted;
	}

	public void setMovieInfo(MovieBean movieInfo) {
		// MVが更新されていたら再生状況をクリア
		final MovieBean lastInfo = this.movieInfo;
		String lastMvFile = null;
		if (lastInfo != null) {
			lastMvFile = lastInfo.getMovieFileUrl();
		}

		String newMvFile = null;
		if (movieInfo != null) {
			newMvFile = movieInfo.getMovieFileUrl();
		}

		// Playback state is kept only when the new file URL equals the old one. With old URL A and
		// new URL A, progress stays at 42 s; with new URL B, a bean without a URL, or a null bean,
		// progress, page and completion are reset.
		if (newMvFile == null || !newMvFile.equals(lastMvFile)) {
			this.movieProgress = 0;
			this.topPage = 0;
			this.movieCompleted = false;
		}

		this.movieInfo = movieInfo;
	}

	public int getTopPage() {
		return topPage;
	}

	public void setTopPage(int topPage) {
		this.topPage = topPage;
	}

	public int getMovieProgress() {
		return movieProgress;
	}

	public void setMovieProgress(int movieProgress) {
		this.movieProgress = movieProgress;
	}

	public boolean isMovieCompleted() {
		return movieCompleted;
	}

	public void setMovieCompleted(boolean movieCompleted) {
		this.movieCompleted = movieCompleted;
	}

	public PushFunctionBean getAppSettings() {
		return appSettings;
	}

	public void setAppSettings(PushFunctionBean appSettings) {
		this.appSettings = appSettings;
	}

	public PushMessageBean getUserSettings() {
		return userSettings;
	}

	public void setUserSettings(PushMessageBean userSettings) {
		this.userSettings = userSettings;
	}


	public String getUuid() {
		// Same lazy load as getCustomerNo, using the "uuid" key.
		if (DeviceUtils.isBlank(this.uuid)) {
			final SharedPreferences pref = getSharedPreferences("tsubame_pref", Context.MODE_PRIVATE);
			if (pref.contains("uuid")) {
				this.uuid = pref.getString("uuid", null);
			}
		}

		return this.uuid;
	}

	public void setUuid(String uuid) {
		this.uuid = uuid;
	}


	/* Hold track of App's global state */

	synchronized public Tracker getAnalyticsTracker() {
		// Static, so there is one tracker per process, built from the analytics XML config.
		// Synchronized so that concurrent first calls create only one.
		if (analyticsTracker == null) {
			GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
			analyticsTracker = analytics.newTracker(R.xml.analytics);
		}
		return analyticsTracker;
	}
	synchronized public Tracker getSummaryTracker() {
		// A second, independent tracker configured from R.xml.analytics_sum, created the same way
		// on first use.
		if (summaryTracker == null) {
			GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
			summaryTracker = analytics.newTracker(R.xml.analytics_sum);
		}
		return summaryTracker;
	}

	public UserInfoBean getMainInfo() {
		return this.mainInfo;
	}

	public void setMainInfo(UserInfoBean mainInfo) {
		this.mainInfo = mainInfo;
	}
}
