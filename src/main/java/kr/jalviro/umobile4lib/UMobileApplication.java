/*
 * Counts how many activities are resumed and drives the shared beacon manager from that count. The
 * first resume after zero calls runBeaconService, and the pause that brings the count back to zero
 * calls stopScanning. Nothing is called while BeaconManagerProvider has no manager yet.
 */
package kr.jalviro.umobile4lib;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.util.Log;

public class UMobileApplication extends Application {
    /**
     * Resumed minus paused activities, changed only from lifecycle callbacks on the main thread.
     */
    private int foregroundCount = 0;

    @Override
    public void onCreate() {
        super.onCreate();

        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityResumed(Activity activity) {
                foregroundCount++;
                // Only the 0-to-1 step starts the service; when a second activity resumes, the
                // count is 2 and this is skipped.
                if (foregroundCount == 1 && BeaconManagerProvider.isInitialized()) {
                    Log.d("BeaconState", "앱이 포그라운드로 복귀");
                    BeaconManagerProvider.get().runBeaconService();
                } else {
                    Log.d("BeaconState", "BeaconManager가 초기화되지 않음");
                }
            }

            @Override
            public void onActivityPaused(Activity activity) {
                foregroundCount--;
                // A count of 0 means no activity is resumed.
                if (foregroundCount == 0 && BeaconManagerProvider.isInitialized()) {
                    Log.d("BeaconState", "앱이 백그라운드로 감");
                    BeaconManagerProvider.get().stopScanning();
                } else {
                    Log.d("BeaconState", "BeaconManager가 초기화되지 않음");
                }
            }

            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {}

            @Override
            public void onActivityStarted(Activity activity) {}

            @Override
            public void onActivityStopped(Activity activity) {}

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}

            @Override
            public void onActivityDestroyed(Activity activity) {}
        });
    }
}
