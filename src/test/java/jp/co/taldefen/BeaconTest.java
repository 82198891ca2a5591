/*
 * Drives the beacon features through a Host that launches screens on Robolectric: scan results
 * reach a registered StatusListener and a notification, a device unseen for over thirty seconds
 * exits, the app advertises its own beacon with a GATT server, and the page's JsBridge reads and
 * switches scanning and advertising. Most tests start from monitoringFromTheWebScreen, which turns
 * Bluetooth on, registers a customer and opens WebActivity so that monitoring is already running.
 * Two further tests check the Wi-Fi check-in path through AutoCheckinService to the info list
 * page, and the time window and battery level that decide canScan.
 */
package jp.co.taldefen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.preference.PreferenceManager;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import app.beacon.Beacon;
import app.beacon2.BeaconInfo;
import app.beacon3.BeaconManager;
import app.callback.StatusListener;
import jp.co.taldefen.activity.TransparentPushActivity;
import jp.co.taldefen.activity.WebActivity;
import jp.co.taldefen.common.AppBean;
import jp.co.taldefen.db.UserDatabase;
import jp.co.taldefen.service.AutoCheckinService;
import jp.co.taldefen.webview.JsBridge;

/** Beacon monitoring and advertising, and the automatic check-in, on the device stand-ins Robolectric gives. */
@RunWith(RobolectricTestRunner.class)
public class BeaconTest {

    /**
     * JUnit makes a new instance for each test method, so every test gets its own Host and
     * adapter.
     */
    private final Host host = new Host();
    /**
     * The adapter comes from the app's own BluetoothManager, so the shadow changes below are what
     * the app code sees.
     */
    private final BluetoothAdapter adapter = ((BluetoothManager) host.app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();

    /** What the listeners of the beacon manager were told. */
    private final List<String> told = new ArrayList<>();
    /**
     * Each callback appends one short string, for example "proximity 1 3"; tests check with
     * contains, so order and extra entries do not matter.
     */
    private final StatusListener listener = new StatusListener() {
        @Override public void onRanged(BeaconInfo info, Beacon data) { told.add("ranged " + info.getBeaconSid()); }
        @Override public void onProximityChanged(BeaconInfo info, Beacon data, int proximity, int delta) { told.add("proximity " + info.getBeaconSid() + " " + proximity); }
        @Override public void onError(int code, String msg) { told.add("error " + code); }
        @Override public void onEnter(BeaconInfo info, Beacon data) { told.add("enter " + info.getBeaconSid()); }
        @Override public void onExit(BeaconInfo info, Beacon data) { told.add("exit " + info.getBeaconSid()); }
        @Override public void onAdvertiseStateChanged(int state) { told.add("advertise " + state); }
        @Override public void onMonitorStateChanged(int state) { told.add("monitor " + state); }
    };

    /** A phone with Bluetooth LE on, inside the scan hours; the user allowed location and Bluetooth. */
    private void bluetoothOn() {
        // Bluetooth LE is declared as a system feature and the adapter switched on before any
        // BeaconManager checks them.
        shadowOf(host.app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(adapter).setEnabled(true);
        adapter.setName("T");
        shadowOf(host.app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_ADVERTISE, Manifest.permission.BLUETOOTH_CONNECT);
        // A window from 00:00:00 to 23:59:59 covers the whole day, so the time check passes
        // whenever the test runs.
        PreferenceManager.getDefaultSharedPreferences(host.app).edit()
                .putString("beaconStaTime", "00:00:00").putString("beaconEndTime", "23:59:59").commit();
    }

    /** An iBeacon advertisement of the UUID, major and minor, as the scanner reports it. */
    private ScanResult iBeacon(String uuid, int major, int minor, int rssi) {
        // A 62-byte frame; only the first 30 bytes are filled and the rest stay zero.
        byte[] frame = new byte[62];
        byte[] head = {0x02, 0x01, 0x06, 0x1A, (byte) 0xFF, 0x4C, 0x00, 0x02, 0x15};
        System.arraycopy(head, 0, frame, 0, head.length);
        java.util.UUID id = java.util.UUID.fromString(uuid);
        // ByteBuffer is big-endian by default, so the UUID fills offsets 9 to 24 with its most
        // significant half first.
        java.nio.ByteBuffer.wrap(frame, 9, 16).putLong(id.getMostSignificantBits()).putLong(id.getLeastSignificantBits());
        // Major and minor are stored high byte first; major 100 gives frame[25] = 0x00 and
        // frame[26] = 0x64, the byte cast keeping the low eight bits.
        frame[25] = (byte) (major >> 8);
        frame[26] = (byte) major;
        frame[27] = (byte) (minor >> 8);
        frame[28] = (byte) minor;
        frame[29] = (byte) 0xC5;
        // Every result from this helper comes from the same remote address, with the given RSSI
        // and a timestamp of 0.
        return new ScanResult(adapter.getRemoteDevice("00:11:22:33:44:55"), ScanRecord.parseFromBytes(frame), rssi, 0);
    }

    /** The web screen starts the monitoring, as it does for every page. */
    private BeaconManager monitoringFromTheWebScreen() {
        bluetoothOn();
        // register returns the customer number; its argument is the same "3" that later appears as
        // shopSid in the check-in test.
        host.register("3");
        host.launch(new Intent(host.app, WebActivity.class)
                .putExtra("jp.co.taldefen.WEB_ACCESS_URL", host.app.getString(R.string.web_url_base) + "setting.php"));
        BeaconManager manager = ((AppBean) host.app).getBeaconManager();
        // Monitoring is already on once the screen opens, before the listener is added, so the
        // listener only hears events that come later.
        assertTrue(manager.isMonitoring());
        manager.addBeaconListener(listener);
        return manager;
    }

    @Test
    public void aMonitoredIBeaconReachesTheListenersAndANotification() {
        monitoringFromTheWebScreen();
        // The list is copied from the shadow's callbacks; exactly one means one scan was started.
        List<ScanCallback> callbacks = new ArrayList<>(shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks());
        assertEquals(1, callbacks.size());

        // Two advertisements with different UUIDs go through the same callback; the checks below
        // expect entries for sid 1 and only one notification in all.
        callbacks.get(0).onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, iBeacon("B9407F30-F5F8-466E-AFF9-25556B57FE6D", 100, 1, -60));
        callbacks.get(0).onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, iBeacon("00000000-0000-0000-0000-000000000000", 1, 1, -60));
        // Runs the queued work so the listener calls and the notification happen before the
        // assertions.
        host.idle();

        assertTrue(told.toString(), told.contains("ranged 1"));
        assertTrue(told.toString(), told.contains("proximity 1 3"));
        List<Notification> posted = shadowOf((NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        assertEquals(1, posted.size());
        assertEquals("channel_id_beacon", posted.get(0).getChannelId());
        // The title carries sid 1 and proximity 3, with MEDIUM as the label for 3.
        assertTrue(shadowOf(posted.get(0)).getContentTitle().toString().contains("近接:1,3(MEDIUM)"));
    }

    @Test
    public void aDeviceUnseenForThirtySecondsAtAScanEndExits() {
        BeaconManager manager = monitoringFromTheWebScreen();
        ScanCallback callback = shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().iterator().next();
        callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, iBeacon("B9407F30-F5F8-466E-AFF9-25556B57FE6D", 100, 1, -60));
        host.idle();
        // The private devices map is read by reflection and every device's last access is moved 31
        // seconds back, one second past the thirty-second limit in the test name.
        java.util.Map<String, Beacon> devices = ReflectionHelpers.getField(manager, "devices");
        for (Beacon device : devices.values()) {
            device.setLastAccessTime(System.currentTimeMillis() - 31 * 1000L);
        }

        // Advancing the main looper five seconds lets the scheduled end of the scan run, and that
        // is where the unseen device is found and reported as exited.
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);

        assertTrue(told.toString(), told.contains("exit 1"));
        List<Notification> posted = shadowOf((NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        assertTrue(shadowOf(posted.get(0)).getContentTitle().toString().contains("Exit:1"));
    }

    @Test
    public void ownIBeaconAdvertisingItsGattServerAndItsSwitches() {
        // The advertise UUID is stored before the screen opens, since the advertise info checked
        // below must carry it.
        PreferenceManager.getDefaultSharedPreferences(host.app).edit()
                .putString("beaconAdvertiseUuid", "AC000001-0000-1000-8000-00805F9B34FB").commit();
        BeaconManager manager = monitoringFromTheWebScreen();
        // The bridge is the object the page reaches under the JavaScript name "tsubame".
        JsBridge bridge = (JsBridge) shadowOf((WebView) host.screens.get(host.screens.size() - 1).findViewById(R.id.webView))
                .getJavascriptInterface("tsubame");
        org.robolectric.shadows.ShadowWebView page = shadowOf((WebView) host.screens.get(host.screens.size() - 1).findViewById(R.id.webView));
        // Lets the queued advertising start run before checking that exactly one advertise request
        // was made.
        host.idle();

        assertTrue(manager.isAdvertising());
        assertEquals(1, shadowOf(adapter.getBluetoothLeAdvertiser()).getAdvertisementRequestCount());

        bridge.sendAppDebug("getAdvertiseInfo", "");
        host.idle();
        String cstNo = host.app.getSharedPreferences("tsubame_pref", Context.MODE_PRIVATE).getString("cstNo", null);
        // The expected major and minor come from the last six digits of cstNo: for a number ending
        // in 123456, 123456 / 0xFFFF (65535) gives 1 and 123456 % 65535 gives 57921.
        int number = Integer.parseInt(cstNo.substring(cstNo.length() - 6));
        // Replies come back by loading javascript:callAppDebug with the command name and a value,
        // so the last loaded URL carries the answer.
        assertEquals("javascript:callAppDebug('getAdvertiseInfo','AC000001-0000-1000-8000-00805F9B34FB,"
                + number / 0xFFFF + "," + number % 0xFFFF + "');", page.getLastLoadedUrl());
        bridge.sendAppDebug("getAdvertiseEnable", "");
        host.idle();
        assertEquals("javascript:callAppDebug('getAdvertiseEnable','enabled');", page.getLastLoadedUrl());

        // The GATT server is read by reflection; the test uses the first characteristic of its
        // first service.
        BluetoothGattServer server = ReflectionHelpers.getField(manager, "gattServer");
        BluetoothDevice phone = adapter.getRemoteDevice("66:55:44:33:22:11");
        BluetoothGattCharacteristic characteristic = server.getServices().get(0).getCharacteristics().get(0);
        // A read request at offset 0 from a second device is expected to be answered with the
        // bytes of "ABC".
        shadowOf(server).getGattServerCallback().onCharacteristicReadRequest(phone, 1, 0, characteristic);
        assertEquals("ABC", new String(shadowOf(server).getResponses().get(0)));
        // A write of "hello" with responseNeeded true and offset 0 goes to the server's callback;
        // the shadow must report it as delivered.
        assertTrue(shadowOf(server).notifyOnCharacteristicWriteRequest(phone, 2, characteristic, false, true, 0, "hello".getBytes()));

        // "0" switches advertising off; afterwards the manager reports not advertising and the
        // bridge answers "disabled".
        bridge.sendAppDebug("setAdvertiseEnable", "0");
        host.idle();
        assertFalse(manager.isAdvertising());
        bridge.sendAppDebug("getAdvertiseEnable", "");
        host.idle();
        assertEquals("javascript:callAppDebug('getAdvertiseEnable','disabled');", page.getLastLoadedUrl());
    }

    @Test
    public void scanSwitchesStopAndStartTheBeacons() {
        monitoringFromTheWebScreen();
        WebView view = host.screens.get(host.screens.size() - 1).findViewById(R.id.webView);
        JsBridge bridge = (JsBridge) shadowOf(view).getJavascriptInterface("tsubame");

        bridge.sendAppDebug("getScanEnable", "");
        host.idle();
        assertEquals("javascript:callAppDebug('getScanEnable','enabled');", shadowOf(view).getLastLoadedUrl());
        // Set and get are both made before a single idle, and the "disabled" answer shows the set
        // took effect before the get ran.
        bridge.sendAppDebug("setScanEnable", "0");
        bridge.sendAppDebug("getScanEnable", "");
        host.idle();
        assertEquals("javascript:callAppDebug('getScanEnable','disabled');", shadowOf(view).getLastLoadedUrl());
        // No scan callbacks remain, so turning scanning off also stopped the running scan.
        assertTrue(shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().isEmpty());
        // enabled again, the next monitoring start scans
        bridge.sendAppDebug("setScanEnable", "1");
        bridge.sendAppDebug("getScanEnable", "");
        host.idle();
        // After switching back on, the reply is a third value, "stopped", not "enabled".
        assertEquals("javascript:callAppDebug('getScanEnable','stopped');", shadowOf(view).getLastLoadedUrl());
    }

    @Test
    public void onTheShopWifiAResumedScreenChecksInAndShowsTheShopsMessage() throws Exception {
        // The customer is registered before Wi-Fi is set up; cstNo is used later to look up the
        // check-in row.
        String cstNo = host.register("3");
        WifiManager wifi = (WifiManager) host.app.getSystemService(Context.WIFI_SERVICE);
        wifi.setWifiEnabled(true);
        WifiInfo info = ShadowWifiInfo.newInstance();
        // The SSID the check-in flow is expected to recognise as the shop's network.
        shadowOf(info).setSSID("-TALDEFEN_SPOT-");
        shadowOf(wifi).setConnectionInfo(info);

        // Starting the app with that Wi-Fi connection is expected to start AutoCheckinService with
        // CHECKIN_REGIST set to true.
        host.start();
        Intent checkin = shadowOf(host.app).getNextStartedService();
        assertEquals(AutoCheckinService.class.getName(), checkin.getComponent().getClassName());
        assertTrue(checkin.getBooleanExtra("jp.co.taldefen.CHECKIN_REGIST", false));
        // Robolectric records started services without running them, so the service is built from
        // the same intent and onStartCommand is called directly.
        AutoCheckinService service = Robolectric.buildService(AutoCheckinService.class, checkin).create().get();
        service.onStartCommand(checkin, 0, 1);
        List<Intent> started = host.awaitStarted();

        Intent dialog = started.get(0);
        assertEquals(TransparentPushActivity.class.getName(), dialog.getComponent().getClassName());
        // A default of -1 makes a missing DIALOG_TYPE fail against the expected 4.
        assertEquals(4, dialog.getIntExtra("jp.co.taldefen.DIALOG_TYPE", -1));
        assertEquals("中央店へようこそ", dialog.getBundleExtra("jp.co.taldefen.BUNDLE").getString("jp.co.taldefen.dialog.message"));
        String infoList = host.app.getString(R.string.web_url_base) + "info_list.php";
        assertEquals(infoList, dialog.getStringExtra("jp.co.taldefen.POSITIVE_URL"));
        assertEquals("page=info_list.php&shopSid=3&classId=3", dialog.getStringExtra("jp.co.taldefen.WEB_ACCESS_PARAM"));
        // The check-in is stored for this customer even before the dialog is answered.
        assertTrue(new UserDatabase(host.app).selectCheckin(cstNo) != null);

        // Opening the dialog screen and pressing its positive button should start the next screen.
        host.launch(dialog);
        android.app.AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
        shown.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        host.idle();
        // WebActivity joins POSITIVE_URL and WEB_ACCESS_PARAM with "?", giving
        // info_list.php?page=info_list.php&shopSid=3&classId=3.
        WebActivity web = (WebActivity) host.follow(host.awaitStarted().get(0));
        assertEquals(infoList + "?page=info_list.php&shopSid=3&classId=3",
                shadowOf((WebView) web.findViewById(R.id.webView)).getLastLoadedUrl());
    }

    @Test
    public void scanHoursAndTheBatteryFloorGateTheScan() {
        bluetoothOn();
        // A window from 00:00:00 to 00:00:01 covers only the day's first second, so at almost any
        // time of a run canScan is false.
        PreferenceManager.getDefaultSharedPreferences(host.app).edit().putString("beaconStaTime", "00:00:00")
                .putString("beaconEndTime", "00:00:01").commit();
        assertFalse(new BeaconManager(host.app).canScan());

        // Calling bluetoothOn again restores the whole-day window, so only the battery level
        // decides the next two checks.
        bluetoothOn();
        Intent low = new Intent(Intent.ACTION_BATTERY_CHANGED);
        low.putExtra(android.os.BatteryManager.EXTRA_LEVEL, 10);
        low.putExtra(android.os.BatteryManager.EXTRA_SCALE, 100);
        // Each new BeaconManager reads the battery state that this sticky broadcast leaves; level
        // 10 of scale 100 is 10 percent, and scanning is refused.
        host.app.sendStickyBroadcast(low);
        assertFalse(new BeaconManager(host.app).canScan());

        // At 31 percent scanning is allowed, so the battery floor is above 10 and at most 31
        // percent.
        low.putExtra(android.os.BatteryManager.EXTRA_LEVEL, 31);
        host.app.sendStickyBroadcast(low);
        assertTrue(new BeaconManager(host.app).canScan());
    }
}
