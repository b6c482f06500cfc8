package com.dorsara.libsldp;

/**
 * Receives stream events from connections, stream buffers and their metrics. Called on the thread
 * that raises the event.
 */
interface StreamListener {
    void onStreamInfoReceived(int connectionId);

    void onStarvation(StreamBuffer buffer);

    void onLowBuffer(StreamBuffer buffer, long millis);

    void onCriticalBuffer(StreamBuffer buffer, long millis);

    void onBufferReady(StreamBuffer buffer);

    void onBufferRelease(StreamBuffer buffer);
}
