/*
 * Keeps one process-wide UMobileBeaconManager, built from the first non-null WebView given to
 * init; get returns null until then, so callers check isInitialized.
 */
package kr.jalviro.umobile4lib;

import android.webkit.WebView;

public class BeaconManagerProvider {
    private static UMobileBeaconManager beaconManager;

    public static void init(WebView webView) {
        if (beaconManager == null && webView != null) {
            beaconManager = new UMobileBeaconManager(webView);
        }
    }

    public static UMobileBeaconManager get() {
        return beaconManager;
    }

    public static boolean isInitialized() {
        return beaconManager != null;
    }
}
