package kr.jalviro.umobile4lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;

import com.journeyapps.barcodescanner.CaptureActivity;

import org.junit.Before;
import org.junit.Test;

/** shouldOverrideUrlLoading: which links the app handles itself and where it sends them. */
public class UrlRoutingTest extends MainActivityTestBase {

    @Before
    public void startApp() {
        // Runs before every test, so each test gets a fresh loaded activity;
        // getNextStartedActivity removes the intent it returns, so each test only sees intents
        // started during its own routing.
        startLoaded();
    }

    @Test
    public void barcodeScanLinkStartsTheScanner() {
        assertTrue(route("umobile2://barcode.scan?returnUrl=http://localhost:18080/pyxis/search&mode=search&type=barcode"));
        // The returnUrl value stops at the first &, so mode and type are not part of it; the field
        // is static on UMobileMainActivity, so it outlives the activity instance.
        assertEquals("http://localhost:18080/pyxis/search", UMobileMainActivity.returnUrl);
        assertEquals(CaptureActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void mainSiteUrlIsLoadedByTheWebViewItself() {
        // A false result means the WebView loads the URL itself, so no intent is started and the
        // last URL the app loaded stays the plain main_url.
        assertFalse(route(string("main_url") + "books/1"));
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(string("main_url"), page.getLastLoadedUrl());
    }

    @Test
    public void storeLinksAndUninstalledAppSchemesGoToTheStore() {
        assertTrue(route("market://details?id=com.example.reader"));
        assertEquals("market://details?id=com.example.reader", shadowOf(activity).getNextStartedActivity().getDataString());

        // a scheme no app handles falls back to the store page of its lib_apps package
        ComponentName store = new ComponentName("com.example.store", "Store");
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("market");
        shadowOf(context.getPackageManager()).addActivityIfNotPresent(store);
        shadowOf(context.getPackageManager()).addIntentFilterForActivity(store, filter);
        shadowOf(context).checkActivities(true);
        assertTrue(route("kakaotalk://open"));
        assertEquals("market://details?id=com.kakao.talk", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void anInstalledAppIsLaunchedWithTheLinksExtraArgumentsEvenWithoutValues() {
        ComponentName reader = new ComponentName("com.example.reader", "com.example.reader.Main");
        // The MAIN/LAUNCHER filter gives com.example.reader a launch target, so the package counts
        // as installed and launchable.
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(context.getPackageManager()).addActivityIfNotPresent(reader);
        shadowOf(context.getPackageManager()).addIntentFilterForActivity(reader, launcher);

        // The id value names the package to start, book=12 becomes the extra book with the value
        // "12", and preview, which has no "=", still arrives as an empty-string extra.
        assertTrue(route("market://launch?id=com.example.reader&book=12&preview"));
        Intent launched = shadowOf(activity).getNextStartedActivity();
        assertEquals(reader, launched.getComponent());
        assertEquals("12", launched.getStringExtra("book"));
        assertEquals("", launched.getStringExtra("preview"));
    }

    @Test
    public void libraryHostsAndInternalUrlsLoadInsideOthersOpenABrowser() {
        // Library and localhost URLs are loaded into the page by the app and the method returns
        // true, unlike main_url, which returns false.
        assertTrue(route("https://library.calmetor.ac.kr/search"));
        assertEquals("https://library.calmetor.ac.kr/search", page.getLastLoadedUrl());
        assertTrue(route("http://localhost:18080/reading-room"));
        assertEquals("http://localhost:18080/reading-room", page.getLastLoadedUrl());
        assertNull(shadowOf(activity).getNextStartedActivity());

        // Any other host goes to an ACTION_VIEW intent carrying the same URL, and the page is left
        // where it was.
        assertTrue(route("https://www.example.org/"));
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://www.example.org/", browser.getDataString());
    }
}
