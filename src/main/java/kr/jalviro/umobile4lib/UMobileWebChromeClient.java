/*
 * Connects the WebView's file chooser and geolocation prompts to the app. A file request keeps the
 * page's callback in filePathCallback and opens the chooser through the main activity. The
 * activity later passes the outcome to doFileUpload or cancelFileUpload, each of which answers the
 * callback once and clears it. Geolocation is granted only when useGps is set and fine location is
 * held.
 */
package kr.jalviro.umobile4lib;

import android.Manifest;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.GeolocationPermissions;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import kr.jalviro.umobile4lib.common.BaseActivity;

public class UMobileWebChromeClient extends WebChromeClient {
    private final WebView webView;
    private ValueCallback<Uri[]> filePathCallback;

    public UMobileWebChromeClient(WebView webView) {
        this.webView = webView;
    }

    /* 파일 업로드: 선택 화면은 MainActivity 의 FILE_UPLOAD launcher 로 연다 */
    @Override
    public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> callback, FileChooserParams fileChooserParams) {
        // Any earlier request still pending is answered with null first, so no callback is left
        // unanswered when a new one replaces it.
        cancelFileUpload();
        filePathCallback = callback;
        ((UMobileMainActivity) webView.getContext()).doLaunch(fileChooserParams.createIntent(), "FILE_UPLOAD");
        return true;
    }

    public void doFileUpload(Intent data) {
        if (filePathCallback == null) return;
        Uri[] uris = null;
        // Multiple selections arrive as ClipData and win over the single data URI; with no data at
        // all, null is sent, which the WebView treats as a cancel.
        if (data != null && data.getClipData() != null) {
            ClipData clipData = data.getClipData();
            uris = new Uri[clipData.getItemCount()];
            for (int i = 0; i < uris.length; i++) {
                uris[i] = clipData.getItemAt(i).getUri();
            }
        } else if (data != null && data.getData() != null) {
            uris = new Uri[]{data.getData()};
        }
        filePathCallback.onReceiveValue(uris);
        filePathCallback = null;
    }

    public void cancelFileUpload() {
        if (filePathCallback == null) return;
        filePathCallback.onReceiveValue(null);
        filePathCallback = null;
    }

    /* 페이지 위치정보 요청: use_gps 이고 위치 권한이 있을 때만 허용 */
    @Override
    public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
        Context context = webView.getContext();
        boolean allow = UMobileMainActivity.useGps
                && ((BaseActivity) context).checkPermissionAllowed(context, Manifest.permission.ACCESS_FINE_LOCATION);
        // Passing false for retain means the decision is not remembered, so the prompt returns on
        // the next request.
        callback.invoke(origin, allow, false);
    }
}
