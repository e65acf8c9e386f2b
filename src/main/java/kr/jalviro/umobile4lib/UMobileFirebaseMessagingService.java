/*
 * Receives push messages and shows each one as a notification that opens the app's launch
 * activity. Pushes carrying both messageType and message also send an in-app popup broadcast; all
 * others mark the launch intent to open the notice page. setFcmToken fetches the registration
 * token asynchronously and writes it into the page's localStorage as FCM_TOKEN, logging and
 * writing nothing on failure.
 */
package kr.jalviro.umobile4lib;

import android.app.NotificationManager;
import android.content.Intent;
import android.util.Log;
import android.webkit.WebView;

import androidx.core.app.NotificationCompat;

import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

import kr.jalviro.umobile4lib.common.BaseActivity;

public class UMobileFirebaseMessagingService extends FirebaseMessagingService {

    /* 푸시 수신: 알림을 띄우고, 앱이 화면에 있으면 바로 팝업되도록 broadcast */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Map<String, String> data = remoteMessage.getData();

        Intent intent = getPackageManager().getLaunchIntentForPackage(getPackageName());
        // Both keys are needed for a popup; a push with only a title and a message takes the
        // notice-page branch.
        boolean isPopup = data.containsKey("messageType") && data.containsKey("message");
        if (isPopup) {
            for (String key : BaseActivity.NOTICE_EXTRAS) {
                intent.putExtra(key, data.get(key));
            }
        } else {
            intent.putExtra("myNoticeUrl", true);
        }
        // The current time, cut to an int, is both the notification id and the PendingIntent
        // request code, so pushes arriving in different milliseconds don't replace each other.
        int notificationId = (int) System.currentTimeMillis();
        NotificationCompat.Builder builder = BaseActivity.buildNoticeNotification(this, notificationId, intent)
                .setContentTitle(data.get("title"))
                .setContentText(data.get("message"));
        getSystemService(NotificationManager.class).notify(notificationId, builder.build());

        if (isPopup) sendBroadcast(BaseActivity.buildNotificationIntent(intent, false));
    }

    /* FCM 토큰을 페이지 localStorage 에 저장 */
    public void setFcmToken(WebView view) {
        FirebaseApp.initializeApp(view.getContext());
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(task -> {
            if (!task.isSuccessful()) {
                Log.w("FCM", "Fetching FCM registration token failed", task.getException());
                return;
            }
            view.evaluateJavascript("window.localStorage.setItem('FCM_TOKEN','" + task.getResult() + "');", null);
        });
    }
}
