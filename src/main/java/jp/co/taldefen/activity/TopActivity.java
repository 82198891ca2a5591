/*
 * Runs the top screen. Each onResume shows the progress view, which blocks most taps, then loads
 * the user info from appBean or UserDatabase and sends a UserTopInfoRequest. topInfoCallback
 * stores the shop, chirashi and movie data in appBean and calls startDownloads. startDownloads
 * marks up to three downloads as pending in the shared pendingChirashi, pendingMovie and
 * pendingThum flags and resets cachedFiles. updateTopViews does its work only once all three flags
 * are false: it picks an error layout, a chirashi-only layout or the view pager, and hides the
 * progress. Menu taps open WebActivity with a built URL and finish this screen; a double back
 * press exits.
 */
package jp.co.taldefen.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.ViewPager;

import java.io.File;

import app.beacon2.BeaconState;
import app.http.ApiRequest;
import app.callback.ItemCallback;
import app.beacon4.BeaconDatabase;
import app.util2.FileLogger;
import jp.co.taldefen.R;
import jp.co.taldefen.bean.ChirashiBean;
import jp.co.taldefen.bean.MailBean;
import jp.co.taldefen.bean.MovieBean;
import jp.co.taldefen.bean.ShopBean;
import jp.co.taldefen.bean.UserInfoBean;
import jp.co.taldefen.bean.UserTopInfoBean;
import jp.co.taldefen.callback.ErrorDialogListener;
import jp.co.taldefen.dialog.ErrorType;
import jp.co.taldefen.base.BaseScreenActivity;
import jp.co.taldefen.db.UserDatabase;
import jp.co.taldefen.net.CacheDownloadTask;
import jp.co.taldefen.net.SaveResultTask;
import jp.co.taldefen.api.request.MailContentsRequest;
import jp.co.taldefen.api.request.UserTopInfoRequest;
import jp.co.taldefen.viewer.VideoFragment;
import jp.co.taldefen.viewer.pager.ViewerPagerAdapter;

/**
 * TOP画面
 */
public class TopActivity extends BaseScreenActivity implements ErrorDialogListener{
    /**
     * Handles the top-info reply. On success it fills appBean and starts the downloads, leaving
     * the progress visible for updateTopViews to hide. A null item, an unsuccessful reply or a
     * NumberFormatException each show an error dialog and switch to the no-chirashi layout.
     */
    private ItemCallback<UserTopInfoBean> topInfoCallback = new ItemCallback<UserTopInfoBean>() {

        @Override
        public void onItem(final int type, final int statusCode, final UserTopInfoBean item) {
            // Set by all three failure paths so the no-chirashi layout below is applied in one
            // place.
            boolean dispError = false;
            final View progress = findViewById(R.id.custom_progress);
            if (item != null) {
                if (item.isSuccess()) {
                    try {
                        final ShopBean myShop = item.getMyShop();
                        // The shop name is copied into the user info held in appBean, which other
                        // screens read through getMainInfo.
                        UserInfoBean userInfo = appBean.getMainInfo();
                        if (userInfo != null) {
                            userInfo.setShopName(myShop.getShopName());
                        }
                        appBean.setMainInfo(userInfo);
                        // 店舗名
                        final TextView shopName = (TextView) findViewById(R.id.myShopNm);
                        shopName.setText(myShop.getShopName());
                        // チラシ最新情報取得
                        ChirashiBean chirashi = item.getNewChirashi();
                        appBean.setNewChirashi(chirashi);
                        MovieBean movieInfo = item.getMovieInfo();
                        appBean.setMovieInfo(movieInfo);
                        String chirashiFileUrl = null;
                        String movieFileUrl = null;
                        String thumFileUrl = null;
                        boolean newChirashFlag = false;
                        if (chirashi != null) {
                            // Builds the thumbnail URL by appending "_thum" before the extension.
                            // For example, dir "a/", name "b" and extension ".jpg" give
                            // file_url_base + "a/b_thum.jpg".
                            chirashiFileUrl = getString(R.string.file_url_base) +
                                chirashi.getChirashiFileDir() +
                                chirashi.getChirashiFileName() +
                                "_thum"+
                                chirashi.getChirashiFileExte();
                            // isNew is numeric: any value above zero means new, while zero or a
                            // negative value means not new.
                            newChirashFlag = (chirashi.getIsNew() > 0);
                        }
                        if (movieInfo != null) {
                            movieFileUrl = movieInfo.getMovieFileUrl();
                            thumFileUrl = movieInfo.getThumFileUrl();
                        }
                        // 動画をチラシと一緒に読み込む
                        startDownloads(TopActivity.this, chirashiFileUrl, newChirashFlag, movieFileUrl, thumFileUrl);

                        // 各メニューアイコンの「未読」「最新」マーク表示 0より大きい場合にアイコン表示
                        if (item.getNewDealsCnt() > 0) {
                            ((ImageView)findViewById(R.id.info_bt_new)).setVisibility(View.VISIBLE);
                        }
                        if (item.getNewCpnCnt() > 0) {
                            ((ImageView)findViewById(R.id.simple_chirashi_bt_new)).setVisibility(View.VISIBLE);
                        }
                        if (item.getNewMessCnt() > 0) {
                            ((ImageView)findViewById(R.id.info_bt_new)).setVisibility(View.VISIBLE);
                        }
                        if (item.getNewChirashiCnt() > 0) {
                            ((ImageView)findViewById(R.id.chirashi_bt_new)).setVisibility(View.VISIBLE);
                        }

                        if (item.getNewRecipeCnt() > 0) {
                            ((ImageView)findViewById(R.id.recipe_bt_new)).setVisibility(View.VISIBLE);
                        }

                    } catch (final NumberFormatException e) {
                        FileLogger.logError(null, e);
                        dispError = true;
                        errorHandler.showError(ErrorType.INTERNAL, getSupportFragmentManager());
                    }
                } else {
                    // A reply that arrived but is not a success maps to IF_CONNECT, while a
                    // missing reply maps to NW_CONNECT below.
                    dispError = true;
                    FileLogger.logError("responce error:" + item.getError(), null);
                    errorHandler.showError(ErrorType.IF_CONNECT, getSupportFragmentManager());
                }
            } else {
                dispError = true;
                errorHandler.showError(ErrorType.NW_CONNECT, getSupportFragmentManager());
            }

            // Hides the progress directly and shows the no-chirashi images, the same view states
            // as the missing-file branch of updateTopViews.
            if (dispError) {
                if (progress != null) {
                    progress.setVisibility(View.GONE);
                }
                final ImageView newChiImage = (ImageView) findViewById(R.id.newChi_0);
                final ImageView noChiImage = (ImageView) findViewById(R.id.noChi_0);
                final ImageView newChiviewImage = (ImageView) findViewById(R.id.chiview_new_0);
                final View noChiavailImage = findViewById(R.id.topViewChirashiOnly);
                final View itemsButtomBar = findViewById(R.id.top_pager_carousel);
                final ViewPager pager = (ViewPager)TopActivity.this.findViewById(R.id.topViewPager);
                newChiImage.setVisibility(View.GONE);
                noChiImage.setVisibility(View.VISIBLE);
                newChiviewImage.setVisibility(View.GONE);
                noChiavailImage.setVisibility(View.VISIBLE);
                pager.setVisibility(View.GONE);
                itemsButtomBar.setVisibility(View.GONE);

            }
        }
    };

    /**
     * Handles the reply to friendClickHandler's mail request. On success it starts an ACTION_SEND
     * intent with the title as subject and the contents as plain text; failures are only logged
     * and show no dialog.
     */
    private ItemCallback<MailBean> mailCallback = new ItemCallback<MailBean>() {
        @Override
        public void onItem(final int type, final int statusCode, final MailBean item) {
            if (item != null) {
                if (item.isSuccess()) {
                    try{
                        String title;
                        String contents;
                        title = item.getTitle();
                        // The regex "\\\\n" matches a literal backslash followed by n. Text
                        // holding the four characters a, \, n, b therefore becomes "a", a real
                        // line break, then "b".
                        contents = item.getContents().replaceAll("\\\\n", "\n");
                        final Intent intent = new Intent(Intent.ACTION_SEND);
                        intent.putExtra(Intent.EXTRA_SUBJECT, title);
                        intent.putExtra(Intent.EXTRA_TEXT, contents);
                        intent.setType("text/plain");
                        startActivity(intent);
                    } catch (final NumberFormatException e) {
                        FileLogger.logError(null, e);
                    }
                } else {
                    FileLogger.logError("responce error:" + item.getError(), null);
                }
            }
        }
    };

    /** 戻るボタンが直前に押されたか */
    public static boolean exitPending = false;

    /** 
    * スライドダウンメニューがアニメーション中かどうか
    */
    private boolean menuAnimating = false;
    
    /**
     * Styles the bottom bar with home as the selected tab and shop, recommend and friend as
     * unselected, then attaches a NoTouchListener to the dr_overlay view.
     */
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With this activity as listener, an error dialog result arrives in onErrorDismissed, which
        // hides the progress.
        errorHandler.setListener(this);
        // The layout must be set before any findViewById call below, or those calls return null.
        setContentView(R.layout.activity_top);

        final Button chirashiButton = (Button) findViewById(R.id.bt_chirashi);
        final int selectedTextColor = ContextCompat.getColor(this, R.color.top_button_txt_enabled);
        final int normalTextColor = ContextCompat.getColor(this, R.color.top_button_txt_disabled);
        final Drawable selectedBackground = ContextCompat.getDrawable(this, R.drawable.common_bottom_enabled);
        final Drawable normalBackground = ContextCompat.getDrawable(this, R.drawable.common_bottom_disabled);
        final LinearLayout homePane = (LinearLayout) findViewById(R.id.home_pane);
        final ImageView homeIcon = (ImageView) findViewById(R.id.home_icon_enabled);
        final ImageView homeDisabledIcon = (ImageView) findViewById(R.id.home_icon_disabled);
        final TextView homeText = (TextView) findViewById(R.id.home_text);
        final LinearLayout shopPane = (LinearLayout) findViewById(R.id.nearshop_pane);
        final ImageView shopIcon = (ImageView) findViewById(R.id.nearshop_icon_enabled);
        final ImageView shopDisabledIcon = (ImageView) findViewById(R.id.nearshop_icon_disabled);
        final TextView shopText = (TextView) findViewById(R.id.nearshop_text);
        final LinearLayout recommendPane = (LinearLayout) findViewById(R.id.osusume_pane);
        final ImageView recommendIcon = (ImageView) findViewById(R.id.osusume_icon_enabled);
        final ImageView recommendDisabledIcon = (ImageView) findViewById(R.id.osusume_icon_disabled);
        final TextView recommendText = (TextView) findViewById(R.id.osusume_text);
        final LinearLayout friendPane = (LinearLayout) findViewById(R.id.friend_pane);
        final ImageView friendIcon = (ImageView) findViewById(R.id.friend_icon_enabled);
        final ImageView friendDisabledIcon = (ImageView) findViewById(R.id.friend_icon_disabled);
        final TextView friendText = (TextView) findViewById(R.id.friend_text);

        // Each tab has two icons; the selected state shows the enabled icon, hides the disabled
        // one and uses the enabled text color.
        homePane.setBackground(selectedBackground);
        homeIcon.setVisibility(View.VISIBLE);
        homeDisabledIcon.setVisibility(View.GONE);
        homeText.setTextColor(selectedTextColor);
        shopPane.setBackground(normalBackground);
        shopIcon.setVisibility(View.GONE);
        shopDisabledIcon.setVisibility(View.VISIBLE);
        shopText.setTextColor(normalTextColor);
        recommendPane.setBackground(normalBackground);
        recommendIcon.setVisibility(View.GONE);
        recommendDisabledIcon.setVisibility(View.VISIBLE);
        recommendText.setTextColor(normalTextColor);
        friendPane.setBackground(normalBackground);
        friendIcon.setVisibility(View.GONE);
        friendDisabledIcon.setVisibility(View.VISIBLE);
        friendText.setTextColor(normalTextColor);

        final View overlay = findViewById(R.id.dr_overlay);
        overlay.setOnTouchListener(new NoTouchListener(this));
    }

    @Override
    protected void onResume() {
        super.onResume();
        ((ImageView) findViewById(R.id.chirashi_bt_new)).setVisibility(View.GONE);
        ((ImageView) findViewById(R.id.info_bt_new)).setVisibility(View.GONE);
        ((ImageView) findViewById(R.id.simple_chirashi_bt_new)).setVisibility(View.GONE);
        ((ImageView) findViewById(R.id.recipe_bt_new)).setVisibility(View.GONE);
        // While the progress is visible every click handler returns at once. It is hidden only by
        // updateTopViews, the failure path of topInfoCallback, or onErrorDismissed.
        findViewById(R.id.custom_progress).setVisibility(View.VISIBLE);
        //スライドダウンメニューを閉じる
        findViewById(R.id.overlay_menu).setVisibility(View.GONE);
        // The menu icons are reset to the closed state so they match the overlay just hidden.
        final View openIcon = findViewById(R.id.menu_icon_open);
        final View closeIcon = findViewById(R.id.menu_icon_close);
        openIcon.setVisibility(View.VISIBLE);
        closeIcon.setVisibility(View.GONE);

        //ShopInfoButton制御
        final Button shopInfoButton = (Button) findViewById(R.id.dr_bt_shopinfo);
        final BeaconDatabase db = new BeaconDatabase(getApplicationContext());
        final BeaconState beaconState = db.findLastShopState();
        // The shop-info button is shown only for a stored beacon state that has a non-zero class
        // id and was registered today. Its label is the shop name followed by the announce string.
        if (beaconState != null && beaconState.getClassId() != 0 && beaconState.isRegisteredToday()) {
            shopInfoButton.setText(beaconState.getShopName() + getString(R.string.top_announce_shop_info));
            shopInfoButton.setVisibility(View.VISIBLE);
        } else {
            shopInfoButton.setVisibility(View.GONE);
        }

        //User情報最新化
        syncUserData();
        UserInfoBean userInfo =  appBean.getMainInfo();
        // Stays empty when no user info is found in appBean or the database, so the request is
        // then sent with an empty shop.
        String shop = "";
        // Becomes false only when the database read throws. A null result from the database still
        // lets the request be sent.
        boolean userInfoLoaded = true;
        if (userInfo != null) {
            shop = userInfo.getShop();
        } else {
            try{
                final UserDatabase userDb = new UserDatabase(getApplicationContext());
                userInfo = userDb.selectUserInfo(appBean.getCustomerNo());
                if (userInfo != null) {
                    appBean.setMainInfo(userInfo);
                    shop = userInfo.getShop();
                }
            } catch(final Exception e) {
                FileLogger.logError(null, e);
                errorHandler.showError(ErrorType.INTERNAL, getSupportFragmentManager());
                userInfoLoaded = false;
            }

        }
        // When no request is sent, the progress is hidden only through onErrorDismissed once the
        // INTERNAL error dialog closes.
        if (userInfoLoaded) {
            //Top画面表示データ取得
            final SaveResultTask task = new SaveResultTask(getApplicationContext());
            final UserTopInfoRequest req = new UserTopInfoRequest(
                    getApplicationContext(), appBean.getCustomerNo(), appBean.getUuid(), shop);
            req.setCallback(topInfoCallback);
            // The reply reaches topInfoCallback through the callback set on the request.
            task.execute(new ApiRequest[]{req});
        }

        //プッシュで起動したかどうかをチェック
        final Intent intent = getIntent();
        // getIntent returns the same Intent on every resume, so resetting the extra to false makes
        // later resumes of this instance track as a normal launch.
        if (intent.hasExtra("jp.co.taldefen.FROM_PUSH") && 
            intent.getBooleanExtra("jp.co.taldefen.FROM_PUSH", false)) {
            //プッシュで起動
            trackScreen("TOP", "プッシュ通知", "tsubame_top", appBean);
            intent.putExtra("jp.co.taldefen.FROM_PUSH", false);
        } else {
            //通常起動
            trackScreen("TOP", "トップ", "tsubame_top", appBean);
        }
    }

    /**
     * Hides the progress for any error type, so taps work again after any dialog closes.
     */
    @Override
    public void onErrorDismissed(final ErrorType errorType) {
        final View progress = findViewById(R.id.custom_progress);
        if (progress != null) {
            progress.setVisibility(View.GONE);
        }
    }

    /**
     * No action is needed when an error is answered.
     */
    @Override
    public void onErrorAnswered(final ErrorType errorType) {
    }


    /**
     * スライドダウンメニュー オープンボタンタップ
     */
    public void slidedownMenuClickHandler(final View v) {
        // Taps are ignored while the top data is still loading.
        final View progress = findViewById(R.id.custom_progress);
        if (progress != null && progress.getVisibility() == View.VISIBLE) {
            // プログレスが見えている場合は何もしないで戻る
            return;
        }
        // Set true when either animation starts and cleared only in onAnimationEnd, so a tap
        // during an animation is dropped.
        if (menuAnimating) return;
        final View overlay = findViewById(R.id.overlay_menu);
        final View openIcon = findViewById(R.id.menu_icon_open);
        final View closeIcon = findViewById(R.id.menu_icon_close);
        // Without the overlay view the tap does nothing.
        if (overlay != null) {
            final View container = findViewById(R.id.dr_list);
            final View drOverlay = findViewById(R.id.dr_overlay);
            // Closing: the overlay is set GONE only when the hide animation ends, so it stays
            // visible while sliding out. setFillAfter keeps the last frame until then.
            if (overlay.getVisibility() == View.VISIBLE) {
                // 現在は開いているので、閉じるアニメーション
                final Animation animationHide = AnimationUtils.loadAnimation(
                    this, R.anim.slidedown_menu_hide);
                final Animation animationUp = AnimationUtils.loadAnimation(
                    this, R.anim.slidedown_menu_up);
                animationHide.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(final Animation animation) {
                    }
                    @Override
                    public void onAnimationRepeat(final Animation animation) {
                    }
                    @Override
                    public void onAnimationEnd(final Animation animation) {
                        overlay.setVisibility(View.GONE);
                        openIcon.setVisibility(View.VISIBLE);
                        closeIcon.setVisibility(View.GONE);
                        menuAnimating = false;
                    }
                });
                animationUp.setFillAfter(true);
                animationHide.setFillAfter(true);
                menuAnimating = true;
                container.startAnimation(animationUp);
                drOverlay.startAnimation(animationHide);
            } else {
                // 動画を停止する
                final ViewPager pager = (ViewPager)findViewById(R.id.topViewPager);
                // Before opening, the fragment at pager position 0 is cast to VideoFragment and
                // paused. Any exception, including a failed cast, is only logged and the menu
                // still opens.
                if (pagerInitialized) {
                    final ViewerPagerAdapter adapter = (ViewerPagerAdapter)pager.getAdapter();
                    try {
                        VideoFragment fragment = (VideoFragment)adapter.instantiateItem(pager, 0);
                        fragment.pausePlayback();
                    } catch (Exception e) {
                        FileLogger.logError(null, e);
                    }
                }
                // 閉じているので、開くアニメーション
                final Animation animationShow = AnimationUtils.loadAnimation(
                    this, R.anim.slidedown_menu_show);
                // Opening: the overlay is made visible at once, so the show animation plays on a
                // visible view.
                final Animation animationDown = AnimationUtils.loadAnimation(
                    this, R.anim.slidedown_menu_down);
                animationShow.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(final Animation animation) {
                    }
                    @Override
                    public void onAnimationRepeat(final Animation animation) {
                    }
                    @Override
                    public void onAnimationEnd(final Animation animation) {
                        menuAnimating = false;
                    }
                });
                animationDown.setFillAfter(true);
                animationShow.setFillAfter(true);
                menuAnimating = true;
                drOverlay.startAnimation(animationShow);
                container.startAnimation(animationDown);
                overlay.setVisibility(View.VISIBLE);
                openIcon.setVisibility(View.GONE);
                closeIcon.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Takes the activity as a parameter because it is static. The pager, the chirashi-only view
     * and the carousel are hidden until updateTopViews decides the layout. Each download callback
     * receives the same four values as this method.
     */
    static void startDownloads(
        final TopActivity activity, final String chirashiUrl, final boolean newChirashFlag, 
        final String movieFileUrl, final String thumFileUrl) {
        // ビューページャーを無効にする
        activity.pendingChirashi = true;
        // All three flags are set true before any task starts. A flag is cleared here only when
        // its URL is null, so updateTopViews does nothing until the flags of the started downloads
        // are cleared too.
        activity.pendingMovie = true;
        activity.pendingThum = true;
        // Slot 0 holds the chirashi file, slot 1 the movie file and slot 2 the thumbnail file, as
        // read by updateTopViews.
        activity.cachedFiles = new File[]{null, null, null};
        final ViewPager pager = (ViewPager)activity.findViewById(R.id.topViewPager);
        final View noChiImage = activity.findViewById(R.id.topViewChirashiOnly);
        final View itemsButtomBar = activity.findViewById(R.id.top_pager_carousel);
        pager.setVisibility(View.GONE);
        noChiImage.setVisibility(View.GONE);
        itemsButtomBar.setVisibility(View.GONE);
        //チラシの処理
        if (chirashiUrl != null) {
            CacheDownloadTask task = new CacheDownloadTask(activity,
                2, new ChirashiDownloadCallback(
                    activity, chirashiUrl, newChirashFlag, 
                    movieFileUrl, thumFileUrl));
            task.execute("web", chirashiUrl);
        } else {
            activity.pendingChirashi = false;
        }
        //動画サムネイルの処理
        if (thumFileUrl != null) {
            CacheDownloadTask task = new CacheDownloadTask(activity,
                4, new ThumbnailDownloadCallback(
                    activity, chirashiUrl, newChirashFlag, 
                    movieFileUrl, thumFileUrl));
            task.execute("web", thumFileUrl);
        } else {
            activity.pendingThum = false;
        }
        // 時間がかかる動画の処理
        if (movieFileUrl != null) {
            CacheDownloadTask task = new CacheDownloadTask(activity,
                4, new MovieDownloadCallback(
                    activity, chirashiUrl, newChirashFlag, 
                    movieFileUrl, thumFileUrl));
            task.execute("web", movieFileUrl);
        } else {
            activity.pendingMovie = false;
        }
        // Reached when all three URLs are null. updateTopViews then takes the movie-less branch:
        // it shows noChi_0, hides the new mark and shows the chirashi-only view.
        if (!activity.pendingChirashi && !activity.pendingMovie && !activity.pendingThum) {
            activity.updateTopViews(chirashiUrl, newChirashFlag, movieFileUrl, thumFileUrl);
        }
    }

    /**
     * Downloaded files shared between the download callbacks and updateTopViews. A null slot means
     * either no download or a failed download.
     */
    File[] cachedFiles = new File[]{null, null, null};
    /**
     * Pending flags; updateTopViews acts only when all three are false.
     */
    boolean pendingChirashi = false;
    boolean pendingMovie = false;
    boolean pendingThum = false;
    /**
     * Chooses one of three layouts from the URLs and cachedFiles. In each of them the progress is
     * hidden at the end.
     */
    public void updateTopViews(
        final String chirashiUrl, final boolean newChirashFlag, 
        final String movieFileUrl, final String thumFileUrl)
    {
        // Any call while a flag is still true does nothing, including the progress, which stays
        // visible.
        if (!pendingChirashi && !pendingMovie && !pendingThum) {
            final ViewPager pager = (ViewPager)this.findViewById(R.id.topViewPager);
            final View noChiImage = this.findViewById(R.id.topViewChirashiOnly);
            final View itemsButtomBar = this.findViewById(R.id.top_pager_carousel);
            // A URL was given but its file is missing. For example, a chirashi URL with a null
            // slot 0 fails here even when the movie loaded, and a thumbnail URL with a null slot 2
            // fails even when slots 0 and 1 are set.
            if ((chirashiUrl != null && cachedFiles[0] == null) ||
                (movieFileUrl != null && cachedFiles[1] == null) ||
                (thumFileUrl != null && cachedFiles[2] == null)) 
            {
                errorHandler.showError(ErrorType.NW_CONNECT, getSupportFragmentManager());
                // チラシなし
                final ImageView newChiImage = (ImageView) findViewById(R.id.newChi_0);
                final ImageView noChiImage1 = (ImageView) findViewById(R.id.noChi_0);
                final ImageView newChiviewImage = (ImageView) findViewById(R.id.chiview_new_0);
                newChiImage.setVisibility(View.GONE);
                noChiImage1.setVisibility(View.VISIBLE);
                newChiviewImage.setVisibility(View.GONE);
                noChiImage.setVisibility(View.VISIBLE);
                pager.setVisibility(View.GONE);
                itemsButtomBar.setVisibility(View.GONE);
            } else if (movieFileUrl == null) {
                final ImageView newChiImage = (ImageView) findViewById(R.id.newChi_0);
                final ImageView noChiImage1 = (ImageView) findViewById(R.id.noChi_0);
                final ImageView newChiviewImage = (ImageView) findViewById(R.id.chiview_new_0);
                if (cachedFiles[0] != null) {
                    final Bitmap bmp = BitmapFactory.decodeFile(cachedFiles[0].getPath());
                    newChiImage.setImageBitmap(bmp);
                    newChiImage.setVisibility(View.VISIBLE);
                    noChiImage1.setVisibility(View.GONE);
                } else {
                    newChiImage.setVisibility(View.GONE);
                    noChiImage1.setVisibility(View.VISIBLE);
                }
                if (newChirashFlag) {
                    newChiviewImage.setVisibility(View.VISIBLE);
                } else {
                    newChiviewImage.setVisibility(View.GONE);
                }
                noChiImage.setVisibility(View.VISIBLE);
            } else {
                // 両方Okなので、ビューページャーを動く様にする
                final String chirashiFilePath = this.cachedFiles[0] != null ? 
                    this.cachedFiles[0].getPath() : null;
                final String movieFilePath = this.cachedFiles[1] != null ? 
                    this.cachedFiles[1].getPath() : null;
                final String thumFilePath = this.cachedFiles[2] != null ? 
                    this.cachedFiles[2].getPath() : null;
                // The adapter and page listener are created once per activity instance. Later
                // resumes reuse the adapter and only pass it the new paths, so no duplicate
                // listeners pile up.
                if (!pagerInitialized) {
                    pagerInitialized = true;
                    final ViewerPagerAdapter adapter = new ViewerPagerAdapter(
                        this.getSupportFragmentManager(), 
                        chirashiFilePath, newChirashFlag, 
                        movieFilePath, thumFilePath);
                    // The paths are handed to the adapter before setAdapter on the first pass.
                    adapter.showChirashi(pager, chirashiFilePath, newChirashFlag);
                    adapter.showVideo(pager, movieFilePath, thumFilePath);
                    pager.setAdapter(adapter);
                    // The stored page is shown and its carousel dot picked; both must stay in step.
                    pager.setCurrentItem(appBean.getTopPage());
                    highlightCarousel(appBean.getTopPage());
                    pager.addOnPageChangeListener(new TopPageChangeListener(this, adapter, pager));
                } else {
                    final ViewerPagerAdapter adapter = (ViewerPagerAdapter)pager.getAdapter(); 
                    adapter.showChirashi(pager, chirashiFilePath, newChirashFlag);
                    adapter.showVideo(pager, movieFilePath, thumFilePath);
                    pager.setCurrentItem(appBean.getTopPage());
                    highlightCarousel(appBean.getTopPage());
                }
                itemsButtomBar.setVisibility(View.VISIBLE);
                pager.setVisibility(View.VISIBLE);
            }
            // Hidden in all three branches, which unblocks the click handlers.
            final View progress = findViewById(R.id.custom_progress);
            if (progress != null) {
                progress.setVisibility(View.GONE);
            }
        }
    }
    
    /**
     * Set on the first pager setup and read by slidedownMenuClickHandler before it touches the
     * adapter.
     */
    private boolean pagerInitialized = false;
    /**
     * Marks the child at index value as carousel_on and all others as carousel_off. Each child
     * must be an ImageView. With two dots, value 1 gives off then on, and an out-of-range value
     * turns all dots off.
     */
    final void highlightCarousel(final int value) {
        final LinearLayout buttonBar = (LinearLayout)findViewById(R.id.top_pager_carousel);
        for (int i = 0; i < buttonBar.getChildCount(); i++) {
            final ImageView dot = (ImageView)buttonBar.getChildAt(i);
            dot.setImageResource(i == value ? R.drawable.carousel_on : R.drawable.carousel_off);
        }
    }

    //チラシショートカットAボタンクリック
    public void topChirashiClickHandler(final View v) {
        final View progress = findViewById(R.id.custom_progress);
        if (progress != null && progress.getVisibility() == View.VISIBLE) {
            // プログレスが見えている場合は何もしないで戻る
            return;
        }
        // If appBean holds no chirashi, for example after a failed top-info request, the tap does
        // nothing.
        ChirashiBean chirashi = appBean.getNewChirashi();
        if(chirashi !=null){
            final Intent intent = new Intent(getApplication(), WebActivity.class);
            // For sid 12 and title "X" the query becomes "?chirashiSid=12&type=front&title=X",
            // appended to web_url_base + "chirashi_detail.php".
            String url = "?chirashiSid="+ Integer.toString(chirashi.getChirashiSid());
            url += "&type=front";
            url += "&title="+chirashi.getTitle();
            intent.putExtra("jp.co.taldefen.WEB_ACCESS_URL" , getString(R.string.web_url_base) + "chirashi_detail.php"+url);
            intent.putExtra("PAGE_TYPE",2);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // finish() closes the top screen once WebActivity has been started.
            startActivity(intent);
            finish();
        }
    }


    /**
     * シンプルチラシボタンクリック
     */
    public void simpleChirashiClickHandler(final View v) {
        final View progress = findViewById(R.id.custom_progress);
        if (progress != null && progress.getVisibility() == View.VISIBLE) {
            // プログレスが見えている場合は何もしないで戻る
            return;
        }
        // The query is built by plain string concatenation; classId 2 selects this list, while
        // infoClickHandler uses 3.
        final Intent intent = new Intent(getApplication(), WebActivity.class);
        // Without a stored profile the page opens with an empty shopSid.
        String url = "?shopSid="+(appBean.getMainInfo() != null ? appBean.getMainInfo().getShop() : "");
        url += "&type=mypage";
        url += "&classId=2";// classIdを渡すことで類別が決まる
        intent.putExtra("jp.co.taldefen.WEB_ACCESS_URL", getString(R.string.web_url_base) + "info_list.php"+url);
        intent.putExtra("PAGE_TYPE",0);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }


    /**
     * ショップボタンクリック
     */
    public void shopinfoClickHandler(final View v) {
    	final View progress = findViewById(R.id.custom_progress);
        if (progress != null && progress.getVisibility() == View.VISIBLE) {
            // プログレスが見えている場合は何もしないで戻る
            return;
        }
        final Intent intent = new Intent(getApplication(), WebActivity.class);

        // The beacon state is read again at tap time. A null state or class id 0 makes the tap do
        // nothing, and unlike onResume this check does not test isRegisteredToday.
        final BeaconDatabase db = new BeaconDatabase(getApplicationContext());
        final BeaconState beaconState = db.findLastShopState();
        if (beaconState != null) {
            int shopSid = beaconState.getShopSid();
            String shopName = beaconState.getShopName();
            int classId = beaconState.getClassId();
            if (classId == 0) {
            	return;
            }
            // For shopSid 5, name "A" and classId 3 this gives
            // "?shopSid=5&shopName=A&type=shop&trig=beacon&classId=3".
            String url = "?shopSid="+ shopSid;
            url += "&shopName="+shopName;
            url += "&type=shop";
            url += "&trig=beacon";
            url += "&classId="+classId;// classIdを渡すことで類別が決まる
            intent.putExtra("jp.co.taldefen.WEB_ACCESS_URL", getString(R.string.web_url_base) + "info_list.php"+url);
            intent.putExtra("PAGE_TYPE",0);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
        } 
    }


    /**
     * インフォメーションボタンクリック
     */
    public void infoClickHandler(final View v) {
        final View progress = findViewById(R.id.custom_progress);
        if (progress != null && progress.getVisibility() == View.VISIBLE) {
            // プログレスが見えている場合は何もしないで戻る
            return;
        }
        final Intent intent = new Intent(getApplication(), WebActivity.class);
        // Same URL as simpleChirashiClickHandler except classId 3.
        String url = "?shopSid="+(appBean.getMainInfo() != null ? appBean.getMainInfo().getShop() : "");
        url += "&type=mypage";
        url += "&classId=3";// classIdを渡すことで類別が決まる
        intent.putExtra("jp.co.taldefen.WEB_ACCESS_URL", getString(R.string.web_url_base) + "info_list.php"+url);
        intent.putExtra("PAGE_TYPE",0);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }


    /**
     * 店舗選択ボタンクリック
     */
    public void shopClickHandler(final View v) {
        final View progress = findViewById(R.id.custom_progress);
        if (progress != null && progress.getVisibility() == View.VISIBLE) {
            // プログレスが見えている場合は何もしないで戻る
            return;
        }
        final Intent intent = new Intent(getApplication(), WebActivity.class);
        // Opens the shop search page with no query and PAGE_TYPE 4.
        intent.putExtra("jp.co.taldefen.WEB_ACCESS_URL", getString(R.string.web_url_base) + "search_shop_top.php");
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("PAGE_TYPE",4);
        startActivity(intent);
        finish();
    }


    /**
     * 便利メニュー
     */
    public void linkClickHandler(final View v) {
        final View progress = findViewById(R.id.custom_progress);
        if (progress != null && progress.getVisibility() == View.VISIBLE) {
            // プログレスが見えている場合は何もしないで戻る
            return;
        }
        final Intent intent = new Intent(getApplication(), WebActivity.class);
        // Opens link.php with PAGE_TYPE 5.
        intent.putExtra("jp.co.taldefen.WEB_ACCESS_URL", getString(R.string.web_url_base) + "link.php");
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("PAGE_TYPE",5);
        startActivity(intent);
        finish();
    }
  
    /**
     * レシピボタンクリック
     */
    public void recipeClickHandler(final View v) {
    	final View progress = findViewById(R.id.custom_progress);
        if (progress != null && progress.getVisibility() == View.VISIBLE) {
            // プログレスが見えている場合は何もしないで戻る
            return;
        }
        final Intent intent = new Intent(getApplication(), WebActivity.class);
        // The recipe list gets only shopSid, with no type or classId.
        String url = "?shopSid="+(appBean.getMainInfo() != null ? appBean.getMainInfo().getShop() : "");
        intent.putExtra("jp.co.taldefen.WEB_ACCESS_URL", getString(R.string.web_url_base) + "recipe_list.php" + url);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("PAGE_TYPE",0);
        startActivity(intent);
        finish();
    }


    
    
    
    /**
     * Adds nothing to the base behaviour.
     */
    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Double press to exit. The first back press shows a toast and sets exitPending for two
     * seconds; a second press within that window finishes the activity. ACTION_DOWN still reaches
     * here because dispatchKeyEvent consumes only ACTION_UP.
     */
    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (TopActivity.exitPending) {
                finish();
            } else {
                //終了トースト表示
                final Toast toast = Toast.makeText(this, R.string.dialog_back_finish_message, Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
                // exitPending is static, so it is shared by every instance of this activity until
                // the delayed reset runs.
                TopActivity.exitPending = true;
                // 2秒後に、ボタンを押せる状態に戻す
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        TopActivity.exitPending = false;
                    }
                }, 2 * 1000);
            }
        } else {
            return super.onKeyDown(keyCode, event);
        }
        return false;
    }
    
    /**
     * Consuming the back key's ACTION_UP keeps it from reaching the framework's default back
     * handling, so the screen closes only through onKeyDown's double press.
     */
    @Override
    public boolean dispatchKeyEvent(final KeyEvent event) {

        //バックキーを離したときの処理
        if (event.getAction() == KeyEvent.ACTION_UP &&
            event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            onBackKeyReleased();
            return true;
        }

        return super.dispatchKeyEvent(event);
    }

    /** The back key's release needs nothing more: the exit is handled in onKeyDown. */
    void onBackKeyReleased() {
    }

    /** Keeps the selected page, which the next resume shows again. */
    void onPageChanged(final int page) {
        // updateTopViews reads this value back through getTopPage for both setCurrentItem and
        // highlightCarousel.
        appBean.setTopPage(page);
    }

    /**
     * Opens setting.php with PAGE_TYPE 0.
     */
    @Override
    public void settingClickHandler(final View v) {
        final View progress = findViewById(R.id.custom_progress);
        if (progress != null && progress.getVisibility() == View.VISIBLE) {
            // プログレスが見えている場合は何もしないで戻る
            return;
        }
        final Intent intent = new Intent(getApplication(), WebActivity.class);
        intent.putExtra("jp.co.taldefen.WEB_ACCESS_URL", getString(R.string.web_url_base) + 
            "setting.php");
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("PAGE_TYPE", 0);
        startActivity(intent);
        finish();
    }

    /**
     * Home is already the selected tab, so the tap needs no progress check and does nothing.
     */
    @Override
    public void homeClickHandler(final View v) {
        //何もしない
    }

    /**
     * Records the share event, then requests the mail contents; mailCallback opens the send
     * intent. No progress view is shown while this request runs.
     */
    public void friendClickHandler(final View v) {
        final View progress = findViewById(R.id.custom_progress);
        if (progress != null && progress.getVisibility() == View.VISIBLE) {
            // プログレスが見えている場合は何もしないで戻る
            return;
        }
        //友達に紹介した

        //共有のためにタグ追加
        trackScreen("TOP", "友達に紹介",null,appBean);

        // The request carries the customer number and uuid only, with no shop.
        final SaveResultTask task = new SaveResultTask(getApplicationContext());
        final MailContentsRequest req = new MailContentsRequest(
                getApplicationContext(),appBean.getCustomerNo(),appBean.getUuid());
        req.setCallback(mailCallback);
        task.execute(new ApiRequest[]{req});
    }

}
