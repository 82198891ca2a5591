package app.callback;

import app.beacon2.BeaconInfo;
import app.beacon.Beacon;

/**
 * Receives the progress of work on a beacon. onProgress reports progress out of max.
 */
public interface StatusListener {

	public void onStart(BeaconInfo info, Beacon beacon);

	public void onProgress(BeaconInfo info, Beacon beacon, final int max, final int progress);

	public void onEnd(BeaconInfo info, Beacon beacon);

	public void onError(final int errorCode, final String message);

	public void onPause(BeaconInfo info, Beacon beacon);

	public void onStateChanged(final int state);

	public void onCode(final int code);

}
