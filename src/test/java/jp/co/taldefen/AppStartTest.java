package jp.co.taldefen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import jp.co.taldefen.activity.WebActivity;
import jp.co.taldefen.common.AppBean;

/** The app's start (the README's start command): the launcher intent, as a phone's host gives it. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void startsFromTheLauncherIntent() {
        Host host = new Host();
        assertTrue(host.app instanceof AppBean);

        Activity last = host.start();

        // a first start registers the customer and opens the policy page
        assertTrue(last instanceof WebActivity);
        WebView webView = last.findViewById(R.id.webView);
        assertEquals(host.app.getString(R.string.web_url_base) + "policy_firsttime.php", shadowOf(webView).getLastLoadedUrl());
    }
}
