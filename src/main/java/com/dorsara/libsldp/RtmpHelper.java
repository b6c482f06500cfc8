/*
 * Encodes and decodes the AMF0 values used in RTMP command messages. Writers emit a type marker
 * followed by a big-endian value at the buffer's position. Readers take an absolute offset, check
 * bounds through check(), and throw RtmpHelperException on a wrong marker or a read past the end.
 * skipValue measures any supported value, recursing through objects and arrays, so a caller steps
 * from one value to the next by adding the returned size to its offset.
 */
package com.dorsara.libsldp;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

/**
 * AMF0 encoding for RTMP commands. Writers append at the buffer position; readers take absolute
 * offsets, with the type marker at the offset unless noted.
 */
class RtmpHelper {
    /**
     * The one checked failure for malformed or truncated AMF0 input, so callers can catch decoding
     * errors separately.
     */
    static class RtmpHelperException extends Exception {
        RtmpHelperException(String message) {
            super(message);
        }
    }

    /**
     * AMF0 type markers, the byte that precedes each encoded value.
     */
    static final int AMF_NUMBER = 0;
    static final int AMF_BOOLEAN = 1;
    static final int AMF_STRING = 2;
    static final int AMF_OBJECT = 3;
    static final int AMF_NULL = 5;
    static final int AMF_UNDEFINED = 6;
    static final int AMF_ECMA_ARRAY = 8;
    static final int AMF_OBJECT_END = 9;
    static final int AMF_STRICT_ARRAY = 10;
    static final int AMF_DATE = 11;
    static final int AMF_LONG_STRING = 12;

    static void writeAmfString(ByteBuffer buf, String value) {
        buf.put((byte) AMF_STRING);
        // A short string is the marker followed by the same length-prefixed UTF-8 form used for
        // property names.
        writeAmfKey(buf, value);
    }

    static void writeAmfNumber(ByteBuffer buf, double value) {
        buf.put((byte) AMF_NUMBER);
        // A number is the marker followed by an 8-byte IEEE double, 9 bytes in all.
        buf.putDouble(value);
    }

    static void writeAmfNull(ByteBuffer buf) {
        buf.put((byte) AMF_NULL);
    }

    static void writeAmfObjectStart(ByteBuffer buf) {
        buf.put((byte) AMF_OBJECT);
    }

    /**
     * Property name: 16-bit length and UTF-8 bytes, no marker.
     */
    static void writeAmfKey(ByteBuffer buf, String key) {
        byte[] bytes = key.getBytes(StandardCharsets.UTF_8);
        buf.putShort((short) bytes.length);
        buf.put(bytes);
    }

    /**
     * AMF boolean carrying the given byte.
     */
    static void writeAmfByte(ByteBuffer buf, byte value) {
        buf.put((byte) AMF_BOOLEAN);
        buf.put(value);
    }

    static void writeAmfObjectEnd(ByteBuffer buf) {
        // An object ends with an empty property name (two zero length bytes) followed by the end
        // marker.
        buf.put((byte) 0);
        buf.put((byte) 0);
        buf.put((byte) AMF_OBJECT_END);
    }

    static int readMarker(ByteBuffer bb, int offset) throws RtmpHelperException {
        check(bb, offset, 1);
        return bb.get(offset) & 0xFF;
    }

    static double readNumber(ByteBuffer bb, int offset) throws RtmpHelperException {
        expect(bb, offset, AMF_NUMBER);
        check(bb, offset + 1, 8);
        // The double sits right after the 1-byte marker.
        return bb.getDouble(offset + 1);
    }

    static boolean readBoolean(ByteBuffer bb, int offset) throws RtmpHelperException {
        expect(bb, offset, AMF_BOOLEAN);
        check(bb, offset + 1, 1);
        // Any non-zero byte reads as true.
        return bb.get(offset + 1) != 0;
    }

    static String readString(ByteBuffer bb, int offset) throws RtmpHelperException {
        expect(bb, offset, AMF_STRING);
        return readUtf8(bb, offset + 1);
    }

    /**
     * 32-bit big-endian unsigned value at offset (no marker).
     */
    static long readInt32(ByteBuffer bb, int offset) throws RtmpHelperException {
        check(bb, offset, 4);
        return bb.getInt(offset) & 0xFFFFFFFFL;
    }

    /**
     * Property name at offset; null for the empty name that starts the object end 00 00 09.
     */
    static String readPropertyName(ByteBuffer bb, int offset) throws RtmpHelperException {
        String name = readUtf8(bb, offset);
        return name.isEmpty() ? null : name;
    }

    /**
     * Encoded size of the value whose marker is at offset. depth counts nesting; the last
     * argument is unused by the callers (0).
     */
    static int skipValue(ByteBuffer bb, int offset, int depth, int unused) throws RtmpHelperException {
        // Limits recursion so that deeply nested input throws instead of exhausting the stack.
        if (depth > 32) {
            throw new RtmpHelperException("AMF nesting too deep");
        }
        int marker = readMarker(bb, offset);
        switch (marker) {
            case AMF_NUMBER:
                return 9;
            case AMF_BOOLEAN:
                return 2;
            case AMF_STRING:
                check(bb, offset + 1, 2);
                // A string is 1 marker byte, a 2-byte unsigned length and that many bytes: "code"
                // encodes as 3 + 4 = 7 bytes.
                return 3 + (bb.getShort(offset + 1) & 0xFFFF);
            case AMF_NULL:
            case AMF_UNDEFINED:
                return 1;
            case AMF_DATE:
                // A date is the marker, an 8-byte double and a 2-byte time zone field.
                return 11;
            case AMF_LONG_STRING:
                // A long string is the marker, a 4-byte length and the bytes.
                return 5 + (int) readInt32(bb, offset + 1);
            case AMF_OBJECT:
            case AMF_ECMA_ARRAY: {
                // An ECMA array has a 4-byte count after its marker, which is skipped; both then
                // hold name and value pairs up to the end marker. Example: {a: null} is 1 marker +
                // 3 for the name + 1 for null + 3 for the end, so 8 is returned.
                int p = offset + (marker == AMF_OBJECT ? 1 : 5);
                while (true) {
                    check(bb, p, 2);
                    int nameLength = bb.getShort(p) & 0xFFFF;
                    p += 2 + nameLength;
                    // Only an empty name followed by marker 9 ends the object; an empty name
                    // before any other marker is parsed as a normal pair.
                    if (nameLength == 0 && readMarker(bb, p) == AMF_OBJECT_END) {
                        return p + 1 - offset;
                    }
                    p += skipValue(bb, p, depth + 1, 0);
                }
            }
            case AMF_STRICT_ARRAY: {
                // A strict array has a count followed by that many values with no names and no end
                // marker.
                long count = readInt32(bb, offset + 1);
                int p = offset + 5;
                for (long i = 0; i < count; i++) {
                    p += skipValue(bb, p, depth + 1, 0);
                }
                return p - offset;
            }
            default:
                throw new RtmpHelperException("unsupported AMF0 marker " + marker);
        }
    }

    private static String readUtf8(ByteBuffer bb, int offset) throws RtmpHelperException {
        check(bb, offset, 2);
        int length = bb.getShort(offset) & 0xFFFF;
        // Both the 2-byte length and the bytes it covers are bounds-checked before copying.
        check(bb, offset + 2, length);
        byte[] bytes = new byte[length];
        for (int i = 0; i < length; i++) {
            bytes[i] = bb.get(offset + 2 + i);
        }
        return new String(bytes, StandardCharsets.UTF_8);
    }

    private static void expect(ByteBuffer bb, int offset, int marker) throws RtmpHelperException {
        if (readMarker(bb, offset) != marker) {
            throw new RtmpHelperException("AMF0 marker " + readMarker(bb, offset) + " where " + marker + " expected");
        }
    }

    private static void check(ByteBuffer bb, int offset, int length) throws RtmpHelperException {
        // Bounds are checked against capacity, not limit, so only the buffer's size protects
        // against reading past the data. The message buffers in RtmpChunkStream are allocated to
        // exactly the message length.
        if (offset < 0 || length < 0 || offset + length > bb.capacity()) {
            throw new RtmpHelperException("AMF0 read past the end");
        }
    }
}
