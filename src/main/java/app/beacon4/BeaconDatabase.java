/*
 * Reads beacon and shop-state rows from beacon.db, with each query's SQL text taken from string
 * resources. All instances share one static SqlScriptOpenHelper, and the constructor rebuilds it
 * when the name or resource version does not match. Each lookup takes the class lock, opens
 * through DatabaseHelper.open, queries, copies rows into BeaconInfo or BeaconState objects, and
 * closes both cursor and helper in finally. A failed open drops a helper that reports failure, so
 * the next constructor builds a new one. findBeacons with a location also measures each beacon's
 * distance and sorts nearest first.
 */
package app.beacon4;

import android.content.Context;
import android.database.Cursor;
import android.location.Location;
import android.text.format.DateFormat;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import app.beacon.Beacon;
import app.beacon2.BeaconInfo;
import app.beacon2.BeaconState;
import app.util2.FileLogger;
import jp.co.taldefen.R;

/**
 * Beacon lookups over beacon.db. One SqlScriptOpenHelper is shared by all instances, and every access
 * to it holds the class-wide lock.
 */
public class BeaconDatabase extends DatabaseHelper {
    /**
     * Guards dbHelper and every use of it across instances; each lookup holds it from open to
     * close, so lookups run one at a time.
     */
    private static final Object lock = new Object();
    /**
     * Shared by every instance and replaced only under lock; null until the first constructor
     * runs, or after closeIfInvalid drops a failed helper.
     */
    private static SqlScriptOpenHelper dbHelper = null;

    public BeaconDatabase(Context context) {
        super(context);
        int db_version;
        // The version is read inside the lock so the check and the replacement happen together.
        synchronized (lock) {
            db_version = context.getResources().getInteger(R.integer.beacon_db_version);
            // Example: if beacon_db_version changes from 3 to 4, the next constructor builds a new
            // helper for version 4.
            if (dbHelper == null || !dbHelper.matches("beacon.db", db_version)) {
                dbHelper = new SqlScriptOpenHelper(context, "beacon.db", db_version);
            }
        }
        context.getResources().getBoolean(R.bool.beacon_info_output_file);
    }

    /**
     * Haversine great-circle distance on a sphere of radius 6371 km, returned in whole metres.
     * Example: two points one degree of latitude apart on the same meridian give 6371 × π/180 ≈
     * 111.19 km, so 111195.
     */
    public static long distanceMeters(double lat1, double lng1, double lat2, double lng2) {
        double earthRadius = 6371;
        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dLat / 2.0d) * Math.sin(dLat / 2.0d) + (Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2.0d) * Math.sin(dLng / 2.0d));
        return Math.round((((2.0d * earthRadius) * Math.atan2(Math.sqrt(a), Math.sqrt(1.0d - a))) * 1000.0d));
    }

    /**
     * A null location runs the unordered select with no arguments and leaves distances unset.
     * Otherwise the location-ordered select gets the current local time as "yyyy-MM-dd kk:mm:ss",
     * and the results are sorted by distance. Returns null when the database cannot be opened, the
     * cursor is null or it has no rows, so callers must handle null rather than an empty list.
     */
    public ArrayList<BeaconInfo> findBeacons(Location loc) {
        ArrayList<BeaconInfo> beacon_list = null;
        Cursor cursor = null;
        BeaconInfo beacon_data;
        if (loc == null) {
            synchronized (lock) {
                // readOnly false makes open() call getWritableDatabase; it returns false if the
                // helper is null or did not succeed.
                if (open(false, dbHelper)) {
                    try {
                        cursor = query(getString(R.string.sql_beacon_info_select), new String[0]);
                        if (cursor == null) {
                            return null;
                        }
                        if (cursor.moveToFirst()) {
                            beacon_list = new ArrayList<>();
                            do {
                                beacon_data = new BeaconInfo();
                                beacon_data.setBeaconSid(cursor.getInt(cursor.getColumnIndex("beacon_sid")));
                                beacon_data.setShopSid(cursor.getInt(cursor.getColumnIndex("shop_sid")));
                                beacon_data.setUuid(cursor.getString(cursor.getColumnIndex("uuid")));
                                beacon_data.setMajor(cursor.getInt(cursor.getColumnIndex("major")));
                                beacon_data.setMinor(cursor.getInt(cursor.getColumnIndex("minor")));
                                beacon_data.setLatitude(cursor.getDouble(cursor.getColumnIndex("lat")));
                                beacon_data.setLongitude(cursor.getDouble(cursor.getColumnIndex("lon")));
                                beacon_data.setIntervalDay(cursor.getInt(cursor.getColumnIndex("interval_day")));
                                beacon_data.setIntervalHour(cursor.getInt(cursor.getColumnIndex("interval_hour")));
                                // A row with no positive major or minor gets type 1 (Beacon.BLE). A positive
                                // value in either gives type 2 (Beacon.IBEACON).
                                if (beacon_data.getMinor() <= 0 && beacon_data.getMajor() <= 0) {
                                    beacon_data.setBeaconType(Beacon.BLE);
                                } else {
                                    beacon_data.setBeaconType(Beacon.IBEACON);
                                }
                                beacon_list.add(beacon_data);
                            } while (cursor.moveToNext());
                        }
                        return beacon_list;
                    } catch (Exception e) {
                        FileLogger.logError(null, e);
                        // Exceptions are logged and rethrown, and the finally block still closes
                        // the cursor and the shared helper.
                        throw e;
                    } finally {
                        if (cursor != null) {
                            cursor.close();
                        }
                        // The shared helper is closed after every lookup, so each call gets the
                        // database afresh through open().
                        if (dbHelper != null) {
                            dbHelper.close();
                        }
                    }
                }
                // Reached only when open() failed; see closeIfInvalid.
                closeIfInvalid();
                return null;
            }
        }
        // Location branch: same row mapping as above, plus a distance per row and a sort.
        synchronized (lock) {
            if (open(false, dbHelper)) {
                try {
                    cursor = query(getString(R.string.sql_beacon_info_select_order_location), DateFormat.format("yyyy-MM-dd kk:mm:ss", System.currentTimeMillis()).toString());
                    if (cursor == null) {
                        return null;
                    }
                    if (cursor.moveToFirst()) {
                        beacon_list = new ArrayList<>();
                        do {
                            beacon_data = new BeaconInfo();
                            beacon_data.setBeaconSid(cursor.getInt(cursor.getColumnIndex("beacon_sid")));
                            beacon_data.setShopSid(cursor.getInt(cursor.getColumnIndex("shop_sid")));
                            beacon_data.setUuid(cursor.getString(cursor.getColumnIndex("uuid")));
                            beacon_data.setMajor(cursor.getInt(cursor.getColumnIndex("major")));
                            beacon_data.setMinor(cursor.getInt(cursor.getColumnIndex("minor")));
                            beacon_data.setLatitude(cursor.getDouble(cursor.getColumnIndex("lat")));
                            beacon_data.setLongitude(cursor.getDouble(cursor.getColumnIndex("lon")));
                            beacon_data.setIntervalDay(cursor.getInt(cursor.getColumnIndex("interval_day")));
                            beacon_data.setIntervalHour(cursor.getInt(cursor.getColumnIndex("interval_hour")));
                            if (beacon_data.getMinor() <= 0 && beacon_data.getMajor() <= 0) {
                                beacon_data.setBeaconType(Beacon.BLE);
                            } else {
                                beacon_data.setBeaconType(Beacon.IBEACON);
                            }
                            // Distance in metres from the given location, used by the sort below.
                            beacon_data.setDistance(distanceMeters(loc.getLatitude(), loc.getLongitude(), beacon_data.getLatitude(), beacon_data.getLongitude()));
                            beacon_list.add(beacon_data);
                        } while (cursor.moveToNext());
                        // nearest first, ties broken by beacon sid
                        Collections.sort(beacon_list, new Comparator<BeaconInfo>() {
                            // Example: distances 120 and 80 put the 80 beacon first. Equal
                            // distances of 50 with sids 7 and 3 put sid 3 first. Equal distance
                            // and equal sid compare as 0.
                            public int compare(BeaconInfo data1, BeaconInfo data2) {
                                if (data1.getDistance() == data2.getDistance()) {
                                    if (data1.getBeaconSid() == data2.getBeaconSid()) {
                                        return 0;
                                    }
                                    if (data1.getBeaconSid() < data2.getBeaconSid()) {
                                        return -1;
                                    }
                                }
                                if (data1.getDistance() < data2.getDistance()) {
                                    return -1;
                                }
                                return 1;
                            }
                        });
                    }
                    return beacon_list;
                } catch (Exception e4) {
                    FileLogger.logError(null, e4);
                    throw e4;
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                    if (dbHelper != null) {
                        dbHelper.close();
                    }
                }
            }
            closeIfInvalid();
            return null;
        }
    }

    /**
     * Returns the state row for the given shop, whose sid is bound as a string argument, or null
     * when no row matches or the database cannot be opened; only the first row is read.
     */
    public BeaconState findShopState(int shop_sid) {
        Cursor cursor = null;
        synchronized (lock) {
            if (open(false, dbHelper)) {
                try {
                    cursor = query(getString(R.string.sql_beacon_state_select_where_shop_sid), String.valueOf(shop_sid));
                    BeaconState beacon = null;
                    if (cursor.moveToFirst()) {
                        beacon = new BeaconState();
                        beacon.setShopSid(cursor.getInt(cursor.getColumnIndex("shop_sid")));
                        beacon.setShopName(cursor.getString(cursor.getColumnIndex("shop_name")));
                        beacon.setClassId(cursor.getInt(cursor.getColumnIndex("class_id")));
                        beacon.setIntervalDay(cursor.getInt(cursor.getColumnIndex("interval_day")));
                        beacon.setIntervalHour(cursor.getInt(cursor.getColumnIndex("interval_hour")));
                        // mess_stat is read but not stored
                        cursor.getInt(cursor.getColumnIndex("mess_stat"));
                        beacon.setRegist(cursor.getString(cursor.getColumnIndex("regist")));
                        beacon.setNextScan(cursor.getString(cursor.getColumnIndex("next_scan")));
                    }
                    return beacon;
                } catch (Exception e) {
                    FileLogger.logError(null, e);
                    throw e;
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                    if (dbHelper != null) {
                        dbHelper.close();
                    }
                }
            }
            closeIfInvalid();
            return null;
        }
    }

    /**
     * Same row mapping as findShopState, but the row comes from the sql_beacon_state_select_last
     * query with no arguments. Returns null when that query yields no rows or the database cannot
     * be opened.
     */
    public BeaconState findLastShopState() {
        Cursor cursor = null;
        synchronized (lock) {
            if (open(false, dbHelper)) {
                try {
                    cursor = query(getString(R.string.sql_beacon_state_select_last), new String[0]);
                    BeaconState beacon = null;
                    if (cursor.moveToFirst()) {
                        beacon = new BeaconState();
                        beacon.setShopSid(cursor.getInt(cursor.getColumnIndex("shop_sid")));
                        beacon.setShopName(cursor.getString(cursor.getColumnIndex("shop_name")));
                        beacon.setClassId(cursor.getInt(cursor.getColumnIndex("class_id")));
                        beacon.setIntervalDay(cursor.getInt(cursor.getColumnIndex("interval_day")));
                        beacon.setIntervalHour(cursor.getInt(cursor.getColumnIndex("interval_hour")));
                        // mess_stat is read but not stored
                        cursor.getInt(cursor.getColumnIndex("mess_stat"));
                        beacon.setRegist(cursor.getString(cursor.getColumnIndex("regist")));
                        beacon.setNextScan(cursor.getString(cursor.getColumnIndex("next_scan")));
                    }
                    return beacon;
                } catch (Exception e) {
                    FileLogger.logError(null, e);
                    throw e;
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                    if (dbHelper != null) {
                        dbHelper.close();
                    }
                }
            }
            closeIfInvalid();
            return null;
        }
    }

    /**
     * Drops the shared helper, closing it first, only when it exists and reports no success, so
     * the next constructor creates a new one; a helper that succeeded is left in place.
     */
    private void closeIfInvalid() {
        if (dbHelper != null && !dbHelper.isSucceeded()) {
            if (dbHelper != null) {
                dbHelper.close();
            }
            dbHelper = null;
        }
    }
}
