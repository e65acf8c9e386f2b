/*
 * Turns a PUSH_MESSAGE_POPUP broadcast into a call to the page's showPushPopup, with the intent's
 * notice extras packed into one JSON object as the argument, then clears the main activity's
 * shared pubNotiIntent so the same notice is not shown again.
 */
package kr.jalviro.umobile4lib;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;

import org.json.simple.JSONObject;

import kr.jalviro.umobile4lib.common.BaseActivity;

/**
 * PUSH_MESSAGE_POPUP 을 받아 푸시 내용을 페이지의 showPushPopup 으로 보여준다 (한 번만).
 */
public class UMobileBroadcastReceiver extends BroadcastReceiver {
    private final WebView webView;

    public UMobileBroadcastReceiver(WebView webView) {
        this.webView = webView;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!"PUSH_MESSAGE_POPUP".equals(intent.getAction())) return;

        JSONObject message = new JSONObject();
        // A missing extra is stored as a null value, so the page always receives all NOTICE_EXTRAS
        // keys, some possibly null.
        for (String key : BaseActivity.NOTICE_EXTRAS) {
            message.put(key, intent.getStringExtra(key));
        }
        webView.evaluateJavascript("showPushPopup(" + message.toJSONString() + ");", null);
        UMobileMainActivity.pubNotiIntent = null;
    }
}
