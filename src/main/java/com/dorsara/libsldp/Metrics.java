/*
 * Tracks playback metrics for one StreamBuffer. It measures buffer depth and runs a throughput
 * probe. updateBufferLevel computes how many milliseconds of media are queued ahead of the item
 * being consumed and warns the connection's listener when that drops low. The probe runs through
 * startProbe, then updateProbe on later items, then isProbeDone and getProbeDurationMs; together
 * they measure the wall-clock time needed to receive a target span of media.
 */
package com.dorsara.libsldp;

class Metrics {
    private static final long NSEC_IN_SEC = 1000000000L;
    private static final String TAG = "Metrics";
    private static final long PROBE_BIAS_MS = 100;
    private static final int CRITICAL_BUFFER_MS = 200;
    private static final int LOW_BUFFER_MS = 500;
    enum PROBE_STATE {NONE, SHOULD_START, IN_PROGRESS, DONE};
    private long mDecoderBufferLvlMs;
    private StreamBuffer buffer;
    PROBE_STATE probeState = PROBE_STATE.NONE;
    long consumedBytes;
    long probeBytes;
    long bufferLevelMs;
    long lastTimestampMs = -1;
    long totalBytes;
    long probeStartTimestamp;
    long probeTargetMs;
    long probeStartNanos;
    long probeEndNanos;
    private static final long TEST_DURATION = 10;

    Metrics(StreamBuffer _buffer) {
        buffer = _buffer;
    }

    /**
     * Time between the last two frames handed to the decoder, ms.
     */
    long frameIntervalMs;

    /**
     * Overwrites rather than accumulates: only the latest interval is kept.
     */
    void addFrameInterval(long elapsedMs) {
        frameIntervalMs = elapsedMs;
    }

    void setDecoderBufferLvlMs(long value) {
        mDecoderBufferLvlMs = value;
    }

    /**
     * The first item after startProbe fixes the media start time and wall-clock start; later items
     * add their bytes until the target span is reached.
     */
    void updateProbe(BufferItem item) {
        totalBytes += item.getData().length;
        if (probeState == PROBE_STATE.SHOULD_START) {
            probeStartTimestamp = item.getTimestamp().toMillis();
            probeStartNanos = System.nanoTime();
            probeState = PROBE_STATE.IN_PROGRESS;
        }
        if (probeState == PROBE_STATE.IN_PROGRESS) {
            probeBytes += item.getData().length;
            // PROBE_BIAS_MS ends the probe slightly early; e.g. start 5000 and target 1000 finish
            // on an item at 5900, since 5900+100 >= 6000.
            if (item.getTimestamp().toMillis() + PROBE_BIAS_MS >= probeStartTimestamp + probeTargetMs) {
                // Replaced with the span actually covered, 900 ms in that example.
                probeTargetMs = item.getTimestamp().toMillis() - probeStartTimestamp;
                probeEndNanos = System.nanoTime();
                probeState = PROBE_STATE.DONE;
            }
        }
    }

    boolean isProbeIdle() {
        return probeState == PROBE_STATE.NONE || probeState == PROBE_STATE.DONE;
    }

    /**
     * Clears earlier results; timing begins only when the next item arrives.
     */
    void startProbe(long targetMs) {
        probeBytes = 0;
        probeStartTimestamp = 0;
        probeTargetMs = targetMs;
        probeStartNanos = 0;
        probeEndNanos = 0;
        probeState = PROBE_STATE.SHOULD_START;
    }

    void updateBufferLevel(BufferItem item) {
        consumedBytes += item.getData().length;
        // Decoder backlog plus the gap from this item to the newest buffered one; e.g. 100 + (3000
        // - 2850) = 250 ms.
        bufferLevelMs = mDecoderBufferLvlMs + (buffer.getLastTimestamp().toMillis() - item.getTimestamp().toMillis());
        // Below 200 ms is critical; 200 to 499 ms is low, as in the 250 ms example; nothing is
        // reported otherwise.
        if (bufferLevelMs < CRITICAL_BUFFER_MS) {
            StreamListener listener = ConnectionManager.instance.getStreamListener(buffer.getConnectionId());
            if (listener != null) {
                listener.onCriticalBuffer(buffer, bufferLevelMs);
            }
        } else if (bufferLevelMs < LOW_BUFFER_MS) {
            StreamListener listener = ConnectionManager.instance.getStreamListener(buffer.getConnectionId());
            if (listener != null) {
                listener.onLowBuffer(buffer, bufferLevelMs);
            }
        }
    }

    boolean isProbeDone() {
        return probeState == PROBE_STATE.DONE;
    }

    void resetProbe() {
        probeState = PROBE_STATE.NONE;
    }

    long getProbeDurationMs() {
        // Wall-clock probe time in ms; it is meaningful only once isProbeDone is true.
        return (probeEndNanos - probeStartNanos) / 1000000L;
    }
}
