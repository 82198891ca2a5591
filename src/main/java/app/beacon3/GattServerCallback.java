/*
 * Answers GATT server requests for a BeaconManager through that manager's gattServer. Write
 * requests have their value logged as text and are acknowledged with status 0 and no data. Read
 * requests are answered with the bytes of "ABC". Connection changes only reach the base class.
 */
package app.beacon3;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattServerCallback;

import app.util.Strings;
import app.util2.FileLogger;

class GattServerCallback extends BluetoothGattServerCallback {
    final BeaconManager bleServer;

    /**
     * Each write is acknowledged whether or not it is a prepared write or asks for a response, and
     * the request's offset is echoed back.
     */
    public void onCharacteristicWriteRequest(BluetoothDevice device, int requestId, BluetoothGattCharacteristic characteristic, boolean preparedWrite, boolean responseNeeded, int offset, byte[] value) {
        super.onCharacteristicWriteRequest(device, requestId, characteristic, preparedWrite, responseNeeded, offset, value);
        // A null value is not logged but still gets the response below.
        if (value != null) {
            FileLogger.debug(Strings.newBuilder("onCharacteristicWriteRequest:").append(new String(value)).toString(), null);
        }
        this.bleServer.gattServer.sendResponse(device, requestId, 0, offset, null);
    }

    GattServerCallback(BeaconManager bleServer) {
        this.bleServer = bleServer;
    }

    public void onCharacteristicReadRequest(BluetoothDevice device, int requestId, int offset, BluetoothGattCharacteristic characteristic) {
        super.onCharacteristicReadRequest(device, requestId, offset, characteristic);
        this.bleServer.gattServer.sendResponse(device, requestId, 0, offset, "ABC".getBytes());
    }

    public void onConnectionStateChange(BluetoothDevice device, int status, int newState) {
        super.onConnectionStateChange(device, status, newState);
    }
}
