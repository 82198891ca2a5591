/*
 * Hosts the app's web pages in one WebView and connects them to native features. Loads go through
 * navigate and loadPage, which add the customer headers. The page calls native code through the
 * jsHandler bridge, and native code answers by running JavaScript functions built with
 * DeviceUtils.buildJsCall. Page names reported by the page drive onPageChanged, which picks a
 * numeric page type; applyPageLayout turns that type into header, footer, tab, zoom and
 * orientation settings. loadState follows each load (0 created, 1 loading, -1 failed, 2 page
 * reported), and runScriptOnPage queues scripts until it reaches 2. Back navigation follows fixed
 * per-page rules, and the newIntent flag stops onResume from reloading a page that onNewIntent or
 * state restore already handled.
 */
package jp.co.taldefen.activity;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.GeolocationPermissions;
import android.webkit.WebBackForwardList;
import android.webkit.WebChromeClient;
import android.webkit.WebHistoryItem;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.common.ConnectionResult;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import jp.co.taldefen.R;
import jp.co.taldefen.common.AppBean;
import jp.co.taldefen.common.DialogType;
import jp.co.taldefen.base.BaseScreenActivity;
import jp.co.taldefen.dialog.ErrorType;
import jp.co.taldefen.bean.CouponUsedHistoryBean;
import jp.co.taldefen.bean.FavoriteCouponBean;
import jp.co.taldefen.bean.MailBean;
import jp.co.taldefen.bean.ResultBean;
import jp.co.taldefen.bean.ShopBean;
import jp.co.taldefen.bean.UserBaseBean;
import jp.co.taldefen.bean.UserConfirmBean;
import jp.co.taldefen.bean.UserInfoBean;
import jp.co.taldefen.callback.MainViewCallback;
import jp.co.taldefen.callback.PageLoadCallback;
import jp.co.taldefen.callback.ProfileDialogCallback;
import jp.co.taldefen.callback.ErrorDialogListener;
import jp.co.taldefen.db.UserDatabase;
import jp.co.taldefen.dialog2.DatePickerFragment;
import jp.co.taldefen.dialog2.GenderDialogFragment;
import jp.co.taldefen.net.CacheDownloadTask;
import jp.co.taldefen.net.ProgressMultipartEntity;
import jp.co.taldefen.net.SaveResultTask;
import jp.co.taldefen.api.request.CpnUsedTimeUploadRequest;
import jp.co.taldefen.api.request.MailContentsRequest;
import jp.co.taldefen.api.request.MyShopRequest;
import jp.co.taldefen.api.request.UserInfoRegisterRequest;
import jp.co.taldefen.api.request.UserRelaRegisterRequest;
import jp.co.taldefen.util.NetworkUtil;
import jp.co.taldefen.webview.AppWebViewClient;
import jp.co.taldefen.webview.JsBridge;

import app.common.LocationPrecision;
import app.beacon.Beacon;
import app.beacon2.BeaconInfo;
import app.beacon3.BeaconManager;
import app.beacon3.LocationTracker;
import app.callback.ItemCallback;
import app.callback.NaviHost;
import app.callback.StatusListener;
import app.util2.DeviceUtils;
import app.util2.FileLogger;
import app.http.ApiRequest;
import app.http.HttpRequestTask;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Webビューを表示するActivity
 */
@TargetApi(11)
public class WebActivity extends BaseScreenActivity implements ErrorDialogListener, NaviHost, ProfileDialogCallback {

    public static final int NO_ID = 0;

    /**
     * Set once in onCreate from R.id.webView. Every reply to the page goes through loadUrl on this
     * view, either as a javascript: URL or as a page URL.
     */
    WebView webView = null;

    /**
     * Kept as a field so that onStop and the back key can call onHideCustomView directly to leave
     * full-screen video.
     */
    private FullscreenChromeClient chromeClient;

    private AppWebViewClient webClient = null;

    private JsBridge jsBridge = null;

    /**
     * Created on demand by getUserPosition, which also chooses its precision. onPageChanged drops
     * it once it is connected or connecting, onResume reconnects a tracker that is still kept, and
     * onPause disconnects it.
     */
    private LocationTracker locator = null;

    /**
     * Taken from appBean in onCreate before the location permission check, so it is set even on
     * devices where beacon monitoring is not started.
     */
    private BeaconManager beaconManager = null;

    /**
     * Shop name shown in the my-shop banner. It is filled from appBean, from the my-shop API
     * through shopCallback, or by the page through updateMyShop and registUserInfo. While it is
     * null, returnToTop does nothing.
     */
    private String shopName = "";

    /**
     * Name the page asked to show through sendShopName, or a copy of shopName set by navigate.
     * While it is non-empty and differs from shopName, shopCallback and loadMyShopName leave the
     * banner text as it is.
     */
    String pendingShopName = "";

    /**
     * Layout selector read by applyPageLayout. 1 is the header-menu layout with no footer and back
     * disabled, 2 and 7 use the chirashi footer, 3 is full screen, 4 and 12 are shop search, 5 is
     * the link tab, 6 is settings, 8 is info detail, and 9 and 10 are admin video. 0 and any other
     * value fall to the default layout.
     */
    private int pageType = 0;

    /**
     * Updated in onConfigurationChanged. Only layout 8 reads it, and that layout hides the footer
     * in landscape.
     */
    private int orientation = Configuration.ORIENTATION_PORTRAIT;

    /**
     * 0 after onCreate; onResume moves it from 2 to 1; layout 2 sets it back to 2. Layout 2 keeps
     * bt_chirashi visible only when the value is 1. Trace: create gives 0, so the first layout 2
     * hides the button and stores 2. A pause and resume then gives 1, so the next layout 2 keeps
     * the button and stores 2 again.
     */
    private int resumeState = 2;

    /**
     * プッシュ通知から起動されたときはこのフラグがsetされる。
     */
    boolean fromPush = false;

    /**
     * onNewIntent時のflag
     */
    boolean newIntent = false;

    /**
     * Timeout markers keyed by the Calendar each watchdog thread in onPageStarted creates.
     * onPageFinished and onLoadError clear the whole map, and that clearing is what cancels every
     * pending timeout at once.
     */
    private HashMap<Calendar, Integer> pendingRequests = new HashMap<>();

    /**
     * Written by onPageStarted and read later by the watchdog thread it starts. A newer page start
     * overwrites it, so an older thread reads whichever segment was written last.
     */
    private String lastPathSegment = "";

    /**
     * Page lifecycle state: 0 after onCreate, 1 in onPageStarted, -1 in onLoadError, 2 in
     * onPageChanged. runScriptOnPage and onActivityResult run scripts right away only at 2.
     */
    private int loadState = 0;


    /**
     * 店舗名を取得するAPI呼び出し処理のコールバック
     */
    private ItemCallback<ShopBean> shopCallback = new ItemCallback<ShopBean>() {
        // Saves the returned shop sid for the customer and reloads the user row into appBean with
        // the sid and name set. It then writes the name to the banner. A null response returns at
        // once, and a failed response is only logged; in both cases nothing changes.
        @Override
        public void onItem(int type, int statusCode, final ShopBean data) {
            if (data == null) {
                return;
            }
            if (!data.isSuccess()) {
                FileLogger.logError("responce error:" + data.getError(), null);
                return;
            }
            try {
                UserDatabase dbUtil = new UserDatabase(getApplicationContext());
                // Only the shop sid is passed; birth and gender go in as null, the same call shape
                // updateMyShop uses when only the shop changes.
                dbUtil.saveUserInfo(appBean.getCustomerNo(), String.valueOf(data.getShopSid()), null, null);
                UserInfoBean userInfoBean = dbUtil.selectUserInfo(appBean.getCustomerNo());
                appBean.setMainInfo(userInfoBean);
                String sid = String.valueOf(data.getShopSid());
                shopName = data.getShopName();
                if (userInfoBean == null) {
                    FileLogger.logError(appBean.getCustomerNo(), null);
                }
                userInfoBean.setShop(sid);
                userInfoBean.setShopName(shopName);
                appBean.setMainInfo(userInfoBean);

                TextView title = (TextView) findViewById(R.id.myShopTitle);
                TextView layShopNm = (TextView) findViewById(R.id.myShopNm);
                // A different name sent earlier by the page through sendShopName takes priority.
                // The API result is still stored in appBean and shopName, but the banner keeps
                // showing the page's name.
                if (pendingShopName != null && !pendingShopName.equals("") &&
                        !pendingShopName.equals(shopName)) {
                    return;
                }
                layShopNm.setText(shopName);
            } catch (NumberFormatException e) {
                FileLogger.logError(null, e);
            } catch (Exception e) {
                FileLogger.logError(null, e);
            }
        }
    };

    /**
     * メールの送信処理のコールバック
     */
    private ItemCallback<MailBean> shareCallback = new ItemCallback<MailBean>() {
        // Turns the mail API response into an ACTION_SEND plain-text intent, with the title as
        // subject and the contents as body.
        @Override
        public void onItem(int type, int statusCode, final MailBean data) {
            if (data == null) {
                return;
            }
            if (!data.isSuccess()) {
                FileLogger.logError("responce error:" + data.getError(), null);
                return;
            }
            try {
                String subject = data.getTitle();
                // The pattern matches a backslash followed by n. Contents that arrive with those
                // two literal characters between lines become real line breaks, so "line1\nline2"
                // written with a literal backslash is shown as two lines.
                String text = data.getContents().replaceAll("\\\\n", "\n");

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.putExtra(Intent.EXTRA_SUBJECT, subject);
                intent.putExtra(Intent.EXTRA_TEXT, text);
                intent.setType("text/plain");

                // Only NumberFormatException is caught here, so any other exception from building
                // or starting the intent leaves this callback uncaught.
                startActivity(intent);
            } catch (NumberFormatException e) {
                FileLogger.logError(null, e);
            }
        }
    };

    /**
     * アプリ用ヘッダを付けてURLを読み込む
     *
     * @param url Webページ用URL
     */
    final void loadPage(String url) {
        FileLogger.debug("loadUrl : " + url, null);

        // Every page load sends the customer number as APP_USER_MGR_ID and the device UUID as
        // APP_UUID. The server therefore gets the user's identity on each request made through
        // this method.
        HashMap<String, String> headers = new HashMap<>();
        headers.put("APP_USER_MGR_ID", appBean.getCustomerNo());
        headers.put("APP_UUID", appBean.getUuid());
        webView.loadUrl(url, headers);

    }

    /**
     * Central entry for page loads. It skips reloading the page already shown. For info_list.php
     * it first registers the user relation, and CouponHandler then uploads stored coupon use
     * before loading the page. A true pushChecked bypasses the same-page check so that a push
     * notification always reopens its page.
     */
    private void navigate(String url, boolean pushChecked) {

        if (DeviceUtils.isBlank(url)) {
            return;
        }

        String strPath = url.replaceAll(".*/([^/]*.php).*", "$1");
        // The load is skipped only when the page name matches currentPage and the full URL equals
        // the WebView's current URL. info_list.php, chirashi_list.php and
        // simple_chirashi_header.php are exempt and always reload.
        if (currentPage != null && currentPage.equals(strPath) && !pushChecked
                && !"info_list.php".equals(strPath)
                && !"chirashi_list.php".equals(strPath)
                && !"simple_chirashi_header.php".equals(strPath)) {
            if (url.equals(webView.getUrl())) {
                return;
            }
        }

        // Cleared for every real load; only callBeaconScan sets it back to true.
        pageReady = false;
        FileLogger.debug(strPath, null);

        View progress = findViewById(R.id.custom_progress);
        // The progress view is shown before the API round trip because the page itself loads
        // later. onPageFinished hides it again, and so does onErrorDismissed if an error dialog
        // appears.
        if ("info_list.php".equals(strPath)) {
            if (progress != null) {
                progress.setVisibility(View.VISIBLE);
            }

            Uri uri = Uri.parse(url);
            // A shopName query parameter is handled as if the page had sent it through
            // sendShopName. Without one, the current shopName is copied into pendingShopName,
            // which pins the banner text.
            String name = uri.getQueryParameter("shopName");
            if (name != null && (!name.equals(""))) {
                jsHandler.sendShopName(name);
            } else {
                pendingShopName = shopName;
            }
            // The page is not loaded here. CouponHandler loads it when the relation request's
            // callback fires, and it does not inspect that request's result.
            SaveResultTask task = new SaveResultTask(this);
            ApiRequest<ResultBean> linkreq = new UserRelaRegisterRequest(getApplicationContext(),
                    appBean.getCustomerNo(), appBean.getUuid());
            linkreq.setCallback(new CouponHandler(url));
            task.execute(new ApiRequest[]{linkreq});

        } else {
            loadPage(url);
        }

    }

    /**
     * regUserRela result of navigate(): uploads the stored coupons used (CouponResultCallback loads
     * url after a successful upload), or loads url at once when there are none.
     */
    class CouponHandler implements ItemCallback<ResultBean> {
        final WebActivity webActivity = WebActivity.this;
        final String url;

        CouponHandler(String url) {
            this.url = url;
        }

        @Override
        public void onItem(int type, int statusCode, ResultBean data) {
            // Drops the callback once the activity is finishing, so no upload or page load starts
            // after the screen has closed.
            if (isFinishing()) return;

            try {
                UserDatabase dbUtil = new UserDatabase(getApplicationContext());
                // Stored coupon-use rows are uploaded first, as one list; the page load then moves
                // to CouponResultCallback. With no rows, or a null list, the page loads at once.
                ArrayList<CouponUsedHistoryBean> result = dbUtil.selectCouponsUsed();
                if (result != null && result.size() > 0) {
                    SaveResultTask task = new SaveResultTask(getApplicationContext());
                    ApiRequest<ResultBean> request = new CpnUsedTimeUploadRequest(
                            getApplicationContext(),
                            appBean.getCustomerNo(),
                            appBean.getUuid(), result);
                    request.setCallback(new CouponResultCallback(this));
                    FileLogger.debug("sendUsedCpn", null);
                    task.execute(new ApiRequest[]{request});
                } else {
                    loadPage(url);
                }

            } catch (Exception e) {
                // A database or request error shows the INTERNAL error instead of loading the
                // page. Dismissing the dialog hides the progress view in onErrorDismissed.
                FileLogger.logError(null, e);
                errorHandler.showError(ErrorType.INTERNAL, getSupportFragmentManager());
            }

        }
    }

    /**
     * Sends the date picker result back to the page as callBirth(year, month, day), each as a
     * decimal string. The month is passed exactly as the dialog delivered it.
     */
    @Override
    public void onBirthSet(int year, int month, int day) {
        webView.loadUrl(DeviceUtils.buildJsCall("callBirth",
                Integer.toString(year),
                Integer.toString(month),
                Integer.toString(day))
        );
    }

    /**
     * Sends the gender dialog result back to the page as callSex(name, id), with the id as a
     * decimal string.
     */
    @Override
    public void onSexSelected(String name, int id) {
        webView.loadUrl(DeviceUtils.buildJsCall("callSex",
                name,
                Integer.toString(id))
        );
    }

    /**
     * Whatever error was shown, dismissing it hides the progress view and calls closedDialog on
     * the page if the WebView exists.
     */
    @Override
    public void onErrorDismissed(ErrorType type) {
        View progress = findViewById(R.id.custom_progress);
        if (progress != null) {
            progress.setVisibility(View.GONE);
        }
        if (webView != null) {
            webView.loadUrl(DeviceUtils.buildJsCall("closedDialog"));
        }
    }

    @Override
    public void onErrorAnswered(ErrorType type) {

    }

    /**
     * Clears earlier recordings, picks a cache folder, and builds a time-stamped .mp4 path. It
     * then opens RecorderActivity with request code 300, which onActivityResult handles. limit and
     * maxSize are passed on unchanged as duration_limit and size_limit.
     */
    public void startVideoRecording(int limit, long maxSize) {
        clearVideoCache();
        Context context = getApplicationContext();
        // The external cache is tried first. When NetworkUtil reports external storage
        // unavailable, the internal cache directory is used instead.
        File cache = context.getExternalCacheDir();
        if (!NetworkUtil.isExternalStorageAvailable()) {
            cache = context.getCacheDir();
        }
        File videoDir = new File(cache, "video");
        if (!videoDir.exists()) {
            // If the video folder cannot be created, videoFile and videoUri stay null. The VIDEO
            // error is then shown instead of starting the recorder.
            if (!videoDir.mkdirs()) {
                FileLogger.logError("cache mkdir faild", null);
                videoDir = null;
            }
        }
        File videoFile = null;
        if (videoDir != null) {
            // Names follow VID_yyyyMMdd_HHmmss.mp4, formatted in the default locale. Two
            // recordings started within the same second would get the same name.
            String timestamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
            videoFile = new File(videoDir.getPath() + File.separator +
                    "VID_" + timestamp + ".mp4");
        }

        // videoUri is the shared handle for the recording. getRecordVideo, VideoUploadTask,
        // onActivityResult and onSaveInstanceState all derive the .mp4 path from it, and the
        // thumbnail path by replacing .mp4 with .jpg.
        videoUri = (videoFile != null) ? Uri.fromFile(videoFile) : null;

        if (videoUri != null) {
            Intent intent = new Intent(this, RecorderActivity.class);
            intent.putExtra("filePath", videoUri.getPath());
            intent.putExtra("duration_limit", limit);
            intent.putExtra("size_limit", maxSize);
            startActivityForResult(intent, 300);
        } else {
            errorHandler.showError(ErrorType.VIDEO, getSupportFragmentManager());
        }
    }

    /**
     * WebViewClientからのページ読込通知のコールバック
     */
    private PageLoadCallback webViewListener = new PageLoadCallback() {
        // Titles are ignored until onPageChanged has set currentPage. shop_map.php keeps the map
        // title that onPageChanged sets, so the page's own title does not overwrite it.
        @Override
        public void onTitleSet(String title) {
            if (currentPage == null) return;
            if (!currentPage.equals("shop_map.php")) {
                setHeaderTitle(title);
            }
        }

        // Marks the load as running (loadState 1), which makes runScriptOnPage queue scripts until
        // the next onPageChanged. It also starts a watchdog thread for each load.
        @Override
        public void onPageStarted(String url) {
            loadState = 1;
            Uri uri = Uri.parse(url);

            String strPath = uri.getLastPathSegment();
            lastPathSegment = strPath;
            // For setting_myshop.php and setting.php, the thread stores a marker and sleeps 10
            // seconds; if the marker is still there, NW_CONNECT_TIMEOUT is shown. If
            // onPageFinished or onLoadError cleared the map, or for any other page where no marker
            // was stored, get returns null. Unboxing that null throws, the exception is caught,
            // and nothing is shown.
            Thread req = new Thread(new Runnable() {
                @Override
                public void run() {
                    Calendar cal = Calendar.getInstance();
                    try {
                        if (lastPathSegment.equals("setting_myshop.php") || lastPathSegment.equals("setting.php")) {
                            pendingRequests.put(cal, 1);
                            Thread.sleep(10 * 1000);
                        }

                        if (pendingRequests.get(cal) > 0) {
                            errorHandler.showError(ErrorType.NW_CONNECT_TIMEOUT, getSupportFragmentManager());
                        }
                        pendingRequests.remove(cal);
                    } catch (Exception e) {
                    }
                }
            });
            req.start();
        }

        // On a connection failure, all pending timeouts are cancelled and the view is blanked with
        // an empty document, so the failed page does not stay on screen. On layout 1 the startup
        // variant of the error is shown. loadState -1 keeps runScriptOnPage queueing.
        @Override
        public void onLoadError(ErrorType type, int errorCode, String description, String failingUrl) {
            if (type == ErrorType.NW_CONNECT) {
                pendingRequests.clear();
                webView.loadDataWithBaseURL("about:blank", "", "text/html", "UTF-8", null);
                if (pageType == 1) {
                    type = ErrorType.NW_CONNECT_STARTUP;
                }
            }
            loadState = -1;
            errorHandler.showError(type, getSupportFragmentManager());
        }

        // Clears pending timeouts, hides the progress view and unblocks the back key. Opening
        // search_shop_top.php on Android 6 or later without fine location permission requests it
        // with request code 1.
        @Override
        public void onPageFinished(String url) {
            FileLogger.debug(url, null);
            pendingRequests.clear();
            View progress = findViewById(R.id.custom_progress);
            if (progress != null) {
                progress.setVisibility(View.GONE);
            }
            backKeyBlocked = false;
            String strPath = url.replaceAll(".*/([^/]*.php).*", "$1");
            if ("search_shop_top.php".equals(strPath)) {
                boolean isMarshallow = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
                boolean isGranted = ContextCompat.checkSelfPermission(WebActivity.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
                if (isMarshallow && !isGranted) {
                    String[] permissionList = new String[]{Manifest.permission.ACCESS_FINE_LOCATION};
                    ActivityCompat.requestPermissions(WebActivity.this, permissionList, 1);
                }

            }
        }
    };

    /**
     * Switches one footer tab between its enabled and disabled look. It sets the frame drawable,
     * chooses which of the two icons is visible, and sets the text colour. applyPageLayout calls
     * it once per tab for each layout that shows the footer menu.
     */
    protected void setTabState(LinearLayout layPane, ImageView icon, ImageView iconNa, TextView text, boolean enabled) {
        Drawable frameEnabled = ContextCompat.getDrawable(this, R.drawable.common_bottom_enabled);
        Drawable frameDisabled = ContextCompat.getDrawable(this, R.drawable.common_bottom_disabled);
        int colorEnabled = ContextCompat.getColor(this, R.color.top_button_txt_enabled);
        int colorDisabled = ContextCompat.getColor(this, R.color.top_button_txt_disabled);
        if (enabled) {
            layPane.setBackground(frameEnabled);
            icon.setVisibility(View.VISIBLE);
            iconNa.setVisibility(View.GONE);
            text.setTextColor(colorEnabled);
        } else {
            layPane.setBackground(frameDisabled);
            icon.setVisibility(View.GONE);
            iconNa.setVisibility(View.VISIBLE);
            text.setTextColor(colorDisabled);
        }
    }

    /**
     * Goes back by page rules instead of plain history. Some pages jump to a fixed parent, some
     * search history backwards for a known parent, and the rest step back one entry. Layout 1
     * ignores back entirely. With no history, or when a case breaks out without navigating,
     * returnToTop leaves for TopActivity.
     */
    protected void goBackPage() {
        if (pageType == 1) {
            return;
        }
        if (webView.canGoBack()) {
            WebBackForwardList historyList = webView.copyBackForwardList();
            int index = historyList.getCurrentIndex();
            if (index > 0) {
                String currentUrl = webView.getUrl();
                // Same last-segment extraction as navigate, e.g. ".../setting_myshop.php?x=1"
                // gives "setting_myshop.php".
                String currentPath = currentUrl.replaceAll(".*/([^/]*.php).*", "$1");
                FileLogger.debug("currentUrl" + currentUrl + ",currentPath=" + currentPath, null);

                switch (currentPath) {
                    // These settings sub-pages always return to setting.php, whatever the history
                    // holds.
                    case "admin_movie_top.php":
                    case "admin_login.php":
                    case "setting_myshop.php":
                    case "policy.php": {
                        navigate(getString(R.string.web_url_base) + "setting.php", false);
                        return;
                    }
                    // Both video edit pages return to the video admin top.
                    case "admin_movie_edit_simple.php":
                    case "admin_movie_edit.php": {
                        navigate(getString(R.string.web_url_base) + "admin_movie_top.php", false);
                        return;
                    }
                    // Scans history from newest to oldest, and the first match decides. A
                    // search_shop_top.php entry is reloaded as is. A search_shop_pref.php entry is
                    // reused only if it contains type=all and differs from the current URL;
                    // otherwise a fresh search top is loaded. No match falls through to
                    // returnToTop.
                    case "search_shop_pref.php": {
                        String url;
                        for (int i = historyList.getCurrentIndex() - 1; i >= 0; i--) {
                            WebHistoryItem item = historyList.getItemAtIndex(i);
                            url = item.getUrl();
                            String strPath = url.replaceAll(".*/([^/]*.php).*", "$1");
                            if (strPath.equals("search_shop_top.php")) {
                                navigate(url, false);
                                return;
                            } else if (strPath.equals("search_shop_pref.php")) {
                                if (url.contains("type=all") && !currentUrl.equals(url)) {
                                    navigate(url, false);
                                } else {
                                    navigate(getString(R.string.web_url_base) + "search_shop_top.php", false);
                                }
                                return;
                            }
                        }
                        break;
                    }
                    // These pages have no web parent, so back leaves the web screen for
                    // TopActivity.
                    case "simple_chirashi_header.php":
                    case "setting.php":
                    case "search_shop_top.php":
                    case "chirashi_list.php":
                    case "link.php":
                    case "recipe_list.php":
                        break;
                    // Returns to the recipe list for the user's stored shop; for stored shop 12
                    // the URL ends in recipe_list.php?shopSid=12.
                    case "recipe_detail.php": {
                        String param = "?shopSid=" + appBean.getMainInfo().getShop();
                        navigate(getString(R.string.web_url_base)
                                + "recipe_list.php" + param, false);
                        return;
                    }
                    // Returns to the nearest earlier shop_detail.php. Without one, back leaves for
                    // TopActivity.
                    case "info_list.php": {
                        for (int i = historyList.getCurrentIndex() - 1; i >= 0; i--) {
                            WebHistoryItem item = historyList.getItemAtIndex(i);
                            String strPath = item.getUrl().replaceAll(".*/([^/]*.php).*", "$1");
                            if (strPath.equals("shop_detail.php")) {
                                navigate(item.getUrl(), false);
                                return;
                            }
                        }
                        break;
                    }
                    // Both pages return to the shop search top, not to the previous history entry.
                    case "shop_detail.php":
                    case "search_shop_keyword.php": {
                        navigate(getString(R.string.web_url_base) + "search_shop_top.php", false);
                        return;
                    }
                    // This case and the three below each look back for the nearest of two parent
                    // pages and open it with navigate. Because navigate calls loadUrl, this adds a
                    // new history entry instead of popping back to the old one.
                    case "info_detail.php": {
                        for (int i = historyList.getCurrentIndex() - 1; i >= 0; i--) {
                            WebHistoryItem item = historyList.getItemAtIndex(i);
                            String strPath = item.getUrl().replaceAll(".*/([^/]*.php).*", "$1");
                            if (strPath.equals("info_list.php") || strPath.equals("shop_detail.php")) {
                                navigate(item.getUrl(), false);
                                return;
                            }
                        }
                        break;
                    }
                    case "simple_chirashi_list.php": {
                        for (int i = historyList.getCurrentIndex() - 1; i >= 0; i--) {
                            WebHistoryItem item = historyList.getItemAtIndex(i);
                            String strPath = item.getUrl().replaceAll(".*/([^/]*.php).*", "$1");
                            if (strPath.equals("simple_chirashi_header.php") || strPath.equals("shop_detail.php")) {
                                navigate(item.getUrl(), false);
                                return;
                            }
                        }
                        break;
                    }
                    case "shop_map.php": {
                        for (int i = historyList.getCurrentIndex() - 1; i >= 0; i--) {
                            WebHistoryItem item = historyList.getItemAtIndex(i);
                            String strPath = item.getUrl().replaceAll(".*/([^/]*.php).*", "$1");
                            if (strPath.equals("search_shop_top.php") || strPath.equals("shop_detail.php")) {
                                navigate(item.getUrl(), false);
                                return;
                            }
                        }
                        break;
                    }
                    case "chirashi_detail.php": {
                        for (int i = historyList.getCurrentIndex() - 1; i >= 0; i--) {
                            WebHistoryItem item = historyList.getItemAtIndex(i);
                            String strPath = item.getUrl().replaceAll(".*/([^/]*.php).*", "$1");
                            if (strPath.equals("chirashi_list.php") || strPath.equals("shop_detail.php")) {
                                navigate(item.getUrl(), false);
                                return;
                            }
                        }
                        break;
                    }
                    // Any page not listed uses the WebView's own one-step back.
                    default:
                        webView.goBack();
                        return;
                }
            }
        }
        // Reached when there is no history, or when a case above found nothing to load.
        jsHandler.returnToTop();
    }

    /**
     * Receives calls from the page through JsBridge. Most methods reply by calling a named
     * JavaScript function on the page. Reply code that touches the WebView runs inside
     * runOnUiThread so these methods can be called from any thread.
     */
    private MainViewCallback jsHandler = new MainViewCallback() {

        // Created once and reused. isDialogShowing prevents a second show while one is already
        // open.
        private DatePickerFragment datePicker;
        private GenderDialogFragment genderDialog;

        // Uploads the file behind videoUri to R.string.web_url_movie_upload. A loading overlay is
        // shown first and hidden again in onPostExecute or onCancelled.
        @Override
        public void callUploadVideo(String url) {
            try {
                runOnUiThread(new WebLoadingShowTask(WebActivity.this));
                new VideoUploadTask(WebActivity.this).execute();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Answers at once with the best known location, or "0", "0" when none is known. It then
        // starts continuous updates, which reach the page through onLocationUpdated as
        // callUpdatePosition.
        @Override
        public void getUserPosition() {

            Location location = DeviceUtils.getBestLocation(getApplicationContext());
            String strLatitude = "0";
            String strLongitude = "0";
            if (location != null) {
                strLatitude = Double.toString(location.getLatitude());
                strLongitude = Double.toString(location.getLongitude());
            }
            final String lat = strLatitude;
            final String lon = strLongitude;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    webView.loadUrl(DeviceUtils.buildJsCall("callUserPosition",
                            lat, lon));
                }
            });
            // Precision is fixed when the tracker is created: GPS when that provider is enabled,
            // otherwise network when that is enabled, otherwise none.
            if (locator == null) {
                locator = new LocationTracker(
                        getApplicationContext(),
                        WebActivity.this,
                        (((LocationManager) getApplicationContext().getSystemService(Context.LOCATION_SERVICE)).isProviderEnabled(LocationManager.GPS_PROVIDER))
                                ? LocationPrecision.PRECISION_HIGH_GPS
                                : (((LocationManager) getApplicationContext().getSystemService(Context.LOCATION_SERVICE)).isProviderEnabled(LocationManager.NETWORK_PROVIDER))
                                ? LocationPrecision.PRECISION_HIGH_NWK
                                : LocationPrecision.PRECISION_NON, true);
            }
            // Connects only if it is not already connecting. onPageChanged drops a connected
            // tracker, so updates last until the page reports its next name.
            if (!locator.isConnectedOrConnecting()) {
                locator.connect();
            }

        }

        // Stores the coupon sid in the local favourites and replies
        // callRegistFavoriteCoupon(saved, sid). An empty sid or a database error replies "false".
        @Override
        public void sendRegistFavoriteCoupon(String cpnSid) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    boolean save = false;
                    try {
                        if (!cpnSid.equals("")) {
                            FileLogger.debug("add coupon = " + cpnSid, null);
                            UserDatabase dbUtil = new UserDatabase(getApplicationContext());
                            save = dbUtil.insertFavoriteCoupons(cpnSid);
                        }
                    } catch (Exception e) {
                        FileLogger.logError(null, e);
                    }
                    webView.loadUrl(DeviceUtils.buildJsCall("callRegistFavoriteCoupon",
                            String.valueOf(save), cpnSid));
                }
            });
        }


        // Debug hooks for beacon advertising and scanning. Set keys accept "0" or "1" after
        // trimming and ignore any other value, including null. Get keys reply through callAppDebug
        // with the key and a state string.
        @Override
        public void sendAppDebug(String key, String value) {
            String data = "";
            if (value != null) {
                data = value.trim();
            }
            if (key.equals("setAdvertiseEnable")) {
                if (data.equals("0")) {
                    beaconManager.stopAdvertise();
                } else if (data.equals("1")) {
                    beaconManager.startAdvertise();
                }
            } else if (key.equals("getAdvertiseEnable")) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        String state = "unsupport";
                        if (beaconManager.hasAdvertiser()) {
                            // "unsupport" when there is no advertiser, "disabled" when advertising
                            // is turned off, "enabled" while advertising, and "stopped" otherwise.
                            state = (beaconManager.isAdvertiseEnabled()) ? (beaconManager.isAdvertising()) ? "enabled" : "stopped" : "disabled";
                        }
                        webView.loadUrl(DeviceUtils.buildJsCall("callAppDebug", "getAdvertiseEnable", state));
                    }
                });
            } else if (key.equals("getAdvertiseInfo")) {
                // A local beacon whose major and minor are both 0 gets values derived from the
                // last six characters of the customer number, and the advertiser is reconfigured
                // with them. For a number ending in 123456: 123456 / 0xFFFF (65535) gives major 1,
                // and 123456 % 65535 gives minor 57921. Shorter or null numbers keep 0 and 0,
                // which are still written back.
                BeaconInfo info = beaconManager.createLocalBeacon();
                int major = info.getMajor();
                int minor = info.getMinor();
                if (major == 0 && minor == 0) {
                    String cstmNo = appBean.getCustomerNo();
                    if (cstmNo != null) {
                        int len = cstmNo.length();
                        if (len >= 6) {
                            String work = cstmNo.substring(len - 6, len);
                            int val = Integer.parseInt(work);
                            major = val / 0xFFFF;
                            minor = val % 0xFFFF;
                        }
                    }
                    beaconManager.updateAdvertiseConfig(info.getUuid(), major, minor);
                }
                final String beaconInfo = info.getUuid() + "," + major + "," + minor;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        webView.loadUrl(DeviceUtils.buildJsCall("callAppDebug", "getAdvertiseInfo", beaconInfo));
                    }
                });
            } else if (key.equals("setScanEnable")) {
                if (data.equals("0")) {
                    beaconManager.stopBeacons();
                } else if (data.equals("1")) {
                    beaconManager.startBeacons();
                }
            } else if (key.equals("getScanEnable")) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // "unsupport" while Bluetooth is off. Otherwise "disabled", "enabled" or
                        // "stopped", following the same pattern as advertising but based on
                        // monitoring.
                        String state = "unsupport";
                        if (beaconManager.isBluetoothEnabled()) {
                            state = (beaconManager.isEnabled())
                                    ? (beaconManager.isMonitoring()) ? "enabled" : "stopped" : "disabled";
                        }
                        webView.loadUrl(DeviceUtils.buildJsCall("callAppDebug", "getScanEnable", state));
                    }
                });
            }
        }

        @Override
        public void mvCpn(String screenName, BasicNameValuePair param) {
            onReloadRequired();
        }

        // Only the flag "1" marks the user as shop staff. userId and uuid are kept in appBean as
        // the API key and secret, and the page always receives callRegistedAdminLoginStatus("1").
        @Override
        public void registAdminLoginStatus(String flag, String userId, String uuid) {
            boolean result = "1".equals(flag);
            appBean.setShopDev(result);
            appBean.setApiKey(userId);
            appBean.setApiSecret(uuid);

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    webView.loadUrl(DeviceUtils.buildJsCall("callRegistedAdminLoginStatus", "1"));
                }
            });
        }

        // Hands the URL to whichever app handles ACTION_VIEW for it, outside this WebView.
        @Override
        public void callBrowserApp(String url) {
            FileLogger.debug(null, null);
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(i);
        }

        // Sends profile data with the stored device token and push setting. It returns true only
        // when the response reports success on both checks; the shop, year and gender are then
        // saved locally and shopName is updated. A missing base record returns false without a
        // dialog. A negative status code or an IOException shows the network error; any other
        // exception shows the internal error.
        @Override
        public boolean registUserInfo(String shopSid, String shopName, String year, String gender) {
            ErrorType errType = ErrorType.NW_CONNECT;
            UserDatabase dbUtil = new UserDatabase(getApplicationContext());

            try {
                // The device token is read from the tsubame_pref preferences under devTkn, and is
                // null if never stored.
                SharedPreferences prefs = getSharedPreferences("tsubame_pref", Context.MODE_PRIVATE);
                UserBaseBean baseBean = dbUtil.selectUserBase(appBean.getCustomerNo());
                if (baseBean != null) {
                    baseBean.setDevTkn(prefs.getString("devTkn", null));
                    UserConfirmBean confirmBean = dbUtil.selectUserConfirm(appBean.getCustomerNo());
                    HttpRequestTask task = new SaveResultTask(getApplicationContext());
                    ApiRequest<ResultBean> request = new UserInfoRegisterRequest(getApplicationContext(), baseBean, shopSid, year, gender, confirmBean.getPush());

                    task.execute(request);
                    if (0 > request.getStatusCode()) {
                        errorHandler.showError(errType, getSupportFragmentManager());
                        return false;
                    }

                    ResultBean result = request.getData();
                    if (result != null && result.isResultSuccess() && result.isSuccess()) {
                        dbUtil.saveUserInfo(appBean.getCustomerNo(), shopSid, year, gender);
                        WebActivity.this.shopName = shopName;
                        return true;
                    }
                }
            } catch (IOException e) {
                FileLogger.logError(null, e);
                errorHandler.showError(errType, getSupportFragmentManager());
            } catch (Exception e) {
                errType = ErrorType.INTERNAL;
                FileLogger.logError(null, e);
                errorHandler.showError(errType, getSupportFragmentManager());
            }

            return false;
        }

        // Leaves the web screen for TopActivity after putting the current shopName into the user
        // info held by appBean. A null shopName stops here and the screen stays. If reading the
        // user row fails, the internal error is shown but the switch and finish still happen.
        @Override
        public void returnToTop() {

            if (shopName == null) {
                return;
            }

            UserDatabase dbUtil = new UserDatabase(getApplicationContext());
            UserInfoBean userInfoBean = null;
            try {
                userInfoBean = dbUtil.selectUserInfo(appBean.getCustomerNo());
                userInfoBean.setShopName(shopName);
            } catch (Exception e) {
                FileLogger.logError(null, e);
                errorHandler.showError(ErrorType.INTERNAL, getSupportFragmentManager());
            }

            appBean.setMainInfo(userInfoBean);

            Intent intent = new Intent(getApplicationContext(), TopActivity.class);
            startActivity(intent);
            finish();
        }

        // Records the page's shop name so that later banner updates keep it, then runs
        // ShopTitleHider on the UI thread.
        @Override
        public void sendShopName(String shopName) {
            FileLogger.debug(null, null);
            pendingShopName = shopName;
            runOnUiThread(new ShopTitleHider(WebActivity.this));
        }

        // Toggles full screen. From layout 3, info_detail.php returns to 8 and any other page
        // returns to 7; from any other layout it goes to 3. For example, on info_detail.php at
        // layout 8 the first call gives 3 and the second gives 8 again.
        @Override
        public void ctrlHeaderFooter() {
            int page;
            if (currentPage.equals("info_detail.php")) {
                if (getPageType() == 3) {
                    page = 8;
                } else {
                    page = 3;
                }
            } else if (getPageType() == 3) {
                page = 7;
            } else {
                page = 3;
            }
            applyPageLayout(page);
            setPageType(page);
        }

        // Replies with all stored favourite ids (getMessSid) joined by single spaces, e.g. "12 34
        // 56". An empty list or a database error sends an empty string.
        @Override
        public void getFavoriteCouponList() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    String strShopSids = "";
                    try {
                        UserDatabase dbUtil = new UserDatabase(getApplicationContext());
                        ArrayList<FavoriteCouponBean> result = dbUtil.selectFavoriteCoupons();
                        if (result != null) {
                            for (FavoriteCouponBean favoriteShopBean : result) {
                                int shopSid = favoriteShopBean.getMessSid();
                                if (!strShopSids.equals("")) {
                                    strShopSids += " ";
                                }
                                strShopSids += String.valueOf(shopSid);
                            }
                        }
                    } catch (Exception e) {
                        FileLogger.logError(null, e);
                    }
                    webView.loadUrl(DeviceUtils.buildJsCall("callFavoriteCouponList",
                            strShopSids));
                }
            });
        }

        // Saves only the gender column, mirrors it into the appBean user, and replies
        // callUpdateSex(saved). If appBean holds no user, the exception is caught and the reply
        // still carries the database result.
        @Override
        public void updateSex(final String sex) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    boolean save = false;
                    try {
                        FileLogger.debug("update sex = " + sex, null);
                        UserDatabase dbUtil = new UserDatabase(getApplicationContext());
                        save = dbUtil.saveUserInfo(appBean.getCustomerNo(),
                                null, null, sex);
                        UserInfoBean user = appBean.getMainInfo();
                        user.setSex(sex);
                        appBean.setMainInfo(user);
                    } catch (Exception e) {
                        FileLogger.logError(null, e);
                    }
                    webView.loadUrl(DeviceUtils.buildJsCall("callUpdateSex",
                            String.valueOf(save)));
                }
            });
        }

        // Sends shop sid, shop name, birth and gender from the appBean user, in that order. With
        // no user, it sends four empty strings.
        @Override
        public void getCustomerData() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    UserInfoBean user = appBean.getMainInfo();
                    if (user != null) {
                        webView.loadUrl(DeviceUtils.buildJsCall("callCustomerData",
                                user.getShop(),
                                user.getShopName(),
                                user.getBirth(),
                                user.getSex()));
                    } else {
                        webView.loadUrl(DeviceUtils.buildJsCall("callCustomerData",
                                "", "", "", ""));
                    }
                }
            });
        }

        // Plays the URL in VideoActivity, passed under the POSITIVE_URL extra.
        @Override
        public void callVideoPlayer(String url) {
            Intent intent = new Intent(getApplicationContext(), VideoActivity.class);
            intent.putExtra("jp.co.taldefen.POSITIVE_URL", url);
            startActivity(intent);
        }

        // Opens the date picker preset from a yyyy-MM-dd string. Calendar months start at 0, so
        // "1990-04-15" gives year 1990, month 3, day 15. A blank or unparsable string still shows
        // the picker, with whatever arguments it already had.
        @Override
        public void callDatePicker(final String dateString) {
            if (datePicker == null) {
                datePicker = new DatePickerFragment();
            }
            if (!datePicker.isDialogShowing()) {
                if (!DeviceUtils.isBlank(dateString)) {
                    try {
                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.JAPANESE);
                        Date date = sdf.parse(dateString);
                        Calendar cal = Calendar.getInstance();
                        cal.setTime(date);

                        Bundle args = new Bundle();
                        args.putInt("args_key_year", cal.get(Calendar.YEAR));
                        args.putInt("args_key_month", cal.get(Calendar.MONTH));
                        args.putInt("args_key_day", cal.get(Calendar.DAY_OF_MONTH));
                        datePicker.setArguments(args);

                    } catch (ParseException e) {
                        FileLogger.logError(null, e);
                    }
                }
                datePicker.show(getSupportFragmentManager(), DialogType.RADIO.toString());
            }
        }

        // Preselects a gender id in the dialog. Blank input defaults to "2". A non-numeric value
        // is logged, and the dialog opens with its earlier arguments.
        @Override
        public void callListDialogSex(final String sex) {
            if (genderDialog == null) {
                genderDialog = new GenderDialogFragment();
            }
            if (!genderDialog.isDialogShowing()) {

                String value = (DeviceUtils.isBlank(sex)) ? "2" : sex;
                try {
                    int checkedId = Integer.parseInt(value);
                    Bundle args = new Bundle();
                    args.putInt("checked_id", checkedId);
                    genderDialog.setArguments(args);
                } catch (NumberFormatException e) {
                    FileLogger.logError(null, e);
                }
                genderDialog.show(getSupportFragmentManager(), DialogType.RADIO.toString());
            }
        }

        // Removes the favourite locally and replies callDelFavoriteCoupon(removed, sid). An empty
        // sid or a database error replies "false".
        @Override
        public void sendDelFavoriteCoupon(final String cpnSid) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    boolean remove = false;
                    try {
                        if (!cpnSid.equals("")) {
                            FileLogger.debug("add coupon = " + cpnSid, null);
                            UserDatabase dbUtil = new UserDatabase(getApplicationContext());
                            remove = dbUtil.deleteFavoriteCoupons(cpnSid);
                        }
                    } catch (Exception e) {
                        FileLogger.logError(null, e);
                    }
                    webView.loadUrl(DeviceUtils.buildJsCall("callDelFavoriteCoupon",
                            String.valueOf(remove), cpnSid));
                }
            });
        }

        // Same flow as updateSex, for the birth column, replying callUpdateBirth(saved).
        @Override
        public void updateBirth(final String birth) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    boolean save = false;
                    try {
                        FileLogger.debug("update birth = " + birth, null);
                        UserDatabase dbUtil = new UserDatabase(getApplicationContext());
                        save = dbUtil.saveUserInfo(appBean.getCustomerNo(),
                                null, birth, null);
                        UserInfoBean user = appBean.getMainInfo();
                        user.setBirth(birth);
                        appBean.setMainInfo(user);
                    } catch (Exception e) {
                        FileLogger.logError(null, e);
                    }
                    webView.loadUrl(DeviceUtils.buildJsCall("callUpdateBirth",
                            String.valueOf(save)));
                }
            });
        }

        // Returns what registAdminLoginStatus or adminLogoutClickHandler last stored: the flag "1"
        // or "0", plus the API key and secret.
        @Override
        public void getAdminLoginStatus() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    String flag = appBean.isShopDev() ? "1" : "0";
                    String userId = appBean.getApiKey();
                    String uuid = appBean.getApiSecret();
                    webView.loadUrl(DeviceUtils.buildJsCall("callAdminLoginStatus", flag, userId, uuid));
                }
            });
        }

        // Records a coupon use locally; CouponHandler uploads it on the next info_list.php load.
        // shopSid must be a decimal integer, otherwise parseInt throws and the reply is "false".
        // The reply is callUseCoupon(saved, sid).
        @Override
        public void sendUseCoupon(final String cpnSid, final String shopSid, final String usedTime) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    boolean remove = false;
                    try {
                        if (!cpnSid.equals("")) {
                            FileLogger.debug("use coupon = " + cpnSid + ",shopSid=" + shopSid + ",usedTime=" + usedTime, null);
                            UserDatabase dbUtil = new UserDatabase(getApplicationContext());
                            remove = dbUtil.insertCouponsUsed(cpnSid, Integer.parseInt(shopSid), usedTime);
                        }
                    } catch (Exception e) {
                        FileLogger.logError(null, e);
                    }
                    webView.loadUrl(DeviceUtils.buildJsCall("callUseCoupon",
                            String.valueOf(remove), cpnSid));
                }
            });
        }

        @Override
        public String getUuid() {
            return appBean.getUuid();
        }

        // Opens the dialer with the number filled in. ACTION_DIAL does not place the call itself.
        @Override
        public void callTelephone(String tel) {
            Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + tel));
            startActivity(intent);
        }

        // Marks the page as ready and asks the beacon manager for a scan.
        @Override
        public void callBeaconScan() {
            pageReady = true;
            beaconManager.scan();
        }

        @Override
        public void setIndicatorVisible(final boolean visible) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    View progress = findViewById(R.id.custom_progress);
                    if (progress != null) {
                        progress.setVisibility((visible) ? View.VISIBLE : View.GONE);
                    }
                }
            });
        }

        // The page reports its own name here. This is the only path into onPageChanged in this
        // class, so it drives the layout switch and the script queue.
        @Override
        public void sendPageName(String pageName) {
            onPageChanged(pageName);
        }

        // Echoes the flag back as callRegistedAgreed("true" or "false") without storing it.
        @Override
        public void giveAgreed(final boolean agreed) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    webView.loadUrl(DeviceUtils.buildJsCall("callRegistedAgreed", String.valueOf(agreed)));
                }
            });
        }

        // 52428800 bytes is 50 × 1024 × 1024, i.e. 50 MiB, passed as size_limit; 20 is passed as
        // duration_limit.
        @Override
        public void callVideoRecorder() {
            startVideoRecording(20, 52428800L);
        }

        // Saves the new shop sid, updates the appBean user and shopName, and replies
        // callUpdateMyShop(saved). If appBean holds no user, the exception is caught before
        // shopName changes, and the reply carries the database result.
        @Override
        public void updateMyShop(final String shopSid, final String shopName) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    boolean result = false;
                    try {
                        UserDatabase dbUtil = new UserDatabase(getApplicationContext());
                        result = dbUtil.saveUserInfo(appBean.getCustomerNo(), shopSid, null, null);
                        UserInfoBean user = appBean.getMainInfo();
                        user.setShop(shopSid);
                        user.setShopName(shopName);
                        appBean.setMainInfo(user);

                        WebActivity.this.shopName = shopName;
                    } catch (Exception e) {
                        FileLogger.logError(null, e);
                    }
                    webView.loadUrl(DeviceUtils.buildJsCall("callUpdateMyShop",
                            String.valueOf(result)));

                }
            });
        }

        @Override
        public void pushWebBtn() {

        }

        @Override
        public void showError(ErrorType type) {
            errorHandler.showError(type, getSupportFragmentManager());
        }

        // Passes the shop code straight back to the page as callWifiConnect(shopCd).
        @Override
        public void callWifiConnect(final String shopCd) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    webView.loadUrl(DeviceUtils.buildJsCall("callWifiConnect", shopCd));
                }
            });
        }

        // "0" when the device has no camera, "1" when both camera and audio permissions are
        // granted, and "2" when a camera exists but a permission is missing.
        @Override
        public void getRecorderStatus() {
            final String strApi = (getApplicationContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)) ?
                    ((ContextCompat.checkSelfPermission(WebActivity.this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
                            && ContextCompat.checkSelfPermission(WebActivity.this, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED)
                            ? "1" : "2") : "0";
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    webView.loadUrl(DeviceUtils.buildJsCall("callRecorderStatus", strApi));
                }
            });
        }

        // Runs ChirashiButtonUpdater on the UI thread.
        @Override
        public void sendTwoSides() {
            FileLogger.debug(null, null);
            runOnUiThread(new ChirashiButtonUpdater(WebActivity.this));

        }

        // When both the recorded .mp4 and its .jpg thumbnail exist, replies callRecordVideo("1",
        // thumbnail, path), with the thumbnail re-encoded as JPEG at quality 80 in a base64 data
        // URI. Otherwise, or with no recording, it replies callRecordVideo("0", "", "").
        @Override
        public void getRecordVideo() {
            boolean result = false;
            if (videoUri != null) {
                String filePath = videoUri.getPath();
                String thumbPath = filePath.replace(".mp4", ".jpg");
                if (new File(filePath).exists() && new File(thumbPath).exists()) {
                    result = true;
                    Bitmap imageBitmap = BitmapFactory.decodeFile(thumbPath);
                    ByteArrayOutputStream bao = new ByteArrayOutputStream();
                    imageBitmap.compress(Bitmap.CompressFormat.JPEG, 80, bao);
                    byte[] ba = bao.toByteArray();
                    final String ba64 = "data:image/jpeg;base64," + Base64.encodeToString(ba, Base64.NO_WRAP);

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            webView.loadUrl(String.format("javascript:callRecordVideo('1', \"%s\", \"%s\");", ba64, filePath));
                        }
                    });

                }
            }
            if (!result) {

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        webView.loadUrl(DeviceUtils.buildJsCall("callRecordVideo", "0", "", ""));
                    }
                });
            }
        }
    };
    /**
     * Set to the multipart entity's content length just before each upload starts.
     */
    long uploadSize = 0;

    /**
     * 動画ファイル登録処理
     */
    class VideoUploadTask extends AsyncTask<Void, Integer, String> {

        final WebActivity webActivity = WebActivity.this;

        public VideoUploadTask(Context ctx) {
        }

        /** publishProgress for UploadProgressListener. */
        void reportProgress(int percent) {
            publishProgress(percent);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        /**
         * Posts the video, an optional thumbnail and user identifiers as multipart data, with a 30
         * s connect timeout and a 120 s read timeout. It returns the response body on HTTP 200,
         * and otherwise a text describing the status or exception.
         */
        @Override
        protected String doInBackground(Void... args) {
            HttpClient httpclient = new DefaultHttpClient();
            HttpParams params = httpclient.getParams();
            HttpConnectionParams.setConnectionTimeout(params, 30000);
            HttpConnectionParams.setSoTimeout(params, 120000);

            String url = getString(R.string.web_url_movie_upload);
            HttpPost httppost = new HttpPost(url);
            String response;
            try {
                // The entity is given an UploadProgressListener built on this task, so upload
                // progress can reach reportProgress.
                MultipartEntity entity = new ProgressMultipartEntity(new UploadProgressListener(this));
                String filePath = videoUri.getPath();
                String thumbPath = filePath.replace(".mp4", ".jpg");
                File mediaFile = new File(filePath);
                entity.addPart("upfile", new FileBody(mediaFile));
                File thumbFile = new File(thumbPath);
                // The thumbnail part is optional; the video part is always added.
                if (thumbFile.exists()) {
                    entity.addPart("thumb", new FileBody(thumbFile));
                }
                entity.addPart("appliMgrId", new StringBody("YOUR_APPLI_MGR_ID"));
                entity.addPart("userMgrId", new StringBody(appBean.getCustomerNo()));
                entity.addPart("uuid", new StringBody(appBean.getUuid()));
                uploadSize = entity.getContentLength();
                httppost.setEntity(entity);
                FileLogger.debug("Upload 開始", null);
                FileLogger.debug("appliMgrId:YOUR_APPLI_MGR_ID"
                        + ",userMgrId:" + appBean.getCustomerNo()
                        + ",uuid:" + appBean.getUuid()
                        + ",upfile:" + filePath
                        + ",thumb:" + thumbPath, null);
                HttpResponse httpResponse = httpclient.execute(httppost);
                HttpEntity httpEntity = httpResponse.getEntity();
                int statusCode = httpResponse.getStatusLine().getStatusCode();
                // Local files are deleted only on HTTP 200 when the JSON has no error key, so
                // after any failure the files stay on disk.
                if (statusCode == 200) {
                    response = EntityUtils.toString(httpEntity);
                    JSONObject jsonObject = new JSONObject(response);
                    if (!jsonObject.has("error")) {
                        mediaFile.delete();
                        if (thumbFile.exists()) {
                            thumbFile.delete();
                        }
                    }
                } else
                    response = "Error occurred! Http Status Code: "
                            + statusCode;

            } catch (ClientProtocolException e) {
                e.printStackTrace();
                response = e.toString();
            } catch (IOException e) {
                e.printStackTrace();
                response = e.toString();
            } catch (Exception e) {
                e.printStackTrace();
                response = e.toString();
            }
            return response;
        }

        /**
         * Hides the overlay and maps the response for VideoRegisterTask. A name key means success,
         * with flag "1" and the name. An error key gives flag "0" and its value. Other JSON gives
         * flag "0" and empty text. Non-JSON text is passed through with flag "0".
         */
        @Override
        protected void onPostExecute(String result) {
            String res;
            String flag = "0";
            runOnUiThread(new WebLoadingHideTask(WebActivity.this));
            Log.e("test", "Response from server: " + result);
            try {
                JSONObject jsonObject = new JSONObject(result);
                if (jsonObject.has("name")) {
                    res = jsonObject.getString("name");
                    flag = "1";
                } else if (jsonObject.has("error")) {
                    res = jsonObject.get("error").toString();
                } else {
                    res = "";
                }
            } catch (JSONException e) {
                res = result;
            }
            runOnUiThread(new VideoRegisterTask(this, flag, res));
            super.onPostExecute(result);
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
        }

        /**
         * Cancellation hides the overlay and tells the page callRegistedVideo("0", "canceled").
         */
        @Override
        protected void onCancelled() {
            runOnUiThread(new WebLoadingHideTask(WebActivity.this));
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    webView.loadUrl(DeviceUtils.buildJsCall("callRegistedVideo", "0", "canceled"));
                }
            });
            super.onCancelled();
        }
    }


    /**
     * 動画撮影アクティビティからの結果
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 300 is the request code used by startVideoRecording.
        if (requestCode == 300) {
            if (resultCode == RESULT_OK) {
                String filePath = null;
                // A RESULT_OK without a filePath extra is treated like a cancel: the cache is
                // cleared and the page gets callRecordVideo("-1", "", "").
                if (data.hasExtra("filePath")) {
                    filePath = data.getStringExtra("filePath");
                }
                videoUri = (filePath != null) ? Uri.parse(filePath) : null;
                if (filePath != null) {
                    String script;
                    // When the page has reported itself, the thumbnail next to the video is sent
                    // at once. Otherwise a redirect to admin_movie_edit_simple.php is used.
                    // runScriptOnPage queues it because loadState is not 2, so it runs after the
                    // next onPageChanged.
                    if (webView != null && loadState == 2) {
                        Bitmap imageBitmap = BitmapFactory.decodeFile(filePath.replace(".mp4", ".jpg"));
                        ByteArrayOutputStream bao = new ByteArrayOutputStream();
                        imageBitmap.compress(Bitmap.CompressFormat.JPEG, 80, bao);
                        byte[] ba = bao.toByteArray();
                        String ba64 = "data:image/jpeg;base64," + Base64.encodeToString(ba, Base64.NO_WRAP);
                        script = "callRecordVideo" + String.format("('1', \"%s\", \"%s\");", ba64, filePath);
                    } else {
                        script = "window.location.href='admin_movie_edit_simple.php';";
                    }
                    runScriptOnPage(script);
                    return;
                }
                clearVideoCache();
            } else {
                // Cancelled or failed recording: partial files are removed and the path is
                // forgotten before callRecordVideo("-1", "", "") is sent.
                clearVideoCache();
                videoUri = null;
            }
            runScriptOnPage("callRecordVideo('-1', '', '');");
        }
    }

    /**
     * Only layout 8 depends on orientation, so only that layout is reapplied after a rotation.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        orientation = getResources().getConfiguration().orientation;
        if (pageType == 8) {
            applyPageLayout(pageType);
        }
    }

    /**
     * リンクタブのクリック時のコールバック
     */
    public void linkClickHandler(View view) {
        // Makes the my-shop title visible before opening the link page.
        TextView title = (TextView) findViewById(R.id.myShopTitle);
        title.setVisibility(View.VISIBLE);
        navigate(getString(R.string.web_url_base) + "link.php", false);
    }

    /**
     * Fetches share text from the mail API. shareCallback starts the ACTION_SEND intent when the
     * response arrives.
     */
    public void friendClickHandler(View view) {
        trackScreen("WEB", "友達に紹介", null, appBean);
        SaveResultTask task = new SaveResultTask(getApplicationContext());
        ApiRequest<MailBean> request = new MailContentsRequest(getApplicationContext(),
                appBean.getCustomerNo(), appBean.getUuid());
        request.setCallback(shareCallback);
        task.execute(new ApiRequest[]{request});
    }

    @Override
    public void settingClickHandler(View v) {
        navigate(getString(R.string.web_url_base) + "setting.php", false);
    }

    public void backClickHandler(View v) {
        if (isBackKeyBlocked()) {
            return;
        }
        goBackPage();
    }

    /**
     * Clears the staff login held in appBean and returns to settings. getAdminLoginStatus then
     * reports "0" with empty key and secret.
     */
    public void adminLogoutClickHandler(View v) {
        appBean.setShopDev(false);
        appBean.setApiKey("");
        appBean.setApiSecret("");

        navigate(getString(R.string.web_url_base) + "setting.php", false);
    }

    /**
     * Flips the type= value at the end of the URL. ".../chirashi_detail.php?id=5&type=front" gives
     * prefix ".../chirashi_detail.php?id=5&type=" and loads the back side. A URL without type= is
     * returned unchanged by both replacements, so "front" is appended to the full URL.
     */
    public void turnChirashiClickHandler(View v) {
        Button chirashiButton = (Button) findViewById(R.id.bt_chirashi);
        String url = webView.getUrl();
        String chirashiType = url.replaceAll(".*/[^/]*.php.*type=(.*)$", "$1");
        String prefix = url.replaceAll("(.*/[^/]*.php.*type=).*$", "$1");
        chirashiButton.setVisibility(View.VISIBLE);
        navigate(prefix + ((chirashiType.equals("back")) ? "front" : "back"), false);

    }

    public void shopClickHandler(View v) {
        navigate(getString(R.string.web_url_base) + "search_shop_top.php", false);
    }

    /**
     * Clears the "video" cache folder through CacheDownloadTask; it runs before each recording and
     * after a cancelled or empty one.
     */
    private void clearVideoCache() {
        CacheDownloadTask.clearCache(getApplicationContext(), "video");
    }

    private Uri videoUri;

    /**
     * Full-screen view supplied by the chrome client. It is non-null while video plays full
     * screen, and during that time back and onStop call onHideCustomView.
     */
    private View customView;


    public int getPageType() {
        return pageType;
    }

    public void setPageType(int pageType) {
        this.pageType = pageType;
    }

    public void onReloadRequired() {
    }

    /**
     * Last non-blank page URL. It is saved in the instance state and written back into the intent
     * extra, so loadFromIntent reopens it.
     */
    private String savedUrl;
    /**
     * Page name from the last onPageChanged, and null after onNewIntent. navigate, onTitleSet and
     * ctrlHeaderFooter compare against it.
     */
    private String currentPage;
    /**
     * Scripts requested while loadState was not 2, stored without the javascript: prefix.
     * onPageChanged runs them in order and empties the list.
     */
    private ArrayList<String> pendingScripts = new ArrayList<>();

    /**
     * Cleared by navigate and set by callBeaconScan.
     */
    private boolean pageReady = false;

    /**
     * Called when the page reports its name. It sets loadState to 2 even for a null name and stops
     * location updates. Then, on the UI thread, it saves the URL, tracks the screen, sets the
     * title, picks a layout and runs queued scripts.
     */
    protected void onPageChanged(final String page) {
        loadState = 2;
        if (page == null) {
            return;
        }

        // Only a tracker that is connected or connecting is dropped; an idle one is kept for
        // onResume to reconnect.
        if (locator != null) {
            if (locator.isConnectedOrConnecting()) {
                locator.disconnect();
                locator = null;
            }
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String url = webView.getUrl();
                if (!DeviceUtils.isBlank(url)) {
                    // Storing the URL in the intent makes a later onResume reload this page
                    // instead of the one the activity was started with.
                    getIntent().putExtra("jp.co.taldefen.WEB_ACCESS_URL", url);
                    savedUrl = url;
                }
                // The first page after a push is tracked as a push open. fromPush is then cleared,
                // so later pages are tracked normally.
                trackScreen("WEB", (fromPush) ? "プッシュ通知" : "onChangePage", url, appBean);
                fromPush = false;
                FileLogger.debug("onChangePage : " + page, null);

                currentPage = page;
                String title = webView.getTitle();

                if (page.equals("shop_map.php")) {
                    title = getString(R.string.map_title);
                }
                // A title that is just a URL (starting with http) is replaced by a single space.
                if (title != null && title.startsWith("http")) {
                    title = " ";
                }
                if (!DeviceUtils.isBlank(title)) {
                    setHeaderTitle(title);
                }

                int tmpPage = 0;

                // The settings page refreshes the banner shop name.
                if (page.equals("setting.php")) {
                    loadMyShopName();
                }

                // Layout 1 is kept across page changes once set. Otherwise names map to layouts:
                // chirashi_detail 2, the shop search pages 4, link 5, the settings pages 6,
                // info_detail 8, admin top and login 9, the admin edit pages 10, and anything else
                // 0, the default layout.
                if (pageType == 1) {
                    applyPageLayout(1);
                } else {
                    if (page.equals("chirashi_detail.php")) {
                        tmpPage = 2;
                    } else if (page.equals("search_shop_top.php")
                            || page.equals("shop_map.php")
                            || page.equals("search_shop_pref.php")
                            || page.equals("search_shop_keyword.php")
                            || page.equals("shop_detail.php")) {
                        tmpPage = 4;
                    } else if (page.equals("link.php")) {
                        tmpPage = 5;
                    } else if (page.equals("setting.php")
                            || page.equals("policy.php")
                            || page.equals("setting_myshop.php")) {
                        tmpPage = 6;
                    } else if (page.equals("info_detail.php")) {
                        tmpPage = 8;
                    } else if (page.equals("admin_movie_top.php") || page.equals("admin_login.php")) {
                        tmpPage = 9;
                    } else if (page.equals("admin_movie_edit_simple.php") || page.equals("admin_movie_edit.php")) {
                        tmpPage = 10;
                    }

                    applyPageLayout(tmpPage);
                }

                if (pendingScripts.size() > 0) {
                    // The javascript: prefix is added here because scripts are queued without it.
                    for (String script : pendingScripts) {
                        webView.loadUrl("javascript:" + script);

                    }
                    pendingScripts.clear();
                }
            }
        });

    }

    public void onLocationConnectionFailed(ConnectionResult result) {
        errorHandler.showError(ErrorType.NW_CONNECT, getSupportFragmentManager());
    }

    public void onLocationClientDead() {
        errorHandler.showError(ErrorType.LOCATION, getSupportFragmentManager());

    }

    /**
     * 位置情報が変化したときのコールバック
     */
    public void onLocationUpdated(Location location) {
        // Null fixes are ignored; each other fix is forwarded as callUpdatePosition(latitude,
        // longitude).
        if (location == null) {
            return;
        }
        webView.loadUrl(DeviceUtils.buildJsCall("callUpdatePosition",
                Double.toString(location.getLatitude()), Double.toString(location.getLongitude())));
    }


    protected void applyPageLayout(int page) {

        // pageType changes immediately on the calling thread; the views change later, when the
        // posted runnable runs on the UI thread.
        pageType = page;
        runOnUiThread(new Runnable() {
            // These lookups are field initializers of the anonymous Runnable. They run when it is
            // constructed on the calling thread, not inside run().
            FrameLayout layHeader = (FrameLayout) findViewById(R.id.web_header);
            FrameLayout layFooter = (FrameLayout) findViewById(R.id.web_footer);
            LinearLayout layHeaderWeb = (LinearLayout) findViewById(R.id.header_web);
            LinearLayout layHeaderMenu = (LinearLayout) findViewById(R.id.header_menu);
            LinearLayout layMyShop = (LinearLayout) findViewById(R.id.myshop_banner);
            TextView layShopNm = (TextView) findViewById(R.id.myShopNm);
            LinearLayout layFooterMenu = (LinearLayout) findViewById(R.id.footer_menu);
            LinearLayout layFooterChirashi = (LinearLayout) findViewById(R.id.footer_chirashi);
            LinearLayout layTabTop = (LinearLayout) findViewById(R.id.home_pane);

            ImageView layTickTop = (ImageView) findViewById(R.id.home_icon_enabled);
            ImageView layCrossTop = (ImageView) findViewById(R.id.home_icon_disabled);
            TextView layTxtTop = (TextView) findViewById(R.id.home_text);

            LinearLayout layTabSimilar = (LinearLayout) findViewById(R.id.nearshop_pane);
            ImageView layTickSimilar = (ImageView) findViewById(R.id.nearshop_icon_enabled);
            ImageView layCrossSimilar = (ImageView) findViewById(R.id.nearshop_icon_disabled);
            TextView layTxtSimilar = (TextView) findViewById(R.id.nearshop_text);

            LinearLayout layTabCoupon = (LinearLayout) findViewById(R.id.osusume_pane);
            ImageView layTickCoupon = (ImageView) findViewById(R.id.osusume_icon_enabled);
            ImageView layCrossCoupon = (ImageView) findViewById(R.id.osusume_icon_disabled);
            TextView layTxtCoupon = (TextView) findViewById(R.id.osusume_text);

            LinearLayout layTabFriend = (LinearLayout) findViewById(R.id.friend_pane);
            ImageView layTickFriend = (ImageView) findViewById(R.id.friend_icon_enabled);
            ImageView layCrossFriend = (ImageView) findViewById(R.id.friend_icon_disabled);
            TextView layTxtFriend = (TextView) findViewById(R.id.friend_text);

            Button btChirashi = (Button) findViewById(R.id.bt_chirashi);
            Button btLogout = (Button) findViewById(R.id.bt_logout);
            Button btBack = (Button) findViewById(R.id.bt_back);

            @Override
            public void run() {
                // Safe Browsing is switched off again on every layout change on Android 8 and
                // later, as in onCreate.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    webView.getSettings().setSafeBrowsingEnabled(false);
                }

                WebSettings ws = webView.getSettings();

                // Defaults for every layout are logout hidden and back shown; only layouts 9 and
                // 10 change them.
                btLogout.setVisibility(View.GONE);
                btBack.setVisibility(View.VISIBLE);
                switch (pageType) { //画面の切替でレイアウトを変える
                    // Fixed portrait with the header menu instead of the web header, and no zoom,
                    // banner or footer.
                    case 1: {
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                        ws.setSupportZoom(false);

                        layHeader.setVisibility(View.VISIBLE);
                        layHeaderMenu.setVisibility(View.VISIBLE);
                        layHeaderWeb.setVisibility(View.GONE);
                        layMyShop.setVisibility(View.GONE);

                        layFooter.setVisibility(View.GONE);
                        break;
                    }
                    // Rotatable, zoomable page with the chirashi footer. See resumeState for when
                    // bt_chirashi stays visible.
                    case 2: {
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                        ws.setSupportZoom(true);
                        ws.setUseWideViewPort(true);
                        ws.setLoadWithOverviewMode(true);
                        // If setDisplayZoomControls throws, the built-in zoom controls are turned
                        // off instead. The same fallback is repeated in the other zoomable
                        // layouts.
                        try {
                            ws.setDisplayZoomControls(true);
                        } catch (Exception e) {
                            e.printStackTrace();
                            ws.setBuiltInZoomControls(false);
                        }

                        layHeader.setVisibility(View.VISIBLE);
                        layHeaderMenu.setVisibility(View.GONE);
                        layHeaderWeb.setVisibility(View.VISIBLE);
                        layMyShop.setVisibility(View.GONE);

                        layFooter.setVisibility(View.VISIBLE);
                        layFooterMenu.setVisibility(View.GONE);
                        layFooterChirashi.setVisibility(View.VISIBLE);

                        if (resumeState != 1) {
                            btChirashi.setVisibility(View.GONE);
                        }
                        resumeState = 2;
                        break;
                    }
                    // Full screen: header, footer and banner are all hidden, with zoom and
                    // rotation allowed.
                    case 3: {
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                        ws.setSupportZoom(true);
                        ws.setUseWideViewPort(true);
                        ws.setLoadWithOverviewMode(true);
                        try {
                            ws.setDisplayZoomControls(true);
                        } catch (Exception e) {
                            e.printStackTrace();
                            ws.setBuiltInZoomControls(false);
                        }

                        layMyShop.setVisibility(View.GONE);
                        layHeader.setVisibility(View.GONE);
                        layFooter.setVisibility(View.GONE);
                        break;
                    }
                    // Layouts 4 and 12 share this setup; only 4 highlights the nearshop tab.
                    case 4:
                    case 12: {
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                        ws.setSupportZoom(false);

                        layHeader.setVisibility(View.VISIBLE);
                        layHeaderMenu.setVisibility(View.GONE);
                        layHeaderWeb.setVisibility(View.VISIBLE);
                        layMyShop.setVisibility(View.GONE);

                        layFooter.setVisibility(View.VISIBLE);
                        layFooterMenu.setVisibility(View.VISIBLE);
                        layFooterChirashi.setVisibility(View.GONE);

                        setTabState(layTabTop, layTickTop, layCrossTop, layTxtTop, false);
                        setTabState(layTabSimilar, layTickSimilar, layCrossSimilar, layTxtSimilar, pageType == 4);
                        setTabState(layTabCoupon, layTickCoupon, layCrossCoupon, layTxtCoupon, false);
                        setTabState(layTabFriend, layTickFriend, layCrossFriend, layTxtFriend, false);
                        break;
                    }
                    // Link tab: the banner is shown with shopName and the osusume tab is
                    // highlighted.
                    case 5: {
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                        ws.setSupportZoom(false);

                        layHeader.setVisibility(View.VISIBLE);
                        layHeaderMenu.setVisibility(View.GONE);
                        layHeaderWeb.setVisibility(View.VISIBLE);
                        layMyShop.setVisibility(View.VISIBLE);
                        layShopNm.setText(shopName);

                        layFooter.setVisibility(View.VISIBLE);
                        layFooterMenu.setVisibility(View.VISIBLE);
                        layFooterChirashi.setVisibility(View.GONE);

                        setTabState(layTabTop, layTickTop, layCrossTop, layTxtTop, false);
                        setTabState(layTabSimilar, layTickSimilar, layCrossSimilar, layTxtSimilar, false);
                        setTabState(layTabCoupon, layTickCoupon, layCrossCoupon, layTxtCoupon, true);
                        setTabState(layTabFriend, layTickFriend, layCrossFriend, layTxtFriend, false);
                        break;
                    }
                    // Portrait settings layout with zoom, the footer menu and no highlighted tab.
                    case 6: {
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                        ws.setSupportZoom(true);
                        ws.setUseWideViewPort(true);
                        ws.setLoadWithOverviewMode(true);
                        try {
                            ws.setDisplayZoomControls(true);
                        } catch (Exception e) {
                            e.printStackTrace();
                            ws.setBuiltInZoomControls(false);
                        }

                        layHeader.setVisibility(View.VISIBLE);
                        layHeaderMenu.setVisibility(View.GONE);
                        layHeaderWeb.setVisibility(View.VISIBLE);
                        layMyShop.setVisibility(View.GONE);

                        layFooter.setVisibility(View.VISIBLE);
                        layFooterMenu.setVisibility(View.VISIBLE);
                        layFooterChirashi.setVisibility(View.GONE);

                        setTabState(layTabTop, layTickTop, layCrossTop, layTxtTop, false);
                        setTabState(layTabSimilar, layTickSimilar, layCrossSimilar, layTxtSimilar, false);
                        setTabState(layTabCoupon, layTickCoupon, layCrossCoupon, layTxtCoupon, false);
                        setTabState(layTabFriend, layTickFriend, layCrossFriend, layTxtFriend, false);
                        break;
                    }
                    // Same as layout 2, except bt_chirashi and resumeState are left untouched.
                    case 7: {
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                        ws.setSupportZoom(true);
                        ws.setUseWideViewPort(true);
                        ws.setLoadWithOverviewMode(true);
                        try {
                            ws.setDisplayZoomControls(true);
                        } catch (Exception e) {
                            e.printStackTrace();
                            ws.setBuiltInZoomControls(false);
                        }

                        layHeader.setVisibility(View.VISIBLE);
                        layHeaderMenu.setVisibility(View.GONE);
                        layHeaderWeb.setVisibility(View.VISIBLE);
                        layMyShop.setVisibility(View.GONE);

                        layFooter.setVisibility(View.VISIBLE);
                        layFooterMenu.setVisibility(View.GONE);
                        layFooterChirashi.setVisibility(View.VISIBLE);
                        break;
                    }
                    // In portrait, the footer menu is shown with no highlighted tab. In landscape,
                    // the footer and banner are hidden to give the page more height.
                    case 8: {
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                        ws.setSupportZoom(true);
                        ws.setUseWideViewPort(true);
                        ws.setLoadWithOverviewMode(true);
                        try {
                            ws.setDisplayZoomControls(true);
                        } catch (Exception e) {
                            e.printStackTrace();
                            ws.setBuiltInZoomControls(false);
                        }

                        layHeader.setVisibility(View.VISIBLE);
                        layHeaderMenu.setVisibility(View.GONE);
                        layHeaderWeb.setVisibility(View.VISIBLE);
                        layMyShop.setVisibility(View.GONE);

                        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                            layFooter.setVisibility(View.VISIBLE);
                            layFooterMenu.setVisibility(View.VISIBLE);
                            layFooterChirashi.setVisibility(View.GONE);

                            setTabState(layTabTop, layTickTop, layCrossTop, layTxtTop, false);
                            setTabState(layTabSimilar, layTickSimilar, layCrossSimilar, layTxtSimilar, false);
                            setTabState(layTabCoupon, layTickCoupon, layCrossCoupon, layTxtCoupon, false);
                            setTabState(layTabFriend, layTickFriend, layCrossFriend, layTxtFriend, false);
                        } else {
                            layMyShop.setVisibility(View.GONE);
                            layFooter.setVisibility(View.GONE);
                        }
                        break;
                    }
                    // Admin layouts without a footer. Layout 10 hides back. Layout 9 shows logout
                    // only while appBean marks the user as shop staff.
                    case 9:
                    case 10: {
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                        ws.setSupportZoom(true);
                        ws.setUseWideViewPort(true);
                        ws.setLoadWithOverviewMode(true);
                        try {
                            ws.setDisplayZoomControls(true);
                        } catch (Exception e) {
                            e.printStackTrace();
                            ws.setBuiltInZoomControls(false);
                        }

                        layHeader.setVisibility(View.VISIBLE);
                        layHeaderMenu.setVisibility(View.GONE);
                        layHeaderWeb.setVisibility(View.VISIBLE);
                        layMyShop.setVisibility(View.GONE);

                        layFooter.setVisibility(View.GONE);
                        layFooterMenu.setVisibility(View.GONE);
                        layFooterChirashi.setVisibility(View.GONE);

                        if (pageType == 10) {
                            btBack.setVisibility(View.GONE);
                        } else if (appBean.isShopDev()) {
                            btLogout.setVisibility(View.VISIBLE);
                        }

                        setTabState(layTabTop, layTickTop, layCrossTop, layTxtTop, false);
                        setTabState(layTabSimilar, layTickSimilar, layCrossSimilar, layTxtSimilar, false);
                        setTabState(layTabCoupon, layTickCoupon, layCrossCoupon, layTxtCoupon, false);
                        setTabState(layTabFriend, layTickFriend, layCrossFriend, layTxtFriend, false);
                        break;
                    }
                    // Portrait with the banner and footer menu, and no tab highlighted.
                    default:
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                        ws.setSupportZoom(false);
                        layHeader.setVisibility(View.VISIBLE);
                        layHeaderMenu.setVisibility(View.GONE);
                        layHeaderWeb.setVisibility(View.VISIBLE);
                        layMyShop.setVisibility(View.VISIBLE);

                        layFooter.setVisibility(View.VISIBLE);
                        layFooterMenu.setVisibility(View.VISIBLE);
                        layFooterChirashi.setVisibility(View.GONE);

                        setTabState(layTabTop, layTickTop, layCrossTop, layTxtTop, false);
                        setTabState(layTabSimilar, layTickSimilar, layCrossSimilar, layTxtSimilar, false);
                        setTabState(layTabCoupon, layTickCoupon, layCrossCoupon, layTxtCoupon, false);
                        setTabState(layTabFriend, layTickFriend, layCrossFriend, layTxtFriend, false);
                        break;
                }

            }
        });

    }

    /**
     * Uses the shop name cached in the appBean user when present. Otherwise it calls MyShopRequest
     * and lets shopCallback fill the banner. A different pendingShopName keeps the banner text
     * unchanged in either path.
     */
    protected void loadMyShopName() {
        UserInfoBean user = appBean.getMainInfo();
        if (user != null && user.getShopName() != null) {
            shopName = user.getShopName();
            TextView layShopNm = (TextView) findViewById(R.id.myShopNm);
            if (pendingShopName == null || pendingShopName.equals("") || pendingShopName.equals(shopName)) {
                layShopNm.setText(shopName);
            }
        } else {
            SaveResultTask task = new SaveResultTask(getApplicationContext());
            ApiRequest<ShopBean> request = new MyShopRequest(getApplicationContext(), appBean.getCustomerNo(), appBean.getUuid());
            request.setCallback(shopCallback);
            task.execute(new ApiRequest[]{request});
        }
    }

    @Override
    public void homeClickHandler(View view) {
        // Resets appBean's top page index to 0 before leaving for TopActivity.
        appBean.setTopPage(0);
        jsHandler.returnToTop();
    }

    @Override
    protected void sendAutoCheckinCheck() {
        super.sendAutoCheckinCheck();
    }

    /**
     * Shows HTML5 full-screen video by hiding the WebView and adding the supplied view over the
     * content. Only one custom view is shown at a time. It also answers geolocation prompts from
     * pages.
     */
    class FullscreenChromeClient extends WebChromeClient {

        private CustomViewCallback customViewCallback;

        @Override
        public void onHideCustomView() {
            super.onHideCustomView();
            if (customView != null) {
                webView.setVisibility(View.VISIBLE);
                ((ViewGroup) customView.getParent()).removeView(customView);
                customView = null;
                customViewCallback.onCustomViewHidden();
            }
        }

        @Override
        public void onShowCustomView(View view, CustomViewCallback callback) {
            // The first request is shown full size over the activity content, and its callback is
            // kept so onHideCustomView can report the end.
            if (customView == null) {
                customView = view;
                customViewCallback = callback;
                webView.setVisibility(View.GONE);
                addContentView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                return;
            }
            // A second request while one is already shown is refused at once.
            callback.onCustomViewHidden();
        }

        /**
         * Grants every origin location access for this request only; retain is false, so the
         * answer is not remembered.
         */
        @Override
        public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
            callback.invoke(origin, true, false);
        }

        /**
         * This variant ignores requestedOrientation and uses the two-argument path.
         */
        @Override
        public void onShowCustomView(View view, int requestedOrientation, CustomViewCallback callback) {
            onShowCustomView(view, callback);
        }
    }

    /**
     * ページレイアウトを再適用する
     */
    @Override
    protected void handleIntent(Intent intent) {
        // Page loading for new intents happens in onNewIntent and onResume, not here.
        applyPageLayout(pageType);
    }

    /**
     * アクティビティの作成シーケンス
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_web);
        // This activity receives error dialog dismissals through onErrorDismissed.
        errorHandler.setListener(this);

        webView = (WebView) findViewById(R.id.webView);
        if (webView != null) {
            // webViewListener is the PageLoadCallback given to AppWebViewClient, and jsHandler is
            // the target of the JsBridge object exposed below.
            webClient = new AppWebViewClient(this, findViewById(R.id.custom_progress), webViewListener, appBean);
            jsBridge = new JsBridge(getApplicationContext(), jsHandler, appBean.getCustomerNo());

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                webView.getSettings().setSafeBrowsingEnabled(false);
            }

            WebSettings ws = webView.getSettings();

            ws.setSupportZoom(true);
            ws.setBuiltInZoomControls(true);
            ws.setLoadWithOverviewMode(true);
            ws.setUseWideViewPort(true);
            ws.setJavaScriptEnabled(true);
            // With no HTTP cache and a cleared cache, every page is fetched from the server again.
            ws.setCacheMode(WebSettings.LOAD_NO_CACHE);
            ws.setAppCacheEnabled(false);
            webView.clearCache(true);
            // WebView remote debugging is enabled only for debuggable builds.
            WebView.setWebContentsDebuggingEnabled((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
            webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);

            webView.getSettings().setMediaPlaybackRequiresUserGesture(false);
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            webView.setLongClickable(false);
            webView.setWebViewClient(webClient);
            chromeClient = new FullscreenChromeClient();
            webView.setWebChromeClient(chromeClient);

            // Pages reach jsHandler through the JavaScript object named tsubame.
            webView.addJavascriptInterface(jsBridge, "tsubame");

            ws.setGeolocationEnabled(true);

            loadState = 0;
        }
        int page;
        // On recreation, the WebView history and page type come from the saved bundle. Otherwise
        // the page type comes from the PAGE_TYPE extra, and is 0 when that extra is missing.
        if (savedInstanceState != null) {
            webView.restoreState(savedInstanceState);
            page = savedInstanceState.getInt("PAGE_TYPE", 0);
        } else {
            page = getIntent().getIntExtra("PAGE_TYPE", 0);
        }
        setPageType(page);

        // Layout 1 shows no banner, so the shop name is not loaded for it.
        if (pageType != 1) {
            loadMyShopName();
        }

        resumeState = 0;

        // 位置情報がOSで利用可能であり、実行時パーミッションが必要な場合
        boolean isMarshallow = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
        boolean isGranted = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        // Beacon monitoring starts only when canScan is true and, on Android 6 and later, only
        // when fine location is granted. Without the permission, onCreate returns early after
        // logging.
        beaconManager = appBean.getBeaconManager();
        if (isMarshallow && !isGranted) {
            FileLogger.info("permission deny : " + Manifest.permission.ACCESS_FINE_LOCATION);
            return;
        }

        if (beaconManager.canScan()) {
            if (!beaconManager.isMonitoring()) {
                beaconManager.startMonitoring();
            }
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // newIntent makes the following onResume skip its own loadFromIntent, because the URL is
        // loaded here.
        super.onNewIntent(intent);
        boolean isFromPush = intent.getBooleanExtra("jp.co.taldefen.FROM_PUSH", false);
        newIntent = true;
        fromPush = isFromPush;
        FileLogger.debug("Intent is From Push:" + isFromPush, null);

        if (webView != null) {
            // Blanking the view and clearing currentPage stop navigate from treating the new URL
            // as the page already shown.
            webView.loadUrl("about:blank");
            currentPage = null;
        }
        loadFromIntent(intent, isFromPush);
    }

    /**
     * アプリの再開処理
     */
    @Override
    protected void onResume() {
        // See resumeState: a resume after layout 2 lets the next layout 2 keep bt_chirashi
        // visible.
        if (resumeState == 2) {
            resumeState = 1;
        }

        super.onResume();

        FileLogger.debug("from push:" + fromPush, null);

        // Resumes location updates for a tracker that onPageChanged has not dropped.
        if (locator != null) {
            locator.connect();
        }

        Intent intent = getIntent();
        // The push flag is read from the starting intent only while it is false; onPageChanged
        // clears it after tracking.
        if (!fromPush && intent.hasExtra("jp.co.taldefen.FROM_PUSH")) {
            fromPush = intent.getBooleanExtra("jp.co.taldefen.FROM_PUSH", false);
            FileLogger.debug("from push:" + fromPush, null);
        }

        // Loads from the intent's WEB_ACCESS_URL, which onPageChanged and state restore keep up to
        // date, unless onNewIntent or onRestoreInstanceState already handled this resume.
        if (!newIntent) {
            loadFromIntent(intent, fromPush);
        }
        newIntent = false;

        // Paired with removal in onPause, so the listener is registered only while the screen is
        // in front.
        if (beaconManager != null) {
            beaconManager.addBeaconListener(beaconListener);
        }
    }

    @Override
    protected void onStop() {
        // Leaves full-screen video when the screen is no longer visible.
        super.onStop();
        if (customView != null) {
            chromeClient.onHideCustomView();
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Back is handled on key release and always consumed. It closes full-screen video first,
        // is ignored while isBackKeyBlocked is true, and otherwise runs goBackPage. onPageFinished
        // clears the block.
        if (event.getAction() == KeyEvent.ACTION_UP) {
            if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                boolean isCustomView = (customView != null);
                if (isCustomView) {
                    chromeClient.onHideCustomView();
                } else {
                    if (isBackKeyBlocked()) {
                        return true;
                    }
                    goBackPage();
                }
                return true;
            }
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Restores the WebView history and the fields written in onSaveInstanceState, using the
        // same key strings.
        webView.restoreState(savedInstanceState);

        if (savedInstanceState == null) {
            return;
        }

        savedUrl = savedInstanceState.getString("jp.co.taldefen.WEB_ACCESS_URL", null);
        // newIntent stops onResume from reloading over the restored history. Writing savedUrl into
        // the intent keeps later loadFromIntent calls on the same page.
        newIntent = true;
        fromPush = savedInstanceState.getBoolean("isFromPush_ga");
        resumeState = savedInstanceState.getInt("mResumeFirstLayout");
        pageType = savedInstanceState.getInt("PAGE_TYPE", 0);

        if (savedInstanceState.getString("mVideoPath") != null) {
            videoUri = Uri.parse(savedInstanceState.getString("mVideoPath"));
        } else {
            videoUri = null;
        }

        getIntent().putExtra("jp.co.taldefen.WEB_ACCESS_URL", savedUrl);

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Keys here must match those read in onRestoreInstanceState and onCreate. The video is
        // saved as its path and parsed back into a Uri on restore.
        super.onSaveInstanceState(outState);
        webView.saveState(outState);
        outState.putString("jp.co.taldefen.WEB_ACCESS_URL", savedUrl);
        outState.putBoolean("isFromPush_ga", fromPush);
        outState.putInt("mResumeFirstLayout", resumeState);
        outState.putInt("PAGE_TYPE", pageType);
        outState.putString("mVideoPath", (videoUri != null) ? videoUri.getPath() : null);
    }

    @Override
    protected void onPause() {
        // Stops location updates and beacon callbacks while the screen is in the background;
        // onResume starts both again.
        super.onPause();

        if (locator != null) {
            locator.disconnect();
        }

        if (beaconManager != null) {
            beaconManager.removeBeaconListener(beaconListener);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

    }

    /**
     * Builds the URL from WEB_ACCESS_URL and an optional WEB_ACCESS_PARAM; base
     * ".../info_list.php" with param "shopName=A" gives ".../info_list.php?shopName=A". It loads
     * the URL only if it is on the app's own web origin. Blank or foreign URLs hide the progress
     * view and load nothing.
     */
    private void loadFromIntent(Intent intent, boolean isFromPush) {
        String baseUrl = intent.getStringExtra("jp.co.taldefen.WEB_ACCESS_URL");

        if (DeviceUtils.isBlank(baseUrl)) {
            findViewById(R.id.custom_progress).setVisibility(View.GONE);
            return;
        }

        String param = null;
        if (intent.hasExtra("jp.co.taldefen.WEB_ACCESS_PARAM")) {
            param = intent.getStringExtra("jp.co.taldefen.WEB_ACCESS_PARAM");
        }

        String url = (!DeviceUtils.isBlank(param)) ?
                baseUrl + "?" + param :
                baseUrl;

        if (!isAppPageUrl(url)) {
            FileLogger.logError("unexpected url : " + url, null);
            findViewById(R.id.custom_progress).setVisibility(View.GONE);
            return;
        }

        navigate(url, isFromPush);

    }

    private boolean isAppPageUrl(String url) {
        Uri base = Uri.parse(getString(R.string.web_url_base));
        Uri target = Uri.parse(url);
        return base.getScheme() != null && base.getScheme().equalsIgnoreCase(target.getScheme())
                && base.getHost() != null && base.getHost().equalsIgnoreCase(target.getHost())
                && base.getPort() == target.getPort();
    }

    /**
     * Scripts run only after the page has reported itself (loadState 2); earlier ones wait in
     * pendingScripts for onPageChanged. Callers pass the script without the javascript: prefix.
     */
    public void runScriptOnPage(final String script) {
        if (webView == null || loadState != 2) {
            pendingScripts.add(script);

        } else {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    webView.loadUrl("javascript:" + script);
                }
            });
        }

    }

    /**
     * Registered in onResume and removed in onPause; its callbacks have empty bodies here.
     */
    private StatusListener beaconListener = new StatusListener() {
        @Override
        public void onRanged(BeaconInfo info, Beacon data) {
        }

        @Override
        public void onProximityChanged(BeaconInfo info, Beacon data, int proximity, int proximityDelta) {
        }

        @Override
        public void onError(int code, String msg) {
        }

        @Override
        public void onAdvertiseStateChanged(int state) {
        }

        @Override
        public void onEnter(BeaconInfo info, Beacon data) {
        }

        @Override
        public void onExit(BeaconInfo info, Beacon data) {
        }

        @Override
        public void onMonitorStateChanged(int state) {
        }
    };
}
