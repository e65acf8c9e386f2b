/*
 * Holds two process-wide URL lists in static fields, one internal and one external. The setters
 * replace the list reference rather than copying it, and the getters return that same list, so
 * every caller shares one instance until the next set.
 */
package kr.jalviro.umobile4lib;

import java.util.ArrayList;
import java.util.List;

/**
 * WebView 안에서 여는 내부 URL 과 밖으로 보내는 외부 URL 목록.
 * BaseActivity.fetchAndStoreUrlConfigurations 가 첫 페이지 로드 때 채운다.
 */
public class WebViewUrlManager {
    private static List<String> internalUrls = new ArrayList<>();
    private static List<String> externalUrls = new ArrayList<>();

    public static List<String> getInternalUrls() {
        return internalUrls;
    }

    public static List<String> getExternalUrls() {
        return externalUrls;
    }

    public static void setInternalUrls(List<String> urls) {
        internalUrls = urls;
    }

    public static void setExternalUrls(List<String> urls) {
        externalUrls = urls;
    }
}
