/*
 * Stops recording on the owning RecorderActivity when the MediaRecorder reports that its maximum
 * duration or maximum file size was reached; other info codes are ignored.
 */
package jp.co.taldefen.activity;

import android.media.MediaRecorder;

class RecorderInfoListener implements MediaRecorder.OnInfoListener {

	RecorderInfoListener(RecorderActivity act) {
		this.activity = act;
	}

	@Override
	public void onInfo(MediaRecorder recorder, int what, int extra) {
		if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED)
			activity.stopRecording();
		else if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_FILESIZE_REACHED)
			activity.stopRecording();
	}

	final RecorderActivity activity;
}
