/*
 * Feeds fused location fixes from Google Play services to a NaviHost. The constructor builds the
 * callbacks and the GoogleApiClient. connect() starts the client, onConnected then registers the
 * update request, and disconnect() removes it and stops the client. shouldReconnect is false while
 * a connect is pending and true once connected, so a suspension after a successful connect
 * triggers a reconnect. Shop mode passes every fix to the host, while geo mode drops fixes older
 * than the last accepted one or with negative accuracy.
 */
package app.beacon3;

import android.content.Context;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.DeadObjectException;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

import app.common.LocationPrecision;
import app.callback.NaviHost;
import app.util2.FileLogger;
import jp.co.taldefen.R;
import androidx.core.content.ContextCompat;

/**
 * Wraps a GoogleApiClient for fused location updates. Accepted fixes go to the host.
 */
public class LocationTracker {
    protected Context context = null;
    private GoogleApiClient apiClient = null;
    /**
     * True from onConnected until the next connect() or disconnect(); onConnectionSuspended reads
     * it to decide whether to reconnect.
     */
    private boolean shouldReconnect = false;
    private NaviHost activity = null;
    private boolean connected = false;
    /**
     * Milliseconds used as both the request interval and, in geo mode, the minimum gap between
     * accepted fix times; 0 outside shop mode.
     */
    private long interval;
    private int priority;
    /**
     * Time of the last fix passed on in geo mode; it starts at 0, so the first fix with a
     * non-negative time passes the gap test.
     */
    private long lastLocationTime = 0;
    private LocationPrecision locationMode;
    private GoogleApiClient.ConnectionCallbacks connectionCallbacks;
    private boolean shopMode = false;
    private GoogleApiClient.OnConnectionFailedListener connectionFailedListener;
    private LocationListener locationListener;

    public LocationTracker(Context context, NaviHost activity, LocationPrecision locationMode, boolean isShop) {
        this.connectionCallbacks = new GoogleApiClient.ConnectionCallbacks() {
            public void onConnected(Bundle bundle) {
                LocationTracker.this.shouldReconnect = true;
                LocationTracker.this.connected = true;
                FileLogger.debug(null, null);
                try {
                    LocationTracker.requestLocationUpdates(LocationTracker.this);
                } catch (DeadObjectException e) {
                    FileLogger.logError(null, e);
                    LocationTracker.this.disconnect();
                    LocationTracker.this.activity.onLocationClientDead();
                }
            }

            public void onConnectionSuspended(int cause) {
                FileLogger.debug("ConnectionCallbacksCode = " + cause, null);
                if (LocationTracker.this.shouldReconnect) {
                    FileLogger.debug("location client reconnect.", null);
                    LocationTracker.this.connect();
                }
            }
        };
        this.locationListener = new LocationListener() {
            public void onLocationChanged(Location location) {
                if (LocationTracker.this.activity != null && location != null) {
                    // In shop mode fixes are neither filtered nor timed; each non-null fix goes
                    // straight to the host.
                    if (LocationTracker.this.shopMode) {
                        LocationTracker.this.connected = false;
                        FileLogger.debug("onLocationChanged() : for shop", null);
                    } else {
                        FileLogger.debug("onLocationChanged() : for geo", null);
                        // Example in geo mode: interval is 0, so a fix at 5000 after an accepted
                        // one at 6000 gives -1000 and is dropped, while one at 6000 or later
                        // passes.
                        long passedTime = location.getTime() - LocationTracker.this.lastLocationTime;
                        if (LocationTracker.this.connected) {
                            LocationTracker.this.connected = false;
                        }
                        // drop updates that come too soon or fail the accuracy test
                        if (passedTime < LocationTracker.this.interval || 0.0f > location.getAccuracy()) {
                            FileLogger.debug(null, null);
                            return;
                        }
                        LocationTracker.this.lastLocationTime = location.getTime();
                    }
                    LocationTracker.this.activity.onLocationUpdated(location);
                }
            }
        };
        this.connectionFailedListener = new GoogleApiClient.OnConnectionFailedListener() {
            public void onConnectionFailed(ConnectionResult result) {
                FileLogger.warn("connection Failed.", null);
                if (LocationTracker.this.activity != null) {
                    LocationTracker.this.activity.onLocationConnectionFailed(result);
                }
            }
        };
        this.context = context;
        this.activity = activity;
        this.locationMode = locationMode;
        this.shopMode = isShop;
        // Shop mode asks for priority 100 at the rate in the shopnavi_freq resource; other modes
        // ask for priority 105 with interval 0.
        if (isShop) {
            this.priority = 100;
            this.interval = (long) context.getResources().getInteger(R.integer.shopnavi_freq);
        } else {
            this.priority = 105;
            this.interval = 0;
        }
        GoogleApiClient.Builder builder = new GoogleApiClient.Builder(context);
        builder.addConnectionCallbacks(this.connectionCallbacks);
        builder.addOnConnectionFailedListener(this.connectionFailedListener);
        builder.addApi(LocationServices.API);
        this.apiClient = builder.build();
    }

    /**
     * Does nothing while the client is connected or connecting, so repeated calls start one
     * connection; shouldReconnect stays false until onConnected sets it.
     */
    public void connect() {
        if (!this.apiClient.isConnected() && !this.apiClient.isConnecting()) {
            FileLogger.debug("connect to locationClient!!", null);
            this.shouldReconnect = false;
            this.apiClient.connect();
        }
    }

    /**
     * Only a connected client is torn down. Updates are removed before disconnecting, and
     * shouldReconnect is cleared so a later suspension does not reconnect.
     */
    public void disconnect() {
        if (this.apiClient.isConnected() && !this.apiClient.isConnecting()) {
            this.shouldReconnect = false;
            LocationServices.FusedLocationApi.removeLocationUpdates(this.apiClient, this.locationListener);
            this.apiClient.disconnect();
        }
    }

    public boolean isConnectedOrConnecting() {
        return this.apiClient.isConnected() || this.apiClient.isConnecting();
    }

    /**
     * Static helper that takes the tracker explicitly. It uses the tracker's priority, its
     * interval for both the normal and fastest interval, and the smallest_displacement resource as
     * the minimum distance between updates.
     */
    static void requestLocationUpdates(LocationTracker locationTracker) throws DeadObjectException {
        LocationRequest request = LocationRequest.create();
        request.setPriority(locationTracker.priority);
        request.setFastestInterval(locationTracker.interval);
        request.setInterval(locationTracker.interval);
        request.setSmallestDisplacement((float) locationTracker.context.getResources().getInteger(R.integer.smallest_displacement));
        try {
            // Runtime permissions exist from Android M on. Below M the request always goes ahead;
            // from M on it goes ahead only when fine location is granted (checkSelfPermission
            // returns 0).
            boolean bUseSecurity = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
            boolean isPermission = ContextCompat.checkSelfPermission(locationTracker.context, "android.permission.ACCESS_FINE_LOCATION") == 0;
            if (!bUseSecurity || isPermission) {
                LocationServices.FusedLocationApi.requestLocationUpdates(locationTracker.apiClient, request, locationTracker.locationListener);
            } else {
                FileLogger.info("permission deny : android.permission.ACCESS_FINE_LOCATION");
            }
        } catch (Exception e) {
            FileLogger.logError(e.getMessage(), null);
        }
    }
}
