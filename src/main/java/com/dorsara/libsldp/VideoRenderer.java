/*
 * Decodes video on the inherited decode thread but does not release decoded output itself.
 * drainOutputBuffers puts each output buffer's index and millisecond presentation time into a
 * shared queue. Whoever consumes that queue calls releaseBuffer to render or drop the buffer,
 * which also records that frame's time. renderFrame reports the gap between the just-queued input
 * frame and the last released frame to the stream buffer's metrics.
 */
package com.dorsara.libsldp;

import android.media.MediaCodec;
import android.util.Log;

import java.util.Queue;

class VideoRenderer extends VideoRendererBase {
    private static final String TAG = "VideoRenderer";

    // decoded output buffers waiting to be rendered
    private Queue<RenderItem> mAvailableVideoBuffers;

    private Timestamp mLastRenderedFrameTs = new Timestamp();

    @Override
    void release() {
        super.release();
        if (mAvailableVideoBuffers != null) {
            mAvailableVideoBuffers.clear(); // queue cleanup
        }
    }

    void releaseBuffer(RenderItem renderItem, boolean render) {
        codec.releaseOutputBuffer(renderItem.index, render);
        mLastRenderedFrameTs = new Timestamp(renderItem.presentationTimeMs);
    }

    void setAvailableVideoBuffers(Queue<RenderItem> availableVideoBuffers) {
        mAvailableVideoBuffers = availableVideoBuffers;
    }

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
                RenderItem item = new RenderItem();
                item.index = bufferId;
                // Microseconds become milliseconds by integer division, e.g. 33366 us gives 33 ms.
                item.presentationTimeMs = bufferInfo.presentationTimeUs / 1000L;
                // The queue must already be set through setAvailableVideoBuffers, since it is used
                // here without a null check.
                mAvailableVideoBuffers.add(item);
            }
        }
    }

    @Override
    void renderFrame() {
        // calculate elapsed
        Timestamp currentTimestamp = currentItem.getTimestamp();
        Timestamp currentFrameTs = new Timestamp(currentTimestamp.getPtsMs());
        long elapsedMs = 0;
        // Until a frame with a positive time has been released, the reported interval is 0.
        if (mLastRenderedFrameTs.toMillis() > 0) {
            elapsedMs = currentFrameTs.toMillis() - mLastRenderedFrameTs.toMillis();
        }
        currentBuffer.getMetrics().addFrameInterval(elapsedMs);
        currentBuffer.releaseItem(currentItem);
    }
}
