package jp.co.taldefen.net;

import android.content.Context;

import app.http.ApiRequest;
import app.http.HttpRequestTask;
import app.util2.FileLogger;

public class SaveResultTask extends HttpRequestTask {
	public SaveResultTask(Context context) {
		super(context);
	}

	@Override
	protected void onPostExecute(ApiRequest request) {
		FileLogger.debug(null, null);
		// A null request skips handling. Errors from the base delivery are logged and not rethrown.
		if (request != null) {
			try {
				super.onPostExecute(request);
			} catch (Exception e) {
				FileLogger.logError(null, e);
			}
		}
	}
}
