/*
 * Reads bundled resources by table index, building each path by prefixing "/nfs" and taking each
 * size from ResourceTable.sizes. readResource fills an array of that exact size and returns null
 * on any failure, including a missing resource. It also serves sound bytes through IndexTable,
 * computes CRC-32 checksums from a table built in the constructor, and packs ints and shorts into
 * byte arrays.
 */
package lanleto;

import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

/**
 * Resource paths and sizes are looked up by index in ResourceTable.resourcePaths and ResourceTable.sizes,
 * with "/nfs" prefixed to the path.
 */
public final class ResourceLoader extends ImageLoader implements SequenceTable, IndexTable, ShortCodeTable, ResourceTable, KeyCodeTable, SoundLoader {
    private static final String RES_PREFIX = "/nfs";
    int cachedResourceId;
    byte[] cachedResource;
    private int[] crcTable;

    public ResourceLoader() {
        initCrcTable();
    }

    public static final String resourcePath(int index) {
        return RES_PREFIX + ResourceTable.resourcePaths[index];
    }

    public static Image loadImage(int index) {
        try {
            return Image.createImage(resourcePath(index));
        } catch (Throwable t) {
            return null;
        }
    }

    public final InputStream openResource(int index) {
        return getClass().getResourceAsStream(resourcePath(index));
    }

    public final byte[] readResource(int index) {
        // The table's size must match the resource, since readFully fails on a shorter stream.
        byte[] data = new byte[ResourceTable.sizes[index]];
        try {
            DataInputStream dis = new DataInputStream(openResource(index));
            dis.readFully(data);
            dis.close();
            return data;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Sound index to sound bytes, through IndexTable.soundResourceIds.
     */
    public final byte[] load(int soundIndex) {
        return readResource(IndexTable.soundResourceIds[soundIndex]);
    }

    /**
     * Big-endian: bytes 00 00 01 02 give 258.
     */
    static final int readInt(byte[] data, int offset) {
        int b = offset;
        return ((data[b] & 255) << 24)
                | ((data[b + 1] & 255) << 16)
                | ((data[b + 2] & 255) << 8)
                | (data[b + 3] & 255);
    }

    // Lookup table for the reflected CRC-32 polynomial 0xEDB88320.
    private final void initCrcTable() {
        crcTable = new int[256];
        int n = 0;
        while (n <= 255) {
            int remainder = n;
            int shift = 8;
            while (shift > 0) {
                remainder = (remainder & 1) == 1 ? ((remainder >>> 1) ^ -306674912) : (remainder >>> 1);
                shift--;
            }
            crcTable[n] = remainder;
            n++;
        }
    }

    /**
     * CRC-32 with initial value -1 and a final inversion; the ASCII bytes "123456789" give
     * 0xCBF43926. The table must be built first, which the constructor does.
     */
    public final int crc32(byte[] data, int offset, int length) {
        int crc = -1;
        int i = offset;
        while (i < offset + length) {
            crc = (crc >>> 8) ^ crcTable[(crc & 255) ^ (data[i] & 255)];
            i++;
        }
        return ~crc;
    }

    static final void writeInt(int value, byte[] data, int offset) {
        data[offset] = (byte)(value >> 24);
        data[offset + 1] = (byte)(value >> 16);
        data[offset + 2] = (byte)(value >> 8);
        data[offset + 3] = (byte)value;
    }

    // Little-endian, unlike writeInt.
    static final void writeShort(short value, byte[] data, int offset) {
        data[offset] = (byte)value;
        data[offset + 1] = (byte)(value >> 8);
    }

    // FrameRenderer.loadImage/releaseImage call this: this loader keeps no image cache, so
    // nothing is freed; the image's path is returned for the log line.
    public static final String imagePath(int index) {
        return resourcePath(index);
    }
}
