/*
 * Uploads coupon-use records in one "upAllCpnUsedTime" call. The list is turned into a JSON array
 * string and sent as the cpnUsedInfo parameter. The reply is read as a ResultBean.
 */
package jp.co.taldefen.api.request;

import android.content.Context;

import app.http.ApiRequest;
import app.util2.BeanMapper;
import app.util2.DeviceUtils;
import app.util2.FileLogger;

import java.util.ArrayList;

import jp.co.taldefen.R;
import jp.co.taldefen.bean.CouponUsedHistoryBean;
import jp.co.taldefen.bean.ResultBean;

import org.json.JSONArray;
import org.json.JSONObject;

public class CpnUsedTimeUploadRequest extends ApiRequest {

	public CpnUsedTimeUploadRequest(Context context, String userMgrId, String uuid, ArrayList<CouponUsedHistoryBean> usedBeanList) {
		super(context);
		addParam("method", "upAllCpnUsedTime");
		addParam("appliMgrId", "YOUR_APPLI_MGR_ID");
		addParam("userMgrId", userMgrId);
		addParam("uuid", uuid);
		JSONArray arr = new JSONArray();
		try {
			// If the list is null or any put throws, the catch below ends the loop. Entries added
			// before that point are still sent, so a null or empty list sends "[]".
			for (CouponUsedHistoryBean usedBean : usedBeanList) {
				JSONObject jsonBean = new JSONObject();
				// Both sids go through String.valueOf, so a messSid of 12 is sent as "12".
				// usedTime is stored exactly as the bean returns it.
				jsonBean.put("messSid", String.valueOf(usedBean.getMessSid()));
				jsonBean.put("usedTime", usedBean.getUsedTime());
				jsonBean.put("shopSid", String.valueOf(usedBean.getShopSid()));
				arr.put(jsonBean);
			}
		}
		catch (Exception e) {
		}
		JSONArray jsonArr = arr;
		String provJsonStr = jsonArr.toString();
		// Logs the exact payload before it is attached, which shows what the server received.
		FileLogger.debug(provJsonStr, null);
		addParam("cpnUsedInfo", provJsonStr);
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
			bean = BeanMapper.fromJson(response, ResultBean.class);
		}
		return bean;
	}
}
