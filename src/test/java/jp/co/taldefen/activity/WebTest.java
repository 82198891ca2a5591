/*
 * Robolectric tests for WebActivity and the JsBridge it exposes as "tsubame", run against the
 * app's server. The open helper registers a shop-3 customer once and launches the screen with a
 * URL, an optional parameter string and a PAGE_TYPE. It then keeps the shadow WebView and the
 * bridge for the test. Bridge calls answer the page by loading javascript: URLs, so tests idle the
 * main looper and compare the last loaded URL. Results kept on the device are checked directly
 * through UserDatabase. Several tests read private fields by reflection (receiver, locator,
 * locationListener, connectionFailedListener, mReceivers), so renaming those fields breaks them.
 */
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
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;


import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.common.ConnectionResult;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.shadows.ShadowWifiInfo;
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

    /**
     * Field initializers run in declaration order, so host must stay above db and base, which both
     * read host.app.
     */
    private final Host host = new Host();
    private final UserDatabase db = new UserDatabase(host.app);
    private final String base = host.app.getString(R.string.web_url_base);
    /**
     * cstNo stays null until register runs. open uses this to register only once.
     */
    private String cstNo;
    private WebActivity web;
    private ShadowWebView webView;
    private JsBridge bridge;

    /** A registered user of shop 3. */
    private void register() throws Exception {
        // The returned customer number is kept for header and database checks.
        cstNo = host.register("3");
        // as after a new start: the splash keeps the stored profile, which has no shop name
        ((AppBean) host.app).setMainInfo(db.selectUserInfo(cstNo));
    }

    /** The user opens a page of the app's server, as the top screen does. */
    private WebActivity open(String url, String param, int pageType) throws Exception {
        // A test may register first to seed data, such as used coupons. It must not be registered
        // a second time when it opens the page.
        if (cstNo == null) {
            register();
        }
        // The parameter string travels as a separate extra. The tests expect the page to load it
        // after a '?'.
        Intent intent = new Intent(host.app, WebActivity.class)
                .putExtra("jp.co.taldefen.WEB_ACCESS_URL", url)
                .putExtra("PAGE_TYPE", pageType);
        if (param != null) {
            intent.putExtra("jp.co.taldefen.WEB_ACCESS_PARAM", param);
        }
        web = (WebActivity) host.launch(intent);
        host.awaitStarted();
        // The JavaScript interface is looked up by the name the page uses, "tsubame".
        webView = shadowOf((WebView) web.findViewById(R.id.webView));
        bridge = (JsBridge) webView.getJavascriptInterface("tsubame");
        return web;
    }

    /** A link followed in the page: the WebView loads it and keeps it in its history. */
    private void follow(String url) {
        // The entry is pushed into history first so back handling sees a previous page, and
        // loadUrl then records the last loaded URL.
        webView.pushEntryToHistory(url);
        ((WebView) web.findViewById(R.id.webView)).loadUrl(url);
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
        // Each page load carries the customer number and the install's uuid as extra HTTP headers.
        assertEquals(cstNo, headers.get("APP_USER_MGR_ID"));
        assertEquals(host.app.getSharedPreferences("tsubame_pref", Context.MODE_PRIVATE).getString("uuid", null), headers.get("APP_UUID"));

        bridge.sendPageName("link.php");
        host.idle();

        // For link.php the banner shows the shop name, and the footer menu marks the
        // recommendation icon rather than home.
        assertEquals(View.VISIBLE, web.findViewById(R.id.myshop_banner).getVisibility());
        // The stored profile has no shop name, so the name shown here comes from somewhere other
        // than that profile.
        assertEquals("タルデフェン中央店", ((TextView) web.findViewById(R.id.myShopNm)).getText().toString());
        assertEquals(View.VISIBLE, web.findViewById(R.id.footer_menu).getVisibility());
        assertEquals(View.VISIBLE, web.findViewById(R.id.osusume_icon_enabled).getVisibility());
        assertEquals(View.GONE, web.findViewById(R.id.home_icon_enabled).getVisibility());

        // a page at the site root, with no path segment, is tracked too
        follow("http://127.0.0.1:18080/");
        bridge.sendPageName("");
        host.idle();
    }

    @Test
    public void aPageOfAnotherHostLoadsNothing() throws Exception {
        open("http://example.org/web/link.php", null, 5);

        // String.valueOf turns a null last URL into "null", so the check also passes when nothing
        // loaded at all.
        assertFalse(String.valueOf(webView.getLastLoadedUrl()).contains("example.org"));
        assertEquals(View.GONE, web.findViewById(R.id.custom_progress).getVisibility());
    }

    @Test
    public void infoListUploadsTheCouponsUsedThenLoads() throws Exception {
        register();
        // A used coupon is stored before the page opens. Opening info_list must upload it first.
        db.insertCouponsUsed("12 13", 3, "2026-12-16 10:00:00");

        open(base + "info_list.php", "shopSid=3&type=mypage&classId=2", 0);

        // A successful upload removes every stored use, so the query returns null, not an empty
        // list.
        assertNull(db.selectCouponsUsed());
        assertEquals(base + "info_list.php?shopSid=3&type=mypage&classId=2", webView.getLastLoadedUrl());
    }

    @Test
    public void aRefusedCouponUploadShowsTheInternalErrorAndLoadsNothing() throws Exception {
        register();
        db.insertCouponsUsed("12", 3, "2026-12-16 10:00:00");
        ((AppBean) host.app).setUuid("another-device");

        open(base + "info_list.php", "shopSid=3&type=mypage&classId=2", 0);

        // On refusal the uses are kept for a later try, no page loads, and the internal error E04
        // shows.
        assertNotNull(db.selectCouponsUsed());
        assertNull(webView.getLastLoadedUrl());
        assertEquals(host.app.getString(R.string.dialog_e04_message) + "(E04)",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void backFollowsThePageRulesAndATopLevelPageReturnsToTop() throws Exception {
        open(base + "search_shop_top.php", null, 4);
        follow(base + "search_shop_top.php");

        follow(base + "shop_detail.php?shopSid=3");
        // From a shop detail, back goes to the shop search top.
        web.backClickHandler(null);
        assertEquals(base + "search_shop_top.php", webView.getLastLoadedUrl());

        follow(base + "recipe_detail.php?recipeSid=5");
        web.backClickHandler(null);
        // From a recipe detail, back goes to the recipe list for the user's shop, not to the
        // previous history entry.
        assertEquals(base + "recipe_list.php?shopSid=3", webView.getLastLoadedUrl());

        // From a top-level page, back starts TopActivity and finishes this screen.
        web.backClickHandler(null);
        assertEquals(TopActivity.class.getName(), started().getComponent().getClassName());
        assertTrue(web.isFinishing());
        Object receiver = ReflectionHelpers.getField(web, "receiver");
        // Destroying the screen must unregister its broadcast receiver. This is checked in
        // LocalBroadcastManager's private receiver map.
        host.controllers.get(host.controllers.size() - 1).pause().stop().destroy();
        Map<?, ?> receivers = ReflectionHelpers.getField(LocalBroadcastManager.getInstance(host.app), "mReceivers");
        assertFalse(receivers.containsKey(receiver));
    }

    @Test
    public void barButtonsOpenTheirPages() throws Exception {
        open(base + "chirashi_detail.php?chirashiSid=12&type=front&title=x", null, 2);

        web.turnChirashiClickHandler(null);
        // Turning the flyer replaces type=front and the title with type=back, keeping the flyer
        // id.
        assertEquals(base + "chirashi_detail.php?chirashiSid=12&type=front&title=x".replace("type=front&title=x", "type=back"),
                webView.getLastLoadedUrl());
        web.shopClickHandler(null);
        // These bar buttons load their page in the same WebView rather than starting a new screen.
        assertEquals(base + "search_shop_top.php", webView.getLastLoadedUrl());
        web.linkClickHandler(null);
        assertEquals(base + "link.php", webView.getLastLoadedUrl());
        web.settingClickHandler(null);
        assertEquals(base + "setting.php", webView.getLastLoadedUrl());

        bridge.registAdminLoginStatus("1", "key", "secret");
        // Logging out clears the stored admin login, so the next status query answers '0' with
        // empty key and secret.
        web.adminLogoutClickHandler(null);
        bridge.getAdminLoginStatus();
        host.idle();
        assertEquals("javascript:callAdminLoginStatus('0','','');", webView.getLastLoadedUrl());

        web.friendClickHandler(null);
        Intent share = started();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("タルデフェンのアプリ", share.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("お得なチラシとクーポンが届くアプリです。\nぜひ使ってみてください。", share.getStringExtra(Intent.EXTRA_TEXT));

        web.homeClickHandler(null);
        assertEquals(TopActivity.class.getName(), started().getComponent().getClassName());
    }

    @Test
    public void couponBridgeCallsKeepFavoritesAndUses() throws Exception {
        open(base + "info_list.php", "shopSid=3&type=mypage&classId=2", 0);

        // The sequence adds 12, adds 13 and removes 12, so the list answers only '13'.
        bridge.sendRegistFavoriteCoupon("12");
        host.idle();
        assertEquals("javascript:callRegistFavoriteCoupon('true','12');", webView.getLastLoadedUrl());
        bridge.sendRegistFavoriteCoupon("13");
        bridge.sendDelFavoriteCoupon("12");
        host.idle();
        assertEquals("javascript:callDelFavoriteCoupon('true','12');", webView.getLastLoadedUrl());
        bridge.getFavoriteCouponList();
        host.idle();
        assertEquals("javascript:callFavoriteCouponList('13');", webView.getLastLoadedUrl());

        // A coupon use is answered at once and stored locally, with coupon id 15 and shop 3, for a
        // later upload.
        bridge.sendUseCoupon("15", "3", "2026-12-16 10:00:00");
        host.idle();
        assertEquals("javascript:callUseCoupon('true','15');", webView.getLastLoadedUrl());
        assertEquals(15, db.selectCouponsUsed().get(0).getMessSid());
        assertEquals(3, db.selectCouponsUsed().get(0).getShopSid());
    }

    @Test
    public void customerDataBridgeCallsReadAndUpdateTheProfile() throws Exception {
        open(base + "setting.php", null, 0);
        bridge.sendPageName("setting.php");
        host.awaitStarted();

        bridge.getCustomerData();
        host.idle();
        // The answer lists shop id, shop name, birth date and sex, in that order.
        assertEquals("javascript:callCustomerData('3','タルデフェン中央店','1980-01-01','1');", webView.getLastLoadedUrl());
        bridge.updateBirth("1990-02-03");
        host.idle();
        assertEquals("javascript:callUpdateBirth('true');", webView.getLastLoadedUrl());
        bridge.updateSex("2");
        host.idle();
        assertEquals("javascript:callUpdateSex('true');", webView.getLastLoadedUrl());
        bridge.updateMyShop("4", "タルデフェン駅前店");
        host.idle();
        assertEquals("javascript:callUpdateMyShop('true');", webView.getLastLoadedUrl());
        bridge.getCustomerData();
        host.idle();
        // All three updates appear in the next answer and in the stored profile.
        assertEquals("javascript:callCustomerData('4','タルデフェン駅前店','1990-02-03','2');", webView.getLastLoadedUrl());
        assertEquals("1990-02-03", db.selectUserInfo(cstNo).getBirth());
        assertEquals("2", db.selectUserInfo(cstNo).getSex());
        assertEquals("4", bridge.getShopData());
        // updateUserArea returns true and changes the stored shop back to "3".
        assertTrue(bridge.updateUserArea("3"));
        assertEquals("3", db.selectUserInfo(cstNo).getShop());
    }

    @Test
    public void stateBridgeCallsAnswerTheAppsValues() throws Exception {
        open(base + "setting.php", null, 0);

        assertEquals("1.0", bridge.getAppVersion());
        assertEquals(cstNo, bridge.getUserMgrSid());
        assertEquals(host.app.getSharedPreferences("tsubame_pref", Context.MODE_PRIVATE).getString("uuid", null), bridge.getUuid());
        // Notices start permitted (1), and updateNotice("0") turns them off.
        assertEquals(1, bridge.getPermitInfo());
        assertTrue(bridge.updateNotice("0"));
        assertEquals(0, bridge.getPermitInfo());
        // These two calls have no checked effect. They only must not throw.
        bridge.callBeaconScan();
        bridge.sendAppDebug("setAdvertiseEnable", "0");

        bridge.registAdminLoginStatus("1", "key", "secret");
        host.idle();
        // Storing the admin login answers '1', and the status query then returns the stored key
        // and secret.
        assertEquals("javascript:callRegistedAdminLoginStatus('1');", webView.getLastLoadedUrl());
        bridge.getAdminLoginStatus();
        host.idle();
        assertEquals("javascript:callAdminLoginStatus('1','key','secret');", webView.getLastLoadedUrl());

        bridge.showIndicator();
        host.idle();
        // The indicator calls show and hide the same progress view that blocks taps.
        assertEquals(View.VISIBLE, web.findViewById(R.id.custom_progress).getVisibility());
        bridge.dismissIndicator();
        host.idle();
        assertEquals(View.GONE, web.findViewById(R.id.custom_progress).getVisibility());
    }

    @Test
    public void intentBridgeCallsOpenTheBrowserDialerAndWifiSettings() throws Exception {
        open(base + "shop_detail.php?shopSid=3", null, 4);

        bridge.callBrowserApp("https://example.org/", "label", "subject");
        Intent browser = started();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        // The label and subject arguments are not part of the browser intent that is checked.
        assertEquals(Uri.parse("https://example.org/"), browser.getData());
        bridge.callTelephone("03-0000-0003");
        Intent dial = started();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals(Uri.parse("tel:03-0000-0003"), dial.getData());
        bridge.callWiFiSetting();
        Intent wifi = started();
        assertEquals(Settings.ACTION_WIFI_SETTINGS, wifi.getAction());
        // callTopMenu returns true, and it too starts Wi-Fi settings, with FLAG_ACTIVITY_NEW_TASK.
        assertTrue(bridge.callTopMenu());
        Intent top = started();
        assertEquals(Settings.ACTION_WIFI_SETTINGS, top.getAction());
        assertTrue((top.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        // While checking is on, Robolectric throws for an intent no activity resolves. It is
        // switched back off so later starts are unaffected.
        shadowOf(host.app).checkActivities(true);
        // The client claims mailto links, so the WebView never tries to load them as pages.
        assertTrue(webView.getWebViewClient().shouldOverrideUrlLoading((WebView) web.findViewById(R.id.webView), "mailto:shop@example.org"));
        shadowOf(host.app).checkActivities(false);

        // An error code from the page shows that code's dialog, with the same message format as
        // native errors.
        bridge.callErrDialog("E06");
        host.idle();
        assertEquals(host.app.getString(R.string.dialog_e06_message) + "(E06)",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        bridge.finishApp();
        host.idle();
        assertTrue(web.isFinishing());
    }

    @Test
    public void aMainFrameLoadErrorShowsTheNetworkErrorOnce() throws Exception {
        open(base + "link.php", null, 5);
        WebResourceRequest request = new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(base + "link.php"); }
            @Override public boolean isForMainFrame() { return true; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return false; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return null; }
        };
        WebResourceError error = new WebResourceError() {
            @Override public int getErrorCode() { return WebViewClient.ERROR_CONNECT; }
            @Override public CharSequence getDescription() { return "net::ERR_CONNECTION_REFUSED"; }
        };

        // The error is reported for the main frame only. Per the test name, such errors should
        // surface once.
        webView.getWebViewClient().onReceivedError((WebView) web.findViewById(R.id.webView), request, error);
        host.idle();

        // The failure is logged exactly once, with the failing URL at the end of the line.
        assertEquals(1, ShadowLog.getLogsForTag("SampleLog").stream().filter(log -> log.msg.endsWith("failingUrl:" + base + "link.php")).count());
        assertEquals(host.app.getString(R.string.dialog_e03_message) + "(E03)",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void onTheShopWifiTheShopSerialIsCheckedAndTheCheckinKept() throws Exception {
        open(base + "admin_login.php", null, 9);
        WifiManager wifi = (WifiManager) host.app.getSystemService(Context.WIFI_SERVICE);

        bridge.getWifiConnect();
        host.idle();
        // With Wi-Fi off or no shop network, the answer is an empty string.
        assertEquals("javascript:callWifiConnect('');", webView.getLastLoadedUrl());

        wifi.setWifiEnabled(true);
        WifiInfo info = ShadowWifiInfo.newInstance();
        // A connection to this SSID makes the bridge look up the shop serial, answered as
        // 'A12345678'.
        shadowOf(info).setSSID("-TALDEFEN_SPOT-");
        shadowOf(wifi).setConnectionInfo(info);
        bridge.getWifiConnect();
        host.awaitStarted();

        assertEquals("javascript:callWifiConnect('A12345678');", webView.getLastLoadedUrl());
        // Checking the serial also stores a check-in row for the customer.
        assertNotNull(db.selectCheckin(cstNo));
    }

    @Test
    public void shopNavigationAnswersThePositionAndEachFix() throws Exception {
        // Permission and a last known location are set before the page opens, so the locator
        // started for the map page finds a position.
        shadowOf(host.app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location last = new Location(LocationManager.GPS_PROVIDER);
        last.setLatitude(35.6812);
        last.setLongitude(139.7671);
        last.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) host.app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(last);
        open(base + "shop_map.php?type=search_pos", null, 4);

        bridge.getUserPosition();
        host.idle();
        // The position is answered with the values of the simulated last location.
        assertEquals("javascript:callUserPosition('35.6812','139.7671');", webView.getLastLoadedUrl());

        LocationTracker tracker = ReflectionHelpers.getField(web, "locator");
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(35.69);
        fix.setLongitude(139.70);
        // A new fix is pushed straight into the tracker's private listener. Double.toString drops
        // the trailing zero, so 139.70 is answered as 139.7.
        ReflectionHelpers.<com.google.android.gms.location.LocationListener>getField(tracker, "locationListener").onLocationChanged(fix);
        assertEquals("javascript:callUpdatePosition('35.69','139.7');", webView.getLastLoadedUrl());

        // A missing Play services result is reported as the network error E03.
        ReflectionHelpers.<com.google.android.gms.common.api.GoogleApiClient.OnConnectionFailedListener>getField(tracker, "connectionFailedListener")
                .onConnectionFailed(new ConnectionResult(ConnectionResult.SERVICE_MISSING));
        host.idle();
        assertEquals(host.app.getString(R.string.dialog_e03_message) + "(E03)",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void eachPageTypeLaysOutTheHeaderAndFooter() throws Exception {
        open(base + "link.php", null, 5);

        bridge.sendPageName("chirashi_detail.php");
        host.idle();
        // On a flyer page the flyer footer replaces the menu footer, and the shop banner is
        // hidden.
        assertEquals(View.VISIBLE, web.findViewById(R.id.footer_chirashi).getVisibility());
        assertEquals(View.GONE, web.findViewById(R.id.footer_menu).getVisibility());
        assertEquals(View.GONE, web.findViewById(R.id.myshop_banner).getVisibility());

        bridge.sendPageName("search_shop_top.php");
        host.idle();
        assertEquals(View.VISIBLE, web.findViewById(R.id.footer_menu).getVisibility());
        // The shop search top marks the nearby-shop icon instead of the recommendation icon.
        assertEquals(View.VISIBLE, web.findViewById(R.id.nearshop_icon_enabled).getVisibility());
        assertEquals(View.GONE, web.findViewById(R.id.osusume_icon_enabled).getVisibility());

        bridge.sendPageName("info_detail.php");
        host.idle();
        // ctrlHeaderFooter returns true. On info_detail it hides both header and footer after an
        // idle.
        assertTrue(bridge.ctrlHeaderFooter());
        host.idle();
        assertEquals(View.GONE, web.findViewById(R.id.web_header).getVisibility());
        assertEquals(View.GONE, web.findViewById(R.id.web_footer).getVisibility());
    }

    @Test
    public void aFullScreenVideoOfThePageShowsOverItAndBackHidesIt() throws Exception {
        open(base + "info_detail.php?classId=3&messSid=55", null, 0);
        WebView view = web.findViewById(R.id.webView);
        View video = new View(web);
        boolean[] hidden = {false};

        // The page's own full-screen video is passed to the chrome client, and the callback
        // records when the screen hides it.
        webView.getWebChromeClient().onShowCustomView(video, () -> hidden[0] = true);

        // While the video shows, the WebView is GONE and the video view is attached to a parent.
        assertEquals(View.GONE, view.getVisibility());
        assertNotNull(video.getParent());
        // A back key-up ends full screen, and the key is not treated as page navigation.
        web.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_UP, android.view.KeyEvent.KEYCODE_BACK));
        assertEquals(View.VISIBLE, view.getVisibility());
        assertNull(video.getParent());
        // Ending full screen detaches the video view, shows the WebView again and calls the page's
        // hide callback.
        assertTrue(hidden[0]);
    }
}
