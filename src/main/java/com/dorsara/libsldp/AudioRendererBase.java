package com.dorsara.libsldp;

import android.media.AudioFormat;
import android.media.AudioTrack;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Handler;
import android.util.Log;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.concurrent.TimeUnit;

/**
 * Audio decoder thread: feeds frames from the stream buffer into a MediaCodec and hands the
 * decoded PCM to the subclass's output. Audio before the start PTS is dropped so audio and
 * video start together.
 */
abstract class AudioRendererBase extends Thread {
    private static final String TAG = "AudioRendererBase";

    MediaCodec codec;
    final MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
    CodecData codecData;
    StreamBuffer streamBuffer;
    AudioTrack audioTrack;
    private RendererListener mListener;
    long startPts = -1;
    int bufferingMs;
    private long mMessageIndex;
    private long mFirstPtsMs = -1;
    private volatile long mConsumedMs;
    private String mErrorMessage = "";

    void setListener(RendererListener listener) {
        mListener = listener;
    }

    void setStreamBuffer(StreamBuffer buffer) {
        streamBuffer = buffer;
    }

    void setCodecData(CodecData data) {
        codecData = data;
    }

    void setStartPts(long pts) {
        startPts = pts;
    }

    void setBufferingMs(int ms) {
        bufferingMs = ms;
    }

    AudioTrack getAudioTrack() {
        return audioTrack;
    }

    String getErrorMessage() {
        return mErrorMessage;
    }

    /**
     * Media time fed to the decoder since the first frame, ms.
     */
    long getConsumedMs() {
        return mConsumedMs;
    }

    void startDecoder() throws IOException {
        codec = MediaCodec.createDecoderByType(codecData.getMime());
        MediaFormat format = MediaFormat.createAudioFormat(codecData.getMime(), codecData.getSampleRate(), codecData.getChannelCount());
        codecData.applyCsdBuffers(format);
        codec.configure(format, null, null, 0);
        codec.start();
    }

    /**
     * 16-bit PCM track for the stream's rate and channels; not playing yet.
     */
    AudioTrack createAudioTrack() {
        int channelMask = codecData.getChannelCount() == 1 ? AudioFormat.CHANNEL_OUT_MONO : AudioFormat.CHANNEL_OUT_STEREO;
        int minSize = AudioTrack.getMinBufferSize(codecData.getSampleRate(), channelMask, AudioFormat.ENCODING_PCM_16BIT);
        return new AudioTrack.Builder()
                .setAudioFormat(new AudioFormat.Builder()
                        .setSampleRate(codecData.getSampleRate())
                        .setChannelMask(channelMask)
                        .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                        .build())
                .setBufferSizeInBytes(Math.max(minSize, codecData.getSampleRate() * codecData.getChannelCount() * 2 / 2))
                .setTransferMode(AudioTrack.MODE_STREAM)
                .build();
    }

    /**
     * Creates audioTrack and whatever else the output needs.
     */
    abstract void createOutput();

    /**
     * Passes one decoded buffer on. Returns false when the output cannot take it yet; it is
     * offered again later.
     */
    abstract boolean output(int bufferId, ByteBuffer pcm, long ptsUs);

    void notifyRenderState(final RENDER_STATE state) {
        Log.d(TAG, "onAudioRenderStateChanged: state=" + state);
        if (mListener != null) {
            Handler handler = mListener.getHandler();
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        mListener.onAudioRenderStateChanged(state);
                    }
                });
            }
        }
    }

    @Override
    public void run() {
        try {
            createOutput();
            notifyRenderState(RENDER_STATE.INITIALIZED);
            notifyRenderState(RENDER_STATE.STARTED);
            int pendingOutput = -1;
            while (!isInterrupted()) {
                boolean busy = false;
                if (pendingOutput < 0) {
                    pendingOutput = codec.dequeueOutputBuffer(bufferInfo, 0);
                    if (pendingOutput == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                        Log.d(TAG, codec.getOutputFormat().toString());
                    }
                }
                if (pendingOutput >= 0) {
                    ByteBuffer pcm = codec.getOutputBuffer(pendingOutput);
                    pcm.position(bufferInfo.offset);
                    pcm.limit(bufferInfo.offset + bufferInfo.size);
                    if (output(pendingOutput, pcm, bufferInfo.presentationTimeUs)) {
                        pendingOutput = -1;
                        busy = true;
                    }
                }
                busy |= feedInput();
                if (!busy) {
                    TimeUnit.MILLISECONDS.sleep(10);
                }
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } catch (Exception e) {
            Log.e(TAG, Log.getStackTraceString(e));
            mErrorMessage = String.valueOf(e.getMessage());
            notifyRenderState(RENDER_STATE.FAILED);
        }
        release();
    }

    private boolean feedInput() {
        BufferItem item = streamBuffer.getItem(mMessageIndex);
        if (item == null) {
            return false;
        }
        long ptsMs = item.getTimestamp().getPtsMs();
        if (startPts != -1 && ptsMs < startPts) {
            // before the common start
            mMessageIndex = item.getMessageIndex() + 1;
            streamBuffer.releaseItem(item);
            return true;
        }
        int inputBufferId = codec.dequeueInputBuffer(10000);
        if (inputBufferId < 0) {
            return false;
        }
        ByteBuffer input = codec.getInputBuffer(inputBufferId);
        input.put(item.getData());
        codec.queueInputBuffer(inputBufferId, 0, item.getData().length, item.getTimestamp().getPtsUs(), 0);
        if (mFirstPtsMs == -1) {
            mFirstPtsMs = ptsMs;
        }
        mConsumedMs = ptsMs - mFirstPtsMs;
        mMessageIndex = item.getMessageIndex() + 1;
        streamBuffer.releaseItem(item);
        return true;
    }

    void release() {
        if (codec != null) {
            codec.release();
        }
        if (audioTrack != null) {
            audioTrack.release();
        }
        if (streamBuffer != null) {
            streamBuffer.release();
        }
    }
}
