/*
 * Runnable that hides the shop title label and puts the WebActivity's pendingShopName into the
 * shop name label; it touches views, so it must run on the UI thread.
 */
package jp.co.taldefen.activity;

import android.view.View;
import android.widget.TextView;

import jp.co.taldefen.R;

class ShopTitleHider
	implements Runnable {

	@Override
	public void run() {
		TextView textShopTitle = (TextView) activity
				.findViewById(R.id.myShopTitle);
		TextView textShopName = (TextView) activity
				.findViewById(R.id.myShopNm);

		textShopTitle.setVisibility(View.GONE);
		textShopName.setText(activity.pendingShopName);
	}

	ShopTitleHider(WebActivity webactivity) {
		activity = webactivity;
	}

	final WebActivity activity;
}
