/*
 * Converts upload progress into a whole percent of the activity's uploadSize, truncated toward
 * zero; e.g. progress 2500 with uploadSize 10000 reports 25.
 */
package jp.co.taldefen.activity;

import jp.co.taldefen.net.ProgressMultipartEntity;

class UploadProgressListener
	implements ProgressMultipartEntity.ProgressListener {

	@Override
	public void onProgress(final long progress) {
		task.reportProgress((int) ((float) progress
				/ (float) task.webActivity.uploadSize * 100F));
	}

	UploadProgressListener(WebActivity.VideoUploadTask videoUploadTask) {
		task = videoUploadTask;
	}

	final WebActivity.VideoUploadTask task;
}
