/*
 * Holds the fields decoded from one BLE advertisement: the data type, the service UUID list, the
 * manufacturer id and bytes, and the service-data UUID with its bytes. A subclass in this package
 * sets every field once through the package-private constructor. Only the service data, its UUID
 * and the UUID list have getters. The data type and manufacturer values are visible only through
 * toString.
 */
package app.beacon;

import android.os.ParcelUuid;

import app.util.Strings;

import java.util.Arrays;
import java.util.List;

/**
 * Base holder for parsed BLE advertise data.
 */
public abstract class AdvertiseBaseData {

    private final int dataType;

    private final List<ParcelUuid> serviceUuids;
    private final int manufacturerId;
    private final byte[] manufacturerData;
    private final ParcelUuid serviceDataUuid;
    private final byte[] serviceData;

    /**
     * Package-private, so only classes in app.beacon can subclass this. Each reference is stored
     * as given, so arrays and lists are shared with the caller.
     */
    AdvertiseBaseData(int dataType, List<ParcelUuid> serviceUuids, ParcelUuid serviceDataUuid,
                   byte[] serviceData, int manufacturerId, byte[] manufacturerData, ParserToken token) {
        this.dataType = dataType;
        this.serviceUuids = serviceUuids;
        this.manufacturerId = manufacturerId;
        this.manufacturerData = manufacturerData;
        this.serviceDataUuid = serviceDataUuid;
        this.serviceData = serviceData;
    }

    /**
     * Returns the same array the constructor received, so any change a caller makes to it shows up
     * here too.
     */
    public byte[] getServiceData() {
        return serviceData;
    }

    public ParcelUuid getServiceDataUuid() {
        return serviceDataUuid;
    }

    /**
     * ParsedAdvertiseData.Parser passes null rather than an empty list when the record had no UUID
     * fields.
     */
    public List<ParcelUuid> getServiceUuids() {
        return serviceUuids;
    }

    @Override
    public String toString() {

        StringBuilder sb = Strings.newBuilder("AdvertiseBaseData [mDataType=");
        sb.append(this.dataType).append(", mServiceUuids=").append(this.serviceUuids);
        sb.append(", mManufacturerId=").append(this.manufacturerId);
        // Arrays.toString prints "null" when no manufacturer field was parsed and the array is
        // null.
        sb.append(", mManufacturerSpecificData=").append(Arrays.toString(this.manufacturerData));
        sb.append(", mServiceDataUuid=").append(this.serviceDataUuid);
        sb.append(", mServiceData=").append(Arrays.toString(this.serviceData));
        sb.append("]");
        return sb.toString();
    }
}
