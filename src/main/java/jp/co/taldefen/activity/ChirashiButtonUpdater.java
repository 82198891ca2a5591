/*
 * Runnable that shows the flyer toggle button and labels it with the opposite face, judged from
 * the type value in the web view's current URL.
 */
package jp.co.taldefen.activity;

import android.view.View;
import android.widget.Button;

import jp.co.taldefen.R;

class ChirashiButtonUpdater implements Runnable {

	@Override
	public void run() {
		Button bt_chirashi = (Button) activity
				.findViewById(R.id.bt_chirashi);

		String url = activity.webView.getUrl();
		// Takes everything after "type=" in a .php URL, e.g. ".../view.php?type=back" gives
		// "back"; a URL that does not match comes back whole and so shows ウラ面.
		String type = url.replaceAll(".*/[^/]*.php.*type=(.*)$", "$1");

		bt_chirashi.setVisibility(View.VISIBLE);

		// ボタン側のやつ
		bt_chirashi.setText( type.equals("back") ? "オモテ面" : "ウラ面" );
	}

	final WebActivity activity;

	ChirashiButtonUpdater(final WebActivity act) {
		activity = act;
	}
}
