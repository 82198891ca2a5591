/*
 * Asks the base API for "getNewCheckinMess" for one user and device and maps the reply into a
 * CheckinMessBean.
 */
package jp.co.taldefen.api.request;

import android.content.Context;

import app.http.ApiRequest;
import app.util2.BeanMapper;
import app.util2.DeviceUtils;

import jp.co.taldefen.R;
import jp.co.taldefen.bean.CheckinMessBean;

public class NewCheckinMessRequest extends ApiRequest {

	public NewCheckinMessRequest(Context context, String userMgrId, String uuid) {
		super(context);
		addParam("method", "getNewCheckinMess");
		addParam("appliMgrId", "YOUR_APPLI_MGR_ID");
		addParam("userMgrId", userMgrId);
		addParam("uuid", uuid);
	}

	@Override
	public String buildUrl(Context context) {
		return context.getString(R.string.api_url_base);
	}

	@Override
	public Object parse(String response) throws IllegalAccessException, InstantiationException {
		CheckinMessBean bean = null;
		// A blank reply skips mapping, and parse returns null, which callers must handle.
		if (!DeviceUtils.isBlank(response)) {
			bean = BeanMapper.fromJson(response, CheckinMessBean.class);
		}
		return bean;
	}
}
