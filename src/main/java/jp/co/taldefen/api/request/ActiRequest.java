/*
 * Builds the "isActi" call to the base API URL, taking the user fields from a UserBaseBean and the
 * app and OS versions from the device, then reads the reply as a ResultBean. The constructor sets
 * every parameter before buildUrl or parse can run.
 */
package jp.co.taldefen.api.request;

import android.content.Context;
import android.os.Build;

import app.http.ApiRequest;
import app.util2.BeanMapper;
import app.util2.DeviceUtils;

import jp.co.taldefen.R;
import jp.co.taldefen.bean.ResultBean;
import jp.co.taldefen.bean.UserBaseBean;

public class ActiRequest extends ApiRequest {

	public ActiRequest(Context context, UserBaseBean bean) {
		super(context);
		addParam("method", "isActi");
		addParam("appliMgrId", "YOUR_APPLI_MGR_ID");
		addParam("userMgrId", bean.getCstNo());
		addParam("uuid", bean.getUuid());
		addParam("appliVer", DeviceUtils.getAppVersion(context, ""));
		addParam("osVer", Build.VERSION.RELEASE);
		addParam("pushNotiDevId", bean.getDevTkn());
	}

	@Override
	public String buildUrl(Context context) {
		return context.getString(R.string.api_url_base);
	}

	@Override
	public Object parse(String response) throws IllegalAccessException, InstantiationException {
		ResultBean bean = null;
		// A blank reply gives null, so callers must check for null before using the bean.
		if (!DeviceUtils.isBlank(response)) {
			bean = BeanMapper.fromJson(response, ResultBean.class);
		}
		return bean;
	}
}
