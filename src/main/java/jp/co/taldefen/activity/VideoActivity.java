/*
 * Plays a video in a VideoView with media controls, checking connectivity first for http sources.
 * The loading view is hidden once the player is prepared or an error dialog is dismissed, and
 * playback pauses with the activity.
 */
package jp.co.taldefen.activity;

import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.MediaController;
import android.widget.VideoView;

import jp.co.taldefen.R;
import jp.co.taldefen.callback.ErrorDialogListener;
import jp.co.taldefen.base.BaseScreenActivity;
import jp.co.taldefen.dialog.ErrorType;
import jp.co.taldefen.util.NetworkUtil;

/**
 * Full-screen player for the URL in the "jp.co.taldefen.POSITIVE_URL" extra. An answered error
 * dialog closes the screen; its dismissal only hides the loading view.
 */
public class VideoActivity extends BaseScreenActivity implements
		ErrorDialogListener {

	@Override
	public void onErrorAnswered(ErrorType errorType) {
		finish();
	}

	@Override
	public void onErrorDismissed(ErrorType errorType) {
		// ローディング表示の終了
		View v = findViewById(R.id.custom_progress);
		if (v != null) {
			v.setVisibility(View.GONE);
		}
	}

	public void backClickHandler(View view) {
		finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Set before the connectivity check below, which can show an error dialog immediately.
		errorHandler.setListener(this);
		setContentView(R.layout.activity_video);

		final VideoView videoView = (VideoView) findViewById(R.id.videoView);
		final String surl = getIntent().getStringExtra(
				"jp.co.taldefen.POSITIVE_URL");

		// Both http and https sources need a network; local paths and other schemes go straight to
		// playback.
		if (surl.startsWith("http")) {
			// ネットワーク接続時のみ
			if (!NetworkUtil.isConnected(getApplicationContext())) {
				// On the offline path onCreate returns before the video view is made visible or
				// given a source, so only the error dialog and its callbacks remain.
				errorHandler.showError(ErrorType.NW_CONNECT,
						getSupportFragmentManager());
				return;
			}
		}

		videoView.setVisibility(View.VISIBLE);
		videoView.setMediaController(new MediaController(this));

		final Uri videoUrl = Uri.parse(surl);

		videoView.setVideoURI(videoUrl);
		videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

			@Override
			public void onPrepared(final MediaPlayer mp) {
				View v = findViewById(R.id.custom_progress);
				if (v != null) {
					v.setVisibility(View.GONE);
				}
				mp.setVolume(1, 1);
				mp.start();
			}
		});

		videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(final MediaPlayer mp) {
				// If playback stops short of the full duration, the screen closes; a run that
				// reached the end rewinds to 0 and stays paused there.
				if (mp.getCurrentPosition() != mp.getDuration()) {
					finish();
				} else {
					mp.seekTo(0);
				}
			}
		});
	}

	@Override
	protected void onPause() {
		super.onPause();
		VideoView videoView = (VideoView) findViewById(R.id.videoView);
		// Pausing here keeps the video from playing while the screen is not in the foreground.
		videoView.pause();
	}
}
