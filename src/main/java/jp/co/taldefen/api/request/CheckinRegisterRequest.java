/*
 * Sends the "regCheckin" call to the base API URL with the user, device and serial number, and
 * reads the reply as a ResultBean.
 */
package jp.co.taldefen.api.request;

import android.content.Context;

import app.http.ApiRequest;
import app.util2.BeanMapper;
import app.util2.DeviceUtils;

import jp.co.taldefen.R;
import jp.co.taldefen.bean.ResultBean;

public class CheckinRegisterRequest extends ApiRequest {

	public CheckinRegisterRequest(Context context, String userMgrId, String uuid, String serialNo) {
		super(context);
		addParam("method", "regCheckin");
		addParam("appliMgrId", "YOUR_APPLI_MGR_ID");
		addParam("userMgrId", userMgrId);
		addParam("uuid", uuid);
		// trig always goes as "1"; no constructor argument changes it.
		addParam("trig", "1");
		addParam("serialNo", serialNo);
	}

	@Override
	public String buildUrl(Context context) {
		return context.getString(R.string.api_url_base);
	}

	@Override
	public Object parse(String response) throws IllegalAccessException, InstantiationException {
		ResultBean bean = null;
		// A blank reply returns null instead of a bean.
		if (!DeviceUtils.isBlank(response)) {
			bean = BeanMapper.fromJson(response, ResultBean.class);
		}
		return bean;
	}
}
