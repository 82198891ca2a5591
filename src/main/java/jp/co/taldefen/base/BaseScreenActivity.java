/*
 * Provides the shared base screen that other screens extend. onCreate takes the application object
 * as AppBean, listens on the local broadcast manager for two finish actions through
 * FinishReceiver, and cancels a shown notification. Each onResume passes the current intent to the
 * handleIntent hook, sends an auto check-in broadcast when a stored user exists, and unblocks the
 * back key. syncUserData registers the customer and UUID with the server; once that succeeds,
 * upAllData uploads the stored coupon-used records, which are cleared only when the upload also
 * succeeds. trackScreen turns a screen title and URL into comma-joined strings for two analytics
 * trackers and one Firebase event.
 */
package jp.co.taldefen.base;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.SparseBooleanArray;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Objects;

import jp.co.taldefen.R;
import jp.co.taldefen.activity.TopActivity;
import jp.co.taldefen.activity.WebActivity;
import jp.co.taldefen.net.SaveResultTask;
import jp.co.taldefen.api.request.CpnUsedTimeUploadRequest;
import jp.co.taldefen.api.request.UserRelaRegisterRequest;
import jp.co.taldefen.bean.CouponUsedHistoryBean;
import jp.co.taldefen.bean.PushFunctionBean;
import jp.co.taldefen.bean.PushMessageBean;
import jp.co.taldefen.bean.ResultBean;
import jp.co.taldefen.bean.UserInfoBean;
import jp.co.taldefen.common.AppBean;
import jp.co.taldefen.db.UserDatabase;
import jp.co.taldefen.dialog2.ErrorDialogFragment;
import jp.co.taldefen.receiver.AutoCheckinReceiver;
import jp.co.taldefen.dialog.ErrorType;
import app.http.ApiRequest;
import app.callback.ItemCallback;
import app.util2.DeviceUtils;
import app.util2.FileLogger;

public abstract class BaseScreenActivity extends FragmentActivity {

    private Handler mHandler = new Handler();

    /**
     * Package-visible so FinishReceiver can read it and unregister this same instance; it stays
     * null if onCreate throws before the receiver is built.
     */
    BroadcastReceiver receiver = null;

    /**
     * Set in onCreate from getApplication(); the sync, check-in and tracking methods all read
     * customer data through it and assume that cast worked.
     */
    public AppBean appBean = null;

    public ErrorDialogFragment errorHandler = new ErrorDialogFragment();

    /**
     * While true, dispatchKeyEvent swallows the back key; each onResume resets it to false, so a
     * subclass must set it again after every resume.
     */
    protected boolean backKeyBlocked = false;

    protected SparseBooleanArray screenType = new SparseBooleanArray();


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Any failure in here is logged and not rethrown, so the activity keeps running even if
        // appBean or receiver was never set.
        try {
            this.appBean = (AppBean) getApplication();
            Objects.requireNonNull(this.appBean);

            // 終了通知の受信設定
            IntentFilter filter = new IntentFilter();
            filter.addAction("jp.co.taldefen.APP_FINISH");
            filter.addAction("jp.co.taldefen.OTHER_THAN_TOP_FINISH");
            receiver = new FinishReceiver(this);
            // This is registered on the application context's LocalBroadcastManager, so only
            // broadcasts sent through that manager arrive. FinishReceiver unregisters it itself
            // before finishing, and onDestroy does so for every other way of closing.
            LocalBroadcastManager.getInstance(this.getApplicationContext()).registerReceiver(receiver, filter);

            // 表示中の通知を消去
            NotificationManager nm = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
            // The notification id is the resource id of R.string.app_name, so whoever posts the
            // notification must use that same id for this cancel to match.
            nm.cancel(R.string.app_name);
        } catch (Exception e) {
            FileLogger.logError(null, e);
        }
    }


    @Override
    protected void onDestroy() {
        // FinishReceiver may already have removed this receiver; LocalBroadcastManager then finds
        // no entry for it and does nothing.
        LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(receiver);
        super.onDestroy();
    }


    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Only the key release is consumed. Activity handles the back key on key-up, so returning
        // true here stops the back navigation, while the key-down still goes to super.
        if (event.getAction() == KeyEvent.ACTION_UP && event.getKeyCode() == KeyEvent.KEYCODE_BACK && backKeyBlocked) {
            return true;
        }
        return super.dispatchKeyEvent(event);
    }


    @Override
    protected void onResume() {
        super.onResume();
        try {
            // getIntent() returns the same starting intent on every resume unless a subclass calls
            // setIntent, so handleIntent must cope with seeing it more than once.
            handleIntent(getIntent());
            sendAutoCheckinCheck();

            // This is reached only if both calls above succeed; an exception leaves the flag as it
            // was.
            backKeyBlocked = false;
        } catch (Exception e) {
            FileLogger.logError(null, e);
        }
    }


    protected boolean isBackKeyBlocked() {
        return this.backKeyBlocked;
    }


    /**
     * Loads the stored user for the current customer number and copies it into appBean. It then
     * starts the relation-register request, whose callback chains into the coupon upload. A
     * database error shows the internal error dialog and sends nothing.
     */
    protected void syncUserData() {
        UserDatabase _db = new UserDatabase(getApplicationContext());
        UserInfoBean uInfoBean;
        try {
            uInfoBean = _db.selectUserInfo(this.appBean.getCustomerNo());
            if (uInfoBean != null) {
                this.appBean.setMainInfo(uInfoBean);
            }
        } catch (Exception e) {
            FileLogger.logError(null, e);
            errorHandler.showError(ErrorType.INTERNAL, this.getSupportFragmentManager());
            return;
        }

        // No stored user means nothing to register, so no request is made.
        if (uInfoBean == null) {
            return;
        }

        SaveResultTask resultTask = new SaveResultTask(getApplicationContext());
        ApiRequest<ResultBean> request = new UserRelaRegisterRequest(
                        getApplicationContext(),
                        this.appBean.getCustomerNo(),
                        this.appBean.getUuid());
        request.setCallback(this.regUserRelaCallback);
        // The result arrives later through regUserRelaCallback, not as the return of this call.
        resultTask.execute(new ApiRequest[]{request});
    }


    protected void handleIntent(Intent _intent) {

    }


    /**
     * Checks the reply in order: null, then transport success, then the server's result flag. Only
     * a reply that passes all three starts upAllData; each failure logs one message instead.
     */
    private ItemCallback<ResultBean> regUserRelaCallback = new ItemCallback<ResultBean>() {

        @Override
        public void onItem(int _type, int _code, ResultBean _obj) {
            String error = "";
            ResultBean result = _obj;
            if (result == null) {
                error = "regUserRela result invalid ";
            } else if (!result.isSuccess()) {
                error = "regUserRela responce error:" + result.getError();
            } else if (!result.isResultSuccess()) {
                error = "regUserRela result is " + result.getResult();
            } else {
                upAllData();
            }
            if (!error.isEmpty()) {
                FileLogger.logError(error, null);
            }
        }
    };


    /**
     * Reads every stored coupon-used record and sends them in one upload request. Nothing is sent
     * when the list is null or empty, and any exception is only logged.
     */
    private void upAllData() {
        try {
            UserDatabase db = new UserDatabase(this.getApplicationContext());

            ArrayList<CouponUsedHistoryBean> datas = db.selectCouponsUsed();
            if (datas != null && datas.size() > 0) {
                SaveResultTask resultTask = new SaveResultTask(getApplicationContext());
                ApiRequest<ResultBean> request = new CpnUsedTimeUploadRequest(
                        getApplicationContext(),
                        this.appBean.getCustomerNo(),
                        this.appBean.getUuid(),
                        datas);
                request.setCallback(this.upAllCpnUsedCallback);
                resultTask.execute(new ApiRequest[]{request});
            }
        } catch (Exception e) {
            FileLogger.logError(null, e);
        }
    }


    /**
     * The local records are cleared only after the server confirms the upload, so failed uploads
     * leave them in place for the next sync. The message is logged in every case, including
     * success, where it holds the result text.
     */
    protected ItemCallback<ResultBean> upAllCpnUsedCallback = new ItemCallback<ResultBean>() {

        @Override
        public void onItem(int _type, int _code, ResultBean _obj) {
            String message = "";
            ResultBean result = _obj;
            if (result == null) {
                message = "UpAllCpnUsed result invalid ";
            } else if (!result.isSuccess()) {
                message = "UpAllCpnUsed responce error:" + result.getError();
            } else if (!result.isResultSuccess()) {
                message = "UpAllCpnUsed result is " + result.getResult();
            } else {
                UserDatabase db = new UserDatabase(getApplicationContext());
                db.resetCouponsUsed();
                message = result.toString();
            }
            FileLogger.logError(message, null);
        }
    };


    /**
     * Sends the auto check-in broadcast only when a user record exists for the current customer
     * number. A lookup error or a missing user returns silently.
     */
    protected void sendAutoCheckinCheck() {
        UserDatabase _db = new UserDatabase(this.getApplicationContext());
        UserInfoBean uInfoBean;
        try {
            uInfoBean = _db.selectUserInfo(this.appBean.getCustomerNo());
        } catch (Exception e) {
            FileLogger.logError(null, e);
            return;
        }

        if (uInfoBean == null) {
            return;
        }

        try {
            _db.selectCheckin(this.appBean.getCustomerNo());

            // Explicit intent addressed to AutoCheckinReceiver. It goes out through the context's
            // sendBroadcast, not the local manager used for the finish actions.
            Intent intent = new Intent(this.getApplicationContext(), AutoCheckinReceiver.class);
            intent.setAction("jp.co.taldefen.AUTO_CHECKIN_CHECK");
            this.sendBroadcast(intent);
        } catch (Exception e) {
            FileLogger.logError(null, e);
        }
    }


    /**
     * Does nothing when the header view is missing or the title is blank. A title starting with
     * the R.string.domain text, or equal to about:blank, clears the header instead of showing it.
     */
    protected void setHeaderTitle(String title) {
        TextView tvTitle = findViewById(R.id.header_center_text);
        if (tvTitle != null && !DeviceUtils.isBlank(title)) {
            if (title.startsWith(getString(R.string.domain))
                    || title.equals("about:blank")) {
                title = "";
            }
            tvTitle.setText(title);
        }
    }


    /**
     * Opens the top screen and closes this one, so it is not left on the back stack.
     */
    public void homeClickHandler(View view) {
        startActivity(new Intent(getApplication(), TopActivity.class));
        finish();
    }


    /**
     * Same pattern as homeClickHandler, but opens WebActivity.
     */
    public void settingClickHandler(View view) {
        startActivity(new Intent(getApplication(), WebActivity.class));
        finish();
    }


    /**
     * Builds a screen string (title, url with query, hashed UUID, sex, age, shop number, "a") and
     * an item string (content type, age group, sex group, shop group). It picks the title and
     * query from _title, or else from the page name in _param.
     */
    public void trackScreen(String _url, String _title, String _param, AppBean _appBean) {

        UserInfoBean memberInfo = _appBean.getMainInfo();
        PushFunctionBean pushFunctionBean = _appBean.getAppSettings();
        PushMessageBean pushMessageBean = _appBean.getUserSettings();

        String uuid_hash, sex_org, age_range, shop_no,
                age_group, sex_name, shop_name;
        // Defaults used when there is no member info: the four member fields stay empty and the
        // groups become age0, sexN and shop000.
        uuid_hash = sex_org = age_range = shop_no
                = age_group = sex_name = shop_name = "";
        age_group = "age0";
        sex_name = "sexN";
        shop_name = "shop000";
        if (memberInfo != null) {
            age_range = "0";
            if (memberInfo.getUuid() != null) {
                // UUIDのMD5ハッシュ（16進数文字列）
                String tmpUUID = "as" + memberInfo.getUuid();
                byte[] encTmpUuid = null;
                try {
                    MessageDigest md = MessageDigest.getInstance("MD5");
                    md.update(tmpUUID.getBytes());
                    encTmpUuid = md.digest();
                } catch (NoSuchAlgorithmException e) {
                    e.printStackTrace();
                }
                StringBuilder sb = new StringBuilder();
                // Masking with 0xff turns each signed byte into 0..255, and values below 16 get a
                // leading zero, so 16 digest bytes always give 32 hex characters; e.g. 0x0a gives
                // "0a" and -1 gives "ff".
                for (int i = 0; i < encTmpUuid.length; i++) {
                    if ((encTmpUuid[i] & 0xff) < 16) {
                        sb.append("0");
                    }
                    sb.append(Integer.toHexString(encTmpUuid[i] & 0xff));
                }
                uuid_hash = sb.toString();
            }

            // "1" maps to sexM and "2" to sexF; any other value keeps sexN. The raw value is still
            // recorded as "s_" plus the code, e.g. "s_2".
            if (memberInfo.getSex() != null) {
                sex_org = memberInfo.getSex();
                if (sex_org.equals("1")) {
                    sex_name = "sexM";
                } else if (sex_org.equals("2")) {
                    sex_name = "sexF";
                }

                sex_org = "s_" + sex_org;
            }
            if (memberInfo.getBirth() != null) {
                try {
                    String _birth = memberInfo.getBirth();
                    String format = "yyyy-MM-dd";
                    int age = 0;
                    if(_birth != null) {
                        SimpleDateFormat sdf = new SimpleDateFormat(format);
                        Calendar birth = Calendar.getInstance();
                        birth.setTime(sdf.parse(_birth));
                        Calendar today = Calendar.getInstance();
                        // Age is the difference of calendar years only, ignoring month and day.
                        // For a difference of 38, age_range becomes "38" and decade 3 gives
                        // "age30". A result of 0 or less keeps "0" and "age0", and a parse failure
                        // is logged with the same defaults.
                        age = today.get(Calendar.YEAR) - birth.get(Calendar.YEAR);
                        if (age > 0) {
                            int decade = age / 10;
                            age_range = String.valueOf(age);
                            age_group = "age" + String.valueOf(decade * 10);
                        }
                    }


                } catch (Exception e) {
                    FileLogger.logError(null, e);
                }
            } else {
                // A missing birth date gives an empty age_range, unlike the "0" set for a member
                // with a date that yields no age.
                age_range = "";
            }

            if (memberInfo.getShop() != null) {
                try {
                    shop_no = memberInfo.getShop();
                    // Pads to at least three characters and keeps the last three: "7" becomes
                    // "0007" then "007", giving shop007, while "1234" keeps only "234".
                    String tmp = "000" + shop_no;
                    int c = tmp.length();
                    tmp = tmp.substring(c - 3, c);
                    shop_name = "shop" + tmp;
                } catch (Exception e) {
                    FileLogger.logError(null, e);
                }
            }

        }

        final StringBuffer screen = new StringBuffer();
        final StringBuffer item = new StringBuffer();

        String itemid = "";
        String url = "tsubame_top";
        String param = "";
        String content_type = "";

        String title = "";


        // Fixed screen names are matched first. Push notifications take their page from _param,
        // and any other title falls through to the page-name lookup.
        if (_title.equals("トップ")) {
            url = "tsubame_top";
            title = "トップ";

        } else if (_title.equals("友達に紹介")) {
            title = "友達に紹介";
            url = "\u2015";

        } else if (_title.equals("スプラッシュ")) {
            title = "splash";
            url = "";

        } else if (_title.equals("プッシュ通知")) {
            title = "プッシュ通知";
            // A push opened on the top screen keeps url "tsubame_top" and records only the push
            // period.
            if (_url.equals("TOP")) {
                if (pushMessageBean != null) {
                    param = "period=" + pushMessageBean.getStart();
                }
            } else {
                Uri uri = Uri.parse(_param);
                String last_path_segment = uri.getLastPathSegment();
                url = last_path_segment;
                if (last_path_segment != null && last_path_segment.equals("info_list.php")) {
                    String classId = uri.getQueryParameter("classId");
                    // For a pushed info list, shop_no is replaced by the link's shopSid, and
                    // itemid carries the push id.
                    shop_no = uri.getQueryParameter("shopSid");
                    param = "classId=" + classId;
                    if (pushFunctionBean != null) {
                        String id = pushFunctionBean.getId();
                        if (id != null) {
                            itemid = "id=" + id;
                        }
                    }
                } else {
                    if (pushMessageBean != null) {
                        param = "period=" + pushMessageBean.getStart();
                    }
                }
            }

        } else {
            // The last path segment is the url field, e.g. "chirashi_list.php", or "" when there is none.
            Uri uri = Uri.parse(_param);
            url = Objects.toString(uri.getLastPathSegment(), "");
            if (url.equals("policy_firsttime.php")) {
                title = "初回情報登録_利用規約";
            } else if (url.equals("entry.php")) {
                title = "初回情報登録_情報登録";
            } else if (url.equals("entry_myshop.php")) {
                title = "初回情報登録_店舗選択";
            } else if (url.equals("chirashi_list.php")) {
                title = "チラシ";
            } else if (url.equals("chirashi_detail.php")) {
                String chirashiType = uri.getQueryParameter("type");
                String chirashiSid = uri.getQueryParameter("chirashiSid");

                if (chirashiType != null) {
                    if (chirashiType.equals("back")) {
                        title = "チラシ詳細_裏";
                    } else {
                        title = "チラシ詳細_表";
                    }
                } else {
                    title = "チラシ詳細";
                }
                // content_type is taken before the id is appended, so the Firebase event groups
                // all pages of this kind while the screen title keeps the specific id.
                content_type = title;

                if (chirashiSid != null) {
                    title = title + "_" + chirashiSid;
                }

                param = "type=" + chirashiType;
            } else if (url.equals("simple_chirashi_header.php")) {
                title = "掲載商品一覧";
                content_type = title;
                String simpleChirashiHeaderSid = uri.getQueryParameter("simpleChirashiHeaderSid");
                if (simpleChirashiHeaderSid != null) {
                    title = title + "_" + simpleChirashiHeaderSid;
                }
            } else if (url.equals("simple_chirashi_list.php")) {
                title = "掲載商品一覧詳細";
                content_type = title;
                String simpleChirashiHeaderSid = uri.getQueryParameter("simpleChirashiHeaderSid");
                if (simpleChirashiHeaderSid != null) {
                    title = title + "_" + simpleChirashiHeaderSid;
                }
            } else if (url.equals("info_list.php")) {

                String newclassId = uri.getQueryParameter("classId");
                if (newclassId != null) {
                    if (newclassId.equals("1")) {
                        title = "お知らせ";
                    } else if (newclassId.equals("2")) {
                        title = "みどりクーポン";
                    } else {
                        title = "お買得情報";
                    }
                } else {
                    title = "お買得情報";
                }

                param = "classId=" + newclassId;
                String newshopSid = uri.getQueryParameter("shopSid");
                String trig = uri.getQueryParameter("trig");
                // Only a link with both shopSid and trig=beacon gets the beacon suffix with the
                // shop id.
                if (newshopSid != null && trig != null) {
                    if (trig.equals("beacon")) {
                        title = title + "_ビーコン_" + newshopSid;
                    }
                }
            } else if (url.equals("info_detail.php")) {

                String classId = uri.getQueryParameter("classId");
                String messSid = uri.getQueryParameter("messSid");

                if (classId != null) {
                    if (classId.equals("1")) {
                        title = "お知らせ詳細";
                    } else if (classId.equals("2")) {
                        title = "みどりクーポン詳細";
                    } else {
                        title = "お買得情報詳細";
                    }
                } else {
                    title = "お買得情報詳細";
                }
                content_type = title;

                if (messSid != null) {
                    title = title + "_" + messSid;
                }

                param = "classId=" + classId;

            } else if (url.equals("recipe_list.php")) {
                title = "オススメレシピ";
            } else if (url.equals("recipe_detail.php")) {
                title = "オススメレシピ詳細";
                content_type = title;
                String recipeSid = uri.getQueryParameter("recipeSid");
                if (recipeSid != null) {
                    title = title + "_" + recipeSid;
                }
            } else if (url.equals("search_shop_top.php")) {
                title = "お店を探す";
            } else if (url.equals("shop_detail.php")) {
                title = "お店を探す_店舗詳細";
                content_type = title;
                String shopSid = uri.getQueryParameter("shopSid");
                if (shopSid != null) {
                    title = title + "_" + shopSid;
                }
            } else if (url.equals("shop_map.php")) {

                String type = uri.getQueryParameter("type");
                if (type != null && type.equals("search_pos")) {
                    title = "お店を探す_現在地から探す";
                } else {
                    title = "お店を探す_MAP";
                }
            } else if (url.equals("search_shop_keyword.php")) {
                title = "お店を探す_キーワードで探す";
            } else if (url.equals("search_shop_pref.php")) {

                String prefSid = uri.getQueryParameter("prefSid");
                if (prefSid != null) {
                    param = "prefSid=" + prefSid;
                    title = "お店を探す_都道府県から探す詳細";
                } else {
                    title = "お店を探す_都道府県から探す";
                }
            } else if (url.equals("setting.php")) {
                title = "設定";
            } else if (url.equals("setting_myshop.php")) {
                title = "設定_店舗選択";
            } else if (url.equals("policy.php")) {
                title = "設定_利用規約";
            } else if (url.equals("link.php")) {
                title = "オススメページ";
            } else if (url.equals("admin_login.php")) {
                title = "ログイン";
            } else if (url.equals("admin_movie_top.php")) {
                title = "動画一覧";
            } else if (url.equals("admin_movie_edit_simple.php")) {
                title = "動画登録";
                content_type = title;

                String movieSid = uri.getQueryParameter("movieSid");

                param = "movieSid=" + movieSid;
            } else {
                // Unlisted pages use their file name as the title, and "" when the URL has no
                // path.
                title = url;
            }
        }

        // Firebaseのitem_id用パラメータ
        String query;
        // Worked example: chirashi_detail.php?type=front&chirashiSid=12 gives
        // "チラシ詳細_表_12,chirashi_detail.php?type=front,<hash>,s_2,38,5,a".
        screen.append(title).append(",").append(url);
        if (!param.equals("")) {
            screen.append("?");
            query = param;
        } else {
            query = "";
        }
        screen.append(param);

        // itemid is only set for pushed info lists; it is joined with "&", e.g. "classId=3&id=9".
        if (!itemid.equals("")) {
            screen.append("&");
            query = query + "&" + itemid;
        }
        screen.append(itemid);
        screen.append(",").append(uuid_hash).append(",").append(sex_org).append(",").append(age_range).append(",")
                .append(shop_no).append(",").append("a");

        // Pages without a specific content type report their title as the content type.
        if (content_type.equals("")) {
            content_type = title;
        }

        // E.g. "チラシ詳細_表,age30,sexF,shop005": grouped values only, while the screen string carries
        // the raw ones.
        item.append(content_type).append(",").append(age_group).append(",").append(sex_name)
                .append(",").append(shop_name);

        String screenName = screen.toString();
        String itemName = (item.toString());

        FileLogger.debug(screenName, null);
        FileLogger.debug(itemName, null);

        // The full screen string goes to the analytics tracker and the grouped item string to the
        // summary tracker, each as its own screen-view hit.
        Tracker appTracker = _appBean.getAnalyticsTracker();
        appTracker.setScreenName(screenName);
        appTracker.send(new HitBuilders.ScreenViewBuilder().build());

        Tracker tracker = _appBean.getSummaryTracker();
        tracker.setScreenName(itemName);
        tracker.send(new HitBuilders.ScreenViewBuilder().build());

        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, content_type);
        // ITEM_ID is added only when there is a query, so pages without parameters send
        // content_type alone.
        if (query != null && !query.equals("")) {
            bundle.putString(FirebaseAnalytics.Param.ITEM_ID, query);
        }
        _appBean.getFirebaseAnalytics().logEvent
                (FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
    }


    @Override
    protected void onStop() {
        super.onStop();
    }


    @Override
    protected void onPause() {
        super.onPause();
    }


    @Override
    protected void onStart() {
        super.onStart();
    }


}
