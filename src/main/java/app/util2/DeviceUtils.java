/*
 * Static helpers for device state and small string tasks. They read the app version, battery
 * percentage, Wi-Fi SSID and the newest last-known location. They also build a JavaScript call URL
 * and a URL query string, and find the start of the current day. Each takes what it needs as
 * arguments and keeps no state except a lock used by startOfDayMillis.
 */
package app.util2;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Build;

import androidx.core.content.ContextCompat;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Calendar;
import java.util.List;

import org.apache.http.NameValuePair;

public class DeviceUtils {

	private static Object lock = new Object();
	/**
	 * Default battery level used when the battery intent carries no level extra.
	 */
	public static final int ZERO = 0;

	/**
	 * アプリのバージョン取得
	 */
	public static String getAppVersion(Context context, String defaultValue) {
		try {
			// The parameter is overwritten only when the lookup succeeds, so a missing package
			// returns the caller's default.
			defaultValue = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_ACTIVITIES).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			FileLogger.logError(null, e);
		}
		return defaultValue;
	}

	/**
	 * JavaScriptからメソッドを呼び出すための文字列を生成します。
	 * @param jsMethod メソッド名 呼び出し関数名のヵ所設定します。
	 * @param param 呼び出し引数
	 * @return 呼び出しに必要な文字列 (javascript:methodA('1','2');)
	 */
	public static String buildJsCall(String jsMethod, String... param) {
		StringBuilder pluginString = new StringBuilder("javascript:");
		pluginString.append(jsMethod);
		pluginString.append("(");
		// Arguments are comma-separated and each is inserted verbatim between single quotes; with
		// no arguments the result is "javascript:name();".
		for (int i = 0; i < param.length; i++) {
			String str = param[i];
			if (i > 0) {
				pluginString.append(",");
			}
			pluginString.append("'");
			pluginString.append(str);
			pluginString.append("'");
		}
		pluginString.append(");");
		FileLogger.debug(pluginString.toString(), null);
		return pluginString.toString();
	}

	/**
	 * バッテリ残量を取得する
	 */
	public static int getBatteryLevel(Context context) {
		IntentFilter filter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
		// Registering a null receiver registers nothing and returns the last sticky battery
		// broadcast.
		Intent batteryIntent = context.registerReceiver(null, filter);
		int batteryLevel = batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, ZERO);
		int batteryScale = batteryIntent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
		// Integer division scales to a percentage: level 45 with scale 50 gives 90, and a missing
		// scale falls back to 100.
		return batteryLevel * 100 / batteryScale;
	}

	/**
	 * WifiのSSIDを取得する
	 */
	public static String getWifiSsid(Context context) {
		WifiManager manager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
		// Returns null unless Wi-Fi is in the enabled state; it is not checked whether a network
		// is connected.
		if (manager.getWifiState() == WifiManager.WIFI_STATE_ENABLED) {
			WifiInfo connectionInfo = manager.getConnectionInfo();
			return connectionInfo.getSSID();
		} else {
			return null;
		}
	}

	/**
	 * 当日00:00:00.000の時刻を取得します。
	 */
	public static long startOfDayMillis() {
		// Each call builds its own Calendar, and calls are serialized on the shared lock.
		synchronized (lock) {
			Calendar calendar = Calendar.getInstance();
			calendar.setTimeInMillis(System.currentTimeMillis());
			// Clearing hour, minute, second and millisecond gives local midnight in the default
			// time zone.
			calendar.set(Calendar.HOUR_OF_DAY, 0);
			calendar.set(Calendar.MINUTE, 0);
			calendar.set(Calendar.SECOND, 0);
			calendar.set(Calendar.MILLISECOND, 0);
			return calendar.getTimeInMillis();
		}
	}

	/**
	 * 名前とバリューのリストからHttpGetのキーとバリューの組成ルールに従って文字列を生成します。
	 */
	public static String buildQuery(List<NameValuePair> args) throws UnsupportedEncodingException {
		try {
			StringBuilder sb = new StringBuilder();
			// The "&" is added before every pair except the first, even when the pair is skipped;
			// pairs a=1, b="", c=3 give "a=1&&c=3".
			boolean start = true;
			for (NameValuePair nvp : args) {
				if (start) {
					start = false;
				} else {
					sb.append("&");
				}
				// Pairs with a null or empty value write nothing; names and values are URL-encoded
				// as UTF-8.
				if (!isBlank(nvp.getValue())) {
					sb.append(URLEncoder.encode(nvp.getName(), "UTF-8"));
					sb.append("=");
					sb.append(URLEncoder.encode(nvp.getValue(), "UTF-8"));
				}
			}
			return sb.toString();
		} catch (UnsupportedEncodingException e) {
			// Rethrows the same exception object without wrapping it in another exception.
			throw sneakyThrow(e);
		}
	}

	/**
	 * 最も最新の位置情報を取得します。
	 */
	public static Location getBestLocation(Context context) {
		LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		Location best = null;
		for (String provider : manager.getAllProviders()) {
			boolean permissionNeeded = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
			// The permission check is repeated for each provider; before Android M no runtime
			// grant is needed, so last-known locations are read directly.
			boolean hasPermission = ContextCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
			Location l = null;
			if (!permissionNeeded || hasPermission) {
				l = manager.getLastKnownLocation(provider);
			} else {
				FileLogger.info("permission deny : " + android.Manifest.permission.ACCESS_FINE_LOCATION);
			}
			if (l == null) continue;
			// Keeps the fix with the latest timestamp across all providers, and returns null when
			// no provider has one.
			if (best == null || best.getTime() < l.getTime()) {
				best = l;
			}
		}
		return best;
	}

	/**
	 * 文字列が空かどうかを判定します。
	 */
	public static boolean isBlank(String s) {
		// Only null and "" count as blank; a string of spaces does not.
		return s == null || s.isEmpty();
	}

	/**
	 * 検査例外をラップせずにそのまま再スローします。
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// The generic cast is erased, so a checked exception escapes without being declared; the
		// RuntimeException return type lets callers write "throw sneakyThrow(e)".
		throw (T) thrown;
	}
}
