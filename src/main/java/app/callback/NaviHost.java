/*
 * Callbacks a screen implements to receive location updates, connection failures and loss of the
 * location client.
 */
package app.callback;

import android.location.Location;

import com.google.android.gms.common.ConnectionResult;

/**
 * LocationTrackerの結果を受け取る画面
 */
public interface NaviHost {

    void onLocationClientDead();

    void onLocationUpdated(Location location);

    void onLocationConnectionFailed(ConnectionResult result);
}
