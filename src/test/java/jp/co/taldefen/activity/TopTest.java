/*
 * Robolectric tests that drive the top screen through a shared Host. Each test registers a
 * customer for a shop number and lets the splash hand over to TopActivity. It then waits through
 * awaitStarted and checks views, dialogs, log lines and the intents the screen starts. The shop
 * number picks the scenario the server replies with: "3" gives a movie and a flyer in a swipeable
 * pager, "4" gives a flyer alone and "99" gives an error reply. Some tests reach into the
 * activity's cachedFiles and updateTopViews to force the failed-download path. The last test calls
 * CacheDownloadTask's static cache methods directly, with no activity.
 */
package jp.co.taldefen.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.URI;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import app.beacon4.BeaconDatabase;
import jp.co.taldefen.Host;
import jp.co.taldefen.R;
import jp.co.taldefen.net.CacheDownloadTask;
import jp.co.taldefen.viewer.ChirashiFragment;
import jp.co.taldefen.viewer.VideoFragment;
import jp.co.taldefen.viewer.pager.ViewerPagerAdapter;

/** The top screen, reached from the splash for a registered user, against the server in stubs/. */
@RunWith(RobolectricTestRunner.class)
public class TopTest {

    /**
     * JUnit builds a new TopTest for each test method, so each test gets its own Host, its own
     * controllers and its own list of started intents.
     */
    private final Host host = new Host();

    /** A registered user of the shop opens the app: the splash leads to the top screen. */
    private TopActivity top(String shop) throws Exception {
        // Registration must come before start, because the cast below expects the splash to hand
        // over to TopActivity. A ClassCastException here means start landed on another screen.
        host.register(shop);
        TopActivity top = (TopActivity) host.start();
        // Called only for its wait, so that callers look at the screen after its loading has run.
        // The returned list of started intents is dropped.
        host.awaitStarted();
        return top;
    }

    private static int visibility(TopActivity top, int id) {
        // Throws NullPointerException if the id is not in the current layout, which fails the test
        // rather than reading as GONE.
        return top.findViewById(id).getVisibility();
    }

    private Intent started() {
        List<Intent> started = host.awaitStarted();
        // Yields null when nothing was started, which lets a test assert that a tap started no
        // screen.
        return started.isEmpty() ? null : started.get(0);
    }

    @Test
    public void topInfoShowsTheShopTheNewMarksAndTheMoviePager() throws Exception {
        TopActivity top = top("3");

        assertEquals("タルデフェン中央店", ((TextView) top.findViewById(R.id.myShopNm)).getText().toString());
        // The uuid is read back from the same preference file and key the app wrote, so the
        // expected log line matches this install.
        String uuid = host.app.getSharedPreferences("tsubame_pref", Context.MODE_PRIVATE).getString("uuid", null);
        // The hash is MD5 of "as" followed by the uuid. BigInteger with signum 1 keeps the digest
        // positive, and %032x pads leading zeros, so a digest starting with byte 0x0a still prints
        // as 32 hex digits.
        String hash = String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(("as" + uuid).getBytes())));
        // The screen-view log for the top screen carries the screen label, this hash and "s_1", in
        // that order and comma-separated.
        assertTrue(ShadowLog.getLogsForTag("SampleLog").stream().anyMatch(log -> log.msg.contains("トップ,tsubame_top," + hash + ",s_1,")));
        // Shop 3's reply marks all four menu entries as new.
        for (int mark : new int[]{R.id.chirashi_bt_new, R.id.simple_chirashi_bt_new, R.id.info_bt_new, R.id.recipe_bt_new}) {
            assertEquals(View.VISIBLE, visibility(top, mark));
        }
        // A GONE progress view is the sign that loading has finished. Every later assertion
        // depends on it.
        assertEquals(View.GONE, visibility(top, R.id.custom_progress));
        ViewPager pager = top.findViewById(R.id.topViewPager);
        assertEquals(View.VISIBLE, pager.getVisibility());
        assertEquals(View.VISIBLE, visibility(top, R.id.top_pager_carousel));
        ViewerPagerAdapter adapter = (ViewerPagerAdapter) pager.getAdapter();
        // With a movie, page 0 of the pager is the video and page 1 is the flyer.
        assertTrue(adapter.getFragment(pager, 0) instanceof VideoFragment);
        ChirashiFragment chirashi = (ChirashiFragment) adapter.getFragment(pager, 1);
        // The flyer page shows both of its new badges for shop 3.
        assertEquals(View.VISIBLE, chirashi.getView().findViewById(R.id.newChi).getVisibility());
        assertEquals(View.VISIBLE, chirashi.getView().findViewById(R.id.chiview_new).getVisibility());
    }

    @Test
    public void withoutAMovieTheFlyerStandsAlone() throws Exception {
        TopActivity top = top("4");

        assertEquals("タルデフェン駅前店", ((TextView) top.findViewById(R.id.myShopNm)).getText().toString());
        // Shop 4 has no new flyer or info, so those marks are hidden.
        assertEquals(View.GONE, visibility(top, R.id.chirashi_bt_new));
        assertEquals(View.GONE, visibility(top, R.id.info_bt_new));
        // Without a movie the pager is hidden and the separate flyer-only view, whose ids end in
        // _0, is shown instead.
        assertEquals(View.GONE, visibility(top, R.id.topViewPager));
        assertEquals(View.VISIBLE, visibility(top, R.id.topViewChirashiOnly));
        assertEquals(View.VISIBLE, visibility(top, R.id.newChi_0));
        // In the flyer-only view the flyer is shown, but its new badge stays hidden.
        assertEquals(View.GONE, visibility(top, R.id.chiview_new_0));
    }

    @Test
    public void anErrorReplyShowsTheErrorLayoutAndItsDialog() throws Exception {
        TopActivity top = top("99");

        // Shop 99's error reply swaps in the no-flyer layout and raises E02. The message is the
        // string resource followed by the code in parentheses.
        assertEquals(View.VISIBLE, visibility(top, R.id.noChi_0));
        assertEquals(View.GONE, visibility(top, R.id.topViewPager));
        assertEquals(host.app.getString(R.string.dialog_e02_message) + "(E02)",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        // closed with the back key, the next error shows again
        ShadowAlertDialog.getLatestAlertDialog().cancel();
        // Idling after the cancel lets the dialog's cancel handling run before the second error is
        // raised. The test expects that second error to show its own dialog.
        host.idle();
        // Three null cache slots plus a URL on the loopback host drive updateTopViews into the
        // network-error path, which shows E03.
        top.cachedFiles = new File[]{null, null, null};
        top.updateTopViews("http://127.0.0.1/none.jpg", false, null, null);
        host.idle();
        assertEquals(host.app.getString(R.string.dialog_e03_message) + "(E03)",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void withoutAStoredProfileTheTopScreenStillShowsAndOpensItsPages() throws Exception {
        String cstNo = host.register("3");
        // Deleting the user_info row and clearing the main info leaves the screen with no profile
        // to read, as if the stored one were lost.
        try (SQLiteDatabase userDb = SQLiteDatabase.openDatabase(host.app.getDatabasePath("user.db").getPath(), null, SQLiteDatabase.OPEN_READWRITE)) {
            userDb.delete("user_info", "cst_no = ?", new String[]{cstNo});
        }
        ((jp.co.taldefen.common.AppBean) host.app).setMainInfo(null);
        // TopActivity is launched directly, skipping the splash, which would otherwise rebuild the
        // profile.
        TopActivity top = (TopActivity) host.launch(new Intent(host.app, TopActivity.class));
        host.awaitStarted();
        assertEquals(View.GONE, visibility(top, R.id.custom_progress));

        top.simpleChirashiClickHandler(null);

        // With no profile, shopSid comes out empty instead of failing, and the page still opens.
        assertEquals(host.app.getString(R.string.web_url_base) + "info_list.php?shopSid=&type=mypage&classId=2",
                started().getStringExtra("jp.co.taldefen.WEB_ACCESS_URL"));
    }

    @Test
    public void aRequestedFileThatFailedShowsTheNetworkError() throws Exception {
        TopActivity top = top("4");
        // Same forced failure as in the error test, but on shop 4's flyer-only layout.
        top.cachedFiles = new File[]{null, null, null};

        top.updateTopViews("http://127.0.0.1/none.jpg", false, null, null);
        host.idle();

        // The failed download switches the flyer-only view from its flyer to the no-flyer layout.
        assertEquals(View.VISIBLE, visibility(top, R.id.noChi_0));
        assertEquals(View.GONE, visibility(top, R.id.newChi_0));
        assertEquals(host.app.getString(R.string.dialog_e03_message) + "(E03)",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void swipingSelectsThePageAndItsDotAndTheNextResumeKeepsIt() throws Exception {
        TopActivity top = top("3");
        ViewPager pager = top.findViewById(R.id.topViewPager);

        pager.setCurrentItem(1);
        // Idling lets the pager's page-change callback run, which updates the carousel dots.
        host.idle();

        LinearLayout dots = top.findViewById(R.id.top_pager_carousel);
        // The dots are matched by the drawable resource they were created from: off for page 0 and
        // on for page 1.
        assertEquals(R.drawable.carousel_off, shadowOf(((ImageView) dots.getChildAt(0)).getDrawable()).getCreatedFromResId());
        assertEquals(R.drawable.carousel_on, shadowOf(((ImageView) dots.getChildAt(1)).getDrawable()).getCreatedFromResId());
        // The last controller belongs to the top screen. Pausing and resuming it must keep page 1
        // rather than resetting to page 0.
        host.controllers.get(host.controllers.size() - 1).pause().resume();
        host.awaitStarted();
        assertEquals(1, pager.getCurrentItem());
    }

    @Test
    public void videoPageMutesUnmutesAndRestarts() throws Exception {
        TopActivity top = top("3");
        ViewPager pager = top.findViewById(R.id.topViewPager);
        View page = ((ViewerPagerAdapter) pager.getAdapter()).getFragment(pager, 0).getView();
        ImageView volume = page.findViewById(R.id.btn_video_vol);

        // The volume button's starting state is not fixed by the test, so only the swap between
        // the two drawables is asserted, in either order.
        volume.performClick();
        int first = shadowOf(volume.getDrawable()).getCreatedFromResId();
        volume.performClick();
        int second = shadowOf(volume.getDrawable()).getCreatedFromResId();
        assertTrue(first != second);
        assertTrue((first == R.drawable.btn_vol_on && second == R.drawable.btn_vol_off)
                || (first == R.drawable.btn_vol_off && second == R.drawable.btn_vol_on));

        // Restarting hides the play overlay.
        page.findViewById(R.id.btn_video_restart).performClick();
        assertEquals(View.GONE, page.findViewById(R.id.newVideoPlay).getVisibility());
    }

    @Test
    public void menuButtonsOpenTheirPages() throws Exception {
        TopActivity top = top("3");
        String base = host.app.getString(R.string.web_url_base);

        // Handlers are called with a null View, so they must not depend on their argument.
        top.topChirashiClickHandler(null);
        Intent chirashi = started();
        // For shop 3 the flyer id 12, type=front and the flyer title come from the server's reply.
        // The title is passed unencoded.
        assertEquals(base + "chirashi_detail.php?chirashiSid=12&type=front&title=年末大売り出し",
                chirashi.getStringExtra("jp.co.taldefen.WEB_ACCESS_URL"));
        assertEquals(2, chirashi.getIntExtra("PAGE_TYPE", -1));
        // The flyer screen is opened with CLEAR_TOP and PAGE_TYPE 2. The shop search uses 4 and
        // the link page uses 5.
        assertTrue((chirashi.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        top.simpleChirashiClickHandler(null);
        // The flyer list and the info list differ only in classId, 2 or 3.
        assertEquals(base + "info_list.php?shopSid=3&type=mypage&classId=2", started().getStringExtra("jp.co.taldefen.WEB_ACCESS_URL"));
        top.infoClickHandler(null);
        assertEquals(base + "info_list.php?shopSid=3&type=mypage&classId=3", started().getStringExtra("jp.co.taldefen.WEB_ACCESS_URL"));
        top.recipeClickHandler(null);
        assertEquals(base + "recipe_list.php?shopSid=3", started().getStringExtra("jp.co.taldefen.WEB_ACCESS_URL"));
        top.shopClickHandler(null);
        Intent shop = started();
        assertEquals(base + "search_shop_top.php", shop.getStringExtra("jp.co.taldefen.WEB_ACCESS_URL"));
        assertEquals(4, shop.getIntExtra("PAGE_TYPE", -1));
        top.linkClickHandler(null);
        Intent link = started();
        assertEquals(base + "link.php", link.getStringExtra("jp.co.taldefen.WEB_ACCESS_URL"));
        assertEquals(5, link.getIntExtra("PAGE_TYPE", -1));
        top.settingClickHandler(null);
        assertEquals(base + "setting.php", started().getStringExtra("jp.co.taldefen.WEB_ACCESS_URL"));
        // This check comes after every handler has run, so it shows only that one of them finished
        // the top screen.
        assertTrue(top.isFinishing());
    }

    @Test
    public void whileTheProgressShowsATapDoesNothing() throws Exception {
        TopActivity top = top("3");
        // A visible progress view makes the screen ignore taps. The test forces that state here.
        top.findViewById(R.id.custom_progress).setVisibility(View.VISIBLE);

        top.infoClickHandler(null);
        top.slidedownMenuClickHandler(null);

        // Neither the info tap nor the menu tap may start a screen or open the overlay.
        assertNull(started());
        assertEquals(View.GONE, visibility(top, R.id.overlay_menu));
    }

    @Test
    public void slideDownMenuOpensAndCloses() throws Exception {
        TopActivity top = top("3");

        top.slidedownMenuClickHandler(top.findViewById(R.id.menu_icon_open));
        assertEquals(View.VISIBLE, visibility(top, R.id.overlay_menu));
        assertEquals(View.VISIBLE, visibility(top, R.id.menu_icon_close));
        // One simulated second lets the opening animation end before the close tap.
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);

        top.slidedownMenuClickHandler(top.findViewById(R.id.menu_icon_close));
        // The close animation must also end before the overlay reads GONE and the open icon
        // returns.
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        assertEquals(View.GONE, visibility(top, R.id.overlay_menu));
        assertEquals(View.VISIBLE, visibility(top, R.id.menu_icon_open));
    }

    @Test
    public void shopInfoButtonShowsForTodaysBeaconShopAndOpensItsInfo() throws Exception {
        // The raw open below uses OPEN_READWRITE without CREATE_IF_NECESSARY, which fails when
        // beacon.db is absent. This call must come first, and its result is unused.
        new BeaconDatabase(host.app).findLastShopState();
        // regist and next_scan are both set to the current time in the same pattern, so the row
        // counts as a beacon visit from today.
        String now = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.JAPAN).format(new Date());
        ContentValues state = new ContentValues();
        state.put("shop_sid", 4);
        state.put("shop_name", "駅前店");
        state.put("class_id", 2);
        state.put("interval_day", 0);
        state.put("interval_hour", 0);
        state.put("mess_stat", 0);
        state.put("regist", now);
        state.put("next_scan", now);
        try (SQLiteDatabase beaconDb = SQLiteDatabase.openDatabase(host.app.getDatabasePath("beacon.db").getPath(), null, SQLiteDatabase.OPEN_READWRITE)) {
            // The row names shop 4, while the user's own shop is 3. The button therefore shows the
            // beacon shop's name.
            beaconDb.insert("beacon_state", null, state);
        }
        TopActivity top = top("3");

        TextView button = top.findViewById(R.id.dr_bt_shopinfo);
        assertEquals(View.VISIBLE, button.getVisibility());
        // The button text is the beacon shop's name followed by the announcement string.
        assertEquals("駅前店" + host.app.getString(R.string.top_announce_shop_info), button.getText().toString());
        top.shopinfoClickHandler(button);
        // The info URL carries the beacon shop's id, name and classId, with type=shop and
        // trig=beacon.
        assertEquals(host.app.getString(R.string.web_url_base) + "info_list.php?shopSid=4&shopName=駅前店&type=shop&trig=beacon&classId=2",
                started().getStringExtra("jp.co.taldefen.WEB_ACCESS_URL"));
    }

    @Test
    public void shareWithAFriendSendsTheMailContents() throws Exception {
        TopActivity top = top("3");

        top.friendClickHandler(null);

        // The share sheet is a plain-text ACTION_SEND that carries the app's subject and
        // invitation text.
        Intent share = started();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        assertEquals("タルデフェンのアプリ", share.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("お得なチラシとクーポンが届くアプリです。\nぜひ使ってみてください。", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void backTwiceWithinTwoSecondsFinishes() throws Exception {
        TopActivity top = top("3");

        // The first back press only shows a toast. No time passes before the second press, so that
        // press falls inside the two-second window and finishes the screen.
        top.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(host.app.getString(R.string.dialog_back_finish_message), ShadowToast.getTextOfLatestToast());
        assertFalse(top.isFinishing());
        top.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(top.isFinishing());
    }

    @Test
    public void cacheKeepsAtMostItsLimitAndClearCacheEmptiesIt() throws Exception {
        for (int i = 0; i < 3; i++) {
            // The last argument is the file limit, 2. Each file is one byte, and its path under
            // "web" follows the URI path, for example /c/f0.jpg becomes web/c/f0.jpg.
            File saved = CacheDownloadTask.saveToCache(host.app, "web", new URI("http://127.0.0.1/c/f" + i + ".jpg"),
                    new ByteArrayInputStream(new byte[]{1}), 2);
            // The modification times are set to 1000, 2000 and 3000 ms in save order, so f0 is the
            // oldest file.
            assertTrue(saved.setLastModified(1000L * (i + 1)));
        }
        String[] kept = new File(host.app.getCacheDir(), "web/c").list();
        Arrays.sort(kept);
        // After the third save only two files may remain, and the oldest, f0, is the one removed.
        assertEquals(Arrays.asList("f1.jpg", "f2.jpg"), Arrays.asList(kept));

        // a download that breaks off leaves no file behind
        InputStream broken = new InputStream() {
            // Counts the bytes handed out, so the stream fails after a fixed amount.
            int sent;
            @Override
            public int read() throws IOException {
                // The post-increment returns 1 for sent values 0 to 9. That is ten bytes before
                // the simulated connection reset.
                if (sent++ < 10) {
                    return 1;
                }
                throw new IOException("connection reset");
            }
        };
        // A stream that fails partway makes saveToCache return null instead of a file.
        assertNull(CacheDownloadTask.saveToCache(host.app, "web", new URI("http://127.0.0.1/c/broken.jpg"), broken, 0));
        // No partial file may be left under the cache name, or a later read would pick up the
        // broken download.
        assertFalse(new File(host.app.getCacheDir(), "web/c/broken.jpg").exists());

        // clearCache reports success and removes the whole "web" folder, not just its files.
        assertTrue(CacheDownloadTask.clearCache(host.app, "web"));
        assertFalse(new File(host.app.getCacheDir(), "web").exists());
    }
}
