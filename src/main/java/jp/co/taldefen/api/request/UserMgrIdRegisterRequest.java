/*
 * Requests a user management ID for a uuid through "regUserMgrId". The reply is returned as raw
 * text with no parsing, so the caller must read any ID from that text.
 */
package jp.co.taldefen.api.request;

import android.content.Context;

import app.http.ApiRequest;

import jp.co.taldefen.R;

public class UserMgrIdRegisterRequest extends ApiRequest {

	public UserMgrIdRegisterRequest(Context context, String uuid) {
		super(context);
		addParam("method", "regUserMgrId");
		addParam("appliMgrId", "YOUR_APPLI_MGR_ID");
		addParam("uuid", uuid);
	}

	@Override
	public String buildUrl(Context context) {
		return context.getString(R.string.api_url_base);
	}

	@Override
	public Object parse(String response) {
		return response;
	}
}
