/*
 * Handles a server reply carrying a ResultBean for the WebActivity behind the given CouponHandler.
 * A missing or failed reply shows an internal-error dialog; success clears the locally stored
 * coupon-use records and reloads the handler's URL.
 */
package jp.co.taldefen.activity;

import jp.co.taldefen.bean.ResultBean;
import jp.co.taldefen.db.UserDatabase;
import jp.co.taldefen.dialog.ErrorType;
import app.callback.ItemCallback;
import app.util2.FileLogger;

class CouponResultCallback
	implements ItemCallback {

	@Override
	public void onItem(int type, int statusCode,
			final Object item) {
		ResultBean bean = (ResultBean) item;
		if (bean != null)
			FileLogger.debug(bean.toString(),null);

		// A null bean, a non-zero error code, or a result other than the success code all lead to
		// the same dialog, and the page is not reloaded.
		if (bean == null || !bean.isSuccess() || !bean.isResultSuccess()) {
			// エラーダイアログ
			handler.webActivity.errorHandler.showError(ErrorType.INTERNAL,
					handler.webActivity.getSupportFragmentManager());
		} else {
			final UserDatabase 	userDatabase = new UserDatabase(
					handler.webActivity.getApplicationContext());
			userDatabase.resetCouponsUsed();
			FileLogger.debug("resetCouponHistory",null);

			handler.webActivity.loadPage(handler.url);
		}
	}

	CouponResultCallback(WebActivity.CouponHandler d) {
		handler = d;
	}

	final WebActivity.CouponHandler handler;
}
