/*
 * Calls the address stored in the ants_url resource with no parameters and returns the reply text
 * exactly as received.
 */
package jp.co.taldefen.api.request;

import android.content.Context;

import app.http.ApiRequest;

import jp.co.taldefen.R;

public class AntsRequest extends ApiRequest {

	public AntsRequest(Context context) {
		super(context);
	}

	@Override
	public String buildUrl(Context context) {
		return context.getString(R.string.ants_url);
	}

	@Override
	public Object parse(String response) {
		return response;
	}
}
