/*
 * Decodes a raw BLE scan record into a ParsedAdvertiseData. Parser.parse walks length-type-value
 * structures, where each length byte counts the type byte plus the data. The type chooses which
 * field to fill, and the index then skips the data whether or not the type was handled. A later
 * structure of the same type replaces the earlier value, except UUIDs, which are appended. Any
 * read past the array is caught, logged, and turned into a null result.
 */
package app.beacon;

import android.os.ParcelUuid;
import android.util.Log;

import app.util.Strings;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Represents a parsed BLE advertise data.
 */
public final class ParsedAdvertiseData extends AdvertiseBaseData {

    /**
     * Sentinel stored when no flags or manufacturer field is present.
     */
    public static final int DATA = -1;
    public static final int DATA_TYPE_PDUS = 2;

    public static final class Parser {

        /**
         * Throws an IndexOutOfBoundsException subtype when the range runs past the array, which
         * parse catches.
         */
        private static byte[] copyRange(byte[] data, int offset, int length) {
            byte[] result = new byte[length];

            System.arraycopy(data, offset, result, 0, length);

            return result;
        }

        /**
         * Reads consecutive UUIDs of uuidLength bytes until length is used up; length 4 with
         * uuidLength 2 adds two UUIDs, at offset and offset+2. parse ignores the returned offset
         * and advances by itself.
         */
        private int parseUuids(byte[] data, int offset, int length, int uuidLength, List<ParcelUuid> result) {
            while (length > 0) {
                ParcelUuid uuid = UuidUtils.parseUuid(copyRange(data, offset, uuidLength));
                result.add(uuid);
                length -= uuidLength;
                offset += uuidLength;
            }
            return offset;
        }

        public ParsedAdvertiseData parse(byte[] rawBytes) {
            if (rawBytes == null) {
                return null;
            }

            List<ParcelUuid> serviceUuids = new ArrayList<>();
            String localName = null;
            int manufacturerId = DATA;
            byte[] manufacturerSpecificBytes = null;
            ParcelUuid serviceDataUuid = null;
            byte[] serviceBytes = null;
            int rawDataIndex = 0;
            int flags = DATA;
            // Integer.MIN_VALUE marks that no TX power field was seen.
            int txPowerLevel = Integer.MIN_VALUE;

            try {
                while (rawDataIndex < rawBytes.length) {
                    // length is unsigned int.
                    int length = rawBytes[rawDataIndex++] & 0xFF;
                    // A zero length byte is treated as padding and ends parsing, even if bytes
                    // remain.
                    if (length == 0) {
                        break;
                    }
                    // Note the length includes the length of the field type itself.
                    int dataLength = length - 1;
                    // fieldType is unsigned int.
                    int fieldType = rawBytes[rawDataIndex++] & 0xFF;
                    switch (fieldType) {
                        case 0x01:
                            // Only the first data byte is read as flags.
                            flags = rawBytes[rawDataIndex] & 0xFF;
                            break;
                        case 0x02: // Partial list of 16-bit UUIDs
                        case 0x03: // Complete list of 16-bit UUIDs
                            parseUuids(rawBytes, rawDataIndex, dataLength, 2, serviceUuids);
                            break;
                        case 0x04: // Partial list of 32 bit service UUIDs
                        case 0x05: // Complete list of 32 bit service UUIDs
                            parseUuids(rawBytes, rawDataIndex, dataLength, 4, serviceUuids);
                            break;
                        case 0x06:// Partial list of 128-bit UUIDs
                        case 0x07:// Complete list of 128-bit UUIDs
                            parseUuids(rawBytes, rawDataIndex, dataLength, 16, serviceUuids);
                            break;
                        case 0x09: // Complete local name
                        case 0x08: // Shortened local name
                            localName = new String(copyRange(rawBytes, rawDataIndex, dataLength));
                            break;

                        case 0x0A: // TX Power Level
                            // No 0xFF mask, so the signed byte keeps negative dBm values; for
                            // example, 0xC5 gives -59.
                            txPowerLevel = rawBytes[rawDataIndex];
                            break;
                        case 0xFF: // Manufacturer Specific data
                            // The stored manufacturer bytes still include the 2-byte company id at
                            // the front.
                            manufacturerSpecificBytes = copyRange(rawBytes, rawDataIndex, dataLength);

                            // The first two octets of the "Manufacturer Specific" field are the company ID in little endian format.
                            manufacturerId = ((manufacturerSpecificBytes[1] & 0xFF) << 8) + (manufacturerSpecificBytes[0] & 0xFF);
                            break;
                        case 0x16:
                            // The service data keeps its leading 16-bit UUID, which is also
                            // decoded separately from those first two bytes.
                            serviceBytes = copyRange(rawBytes, rawDataIndex, dataLength);
                            serviceDataUuid = UuidUtils.parseUuid(copyRange(rawBytes, rawDataIndex, 2));
                            break;
                    }

                    // Advancing past the data here is what skips types the switch does not handle.
                    rawDataIndex += dataLength;
                }
                // An empty UUID list becomes null.
                return new ParsedAdvertiseData(DATA_TYPE_PDUS, serviceUuids.isEmpty() ? null : serviceUuids,
                        serviceDataUuid, serviceBytes, manufacturerId, manufacturerSpecificBytes, flags,
                        txPowerLevel, localName);

            } catch (IndexOutOfBoundsException e) {
                // The whole raw array is logged so the record that failed to parse can be
                // inspected.
                Log.e("BLeAdvertiseDataParser", Strings.newBuilder("unable to parse scan record: ").append(Arrays.toString(rawBytes)).toString());
                return null;
            }
        }
    }

    /**
     * Holds DATA (-1) when the record had no flags structure.
     */
    private final int flags;
    private final int txPowerLevel;
    private final String localName;

    ParsedAdvertiseData(int dataType, List<ParcelUuid> serviceUuids, ParcelUuid serviceDataUuid, byte[] serviceData,
                        int manufacturerId, byte[] manufacturerData, int flags, int txPowerLevel, String localName) {

        super(dataType, serviceUuids, serviceDataUuid, serviceData, manufacturerId, manufacturerData, null);
        this.localName = localName;
        this.flags = flags;
        this.txPowerLevel = txPowerLevel;
    }

    public int getFlags() {
        return flags;
    }
}
