package jp.co.taldefen.activity;

import java.io.File;

import jp.co.taldefen.net.CacheDownloadTask;

/**
 * Completion handler for download slot 0. It fills cachedFiles[0] and clears pendingChirashi.
 */
class ChirashiDownloadCallback implements CacheDownloadTask.Callback {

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
		activity.pendingChirashi = false;
		activity.cachedFiles[0] = file;

		activity
				.updateTopViews(chirashiUrl, newChirashFlag, movieFileUrl,
						thumFileUrl);
	}

	@Override
	public void cancel() {
		// Cancel clears only the flag; any earlier file in cachedFiles[0] is kept.
		activity.pendingChirashi = false;
	}

	ChirashiDownloadCallback(TopActivity activity, String chirashiUrl, boolean newChirashFlag,
			String movieFileUrl, String thumFileUrl) {
		this.activity = activity;
		this.chirashiUrl = chirashiUrl;
		this.newChirashFlag = newChirashFlag;
		this.movieFileUrl = movieFileUrl;
		this.thumFileUrl = thumFileUrl;
	}

	final TopActivity activity;

	final String chirashiUrl;

	final boolean newChirashFlag;

	final String movieFileUrl;

	final String thumFileUrl;
}
