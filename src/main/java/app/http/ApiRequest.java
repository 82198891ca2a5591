/*
 * Holds one API call's state: URL, POST parameters, HTTP status, raw body and parsed result. A
 * background task sets the status and body, then parseResponse turns the body into data through
 * the subclass's parse. notifyCallback later passes status and data to the registered callback.
 * Status -1 means no response yet, and -2 means the request failed.
 */
package app.http;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;

import app.callback.ItemCallback;
import app.util.Strings;
import app.util2.FileLogger;

public abstract class ApiRequest<T> {

	/** リクエストURL */
	private String url;

	private List<NameValuePair> params;

	/** レスポンスコード */
	private int statusCode;

	/** レスポンス */
	private String responseBody;

	/** データ */
	private T data;

	/** コールバック */
	protected ItemCallback<T> callback;

	/**
	 * Logs a warning for a negative status, or for any status other than 200 or 304, but calls the
	 * callback in every case, always with 0 as its first argument.
	 */
	void notifyCallback() {
		try {
			if (statusCode <= -1) {
				FileLogger.warn("It isn't connected to network.", null);
			} else if (statusCode != HttpStatus.SC_OK && statusCode != HttpStatus.SC_NOT_MODIFIED) {
				FileLogger.warn("HttpStatus is " + statusCode, null);
			}
		} catch (Exception e) {
			FileLogger.logError(null, e);
		}
		FileLogger.debug(Strings.newBuilder("callBack to ").append(callback).toString(), null);
		if (callback != null) {
			callback.onItem(0, statusCode, data);
		}
	}

	/**
	 * リクエストに対するレスポンスを解析し、画面表示用データを生成します。<br>
	 * バックグランドスレッド<br>
	 *
	 * @param responseBody
	 */
	void parseResponse(String responseBody) {

		// A null body or a parse exception leaves data as it was, null unless set earlier.
		if (responseBody != null) {
			try {
				// Jsonを解析しデータを生成する
				data = parse(responseBody);
				FileLogger.debug("getData:" + data, null);
			} catch (Exception e) {
				FileLogger.logError(null, e);
			}
		}
	}

	public abstract String buildUrl(Context context);

	/**
	 * レスポンスを解析し、データ部分を生成します。
	 * 
	 * @param responseBody
	 * @return
	 * @throws JSONException
	 * @throws InstantiationException
	 * @throws IllegalAccessException
	 */
	public abstract T parse(String responseBody) throws IllegalAccessException, InstantiationException, JSONException;

	/**
	 * コンストラクタ
	 *
	 * @param context
	 */
	public ApiRequest(Context context) {
		params = new ArrayList<NameValuePair>();
		// Starting at -1 separates a request that never reached the server from one that got a
		// status.
		this.statusCode = -1;
		url = null;
		responseBody = null;
		callback = null;
		// buildUrl runs inside this constructor, before subclass field initializers, so an
		// override can rely only on the context argument.
		url = buildUrl(context);
	}

	/**
	 * Postのパラメータを追加します。
	 *
	 * @param key
	 * @param value
	 */
	public void addParam(String key, String value) {
		params.add(new BasicNameValuePair(key, value));
	}

	/**
	 * HTTPステータスを取得します。<br>
	 *
	 * @return statusCode
	 */
	public int getStatusCode() {
		return statusCode;
	}

	/**
	 * パラメータを取得します。<br>
	 *
	 * @return
	 */
	public List<NameValuePair> getParams() {
		return params;
	}

	/**
	 * レスポンスを取得します。<br>
	 *
	 * @return
	 */
	public String getResponseBody() {
		return responseBody;
	}

	/**
	 * データを取得します。<br>
	 *
	 * @return data
	 */
	public T getData() {
		return data;
	}

	/**
	 * リクエストURLを取得します。<br>
	 *
	 * @return
	 */
	public String getUrl() {
		return url;
	}

	/**
	 * コールバックを登録します。
	 *
	 * @param callback
	 */
	public void setCallback(ItemCallback<T> callback) {
		this.callback = callback;
	}

	/**
	 * @param statusCode
	 *            the statusCode to set
	 */
	void setStatusCode(int statusCode) {
		this.statusCode = statusCode;
	}

	/**
	 * @param responseBody
	 *            the responseBody to set
	 */
	void setResponseBody(String responseBody) {
		this.responseBody = responseBody;
	}
}
