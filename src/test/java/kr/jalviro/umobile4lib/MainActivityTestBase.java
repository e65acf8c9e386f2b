/*
 * Sets up MainActivity under Robolectric for the app's tests, with the PageShadow shadow installed
 * for every WebView. Before each test it clears the static fields the app keeps across activities
 * and test instances. The helpers then build the activity, pick up its WebView and shadow, and
 * stand in for the WebView client, the main looper and user taps. A typical test calls
 * startLoaded, drives the page with pageLoaded, route and the shadow's answer, and waits for
 * background work with await; startedActivity and clickLatestDialog read Robolectric's record of
 * what the app launched or showed.
 */
package kr.jalviro.umobile4lib;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import com.google.firebase.FirebaseApp;

import kr.ac.calmetor.umobile2.MainActivity;
import kr.jalviro.umobile4lib.common.BaseActivity;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.Callable;

/** MainActivity as Robolectric starts it, with the app's static state reset between tests. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PageShadow.class)
public abstract class MainActivityTestBase {
    protected Application context;
    /**
     * Set by start; controller, activity, webView and page stay null until a test calls it.
     */
    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;
    protected WebView webView;
    protected PageShadow page;

    @Before
    public void resetAppState() {
        context = RuntimeEnvironment.getApplication();
        ReflectionHelpers.setStaticField(BeaconManagerProvider.class, "beaconManager", null);
        UMobileMainActivity.calledUrl = null;
        UMobileMainActivity.pubNotiIntent = null;
        BaseActivity.isLogined = false;
        BaseActivity.pyxisAuthToken = null;
        BaseActivity.mobileMemberNo = null;
        WebViewUrlManager.setInternalUrls(new ArrayList<>());
        WebViewUrlManager.setExternalUrls(new ArrayList<>());
        // Firebase keeps its instances statically; clearing them lets each new activity initialize
        // Firebase again.
        FirebaseApp.clearInstancesForTest();
    }

    protected void skipPermissionGuide() {
        // commit writes synchronously, so the flag is in place before start reads it.
        context.getSharedPreferences("IS_SHOW_PERMISSION_GUIDE", Context.MODE_PRIVATE).edit()
                .putBoolean("IS_SHOW_PERMISSION_GUIDE", false).commit();
    }

    protected MainActivity start(Intent intent) {
        // setup takes the activity through create, start and resume.
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
        webView = activity.webView;
        // The shadow installed by @Config is a PageShadow, so extracting it gives this WebView's
        // script record.
        page = Shadow.extract(webView);
        return activity;
    }

    /** Starts the app past the permission guide and lets the first page load finish. */
    protected MainActivity startLoaded() {
        skipPermissionGuide();
        start(null);
        // Drops activities launched during start so a later startedActivity sees only those the
        // test itself triggers.
        shadowOf(activity).clearNextStartedActivities();
        pageLoaded(string("main_url"));
        return activity;
    }

    /** The page at url starts and finishes loading, as the WebView reports it to its client. */
    protected void pageLoaded(String url) {
        // The shadow WebView loads nothing, so the client's callbacks are called directly, in the
        // order a real load would call them.
        page.getWebViewClient().onPageStarted(webView, url, null);
        page.getWebViewClient().onPageFinished(webView, url);
    }

    /** Waits up to five seconds for what the app does off the main thread, running what it posts back. */
    protected void await(Callable<Boolean> done) throws Exception {
        // Checks once before sleeping, so a condition that already holds costs no wait.
        boolean isDone = done.call();
        // At most 100 rounds of 50 ms, about five seconds; each round idles the main looper so
        // callbacks posted from background threads run before the next check.
        for (int i = 0; i < 100 && !isDone; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
            isDone = done.call();
        }
        assertTrue(isDone);
    }

    /** The intent of the last activity of this class that was started, or null. */
    protected Intent startedActivity(Class<?> activityClass) {
        Intent found = null;
        // Drains the whole started-activity queue, so a second call finds nothing; when several
        // match, the last one wins.
        for (Intent next; (next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
            if (next.getComponent() != null && next.getComponent().getClassName().equals(activityClass.getName())) found = next;
        }
        return found;
    }

    /** A link the page follows; true when the app handles it itself. */
    protected boolean route(String url) {
        // A main-frame GET with a gesture and no redirect, as a user tap on a link would be
        // reported.
        return page.getWebViewClient().shouldOverrideUrlLoading(webView, new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        });
    }

    /** Clicks a button of the dialog shown last and runs what the click posts. */
    protected AlertDialog clickLatestDialog(int button) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return dialog;
    }

    protected String string(String name) {
        // Resolves the resource by name through the app's own id lookup, so tests follow whatever
        // the resources define.
        return context.getString(BaseActivity.getStringId(name, context));
    }
}
