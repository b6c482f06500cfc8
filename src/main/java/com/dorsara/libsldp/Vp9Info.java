/*
 * Parses a VP9 uncompressed frame header to get the two size pairs of a keyframe. It returns null
 * for a bad frame marker, a show-existing-frame header, a non-key frame, a bad sync code or any
 * BitStreamReaderException.
 */
package com.dorsara.libsldp;

class Vp9Info {
    int width = 0;
    int height = 0;
    int displayWidth = 0;
    int displayHeight = 0;

    static Vp9Info parse(byte[] data, int size) {
        try {
            BitStreamReader bitStream = new BitStreamReader(data, size);
            // Frame Marker
            int frame_marker = bitStream.readBits(2);
            if (frame_marker != 2) {
                return null;
            }
            // Profile
            int profile_low_bit = bitStream.readBit();
            int profile_high_bit = bitStream.readBit();
            // The low profile bit comes first, e.g. low 1 and high 0 give profile 1.
            int profile = (profile_high_bit << 1) + profile_low_bit;

            if (profile == 3) {
                bitStream.skipBits(1); // reserved bit
            }
            int show_existing_frame = bitStream.readBit();
            if (show_existing_frame != 0) {
                return null; // header must start with new frame, not shown frame
            }
            int frame_type = bitStream.readBit();
            // Skips show_frame and error_resilient_mode, which the size parse does not need.
            bitStream.skipBits(2);

            if (frame_type == 0) {
                {
                    // Sync code
                    int[] sync_code = {0x49, 0x83, 0x42};
                    for (int i = 0; i < sync_code.length; i++) {
                        final int byteValue = bitStream.readByte();
                        if (sync_code[i] != byteValue) {
                            return null; // invalid sync code
                        }
                    }
                }

                // Profiles 2 and 3 carry a bit-depth flag before the color space.
                if (profile >= 2) {
                    bitStream.skipBits(1);
                }

                int color_space = bitStream.readBits(3);
                // Non-RGB color spaces carry a color range bit, plus two subsampling bits and a
                // reserved bit in profiles 1 and 3. RGB has only the reserved bit in those
                // profiles.
                if (color_space != 0x7) {
                    bitStream.skipBits(1);
                    if (profile == 1 || profile == 3) {
                        bitStream.skipBits(3);
                    }
                } else  {
                    if (profile == 1 || profile == 3) {
                        bitStream.skipBits(1);
                    }
                }

                // Frame and render size
                Vp9Info vp9Info = new Vp9Info();
                // Shift binds tighter than OR and the left read runs first, so the first byte is
                // the high byte. Sizes are stored minus one, e.g. 0x07 0x7F gives 1919 and thus
                // 1920.
                vp9Info.displayWidth = vp9Info.width = bitStream.readByte() << 8 | bitStream.readByte();
                ++vp9Info.width;
                ++vp9Info.displayWidth;
                vp9Info.displayHeight = vp9Info.height = bitStream.readByte() << 8 | bitStream.readByte();
                ++vp9Info.height;
                ++vp9Info.displayHeight;
                int different_size_flag = bitStream.readBit();
                if (different_size_flag != 0) {
                    // When the flag is set, width and height take the second size pair, while
                    // displayWidth and displayHeight keep the first.
                    vp9Info.width = bitStream.readByte() << 8 | bitStream.readByte();
                    ++vp9Info.width;
                    vp9Info.height = bitStream.readByte() << 8 | bitStream.readByte();
                    ++vp9Info.height;
                }
                return vp9Info;
            }
        } catch (BitStreamReader.BitStreamReaderException e) {
            return null;
        }
        return null;
    }
}
