/*
 * Holds one audio or video frame: its id, type, payload and a Timestamp built from a timestamp,
 * timescale and counter. The static factories fix the frame type, and audio is never a key frame.
 * createVideoWithStartCodes rewrites length-prefixed units into start-code form in the caller's
 * array. The message index stays -1 until setMessageIndex assigns one.
 */
package com.dorsara.libsldp;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.nio.ByteBuffer;

class BufferItem {
    private long mFrameId;
    private FRAME_TYPE mFrameType;
    private long mMessageIndex;
    private Timestamp mTimestamp;
    private int mFlags;
    private boolean mKeyFrame;
    private byte[] mData;

    private BufferItem(
            long frameId,
            FRAME_TYPE frameType,
            byte[] data,
            long timestamp,
            int timescale,
            int counter,
            boolean keyFrame) {
        mFrameId = frameId;
        mFrameType = frameType;
        mMessageIndex = -1;
        mData = data;
        mTimestamp = new Timestamp(timestamp, timescale, counter);
        mKeyFrame = keyFrame;
    }

    static BufferItem createAudio(long frameId, byte[] data, long timestamp, int timescale,
                                  int counter) {
        return new BufferItem(frameId, FRAME_TYPE.AUDIO, data, timestamp, timescale, counter,
                false);
    }

    static BufferItem createVideo(long frameId, byte[] data, long timestamp, int timescale,
                                  int counter, boolean keyFrame) {
        return new BufferItem(frameId, FRAME_TYPE.VIDEO, data, timestamp, timescale, counter,
                keyFrame);
    }

    /**
     * Treats the payload as repeated 4-byte big-endian lengths, each followed by that many bytes,
     * and overwrites each length in the given array with 00 00 00 01; for example, 10 bytes
     * starting with length 6 are rewritten once and the walk ends at index 10.
     */
    static BufferItem createVideoWithStartCodes(long frameId, byte[] data, long timestamp, int timescale,
                                                int counter, boolean keyFrame) {
        int startIndex = 0;
        // A trailing part of 4 bytes or fewer is left as it is.
        while (startIndex < data.length && (data.length - startIndex) > 4) {
            byte[] sizeBytes = new byte[4];
            for (int i = 0; i < 4; i++) {
                sizeBytes[i] = data[startIndex + i];
            }

            int currSize = ByteBuffer.wrap(sizeBytes).getInt();
            // The prefix is replaced before the length is checked, so a negative or overlong
            // length is still overwritten and only then ends the walk.
            data[startIndex] = 0;
            data[startIndex + 1] = 0;
            data[startIndex + 2] = 0;
            data[startIndex + 3] = 1;

            if (currSize < 0 || currSize > data.length - startIndex - 4) {
                break;
            }
            startIndex += currSize + 4;
        }
        return new BufferItem(frameId, FRAME_TYPE.VIDEO, data, timestamp, timescale, counter,
                keyFrame);
    }

    Timestamp getTimestamp() {
        return mTimestamp;
    }

    void setMessageIndex(long messageIndex) {
        mMessageIndex = messageIndex;
    }

    long getMessageIndex() {
        return mMessageIndex;
    }

    /**
     * Returns the stored array itself, so changes made by the caller show in this item.
     */
    byte[] getData() {
        return mData;
    }

    enum FRAME_TYPE {VIDEO, AUDIO}

    @Retention(RetentionPolicy.SOURCE)
    public @interface BufferFlag {
    }
}
