/*
 * Callback pair for a newly received location or a lost location.
 */
package app.callback;

import android.location.Location;

public interface LocationCallback {

    void onLocationReceived(Location location);

    void onLocationLost();

}
