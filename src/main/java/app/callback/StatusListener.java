package app.callback;

import app.beacon2.BeaconInfo;
import app.beacon.Beacon;

/**
 * Receives what the beacon manager sees of a known beacon: each reading, a changed proximity
 * rank, entering and leaving its area, and the advertise and monitor states.
 */
public interface StatusListener {

	public void onRanged(BeaconInfo info, Beacon beacon);

	public void onProximityChanged(BeaconInfo info, Beacon beacon, final int proximity, final int proximityDelta);

	public void onEnter(BeaconInfo info, Beacon beacon);

	public void onError(final int errorCode, final String message);

	public void onExit(BeaconInfo info, Beacon beacon);

	public void onMonitorStateChanged(final int state);

	public void onAdvertiseStateChanged(final int state);

}
