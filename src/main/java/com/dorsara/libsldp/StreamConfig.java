package com.dorsara.libsldp;

/**
 * Stream configuration passed to SldpPlayer.createStream. Only uri is required; the other fields
 * keep their defaults unless the caller sets them.
 */
public class StreamConfig {
    /**
     * rtmp://, sldp(s)://, ws(s):// or http(s):// address of the stream
     */
    public String uri;

    /**
     * Requested tracks; narrowed to the tracks the stream has once they are known.
     */
    public SldpPlayer.MODE mode = SldpPlayer.MODE.AUDIO_VIDEO;

    /**
     * Media that must be buffered before playback starts, ms.
     */
    public int bufferingMs = 1000;

    /**
     * How long playback may lag real time before it is reported as starved, ms.
     */
    public int thresholdMs = 1000;

    /**
     * Buffer kept by the server side when a stream is replayed after starvation, ms.
     */
    public int toleranceMs = 3000;

    /**
     * Start offset of the play request, ms.
     */
    public int offsetMs = 0;

    /**
     * Video size to start with; null starts with the lowest rendition.
     */
    public SldpPlayer.Size initialResolution;

    /**
     * Largest video size adaptive quality may switch to.
     */
    public SldpPlayer.Size resolutionLimit;
}
