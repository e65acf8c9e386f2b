/*
 * Sends FCM data messages to the app's messaging service and takes the notification it posts.
 * MainActivity is then started with the intent that notification would open, or is already running
 * when the message arrives. The tests check where a tap leads, when a popup notice is shown in the
 * page and how often, and which notifications are posted or removed when the activity stops. A
 * stub server supplies the unread count in the one test that needs it.
 */
package kr.jalviro.umobile4lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;

import com.google.firebase.messaging.RemoteMessage;

import kr.ac.calmetor.umobile2.MainActivity;

import org.json.simple.JSONValue;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import pyxis.PyxisStubServer;

public class PushNoticeTest extends MainActivityTestBase {
    /**
     * A popup notice; its data is parsed back out of showPushPopup calls and compared as a whole
     * map.
     */
    private static final Map<String, String> NOTICE = Map.of("title", "추천 도서", "messageType", "smufRecNoti", "message", "3층 신착 도서", "beaconId", "11");

    private List<Notification> notifications() {
        return shadowOf(context.getSystemService(NotificationManager.class)).getAllNotifications();
    }

    /** A data message reaches the FCM service; returns the intent its notification opens. */
    private Intent receive(String... data) {
        RemoteMessage.Builder message = new RemoteMessage.Builder("umobile@fcm.googleapis.com");
        // Arguments alternate key and value.
        for (int i = 0; i < data.length; i += 2) message.addData(data[i], data[i + 1]);
        Robolectric.setupService(UMobileFirebaseMessagingService.class).onMessageReceived(message.build());
        shadowOf(Looper.getMainLooper()).idle();
        // The newest notification must use the app's channel and open MainActivity.
        Notification notification = notifications().get(notifications().size() - 1);
        assertEquals(string("notification_channel_id"), notification.getChannelId());
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        return tap;
    }

    private String[] beaconNotice() {
        // Flattens NOTICE into alternating key and value arguments for receive.
        return NOTICE.entrySet().stream().flatMap(e -> Stream.of(e.getKey(), e.getValue())).toArray(String[]::new);
    }

    /** How many times the page's showPushPopup was called with the notice. */
    private long popupsShown() {
        return page.scripts.stream().filter(script -> script.startsWith("showPushPopup("))
                .filter(script -> NOTICE.equals(JSONValue.parse(script.substring(14, script.length() - 2)))).count();
    }

    @Test
    public void tappingANoticeOpensTheMyNoticePage() {
        Intent tap = receive("title", "새 알림", "body", "대출 도서 반납일이 다가옵니다.");
        skipPermissionGuide();
        start(tap);
        // A notice without a popup type opens the my-notice page.
        assertEquals(string("my_notice_page_url"), page.getLastLoadedUrl());
    }

    @Test
    public void tappingAPopupNoticeShowsItInThePageOnce() {
        Intent tap = receive(beaconNotice());
        skipPermissionGuide();
        start(tap);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, popupsShown());
        // The pending intent is cleared once the popup is shown, so the pause and resume below do
        // not show it again.
        assertNull(UMobileMainActivity.pubNotiIntent);

        controller.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, popupsShown());
    }

    @Test
    public void aPopupNoticeIsShownAtOnceWhenTheAppIsInTheForeground() {
        startLoaded();
        receive(beaconNotice());
        // With the app already in the foreground, the popup is shown without a tap.
        assertEquals(1, popupsShown());
    }

    @Test
    public void stoppingWhileLoggedInPostsTheUnreadCount() throws Exception {
        PyxisStubServer server = new PyxisStubServer().start();
        try {
            startLoaded();
            page.answer("getItem('accessToken')", "\"token-user1\"");
            controller.pause().stop();
            // Stopping while logged in fetches the unread count in the background, so the test
            // waits for the notification.
            await(() -> notifications().size() == 1);
        } finally {
            server.stop();
        }
        Notification unread = notifications().get(0);
        // The count from the stub becomes the notification number, and its tap intent carries the
        // myNoticeUrl flag.
        assertEquals(2, unread.number);
        assertTrue(shadowOf(unread.contentIntent).getSavedIntent().getBooleanExtra("myNoticeUrl", false));
    }

    @Test
    public void stoppingLoggedOutOrOpeningMyNoticesRemovesNotifications() {
        startLoaded();
        receive(beaconNotice());
        // Visiting the my-notice page removes the posted notifications.
        page.getWebViewClient().doUpdateVisitedHistory(webView, string("my_notice_page_url"), false);
        assertTrue(notifications().isEmpty());

        receive(beaconNotice());
        // The token was never answered here, so stopping happens logged out and also removes them.
        controller.pause().stop();
        assertTrue(notifications().isEmpty());
    }
}
