/*
 * Reads the displayed picture size from an H.265 sequence parameter set NAL unit. parse checks the
 * two-byte NAL header, converts the payload to RBSP with the H.264 helpers when needed, then walks
 * the SPS fields up to the conformance window, skipping profile, tier and level data. A read past
 * the end returns null.
 */
package com.dorsara.libsldp;

import java.nio.ByteBuffer;

//----------------------------------------------------------------------------------------------------------------------
// Helper class for parsing H265 Sequence Parameter Set
//----------------------------------------------------------------------------------------------------------------------
class H265SpsInfo {
    int width;
    int height;

    H265SpsInfo() {
        width = 0;
        height = 0;
    }

    static H265SpsInfo parse(byte[] spsBytes, int spsSize) {
        H265SpsInfo out;
        try {
            BitStreamReader reader = new BitStreamReader(spsBytes, spsSize);
            int nh1 = reader.readByte();
            // The NAL type sits in bits 1 to 6 of the first header byte, and type 33 is an SPS; a
            // zero temporal id plus one in the second byte's low three bits is invalid.
            int nalType = nh1 >> 1 & 0x3F;
            int temporalIdPlus1 = reader.readByte() & 7;

            if (temporalIdPlus1 == 0 || nalType != 33)
                return null;

            // When the helper accepts the bytes after the two-byte header as they are, reading
            // continues in place; otherwise a copy is converted and a new reader covers only the
            // bytes before the buffer's position.
            if (H264SpsInfo.h264_nal_equal_rbsp(spsBytes, 2, spsSize - 2)) {
                out = h265_seq_parameter_set_rbsp(reader);
            }
            else {
                ByteBuffer byteBuffer = ByteBuffer.allocate(spsSize - 2);
                byteBuffer.put(spsBytes, 2, spsSize - 2);
                H264SpsInfo.h264_nal_2_rbsp(byteBuffer);
                reader = new BitStreamReader(byteBuffer.array(), byteBuffer.position());
                out = h265_seq_parameter_set_rbsp(reader);
            }
        }
        catch (BitStreamReader.BitStreamReaderException exception) {
            out = null;
        }
        return out;
    }

    private static H265SpsInfo h265_seq_parameter_set_rbsp(BitStreamReader reader) throws BitStreamReader.BitStreamReaderException {
        H265SpsInfo out;
        int b = reader.readByte();
        // The byte holds the parameter set id in its top four bits, max sub-layers minus one in
        // the next three, and the nesting flag in the lowest bit.
        int spsMaxSubLayersMinus1 = b >> 1 & 7;
        if (!profile_tier_level(reader, spsMaxSubLayersMinus1)) {
            out = null;
        }
        else {
            reader.readExpGolomb(); // spsSeqParameterSetId
            int chromaFormatIdc = reader.readExpGolomb();
            if (3 == chromaFormatIdc) {
                reader.skipBits(1); // separateColourPlaneFlag
            }
            // Crop offsets are in chroma units: idc 1 (4:2:0) scales by 2 and 2, idc 2 (4:2:2) by
            // 2 and 1, other idc values by 1.
            int subWidthC = chromaFormatIdc == 1 || chromaFormatIdc == 2 ? 2 : 1;
            int subHeightC = chromaFormatIdc == 1 ? 2 : 1;

            int picWidthInLumaSamples = reader.readExpGolomb();
            int picHeightInLumaSamples = reader.readExpGolomb();

            int leftOffset = 0;
            int rightOffset = 0;
            int topOffset = 0;
            int bottomOffset = 0;
            boolean conformanceWindowFlag = reader.readBit() != 0;
            if (conformanceWindowFlag) {
                leftOffset = reader.readExpGolomb();
                rightOffset = reader.readExpGolomb();
                topOffset = reader.readExpGolomb();
                bottomOffset = reader.readExpGolomb();
            }

            out = new H265SpsInfo();
            // Example: 1920x1088 coded with idc 1 and bottom offset 4 gives 1920 by 1088 - 4*2 =
            // 1080.
            out.width = picWidthInLumaSamples - (leftOffset + rightOffset) * subWidthC;
            out.height = picHeightInLumaSamples - (topOffset + bottomOffset) * subHeightC;
        }

        return out;
    }

    private static boolean profile_tier_level(BitStreamReader reader, int spsMaxSubLayersMinus1Val) throws BitStreamReader.BitStreamReaderException {
        // 96 bits: profile space 2, tier 1, profile idc 5, compatibility flags 32, constraint
        // flags 48 and level idc 8.
        reader.skipBits(96); // general profile, tier and level
        if (spsMaxSubLayersMinus1Val != 0) {
            int[] profilePresentFlags = new int[8];
            int[] levelPresentFlags = new int[8];
            for (int i = 0; i < spsMaxSubLayersMinus1Val; ++i) {
                profilePresentFlags[i] = reader.readBit(); // subLayerProfilePresentFlag
                levelPresentFlags[i] = reader.readBit(); // subLayerLevelPresentFlag
            }
            if (spsMaxSubLayersMinus1Val > 0) {
                // Two-bit flag slots are reserved for eight sub-layers, so unused slots are
                // skipped, e.g. 2 sub-layers minus one skips (8 - 2) * 2 = 12 bits.
                reader.skipBits((8 - spsMaxSubLayersMinus1Val) * 2);
            }
            for (int i = 0; i < spsMaxSubLayersMinus1Val; ++i) {
                if (profilePresentFlags[i] != 0) {
                    // Sub-layer profile data has the same 88 bits as the general profile fields,
                    // without the level.
                    reader.skipBits(88); // sub-layer profile info
                }
                if (levelPresentFlags[i] != 0) {
                    reader.skipBits(8); // subLayerLevelIdc
                }
            }
        }

        return true;
    }
}
