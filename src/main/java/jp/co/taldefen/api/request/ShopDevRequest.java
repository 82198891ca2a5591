/*
 * Sends "isShopDev" with the user, device and serial number to the base API URL, and reads the
 * reply as a ResultBean. Every parameter is set in the constructor, so each instance serves one
 * serial number.
 */
package jp.co.taldefen.api.request;

import android.content.Context;

import app.http.ApiRequest;
import app.util2.BeanMapper;
import app.util2.DeviceUtils;

import jp.co.taldefen.R;
import jp.co.taldefen.bean.ResultBean;

public class ShopDevRequest extends ApiRequest {

    public ShopDevRequest(Context context, String userMgrId, String uuid,
                            String serialNo) {
        super(context);
        addParam("method", "isShopDev");
        addParam("appliMgrId", "YOUR_APPLI_MGR_ID");
        addParam("userMgrId", userMgrId);
        addParam("uuid", uuid);
        addParam("serialNo", serialNo);
    }

    @Override
    public String buildUrl(Context context) {
        return context.getString(R.string.api_url_base);
    }

    @Override
    public Object parse(String response)
            throws IllegalAccessException, InstantiationException {
        ResultBean bean = null;
        // A blank reply leaves the result null and nothing is mapped. Otherwise BeanMapper builds
        // the bean from the JSON.
        if (!DeviceUtils.isBlank(response)) {
            bean = BeanMapper.fromJson(response, ResultBean.class);
        }
        return bean;
    }
}
