/*
 * Decodes video and lets MediaCodec show each decoded frame on the surface at its presentation
 * time. It also tracks how many milliseconds of input have been consumed since the first queued
 * frame.
 */
package com.dorsara.libsldp;

import android.annotation.TargetApi;
import android.media.MediaCodec;
import android.os.Build;
import android.util.Log;

@TargetApi(Build.VERSION_CODES.M)
class VideoRendererV23 extends VideoRendererBase {
    private static final String TAG = "VideoRendererV23";

    private Timestamp mFirstFrameTs;
    private long mConsumedMs;

    @Override
    void drainOutputBuffers() {
        while (true) {
            int bufferId = codec.dequeueOutputBuffer(bufferInfo, 0);
            if (MediaCodec.INFO_OUTPUT_FORMAT_CHANGED == bufferId) {
                Log.d(TAG, codec.getOutputFormat().toString());
                continue;
            }

            if (bufferId < 0) {
                return; // done
            }

            if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != MediaCodec.BUFFER_FLAG_CODEC_CONFIG) {
                // render at the frame's presentation time, given in nanoseconds
                codec.releaseOutputBuffer(bufferId, bufferInfo.presentationTimeUs * 1000L);
            }
        }
    }

    @Override
    void renderFrame() {
        if (mFirstFrameTs == null) {
            // This is set on the first queued frame and never reset, so after a stream switch
            // consumption is still measured from the first frame. For example, a first pts of 1000
            // ms and a current pts of 4500 ms give 3500.
            mFirstFrameTs = new Timestamp(currentItem.getTimestamp().getPtsMs());
        }
        mConsumedMs = currentItem.getTimestamp().getPtsMs() - mFirstFrameTs.getPtsMs();
        currentBuffer.releaseItem(currentItem);
    }

    long getConsumedMs() {
        return mConsumedMs;
    }
}
