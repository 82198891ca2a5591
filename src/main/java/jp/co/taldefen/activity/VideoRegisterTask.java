package jp.co.taldefen.activity;

import app.util2.DeviceUtils;

class VideoRegisterTask
	implements Runnable {

	@Override
	public void run() {
		// Passes the movie URL and then the thumbnail URL to the page's callRegistedVideo
		// function.
		task.webActivity.webView.loadUrl(DeviceUtils.buildJsCall(
				"callRegistedVideo", movieFileUrl, thumbFileUrl));
	}

	final WebActivity.VideoUploadTask task;

	final String movieFileUrl;

	final String thumbFileUrl;

	VideoRegisterTask(WebActivity.VideoUploadTask videouploadtask,
			String s, String s1) {
		task = videouploadtask;
		movieFileUrl = s;
		thumbFileUrl = s1;
	}
}
