/*
 * Checks what MainActivity does as pages load in its WebView: the scripts it runs on first load,
 * login taken from the page's accessToken answer and the memberNo cookie, and the internal and
 * external URL lists. It also covers deep links passed to autoLogin, the offline retry dialog,
 * update prompts and the brightness change on the mobile card page. Each test drives the WebView
 * client through the base class and plays the page's replies through PageShadow.
 */
package kr.jalviro.umobile4lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.view.WindowManager;
import android.webkit.CookieManager;

import kr.jalviro.umobile4lib.common.BaseActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;
import java.util.Collections;

public class PageLoadTest extends MainActivityTestBase {

    @Test
    public void firstLoadStoresDeviceInfoReadsLoginAndFillsUrlLists() {
        // Set before start so the login read finds M0001 as the member number.
        CookieManager.getInstance().setCookie(string("main_url"), "memberNo=M0001");
        startLoaded();

        assertTrue(page.ran("window.localStorage.setItem('DEVICE_MODEL'"));
        assertNotNull(context.getSystemService(NotificationManager.class).getNotificationChannel(string("notification_channel_id")));
        // Login is decided only when the page answers the token script; the static fields change
        // at that moment.
        page.answer("getItem('accessToken')", "\"token-user1\"");
        assertTrue(BaseActivity.isLogined);
        assertEquals("token-user1", BaseActivity.pyxisAuthToken);
        assertEquals("M0001", BaseActivity.mobileMemberNo);
        assertTrue(page.ran("getItem('LATEST_APP_VERSION')"));
        assertTrue(page.ran("getItem('MIN_OS_VERSION')"));
        assertEquals(Collections.singletonList("http://localhost"), WebViewUrlManager.getInternalUrls());
        assertEquals(Arrays.asList(context.getResources().getStringArray(BaseActivity.getResId("lib_exc_urls", "array", context))),
                WebViewUrlManager.getExternalUrls());

        pageLoaded(string("main_url"));
        // A null token on a later load logs the user out again.
        page.answer("getItem('accessToken')", "null");
        assertFalse(BaseActivity.isLogined);
        assertNull(BaseActivity.pyxisAuthToken);
    }

    @Test
    public void deepLinkIsHandedToThePageAutoLoginOnALaterLoad() {
        skipPermissionGuide();
        start(new Intent(Intent.ACTION_VIEW, Uri.parse("umobile2://open?page=loan")));
        // The deep link is kept in calledUrl as soon as the activity starts, before any page has
        // loaded.
        assertEquals("umobile2://open?page=loan", UMobileMainActivity.calledUrl);
        pageLoaded(string("main_url"));
        // The main page load does not try autoLogin; only the later login page load does.
        assertFalse(page.ran("typeof autoLogin"));

        pageLoaded(string("main_url") + "login");
        page.answer("typeof autoLogin", "true");
        // The URL reaches autoLogin as a JSON string, with each slash escaped.
        assertTrue(page.ran("autoLogin(\"umobile2:\\/\\/open?page=loan\");"));
    }

    @Test
    public void withNoNetworkADialogOffersRetryWhichReloads() {
        skipPermissionGuide();
        start(null);
        // Set after start so only the page load sees no active network.
        shadowOf(context.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        pageLoaded(string("main_url"));

        assertEquals(string("no_internet_content"), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // The offline load stops before filling the URL lists.
        assertTrue(WebViewUrlManager.getInternalUrls().isEmpty());
        clickLatestDialog(AlertDialog.BUTTON_POSITIVE);
        assertEquals(1, page.getReloadInvocations());
    }

    @Test
    public void aNewerAppOrAHigherMinimumOsAsksForAnUpdate() {
        startLoaded();
        // No dialog appears for 1.0.0, while 1.1 below gets one.
        page.answer("getItem('LATEST_APP_VERSION')", "\"1.0.0\"");
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // The first answer consumed the waiting version callback, so a fresh check is started for
        // the next answer.
        activity.checkAppVersion(webView);
        page.answer("getItem('LATEST_APP_VERSION')", "\"1.1\"");
        assertEquals(string("update_content"), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        clickLatestDialog(AlertDialog.BUTTON_POSITIVE);
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals("market://details?id=kr.ac.calmetor.umobile2", store.getDataString());

        // A minimum OS version of 99 gets the forced-update message rather than the plain one.
        page.answer("getItem('MIN_OS_VERSION')", "\"99\"");
        assertEquals(string("update_content_force"), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void mobileCardPageRaisesBrightnessAndLeavingRestoresIt() {
        startLoaded();
        float before = activity.getWindow().getAttributes().screenBrightness;
        // doUpdateVisitedHistory is the hook where the app notices the mobile card URL.
        page.getWebViewClient().doUpdateVisitedHistory(webView, string("mobile_card_url"), false);
        assertEquals(1.0f, activity.getWindow().getAttributes().screenBrightness, 0f);

        page.getWebViewClient().doUpdateVisitedHistory(webView, string("main_url"), false);
        assertEquals(before, activity.getWindow().getAttributes().screenBrightness, 0f);
        // The saved value is BRIGHTNESS_OVERRIDE_NONE, so leaving the card page hands brightness
        // back to the system setting.
        assertEquals(WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE, before, 0f);
    }
}
