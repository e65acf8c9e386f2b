/*
 * Gathers behaviour shared by the UMobile screens as methods that act on a passed Context or
 * WebView: page localStorage access through evaluateJavascript, dialogs, permissions,
 * notifications and the badge-count request. Static fields hold the login flag, bearer token and
 * member number for the whole process. The localStorage reads fill them asynchronously, so code
 * that reads them right after a call may still see the old value. Resources are found by name at
 * runtime, so a renamed resource fails only when it is used.
 */
package kr.jalviro.umobile4lib.common;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.activity.ComponentActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import kr.jalviro.umobile4lib.UMobileMainActivity;
import kr.jalviro.umobile4lib.WebViewUrlManager;

/**
 * UMobile 화면들의 공통 기능. UMobileBeaconManager 처럼 new 로 만들어지는 하위 클래스도 있으므로
 * 각 기능은 this 가 아니라 인자로 받은 Context / WebView 로 동작한다.
 */
public class BaseActivity extends ComponentActivity {
    /**
     * Set by checkUserLogined; it is true only when the stored token is a non-empty string.
     */
    public static boolean isLogined = false;
    /**
     * Bearer token copied from page localStorage by setAccessToken and sent with the badge-count
     * request; it is null when the page has none.
     */
    public static String pyxisAuthToken;
    /**
     * Written to tags by UMobileNFCActivity in write mode.
     */
    public static String mobileMemberNo;

    /* 푸시 알림 팝업 내용을 담는 extra 이름들 */
    public static final String[] NOTICE_EXTRAS = {"title", "messageType", "message", "beaconId"};

    /**
     * evaluateJavascript returns the result JSON-encoded, for example "\"abc\"" for a stored value
     * or "null" for a missing item.
     */
    private static final String ACCESS_TOKEN_SCRIPT = "window.localStorage.getItem('accessToken')";

    /**
     * getIdentifier returns 0 when no resource has that name and type, and a later lookup of id 0
     * throws Resources.NotFoundException.
     */
    public static int getResId(String name, String type, Context context) {
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }

    public static int getStringId(String key, Context context) {
        return getResId(key, "string", context);
    }

    // evaluateJavascript 의 결과(JSON)를 문자열로 변환, 값이 없으면 null
    private static String jsValue(String value) {
        // For example, "\"abc\"" parses to abc, while "null" parses to null, so a missing item and
        // a Java null both end as null.
        Object parsed = value == null ? null : JSONValue.parse(value);
        return parsed == null ? null : parsed.toString();
    }

    private static String appVersion(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    /* 루팅 기기 체크: su 바이너리가 있으면 안내 후 종료 */
    public void checkDeviceIsRooting(Context context) {
        // Stops at the first path that exists; the dialog cannot be dismissed, and its button
        // finishes the activity held by the context.
        for (String path : new String[]{"/system/bin/su", "/system/xbin/su", "/system/sbin/su", "/su/bin/su"}) {
            if (new File(path).exists()) {
                new AlertDialog.Builder(context)
                        .setMessage(context.getString(getStringId("rooting_device", context)))
                        .setCancelable(false)
                        .setPositiveButton(context.getString(getStringId("ok", context)), (dialog, which) -> ((Activity) context).finish())
                        .show();
                return;
            }
        }
    }

    public void showToastMessage(Toast toast) {
        toast.show();
    }

    public void confirmFinish(Context context) {
        new AlertDialog.Builder(context)
                .setMessage(context.getString(getStringId("confirm_finish", context)))
                .setPositiveButton(context.getString(getStringId("ok", context)), (dialog, which) -> ((Activity) context).finish())
                .setNegativeButton(context.getString(getStringId("cancel", context)), null)
                .show();
    }

    public void webViewGoBack(WebView view) {
        if (view.canGoBack()) {
            view.goBack();
        } else {
            confirmFinish(view.getContext());
        }
    }

    public void setDeviceInfoIntoStorage(WebView view) {
        // Each value goes through JSONValue.toJSONString, so it lands in the script as a quoted,
        // escaped literal; for example, model A1 becomes setItem('DEVICE_MODEL',"A1").
        view.evaluateJavascript("window.localStorage.setItem('DEVICE_MODEL'," + JSONValue.toJSONString(Build.MODEL) + ");" +
                "window.localStorage.setItem('DEVICE_OS_VERSION'," + JSONValue.toJSONString(Build.VERSION.RELEASE) + ");" +
                "window.localStorage.setItem('DEVICE_APP_VERSION'," + JSONValue.toJSONString(appVersion(view.getContext())) + ");", null);
    }

    public static void buildNotificationChannel(Context context) {
        // Creating a channel again with an existing id adds no duplicate; this runs before every
        // notice notification.
        NotificationChannel channel = new NotificationChannel(
                context.getString(getStringId("notification_channel_id", context)),
                context.getString(getStringId("notification_channel_name", context)),
                NotificationManager.IMPORTANCE_HIGH);
        context.getSystemService(NotificationManager.class).createNotificationChannel(channel);
    }

    /* 웹 페이지 localStorage 의 accessToken 으로 로그인 여부 확인 */
    public void checkUserLogined(WebView view) {
        view.evaluateJavascript(ACCESS_TOKEN_SCRIPT, value -> {
            String token = jsValue(value);
            // An empty token counts as logged out, just like a missing item.
            isLogined = token != null && !token.isEmpty();
        });
    }

    public void setAccessToken(WebView view) {
        // This runs asynchronously, so pyxisAuthToken changes only after the page answers.
        view.evaluateJavascript(ACCESS_TOKEN_SCRIPT, value -> pyxisAuthToken = jsValue(value));
    }

    /* main_url 의 cookie_name 쿠키에 담긴 회원번호, 없으면 null */
    public String getAuthentication(WebView view) {
        Context context = view.getContext();
        String cookies = CookieManager.getInstance().getCookie(context.getString(getStringId("main_url", context)));
        if (cookies == null) return null;
        String name = context.getString(getStringId("cookie_name", context));
        // The cookie header looks like "a=1; b=2". Each part is trimmed and split at the first
        // "=", so a value that contains "=" stays whole; for example, "mno=12=3" gives "12=3" for
        // the name mno.
        for (String cookie : cookies.split(";")) {
            String[] pair = cookie.trim().split("=", 2);
            if (pair.length == 2 && pair[0].equals(name)) return pair[1];
        }
        return null;
    }

    public boolean checkNetworkState(WebView view) {
        Context context = view.getContext();
        NetworkInfo network = context.getSystemService(ConnectivityManager.class).getActiveNetworkInfo();
        if (network != null && network.isConnected()) return true;

        // The dialog cannot be cancelled; Retry reloads the WebView.
        new AlertDialog.Builder(context)
                .setTitle(context.getString(getStringId("no_internet_title", context)))
                .setMessage(context.getString(getStringId("no_internet_content", context)))
                .setCancelable(false)
                .setPositiveButton(context.getString(getStringId("retry", context)), (dialog, which) -> view.reload())
                .show();
        return false;
    }

    /* 페이지가 알려주는 최신 앱 버전보다 낮으면 업데이트 안내 */
    public void checkAppVersion(WebView view) {
        Context context = view.getContext();
        view.evaluateJavascript("window.localStorage.getItem('LATEST_APP_VERSION')", value -> {
            String latest = jsValue(value);
            // For example, installed 1.2 against latest 1.10 compares 2 with 10, so the update
            // dialog is shown.
            if (latest != null && compareVersion(appVersion(context), latest) < 0) {
                showUpdateDialog(context, "update_content");
            }
        });
    }

    /* 페이지가 알려주는 최소 OS(SDK) 버전보다 낮으면 업데이트 안내 */
    public void checkAvailableOSVersion(WebView view) {
        Context context = view.getContext();
        view.evaluateJavascript("window.localStorage.getItem('MIN_OS_VERSION')", value -> {
            String minSdk = jsValue(value);
            // MIN_OS_VERSION holds an API level; for example, "29" shows the forced-update text on
            // devices below API 29, though the dialog still offers Later.
            if (minSdk != null && Build.VERSION.SDK_INT < Integer.parseInt(minSdk)) {
                showUpdateDialog(context, "update_content_force");
            }
        });
    }

    /**
     * Compares dot-separated numeric parts from left to right and treats missing parts as 0, so
     * 1.2 equals 1.2.0 and 1.10 is greater than 1.9. The sign of the result follows
     * Integer.compare.
     */
    private static int compareVersion(String current, String latest) {
        String[] a = current.split("\\."), b = latest.split("\\.");
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            int x = i < a.length ? Integer.parseInt(a[i]) : 0;
            int y = i < b.length ? Integer.parseInt(b[i]) : 0;
            if (x != y) return Integer.compare(x, y);
        }
        return 0;
    }

    private void showUpdateDialog(Context context, String contentKey) {
        new AlertDialog.Builder(context)
                .setTitle(context.getString(getStringId("update_title", context)))
                .setMessage(context.getString(getStringId(contentKey, context)))
                .setPositiveButton(context.getString(getStringId("update", context)), (dialog, which) ->
                        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + context.getPackageName()))))
                .setNegativeButton(context.getString(getStringId("later", context)), null)
                .show();
    }

    /* 내부 URL: main_url 의 scheme+host, 외부 URL: lib_exc_urls */
    public void fetchAndStoreUrlConfigurations() {
        Uri mainUri = Uri.parse(getString(getStringId("main_url", this)));
        WebViewUrlManager.setInternalUrls(Collections.singletonList(mainUri.getScheme() + "://" + mainUri.getHost()));
        // Arrays.asList gives a fixed-size list backed by the resource array.
        WebViewUrlManager.setExternalUrls(Arrays.asList(getResources().getStringArray(getResId("lib_exc_urls", "array", this))));
    }

    /* 앱 scheme 으로 호출된 url 을 페이지의 autoLogin 으로 전달 */
    public void autoLogin(WebView view) {
        String calledUrl = UMobileMainActivity.calledUrl;
        // Nothing happens unless calledUrl is set. The page is first asked whether autoLogin
        // exists as a function, and autoLogin is called only on a "true" answer.
        if (calledUrl == null) return;
        view.evaluateJavascript("(function() { return typeof autoLogin === 'function' })();", isFunctionExist -> {
            if ("true".equals(isFunctionExist)) {
                // The URL is inserted as a JSON string literal, with its quotes and backslashes
                // escaped.
                view.evaluateJavascript("autoLogin(" + JSONValue.toJSONString(calledUrl) + ");", null);
            }
        });
    }

    public void requestAllPermissions(WebView view) {
        List<String> permissions = new ArrayList<>(Arrays.asList(Manifest.permission.CAMERA,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION));
        // POST_NOTIFICATIONS exists from API 33 and the Bluetooth runtime permissions from API 31;
        // older systems skip them.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            permissions.add(Manifest.permission.POST_NOTIFICATIONS);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            permissions.addAll(Arrays.asList(Manifest.permission.BLUETOOTH_SCAN,
                    Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_ADVERTISE));
        }
        // Only permissions not yet granted are requested, and an empty list skips the system
        // prompt entirely.
        List<String> notAllowed = new ArrayList<>();
        for (String permission : permissions) {
            if (!checkPermissionAllowed(view.getContext(), permission)) notAllowed.add(permission);
        }
        requestPermission(view.getContext(), notAllowed);
    }

    public boolean checkPermissionAllowed(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    public void requestPermission(Context context, List<String> permissions) {
        if (permissions.isEmpty()) return;
        // Results return to the activity with request code REQUEST_PERMISSIONS.
        ActivityCompat.requestPermissions((Activity) context, permissions.toArray(new String[0]), UMobileMainActivity.REQUEST_PERMISSIONS);
    }

    /* 푸시 알림 내용을 화면 팝업용 PUSH_MESSAGE_POPUP broadcast 로 (receiver 는 export 되지 않으므로 package 지정) */
    public static Intent buildNotificationIntent(Intent intent, boolean isBackground) {
        Intent popupIntent = new Intent("PUSH_MESSAGE_POPUP");
        // The source intent needs an explicit component; its package limits the broadcast to this
        // app.
        popupIntent.setPackage(intent.getComponent().getPackageName());
        for (String key : NOTICE_EXTRAS) {
            popupIntent.putExtra(key, intent.getStringExtra(key));
        }
        popupIntent.putExtra("isBackground", isBackground);
        return popupIntent;
    }

    /* notification_channel_id 채널의 알림: 누르면 intent 로 MainActivity 를 연다 */
    public static NotificationCompat.Builder buildNoticeNotification(Context context, int requestCode, Intent intent) {
        buildNotificationChannel(context);
        // FLAG_UPDATE_CURRENT replaces the extras of an existing PendingIntent with the same
        // request code, so the badge notification, always code 0, carries the latest intent.
        // FLAG_IMMUTABLE keeps receivers from changing it.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, requestCode, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        return new NotificationCompat.Builder(context, context.getString(getStringId("notification_channel_id", context)))
                .setSmallIcon(getResId("ic_scanning_beacon", "drawable", context))
                .setAutoCancel(true)
                .setContentIntent(pendingIntent);
    }

    public void removeNotification(Context context) {
        // Removes every notification this app has posted, push and badge alike.
        context.getSystemService(NotificationManager.class).cancelAll();
    }

    /* 읽지 않은 알림 수를 조회해 1건 이상이면 내 알림 페이지로 가는 알림을 띄운다 */
    public void setNotificationAndBadgeCount(WebView view) {
        Context context = view.getContext();
        HashMap<String, String> param = new HashMap<>();
        param.put("url", context.getString(getStringId("badge_count_api_url", context)));
        param.put("method", "GET");
        param.put("accessToken", pyxisAuthToken);
        // The request runs off the main thread, which calls this when the app stops.
        new Thread(() -> {
            try {
                // get() blocks this worker until the AsyncTask returns the parsed object or null.
                JSONObject jsonObject = new ApiHandler(param).execute().get();
                // Only a Boolean true under success counts; a missing key or the string "true" is
                // treated as failure.
                if (jsonObject == null || !Boolean.TRUE.equals(jsonObject.get("success"))) {
                    Log.w("BADGE", "unread count Fail");
                    return;
                }
                // json-simple parses integers as Long, hence the Number cast; for example, data 2
                // gives a count of 2, which fills the unread_notifications format and the badge
                // number.
                int count = ((Number) jsonObject.get("data")).intValue();
                if (count <= 0) return;

                Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
                intent.putExtra("myNoticeUrl", true);
                NotificationCompat.Builder builder = buildNoticeNotification(context, 0, intent)
                        .setContentTitle(context.getString(getStringId("app_name", context)))
                        .setContentText(context.getString(getStringId("unread_notifications", context), count))
                        .setNumber(count);
                // Id 0 is reused every time, so a newer count replaces the earlier badge
                // notification instead of adding another.
                context.getSystemService(NotificationManager.class).notify(0, builder.build());
            } catch (Exception e) {
                Log.e("BADGE", "setNotificationAndBadgeCount Error! " + e.getMessage());
            }
        }).start();
    }
}
