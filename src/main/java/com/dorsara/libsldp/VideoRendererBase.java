/*
 * Runs a MediaCodec video decoder on its own thread. It feeds the decoder compressed frames taken
 * in message order from a StreamBuffer and leaves decoded output to subclasses through
 * drainOutputBuffers and renderFrame. Callers set the codec data, surface, stream buffer, and
 * optionally the max size and listener, then call startDecoder before starting the thread. Each
 * loop pass drains output, fetches the next frame, waits for an input buffer and queues the frame.
 * A next StreamBuffer given to setNextBuffer is switched to when the current frame's DTS equals
 * its initial DTS, and the codec and buffers are released however run ends.
 */
package com.dorsara.libsldp;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.view.Surface;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.concurrent.TimeUnit;

abstract class VideoRendererBase extends Thread {
    private static final String TAG = "VideoRendererBase";
    MediaCodec codec;
    private CodecData mCodecData;
    private Surface mSurface;
    final MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
    private int mMaxWidth;
    private int mMaxHeight;
    private RendererListener mListener;
    StreamBuffer currentBuffer;
    private StreamBuffer mNextBuffer;
    BufferItem currentItem;
    private long mMessageIndex;
    private boolean mAdaptive;

    VideoRendererBase() {
        // These defaults only feed the KEY_MAX_INPUT_SIZE estimate in startDecoder, so setMaxSize
        // must come before startDecoder to change it.
        mMaxWidth = 3840;
        mMaxHeight = 2160;
    }

    private void cancelSwitch() {
        if (mNextBuffer != null) {
            mNextBuffer.release();
            mNextBuffer = null;
        }
    }

    private void getCompressedFrame() {
        if (null == currentItem) {
            // The current frame is kept until it is queued, so a frame that got no input buffer is
            // retried on the next pass. The index then moves past the returned message, e.g.
            // message 41 makes the next request 42.
            currentItem = currentBuffer.getItem(mMessageIndex);
            if (null != currentItem) {
                mMessageIndex = currentItem.getMessageIndex() + 1;
            }
        }
    }

    private void queueInputBuffer(ByteBuffer byteBuffer, int bufferId) {
        byteBuffer.put(currentItem.getData());
        ((Buffer) byteBuffer).flip();

        // Flip sets the limit to the bytes written and the position to 0, so the queued size
        // covers any codec data written first plus the frame, e.g. 40 bytes of SPS/PPS and a
        // 1200-byte frame give 1240.
        codec.queueInputBuffer(
                bufferId,
                0,
                byteBuffer.remaining(),
                currentItem.getTimestamp().getPtsUs(),
                0
        );

        renderFrame();
        currentItem = null; // frame processed
    }

    private void writeCodecData(ByteBuffer byteBuffer) {
        // Only AVC gets its parameter sets prefixed with start codes; other codec ids write
        // nothing here.
        if (currentBuffer.getCodecId().equals("video/avc")) {
            // annexb
            byteBuffer.put(CodecData.annexbStartCode);
            byteBuffer.put(mCodecData.getSps());
            byteBuffer.put(CodecData.annexbStartCode);
            byteBuffer.put(mCodecData.getPps());
        }
    }

    void release() {
        // A pending switch target is released first, so it is not left held when the current
        // buffer goes.
        cancelSwitch();

        if (codec != null) {
            codec.release();
        }

        if (currentBuffer != null) {
            currentBuffer.release();
        }
    }

    void setMaxSize(int width, int height) {
        mMaxWidth = width;
        mMaxHeight = height;
    }

    void setSurface(Surface surface) {
        mSurface = surface;
    }

    void setCodecData(CodecData codecData) {
        mCodecData = codecData;
    }

    void notifyRenderState(final RENDER_STATE state) {
        Log.d(TAG, String.format("onVideoRenderStateChanged: state=%s", state));
        if (mListener != null) {
            // The callback is posted to the listener's handler instead of running on the decode
            // thread. With no listener or no handler, only the log line happens.
            Handler handler = mListener.getHandler();
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        mListener.onVideoRenderStateChanged(state);
                    }
                });
            }
        }
    }

    void setListener(RendererListener listener) {
        mListener = listener;
    }

    void setStreamBuffer(StreamBuffer streamBuffer) {
        currentBuffer = streamBuffer;
    }

    void setNextBuffer(StreamBuffer streamBuffer) {
        mNextBuffer = streamBuffer;
    }

    boolean isAdaptive() {
        return mAdaptive;
    }

    void startDecoder() throws IOException {
        // Needs setCodecData first, because the mime, the size and the codec-specific data all
        // come from it.
        codec = MediaCodec.createDecoderByType(mCodecData.getMime());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            MediaCodecInfo mediaCodecInfo = codec.getCodecInfo();
            MediaCodecInfo.CodecCapabilities codecCapabilities = mediaCodecInfo.getCapabilitiesForType(mCodecData.getMime());
            // Below KitKat this stays false, so any stream switch on such devices ends the thread
            // with the exception below.
            mAdaptive = codecCapabilities.isFeatureSupported(MediaCodecInfo.CodecCapabilities.FEATURE_AdaptivePlayback);
            Log.d(TAG, "FEATURE_AdaptivePlayback:" + mAdaptive);
            Log.d(TAG, "FEATURE_TunneledPlayback:" + codecCapabilities.isFeatureSupported(MediaCodecInfo.CodecCapabilities.FEATURE_TunneledPlayback));
            Log.d(TAG, mediaCodecInfo.getName());
        }

        MediaFormat format = MediaFormat.createVideoFormat(
                mCodecData.getMime(),
                mCodecData.getWidth(),
                mCodecData.getHeight());

        mCodecData.applyCsdBuffers(format);

        format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, CodecData.maxInputSize(mCodecData.getMime(), mMaxWidth, mMaxHeight));
        Log.d(TAG, "Expect max video: " + new SldpPlayer.Size(mMaxWidth, mMaxHeight).toString());

        Log.d(TAG, format.toString());

        codec.configure(format, mSurface, null, 0);
        codec.start();
    }

    @Override
    public void run() {
        notifyRenderState(RENDER_STATE.STARTED);
        try {
            while (!isInterrupted()) {
                drainOutputBuffers();
                getCompressedFrame();
                if (null == currentItem) {
                    // unable to drain frame so we have no data to send to input
                    // will retry later
                    TimeUnit.MILLISECONDS.sleep(30);
                    continue;
                }
                // The timeout is in microseconds. If no input buffer frees up, currentItem is kept
                // and retried after the next drain.
                int inputBufferId = codec.dequeueInputBuffer(100000L); // try for 100ms
                if (inputBufferId >= 0) {
                    // fill inputBuffer with valid data
                    ByteBuffer inputBuffer;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        inputBuffer = codec.getInputBuffer(inputBufferId);
                    } else {
                        // Buffers from the pre-Lollipop array keep their old position and limit,
                        // so they are cleared before writing.
                        inputBuffer = codec.getInputBuffers()[inputBufferId];
                        ((Buffer) inputBuffer).clear();
                    }
                    // For example, a current DTS of 5040 against an initial DTS of 5000 means the
                    // switch keyframe has already gone by.
                    if (mNextBuffer != null && currentItem.getTimestamp().getDts() > mNextBuffer.getInitialTimestamp().getDts()) {
                        // keyframe arrives too late to pick up
                        Log.d(TAG, "Too late to switch");
                        cancelSwitch();
                    }
                    if (mNextBuffer != null && currentItem.getTimestamp().getDts() == mNextBuffer.getInitialTimestamp().getDts()) {
                        if (!mAdaptive) {
                            // The exception ends the thread once the codec and buffers are released.
                            throw new UnsupportedOperationException();
                        }
                        Log.d(TAG, "Ready to switch; pts=" + currentItem.getTimestamp().getPtsMs() + "; next pts=" + mNextBuffer.getInitialTimestamp().getPtsMs());
                        // Switches only if the next buffer's first item is exactly its initial
                        // keyframe. The frame already fetched from the old buffer is dropped, and
                        // the new buffer is read from message 0.
                        BufferItem item = mNextBuffer.getItem(0);
                        if (item != null && item.getTimestamp().equals(mNextBuffer.getInitialTimestamp())) {
                            currentBuffer.release();
                            // The codec data is parsed again from the new sequence header, so
                            // writeCodecData below puts the new SPS/PPS ahead of the keyframe. The
                            // running codec is kept and not reconfigured, relying on adaptive
                            // playback.
                            mCodecData = CodecData.parseSeqHeader(mNextBuffer.getCodecId(), mNextBuffer.getSequenceHeader());
                            currentBuffer = mNextBuffer;
                            mNextBuffer = null;
                            currentItem = null;
                            mMessageIndex = 0;
                            getCompressedFrame();
                            Log.d(TAG, "Send switch keyframe; pts=" + currentItem.getTimestamp().getPtsMs());
                            writeCodecData(inputBuffer);
                        } else {
                            Log.d(TAG, "Can't switch to initial frame");
                            cancelSwitch();
                        }
                    }
                    queueInputBuffer(inputBuffer, inputBufferId);
                }
            }
        } catch (InterruptedException e) {
            // Restore the interrupt flag; the codec and buffers are released however run ends.
            Thread.currentThread().interrupt();
        } finally {
            release();
        }
    }

    abstract void drainOutputBuffers();

    abstract void renderFrame();
}
