/*
 * Decides, for each navigation in the main WebView, whether the page loads it or the app handles
 * it, and runs app setup hooks at page start and finish. shouldOverrideUrlLoading first turns
 * barcode.scan URLs into native scan requests through UMobileMainActivity. It then uses
 * checkMainUrl, the URL lists from WebViewUrlManager and the lib_hosts and lib_apps resources to
 * choose between loading the URL in place, opening another app, or opening its store page. The
 * WebView's context is cast to BaseActivity and UMobileMainActivity, so the view must live in that
 * activity. Per-instance flags track the first networked load, a URL to retry after going offline,
 * and whether brightness is raised.
 */
package kr.jalviro.umobile4lib;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.HashMap;
import java.util.List;

import kr.jalviro.umobile4lib.common.BaseActivity;

public class UMobileWebViewClient extends WebViewClient {
    /**
     * Records the first URL that finished while offline; it is loaded again once an about:blank
     * page finishes with the network back.
     */
    private String targetUrl;
    private boolean isChangedBrightness = false;
    /**
     * Becomes true after the first load that finishes with a network, so the version and
     * configuration checks run once per client.
     */
    private boolean isAppStart = false;


    // BaseActivity 의 리소스 ID 조회를 Client 에서 사용하기 위한 처리
    private int getResId(String name, String type, Context context) {
        return BaseActivity.getResId(name, type, context);
    }

    private int getStringId(String key, Context context) {
        return BaseActivity.getResId(key, "string", context);
    }

    /* Detect Deep-Link in WebView */
    private void executeUrl(WebView view, Uri uri, String pkgname ) {
        Intent intent;
        Context context = view.getContext();

        if (pkgname != null) {

            intent = getAppIntent(context, pkgname);

            if (intent != null) {
                if (uri != null) {
                    goExternalApp( uri.toString(), intent );
                }

                intent.addFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
                context.startActivity( intent );

            } else {
                try {
                    context.startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("market://details?id=" + pkgname)));
                }catch (ActivityNotFoundException anfe) {
                    context.startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("https://play.google.com/store/apps/details?id=" + pkgname)));
                }
            }

        } else if (uri != null) {
            // Internal hosts and lib hosts load inside the WebView; anything else is handed to
            // whatever app handles ACTION_VIEW, which throws ActivityNotFoundException when there
            // is none.
            if (checkLibHosts(view, uri)) {
                view.loadUrl(uri.toString());
            } else {
                intent = new Intent(Intent.ACTION_VIEW).setData(uri);
                context.startActivity(intent);
            }
        }
    }

    private void goExternalApp(String url, Intent intent) {
        if( url.contains("&") ) {
            final String extraArgs = url.substring(url.indexOf("&")+1, url.length());
            String[] args = extraArgs.split("&");
            for(String argStr : args) {
                String key = argStr.split("=")[0];
                String value = argStr.contains("=") ? argStr.split("=", -1)[1] : "";

                intent.putExtra(key, value);
            }
        }
    }

    private Intent getAppIntent(Context context, String pkgname ) {
        return context.getPackageManager().getLaunchIntentForPackage(pkgname);
    }

    // 외부 App 사용시 scheme 에 의한 Url Load 와 실행되는 App String 처리
    private HashMap<String, String> getLibApps(Context context) {
        HashMap<String,String> map = new HashMap<>();
        String[] libApps = context.getResources().getStringArray(getResId("lib_apps", "array", context));
        for(String app : libApps) {
            // Entries must be exactly two parts, scheme|package; blank or malformed entries are
            // skipped, and a later duplicate scheme overwrites the earlier one.
            if(app == null || app.length() <= 0) continue;
            String[] appList = app.split("\\|");
            if(appList.length != 2) continue;
            String scheme = appList[0];
            String packageName = appList[1];
            map.put(scheme, packageName);
        }
        return map;
    }

    // 현재 접근 URL 이 외부 URL 목록에 해당하는지 체크 (해당하면 false)
    private boolean checkExceptedUrl(String currentUrl) {
        List<String> urlList = WebViewUrlManager.getExternalUrls();
        for (String apiUrl : urlList) {
            // A URL counts as excepted when it contains any non-empty external URL entry as a
            // substring.
            if(!currentUrl.contains(apiUrl) || apiUrl.isEmpty()) continue;
            return false;  // API URL과 일치하면 밖으로 빠져나가기
        }
        return true;
    }

    // 현재 접근 URL 이 내부 URL 또는 libHost 에 해당하는지 체크 (해당하지 않으면 외부 앱으로 처리)
    private boolean checkLibHosts(WebView view, Uri uri) {
        String host = uri.getHost();
        List<String> urlList = WebViewUrlManager.getInternalUrls();
        for (String url : urlList) {
            // Internal entries are compared by exact host after the protocol is stripped, so an
            // entry with a path or port never matches. When the URL is excepted, every internal
            // entry is skipped and only lib_hosts can still match.
            String internalHost = url
                    .replaceAll("https://", "")
                    .replaceAll("http://", "");

            if(!checkExceptedUrl(uri.toString()) || internalHost.isEmpty()) continue;
            if(internalHost.equals(host)) return true;
        }

        boolean isLibHost = false;
        Context context = view.getContext();
        String[] libHosts = context.getResources().getStringArray(getResId("lib_hosts", "array", context));
        for(String libHost : libHosts) {
            if(libHost == null) continue;
            if(libHost.isEmpty()) continue;
            // lib_hosts entries match anywhere in the full URL string, not just the host.
            if(uri.toString().contains(libHost)) {
                isLibHost = true;
                break;
            }
        }

        return isLibHost;
    }

    // 로딩 시작 시 기기정보, 알림채널, FCM 토큰 설정
    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        // Runs on every page start: device info, the notification channel and the FCM token are
        // written again for each page.
        super.onPageStarted(view, url, favicon);

        Context context = view.getContext();

        // Set DeviceInfo
        ((BaseActivity) context).setDeviceInfoIntoStorage(view);

        // Build Notification Channel
        ((BaseActivity) context).buildNotificationChannel(context);

        // Set FCM Token
        ((UMobileMainActivity)context).uMobileFirebaseMessagingService.setFcmToken(view);
    }

    // 로딩 끝
    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);

        Context context = view.getContext();

        // Check Logined
        ((BaseActivity)context).checkUserLogined(view);

        // Set AccessToken
        ((BaseActivity)context).setAccessToken(view);

        // The member number is refreshed after each finished page only when NFC cards are enabled.
        if(UMobileMainActivity.useNfcCard)
            BaseActivity.mobileMemberNo = ((BaseActivity)context).getAuthentication(view);

        // Check Network State
        boolean isNetwork = ((BaseActivity)context).checkNetworkState(view);
        // A page that finishes offline only records targetUrl; the checks, auto login and beacon
        // service all wait for a networked load.
        if(isNetwork) {
            // Check apk version and os version
            if(!isAppStart) {
                // Check app version
                ((BaseActivity)context).checkAppVersion(view);

                // Check os version
                ((BaseActivity)context).checkAvailableOSVersion(view);

                // Url 호출 시 add, replace, remove 처리를 위한 기본 탐색 Url 저장
                ((BaseActivity)context).fetchAndStoreUrlConfigurations();

                // Set before the about:blank check, so a blank first page is backed out of without
                // running the checks again.
                isAppStart = true;
                if (view.getUrl().equals("about:blank")) {
                    view.goBack();
                }
            }else {
                // After a reconnect, the saved page is loaded only when the page that just
                // finished is about:blank, and targetUrl is cleared so it loads once.
                if(targetUrl != null && url.equals("about:blank")) {
                    view.loadUrl(targetUrl);
                    targetUrl = null;
                }

                // run Auto login process
                ((BaseActivity)context).autoLogin(view);

                // run Beacon service
                ((UMobileMainActivity)context).uMobileBeaconManager.runBeaconService();
            }
        } else {
            // Network not available(Wifi/LTE/5G) -> back target
            if(targetUrl == null) {
                // Only the first offline URL is kept, so later offline loads do not replace the
                // retry target.
                targetUrl = url;
            }
        }
    }

    /* Auto brightness setting when user move to specific page */
    @Override
    public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
        super.doUpdateVisitedHistory(view, url, isReload);

        Context context = view.getContext();
        // Entering exactly mobile_card_url raises brightness once. A later URL restores it, except
        // the notice page: that branch comes first, so brightness stays high until another URL
        // follows.
        if( url.equals(context.getString(getStringId("mobile_card_url", context))) && !isChangedBrightness) {
            ((UMobileMainActivity)context).changeBrightness(true);
            isChangedBrightness = true;

            //PYXIS3 최대밝기 전환시 NFC 카드 사용 설정이면 인증정보 갱신
            if(UMobileMainActivity.pyxisVersion.equals("PYXIS3") && UMobileMainActivity.useNfcCard) {
                // Check Logined
                ((BaseActivity)context).checkUserLogined(view);

                BaseActivity.mobileMemberNo = ((BaseActivity)context).getAuthentication(view);
            }
        }else if(url.startsWith(context.getString(getStringId("my_notice_page_url", context)))) {
            ((BaseActivity)context).removeNotification(context);
        }else if(isChangedBrightness) {
            // Reaching the card URL again while brightness is raised, such as on reload, keeps it
            // raised.
            if(url.equals(context.getString(getStringId("mobile_card_url", context)))) {
                return;
            }
            ((UMobileMainActivity)context).changeBrightness(false);
            isChangedBrightness = false;
        }
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        Uri requestUrl = request.getUrl();
        Context context = view.getContext();

        //scan 호출방식 url 처리
        //scheme 으로 전달되는 호출 형식은 "custom_scheme://barcode.scan?k1=v2&k2=v2&..."
        //필요한 파라미터값은 key 값에 returnUrl, mode, type 이며
        //바코드 스캔 페이지의 Url Return 을 위해 사용된다. 다만 pyxis_v1 에서는 code 가 아니라 q로 return 하도록 처리한다(pyxisVersion 분기)
        if(requestUrl.toString().indexOf("barcode.scan") > 0) {
            String[] urlParts = requestUrl.toString().split("\\?");
            if(urlParts.length < 2) return true;
            String[] conditionArr = urlParts[1].split("&");
            String type = "barcode";
            String barcodeReturnUrl = null;
            String calledMode = "search";
            for(String key: conditionArr) {
                if(key.startsWith("returnUrl")) {
                    barcodeReturnUrl = key.split("=", -1)[1];
                }
                if(key.startsWith("mode")) {
                    calledMode = key.split("=", -1)[1];
                }
                if(key.startsWith("type")) {
                    type = key.split("=", -1)[1];
                }
            }

            // mode and type start with defaults and split never yields null, so in practice only a
            // missing returnUrl stops the request.
            if(barcodeReturnUrl == null || calledMode == null || type == null) return true;

            UMobileMainActivity.returnUrl = barcodeReturnUrl;
            UMobileMainActivity.mode      = calledMode;
            ((UMobileMainActivity)context).doUrlRequest(calledMode, type);
            return true;
        }

        // 웹뷰 MainUrl check
        // check main url
        if(!checkMainUrl(requestUrl, view)) {
            // URLs that checkMainUrl does not claim get WebView's default handling and load in
            // place.
            return super.shouldOverrideUrlLoading(view, request);
        }

        view.stopLoading();

        String scheme = requestUrl.getScheme();
        String requestString  = requestUrl.toString();
        String pkgName        = null;
        Uri uri;

        // market scheme ?
        if (requestString.startsWith("market://details?id=")
                || requestString.startsWith("market://launch?id="))
        {
            // The full URI is passed on only when it carries extra & parameters for goExternalApp
            // to copy.
            uri = (requestString.contains("&")) ? requestUrl : null;
            pkgName = requestUrl.getQueryParameter("id");

            executeUrl(view, uri, pkgName);
            return true;

        } else if ( scheme != null && !scheme.startsWith("http") )
        {
            // external package & library
            try {
                // Non-http schemes are first opened through ACTION_VIEW. If no activity handles
                // them, lib_apps maps the scheme to a package to launch or fetch. Unmapped schemes
                // are dropped, and true is returned in every case.
                uri = requestUrl;
                executeUrl( view, uri, null );

            } catch ( ActivityNotFoundException anfe ) {
                HashMap<String,String> libApps = getLibApps(context);
                if( libApps.containsKey(scheme) ) {
                    pkgName = libApps.get(scheme);
                    executeUrl(view, null, pkgName);

                }
            }
            return true;
        } else {
            // Remaining http(s) URLs outside the main site load in place when internal or lib
            // hosts, otherwise in an external app.
            uri = requestUrl;
            executeUrl(view, uri, null);
            return true;
        }
    }

    // 웹뷰에서 직접 로드하지 않고 별도 처리할 Url 인지 체크
    public boolean checkMainUrl(Uri requestUrl, WebView view) {
        // Returns true when the app should take over the URL. Outside PYXIS3 that is anything not
        // starting with main_url. PYXIS3 also takes over URLs under main_url that contain an
        // external URL entry. Example: with main_url M, M/page loads in place unless it contains
        // such an entry.
        String mainUrl = view.getContext().getString(getStringId("main_url", view.getContext()));
        String currentUrl = requestUrl.toString();
        if(UMobileMainActivity.pyxisVersion.equals("PYXIS3")) {
            if(!currentUrl.startsWith(mainUrl)) return true;
            return !checkExceptedUrl(currentUrl);
        }
        return !currentUrl.startsWith(mainUrl);
    }
}
