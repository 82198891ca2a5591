/*
 * Registers the user's profile through "regUserInfo". Identity and device token come from a
 * UserBaseBean, versions come from the device and OS, and shop, sex, birth and notification state
 * come from the caller. The reply is read as a ResultBean.
 */
package jp.co.taldefen.api.request;

import android.content.Context;
import android.os.Build;

import app.http.ApiRequest;
import app.util2.DeviceUtils;

import jp.co.taldefen.R;
import jp.co.taldefen.bean.ResultBean;
import jp.co.taldefen.bean.UserBaseBean;

public class UserInfoRegisterRequest extends ApiRequest {

	public UserInfoRegisterRequest(Context context, UserBaseBean bean, String shopSid, String nenDate, String sex, int isEnabledNotification) {
		super(context);
		addParam("method", "regUserInfo");
		addParam("appliMgrId", "YOUR_APPLI_MGR_ID");
		addParam("userMgrId", bean.getCstNo());
		addParam("uuid", bean.getUuid());
		addParam("appliVer", DeviceUtils.getAppVersion(context, ""));
		// os is always sent as "1" from this class.
		addParam("os", "1");
		addParam("osVer", Build.VERSION.RELEASE);
		addParam("shopSid", shopSid);
		addParam("sex", sex);
		// The birth parameter takes nenDate unchanged, so the caller must pass it in the form the
		// server expects.
		addParam("birth", nenDate);
		// The int is sent as decimal text, so 1 becomes "1" and 0 becomes "0".
		addParam("pushNotiStat", Integer.toString(isEnabledNotification));
		addParam("pushNotiDevId", bean.getDevTkn());
	}

	@Override
	public String buildUrl(Context context) {
		return context.getString(R.string.api_url_base);
	}

	@Override
	public Object parse(String response) throws IllegalAccessException, InstantiationException {
		ResultBean bean = null;
		// A blank reply returns null.
		if (!DeviceUtils.isBlank(response)) {
			bean = app.util2.BeanMapper.fromJson(response, ResultBean.class);
		}
		return bean;
	}
}
