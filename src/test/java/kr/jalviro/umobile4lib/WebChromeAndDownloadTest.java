/*
 * Drives the WebChromeClient and DownloadListener the activity set on its WebView by calling their
 * callbacks directly, as WebView would. Effects are checked through Robolectric shadows: the
 * chooser intent and the result passed back to the page's ValueCallback, the DownloadManager
 * request and the toast, and the allow flag given to the geolocation callback.
 */
package kr.jalviro.umobile4lib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.Intent;
import android.net.Uri;
import android.webkit.GeolocationPermissions;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

/** File upload, download and page geolocation through the clients MainActivity sets on its WebView. */
public class WebChromeAndDownloadTest extends MainActivityTestBase {
    /**
     * Wraps the callback's value in a one-element array, so a null result from a cancel can be
     * told apart from no call at all: picked stays null until the callback runs, while picked[0]
     * may be null.
     */
    private Uri[][] picked;

    @Before
    public void startApp() {
        startLoaded();
    }

    /**
     * Opens an image-only chooser and returns the intent the activity started for it; picked is
     * reset first so an earlier result can't satisfy a later assertion.
     */
    private Intent showFileChooser() {
        picked = null;
        ValueCallback<Uri[]> callback = uris -> picked = new Uri[][]{uris};
        page.getWebChromeClient().onShowFileChooser(webView, callback, new WebChromeClient.FileChooserParams() {
            public int getMode() { return MODE_OPEN; }
            public String[] getAcceptTypes() { return new String[]{"image/*"}; }
            public boolean isCaptureEnabled() { return false; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
            public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"); }
        });
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void aPickedFileReachesThePageAndACancelledChooserGivesNull() {
        Uri photo = Uri.parse("content://media/external/images/1");
        Intent chooser = showFileChooser();
        assertEquals(Intent.ACTION_GET_CONTENT, chooser.getAction());
        // receiveResult delivers RESULT_OK for the started chooser intent, as though the picker
        // returned this uri, and the activity passes it on to the waiting callback.
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(photo));
        assertArrayEquals(new Uri[]{photo}, picked[0]);

        chooser = showFileChooser();
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_CANCELED, null);
        // A cancel still answers the callback, with null; WebView expects every chooser it opened
        // to be answered.
        assertNull(picked[0]);
    }

    @Test
    public void aDownloadLinkIsHandedToDownloadManagerWithAToast() {
        String url = "http://localhost:18080/pyxis/files/42";
        // The arguments are url, user agent, content disposition, mime type and length; the title
        // checked below comes from the quoted filename in the content disposition.
        shadowOf(webView).getDownloadListener().onDownloadStart(url, "UMobile", "attachment; filename=\"guide.pdf\"", "application/pdf", 1024);

        DownloadManager downloads = context.getSystemService(DownloadManager.class);
        // getRequest(0) is the first enqueued request, and its shadow exposes the uri and title
        // set on it.
        ShadowDownloadManager.ShadowRequest request = shadowOf(shadowOf(downloads).getRequest(0));
        assertEquals(Uri.parse(url), request.getUri());
        assertEquals("guide.pdf", request.getTitle().toString());
        assertEquals(string("download_file"), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void geolocationIsGrantedOnlyWithTheLocationPermission() {
        // An array so the lambda can write to it; it stays null if the callback is never called,
        // which would fail both assertions.
        Boolean[] allowed = new Boolean[1];
        GeolocationPermissions.Callback callback = (origin, allow, retain) -> allowed[0] = allow;

        page.getWebChromeClient().onGeolocationPermissionsShowPrompt(string("main_url"), callback);
        // Robolectric grants no runtime permissions by default, so without ACCESS_FINE_LOCATION
        // the prompt is answered with allow false rather than left unanswered.
        assertEquals(false, allowed[0]);

        shadowOf(context).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        page.getWebChromeClient().onGeolocationPermissionsShowPrompt(string("main_url"), callback);
        assertEquals(true, allowed[0]);
    }
}
