package com.dorsara.libsldp;

import android.media.MediaFormat;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

/**
 * Decoder setup parsed from a stream's sequence header: H.264 AVCDecoderConfigurationRecord, AAC
 * AudioSpecificConfig, or the 4-byte header of the first MPEG audio frame. Also holds the MPEG
 * and AAC tables the connections use to frame raw audio.
 */
class CodecData {
    static final byte[] annexbStartCode = {0, 0, 0, 1};

    /**
     * AAC sampling frequency index to Hz; indexes 13-15 have no entry.
     */
    static final Map<Integer, Integer> aacFrequencies = new HashMap<>();

    static {
        int[] rates = {96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050, 16000, 12000, 11025, 8000, 7350};
        for (int i = 0; i < rates.length; i++) {
            aacFrequencies.put(i, rates[i]);
        }
    }

    /**
     * [version bits: 0 = MPEG-2.5, 1 = reserved, 2 = MPEG-2, 3 = MPEG-1][sample rate index]
     */
    static final int[][] mpegSampleRates = {
            {11025, 12000, 8000},
            {0, 0, 0},
            {22050, 24000, 16000},
            {44100, 48000, 32000}
    };

    /**
     * kbps, [bitrate index][MPEG-1 L1, MPEG-1 L2, MPEG-1 L3, MPEG-2/2.5 L1, MPEG-2/2.5 L2 and L3]
     */
    static final int[][] mpegBitrates = {
            {0, 0, 0, 0, 0},
            {32, 32, 32, 32, 8},
            {64, 48, 40, 48, 16},
            {96, 56, 48, 56, 24},
            {128, 64, 56, 64, 32},
            {160, 80, 64, 80, 40},
            {192, 96, 80, 96, 48},
            {224, 112, 96, 112, 56},
            {256, 128, 112, 128, 64},
            {288, 160, 128, 144, 80},
            {320, 192, 160, 160, 96},
            {352, 224, 192, 176, 112},
            {384, 256, 224, 192, 128},
            {416, 320, 256, 224, 144},
            {448, 384, 320, 256, 160},
            {0, 0, 0, 0, 0}
    };

    /**
     * [version bits][layer 1..3]; column 0 is unused.
     */
    static final int[][] mpegSamplesPerFrame = {
            {0, 384, 1152, 576},
            {0, 0, 0, 0},
            {0, 384, 1152, 576},
            {0, 384, 1152, 1152}
    };

    private String mMime;
    private int mWidth;
    private int mHeight;
    private byte[] mSps;
    private byte[] mPps;
    private byte[] mAudioConfig;
    private int mSampleRate;
    private int mChannelCount;

    private CodecData(String mime) {
        mMime = mime;
    }

    /**
     * Returns null when the header does not parse for the given MIME type.
     */
    static CodecData parseSeqHeader(String mime, byte[] seqHeader) {
        if (mime == null) {
            return null;
        }
        try {
            switch (mime) {
                case "video/avc":
                    return fromDescriptor(mime, seqHeader);
                case "audio/mp4a-latm": {
                    int frequencyIndex = ((seqHeader[0] & 7) << 1) | ((seqHeader[1] & 0xFF) >> 7);
                    Integer sampleRate = aacFrequencies.get(frequencyIndex);
                    int channels = (seqHeader[1] >> 3) & 0xF;
                    if (sampleRate == null || channels == 0) {
                        return null;
                    }
                    CodecData data = new CodecData(mime);
                    data.mAudioConfig = seqHeader;
                    data.mSampleRate = sampleRate;
                    data.mChannelCount = channels;
                    return data;
                }
                case "audio/mpeg": {
                    int version = (seqHeader[1] >> 3) & 3;
                    int rateIndex = (seqHeader[2] >> 2) & 3;
                    if (version == 1 || rateIndex == 3) {
                        return null;
                    }
                    CodecData data = new CodecData(mime);
                    data.mSampleRate = mpegSampleRates[version][rateIndex];
                    data.mChannelCount = ((seqHeader[3] >> 6) & 3) == 3 ? 1 : 2;
                    return data;
                }
                default:
                    return null;
            }
        } catch (RuntimeException e) {
            // short or missing header
            return null;
        }
    }

    /**
     * Parses an AVCDecoderConfigurationRecord and takes the size from its first SPS.
     */
    static CodecData fromDescriptor(String mime, byte[] descriptor) {
        if (!"video/avc".equals(mime) || descriptor == null || descriptor.length < 7 || descriptor[0] != 1) {
            return null;
        }
        try {
            ByteBuffer bb = ByteBuffer.wrap(descriptor);
            bb.position(5);
            int numSps = bb.get() & 0x1F;
            byte[] sps = null;
            for (int i = 0; i < numSps; i++) {
                byte[] nal = new byte[bb.getShort() & 0xFFFF];
                bb.get(nal);
                if (sps == null) sps = nal;
            }
            int numPps = bb.get() & 0xFF;
            byte[] pps = null;
            for (int i = 0; i < numPps; i++) {
                byte[] nal = new byte[bb.getShort() & 0xFFFF];
                bb.get(nal);
                if (pps == null) pps = nal;
            }
            if (sps == null || pps == null) {
                return null;
            }
            H264SpsInfo info = H264SpsInfo.parse(sps, sps.length);
            if (info == null) {
                return null;
            }
            CodecData data = new CodecData(mime);
            data.mSps = sps;
            data.mPps = pps;
            data.mWidth = info.width;
            data.mHeight = info.height;
            return data;
        } catch (RuntimeException e) {
            return null;
        }
    }

    /**
     * Largest compressed frame expected at the given size: half of a raw 4:2:0 picture.
     */
    static int maxInputSize(String mime, int width, int height) {
        return width * height * 3 / 4;
    }

    void applyCsdBuffers(MediaFormat format) {
        if (mSps != null && mPps != null) {
            format.setByteBuffer("csd-0", startCoded(mSps));
            format.setByteBuffer("csd-1", startCoded(mPps));
        } else if (mAudioConfig != null) {
            format.setByteBuffer("csd-0", ByteBuffer.wrap(mAudioConfig));
        }
    }

    private static ByteBuffer startCoded(byte[] nal) {
        ByteBuffer bb = ByteBuffer.allocate(annexbStartCode.length + nal.length);
        bb.put(annexbStartCode).put(nal);
        bb.flip();
        return bb;
    }

    String getMime() {
        return mMime;
    }

    int getWidth() {
        return mWidth;
    }

    int getHeight() {
        return mHeight;
    }

    byte[] getSps() {
        return mSps;
    }

    byte[] getPps() {
        return mPps;
    }

    int getSampleRate() {
        return mSampleRate;
    }

    int getChannelCount() {
        return mChannelCount;
    }
}
