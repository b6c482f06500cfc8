/*
 * Reads width, height and scaling bits from the uncompressed header of a VP8 keyframe. It returns
 * null for interframes, short data or a wrong start code.
 */
package com.dorsara.libsldp;

class Vp8Info {
    int width = 0;
    int height = 0;
    int horizontalScale = 0;
    int verticalScale = 0;

    static Vp8Info parse(byte[] data, int size) {
        if (size < 3) return null;
        int frameTag = BitStreamReader.toUnsigned(data[0]);
        if ((frameTag & 1) != 0) {
            // not a keyframe
            return null;
        }

        if (size < 10) return null;
        // check keyframe start code
        if (BitStreamReader.toUnsigned(data[3]) != 0x9d) return null;
        if (BitStreamReader.toUnsigned(data[4]) != 0x01) return null;
        if (BitStreamReader.toUnsigned(data[5]) != 0x2a) return null;
        Vp8Info vp8Info = new Vp8Info();
        // Each dimension is 16 bits little-endian, with the low 14 bits as the size and the top 2
        // bits as the scale. For example, bytes 0x80 0x47 give 0x4780, which is width 1920 and
        // scale 1.
        int w = BitStreamReader.toUnsigned(data[6]) | (BitStreamReader.toUnsigned(data[7]) << 8);
        vp8Info.horizontalScale = w >> 14;
        vp8Info.width = w & 0x3fff;
        int h = BitStreamReader.toUnsigned(data[8]) | (BitStreamReader.toUnsigned(data[9]) << 8);
        vp8Info.verticalScale = h >> 14;
        vp8Info.height = h & 0x3fff;
        return vp8Info;
    }
}
