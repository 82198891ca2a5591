/*
 * Looks up a user by Android ID through "getOldAppUserAndroid", sending no user or uuid fields,
 * and maps the reply into a UserProfileBean.
 */
package jp.co.taldefen.api.request;

import android.content.Context;

import app.http.ApiRequest;
import app.util2.BeanMapper;
import app.util2.DeviceUtils;

import jp.co.taldefen.R;
import jp.co.taldefen.bean.UserProfileBean;

public class OldAppUserRequest extends ApiRequest {

	public OldAppUserRequest(Context context, String androidId) {
		super(context);
		addParam("method", "getOldAppUserAndroid");
		addParam("appliMgrId", "YOUR_APPLI_MGR_ID");
		addParam("androidId", androidId);
	}

	@Override
	public String buildUrl(Context context) {
		return context.getString(R.string.api_url_base);
	}

	@Override
	public Object parse(String response) throws IllegalAccessException, InstantiationException {
		UserProfileBean bean = null;
		// A blank reply returns null.
		if (!DeviceUtils.isBlank(response)) {
			bean = BeanMapper.fromJson(response, UserProfileBean.class);
		}
		return bean;
	}
}
