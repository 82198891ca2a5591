package jp.co.taldefen.activity;

import java.io.File;

import jp.co.taldefen.net.CacheDownloadTask;

/**
 * Completion handler for download slot 2. It fills downloadedFiles[2] and clears downloadingThird.
 */
class TopUploadCallback2 implements CacheDownloadTask.Callback {

	@Override
	public void onStart() {

	}

	@Override
	public void onProgress(int i) {

	}

	@Override
	public void onComplete(File file) {
		// The flag and the file are set before onFileDownloaded, so that method sees this slot as
		// finished.
		activity.downloadingThird = false;
		activity.downloadedFiles[2] = file;
		activity
				.onFileDownloaded(text, enabled, label,
						detail);
	}

	@Override
	public void cancel() {
		// Cancel clears only the flag; any earlier file in downloadedFiles[2] is kept.
		activity.downloadingThird = false;
	}

	TopUploadCallback2(TopActivity act1, String s, boolean flag,
			String s1, String s2) {
		activity = act1;
		text = s;
		enabled = flag;
		label = s1;
		detail = s2;
	}

	final TopActivity activity;

	final String text;

	final boolean enabled;

	final String label;

	final String detail;
}
