package com.dorsara.libsldp;

import android.os.SystemClock;
import android.util.Log;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.Queue;
import java.util.Vector;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.json.JSONObject;

/**
 * Non-blocking TCP connection served by ConnectionManager's selector thread. Subclasses speak
 * the protocol: onConnect once the socket is up, onReceive/processBuffer with the received bytes
 * (position 0 at the first unconsumed byte; what they leave unconsumed is shown again with the
 * next data), and the close/disconnect chain, where the subclass reports DISCONNECTED.
 */
abstract class BaseConnection {
    private static final String TAG = "BaseConnection";

    /**
     * Data must arrive at least this often once connected, ms.
     */
    private static final long INACTIVITY_TIMEOUT_MS = 10000;

    /**
     * Request to play one stream from offsetMs; durationMs 0 means without limit.
     */
    static class PlayRequest {
        final int streamId;
        final int offsetMs;
        final int durationMs;

        PlayRequest(int streamId, int offsetMs, int durationMs) {
            this.streamId = streamId;
            this.offsetMs = offsetMs;
            this.durationMs = durationMs;
        }
    }

    final int connectionId;
    final String host;
    final int port;
    final boolean secure;
    final JSONObject info = new JSONObject();
    StreamListener player;

    private SocketChannel mChannel;
    private SelectionKey mKey;
    private ByteBuffer mReceiveBuffer = ByteBuffer.allocate(64 * 1024);
    private final Queue<ByteBuffer> mWrites = new ConcurrentLinkedQueue<>();
    private final StringBuilder mRequest = new StringBuilder();
    private long mLastReceiveTime;

    BaseConnection(ConnectionConfig config) throws IOException {
        connectionId = config.id;
        host = config.host;
        port = config.port;
        secure = config.secure;
    }

    void connect() {
        player = ConnectionManager.instance.getStreamListener(connectionId);
        try {
            mChannel = SocketChannel.open();
            mChannel.configureBlocking(false);
            mKey = mChannel.register(ConnectionManager.instance.getSelector(), SelectionKey.OP_CONNECT, this);
            mLastReceiveTime = SystemClock.uptimeMillis();
            if (mChannel.connect(new InetSocketAddress(host, port))) {
                connected();
            }
        } catch (Exception e) {
            Log.e(TAG, "connect failed: " + e);
            close();
        }
    }

    private void connected() {
        mKey.interestOps(SelectionKey.OP_READ | (mWrites.isEmpty() ? 0 : SelectionKey.OP_WRITE));
        mLastReceiveTime = SystemClock.uptimeMillis();
        onConnect();
    }

    void processKey(SelectionKey key) {
        try {
            if (key.isConnectable()) {
                if (mChannel.finishConnect()) {
                    connected();
                }
                return;
            }
            if (key.isValid() && key.isWritable()) {
                flush();
            }
            if (key.isValid() && key.isReadable()) {
                int read = mChannel.read(mReceiveBuffer);
                if (read < 0) {
                    Log.d(TAG, "connection closed by peer");
                    close();
                    return;
                }
                mLastReceiveTime = SystemClock.uptimeMillis();
                mReceiveBuffer.flip();
                onReceive(mReceiveBuffer);
                mReceiveBuffer.compact();
                if (!mReceiveBuffer.hasRemaining()) {
                    // the handler needs more than fits: grow
                    ByteBuffer bigger = ByteBuffer.allocate(mReceiveBuffer.capacity() * 2);
                    mReceiveBuffer.flip();
                    bigger.put(mReceiveBuffer);
                    mReceiveBuffer = bigger;
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "connection failed: " + e);
            close();
        }
    }

    abstract void onConnect();

    void onReceive(ByteBuffer buf) {
        processBuffer(buf);
    }

    void processBuffer(ByteBuffer buf) {
        buf.position(buf.limit());
    }

    /**
     * No-op; RTMP moves through its handshake in processBuffer.
     */
    void continueHandshake() {
    }

    void send(byte[] data) throws IOException {
        send(data, 0, data.length);
    }

    synchronized void send(byte[] data, int offset, int length) throws IOException {
        if (mChannel == null || !mChannel.isOpen()) {
            throw new IOException("not connected");
        }
        byte[] copy = new byte[length];
        System.arraycopy(data, offset, copy, 0, length);
        mWrites.add(ByteBuffer.wrap(copy));
        flush();
    }

    /**
     * A chunk header goes out like any other bytes.
     */
    void sendHeader(byte[] header) throws IOException {
        send(header);
    }

    void appendRequest(String text) {
        mRequest.append(text);
    }

    void sendRequest(String text) throws IOException {
        mRequest.append(text);
        byte[] request = mRequest.toString().getBytes(StandardCharsets.US_ASCII);
        mRequest.setLength(0);
        send(request);
    }

    /**
     * Writes what the socket takes now; the rest waits for OP_WRITE.
     */
    private synchronized void flush() throws IOException {
        if (!mChannel.isConnected()) {
            return;
        }
        ByteBuffer head;
        while ((head = mWrites.peek()) != null) {
            mChannel.write(head);
            if (head.hasRemaining()) {
                break;
            }
            mWrites.poll();
        }
        if (mKey != null && mKey.isValid()) {
            int ops = SelectionKey.OP_READ | (mWrites.isEmpty() ? 0 : SelectionKey.OP_WRITE);
            if (mKey.interestOps() != ops) {
                mKey.interestOps(ops);
                mKey.selector().wakeup();
            }
        }
    }

    int getPendingWrites() {
        return mWrites.size();
    }

    void sendPending() {
        try {
            flush();
        } catch (IOException e) {
            Log.e(TAG, "send failed: " + e);
            close();
        }
    }

    void checkInactivity() {
        if (mChannel != null && mChannel.isConnected()
                && SystemClock.uptimeMillis() - mLastReceiveTime > INACTIVITY_TIMEOUT_MS) {
            Log.e(TAG, "no data for " + INACTIVITY_TIMEOUT_MS + "ms");
            close();
        }
    }

    void notifyStateChanged(SldpPlayer.CONNECTION_STATE state, SldpPlayer.STATUS status) {
        ConnectionManager.instance.dispatchConnectionStateChanged(connectionId, state, status, info);
    }

    void notifyStreamsReady() {
        if (player != null) {
            player.onStreamInfoReceived(connectionId);
        }
    }

    /**
     * The streams (RTMP: 1 video, 2 audio) get this connection's id and their track type as
     * stream id before the listener hears of them.
     */
    void startStreams() {
        for (StreamBuffer buffer : getStreams()) {
            buffer.setConnectionId(connectionId);
            buffer.setStreamId(buffer.getTrackType());
        }
        notifyStreamsReady();
    }

    abstract Collection<StreamBuffer> getStreams();

    StreamBuffer getStreamById(int streamId) {
        return null;
    }

    /**
     * Streams other than SLDP's are sent from the start; a play request only lets their buffer
     * take frames again.
     */
    void play(Vector<PlayRequest> requests) {
        for (PlayRequest request : requests) {
            StreamBuffer buffer = getStreamById(request.streamId);
            if (buffer != null && buffer.getState() == StreamBuffer.STATE.STOP) {
                buffer.clear();
                buffer.setState(StreamBuffer.STATE.PLAY);
            }
        }
    }

    void cancelPlay(Vector<Integer> streamIds) {
        for (int streamId : streamIds) {
            StreamBuffer buffer = getStreamById(streamId);
            if (buffer != null) {
                buffer.stop();
            }
        }
    }

    /**
     * Closes through disconnect(), which subclasses may extend.
     */
    void close() {
        disconnect();
    }

    /**
     * Closes the socket; reports nothing.
     */
    void disconnect() {
        if (mKey != null) {
            mKey.cancel();
        }
        if (mChannel != null) {
            try {
                mChannel.close();
            } catch (IOException e) {
                Log.e(TAG, "close failed: " + e);
            }
        }
        mWrites.clear();
    }
}
