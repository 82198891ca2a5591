/*
 * Fetches the user's top-screen summary through "getUserTopInfo" for one shop and parses the JSON
 * by hand into a UserTopInfoBean. A reply with a "result" object fills the new-item counts, the
 * shop, and the optional flyer and movie. Any other reply records only an error code.
 */
package jp.co.taldefen.api.request;

import android.content.Context;

import app.http.ApiRequest;
import app.util2.DeviceUtils;

import jp.co.taldefen.R;
import jp.co.taldefen.bean.ChirashiBean;
import jp.co.taldefen.bean.MovieBean;
import jp.co.taldefen.bean.UserTopInfoBean;

import org.json.JSONException;
import org.json.JSONObject;

public class UserTopInfoRequest extends ApiRequest {

	public UserTopInfoRequest(Context context, String userMgrId, String uuid, String shopSid) {
		super(context);
		addParam("method", "getUserTopInfo");
		addParam("appliMgrId", "YOUR_APPLI_MGR_ID");
		addParam("userMgrId", userMgrId);
		addParam("uuid", uuid);
		addParam("shopSid", shopSid);
	}

	@Override
	public String buildUrl(Context context) {
		return context.getString(R.string.api_url_base);
	}

	@Override
	public Object parse(String response) throws JSONException {
		JSONObject root = null;
		UserTopInfoBean bean = null;
		if (!DeviceUtils.isBlank(response)) {
			bean = new UserTopInfoBean();
			root = new JSONObject(response);
			// Inside "result", each count field and myShop are required: a missing one throws
			// JSONException out of parse.
			if (root.has("result")) {
				JSONObject result = root.getJSONObject("result");
				bean.setNewChirashiCnt(result.getInt("newChirashiCnt"));
				bean.setNewCpnCnt(result.getInt("newCpnCnt"));
				bean.setNewDealsCnt(result.getInt("newDealsCnt"));
				bean.setNewMessCnt(result.getInt("newMessCnt"));
				bean.setNewRecipeCnt(result.getInt("newRecipeCnt"));
				bean.setNewSimpleChirashiCnt(result.getInt("newSimpleChirashiCnt"));
				bean.setMyShop(result.getJSONObject("myShop"));
				// newChirashi is optional: if it is absent or not an object, the bean gets null
				// instead of failing the whole parse.
				try {
					JSONObject jsonObject = result.getJSONObject("newChirashi");
					bean.setNewChirashi(jsonObject);
				}
				catch (JSONException e) {
					bean.setNewChirashi((ChirashiBean) null);
				}
				// movieInfo follows the same rule: if it is absent or not an object, the bean gets
				// null.
				try {
					JSONObject jsonObject = result.getJSONObject("movieInfo");
					bean.setMovieInfo(jsonObject);
				}
				catch (JSONException e) {
					bean.setMovieInfo((MovieBean) null);
				}
			}
			else {
				// Without "result", {"error":3} sets error 3 and {} sets -1.
				int error = root.has("error") ? root.getInt("error") : -1;
				bean.setError(error);
			}
		}
		return bean;
	}
}
