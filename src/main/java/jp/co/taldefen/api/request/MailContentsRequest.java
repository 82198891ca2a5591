/*
 * Asks the base API for the "getMailContents" data for one user and device and maps the reply into
 * a MailBean. A blank reply gives null.
 */
package jp.co.taldefen.api.request;

import android.content.Context;

import app.http.ApiRequest;
import app.util2.BeanMapper;
import app.util2.DeviceUtils;

import jp.co.taldefen.R;
import jp.co.taldefen.bean.MailBean;

public class MailContentsRequest extends ApiRequest {

	public MailContentsRequest(Context context, String userMgrId, String uuid) {
		super(context);
		addParam("method", "getMailContents");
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
		MailBean bean = null;
		// Any mapping failure from BeanMapper surfaces as the declared reflection exceptions.
		if (!DeviceUtils.isBlank(response)) {
			bean = BeanMapper.fromJson(response, MailBean.class);
		}
		return bean;
	}
}
