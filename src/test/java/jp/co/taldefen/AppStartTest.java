package jp.co.taldefen;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import jp.co.taldefen.activity.SplashActivity;
import jp.co.taldefen.common.AppBean;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void startsFromTheLauncherIntent() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof AppBean);
        Host host = new Host();
        Activity last = host.start();
        System.out.println("last: " + last);
    }
}
