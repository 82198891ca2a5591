/*
 * Starts the app from the launcher through Host and checks what a first start leaves behind: a
 * customer number and uuid in the "tsubame_pref" preferences, a matching row in UserDatabase, two
 * screens opened, and a WebActivity of page type 1 showing the first-time policy page.
 */
package jp.co.taldefen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import jp.co.taldefen.activity.WebActivity;
import jp.co.taldefen.common.AppBean;
import jp.co.taldefen.db.UserDatabase;

/**
 * The app's start (the README's start command): the launcher intent, as a phone's host gives it.
 * A first start registers the customer and opens the policy page.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void firstStartFromTheLauncherRegistersTheCustomerAndOpensThePolicyPage() throws Exception {
        Host host = new Host();
        assertTrue(host.app instanceof AppBean);

        Activity last = host.start();

        SharedPreferences prefs = host.app.getSharedPreferences("tsubame_pref", Context.MODE_PRIVATE);
        String cstNo = prefs.getString("cstNo", null);
        assertNotNull(cstNo);
        // The uuid kept in the preferences must equal the one stored with the customer's database
        // row, so both are written for the same customer.
        assertEquals(prefs.getString("uuid", null), new UserDatabase(host.app).selectUserBase(cstNo).getUuid());
        assertEquals(2, host.screens.size());
        assertTrue(last instanceof WebActivity);
        // The default of 0 means an intent without PAGE_TYPE fails against the expected 1.
        assertEquals(1, last.getIntent().getIntExtra("PAGE_TYPE", 0));
        WebView webView = last.findViewById(R.id.webView);
        // The page URL is the string resource web_url_base followed by the page name.
        assertEquals(host.app.getString(R.string.web_url_base) + "policy_firsttime.php", shadowOf(webView).getLastLoadedUrl());
    }
}
