package app.beacon;

import android.os.ParcelUuid;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.UUID;

/**
 * Reads the service UUIDs of advertise data. 16-bit and 32-bit UUIDs are placed into the Bluetooth
 * base UUID; all three forms are little endian.
 */
public final class UuidUtils {

    private static final UUID BASE_UUID = UUID.fromString("00000000-0000-1000-8000-00805F9B34FB");

    private UuidUtils() {
    }

    /**
     * For example {0xAA, 0xFE} gives 0000feaa-0000-1000-8000-00805f9b34fb. Other lengths than 2, 4
     * and 16 throw IllegalArgumentException.
     */
    public static ParcelUuid parseUuid(byte[] uuidBytes) {
        int length = uuidBytes.length;
        if (length == 16) {
            ByteBuffer buf = ByteBuffer.wrap(uuidBytes).order(ByteOrder.LITTLE_ENDIAN);
            long lsb = buf.getLong();
            long msb = buf.getLong();
            return new ParcelUuid(new UUID(msb, lsb));
        }
        long shortUuid;
        if (length == 2) {
            shortUuid = (uuidBytes[0] & 0xFF) | ((uuidBytes[1] & 0xFF) << 8);
        } else if (length == 4) {
            shortUuid = (uuidBytes[0] & 0xFFL) | ((uuidBytes[1] & 0xFFL) << 8)
                    | ((uuidBytes[2] & 0xFFL) << 16) | ((uuidBytes[3] & 0xFFL) << 24);
        } else {
            throw new IllegalArgumentException("uuidBytes length invalid - " + length);
        }
        long msb = BASE_UUID.getMostSignificantBits() + (shortUuid << 32);
        return new ParcelUuid(new UUID(msb, BASE_UUID.getLeastSignificantBits()));
    }
}
