package jp.co.taldefen.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.provider.Settings;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.common.ConnectionResult;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;
import java.util.Map;

import app.beacon3.LocationTracker;
import jp.co.taldefen.Host;
import jp.co.taldefen.R;
import jp.co.taldefen.common.AppBean;
import jp.co.taldefen.db.UserDatabase;
import jp.co.taldefen.webview.JsBridge;

/** The web screen and its JavaScript bridge, against the server in stubs/. */
@RunWith(RobolectricTestRunner.class)
public class WebTest {

    private final Host host = new Host();
    private final UserDatabase db = new UserDatabase(host.app);
    private final String base = host.app.getString(R.string.web_url_base);
    private String cstNo;
    private WebActivity web;
    private ShadowWebView webView;
    private JsBridge bridge;

    /** A registered user of shop 3 opens a page of the app's server, as the top screen does. */
    private WebActivity open(String url, String param, int pageType) throws Exception {
        cstNo = host.register("3");
        // as after a new start: the splash keeps the stored profile, which has no shop name
        ((AppBean) host.app).setMainInfo(db.selectUserInfo(cstNo));
        Intent intent = new Intent(host.app, WebActivity.class)
                .putExtra("jp.co.taldefen.WEB_ACCESS_URL", url)
                .putExtra("PAGE_TYPE", pageType);
        if (param != null) {
            intent.putExtra("jp.co.taldefen.WEB_ACCESS_PARAM", param);
        }
        web = (WebActivity) host.launch(intent);
        host.awaitStarted();
        webView = shadowOf((WebView) web.findViewById(R.id.webView));
        bridge = (JsBridge) webView.getJavascriptInterface("tsubame");
        return web;
    }

    private Intent started() {
        List<Intent> started = host.awaitStarted();
        return started.isEmpty() ? null : started.get(0);
    }

    @Test
    public void openingAPageLoadsItWithTheCustomersHeadersAndLaysItOut() throws Exception {
        open(base + "link.php", null, 5);

        assertEquals(base + "link.php", webView.getLastLoadedUrl());
        Map<String, String> headers = webView.getLastAdditionalHttpHeaders();
        assertEquals(cstNo, headers.get("APP_USER_MGR_ID"));
        assertEquals(host.app.getSharedPreferences("tsubame_pref", Context.MODE_PRIVATE).getString("uuid", null), headers.get("APP_UUID"));

        bridge.sendPageName("link.php");
        host.idle();

        assertEquals(View.VISIBLE, web.findViewById(R.id.myshop_banner).getVisibility());
        assertEquals("タルデフェン中央店", ((TextView) web.findViewById(R.id.myShopNm)).getText().toString());
        assertEquals(View.VISIBLE, web.findViewById(R.id.footer_menu).getVisibility());
        assertEquals(View.VISIBLE, web.findViewById(R.id.osusume_icon_enabled).getVisibility());
        assertEquals(View.GONE, web.findViewById(R.id.home_icon_enabled).getVisibility());
    }
}
