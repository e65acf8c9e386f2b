/*
 * Drives MainActivity's beacon handling end to end against a stub server. Before each test a fresh
 * stub server starts, the AltBeacon singleton is reset, and Bluetooth LE is faked as present and
 * on. The library's BeaconService is bound so ranging can start under Robolectric. Tests log in by
 * answering the page's token script, then hand ranging results straight to the registered
 * notifiers. Assertions read the scripts the app runs in the page and the unread count the stub
 * reports through ApiHandler; the beacon settings arrive from the server after login, so tests
 * wait for them before ranging.
 */
package kr.jalviro.umobile4lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.bluetooth.BluetoothManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import kr.jalviro.umobile4lib.common.ApiHandler;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.service.BeaconService;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import pyxis.PyxisStubServer;

/** Beacon notices against the stub PYXIS server, with a logged-in user and AltBeacon's own BeaconService. */
public class BeaconTest extends MainActivityTestBase {
    /**
     * Granted together so the beacon code finds every location and Bluetooth permission it checks;
     * the permission-dialog test expects exactly this list, in this order, to be requested.
     */
    private static final String[] PERMISSIONS = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_ADVERTISE, Manifest.permission.BLUETOOTH_CONNECT};
    /**
     * Start of the script that stores notification records in local storage; tests append the
     * expected opening of the JSON to check what was stored for a beacon.
     */
    private static final String RECORDS = "setItem('APP_NOTIFICATION_RECORDS'";
    private PyxisStubServer server;
    private BeaconManager beaconManager;

    @Before
    public void setUpDevice() throws Exception {
        server = new PyxisStubServer().start();
        // Clearing the singleton makes getInstanceForApplication below build a manager for this
        // test's context instead of reusing one from an earlier test.
        ReflectionHelpers.setStaticField(BeaconManager.class, "sInstance", null);
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(context.getSystemService(BluetoothManager.class).getAdapter()).setEnabled(true);
        // Without a binder registered for the BeaconService component, binding would not connect
        // under Robolectric and ranging could not start.
        shadowOf(context).setComponentNameAndServiceForBindService(new ComponentName(context, BeaconService.class),
                Robolectric.setupService(BeaconService.class).onBind(new Intent()));
        beaconManager = BeaconManager.getInstanceForApplication(context);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Logs in on the first page load; the next page load runs the beacon service. */
    private void loggedInAndLoaded() {
        // The first load comes from startLoaded; answering the token marks the user logged in, so
        // the second load runs beacon setup, and idling runs what that setup posts.
        startLoaded();
        page.answer("getItem('accessToken')", "\"token-user1\"");
        pageLoaded(string("main_url") + "home");
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void settingsLoaded() throws Exception {
        // Polls the manager's private config map until it is non-empty, meaning the settings
        // response has arrived and been applied.
        await(() -> !((Map<?, ?>) ReflectionHelpers.getField(activity.uMobileBeaconManager, "config")).isEmpty());
    }

    private void range(Beacon... beacons) {
        // Clearing the script record makes a following ran check see only what this ranging round
        // ran.
        page.scripts.clear();
        // Stands in for a scan by calling every registered notifier with the given beacons and a
        // null region.
        beaconManager.getRangingNotifiers().forEach(notifier -> notifier.didRangeBeaconsInRegion(Arrays.asList(beacons), null));
    }

    private Beacon beacon(String id2, String id3, int rssi) {
        return new Beacon.Builder().setId1(string("beacon_uuid")).setId2(id2).setId3(id3).setRssi(rssi).build();
    }

    private long unreadCount() throws Exception {
        HashMap<String, String> param = new HashMap<>();
        param.put("url", string("badge_count_api_url"));
        param.put("method", "GET");
        param.put("accessToken", "token-user1");
        // Asks the stub for user1's unread badge count; each notice the app sends raises it by
        // one, from 2 at server start.
        return (Long) new ApiHandler(param).execute().get().get("data");
    }

    @Test
    public void rangingFollowsTheAppInAndOutOfTheForeground() {
        shadowOf(context).grantPermissions(PERMISSIONS);
        loggedInAndLoaded();
        // One ranged region shows ranging started once permissions and login were both in place.
        assertEquals(1, beaconManager.getRangedRegions().size());

        controller.pause();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(beaconManager.getRangedRegions().isEmpty());

        controller.resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, beaconManager.getRangedRegions().size());
    }

    @Test
    public void aBeaconAtItsBoundaryIsRecordedAndNoticedOncePerInterval() throws Exception {
        shadowOf(context).grantPermissions(PERMISSIONS);
        loggedInAndLoaded();
        settingsLoaded();
        // An rssi of -71 is not accepted while -70 in the next round is, so nothing is recorded
        // and the count stays at 2.
        range(beacon("100", "1", -71));
        assertFalse(page.ran(RECORDS));
        assertEquals(2, unreadCount());

        // an unknown id2 is skipped and the known beacon after it still gets its notice
        range(beacon("999", "1", -40), beacon("100", "1", -70));
        assertTrue(page.ran(RECORDS + ",'{\"100\":{\"1\":{\"rssi\":-70,\"storedDate\":null,"));
        assertTrue(page.ran("setItem('APP_RECNOTI_SMUF_BEACONID','11');window.localStorage.setItem('APP_RECNOTI_SMUF_MESSAGETYPE','smufRecNoti');"));
        // The notice reaches the server in the background, so the count is polled until it reaches
        // 3 rather than read once.
        await(() -> unreadCount() == 3);

        // The same beacon again within its interval writes no record and sends no notice, so the
        // count holds at 3.
        range(beacon("100", "1", -60));
        assertFalse(page.ran(RECORDS));
        assertEquals(3, unreadCount());

        // an empty result reloads the settings, which restarts the interval
        range();
        // Reloading the settings is asynchronous; the beacon's record comes back with a null rssi,
        // and the next sighting sends a fourth notice.
        await(() -> page.ran(RECORDS + ",'{\"100\":{\"1\":{\"rssi\":null,\"storedDate\":null,\"created\":null}"));
        range(beacon("100", "1", -60));
        await(() -> unreadCount() == 4);
    }

    @Test
    public void aSlowServerHoldsUpNeitherThePageNorRangingAndTheSettingsArriveLater() throws Exception {
        shadowOf(context).grantPermissions(PERMISSIONS);
        startLoaded();
        page.answer("getItem('accessToken')", "\"token-user1\"");
        long took;
        // Holding the server's monitor keeps the stub from answering the settings request until
        // the block ends, so the page load and ranging run while that request is still pending.
        synchronized (server) { // the stub answers the beacon settings only after this block
            long started = System.currentTimeMillis();
            pageLoaded(string("main_url") + "home");
            range();
            took = System.currentTimeMillis() - started;
        }
        // Both calls must return well before ApiHandler's read would give up, which shows neither
        // waits for the settings.
        assertTrue("took " + took + " ms, past ApiHandler's read timeout", took < 5000);
        // Ranging is repeated on every poll so that some round arrives after the settings do.
        await(() -> {
            range(beacon("100", "1", -70));
            return page.ran("setItem('APP_RECNOTI_SMUF_BEACONID','11')");
        });
    }

    @Test
    public void aMissingPermissionShowsTheOneTimeDialog() {
        // No permissions are granted here, so instead of ranging the app shows its permission
        // dialog and records in preferences that the dialog was shown.
        loggedInAndLoaded();
        assertEquals(string("beacon_require_permission_content"), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertTrue(context.getSharedPreferences("IS_SHOW_BEACON_POPUP", Context.MODE_PRIVATE).getBoolean("IS_SHOW_BEACON_POPUP", false));
        assertTrue(beaconManager.getRangedRegions().isEmpty());

        clickLatestDialog(AlertDialog.BUTTON_POSITIVE);
        // The positive button requests exactly PERMISSIONS, in the same order.
        assertEquals(Arrays.asList(PERMISSIONS), Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions));
    }
}
