/*
 * Runs Bluetooth LE beacon monitoring for an Android app. It scans in 4-second windows, turns each
 * advertisement into a Beacon kept per address, and tells StatusListeners when a watched beacon
 * enters, leaves, or changes proximity rank. startMonitoring calls initBle, which builds the scan,
 * advertise and GATT callbacks once, then scan(). Each window ends in a posted task that
 * optionally processes buffered ScanEntry samples, runs expireDevices and, while monitoring,
 * schedules the next NextScanTask. Settings, enable flags and timestamps persist in default
 * SharedPreferences and are read once by loadSettings. Separately, the device can advertise its
 * own UUID, major and minor, either as an iBeacon frame or as a service UUID, with a GATT server
 * attached.
 */
package app.beacon3;

import android.annotation.TargetApi;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.AdvertiseSettings;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Build;
import android.os.Handler;
import android.os.ParcelUuid;
import android.preference.PreferenceManager;
import android.text.format.DateFormat;

import androidx.core.app.NotificationCompat;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import app.beacon.Beacon;
import app.beacon.IBeacon;
import app.beacon.ParsedAdvertiseData;
import app.beacon2.BeaconInfo;
import app.beacon2.BeaconSetting;
import app.beacon2.BeaconState;
import app.beacon4.BeaconDatabase;
import app.callback.LocationCallback;
import app.callback.StatusListener;
import app.common.BeaconFormat;
import app.util2.DeviceUtils;
import app.util2.FileLogger;

import jp.co.taldefen.R;

/**
 * All scan, advertise and listener state lives in plain fields with no locks; scan callbacks,
 * Handler tasks and GATT callbacks all read and write them.
 */
public class BeaconManager {
    // 使用フラグ
    private boolean enabled;

    // BLE可能フラグ
    private boolean bleSupported;

    /**
     * Opened lazily by startAdvertising and closed and nulled by stopAdvertising, so at most one
     * server exists at a time.
     */
    BluetoothGattServer gattServer;

    // Bluetoothのアダプタ
    private BluetoothAdapter bluetoothAdapter = null;

    // スキャン処理
    private BluetoothLeScanner bluetoothLeScanner = null;

    /**
     * Fetched in initBle only when the beacon_advertise_flg resource is true; while it stays null,
     * hasAdvertiser returns false and no advertising starts.
     */
    private BluetoothLeAdvertiser advertiser = null;

    // Bluetoothのgattコールバック
    private BluetoothGattCallback gattCallback;

    // Bluetoothのアドバタイズコールバック
    private AdvertiseCallback advertiseCallback;

    // Bluetoothのスキャンコールバック
    private ScanCallback scanCallback;

    // スキャン状態
    private boolean scanning = false;
    /**
     * Set by startMonitoring and cleared by stopBeacons; while true, every finished scan window
     * schedules the next one.
     */
    private boolean monitoring = false;

    // アドバタイズ状態
    private boolean advertising = false;
    /**
     * Mirrors the beaconAdvertiseEnable preference; startAdvertising returns early while it is
     * false.
     */
    private boolean advertiseEnabled = false;

    /**
     * Cached by loadSettings; isBatteryOk returns false while it is still null.
     */
    private BeaconSetting settings;

    /**
     * Starts at -1, outside every MONITOR_ constant, so the first setMonitorState call always
     * counts as a change; initBle overwrites it directly without calling listeners.
     */
    private int monitorState = -1;

    /**
     * Same -1 start as monitorState, here for the advertise side.
     */
    private int advertiseState = -1;

    /**
     * Last known location, passed to the repository to choose which beacons to watch; may stay
     * null.
     */
    private Location location;

    /**
     * From the beacon_in_notification resource; turns on system notifications for enter, exit and
     * proximity events and the extra scan logs.
     */
    private boolean notifyEnabled = false;

    /**
     * From the beacon_update_source resource; only the value 1 enables the location-driven list
     * refresh in requestBeaconUpdate, updateLocation and startBeacons.
     */
    private int updateSource = 0;

    /**
     * Holds the 4-second end-of-window task; stopScan clears it.
     */
    private Handler scanHandler = new Handler();

    /**
     * Queues one processDevice call per immediate scan result, in arrival order.
     */
    private Handler postHandler = new Handler();

    /**
     * Holds the pending NextScanTask; scan and scheduleNextScan clear it before posting, so at
     * most one is queued.
     */
    private Handler monitorHandler = new Handler();

    /**
     * Minimum milliseconds between scan starts; loadSettings replaces this default with the
     * monitoringFreq setting.
     */
    private long scanInterval = 30 * 1000;

    // スキャン結果を溜めておき、スキャン終了時にまとめて処理する
    private boolean delayScan = false;

    /**
     * Time of the last onLocationReceived dispatch, persisted; zero means no dispatch has happened
     * yet, which scan uses to request one.
     */
    private long updateTargetTime = 0;
    /**
     * Time of the last day-change dispatch; zero formats as a day in 1970, so the first
     * notifyDailyUpdate with listeners always fires.
     */
    private long updateSettingTime = 0;

    // 接続確認をトライする条件
    private int connectPolicy = 2;

    /**
     * Reset to 6 at the start of each window and lowered to the smallest proximity rank seen among
     * watched beacons; it holds a rank, not a signal strength.
     */
    private int minRssi = 6;

    /**
     * Keyed by Bluetooth address; holds a Beacon or IBeacon built on first sighting, and
     * expireDevices drops entries unseen for 30 minutes.
     */
    private Map<String, Beacon> devices = new HashMap();

    // スキャンした結果をここに格納する
    private Map<String, ScanEntry> scanEntries = new HashMap();

    /**
     * addBeaconListener keeps out duplicates; every listener call loops over this list in
     * insertion order.
     */
    private List<StatusListener> beaconListeners = new ArrayList();

    /**
     * Receive onLocationReceived from updateLocation and onLocationLost from notifyDailyUpdate;
     * both skip their work while this list is empty.
     */
    private List<LocationCallback> monitorListeners = new ArrayList();

    /**
     * Connections opened by processDevice to read service UUIDs; removed on disconnect, and
     * stopBeacons closes whatever remains.
     */
    private List<BluetoothGatt> gatts = new ArrayList();

    // beacons情報
    private BeaconDatabase beaconRepository = null;
    /**
     * Watched beacon list from updateBeaconList; scan counts only entries in state 1, and
     * expireDevices moves state-2 entries back to 1.
     */
    private ArrayList<BeaconInfo> beacons;

    /**
     * Lets initBle run its setup only once, although the constructor, startBeacons and
     * startMonitoring all call it.
     */
    private boolean advertiseStarted = false;

    /**
     * Kept in 0..65535 by updateAdvertiseConfig and written as two big-endian bytes into the
     * iBeacon frame.
     */
    private int advertiseMajor = 0;
    private int advertiseMinor = 0;

    /**
     * Set by loadSettings; its default, the AC000000 prefix plus the base string, is the value
     * startAdvertising refuses to advertise.
     */
    private String advertiseUuid = "";

    private Context context;

    /**
     * Fallback notification id for a BeaconInfo whose beaconSid is 0; it grows by one after each
     * such use.
     */
    private int notificationId = 48812;

    /**
     * Checks the gates in order: enabled flag, adapter on, scan hours, battery. isBluetoothEnabled
     * can stop a running scan or advertisement as a side effect when the adapter is off.
     */
    public boolean canScan() {
        if (!enabled) {
            FileLogger.debug("mEnable == false", null);
            return false;
        }

        if (!isBluetoothEnabled()) {
            // This message also covers an adapter that exists but is switched off.
            FileLogger.debug("Ble not support", null);
            return false;
        }

        if (!isScanTime()) {
            FileLogger.debug("not scan time", null);
            return false;
        }

        if (!isBatteryOk()) {
            FileLogger.debug("battery low", null);
            return false;
        }

        return true;
    }

    /**
     * Opens one 4-second scan window when the gates pass, scanInterval has elapsed and at least
     * one beacon is watched. The results arrive in scanCallback, and a delayed task closes the
     * window.
     */
    public void scan() {

        FileLogger.debug("scan", null);

        if (!canScan()) {
            FileLogger.debug("beacon is disabled", null);
            return;
        }

        if (scanning) {
            FileLogger.debug("beacon already scanning", null);
            return;
        }

        // 前回のスキャンからscanInterval経過していなければスキャンしない
        long prevScan = PreferenceManager.getDefaultSharedPreferences(context).getLong("beaconPrevScanTime", 0);
        // Example: with scanInterval 30000 and the last start at 100000 ms, a call at 120000 ms
        // returns here, because 130000 is still in the future.
        if (prevScan + scanInterval > System.currentTimeMillis()) {
            FileLogger.debug("beacon stopped next scan time.", null);
            return;
        }

        // The watched list is refreshed for the current location on every scan attempt, before the
        // state-1 count below.
        updateBeaconList(location);

        // Only state-1 entries count as watched, so a list made only of state-2 entries also ends
        // up in the no-target branch.
        int monitorCount = 0;
        if (beacons != null) {
            for (BeaconInfo beacon : beacons) {
                if (beacon.getState() == 1) {
                    monitorCount++;
                }
            }
        }

        if (monitorCount == 0) {
            // 監視対象が0で開始しようとした場合は防御
            FileLogger.debug("beacon monitoring is not found", null);

            // No target-list update has ever been dispatched, so one is requested; otherwise the
            // stored time is only logged.
            if (updateTargetTime == 0) {
                requestBeaconUpdate();
            } else {
                FileLogger.debug("updateMonitoringBeacon is " + updateTargetTime, null);
            }

            if (updateSettingTime == 0) {
                notifyDailyUpdate();
            }
            return;
        }

        // Drops a pending NextScanTask so it cannot overlap this scan. scheduleNextScan posts a
        // new one when this scan ends.
        monitorHandler.removeCallbacksAndMessages(null);

        if (notifyEnabled) {

            if (location != null) {
                FileLogger.debug("scan target(" + location.toString() + ") =>", null);
            } else {
                FileLogger.debug("scan target(null)", null);
            }

            for (BeaconInfo beacon : beacons) {
                FileLogger.debug((beacon.getState() == 1 ? "beaconSid=" : "検索除外：beaconSid=") +
                        beacon.getBeaconSid()
                        + ",shopSid=" + beacon.getShopSid() + ",UUID=" + beacon.getUuid() + ",Major=" + beacon.getMajor() + ",Minor=" + beacon.getMinor(), null);
            }
            FileLogger.debug("---------------", null);
        }

        // Set before startScan so a second scan() call returns at the scanning check instead of
        // starting an overlapping window.
        scanning = true;

        if (monitoring) {
            setMonitorState(MONITOR_MONITORING);
        }

        // 現在の時刻をいれておく
        saveLong("beaconPrevScanTime", System.currentTimeMillis());

        // In delayed mode minRssi is reset just before the buffered entries are processed; in
        // immediate mode results are handled as they arrive, so it is reset here at the start.
        if (delayScan) {
            // 4秒後にまとめて処理するので前回の結果を消しておく
            scanEntries.clear();
        } else {
            minRssi = 6;
        }

        // stopScan removes this task, so a window stopped early skips the buffered processing,
        // expiry and rescheduling below.
        scanHandler.postDelayed(new Runnable() {
            public void run() {
                if (scanning) {
                    stopScan();

                    if (delayScan) {
                        minRssi = 6;

                        for (Map.Entry<String, ScanEntry> entry : scanEntries.entrySet()) {
                            ScanEntry scanEntry = entry.getValue();
                            // Each address is processed once, with the average RSSI of all its
                            // samples in the window.
                            processEntry(scanEntry);
                        }

                    }

                    // Runs after this window's results, so devices seen in it count as present
                    // when the 30-second check is made.
                    expireDevices();

                    if (monitoring) {
                        scheduleNextScan();
                    }

                    if (notifyEnabled) {
                        FileLogger.debug("scan end. now list =>", null);
                        for (Map.Entry<String, Beacon> entry : devices.entrySet()) {
                            // Type 2 marks an iBeacon-format device in processDevice, so only
                            // those are listed.
                            if (entry.getValue().getBeaconType() == 2) {
                                FileLogger.debug(entry.getValue().toString(), null);
                            }
                        }
                        FileLogger.debug("---------------", null);
                    }
                }
            }
        }, 4 * 1000);

        // フィルタなし
        ArrayList<ScanFilter> filters = new ArrayList<>();

        // MODE　ＭＯＤＥを設定してやる
        ScanSettings.Builder builder = new ScanSettings.Builder();

        // The filter list is empty, so every nearby advertiser is reported and processDevice sorts
        // them out.
        builder.setScanMode(ScanSettings.SCAN_MODE_BALANCED);

        ScanSettings scanSettings = builder.build();

        // If the scanner is null, no results arrive, but scanning stays true and the delayed task
        // still closes the window.
        if (bluetoothLeScanner != null) {
            bluetoothLeScanner.startScan(filters, scanSettings, scanCallback);
        }

    }

    /**
     * Creates or updates the Beacon for one advertisement, works out the change in proximity rank,
     * marks it present and calls listeners if a BeaconInfo claims it. It runs on postHandler for
     * immediate results, or from the end-of-window task for buffered ones.
     */
    @TargetApi(19)
    private void processDevice(BluetoothDevice device, int rssi, byte[] scanRecord, long timestamp, ScanRecordData parsedAdvertise) {
        if (device == null || scanRecord == null) {
            return;
        }

        // Previous proximity rank; stays 0 for a first sighting.
        int proximityFar = 0;

        // 前回からの距離ランクの変化
        int proximityDelta;

        // A first sighting always notifies; for a known device it is cleared when the rank has not
        // changed.
        boolean notice = true;

        String address = device.getAddress();

        Beacon beacon = devices.get(address);
        if (beacon == null) {
            beacon = new Beacon();
            beacon.setDevice(device);
            beacon.setLastAccessTime(timestamp);
            beacon.setRssi(rssi);

            Map<String, String> areaInfo = new HashMap();
            // iBeacon形式(Apple 0x004C, type 0x02, length 0x15)の場合
            if (scanRecord.length > 14 && scanRecord.length > 30 && scanRecord[5] == (byte) 0x4c && scanRecord[6] == (byte) 0x00 && scanRecord[7] == (byte) 0x02 && scanRecord[8] == (byte) 0x15) {
                // Offsets are fixed: bytes 9 to 24 are read as two big-endian longs for the UUID.
                // A record with any other leading layout fails the check above and is treated as
                // type 1.
                ByteBuffer bb = ByteBuffer.wrap(scanRecord, 9, 16);
                UUID uuid = new UUID(bb.getLong(), bb.getLong());
                String uuidStr = uuid.toString().toUpperCase();

                // Big-endian 16-bit value; for example, bytes 0x01 and 0x2C give 1 * 256 + 44 =
                // 300.
                int major = (scanRecord[25] & 0xff) * 0x100 + (scanRecord[26] & 0xff);
                int minor = (scanRecord[27] & 0xff) * 0x100 + (scanRecord[28] & 0xff);

                // Kept as a signed byte, so 0xC5 becomes -59.
                int txPower = scanRecord[29];

                areaInfo.put("type", String.valueOf(2));
                areaInfo.put("uuid", uuidStr);
                areaInfo.put("major", String.valueOf(major));
                areaInfo.put("minor", String.valueOf(minor));
                areaInfo.put("txPower", String.valueOf(txPower));
            }

            // Any record that did not match the iBeacon check becomes type 1.
            if (areaInfo.isEmpty()) {
                areaInfo.put("type", String.valueOf(1));
            }

            // Written directly instead of through setDeviceState, so no enter listener runs at
            // this point.
            beacon.setBeaconStatus(2);

            int type = 0;
            if (areaInfo.containsKey("type")) {
                type = Integer.parseInt(areaInfo.get("type"));
                beacon.setBeaconType(type);
            }

            if (type == 2) {
                // The IBeacon wraps the generic Beacon, and its distance is computed from the RSSI
                // of this first sample.
                IBeacon appBeacon = new IBeacon(beacon);
                appBeacon.setUuid(areaInfo.get("uuid"));
                appBeacon.setMajor(Integer.parseInt(areaInfo.get("major")));
                appBeacon.setMinor(Integer.parseInt(areaInfo.get("minor")));
                appBeacon.setTxPower(Integer.parseInt(areaInfo.get("txPower")));
                appBeacon.updateDistance(appBeacon.getRssi());
                beacon = appBeacon;
            }

            // Stored before any GATT connect, so the GATT callbacks can find the beacon by
            // address.
            devices.put(address, beacon);

            // A first sighting is measured against rank 6; a beacon first seen at rank 3 reports a
            // delta of -3.
            proximityDelta = beacon.getProximity() - 6;
            notice = true;

            // With connectPolicy at 2, no GATT probing happens; otherwise type-1 devices get their
            // service UUIDs from the advertisement or, failing that, from a connection.
            if (connectPolicy != 2 && beacon.getBeaconType() == 1) {
                ArrayList<String> serviceUuids = extractServiceUuids(device, parsedAdvertise, scanRecord);

                // A null list means no UUIDs could be read. An empty list is stored as is and
                // triggers a retry on the next sighting.
                if (serviceUuids == null) {
                    // 1: GATT接続中
                    beacon.setBeaconStatus(1);
                    // Status 1 keeps setDeviceState below from touching this beacon until
                    // onConnectionStateChange reports the disconnect.
                    BluetoothGatt gatt = device.connectGatt(context, false, this.gattCallback);
                    this.gatts.add(gatt);
                    FileLogger.debug(address + " : Unkown ServiceUuid. Connect Gatt", null);
                } else {
                    beacon.setServiceUuids(serviceUuids);
                }
            }
        } else {
            // 今の距離を取得して(遠い状態)
            proximityFar = beacon.getProximity();
            // The rank comparison below reads getProximity again after this new RSSI is stored.
            beacon.setRssi(rssi);
            beacon.setLastAccessTime(timestamp);

            // Retries the lookup only when no connection is under way and the stored list is still
            // empty.
            if (connectPolicy != 2
                    && beacon.getBeaconType() == 1
                    && beacon.getBeaconStatus() != 1
                    && beacon.getServiceUuids().size() == 0
                    ) {

                ArrayList<String> serviceUuids = extractServiceUuids(device, parsedAdvertise, scanRecord);

                if (serviceUuids == null) {
                    beacon.setBeaconStatus(1);
                    BluetoothGatt gatt = device.connectGatt(context, false, this.gattCallback);
                    this.gatts.add(gatt);
                    FileLogger.debug(address + " : Unkown ServiceUuid. Connect Gatt", null);
                } else {
                    beacon.setServiceUuids(serviceUuids);
                }
            }

            if (proximityFar == beacon.getProximity()) {
                // 距離が変わっていなければ通知しない
                proximityDelta = 0;
                notice = false;
            } else {

                // unknownの場合0が返ってくる。
                // ただ、6ランクの場合が実質unknownなので。
                // 0(unknown) = > 3(far)で判定が効かなくなるので実質6として判定するようにする
                if (proximityFar == 0) {
                    proximityFar = 6;
                }

                // Example: previous rank 0 is treated as 6, so a new rank of 2 gives a delta of 2
                // - 6 = -4.
                proximityDelta = beacon.getProximity() - proximityFar;
            }
        }

        // GATT接続中は状態を変えない
        if (beacon.getBeaconStatus() != 1) {
            // For a known beacon that expireDevices had marked as gone, this fires onEnter again.
            beacon = setDeviceState(beacon, Beacon.BEACON_STATUS_IN_AREA);
        }

        // 設定値更新
        devices.put(address, beacon);

        // listener起動判定
        BeaconInfo beaconInfo = findBeaconFor(beacon);

        // Devices that no BeaconInfo claims stay in the map but reach no listener.
        if (beaconInfo == null) {

            // データはあるけど監視対象ではない
            return;
        }

        if (beaconListeners == null || beaconListeners.size() == 0) {
            return;
        }

        // Tracks the nearest rank seen among watched beacons in the current window.
        if (minRssi > beacon.getProximity()) {
            minRssi = beacon.getProximity();
        }

        // A changed rank, or a first sighting, fires onRanged then onProximityChanged with the rank
        // and delta. An unchanged rank fires onRanged only.
        if (notice) {
            if (notifyEnabled) {
                showNotification("近接:" + beaconInfo.getBeaconSid() + "," + BeaconFormat.formatProximity(beacon.getProximity()) + "," + proximityDelta, beaconInfo);
            }

            for (StatusListener listener : beaconListeners) {
                listener.onRanged(beaconInfo, beacon);
                listener.onProximityChanged(beaconInfo, beacon, beacon.getProximity(), proximityDelta);
            }
        } else {
            for (StatusListener listener : beaconListeners) {
                listener.onRanged(beaconInfo, beacon);
            }
        }

    }

    /**
     * Moves a beacon to a new status and notifies listeners only on a real change. Status 1 means
     * a GATT connection is in progress, 2 means seen and 3 means gone. Reaching 2 calls onEnter and
     * reaching 3 calls onExit, in both cases only for beacons a BeaconInfo claims. A null beacon
     * is returned as is.
     */
    private Beacon setDeviceState(Beacon beacon, int status) {
        if (beacon == null || beacon.getBeaconStatus() == status) {
            return beacon;
        }

        // Set before the listeners run, so they read the new status.
        beacon.setBeaconStatus(status);

        if (status == Beacon.BEACON_STATUS_IN_AREA) {
            // listener起動判定
            BeaconInfo beaconInfo = findBeaconFor(beacon);

            if (beaconInfo != null) {

                if (notifyEnabled) {
                    showNotification("Enter:" + beaconInfo.getBeaconSid(), beaconInfo);
                }

                if (beaconListeners != null && beaconListeners.size() > 0) {
                    FileLogger.debug("Enter =>" + beacon.toString(), null);
                    for (StatusListener listener : beaconListeners) {
                        listener.onEnter(beaconInfo, beacon);
                    }
                }
            }
        } else if (status == Beacon.BEACON_STATUS_OUT_AREA) {
            BeaconInfo beaconInfo = findBeaconFor(beacon);
            if (beaconInfo != null) {
                if (notifyEnabled) {
                    showNotification("Exit:" + beaconInfo.getBeaconSid(), beaconInfo);
                }

                if (beaconListeners != null && beaconListeners.size() > 0) {
                    FileLogger.debug("Exit =>" + beacon.toString(), null);
                    for (StatusListener listener : beaconListeners) {
                        listener.onExit(beaconInfo, beacon);
                    }
                }
            }

        }

        return beacon;
    }

    /**
     * Extract service UUIDs from the beacon advertisement
     *
     * @param device   The Bluetooth device
     * @param record   The ScanRecord
     * @param scanData byte array containing the scan data
     * @return The service UUIDs as an ArrayList
     */
    private ArrayList<String> extractServiceUuids(BluetoothDevice device, ScanRecordData record, byte[] scanData) {

        ParcelUuid[] parcelUuids = null;

        // Without a parsed record, the device's cached UUIDs are tried first, and the raw bytes
        // are parsed only when those are missing too.
        if (record == null) {
            parcelUuids = device.getUuids();
            if (parcelUuids == null) {
                record = new ScanRecordData(scanData);
            }
        }

        // When a parsed record was passed in, the device's cached UUIDs are never read.
        if (parcelUuids == null) {
            // 実データから取得
            List<ParcelUuid> serviceUuids = record.getServiceUuids();

            // Null tells the caller no UUIDs were found, which leads to a GATT connection; a
            // non-null list may still be empty.
            if (serviceUuids == null)
                return null;

            ArrayList<String> serviceUuidStrings = new ArrayList<String>();

            for (ParcelUuid parcelUuid : serviceUuids) {
                serviceUuidStrings.add(parcelUuid.toString());
            }

            return serviceUuidStrings;
        }
        // deviceデータから取得

        ArrayList<String> serviceUuids = new ArrayList<String>();

        // Cached device UUIDs are returned as strings in the order the device gives them.
        for (int i = 0, n = parcelUuids.length; i < n; i++) {
            serviceUuids.add(parcelUuids[i].toString());
        }

        return serviceUuids;
    }

    /**
     * Carries advertiseUuid as a service UUID plus the device name; startAdvertising uses it as
     * the scan response in iBeacon mode and as the main payload otherwise. ParcelUuid.fromString
     * throws on a malformed UUID string.
     */
    @TargetApi(21)
    private AdvertiseData buildAdvertiseData() {
        AdvertiseData.Builder dataBuilder = new AdvertiseData.Builder();

        dataBuilder.addServiceUuid(ParcelUuid.fromString(advertiseUuid));

        dataBuilder.setIncludeDeviceName(true);

        return dataBuilder.build();
    }

    /**
     * Returns the first entry whose offer accepts the beacon, so list order decides when several
     * entries match.
     */
    private BeaconInfo findBeaconFor(Beacon res) {
        for (BeaconInfo beacon : beacons) {
            if (beacon != null && beacon.offer(res)) {
                return beacon;
            }
        }

        return null;
    }

    private void processEntry(ScanEntry scanEntry) {
        if (scanEntry == null) {
            return;
        }
        // The buffered path passes the averaged RSSI and the bytes and time of the last sample.
        processDevice(scanEntry.getDevice(), scanEntry.getAverageRssi(), scanEntry.getBytes(), scanEntry.getTimestamp(), scanEntry.getRecord());
    }

    private boolean isBatteryOk() {
        // Example: with stopBattery 30, a level of 29 stops scanning and a level of 30 allows it.
        return settings != null && DeviceUtils.getBatteryLevel(context) >= settings.getStopBattery();
    }

    /**
     * Compares times as HHmmss integers. With 08:00:00 to 20:00:00 the range is 80000..200000, so
     * 19:30:15 (193015) passes. A start after the end means the window crosses midnight: 22:00 to
     * 06:00 passes 230000 and rejects 120000.
     */
    private boolean isScanTime() {
        try {
            BeaconSetting settings = loadSettings();

            String sta = settings.getStartTime().replaceAll(":", "");
            String end = settings.getEndTime().replaceAll(":", "");
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("HHmmss", Locale.JAPAN);
            String now = simpleDateFormat.format(Calendar.getInstance().getTime());

            int time = Integer.parseInt(now);
            int staTime = Integer.parseInt(sta);
            int endTime = Integer.parseInt(end);

            if (staTime <= endTime) {
                // 同じ日のstrat->endでtimeがあればok
                return time >= staTime && time <= endTime;
            }

            // 日をまたぐ場合はendからstaの間のみ対象外
            return (time >= staTime || time <= endTime);
        } catch (Exception e) {
            // Any failure, such as an unparsable time setting, allows scanning instead of blocking
            // it.
            return true;
        }
    }

    /**
     * Listeners hear only real changes; repeating the same state is silent.
     */
    private void setAdvertiseState(int advertiseState) {
        if (this.advertiseState != advertiseState) {

            this.advertiseState = advertiseState;
            if (beaconListeners != null && beaconListeners.size() > 0) {
                for (StatusListener listener : beaconListeners) {
                    listener.onAdvertiseStateChanged(advertiseState);
                }
            }
        }
    }

    /**
     * Devices seen within the last 30 s are set to status 2, devices unseen longer exit (status 3),
     * and devices unseen for 30 minutes are dropped. Then, per shop, beacons in state 2 go
     * back to state 1 unless the shop's stored nextScan lies in the future.
     */
    private void expireDevices() {
        // マップから削除する
        ArrayList expireDevices = new ArrayList();
        for (Map.Entry<String, Beacon> entry : devices.entrySet()) {
            Beacon device = entry.getValue();
            if (device != null) {
                long now;
                long timestamp = device.getLastAccessTime();
                // A zero access time is skipped, so such a device is neither expired nor
                // re-evaluated.
                if (timestamp != 0) {
                    now = System.currentTimeMillis();
                    // Example: last seen at t, then at t+45 s the device is marked gone, and from
                    // t+30 min it is removed.
                    if (timestamp + 30 * 1000 <= now) {
                        if (timestamp + 30 * 60 * 1000 <= now) {
                            // 削除対象
                            expireDevices.add(entry.getKey());
                        } else {
                            // 離脱判定
                            device = setDeviceState(device, Beacon.BEACON_STATUS_OUT_AREA);
                        }
                    } else {
                        device = setDeviceState(device, Beacon.BEACON_STATUS_IN_AREA);
                    }
                    // Putting a value under an existing key replaces it without a structural
                    // change, so the HashMap iteration continues.
                    devices.put(entry.getKey(), device);
                }
            }
        }

        // Removal waits until after the loop, because removing inside the entry iteration would
        // throw ConcurrentModificationException.
        for (Object expireDevice : expireDevices) {
            devices.remove(expireDevice);
        }

        // 店舗単位で監視状態に戻すか判定する
        final ArrayList<Integer> targetShops = new ArrayList<>();
        for (BeaconInfo beacon : beacons) {
            // Collects each shopSid once, only for shops that have at least one beacon in state 2.
            if (!targetShops.contains(beacon.getShopSid()) && beacon.getState() == 2) {
                targetShops.add(beacon.getShopSid());
            }
        }

        long now = System.currentTimeMillis();

        for (int shopSid : targetShops) {
            BeaconState state = beaconRepository.findShopState(shopSid);
            boolean needPin = true;

            Date nextScan;

            // No stored shop state counts as due, so that shop's beacons return to state 1.
            if (state == null) {
                // nop
            } else if ((nextScan = state.getNextScan()) != null && nextScan.getTime() > now) {
                needPin = false;
            }

            if (!needPin || beacons == null || beacons.size() == 0) {
                continue;
            }

            for (BeaconInfo info : beacons) {
                if (info.getShopSid() == shopSid) {
                    info.setState(1);
                }
            }
        }
    }

    private void setMonitorState(int monitorState) {

        // Listeners hear only real changes, and initial values set directly in initBle are never
        // reported.
        if (this.monitorState != monitorState) {
            this.monitorState = monitorState;

            if (beaconListeners != null && beaconListeners.size() > 0) {

                for (StatusListener listener : beaconListeners) {
                    listener.onMonitorStateChanged(monitorState);
                }
            }
        }
    }

    /**
     * Keeps at most one pending NextScanTask. The delay is scanInterval, taken from the
     * monitoringFreq setting (30 s by default).
     */
    private void scheduleNextScan() {
        monitorHandler.removeCallbacksAndMessages(null);

        long interval = scanInterval;

        FileLogger.debug("next scan is after " + interval + "ms", null);
        // The new task is posted only after the old one is removed, which keeps a single pending
        // next scan.
        monitorHandler.postDelayed(new NextScanTask(this), interval);
    }

    private void saveLong(String key, long value) {
        // apply writes in the background, so a read right after still sees the new value through
        // the same SharedPreferences instance.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putLong(key, value).apply();
    }

    private void saveBoolean(String key, boolean value) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(key, value).apply();
    }

    /**
     * Buffers one ScanEntry per address during a delayed window. The parsed record comes from the
     * first sample, while bytes and time follow the latest sample.
     */
    private void storeScanResult(ScanResult result) {

        if (result == null)
            return;

        BluetoothDevice device = result.getDevice();
        ScanRecord scanRecord = result.getScanRecord();

        if (device == null || scanRecord == null) {
            return;
        }

        String address = device.getAddress();
        ScanEntry entry = this.scanEntries.get(address);
        if (entry == null) {
            // The time is taken from the wall clock on arrival, not from the ScanResult.
            entry = new ScanEntry(device, scanRecord.getBytes(), result.getRssi(), System.currentTimeMillis(), new ScanRecordData(scanRecord));
        } else {
            entry.addSample(scanRecord.getBytes(), result.getRssi(), System.currentTimeMillis());
        }

        this.scanEntries.put(address, entry);
    }

    /**
     * Immediate path: each result goes straight to postHandler with its own RSSI, without
     * averaging.
     */
    private void handleScanResult(ScanResult result) {

        if (result == null)
            return;

        BluetoothDevice device = result.getDevice();
        ScanRecord scanRecord = result.getScanRecord();

        if (device == null || scanRecord == null) {
            return;
        }

        byte[] scanData = scanRecord.getBytes();

        postScanResult(device, result.getRssi(), scanData, System.currentTimeMillis(), new ScanRecordData(scanRecord));
    }

    @TargetApi(19)
    private void postScanResult(final BluetoothDevice device, final int rssi, final byte[] scanRecord,
                                final long timestamp, final ScanRecordData parsedAdvertise) {
        // Posting defers processDevice to postHandler's thread, so results are handled one at a
        // time in arrival order.
        postHandler.post(new Runnable() {
            public void run() {
                processDevice(device, rssi, scanRecord, timestamp, parsedAdvertise);
            }
        });
    }

    /**
     * Builds the scanner, the three callbacks and the optional advertiser, then loads the location
     * and watched list. Only the first call that finds an adapter does this work.
     */
    @TargetApi(19)
    private void initBle() {

        // Bluetoothのアダプタ

        if (bluetoothAdapter == null) {
            // Without an adapter BLE counts as unsupported, so startBeacons, notifyDailyUpdate,
            // requestBeaconUpdate and isBluetoothEnabled all return early.
            bleSupported = false;
            return;
        }

        if (advertiseStarted) {
            return;
        }
        advertiseStarted = true;

        if (!enabled) {
            // Written directly, so no onMonitorStateChanged call is made for this first value.
            monitorState = MONITOR_NONE;
        } else {
            monitorState = MONITOR_ENABLE;
        }

        if (bluetoothLeScanner == null) {
            bluetoothLeScanner = bluetoothAdapter.getBluetoothLeScanner();
        }

        if (scanCallback == null) {

            scanCallback = new ScanCallback() {

                @Override
                public void onScanFailed(int errorCode) {
                    super.onScanFailed(errorCode);

                    String errorMessage = "";

                    // ALREADY_STARTED leaves scanning true; the other three known codes clear it
                    // so the next scan() can start. Unknown codes log an empty message.
                    switch (errorCode) {
                        case SCAN_FAILED_ALREADY_STARTED:
                            errorMessage = "既にBLEスキャンを実行中です";
                            break;
                        case SCAN_FAILED_APPLICATION_REGISTRATION_FAILED:
                            scanning = false;
                            errorMessage = "BLEスキャンを開始できませんでした";
                            break;
                        case SCAN_FAILED_INTERNAL_ERROR:
                            scanning = false;
                            errorMessage = "内部エラーが発生しました";
                            break;
                        case SCAN_FAILED_FEATURE_UNSUPPORTED:
                            bleSupported = false;
                            scanning = false;
                            errorMessage = "BLEの検索をサポートしていません。";
                            break;
                        default:
                            break;
                    }

                    FileLogger.logError(errorMessage, null);

                    // Listeners get the platform's raw error code together with the message.
                    if (beaconListeners != null && beaconListeners.size() > 0) {
                        for (StatusListener listener : beaconListeners) {
                            listener.onError(errorCode, errorMessage);
                        }
                    }
                }

                @TargetApi(Build.VERSION_CODES.LOLLIPOP)
                @Override
                public void onBatchScanResults(List<ScanResult> results) {

                    super.onBatchScanResults(results);

                    if (results == null || results.size() == 0) {
                        return;
                    }

                    for (ScanResult result : results) {
                        // Batch results follow the same buffered or immediate route as single
                        // results.
                        if (delayScan) {
                            storeScanResult(result);
                        } else {
                            handleScanResult(result);
                        }
                    }
                }

                @TargetApi(Build.VERSION_CODES.LOLLIPOP)
                @Override
                public void onScanResult(int callbackType, ScanResult result) {
                    super.onScanResult(callbackType, result);

                    if (delayScan) {
                        storeScanResult(result);
                    } else {
                        handleScanResult(result);
                    }
                }

            };
        }

        // Advertising is set up only when this resource flag is true; otherwise advertiser stays
        // null.
        if (context.getResources().getBoolean(R.bool.beacon_advertise_flg)) {

            if (advertiser == null) {
                advertiser = bluetoothAdapter.getBluetoothLeAdvertiser();
            }

            if (advertiser != null) {

                if (advertiseCallback == null) {
                    advertiseCallback = new AdvertiseCallback() {
                        @Override
                        public void onStartFailure(int errorCode) {
                            super.onStartFailure(errorCode);
                            String errorMessage = "";
                            // ALREADY_STARTED keeps advertising true, while the other known codes
                            // clear it. Only TOO_MANY_ADVERTISERS also reports a new advertise
                            // state to listeners.
                            switch (errorCode) {
                                case ADVERTISE_FAILED_ALREADY_STARTED:
                                    errorMessage = "既にAdvertiseを実行中です";
                                    break;
                                case ADVERTISE_FAILED_DATA_TOO_LARGE:
                                    errorMessage = "Advertiseのメッセージが大きすぎます";
                                    advertising = false;
                                    break;
                                case ADVERTISE_FAILED_FEATURE_UNSUPPORTED:
                                    advertising = false;
                                    errorMessage = "Advertiseをサポートしていません";
                                    break;
                                case ADVERTISE_FAILED_INTERNAL_ERROR:
                                    errorMessage = "内部エラーが発生しました";
                                    advertising = false;
                                    break;
                                case ADVERTISE_FAILED_TOO_MANY_ADVERTISERS:
                                    advertising = false;
                                    setAdvertiseState(MONITOR_ENABLE);
                                    errorMessage = "利用可能なAdvertiseのインスタンスが余っていません";
                                    break;
                                default:
                                    break;
                            }

                            FileLogger.logError(errorMessage, null);
                        }

                        @Override
                        public void onStartSuccess(AdvertiseSettings settingsInEffect) {
                            super.onStartSuccess(settingsInEffect);
                            FileLogger.debug("Advertise成功=>" + advertiseUuid, null);
                        }
                    };
                }

                if (hasAdvertiser()) {
                    if (!canAdvertise()) {
                        // Set directly without listener calls, like monitorState above.
                        advertiseState = MONITOR_NONE;
                    } else {
                        if (advertising) {
                            advertiseState = MONITOR_MONITORING;
                        } else {
                            advertiseState = MONITOR_ENABLE;
                        }
                    }
                }
            }
        }

        if (gattCallback == null) {

            gattCallback = new BluetoothGattCallback() {

                @TargetApi(Build.VERSION_CODES.KITKAT)
                @Override
                public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
                    super.onConnectionStateChange(gatt, status, newState);

                    // A connection immediately asks for services; onServicesDiscovered then stores
                    // their UUIDs.
                    if (newState == BluetoothProfile.STATE_CONNECTED) {
                        // サービスを取得する
                        gatt.discoverServices();
                    } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                        // After the disconnect the beacon leaves status 1 through setDeviceState,
                        // which fires onEnter if a BeaconInfo claims it; a beacon already expired
                        // from the map arrives as null and is ignored there.
                        gatts.remove(gatt);

                        Beacon beacon = devices.get(gatt.getDevice().getAddress());
                        setDeviceState(beacon, Beacon.BEACON_STATUS_IN_AREA);
                    }
                }

                @TargetApi(Build.VERSION_CODES.KITKAT)
                @Override
                // New services discovered
                public void onServicesDiscovered(BluetoothGatt gatt, int status) {
                    super.onServicesDiscovered(gatt, status);
                    if (status == BluetoothGatt.GATT_SUCCESS) {
                        List<BluetoothGattService> services = gatt.getServices();
                        ArrayList<String> serviceUuids = new ArrayList<String>();

                        BluetoothDevice device = gatt.getDevice();

                        Beacon beacon = devices.get(device.getAddress());

                        for (BluetoothGattService service : services) {
                            if (service != null) {
                                // UUIDs are upper-cased and de-duplicated before they are stored
                                // on the beacon.
                                String serviceUuid = service.getUuid().toString().toUpperCase();
                                if (!serviceUuids.contains(serviceUuid)) {
                                    serviceUuids.add(serviceUuid);
                                }
                            }
                        }

                        beacon.setServiceUuids(serviceUuids);
                        gatt.close();
                    }
                }
            };
        }

        // Falls back to the best location DeviceUtils can give when none has been supplied yet.
        if (location == null) {
            location = DeviceUtils.getBestLocation(context);
        }

        // Requests a target update first, then loads the watched list for the location now known.
        requestBeaconUpdate();
        updateBeaconList(location);

    }

    /**
     * Starts advertising this device's identity. It returns early while already advertising, when
     * no advertiser is available, when disabled, or while the UUID is still its default.
     */
    @TargetApi(21)
    private void startAdvertising() {

        if (advertising || !hasAdvertiser() || !advertiseEnabled) {
            return;
        }

        // 初期値のUUIDのままならアドバタイズしない
        if (advertiseUuid.equals("AC000000" + context.getResources().getString(R.string.beacon_advertise_uuid_base))) {
            return;
        }

        // Set before the platform call; onStartFailure clears it for most error codes.
        advertising = true;

        setAdvertiseState(MONITOR_MONITORING);

        if (gattServer == null) {
            // The server gets one primary service under advertiseUuid with one read, write and
            // notify characteristic, whose UUID is FFFFFFFF plus the base string.
            gattServer = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).openGattServer(context, new GattServerCallback(this));
            BluetoothGattService gattService = new BluetoothGattService(UUID.fromString(advertiseUuid), BluetoothGattService.SERVICE_TYPE_PRIMARY);
            BluetoothGattCharacteristic gattCharacteristic = new BluetoothGattCharacteristic(UUID.fromString("FFFFFFFF" + context.getResources().getString(R.string.beacon_advertise_uuid_base)),
                    //Read-write characteristic, supports notifications
                    BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                    //Read-Write permissions
                    BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);

            gattService.addCharacteristic(gattCharacteristic);
            gattServer.addService(gattService);
        }

        String advertiseType = context.getResources().getString(R.string.beacon_advertise_type);

        AdvertiseData data = null;
        AdvertiseSettings.Builder variableAdvertiseSettings = new AdvertiseSettings.Builder();

        // Low-power mode, medium power and a timeout of 0 keep advertising running until
        // stopAdvertising.
        variableAdvertiseSettings.setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_LOW_POWER);

        variableAdvertiseSettings.setTxPowerLevel(AdvertiseSettings.ADVERTISE_TX_POWER_MEDIUM);

        // タイムアウトなし
        variableAdvertiseSettings.setTimeout(0);

        boolean isIBeacon = advertiseType.equals("ibeacon");

        variableAdvertiseSettings.setConnectable(true);

        if (isIBeacon) {
            // 23 bytes: 2 header bytes, 16 UUID bytes, 2 for major, 2 for minor and 1 final byte.
            byte[] _beacon = new byte[23];
            ByteBuffer buffer = ByteBuffer.wrap(_beacon);
            buffer.order(ByteOrder.BIG_ENDIAN);
            buffer.put((byte) 0x02);
            buffer.put((byte) 0x15);

            // setting advertice datas
            UUID uuid = UUID.fromString(advertiseUuid);
            buffer.putLong(uuid.getMostSignificantBits());
            buffer.putLong(uuid.getLeastSignificantBits());

            byte[] major = new byte[2];
            // Example: advertiseMajor 300 gives bytes 1 and 44.
            major[0] = (byte) (advertiseMajor / 256); //上位
            major[1] = (byte) (advertiseMajor % 256); //下位
            buffer.put(major);

            byte[] minor = new byte[2];
            minor[0] = (byte) (advertiseMinor / 256); //上位
            minor[1] = (byte) (advertiseMinor % 256); //下位
            buffer.put(minor);

            buffer.put((byte) 0xbe);

            final AdvertiseData.Builder dataBuilder = new AdvertiseData.Builder();
            // Company id 0x004c is the value processDevice checks at bytes 5 and 6 of received
            // records.
            dataBuilder.addManufacturerData(0x004c, _beacon);

            data = dataBuilder.build();

            // サービスUUIDはスキャンレスポンスに載せる
            AdvertiseData scanResponse = buildAdvertiseData();
            // This overload also sends a scan response, so the frame and the service UUID travel
            // in separate packets.
            advertiser.startAdvertising(variableAdvertiseSettings.build(), data, scanResponse, advertiseCallback);
        } else {
            data = buildAdvertiseData();
            advertiser.startAdvertising(variableAdvertiseSettings.build(), data, advertiseCallback);
        }
    }

    @TargetApi(21)
    private void stopAdvertising() {
        // The GATT server is torn down even when no advertisement is running, and any error from
        // closing it is ignored.
        if (gattServer != null) {
            try {
                gattServer.clearServices();
                gattServer.close();
            } catch (Exception ex) {

            }
            gattServer = null;
        }

        if (advertiser == null || !advertising) {
            return;
        }

        // The stop call goes to the platform only while the adapter is on; the flags below are
        // reset either way.
        if (isBluetoothEnabled()) {
            advertiser.stopAdvertising(advertiseCallback);
        }

        advertising = false;
        setAdvertiseState(MONITOR_ENABLE);
    }

    /**
     * 接続監視開始
     */
    public void startBeacons() {

        // Nothing changes, not even the stored preference, on devices without BLE.
        if (!bleSupported) {
            return;
        }

        enabled = true;
        saveBoolean("beaconEnable", true);
        if (monitoring) {
            setMonitorState(MONITOR_MONITORING);
        }

        // Only the first call sets things up; after that it just returns.
        initBle();
        notifyDailyUpdate();

        // In location mode, the last location is pushed through updateLocation, which may dispatch
        // a refresh.
        if (updateSource == 1) {
            updateLocation(location);
        }
    }

    /**
     * Builds a BeaconInfo that describes this device's own advertised UUID, major and minor.
     */
    public BeaconInfo createLocalBeacon() {
        BeaconInfo localBeacon = new BeaconInfo();
        localBeacon.setUuid(advertiseUuid);
        localBeacon.setMajor(advertiseMajor);
        localBeacon.setMinor(advertiseMinor);
        return localBeacon;
    }


    /**
     * 設定読み込みしてるだけ
     *
     * @return 設定
     */
    public BeaconSetting loadSettings() {
        // Only the first call reads preferences; later calls return the cached object. Besides
        // building BeaconSetting, it sets the static Beacon distance thresholds and the enable
        // flags, advertise values and timestamps.
        if (settings == null) {

            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);

            BeaconSetting setting = new BeaconSetting();
            // 基準値
            setting.setRefreshFreq(pref.getLong("beaconRefleshFreq", 60 * 60 * 1000)); // 1時間
            setting.setStartTime(pref.getString("beaconStaTime", "08:00:00"));
            setting.setEndTime(pref.getString("beaconEndTime", "20:00:00"));
            setting.setMonitoringFreq(pref.getLong("beaconMonitoringFreq", 30 * 1000));

            // 現在は未使用
            pref.getLong("beaconInNotiFreq", 60 * 60 * 1000);

            setting.setStopBattery(pref.getInt("beaconStopBat", 30));

            settings = setting;

            Beacon.immediateDistance = pref.getFloat("beaconImmediate", 0.2f);
            Beacon.nearDistance = pref.getFloat("beaconLittleNear", 1.0f);
            Beacon.mediumDistance = pref.getFloat("beaconNear", 2.0f);
            Beacon.farDistance = pref.getFloat("beaconLittleFar", 7.0f);

            // The stored preference wins; the beacon_use_flg resource is only the default.
            enabled = pref.getBoolean("beaconEnable", context.getResources().getBoolean(R.bool.beacon_use_flg));

            advertiseEnabled = pref.getBoolean("beaconAdvertiseEnable", context.getResources().getBoolean(R.bool.beacon_use_flg));
            advertiseUuid = pref.getString("beaconAdvertiseUuid", "AC000000" + context.getResources().getString(R.string.beacon_advertise_uuid_base));

            advertiseMajor = pref.getInt("beaconAdvertiseMajor", 0);
            advertiseMinor = pref.getInt("beaconAdvertiseMinor", 0);

            updateTargetTime = pref.getLong("beaconUpdateTargetTime", 0);
            updateSettingTime = pref.getLong("beaconUpdateSettingTime", 0);

            // The scan gap follows the monitoringFreq setting, 30 s by default.
            scanInterval = settings.getMonitoringFreq();

        }

        return settings;
    }

    public boolean isAdvertising() {
        return advertising;
    }

    public boolean canAdvertise() {
        // All four must hold, and isScanTime and isBatteryOk make advertising follow the same
        // hours and battery floor as scanning.
        return advertiseEnabled && hasAdvertiser() && isScanTime() && isBatteryOk();
    }

    public boolean isAdvertiseEnabled() {
        return advertiseEnabled;
    }

    public boolean hasAdvertiser() {
        return advertiser != null && isBluetoothEnabled();
    }

    /**
     * When BLE is supported but the adapter is off or missing, a running scan and advertisement
     * are stopped before false is returned.
     */
    public boolean isBluetoothEnabled() {
        if (!bleSupported) {
            return false;
        }

        if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {
            if (scanning) {
                stopScan();
            }
            if (advertising) {
                stopAdvertising();
            }
            return false;
        }
        return true;
    }

    public boolean isMonitoring() {
        return monitoring;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void removeBeaconListener(StatusListener listener) {
        // Passing null removes every listener.
        if (listener == null) {
            while (beaconListeners.size() > 0) {
                beaconListeners.remove(0);
            }
        } else {
            beaconListeners.remove(listener);
        }
    }


    public void addBeaconListener(StatusListener listener) {
        // Adding the same listener twice has no effect, using equals.
        if (!beaconListeners.contains(listener)) {
            beaconListeners.add(listener);
        }
    }

    public void stopAdvertise() {
        // Stops first, then stores the disabled flag so it survives a restart.
        stopAdvertising();
        advertiseEnabled = false;
        saveBoolean("beaconAdvertiseEnable", false);
    }

    public void startAdvertise() {
        // Without an available advertiser nothing is stored, so the preference keeps its old
        // value.
        if (hasAdvertiser()) {
            advertiseEnabled = true;
            saveBoolean("beaconAdvertiseEnable", true);
            startAdvertising();
        }
    }

    public void updateAdvertiseConfig(String newUuid, int major, int minor) {
        boolean change = false;
        // -1 leaves the value alone. Other values are clamped, so 70000 becomes 65535 and -5
        // becomes 0.
        if (major != advertiseMajor && major != -1) {
            change = true;
            if (major > 65535) {
                major = 65535;
            } else if (major < 0) {
                major = 0;
            }
            advertiseMajor = major;
            PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("beaconAdvertiseMajor", major).apply();
        }

        if (minor != advertiseMinor && minor != -1) {
            change = true;

            if (minor > 65535) {
                minor = 65535;
            } else if (minor < 0) {
                minor = 0;
            }

            advertiseMinor = minor;
            PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("beaconAdvertiseMinor", minor).apply();
        }

        String oldAdvertiseUuid = advertiseUuid;

        // deviceUuidの更新
        if (newUuid != null) {
            int newUuidLength = newUuid.length();

            // A 36-character string is taken as a full UUID, and an 8-character one as a prefix
            // for the base string. Any other length leaves the UUID unchanged.
            if (newUuid.length() == 36) {
                advertiseUuid = newUuid;
            } else if (newUuidLength == 8) {
                // 先頭8桁のみの場合はベースUUIDを付与
                advertiseUuid = newUuid + context.getResources().getString(R.string.beacon_advertise_uuid_base);
            }

            if (!advertiseUuid.equals(oldAdvertiseUuid)) {
                PreferenceManager.getDefaultSharedPreferences(context).edit().putString("beaconAdvertiseUuid", advertiseUuid).apply();
                change = true;
            }
        }

        // 既に登録しているUUIDとデータが異なる場合のみ再登録
        if (advertising) {
            if (!change) {
                return;
            }

            stopAdvertising();
        } else {
            if (!canAdvertise()) {
                return;
            }
        }

        startAdvertising();
    }

    /**
     * Compares the current day with the day of updateSettingTime as yyyyMMdd strings. For a stamp
     * from yesterday, every monitor listener gets onLocationLost and the stamp moves to now. With
     * no listeners, the stamp stays unchanged.
     */
    public void notifyDailyUpdate() {

        if (!bleSupported) {
            return;
        }

        // 日が変わったら更新
        if (monitorListeners != null && monitorListeners.size() > 0) {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd", Locale.JAPAN);
            if (!sdf.format(Calendar.getInstance().getTime()).equals(sdf.format(new Date(updateSettingTime)))) {
                updateSettingTime = System.currentTimeMillis();
                saveLong("beaconUpdateSettingTime", updateSettingTime);
                for (LocationCallback listener : monitorListeners) {
                    listener.onLocationLost();
                }
            }
        }
    }

    public void requestBeaconUpdate() {

        if (!bleSupported) {
            return;
        }

        // Only location mode asks for an update, and only once some location is known.
        if (updateSource == 1) {

            if (location == null) {
                location = DeviceUtils.getBestLocation(context);
            }

            notifyDailyUpdate();
            if (location != null) {
                updateLocation(location);
            } else {
                FileLogger.debug("not beacon list update => location is null", null);
            }
        }
    }

    /**
     * Outside debug mode, fetches beacons for the location from the repository and carries over
     * matching old entries, keeping at most 20. In debug mode, it builds the list once from a
     * string resource. Any error is logged and leaves beacons as it was at that point.
     */
    public void updateBeaconList(Location location) {
        try {

            if (!context.getResources().getBoolean(R.bool.beacon_list_debug)) {
                ArrayList<BeaconInfo> tempBeacons = beaconRepository.findBeacons(location);

                if (tempBeacons == null) {
                    tempBeacons = new ArrayList();
                }

                // On a first load, or when the repository returns nothing, the result replaces the
                // list without any merge or cap.
                if (beacons == null || tempBeacons == null || tempBeacons.size() == 0) {
                    beacons = tempBeacons;
                    return;
                }

                ArrayList<BeaconInfo> finalBeacons = new ArrayList();

                int max = 20;
                if (tempBeacons.size() <= max) {
                    max = tempBeacons.size();
                }

                for (int i = 0; i < tempBeacons.size(); i++) {
                    final BeaconInfo info = tempBeacons.get(i);

                    // 距離500を超えるものは対象外
                    if (info.getDistance() > 500.0) {
                        // The loop stops at the first entry over 500, so that entry and every one
                        // after it are dropped.
                        break;
                    }

                    for (BeaconInfo oldInfo : beacons) {
                        if (oldInfo.getBeaconSid() == info.getBeaconSid()) {
                            // An entry with the same beaconSid as an old one calls copyFrom with
                            // that old entry.
                            info.copyFrom(oldInfo);
                            break;
                        }
                    }

                    // Checked after the merge, so with 25 entries in range the first 20 are kept.
                    if (finalBeacons.size() >= max) {
                        break;
                    }

                    finalBeacons.add(info);
                }

                beacons = finalBeacons;
            } else {
                if (beacons == null) {
                    beacons = new ArrayList();
                    String[] list = context.getResources().getStringArray(R.array.debug_beacon_list);
                    for (String aList : list) {
                        // Each line is sid,shopSid,type,uuid with optional major and minor; lines
                        // with fewer than four fields are skipped.
                        String[] info = aList.split(",");
                        if (info.length >= 4) {
                            BeaconInfo beaconInfo = new BeaconInfo();
                            beaconInfo.setBeaconSid(Integer.parseInt(info[0]));
                            beaconInfo.setShopSid(Integer.parseInt(info[1]));
                            beaconInfo.setBeaconType(Integer.parseInt(info[2]));
                            beaconInfo.setUuid(info[3]);
                            if (info.length >= 6) {
                                beaconInfo.setMajor(Integer.parseInt(info[4]));
                                beaconInfo.setMinor(Integer.parseInt(info[5]));
                            }
                            beacons.add(beaconInfo);
                        }
                    }
                }
            }
        } catch (Exception ex) {
            FileLogger.logError(null, ex);
        }
    }

    public void updateLocation(Location location) {
        // The location is stored before the BLE check, so later calls can use it even on devices
        // without BLE.
        this.location = location;

        if (!bleSupported) {
            return;
        }

        // Example: with refreshFreq 3600000 and the last dispatch at t, the next one is allowed
        // from t+3600000, and only while monitor listeners exist.
        if (updateSource == 1 && settings != null && updateTargetTime + settings.getRefreshFreq() <= System.currentTimeMillis()) {
            if (monitorListeners != null && monitorListeners.size() > 0) {
                FileLogger.debug("updateMonitoringBeaconToListener", null);
                updateTargetTime = System.currentTimeMillis();
                saveLong("beaconUpdateTargetTime", updateTargetTime);
                for (LocationCallback listener : monitorListeners) {
                    listener.onLocationReceived(location);
                }
            }
        }
    }

    /**
     * 監視status
     */
    private static final int MONITOR_NONE = 0;
    /**
     * These values reach listeners through onMonitorStateChanged and onAdvertiseStateChanged.
     */
    private static final int MONITOR_MONITORING = 1;
    /**
     * Used for both monitor and advertise state when the feature is allowed but not running, for
     * example after stopAdvertising.
     */
    private static final int MONITOR_ENABLE = 2;

    public void startMonitoring() {
        // Set before scan() so the end of this first window schedules the next one.
        monitoring = true;

        initBle();

        FileLogger.debug("start beacon monitaring", null);

        scan();

        // Advertising starts after the scan window opens and follows its own guards.
        startAdvertising();
    }

    public void stopScan() {
        if (!scanning) {
            return;
        }

        FileLogger.debug("stopScan", null);

        scanning = false;

        // Removing the end-of-window task means buffered entries, expiry and rescheduling are
        // skipped for a window stopped early.
        scanHandler.removeCallbacksAndMessages(null);

        try {
            // isBluetoothEnabled can itself call stopScan, but scanning is already false here, so
            // that call returns at once.
            if (bluetoothLeScanner != null && isBluetoothEnabled()) {
                bluetoothLeScanner.stopScan(scanCallback);
            }
        } catch (Exception ex) {
            FileLogger.logError(null, ex);
        }
    }

    public void stopBeacons() {
        // Cleared first and persisted, so canScan fails from here on and no new window opens.
        enabled = false;
        saveBoolean("beaconEnable", false);

        if (monitoring) {
            setMonitorState(MONITOR_ENABLE);
        }

        if (gatts.size() > 0) {
            for (BluetoothGatt gatt : gatts) {
                gatt.close();
            }
            gatts.clear();
        }

        stopAdvertising();

        monitoring = false;

        if (canScan()) {
            setMonitorState(MONITOR_ENABLE);
        }

        // The pending next scan is removed before stopScan, so no new window starts after this
        // call.
        monitorHandler.removeCallbacksAndMessages(null);

        stopScan();

        stopAdvertising();

        FileLogger.debug("stop beacon monitaring", null);
    }

    /**
     * コンストラクタ
     *
     * @param context コンテキスト
     */
    public BeaconManager(Context context) {

        // Order matters: loadSettings needs context and the repository, and bleSupported and the
        // adapter must be set before initBle. The Handler fields were already built by field
        // initializers, so they are bound to this thread's Looper.
        this.context = context;
        this.beaconRepository = new BeaconDatabase(context);
        this.updateSource = context.getResources().getInteger(R.integer.beacon_update_source);
        this.loadSettings();

        this.notifyEnabled = context.getResources().getBoolean(R.bool.beacon_in_notification);
        context.getResources().getBoolean(R.bool.beacon_info_output_file);

        this.bleSupported = context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);

        // Chooses buffered averaging over immediate handling; the scan callbacks read it on every
        // result.
        this.delayScan = context.getResources().getBoolean(R.bool.beacon_delay);

        bluetoothAdapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();

        if (bleSupported) {
            initBle();
        }
    }

    /**
     * Posts a system notification for one beacon event. Its id is the beaconSid, so a new event
     * for the same beacon replaces the previous notification. A sid of 0 gets a fresh id from
     * notificationId.
     */
    public void showNotification(String message, BeaconInfo beacon) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, (String) null);
        builder.setTicker("Beacon: " + message);
        builder.setContentTitle("Beacon:" + message);
        builder.setContentText(DateFormat.format("kk:mm:ss", new Date()) + " (" + beacon.getBeaconSid() + ") " + beacon.getUuid());
        builder.setSmallIcon(android.R.drawable.ic_menu_info_details);

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // 通知設定
            NotificationChannel nc = new NotificationChannel("channel_id_beacon", "beacon", NotificationManager.IMPORTANCE_DEFAULT);

            // バッジの設定
            nc.setShowBadge(false);
            notificationManager.createNotificationChannel(nc);
            builder.setChannelId("channel_id_beacon");
        }

        int id = beacon.getBeaconSid();
        if (id == 0) {
            id = notificationId++;
        }

        notificationManager.notify(id, builder.build());
    }

    /**
     * Holds service UUIDs and service data from either raw advertisement bytes, parsed by
     * ParsedAdvertiseData, or from a platform ScanRecord.
     */
    private class ScanRecordData {
        private List<ParcelUuid> serviceUuids;
        private Map<ParcelUuid, byte[]> serviceData;

        public ScanRecordData(byte[] deviceData) {
            // フレームのパーサー

            ParsedAdvertiseData parsedAdvertiseData = new ParsedAdvertiseData.Parser().parse(deviceData);

            parsedAdvertiseData.getFlags();

            serviceData = new HashMap<>();
            // The raw-bytes path keeps exactly one service-data entry, keyed by the parsed
            // service-data UUID.
            serviceData.put(parsedAdvertiseData.getServiceDataUuid(), parsedAdvertiseData.getServiceData());

            serviceUuids = parsedAdvertiseData.getServiceUuids();
        }

        @TargetApi(21)
        public ScanRecordData(ScanRecord record) {
            // フレームのパーサー
            record.getAdvertiseFlags();

            record.getBytes();
            record.getDeviceName();
            serviceData = record.getServiceData();
            serviceUuids = record.getServiceUuids();
            record.getTxPowerLevel();
        }

        public List<ParcelUuid> getServiceUuids() {
            return serviceUuids;
        }
    }

    /**
     * Buffers the samples for one address during a delayed scan window; the RSSI list only grows,
     * and bytes and timestamp always follow the latest sample.
     */
    private class ScanEntry {
        private BluetoothDevice device;
        private byte[] bytes;
        private ArrayList<Integer> rssiSamples = new ArrayList<>();
        private long timestamp;
        private ScanRecordData record = null;

        public ScanEntry(BluetoothDevice device, byte[] bytes, int rssi, long timestamp, ScanRecordData record) {
            this.device = device;
            this.bytes = bytes;
            this.rssiSamples.add(rssi);
            this.timestamp = timestamp;
            this.record = record;
        }

        public void addSample(byte[] bytes, int rssi, long timestamp) {
            this.bytes = bytes;
            this.rssiSamples.add(rssi);
            this.timestamp = timestamp;
        }

        public ScanRecordData getRecord() {
            return record;
        }

        public BluetoothDevice getDevice() {
            return device;
        }

        /**
         * Uses integer division, which truncates toward zero: -60, -65 and -70 average to -195 / 3
         * = -65, and -60 and -61 to -121 / 2 = -60. An empty list would give 0, but the
         * constructor always adds one sample.
         */
        public int getAverageRssi() {
            int rssi = 0;
            if (rssiSamples.size() > 0) {
                for (Integer sample : rssiSamples) {
                    rssi += sample.intValue();
                }

                rssi /= rssiSamples.size();
            }
            return rssi;
        }

        public byte[] getBytes() {
            return bytes;
        }

        public long getTimestamp() {
            return timestamp;
        }
    }
}
