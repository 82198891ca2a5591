package jp.co.taldefen.api.request;

import android.content.Context;

import app.http.ApiRequest;
import app.util2.BeanMapper;
import app.util2.DeviceUtils;

import jp.co.taldefen.R;
import jp.co.taldefen.bean.ResultBean;

public class UserRelaRegisterRequest extends ApiRequest {

	/**
	 * Registers the link between a user ID and a device uuid through "regUserRela".
	 */
	public UserRelaRegisterRequest(Context context, String userMgrId, String uuid) {
		super(context);
		addParam("method", "regUserRela");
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
		ResultBean bean = null;
		// A blank reply returns null; otherwise the reply is mapped into a ResultBean.
		if (!DeviceUtils.isBlank(response)) {
			bean = BeanMapper.fromJson(response, ResultBean.class);
		}
		return bean;
	}
}
