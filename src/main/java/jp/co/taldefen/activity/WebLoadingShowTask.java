/*
 * Runnable that labels the progress overlay with the upload message and makes it visible;
 * WebLoadingHideTask hides it again and restores the loading text.
 */
package jp.co.taldefen.activity;

import android.view.View;
import android.widget.TextView;

import jp.co.taldefen.R;

class WebLoadingShowTask implements Runnable {

	@Override
	public void run() {
		View view = activity.findViewById(R.id.custom_progress);
		TextView textView = (TextView) activity
				.findViewById(R.id.progress_text);
		textView.setText(activity.getString(R.string.progress_upload));
		view.setVisibility(View.VISIBLE);
	}

	final WebActivity activity;

	WebLoadingShowTask(WebActivity act) {
		activity = act;
	}
}
