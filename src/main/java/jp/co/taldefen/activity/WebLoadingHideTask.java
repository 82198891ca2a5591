/*
 * Runnable that hides the progress overlay and restores its text to the loading message, replacing
 * the upload message that WebLoadingShowTask sets.
 */
package jp.co.taldefen.activity;

import android.view.View;
import android.widget.TextView;

import jp.co.taldefen.R;

class WebLoadingHideTask
	implements Runnable {

	@Override
	public void run() {
		View view = activity.findViewById(R.id.custom_progress);
		view.setVisibility(View.GONE);
		TextView textView = (TextView) activity
				.findViewById(R.id.progress_text);
		textView.setText(activity.getString(R.string.progress_loading));
	}

	final WebActivity activity;

	WebLoadingHideTask(WebActivity act) {
		activity = act;
	}
}
