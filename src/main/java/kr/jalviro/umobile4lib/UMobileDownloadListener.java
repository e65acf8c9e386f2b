/*
 * Hands downloads started in the WebView to the system DownloadManager. The file goes to the
 * public Downloads folder under a name guessed from the URL, the Content-Disposition header and
 * the MIME type. A toast is then shown through the hosting BaseActivity, which the WebView's
 * context must be.
 */
package kr.jalviro.umobile4lib;

import android.app.DownloadManager;
import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.URLUtil;
import android.webkit.WebView;
import android.widget.Toast;

import kr.jalviro.umobile4lib.common.BaseActivity;

public class UMobileDownloadListener implements DownloadListener {
    private final WebView webView;

    public UMobileDownloadListener(WebView webView) {
        this.webView = webView;
    }

    /* 다운로드 링크는 DownloadManager 로 받는다 */
    @Override
    public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimeType, long contentLength) {
        Context context = webView.getContext();
        String fileName = URLUtil.guessFileName(url, contentDisposition, mimeType);

        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
        request.setMimeType(mimeType);
        request.addRequestHeader("User-Agent", userAgent);
        // Forwards the WebView's cookies for this URL, so a download behind a login reaches the
        // server with the same session as the page.
        request.addRequestHeader("Cookie", CookieManager.getInstance().getCookie(url));
        request.setTitle(fileName);
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);
        // enqueue returns at once and the system service runs the transfer; the completion
        // notification stays visible after it finishes.
        context.getSystemService(DownloadManager.class).enqueue(request);

        ((BaseActivity) context).showToastMessage(Toast.makeText(context,
                context.getString(BaseActivity.getStringId("download_file", context)), Toast.LENGTH_LONG));
    }
}
