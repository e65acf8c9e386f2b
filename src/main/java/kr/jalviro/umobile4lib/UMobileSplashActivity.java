/*
 * Shows the splash layout and finishes itself after SPLASH_DELAY, 1500 milliseconds, posted to the
 * main looper. It sets no result, so the caller only sees it close.
 */
package kr.jalviro.umobile4lib;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import kr.jalviro.umobile4lib.common.BaseActivity;

public class UMobileSplashActivity extends BaseActivity {
    private static final long SPLASH_DELAY = 1500;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getResId("activity_splash", "layout", this));
        new Handler(Looper.getMainLooper()).postDelayed(this::finish, SPLASH_DELAY);
    }
}
