/*
 * Runs an ApiRequest over HTTP or HTTPS on an AsyncTask background thread and reports back on the
 * main thread. execute checks connectivity, opens the connection, writes the parameters as a UTF-8
 * body and reads the status and body into the request. It always ends with parseResponse, and
 * onPostExecute then calls notifyCallback. The shared connection field means openConnection must
 * run before writeParams and the response reads.
 */
package app.http;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

import org.apache.http.NameValuePair;

import app.util2.DeviceUtils;
import app.util2.FileLogger;

/**
 * APIをコールするためのHTTPリクエストタスクです。<br>
 * このタスクをコールすることで、HTTP関連処理をバックグランドで実施できます。<br>
 * ・パラメータが必須の場合は、ApiRequestにパラメータを追加してください。<br>
 * 　└すべてPostのパラメータとして扱います。<br>
 */
public class HttpRequestTask extends AsyncTask<ApiRequest<?>, Void, ApiRequest<?>> {

	/** Httpコネクション */
	protected HttpURLConnection connection;

	/** 利用しているContext */
	private Context context;

	/** メソッド "POST" or "GET" */
	private HttpMethod method;

	/**
	 * Returns false without writing when no connection exists, and also after a non-I/O exception;
	 * I/O errors are logged and rethrown to execute.
	 */
	private boolean writeParams(List<NameValuePair> params) throws IOException {
		if (connection == null) {
			return false;
		}

		OutputStream os = null;
		OutputStreamWriter out = null;
		try {
			// connect comes before getOutputStream, and a blank query is not written, so an empty
			// parameter list sends an empty body.
			connection.connect();

			os = connection.getOutputStream();
			// リクエストボディにPOSTデータ(パラメータ)を出力
			out = new OutputStreamWriter(os, "UTF-8");
			String parameters = DeviceUtils.buildQuery(params);
			if (!DeviceUtils.isBlank(parameters)) {
				out.write(parameters);
				out.flush();
			}
			out.close();
			os.close();
			return true;
		} catch (IOException e) {
			FileLogger.logError(null, e);
			throw e;
		} catch (Exception e) {
			FileLogger.logError(DeviceUtils.buildQuery(params), null);
			FileLogger.logError(null, e);
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (Exception e) {
					FileLogger.logError(null, e);
				}
			}
			if (os != null) {
				try {
					os.close();
				} catch (Exception e) {
					FileLogger.logError(null, e);
				}
			}
		}
		return false;
	}

	/**
	 * Each line gets a single \n appended whatever its original terminator, so a non-empty body
	 * always ends with \n.
	 */
	private String readResponse(InputStream is) throws IOException {
		InputStreamReader isr = null;
		BufferedReader reader = null;
		try {
			// レスポンスボディの取得
			// InputStreamReaderに変換
			isr = new InputStreamReader(is, "UTF-8");

			// BufferedReaderに変換
			reader = new BufferedReader(isr);
			// BufferedReaderからレスポンスボディを読み込む
			StringBuilder sb = new StringBuilder();
			String line = null;
			while ((line = reader.readLine()) != null) {
				sb.append(line).append("\n");
			}
			String body = sb.toString();
			return body;
		} catch (UnsupportedEncodingException e) {
			FileLogger.logError(null, e);
			throw e;
		} catch (IOException e) {
			FileLogger.logError(null, e);
			throw e;
		} finally {
			try {
				if (isr != null) {
					isr.close();
				}
				if (reader != null) {
					reader.close();
				}
			} catch (IOException e) {
				FileLogger.logError(null, e);
			}
		}
	}

	/**
	 * A malformed URL raises MalformedURLException, an IOException, so it is logged and rethrown
	 * just like an unsupported protocol.
	 */
	private boolean openConnection(String urlString) throws IOException {
		URL url;
		try {
			url = new URL(urlString);

			String protocol = url.getProtocol();
			if ("https".equals(protocol)) {
				// HTTPS 接続
				connection = (HttpsURLConnection) url.openConnection();
			} else if ("http".equals(protocol)) {
				// HTTP 接続
				connection = (HttpURLConnection) url.openConnection();
			} else {
				// その他のプロトコルはサポートしない
				throw new IOException(url.getProtocol() + "is not support protocol.");
			}

			// 各種設定
			// レスポンスを読み込む
			connection.setDoInput(true);
			// リクエストボディを書き込む
			connection.setDoOutput(true);
			// メソッド「POST」or「GET」
			connection.setRequestMethod(method.toString());
			// キャッシュを使わない
			connection.setUseCaches(false);
			// 自動リダイレクトをさせるかどうか
			connection.setInstanceFollowRedirects(false);
			// Timeout 5秒
			connection.setReadTimeout(5 * 1000);
			// With redirects off, a 3xx response is stored as the request's status instead of
			// being followed.
			connection.setConnectTimeout(5 * 1000);
		} catch (IOException e) {
			FileLogger.logError(null, e);
			throw e;
		}
		return true;
	}

	/**
	 * リクエストを実行し、最後にレスポンスを解析します。
	 *
	 * @param request
	 * @return
	 * @throws IOException
	 */
	public ApiRequest<?> execute(ApiRequest<?> request) throws IOException {

		try {
			ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			boolean isConnected = connectivityManager.getActiveNetworkInfo() != null
					? connectivityManager.getActiveNetworkInfo().isConnected() : false;
			// The finally below still calls parseResponse, which ignores the null body, and
			// doInBackground still returns the request, so the callback gets status -1.
			if (!isConnected) {
				FileLogger.warn("It isn't connected to network.", null);
				return null;
			}

			String url = request.getUrl();
			List<NameValuePair> params = request.getParams();

			// URLの設定
			openConnection(url);

			boolean result = writeParams(params);

			// When writing failed, no status or body is read, so the request keeps -1 and a null
			// body.
			if (result) {
				// 要求送信
				InputStream is = null;

				try {
					// レスポンスコード
					int status = connection.getResponseCode();
					request.setStatusCode(status);

					// レスポンスボディの取得
					// InputStreamを取得
					is = connection.getInputStream();
					String body = readResponse(is);

					request.setResponseBody(body);
				} catch (IOException e) {
					// A status the server sent (4xx, 5xx) is kept; -2 marks a failure before it.
					if (request.getStatusCode() == -1) {
						request.setStatusCode(-2);
					}
					FileLogger.logError(null, e);
					throw e;
				} finally {
					if (is != null) {
						is.close();
					}
				}
			}

			// URLコネクション解放
			if (connection != null) {
				connection.disconnect();
			}

			FileLogger.debug("-------------------------------", null);
			FileLogger.debug("url:" + url, null);
			FileLogger.debug("params:" + params.toString(), null);
			FileLogger.debug("http status:" + request.getStatusCode(), null);
			FileLogger.debug("responceBody:" + request.getResponseBody(), null);
		} finally {
			// Runs even while an exception propagates, so data is parsed from whatever body was
			// stored.
			request.parseResponse(request.getResponseBody());
		}

		return request;

	}

	@Override
	protected ApiRequest<?> doInBackground(ApiRequest<?>... params) {
		ApiRequest<?> request = null;
		// A missing request fails the task instead of reaching any callback.
		if (params == null || params.length == 0 || params[0] == null) {
			throw new IllegalArgumentException("EnergiaHttpRequest is null");
		} else {
			request = params[0];
		}
		try {
			execute(request);
		} catch (IOException e) {
			// execute's inner catch already sets -2 for read failures, so this covers failures
			// before it, such as opening the connection or writing parameters.
			if (request.getStatusCode() == -1) {
				request.setStatusCode(-2);
			}
			FileLogger.logError(null, e);
		}

		FileLogger.debug("doInBackground end", null);

		return request;
	}

	@Override
	protected void onPostExecute(ApiRequest<?> result) {
		FileLogger.debug(null, null);
		// Runs on the main thread; result is never null, because doInBackground either returns the
		// request or throws.
		result.notifyCallback();
	}

	/**
	 * コンストラクタ
	 *
	 * @param context
	 */
	public HttpRequestTask(Context context) {
		super();
		this.connection = null;
		// method is set only here, so every request from this task goes out as POST.
		this.method = HttpMethod.POST;
		this.context = context;
	}

}
