/*
 * Keeps the WebView it was built with and exposes no methods to the page.
 */
package kr.jalviro.umobile4lib.common;

import android.webkit.WebView;

/**
 * 웹 페이지에 NATIVE 로 등록되는 JavaScript 브리지.
 */
public class WebViewInterface {
    private final WebView webView;

    public WebViewInterface(WebView webView) {
        this.webView = webView;
    }
}
