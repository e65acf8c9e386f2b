/*
 * Scans for iBeacons of one configured UUID from inside a WebView-hosting screen, and turns
 * sightings into throttled notification records and server calls. The constructor builds the
 * region and a silent notification channel. runBeaconService passes several gates (feature flag,
 * login, Bluetooth support, permissions and Bluetooth state, no region already ranged), loads
 * per-beacon settings on a worker thread, registers the parser and notifiers, and starts
 * foreground-service scanning. Each ranging batch is matched against config by major and minor,
 * filtered by signal strength, and throttled per beacon in readBeacons. readBeacons is mirrored
 * into the page's localStorage, and a recommend API call is fired off the main thread.
 */
package kr.jalviro.umobile4lib;

import android.app.AlertDialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import androidx.core.app.NotificationCompat;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutionException;

import kr.jalviro.umobile4lib.common.ApiHandler;
import kr.jalviro.umobile4lib.common.BaseActivity;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.BeaconParser;
import org.altbeacon.beacon.Identifier;
import org.altbeacon.beacon.MonitorNotifier;
import org.altbeacon.beacon.RangeNotifier;
import org.altbeacon.beacon.Region;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class UMobileBeaconManager extends BaseActivity {
    /**
     * Message types in this list build the request URL from beacon_recommend_api; every other type
     * uses beacon_recommend_api_2.
     */
    private final List<String> COM_NOTI_MESSAGE_TYPES = Arrays.asList("holds", "ccl", "fcl", "overdue");

    /**
     * Maps each id2 string to an object keyed by id3 string, whose value is a JSON array of
     * settings; only the first element is read when ranging.
     */
    private JSONObject config = new JSONObject();
    /**
     * Mirrors config's id2/id3 keys, each holding a record with rssi, created and storedDate; the
     * whole object is serialized into localStorage.
     */
    private JSONObject readBeacons = new JSONObject();
    /**
     * Cleared once when no default Bluetooth adapter exists; it then blocks every later service
     * start.
     */
    private boolean isSupported = true;

    private BeaconManager beaconManager;
    private Region region;

    /**
     * Both dialogs stay null until the first permission check builds them, and they are reused
     * afterwards.
     */
    private AlertDialog permissionDialog;
    private AlertDialog bluetoothDialog;

    private Context mContext;
    private WebView view;

    /**
     * When useBeacon is false nothing is initialised, so beaconManager and region stay null;
     * startScanning and stopScanning repeat the same flag check before touching them.
     */
    public UMobileBeaconManager(WebView view) {
        mContext = view.getContext();
        this.view = view;

        if (UMobileMainActivity.useBeacon) {
            beaconManager = BeaconManager.getInstanceForApplication(mContext);

            String savedUUID = mContext.getResources().getString(getStringId("beacon_uuid", mContext));
            // Only id1 (the UUID) is fixed; null id2 and id3 let the region match every major and
            // minor under that UUID.
            region = new Region("SMUF", Identifier.parse(savedUUID), null, null);
            permissionDialog = null;
            bluetoothDialog = null;

            buildBeaconChannel();
            checkYourDevice();
        }
    }
    /**
     * Because isSupported is cleared before the dialog is shown, the warning appears at most once
     * per instance.
     */
    private void checkYourDevice() {
        if (isSupported && BluetoothAdapter.getDefaultAdapter() == null) {
            isSupported = false;
            new AlertDialog.Builder(mContext)
                    .setMessage(mContext.getResources().getString(getStringId("bluetooth_not_supported", mContext)))
                    .setPositiveButton(mContext.getResources().getString(getStringId("ok", mContext)), null)
                    .show();
        }
    }

    /**
     * Blocks on the HTTP request, then, for each id2 in the response, replaces config and
     * readBeacons entries on the main thread. The new records start with null values, so a reload
     * resets the notify throttle for every listed beacon. An id2 missing from the response keeps
     * its old entries.
     */
    private void loadBeaconSettings() {
        try {
            // 서버와 통신 객체 생성
            HashMap<String, String> param = new HashMap<>();
            param.put("url", mContext.getResources().getString(getStringId("beacon_config_api", mContext)));
            param.put("method", "GET");
            ApiHandler invoke = new ApiHandler(param);
            // get() blocks the calling thread until the request finishes, so callers run this off the
            // main thread.
            JSONObject jsonObject = invoke.execute().get();
            if (jsonObject == null) {
                return;
            }
            // 비즈니스 로직 실행
            if ((Boolean) jsonObject.get("success")) {
                JSONObject entries = (JSONObject) jsonObject.get("data");
                if (entries == null) {
                    return;
                }
                // Applied on the main thread, where the range notifier reads config and readBeacons.
                view.post(() -> {
                    for (Object id2 : entries.keySet()) {
                        JSONObject id3Configs = (JSONObject) entries.get(id2);

                        JSONObject rowsData = new JSONObject();
                        for (Object id3 : id3Configs.keySet()) {
                            JSONObject record = new JSONObject();
                            record.put("rssi", null);
                            record.put("created", null);
                            record.put("storedDate", null);
                            rowsData.put(id3, record);
                        }

                        config.put(id2, id3Configs);
                        readBeacons.put(id2, rowsData);
                    }
                });
            } else {
                Log.w("BEACON", "loadBeaconSettings Fail " + jsonObject.get("data"));
            }
        } catch (ExecutionException | InterruptedException e) {
            Log.e("BEACON", "loadBeaconSettings Error! " + e.getMessage());
        }
    }

    /**
     * Channel creation must happen before setBeaconNotification, which looks this channel up by
     * the same id. Importance is lowered to none after construction and badge and sound are turned
     * off, keeping the scanning notification unobtrusive.
     */
    private void buildBeaconChannel() {
        String channelId = mContext.getResources().getString(getStringId("beacon_channel_id", mContext));
        String channelName = mContext.getResources().getString(getStringId("beacon_channel_name", mContext));
        NotificationManager notificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationChannel channel =
                new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_DEFAULT);
        channel.setShowBadge(false);
        channel.setSound(null, null);
        channel.setImportance(NotificationManager.IMPORTANCE_NONE);
        notificationManager.createNotificationChannel(channel);
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(mContext, channel.getId());
        notificationBuilder.build();
    }
    /**
     * Builds the silent notification required for foreground-service scanning and turns off
     * scheduled scan jobs. The between-scan periods are zero, so scanning is continuous: windows
     * of 5000 ms in background and 3000 ms in foreground, each ending in one ranging callback.
     */
    private void setBeaconNotification(){
        String channelId = mContext.getResources().getString(getStringId("beacon_channel_id", mContext));
        NotificationManager notificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationChannel notificationChannel = notificationManager.getNotificationChannel(channelId);
        notificationManager.createNotificationChannel(notificationChannel);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(mContext, notificationChannel.getId());
        builder.setSmallIcon(getResId("ic_scanning_beacon", "drawable", mContext));
        builder.setContentTitle(mContext.getResources().getString(getStringId("scanning_for_beacons", mContext)));
        builder.setSilent(true);

        int NOTIFICATION_ID = 456;
        beaconManager.enableForegroundServiceScanning(builder.build(), NOTIFICATION_ID);
        beaconManager.setEnableScheduledScanJobs(false);

        // setBackgroundScanPeriod  Background ScanPeriod 시간(ms) 동안 scan 수행
        beaconManager.setBackgroundBetweenScanPeriod(0);
        beaconManager.setBackgroundScanPeriod(5000);
        beaconManager.setForegroundBetweenScanPeriod(0);
        beaconManager.setForegroundScanPeriod(3000);
    }
    /**
     * The JS sets the key and then returns whether it is still null; the callback therefore
     * receives the string "true" only when the write did not stick. The callback runs
     * asynchronously and does not change the result, which is true on every path.
     */
    private boolean writeReadBeaconToLocalStorage(int id, String messageType) {
        // writeReadBeacon to Pyxis localStorage
        view.evaluateJavascript("window.localStorage." +
               "setItem('APP_NOTIFICATION_RECORDS','" +readBeacons.toString()+"');" +
                "(function() { " +
                    "return window.localStorage.getItem('APP_NOTIFICATION_RECORDS') === null " +
                "})();", new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String s) {
                if("true".equals(s)){
                    Log.e("BEACON", "APP_NOTIFICATION_RECORDS set Fail");
                }
            }
        });
        // Only these two types also record which beacon id and message type caused the last
        // notification.
        if ("smufRecNoti".equals(messageType) || "roomCheckinNoti".equals(messageType)) {
            view.evaluateJavascript(
                "window.localStorage.setItem('APP_RECNOTI_SMUF_BEACONID','"+id+"');" +
                "window.localStorage.setItem('APP_RECNOTI_SMUF_MESSAGETYPE','"+messageType+"');", null);
        }
        return true;
    }

    /**
     * Called for each ranging batch with no beacons, so while none are in range settings are
     * fetched again every scan window. If the fetch fails, the existing records are written
     * unchanged.
     */
    private void clearLocalStorage(){
        // The records are written after the reloaded settings are applied.
        new Thread(() -> {
            loadBeaconSettings();
            view.post(() -> view.evaluateJavascript("window.localStorage." +
                    "setItem('APP_NOTIFICATION_RECORDS','" +readBeacons.toString()+"');" +
                    "(function() { " +
                    "return window.localStorage.getItem('APP_NOTIFICATION_RECORDS') === null " +
                    "})();", new ValueCallback<String>() {
                @Override
                public void onReceiveValue(String s) {
                    if("true".equals(s)){
                        Log.e("BEACON", "clearLocalStorage APP_NOTIFICATION_RECORDS set Fail");
                    }
                }
            }));
        }).start();
    }

    /**
     * Must run off the main thread because it blocks on the request. Without an auth token nothing
     * is sent. The chosen URL template is filled with the beacon's configured id through
     * String.format. Any failure, including a parse or network error, is only printed.
     */
    private void callRecommendApi(int id, String messageType) {
        if (pyxisAuthToken == null) {
            Log.w("BEACON", "pyxisAuthToken is NULL!");
            return;
        }

        try {
            // 서버와 통신 객체 생성
            HashMap<String, String> param = new HashMap<>();
            if(COM_NOTI_MESSAGE_TYPES.contains(messageType)) {
                param.put("url", String.format(mContext.getResources().getString(getStringId("beacon_recommend_api", mContext)), id));
            } else {
                param.put("url", String.format(mContext.getResources().getString(getStringId("beacon_recommend_api_2", mContext)), id));
            }
            param.put("method", "POST");
            param.put("accessToken", pyxisAuthToken);
            ApiHandler invoke = new ApiHandler(param);
            JSONObject jsonObject = invoke.execute().get();
            // 비즈니스 로직 실행
            if (jsonObject != null && (Boolean) jsonObject.get("success")) {
                if (jsonObject.get("code").equals("success.noRecord")) {
                    Log.d("BEACON", "callRecommendApi No Record");
                }
            } else {
                Log.w("BEACON", "callRecommendApi Fail");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }



    /**
     * Callers only reach this for an id2 and id3 present in config, and loadBeaconSettings fills
     * config and readBeacons together in the same posted task, so both lookups find a record. rssi
     * and created are refreshed on every sighting. storedDate changes only when a push is allowed.
     */
    private void beaconReceived(int id, Beacon beacon, int notifyInterval, String messageType)throws Exception {

        JSONObject rowsData = (JSONObject) readBeacons.get(beacon.getId2().toString());
        JSONObject read = (JSONObject) rowsData.get(beacon.getId3().toString());

        // Dates are stored at one-second resolution in the default time zone; reparsing
        // createdDate drops the milliseconds so both sides compare on the same scale.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String createdDate = simpleDateFormat.format(new Date());
        boolean isAllowedPush = true;
        // A null storedDate, meaning first sighting or just after a reload, always allows a push.
        if (read.get("storedDate") != null) {
            long storedTime = simpleDateFormat.parse(read.get("storedDate").toString()).getTime();
            long curTime = simpleDateFormat.parse(createdDate).getTime();
            // notifyInterval is in milliseconds. Example: storedDate 10:00:00 and notifyInterval
            // 60000 block a sighting at 10:01:00 (equal, not less) and allow one at 10:01:01.
            if (storedTime + notifyInterval < curTime) { // 기록된 시간 + notifyInterval -> notifyInterval 이후로 다시 알람 보내기
                isAllowedPush = true;
            } else {
                isAllowedPush = false;
            }
        }
        // write back readBeacons
        read.put("rssi", beacon.getRssi());
        read.put("created", createdDate);

        rowsData.put(beacon.getId3().toString(), read);
        readBeacons.put(beacon.getId2().toString(), rowsData);

        if (isAllowedPush) {
            if(!writeReadBeaconToLocalStorage(id, messageType)){
                return;
            }
            // storedDate advances only after the localStorage write. The record written above
            // therefore still carries the previous storedDate for this beacon.
            read.put("storedDate", createdDate);
            rowsData.put(beacon.getId3().toString(), read);
            readBeacons.put(beacon.getId2().toString(), rowsData);
            // Runs after storedDate is set, so the throttle applies even when the API call is
            // skipped or fails. The request runs off the main thread, which delivers range results.
            new Thread(() -> callRecommendApi(id, messageType)).start();
        }
    }

    /**
     * Returns false while the user still has to act on a dialog, which keeps runBeaconService from
     * starting. Each popup is remembered in the shared preference file under its own key, so
     * across launches each is shown at most once.
     */
    private boolean checkPermissionsAndBluetoothStatus() {
        // check_required_permissions
        List<String> requiredPermissions = new ArrayList<>(Arrays.asList("ACCESS_FINE_LOCATION", "ACCESS_COARSE_LOCATION"));

        // Android 12 and later split Bluetooth scanning into runtime permissions, so those are
        // checked in addition to location.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            requiredPermissions.add("BLUETOOTH_SCAN");
            requiredPermissions.add("BLUETOOTH_ADVERTISE");
            requiredPermissions.add("BLUETOOTH_CONNECT");
        }

        List<String> notAllowed = new ArrayList<>();
        for(String permission : requiredPermissions) {
            permission =  "android.permission."+permission;
            if (!checkPermissionAllowed(mContext, permission)) {
                notAllowed.add(permission);
            }
        }
         // if permissions are denied, show alert dialog. shown only once
        SharedPreferences permPopupPrefs = mContext.getSharedPreferences("IS_SHOW_BEACON_POPUP", Context.MODE_PRIVATE);
        boolean isPermPopup = permPopupPrefs.getBoolean("IS_SHOW_BEACON_POPUP", false);
        // The dialog and its OK listener are built only on the first call, so the listener
        // requests the permissions that were denied at that moment.
        if (permissionDialog == null) {
            permissionDialog = new AlertDialog.Builder(mContext).setTitle(mContext.getResources().getString(getStringId("beacon_require_permission_title", mContext)))
                    .setMessage(mContext.getResources().getString(getStringId("beacon_require_permission_content", mContext)))
                    .setPositiveButton(mContext.getResources().getString(getStringId("ok", mContext)), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            requestPermission(mContext, notAllowed);
                        }
                    })
                    .setNegativeButton(mContext.getResources().getString(getStringId("close", mContext)), null)
                    .create();

            if (notAllowed.size() > 0 && !permissionDialog.isShowing() && !isPermPopup ) {
                SharedPreferences.Editor edit = permPopupPrefs.edit();
                edit.putBoolean("IS_SHOW_BEACON_POPUP", true);
                edit.apply();
                permissionDialog.show();
                return false;
            }
        }

        SharedPreferences bluetoothPopupPrefs = mContext.getSharedPreferences("IS_SHOW_BEACON_POPUP", Context.MODE_PRIVATE);
        boolean isBluetoothPopup = bluetoothPopupPrefs.getBoolean("IS_SHOW_BLUETOOTH_POPUP", false);

        BluetoothManager bluetoothManager = (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
        // Reached only when isSupported is true, so a default adapter existed when the object was
        // built.
        BluetoothAdapter adapter = bluetoothManager.getAdapter();

        if (bluetoothDialog == null) {
            bluetoothDialog = new AlertDialog.Builder(mContext).setTitle(mContext.getResources().getString(getStringId("bluetooth_title", mContext)))
                    .setMessage(mContext.getResources().getString(getStringId("bluetooth_content", mContext)))
                    .setPositiveButton(mContext.getResources().getString(getStringId("ok", mContext)), null)
                    .create();

            if (!adapter.isEnabled() && !bluetoothDialog.isShowing() && !isBluetoothPopup){
                SharedPreferences.Editor edit = bluetoothPopupPrefs.edit();
                edit.putBoolean("IS_SHOW_BLUETOOTH_POPUP", true);
                edit.apply();
                bluetoothDialog.show();
                return false;
            }
        }

        // Both dialogs are non-null here because each block above creates its dialog whenever it
        // is still missing. Scanning is stopped while either dialog is open.
        if (bluetoothDialog.isShowing() || permissionDialog.isShowing()) {
            stopScanning();
            return false;
        }
        return true;
    }

    /**
     * Checks run in order from cheapest to the one that may show dialogs, so the dialogs appear
     * only for a logged-in user on supported hardware.
     */
    private boolean checkServiceBeforeRanging(){
        if (!UMobileMainActivity.useBeacon) {
            return false;
        }
        if (!isLogined) {
            return false;
        }
        if (!isSupported){
            return false;
        }
        if (!checkPermissionsAndBluetoothStatus()) {
            return  false;
        }
        // True only when no region is being ranged, so a second call while scanning does not
        // register notifiers twice.
        return beaconManager.getRangedRegions().size() <= 0;
    }
    /**
     * Public entry point. It may be called repeatedly; it does nothing unless every gate in
     * checkServiceBeforeRanging passes.
     */
    public void runBeaconService() {
        if (checkServiceBeforeRanging()){
            // Settings load off the main thread. Until they are applied, ranged beacons are skipped as unknown.
            new Thread(this::loadBeaconSettings).start();

            // The layout assigns id1 to bytes 4-19, id2 to bytes 20-21 and id3 to bytes 22-23, so
            // the id2 and id3 keys in config are these two-byte fields as strings.
            BeaconParser iBeaconParser = new BeaconParser().setBeaconLayout("m:2-3=0215,i:4-19,i:20-21,i:22-23,p:24-24");
            // A restart after stopScanning replaces the parser and notifiers that an earlier start added.
            beaconManager.getBeaconParsers().removeIf(parser -> iBeaconParser.getLayout().equals(parser.getLayout()));
            beaconManager.removeAllMonitorNotifiers();
            beaconManager.removeAllRangeNotifiers();
            beaconManager.getBeaconParsers().add(iBeaconParser);
            beaconManager.addMonitorNotifier(new MonitorNotifier() {
                @Override
                public void didEnterRegion(Region region) {
                    Log.i("BEACON", "I just saw an beacon for the first time!");
                }

                @Override
                public void didExitRegion(Region region) {
                    Log.i("BEACON", "I no longer see an beacon");
                }

                @Override
                public void didDetermineStateForRegion(int state, Region region) {
                    Log.i("BEACON", "I have just switched from seeing/not seeing beacons: " + state);
                }
            });

            beaconManager.addRangeNotifier(new RangeNotifier() {
                @Override
                public void didRangeBeaconsInRegion(Collection<Beacon> beacons, Region region) {
                    // An empty batch means no beacon of the region was heard in the last scan
                    // window.
                    if (beacons.size() > 0) {
                        try {
                            for (Beacon beacon : beacons) {
                                // Expects config to map id2 to an object keyed by id3, holding an
                                // array. Only the first array element is used. An unknown id2 or
                                // id3 is skipped.
                                JSONObject id3Configs = (JSONObject) config.get(beacon.getId2().toString());
                                if (id3Configs == null) {
                                    continue;
                                }
                                JSONArray subConfigs = (JSONArray) id3Configs.get(beacon.getId3().toString());
                                if (subConfigs == null || subConfigs.size() < 1) {
                                    continue;
                                }

                                JSONObject subObj = (JSONObject) subConfigs.get(0);
                                // A missing or non-numeric field throws, and the shared catch
                                // below then skips the remaining beacons of this batch.
                                final int notifyInterval = Integer.parseInt(subObj.get("notifyInterval").toString());
                                final int boundary = Integer.parseInt(subObj.get("boundary").toString());
                                final int id = Integer.parseInt(subObj.get("id").toString());
                                final String messageType = subObj.get("messageType").toString();
                                // 신호 세기(rssi)가 boundary 이상일 때만 알림 처리
                                if (boundary <= beacon.getRssi()) {
                                    beaconReceived(id, beacon, notifyInterval, messageType);
        
                                }
                            }
                        } catch (Exception e) {
                            Log.e("BEACON", "beaconService failed due to unexpected exception", e);
                        }
                    }else{
                        clearLocalStorage();
                    }
                }
            });

            // Starting the scan can throw SecurityException when a required permission was denied;
            // it is logged and the service stays off.
            try {
                startScanning();
            } catch (SecurityException e) {
                Log.e("Beacon", "startScanning failed due to permission policy", e);
            }
        }
    }

    /**
     * The foreground notification and scan periods are applied before monitoring and ranging begin
     * on the constructor's region.
     */
    public void startScanning() {
        if (UMobileMainActivity.useBeacon) {
            setBeaconNotification();
            beaconManager.startMonitoring(region);
            beaconManager.startRangingBeacons(region);
        }
    }

    /**
     * After stopping, the ranged region set is empty again, which lets a later runBeaconService
     * pass its final gate.
     */
    public void stopScanning() {
        if (UMobileMainActivity.useBeacon) {
            beaconManager.stopRangingBeacons(region);
            beaconManager.stopMonitoring(region);
        }
    }
}
