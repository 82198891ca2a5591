package jp.co.taldefen.activity;

import app.util2.DeviceUtils;

class VideoRegisterTask
	implements Runnable {

	@Override
	public void run() {
		// Passes the upload status ("1" on success) and then the stored file name, or the error, to
		// the page's callRegistedVideo function.
		task.webActivity.webView.loadUrl(DeviceUtils.buildJsCall(
				"callRegistedVideo", status, result));
	}

	final WebActivity.VideoUploadTask task;

	final String status;

	final String result;

	VideoRegisterTask(WebActivity.VideoUploadTask videoUploadTask,
			String status, String result) {
		task = videoUploadTask;
		this.status = status;
		this.result = result;
	}
}
