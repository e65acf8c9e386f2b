/*
 * Hosts the app's single WebView, configures it from resources, and connects requests from the
 * page to native screens: barcode scanner, NFC read/write, RF tag check-in, permission guide and
 * file picker. Their results come back as page loads or JavaScript calls. UMobileWebViewClient
 * puts returnUrl and mode into static fields and then calls doUrlRequest. Every result callback
 * builds its URL from those fields and then resets them to null, so they must be set before each
 * launch. The lifecycle methods register the push receiver only while resumed, turn notification
 * extras into a broadcast intent, and record deep links that use the app scheme.
 */
package kr.jalviro.umobile4lib;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.WindowManager;
import android.webkit.ValueCallback;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;

import com.journeyapps.barcodescanner.ScanContract;
import com.journeyapps.barcodescanner.ScanOptions;

import java.util.Arrays;

import kr.jalviro.umobile4lib.common.BaseActivity;
import kr.jalviro.umobile4lib.common.WebViewInterface;

public class UMobileMainActivity extends BaseActivity {

    /**
     * Static so the web view client and the back-button logic can read the configured version
     * without a reference to the activity.
     */
    public static String pyxisVersion;
    /**
     * One-shot request state: the web view client sets mode and returnUrl before a scan launches,
     * and every result callback clears both afterwards.
     */
    public static String mode;
    public static String returnUrl;
    public static String mainUrl;
    public static String calledUrl;

    public static boolean useBeacon;
    public static boolean useNfcCard;
    public static boolean useGps;

    public FrameLayout webViewHost;
    public WebView webView;
    private WebSettings webSettings;

    public WebViewInterface uMobileWebViewInterface;
    public UMobileWebChromeClient uMobileWebChromeClient;
    public UMobileBroadcastReceiver uMobileBroadcastReceiver;
    public UMobileBeaconManager uMobileBeaconManager;
    /**
     * Built from notification extras in onStart or onNewIntent and broadcast again on every
     * onResume, because nothing here resets it.
     */
    public static Intent pubNotiIntent;
    public UMobileFirebaseMessagingService uMobileFirebaseMessagingService;

    public static final int REQUEST_PERMISSIONS = 2001;

    private WindowManager.LayoutParams params;
    /**
     * Window brightness saved just before it is forced to maximum, so changeBrightness(false) can
     * restore it.
     */
    private float brightness;

    /**
     * The parameter name depends on the pyxis_version resource: q for PYXIS1, code otherwise.
     * Example: returnUrl R, mode search, scanned text "A B" gives R?code=A%20B&mode=search,
     * because Uri.encode turns the space into %20.
     */
    private final ActivityResultLauncher<ScanOptions> barcodeLauncher =
            registerForActivityResult(
                    new ScanContract(),
                    result -> {
                        String scanCode = result.getContents();
                        if(scanCode != null) {
                            String q = getString(getStringId("pyxis_version", this)).equals("PYXIS1") ? "q" : "code";
                            String targetUrl = returnUrl+"?"+q+"="+Uri.encode(scanCode)+"&mode="+mode;
                            webView.loadUrl(targetUrl);
                        }else {
                            Log.d("SCAN_BARCODE", "Barcode Scan Cancel");
                        }
                        // Cleared on both success and cancel, so a later result can never reuse
                        // this request's target.
                        returnUrl = null;
                        mode = null;
                    }
            );

    /**
     * The branch depends on the "task" extra that the launched activity puts in its result Intent,
     * not on what was launched. When no data Intent comes back, nothing is loaded, but returnUrl
     * and mode are still cleared.
     */
    private final ActivityResultLauncher<Intent> activityLauncher =
            registerForActivityResult(
                    new ActivityResultContracts.StartActivityForResult(),
                    result -> {
                        int resultCode = result.getResultCode();
                        Intent resultData = result.getData();

                        if(resultData != null) {
                            String requestCode = resultData.getStringExtra("task");

                            switch (requestCode) {
                                case "PERMISSION_REQUEST":
                                    if(resultCode == Activity.RESULT_OK) {
                                        try {
                                            // RESULT_OK from the permission guide starts the
                                            // actual system permission requests.
                                            requestAllPermissions(webView);
                                        }catch(Exception e) {
                                            e.printStackTrace();
                                        }
                                    }else {
                                        Log.d("PERMISSION_REQUEST", "permission request Cancel");
                                        showToastMessage(Toast.makeText(this, getString(getStringId("deny_req_permissions", this)), Toast.LENGTH_LONG));
                                    }
                                    break;

                                case "SCAN_NFC":
                                    if(resultCode == Activity.RESULT_OK) {
                                        String isoDepId = resultData.getStringExtra("result");
                                        if(isoDepId != null) {
                                            String q = "code";
                                            // The card id is appended without Uri.encode and
                                            // always under the name code, whatever the version.
                                            String targetUrl = returnUrl+"?"+q+"="+isoDepId+"&mode="+mode;
                                            webView.loadUrl(targetUrl);
                                        }
                                    }else if(resultCode == Activity.RESULT_CANCELED) {
                                        Log.d("SCAN_NFC", "NFC Scan Cancel");
                                    }else {
                                        Log.e("SCAN_NFC", "NFC Scan Error!");
                                        showToastMessage(Toast.makeText(this, getString(getStringId("fail_to_read_nfc", this)), Toast.LENGTH_LONG));
                                    }
                                    break;

                                //RF 체크인
                                case "RF_CHECKIN":
                                    if(resultCode == Activity.RESULT_OK) {
                                        String rfCode = resultData.getStringExtra("result");
                                        if(rfCode != null) {
                                            //seatCharge, roomReservation 모드에서는 code, mode 값으로 return
                                            String targetUrl = returnUrl+"?"+"serialNo="+rfCode;
                                            // By default only the serial is sent, for example
                                            // R?serialNo=123. For seatCharge or roomReservation it
                                            // becomes R?code=123&mode=seatCharge. doUrlRequest
                                            // launches those modes as rfCheckin, but the static
                                            // mode still holds the original value.
                                            if("seatCharge".equals(mode) || "roomReservation".equals(mode)) {
                                                targetUrl = returnUrl+"?"+"code="+rfCode+"&mode="+mode;
                                            }
                                            webView.loadUrl(targetUrl);
                                        }
                                    }else if(resultCode == Activity.RESULT_CANCELED) {
                                        Log.d("RF_CHECKIN", "NFC Scan Cancel");
                                    }else {
                                        Log.e("RF_CHECKIN", "NFC Scan Error!");
                                        showToastMessage(Toast.makeText(this, getString(getStringId("fail_to_read_nfc", this)), Toast.LENGTH_LONG));
                                    }
                                    break;
                                case "WRITE_NFC":
                                    if(resultCode == Activity.RESULT_OK) {
                                        String scanCode = resultData.getStringExtra("result");
                                        // The value goes into localStorage first so that
                                        // nfcWriteDone, which runs next, can read
                                        // rewrittenBarcode. It is inserted between single quotes
                                        // unescaped.
                                        webView.evaluateJavascript("window.localStorage.setItem('rewrittenBarcode','"+scanCode+"');", null);
                                        webView.evaluateJavascript("nfcWriteDone();", null);
                                    } else if(resultCode == Activity.RESULT_CANCELED) {
                                        Log.d("WRITE_NFC", "NFC Write Cancel");
                                    }else {
                                        Log.e("WRITE_NFC", "NFC Write Error!");
                                        showToastMessage(Toast.makeText(this, getString(getStringId("fail_to_write_nfc", this)), Toast.LENGTH_LONG));
                                    }
                                    break;
                            }
                        }
                        returnUrl = null;
                        mode = null;
                    }
            );

    private final ActivityResultLauncher<Intent> fileUploadLauncher =
            registerForActivityResult(
                    new ActivityResultContracts.StartActivityForResult(),
                    result -> {
                        // Any result other than RESULT_OK cancels, so the chrome client's pending
                        // upload is always resolved one way or the other.
                        if (result.getResultCode() == Activity.RESULT_OK) {
                            uMobileWebChromeClient.doFileUpload(result.getData());
                        } else {
                            uMobileWebChromeClient.cancelFileUpload();
                        }
                    }
            );

    /* Set Initial UMobile Resources Data for Main Activity*/
    private void setResourcesData() {
        // The layout must be set before findViewById. Every helper below is built around webView,
        // so the views have to be found first.
        setContentView(getResId("activity_main", "layout", this));
        this.webViewHost = findViewById(getResId("webViewHost", "id", this));
        this.webView = findViewById(getResId("webview", "id", this));
        this.mainUrl = getString(getStringId("main_url", this));
        this.pyxisVersion = getString(getStringId("pyxis_version", this));
        this.useBeacon = getResources().getBoolean(getResId("use_beacon", "bool", this));
        this.useNfcCard = getResources().getBoolean(getResId("use_nfc_card", "bool", this));
        this.useGps = getResources().getBoolean(getResId("use_gps", "bool", this));
        this.uMobileFirebaseMessagingService = new UMobileFirebaseMessagingService();
        this.uMobileWebViewInterface = new WebViewInterface(webView);
        this.uMobileBeaconManager = new UMobileBeaconManager(webView);
        this.uMobileBroadcastReceiver = new UMobileBroadcastReceiver(webView);
        this.uMobileWebChromeClient = new UMobileWebChromeClient(webView);
    }

    /* Request Permissions */
    private void requestAppPermissions() {
        SharedPreferences showPermGuide = getSharedPreferences("IS_SHOW_PERMISSION_GUIDE", Context.MODE_PRIVATE);
        // The guide shows while this preference is true, which is also its default on first run;
        // this method never writes it.
        boolean isShowGuide = showPermGuide.getBoolean("IS_SHOW_PERMISSION_GUIDE", true);

        if (!isShowGuide) return;

        Intent intent = new Intent(this, UMobilePermissionActivity.class);
        // Its result comes back through activityLauncher with task PERMISSION_REQUEST.
        activityLauncher.launch(intent);
    }

    /* Initial Setting */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        checkDeviceIsRooting(this);

        // Webview setting
        setResourcesData();

        // Permissions check
        requestAppPermissions();

        // The splash screen is started on top of this activity after the permission guide was
        // launched.
        startActivity(new Intent(this, UMobileSplashActivity.class));

        // The same LayoutParams object is kept and mutated later by changeBrightness.
        params = getWindow().getAttributes();

        // Setting for the use of the web page
        webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setTextZoom(100);
        webSettings.setGeolocationEnabled(useGps);
        // Pages are never served from the HTTP cache, and clearCache below also empties what is
        // already stored.
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);

        // To remove zoom controls in the Webview
        webSettings.setBuiltInZoomControls(true);
        webSettings.setSupportZoom(true);
        // Pinch zoom stays enabled; only the on-screen zoom buttons are hidden.
        webSettings.setDisplayZoomControls(false);

        // statusBar color init
        int statusColor = getThemeStatusBarColor(this);
        // A data value of 0 is fully transparent, so opaque black is used instead for the area
        // behind the system bars.
        if(statusColor == 0) statusColor = Color.BLACK;
        webViewHost.setBackgroundColor(statusColor);

        // The window draws behind the system bars, so the listener below has to supply the padding
        // itself.
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        ViewCompat.setOnApplyWindowInsetsListener(webViewHost, (v, insets) -> {
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout());
            Insets ime = insets.getInsets(WindowInsetsCompat.Type.ime());

            // The keyboard inset replaces the navigation bar inset when it is larger. Example: bar
            // 48 px, keyboard 300 px gives a bottom padding of 300, so the page sits above the
            // keyboard.
            int bottom = Math.max(systemBars.bottom, ime.bottom);
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, bottom);
            // The insets are returned unconsumed, so child views still receive them.
            return insets;
        });
        // Requests an initial dispatch, so the padding applies before any inset change happens.
        ViewCompat.requestApplyInsets(webViewHost);

        // To activate the WebView console for debug
        WebView.setWebContentsDebuggingEnabled(true);
        webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);

        //Condition using WebView
        webView.setWebViewClient(new UMobileWebViewClient());
        webView.setDownloadListener(new UMobileDownloadListener(webView));
        // Page scripts reach uMobileWebViewInterface as window.NATIVE.
        webView.addJavascriptInterface(uMobileWebViewInterface, "NATIVE");
        webView.setWebChromeClient(uMobileWebChromeClient);
        // With no earlier history, back navigation cannot go to anything before mainUrl.
        webView.clearCache(true);
        webView.clearHistory();

        // The beacon provider is set up only when the use_beacon resource is true.
        if(useBeacon) BeaconManagerProvider.init(this.webView);

        // Load the web page
        webView.loadUrl(mainUrl);
    }


    /* Handle called url and notification extras */
    @Override
    protected void onStart() {
        super.onStart();

        //웹뷰 전역호출 url 에 따른 url 변경처리
        Intent intent = getIntent();
        Uri uri = intent.getData();
        // Only URIs whose scheme exactly equals the app_scheme resource are recorded in calledUrl.
        if (uri != null && uri.getScheme().equals(getString(getStringId("app_scheme", this)))) {
            calledUrl = uri.toString();
        }

        // If my notice page is currently shown, remove all notifications
        if(webView.getUrl().startsWith(getString(getStringId("my_notice_page_url", this)))) {
            // Opening the notice page clears every notification on the device shelf.
            removeNotification(this);
        }

        // If user clicked notification when app is in background or terminated
        // after see push notification, navigate to my notice page
        if(getIntent().hasExtra("myNoticeUrl")) {
            // The extra is removed after navigating, so a later onStart on the same intent does
            // not reload the notice page.
            boolean noticeUrl = getIntent().getBooleanExtra("myNoticeUrl", true);
            if(noticeUrl) {
                String myNoticeUrl = getString(getStringId("my_notice_page_url", this));
                webView.loadUrl(myNoticeUrl);
                getIntent().removeExtra("myNoticeUrl");
            }
        }

        // If user clicked notification when app is in background or terminated
        // Check the app for unread notices
        if(getIntent().hasExtra("messageType") && getIntent().hasExtra("message")) {
            // The extras are removed after the intent is built, so returning from background does
            // not build it again. pubNotiIntent itself stays and is sent in onResume.
            pubNotiIntent = buildNotificationIntent(getIntent(), true);

            // remove data from intent
            getIntent().removeExtra("title");
            getIntent().removeExtra("messageType");
            getIntent().removeExtra("message");
            getIntent().removeExtra("beaconId");

        }
    }

    /* Register the broadcast receiver (in resume method) */
    @Override
    protected void onResume() {
        super.onResume();
        int flag = 0;
        // Before API 34 the flag is 0. From API 34 on, RECEIVER_NOT_EXPORTED limits the receiver
        // to this app's own broadcasts.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            flag = ContextCompat.RECEIVER_NOT_EXPORTED;
        }
        registerReceiver(uMobileBroadcastReceiver, new IntentFilter("PUSH_MESSAGE_POPUP"), flag);
        // Sent after registering, so the receiver gets the pending notification broadcast.
        sendMyBroadcast();
    }

    /* Unregister the broadcast receiver (in pause method) */
    @Override
    protected void onPause() {
        super.onPause();
        // Pairs with the registration in onResume; the receiver is registered only between resume
        // and pause.
        unregisterReceiver(uMobileBroadcastReceiver);
    }

    /* Check logined */
    @Override
    protected void onStop() {
        super.onStop();
        // Logged-in users get their notifications and badge count refreshed; otherwise all
        // notifications are removed.
        if(isLogined) setNotificationAndBadgeCount(webView);
        else removeNotification(this);
    }

    /* Stop BeaconService when destroyed MainActivity */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            // Only IllegalArgumentException is caught here; any other exception from stopScanning
            // still propagates.
            uMobileBeaconManager.stopScanning();
        }catch(IllegalArgumentException e) {
            Log.w("BeaconUnbind", "서비스가 이미 해제된 상태입니다.");
        }
    }

    /**
     * Handles intents delivered while the activity already exists. getIntent() still returns the
     * old one here, so the new intent's extras are read directly and never removed, and the
     * notification intent is built with false.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        if(intent.hasExtra("myNoticeUrl")) {
            boolean noticeUrl = intent.getBooleanExtra("myNoticeUrl", true);
            if(noticeUrl) {
                String myNoticeUrl = getString(getStringId("my_notice_page_url", this));
                webView.loadUrl(myNoticeUrl);
            }
        }

        if(intent.hasExtra("messageType") && intent.hasExtra("message")) {
            pubNotiIntent = buildNotificationIntent(intent, false);
        }

        Uri uri = intent.getData();
        if (uri != null) {
            // The whole URI string is prefix-matched against app_scheme, unlike the exact scheme
            // comparison in onStart.
            if (uri.toString().startsWith(getString(getStringId("app_scheme", this))) ) {
                calledUrl = uri.toString();
                autoLogin(webView);
            }
            // calledUrl is non-null only while autoLogin runs. It is reset afterwards for every
            // data URI, matching or not.
            calledUrl = null;
        }
    }

    /**
     * The mode parameter shadows the static field. Type barcode always opens the scanner, whatever
     * the mode. mobileCharge with nfc or nfcWrite opens the NFC screen in read or write mode.
     * rfCheckin, seatCharge and roomReservation with ROOM or SEAT open the RF tag screen. Any
     * other combination launches nothing and leaves returnUrl and mode set.
     */
    public void doUrlRequest(String mode, String type) {
        if("barcode".equals(type)) {
            ScanOptions options = new ScanOptions();
            options.setBeepEnabled(false);
            barcodeLauncher.launch(options);
        }else {
            //모바일충전
            if("mobileCharge".equals(mode)) {
                if(Arrays.asList("nfc", "nfcWrite").contains(type)) {
                    Intent intent = new Intent(UMobileMainActivity.this, UMobileNFCActivity.class);
                    intent.putExtra("mode", "nfc".equals(type) ? "read" : "write");
                    activityLauncher.launch(intent);
                }
            }else if("rfCheckin".equals(mode)) {
                if(Arrays.asList("ROOM", "SEAT").contains(type)) {
                    Intent intent = new Intent(UMobileMainActivity.this, UMobileRfTagActivity.class);
                    intent.putExtra("mode", mode);
                    intent.putExtra("type", type);
                    activityLauncher.launch(intent);
                }
            }else if("seatCharge".equals(mode) || "roomReservation".equals(mode)) {
                //좌석충전, 룸예약은 rf 태그로 처리
                if(Arrays.asList("ROOM", "SEAT").contains(type)) {
                    Intent intent = new Intent(UMobileMainActivity.this, UMobileRfTagActivity.class);
                    // Both modes reuse the rfCheckin tag flow. The static mode still tells the
                    // RF_CHECKIN result branch which URL format to use.
                    intent.putExtra("mode", "rfCheckin");
                    intent.putExtra("type", type);
                    activityLauncher.launch(intent);
                }
            }
        }
    }

    //휴대폰 밝기 설정
    public void changeBrightness(boolean isChange) {
        if(isChange) {
            // Calling this with true twice in a row would save 1.0 as the brightness to restore.
            // The web view client's isChangedBrightness flag keeps the calls alternating.
            brightness = params.screenBrightness;
            params.screenBrightness = 1.0F;
        }else {
            params.screenBrightness = brightness;
        }
        getWindow().setAttributes(params);
    }

    /**
     * Both branches are asynchronous: the decision is made in the evaluateJavascript callback on
     * the UI thread, after this method has returned.
     */
    @Override
    public void onBackPressed() {
        if(pyxisVersion.equals("PYXIS3")) {
            webView.evaluateJavascript("window.localStorage.getItem('DIALOG_CNT')", new ValueCallback<String>() {
                @Override
                public void onReceiveValue(String modalCount) {
                    // Away from mainUrl, back follows WebView history, or reloads mainUrl when
                    // there is none.
                    if(!webView.getUrl().equals(mainUrl)) {
                        if(!webView.canGoBack()) {
                            webView.loadUrl(mainUrl);
                        }else {
                            webView.goBack();
                        }
                    }else {
                        // evaluateJavascript returns JSON text, so the string 0 arrives as "\"0\""
                        // and a missing key as "null". Either way no dialog is open and the exit
                        // confirmation shows; otherwise back is used to leave the dialog.
                        if(modalCount.equals("\"0\"") || modalCount.equals("null")) {
                            confirmFinish(webView.getContext());
                        } else {
                            webView.goBack();
                        }
                    }
                }
            });
        }else {
            webView.evaluateJavascript("(function() { return typeof backButtonPress === 'function' })();", new ValueCallback<String>() {
                @Override
                public void onReceiveValue(String isFunctionExist) {
                    // A page can take over the back button by defining a global backButtonPress
                    // function; its result is "true" only when typeof reports a function.
                    if("true".equals(isFunctionExist)) {
                        webView.evaluateJavascript("backButtonPress();", null);
                    }else {
                        webViewGoBack(webView);
                    }
                }
            });
        }
    }

    //백그라운드 푸시 클릭에 따른 Broadcast intent 처리
    public void sendMyBroadcast() {
        if(pubNotiIntent != null) sendBroadcast(pubNotiIntent);
    }

    public void doLaunch(Intent intent, String requestType) {
        // FILE_UPLOAD results go to the chrome client's upload handling. Every other request goes
        // through activityLauncher, which sorts its results by the returned task extra.
        if(requestType.equals("FILE_UPLOAD")) {
            fileUploadLauncher.launch(intent);
        } else {
            activityLauncher.launch(intent);
        }
    }

    private int getThemeStatusBarColor(Context context){
        TypedValue typedValue = new TypedValue();
        Resources.Theme theme = context.getTheme();
        // With resolveRefs true, a theme reference is followed to its final value, and that
        // value's data field is returned as the color.
        theme.resolveAttribute(android.R.attr.statusBarColor, typedValue, true);

        return typedValue.data;
    }
}
