/*
 * Holds one iBeacon reading: the proximity UUID as a lowercase hyphenated string plus the unsigned
 * 16-bit major and minor, all parsed from Apple manufacturer data in a scan record.
 */
package com.bellalia;

import android.bluetooth.le.ScanRecord;

import java.nio.ByteBuffer;
import java.util.UUID;

public class IBeacon {
    private final String proximityUuid;
    private final int major;
    private final int minor;

    private IBeacon(String proximityUuid, int major, int minor) {
        this.proximityUuid = proximityUuid;
        this.major = major;
        this.minor = minor;
    }

    /** Apple's data (company 0x004C): 0x02 0x15, UUID, major, minor, tx power; else null. */
    static IBeacon fromScanRecord(ScanRecord record) {
        byte[] data = record == null ? null : record.getManufacturerSpecificData(0x004C);
        // The returned data starts after the two company-ID bytes. Byte 0 is the 0x02 type, and
        // the 23 bytes cover type, length, 16 UUID bytes, major, minor and tx power.
        if (data == null || data.length < 23 || data[0] != 0x02 || data[1] != 0x15) {
            return null;
        }
        ByteBuffer buffer = ByteBuffer.wrap(data);
        // ByteBuffer reads big-endian, so the UUID's halves are the longs at offsets 2 and 10.
        String uuid = new UUID(buffer.getLong(2), buffer.getLong(10)).toString();
        // The mask keeps values above 32767 positive: bytes 0xFF 0xFE give 65534, not -2.
        return new IBeacon(uuid, buffer.getShort(18) & 0xffff, buffer.getShort(20) & 0xffff);
    }

    public String getProximityUuid() {
        return proximityUuid;
    }

    public int getMajor() {
        return major;
    }

    public int getMinor() {
        return minor;
    }
}
