/*
 * Checks the splash screen and the permission guide. The splash shows a background and finishes by
 * itself after a delay. MainActivity starts the guide until it has been confirmed. The guide's
 * result, passed back with task PERMISSION_REQUEST, makes MainActivity request the permissions not
 * yet granted, or show the deny toast when the guide was backed out of.
 */
package kr.jalviro.umobile4lib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;

import kr.jalviro.umobile4lib.common.BaseActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

public class SplashAndPermissionTest extends MainActivityTestBase {

    @Test
    public void splashShowsItsLayoutThenFinishesByItself() {
        UMobileSplashActivity splash = Robolectric.buildActivity(UMobileSplashActivity.class).setup().get();
        ViewGroup content = splash.findViewById(android.R.id.content);
        // A background on the first child of content shows the layout was inflated.
        assertNotNull(content.getChildAt(0).getBackground());
        assertFalse(splash.isFinishing());

        // Two seconds of idling runs the delayed finish.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(splash.isFinishing());
    }

    @Test
    public void guideIsNotShownOnceConfirmed() {
        skipPermissionGuide();
        start(null);
        assertNull(startedActivity(UMobilePermissionActivity.class));
    }

    @Test
    public void confirmingStoresTheChoiceAndRequestsThePermissionsNotGranted() {
        // Camera is granted beforehand, so it is left out of the requested list.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        start(null);
        Intent guide = startedActivity(UMobilePermissionActivity.class);

        UMobilePermissionActivity permission = Robolectric.buildActivity(UMobilePermissionActivity.class, guide).setup().get();
        permission.findViewById(BaseActivity.getResId("confirm_button", "id", permission)).performClick();
        ShadowActivity shadowGuide = shadowOf(permission);
        assertTrue(permission.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowGuide.getResultCode());
        assertEquals("PERMISSION_REQUEST", shadowGuide.getResultIntent().getStringExtra("task"));
        // Confirming writes false, so the guide is not shown on later starts.
        assertFalse(context.getSharedPreferences("IS_SHOW_PERMISSION_GUIDE", Context.MODE_PRIVATE)
                .getBoolean("IS_SHOW_PERMISSION_GUIDE", true));

        // Relaying the result makes MainActivity request the rest, in the order asserted.
        shadowOf(activity).receiveResult(guide, shadowGuide.getResultCode(), shadowGuide.getResultIntent());
        String[] requested = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        assertArrayEquals(new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_ADVERTISE}, requested);
    }

    @Test
    public void backingOutOfTheGuideShowsTheDenyToast() {
        start(null);
        Intent guide = startedActivity(UMobilePermissionActivity.class);

        UMobilePermissionActivity permission = Robolectric.buildActivity(UMobilePermissionActivity.class, guide).setup().get();
        // Backing out cancels but still tags the result with the task, so MainActivity can tell it
        // apart.
        permission.onBackPressed();
        ShadowActivity shadowGuide = shadowOf(permission);
        assertEquals(Activity.RESULT_CANCELED, shadowGuide.getResultCode());
        assertEquals("PERMISSION_REQUEST", shadowGuide.getResultIntent().getStringExtra("task"));

        shadowOf(activity).receiveResult(guide, shadowGuide.getResultCode(), shadowGuide.getResultIntent());
        assertEquals(string("deny_req_permissions"), ShadowToast.getTextOfLatestToast());
    }
}
