/*
 * Starts the app through Host, which launches each activity the app starts and records it in
 * screens, then checks the screens, the tsubame_pref values and the user database. The policy page
 * is driven through the JsBridge its WebView exposes as "tsubame", calling it as the page's script
 * would. The tests cover a start with no network, returning users, a profile carried over from a
 * legacy preferences file, and registration with the date and sex pickers. They also cover a
 * profile the server refuses and the rules for showing error dialogs.
 */
package jp.co.taldefen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.webkit.WebView;
import android.widget.DatePicker;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import jp.co.taldefen.activity.SplashActivity;
import jp.co.taldefen.activity.TopActivity;
import jp.co.taldefen.activity.TransparentActivity;
import jp.co.taldefen.activity.WebActivity;
import jp.co.taldefen.bean.UserConfirmBean;
import jp.co.taldefen.bean.UserInfoBean;
import jp.co.taldefen.db.UserDatabase;
import jp.co.taldefen.dialog.ErrorType;
import jp.co.taldefen.dialog2.DatePickerFragment;
import jp.co.taldefen.webview.JsBridge;

/** Start-up, registration and the first-time profile, from the launcher. */
@RunWith(RobolectricTestRunner.class)
public class StartupTest {

    /**
     * Host first, so static state is reset before the database is opened.
     */
    private final Host host = new Host();
    private final UserDatabase db = new UserDatabase(host.app);

    /**
     * The preferences file where the customer number "cstNo" is kept.
     */
    private SharedPreferences prefs() {
        return host.app.getSharedPreferences("tsubame_pref", Context.MODE_PRIVATE);
    }

    /**
     * Bridge callbacks reach the page as javascript: URLs, so the last loaded URL shows what the
     * page was told.
     */
    private String loadedUrl(Activity activity) {
        return shadowOf((WebView) activity.findViewById(R.id.webView)).getLastLoadedUrl();
    }

    @Test
    public void startWithoutNetworkShowsTheStartupErrorAndOkEndsIt() {
        // A null active network makes the device offline for the start.
        shadowOf((ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);

        host.start();

        // The start ends on the dialog host with DIALOG_TYPE 1 and the start-up network error, the
        // policy WebActivity sits behind it at index 1, and no customer number is stored.
        Activity dialogHost = host.screens.get(host.screens.size() - 1);
        assertTrue(dialogHost instanceof TransparentActivity);
        assertEquals(1, dialogHost.getIntent().getIntExtra("jp.co.taldefen.DIALOG_TYPE", -1));
        assertEquals(ErrorType.NW_CONNECT_STARTUP.ordinal(), dialogHost.getIntent().getIntExtra("jp.co.taldefen.ERROR_TYPE", -1));
        assertTrue(host.screens.get(1) instanceof WebActivity);
        assertFalse(prefs().contains("cstNo"));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The message is the resource text followed by the code "(E03)".
        assertEquals(host.app.getString(R.string.dialog_e03s_message) + "(E03)", shadowOf(dialog).getMessage().toString());

        // OK finishes both the dialog host and the web screen behind it.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.idle();

        assertTrue(dialogHost.isFinishing());
        assertTrue(host.screens.get(1).isFinishing());
    }

    @Test
    public void returningUserGoesToTheTopScreen() throws Exception {
        host.register("3");
        // Clearing screens lets index 0 be checked as the first screen of the second start.
        host.screens.clear();

        Activity last = host.start();

        assertTrue(last instanceof TopActivity);
        assertEquals(SplashActivity.class, host.screens.get(0).getClass());
    }

    @Test
    public void returningUserWithAPageFromSplashGoesToThatPage() throws Exception {
        host.register("3");
        String url = host.app.getString(R.string.web_url_base) + "info_list.php";
        Intent intent = new Intent(host.app, SplashActivity.class)
                .putExtra("jp.co.taldefen.WEB_ACCESS_FROM_SPLASH", true)
                .putExtra("jp.co.taldefen.WEB_ACCESS_URL", url)
                .putExtra("jp.co.taldefen.WEB_ACCESS_PARAM", "shopSid=3&classId=2&type=mypage");

        Activity last = host.follow(intent);

        assertTrue(last instanceof WebActivity);
        assertEquals(url, last.getIntent().getStringExtra("jp.co.taldefen.WEB_ACCESS_URL"));
        assertEquals("shopSid=3&classId=2&type=mypage", last.getIntent().getStringExtra("jp.co.taldefen.WEB_ACCESS_PARAM"));
    }

    @Test
    public void oldAppUserIsRegisteredWithTheLegacyProfile() throws Exception {
        // A legacy preferences file holding an android_id makes the first start register with shop
        // "4", sex "2" and both consents 1, skipping the policy page.
        host.app.getSharedPreferences("CA10A01", Context.MODE_PRIVATE).edit().putString("android_id", "9774d56d682e549c").commit();

        Activity last = host.start();

        String cstNo = prefs().getString("cstNo", null);
        UserInfoBean info = db.selectUserInfo(cstNo);
        assertEquals("4", info.getShop());
        assertEquals("2", info.getSex());
        UserConfirmBean confirm = db.selectUserConfirm(cstNo);
        assertEquals(1, confirm.getPush());
        assertEquals(1, confirm.getAgree());
        assertTrue(last instanceof TopActivity);
    }

    @Test
    public void policyPageAgreementPickersAndProfileOpenTheTopScreen() throws Exception {
        // A first start without a customer ends on the policy page, and cstNo is already stored
        // before any bridge call.
        WebActivity web = (WebActivity) host.start();
        WebView webView = web.findViewById(R.id.webView);
        JsBridge bridge = (JsBridge) shadowOf(webView).getJavascriptInterface("tsubame");
        String cstNo = prefs().getString("cstNo", null);

        // Agreement is stored at once, and permit "0" is read back as 0.
        assertTrue(bridge.giveAgreed());
        assertTrue(bridge.registPermitInfo("0"));
        assertEquals(0, bridge.getPermitInfo());
        assertEquals(1, db.selectUserConfirm(cstNo).getAgree());

        // The picker is shown by a fragment transaction, so the looper must idle before it can be
        // found by its tag "RADIO".
        bridge.callDatePicker("1985-05-05");
        host.idle();
        DatePickerFragment picker = (DatePickerFragment) web.getSupportFragmentManager().findFragmentByTag("RADIO");
        DatePicker view = ((DatePickerDialog) picker.getDialog()).getDatePicker();
        // onDateSet months count from 0, so 4 is sent as '5'.
        picker.onDateSet(view, 1985, 4, 5);
        assertEquals("javascript:callBirth('1985','5','5');", loadedUrl(web));
        // A date in the future only shows a toast; the last loaded URL stays the 1985 one.
        picker.onDateSet(view, 2999, 0, 1);
        assertEquals(host.app.getString(R.string.dialog_err_future_message), ShadowToast.getTextOfLatestToast());
        assertEquals("javascript:callBirth('1985','5','5');", loadedUrl(web));
        picker.dismiss();
        host.idle();

        bridge.callListDialogSex("2");
        host.idle();
        AlertDialog sex = (AlertDialog) ShadowDialog.getLatestDialog();
        // Item 0 confirmed with the positive button sends its label with value '1'.
        shadowOf(sex).clickOnItem(0);
        sex.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.idle();
        assertEquals("javascript:callSex('男性','1');", loadedUrl(web));

        // Saving the profile stores shop "3" and starts TopActivity, read here without launching
        // it.
        bridge.registCustomerData("3", "タルデフェン中央店", "1985-05-05", "1");

        assertEquals("3", db.selectUserInfo(cstNo).getShop());
        List<Intent> next = host.awaitStarted();
        assertEquals(TopActivity.class.getName(), next.get(0).getComponent().getClassName());
    }

    @Test
    public void profileTheServerRefusesShowsTheConnectError() throws Exception {
        WebActivity web = (WebActivity) host.start();
        JsBridge bridge = (JsBridge) shadowOf((WebView) web.findViewById(R.id.webView)).getJavascriptInterface("tsubame");
        String cstNo = prefs().getString("cstNo", null);
        bridge.giveAgreed();
        // With the base row switched to another device, the profile save fails: no info row is
        // written, E02 shows and no screen starts.
        db.saveUserBase(cstNo, "another-device", null);

        bridge.registCustomerData("3", "タルデフェン中央店", "1985-05-05", "1");
        host.idle();

        assertNull(db.selectUserInfo(cstNo));
        assertEquals(host.app.getString(R.string.dialog_e02_message) + "(E02)",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertTrue(host.awaitStarted().isEmpty());
    }

    @Test
    public void errorDialogsShowOneAtATimeInTheForegroundAndFinishingTypesEndTheApp() {
        WebActivity web = (WebActivity) host.start();
        JsBridge bridge = (JsBridge) shadowOf((WebView) web.findViewById(R.id.webView)).getJavascriptInterface("tsubame");

        // Two errors in a row show only the first; after OK, E01 leaves the web screen open.
        bridge.callErrDialog("E01");
        bridge.callErrDialog("E02");
        host.idle();
        AlertDialog first = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(host.app.getString(R.string.dialog_e01_message) + "(E01)", shadowOf(first).getMessage().toString());
        first.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.idle();
        assertFalse(web.isFinishing());

        // Pausing and stopping the current screen puts the app in the background, where an E02
        // request is not shown.
        host.controllers.get(host.controllers.size() - 1).pause().stop();
        bridge.callErrDialog("E02");
        host.idle();
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        host.controllers.get(host.controllers.size() - 1).start().resume();

        // E05 is a finishing type: its OK finishes the web screen.
        bridge.callErrDialog("E05");
        host.idle();
        AlertDialog system = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(host.app.getString(R.string.dialog_e05_message) + "(E05)", shadowOf(system).getMessage().toString());
        system.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.idle();
        assertTrue(web.isFinishing());
    }
}
