package jp.co.taldefen.activity;

import java.io.File;

import jp.co.taldefen.net.CacheDownloadTask;

/**
 * Completion handler for download slot 1. It fills cachedFiles[1] and clears
 * pendingMovie.
 */
class TopUploadCallback1 implements CacheDownloadTask.Callback {

	@Override
	public void onStart() {

	}

	@Override
	public void onProgress(int i) {

	}

	@Override
	public void onComplete(File file) {
		// The flag and the file are set before updateTopViews, so that method sees this slot as
		// finished.
		activity.pendingMovie = false;
		activity.cachedFiles[1] = file;
		activity
				.updateTopViews(text, enabled, label,
						detail);
	}

	@Override
	public void cancel() {
		// Cancel clears only the flag; any earlier file in cachedFiles[1] is kept.
		activity.pendingMovie = false;
	}

	TopUploadCallback1(TopActivity act1, String s, boolean flag,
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
