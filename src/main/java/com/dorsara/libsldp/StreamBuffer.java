package com.dorsara.libsldp;

import java.util.LinkedList;

/**
 * Frame queue of one stream (one rendition of one track). The connection adds frames; the
 * renderers take them by message index and release them once queued to the decoder. The buffer
 * tells its listener when it becomes playable and when it is released.
 */
class StreamBuffer {
    enum STATE {
        PLAY,
        STOP
    }

    private int mConnectionId;
    private int mStreamId;
    private int mTrackType;
    private String mName = "";
    private SldpPlayer.STREAM_TYPE mType;
    private SldpPlayer.Size mSize = new SldpPlayer.Size(0, 0);
    private StreamListener mPlayer;
    private volatile STATE mState = STATE.STOP;
    private final Metrics mMetrics = new Metrics(this);

    private String mCodecId;
    private byte[] mSequenceHeader;
    private int mTimescale = 1000;

    private final LinkedList<BufferItem> mItems = new LinkedList<>();
    private BufferItem mLastItem;
    private long mFrameId;
    private long mMessageIndex;
    private Timestamp mInitialTimestamp;
    private Timestamp mLastTimestamp = new Timestamp();
    private boolean mReady;

    private StreamBuffer(SldpPlayer.STREAM_TYPE type, String codecId) {
        mType = type;
        mCodecId = codecId;
    }

    static StreamBuffer createAudio() {
        return new StreamBuffer(SldpPlayer.STREAM_TYPE.AUDIO, null);
    }

    static StreamBuffer createVideo() {
        return new StreamBuffer(SldpPlayer.STREAM_TYPE.VIDEO, "video/avc");
    }

    /**
     * Comparison key for the players' rendition sets, which order by size.
     */
    static StreamBuffer sizeKey(int width, int height) {
        StreamBuffer key = new StreamBuffer(SldpPlayer.STREAM_TYPE.UNKNOWN, null);
        key.mSize = new SldpPlayer.Size(width, height);
        return key;
    }

    int getConnectionId() {
        return mConnectionId;
    }

    void setConnectionId(int connectionId) {
        mConnectionId = connectionId;
    }

    int getStreamId() {
        return mStreamId;
    }

    void setStreamId(int streamId) {
        mStreamId = streamId;
    }

    String getName() {
        return mName;
    }

    void setName(String name) {
        mName = name;
    }

    SldpPlayer.STREAM_TYPE getType() {
        return mType;
    }

    int getTrackType() {
        return mTrackType;
    }

    /**
     * 1 video, 2 audio.
     */
    void setTrackType(int trackType) {
        mTrackType = trackType;
    }

    String getDescription() {
        return mCodecId + (mType == SldpPlayer.STREAM_TYPE.VIDEO ? " " + mSize : "");
    }

    /**
     * The live size object; never null (0x0 for audio).
     */
    SldpPlayer.Size getSize() {
        return mSize;
    }

    void setSize(SldpPlayer.Size size) {
        mSize = size;
    }

    void setPlayer(StreamListener player) {
        mPlayer = player;
    }

    STATE getState() {
        return mState;
    }

    void setState(STATE state) {
        mState = state;
    }

    Metrics getMetrics() {
        return mMetrics;
    }

    /**
     * Stores the sequence header; for video the size is taken from its SPS.
     */
    void setCodecConfig(byte[] config) {
        mSequenceHeader = config;
        if (mType == SldpPlayer.STREAM_TYPE.VIDEO) {
            CodecData codecData = CodecData.parseSeqHeader(mCodecId, config);
            if (codecData != null) {
                mSize.width = codecData.getWidth();
                mSize.height = codecData.getHeight();
            }
        }
    }

    byte[] getSequenceHeader() {
        return mSequenceHeader;
    }

    /**
     * MIME type of the stream's codec.
     */
    String getCodecId() {
        return mCodecId;
    }

    void setTimescale(int timescale) {
        mTimescale = timescale;
    }

    /**
     * data holds NAL units with 4-byte length prefixes.
     */
    void addVideoFrame(long timestamp, int compositionOffset, byte[] data, boolean keyFrame) {
        synchronized (this) {
            // a stream starts at a keyframe
            if (mItems.isEmpty() && mInitialTimestamp == null && !keyFrame) {
                return;
            }
        }
        add(BufferItem.createVideoWithStartCodes(mFrameId++, data, timestamp, mTimescale, compositionOffset, keyFrame));
    }

    /**
     * Raw AAC frame without ADTS header.
     */
    void addAacFrame(long timestamp, int compositionOffset, byte[] data) {
        mCodecId = "audio/mp4a-latm";
        add(BufferItem.createAudio(mFrameId++, data, timestamp, mTimescale, compositionOffset));
    }

    /**
     * Whole MPEG audio frame; the first frame's header serves as the sequence header.
     */
    void addMp3Frame(long timestamp, int compositionOffset, byte[] data) {
        mCodecId = "audio/mpeg";
        if (mSequenceHeader == null && data.length >= 4) {
            mSequenceHeader = new byte[]{data[0], data[1], data[2], data[3]};
        }
        add(BufferItem.createAudio(mFrameId++, data, timestamp, mTimescale, compositionOffset));
    }

    private void add(BufferItem item) {
        if (mState != STATE.PLAY) {
            return;
        }
        boolean becameReady = false;
        synchronized (this) {
            item.setMessageIndex(mMessageIndex++);
            mItems.add(item);
            mLastItem = item;
            mLastTimestamp = item.getTimestamp();
            if (mInitialTimestamp == null) {
                mInitialTimestamp = item.getTimestamp();
            }
            if (!mReady && mSequenceHeader != null) {
                mReady = true;
                becameReady = true;
            }
        }
        mMetrics.updateProbe(item);
        if (becameReady) {
            StreamListener listener = getListener();
            if (listener != null) {
                listener.onBufferReady(this);
            }
        }
    }

    private StreamListener getListener() {
        return mPlayer != null ? mPlayer : ConnectionManager.instance.getStreamListener(mConnectionId);
    }

    /**
     * First queued item whose message index is at least messageIndex, or null.
     */
    synchronized BufferItem getItem(long messageIndex) {
        for (BufferItem item : mItems) {
            if (item.getMessageIndex() >= messageIndex) {
                return item;
            }
        }
        return null;
    }

    /**
     * Drops the item and everything queued before it.
     */
    void releaseItem(BufferItem item) {
        synchronized (this) {
            while (!mItems.isEmpty() && mItems.getFirst().getMessageIndex() <= item.getMessageIndex()) {
                mItems.removeFirst();
            }
        }
        mMetrics.updateBufferLevel(item);
    }

    /**
     * Timestamp of the first (key) frame of this play session.
     */
    synchronized Timestamp getInitialTimestamp() {
        return mInitialTimestamp;
    }

    synchronized Timestamp getLastTimestamp() {
        return mLastTimestamp;
    }

    /**
     * Oldest item not yet released; the newest item when all were released.
     */
    synchronized BufferItem getFirst() {
        return mItems.isEmpty() ? mLastItem : mItems.getFirst();
    }

    synchronized BufferItem getLast() {
        return mLastItem;
    }

    /**
     * Playback ran dry: the buffer must become ready again before it is played.
     */
    void rebuffer() {
        synchronized (this) {
            mReady = false;
        }
        StreamListener listener = getListener();
        if (listener != null) {
            listener.onStarvation(this);
        }
    }

    /**
     * Asks the connection to stop the stream; stop() follows from the connection thread.
     */
    void cancel() {
        ConnectionManager.instance.addCancelRequest(mConnectionId, mStreamId);
    }

    /**
     * The player is done with the buffer: drop the queue, stop reception and tell the listener.
     */
    void release() {
        boolean playing = mState == STATE.PLAY;
        mState = STATE.STOP;
        clear();
        if (playing) {
            cancel();
            notifyRelease();
        }
    }

    /**
     * Empties the queue for a new play session.
     */
    synchronized void clear() {
        mItems.clear();
        mInitialTimestamp = null;
        mReady = false;
    }

    /**
     * Reception stopped: the buffer is released to its listener.
     */
    void stop() {
        if (mState == STATE.STOP) {
            return;
        }
        mState = STATE.STOP;
        clear();
        notifyRelease();
    }

    private void notifyRelease() {
        StreamListener listener = getListener();
        if (listener != null) {
            listener.onBufferRelease(this);
        }
    }
}
