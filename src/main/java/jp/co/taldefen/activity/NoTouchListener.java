/*
 * Touch listener that consumes every touch event, so the view's own touch handling never runs.
 */
package jp.co.taldefen.activity;

import android.view.MotionEvent;
import android.view.View;

class NoTouchListener implements View.OnTouchListener {

	@Override
	public boolean onTouch(View view, MotionEvent motionevent) {
		return true;
	}

	NoTouchListener(TopActivity activity) {
		super();
	}
}
