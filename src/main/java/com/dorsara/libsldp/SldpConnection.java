package com.dorsara.libsldp;

import android.util.Base64;
import android.util.Log;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * SLDP over WebSocket (RFC 6455). The vocabulary, defined here:
 *
 * Upgrade: GET /app/stream HTTP/1.1 with Upgrade: websocket; the server answers 101.
 *
 * Server to client, text frame, once after the upgrade, listing every rendition:
 *   {"command":"status","streams":[{"stream_id":1,"type":"video","codec":"h264","name":"live/test_240p",
 *    "width":320,"height":240,"timescale":1000,"config":"base64 AVCDecoderConfigurationRecord"},
 *   {"stream_id":2,"type":"audio","codec":"aac","name":"live/test_audio","timescale":1000,
 *    "config":"base64 AudioSpecificConfig"}]}
 *   codec is h264, aac or mp3 (mp3 has no config).
 * Client to server, text frames:
 *   {"command":"play","streams":[{"stream_id":1,"offset":0,"duration":0}]}  offset and duration in ms,
 *     duration 0 = until cancelled; the server starts each stream at a keyframe.
 *   {"command":"cancel","streams":[1,2]}  stop sending these streams.
 * Server to client, binary frame, one media frame:
 *   u8 stream_id, u8 flags (bit 0: keyframe), u64 timestamp (stream timescale, big-endian),
 *   s32 composition offset (same units), then the frame: H.264 NAL units with 4-byte length
 *   prefixes, a raw AAC frame, or a whole MP3 frame.
 */
class SldpConnection extends BaseConnection {
    private static final String TAG = "SldpConnection";
    private static final String WS_GUID = "258EAFA5-E914-47DA-95CA-C5AB0DC85B11";
    private static final int MEDIA_HEADER_SIZE = 14;

    private enum STATE {
        INITIAL,
        UPGRADE,
        OPEN,
        CLOSED
    }

    private STATE mState = STATE.INITIAL;
    private SldpPlayer.STATUS mStatus = SldpPlayer.STATUS.CONN_FAIL;
    private final String mPath;
    private String mKey;
    private final HttpParser mHttpParser = new HttpParser();
    private final Map<Integer, StreamBuffer> mStreams = new LinkedHashMap<>();
    private final SecureRandom mRandom = new SecureRandom();
    private ByteBuffer mFragments = ByteBuffer.allocate(0);
    private int mFragmentOpcode;

    SldpConnection(ConnectionConfig config) throws IOException {
        super(config);
        mPath = "/" + config.app + "/" + config.stream;
    }

    @Override
    void onConnect() {
        Log.v(TAG, "onConnect");
        mStatus = SldpPlayer.STATUS.UNKNOWN_FAIL;
        notifyStateChanged(SldpPlayer.CONNECTION_STATE.CONNECTED, SldpPlayer.STATUS.SUCCESS);
        byte[] nonce = new byte[16];
        mRandom.nextBytes(nonce);
        mKey = Base64.encodeToString(nonce, Base64.NO_WRAP);
        try {
            appendRequest(String.format("GET %s HTTP/1.1\r\n", mPath));
            appendRequest(String.format("Host: %s:%d\r\n", host, port));
            appendRequest("Upgrade: websocket\r\n");
            appendRequest("Connection: Upgrade\r\n");
            appendRequest(String.format("Sec-WebSocket-Key: %s\r\n", mKey));
            appendRequest("Sec-WebSocket-Version: 13\r\n");
            appendRequest(String.format("User-Agent: %s\r\n", ConnectionManager.instance.getUserAgent()));
            sendRequest("\r\n");
            mState = STATE.UPGRADE;
        } catch (IOException e) {
            Log.e(TAG, Log.getStackTraceString(e));
            close();
        }
    }

    @Override
    void onReceive(ByteBuffer data) {
        try {
            if (mState == STATE.UPGRADE) {
                int offset = mHttpParser.parse(data.array(), data.limit());
                if (offset < 0) {
                    mStatus = SldpPlayer.STATUS.HANDSHAKE_FAIL;
                    close();
                    return;
                }
                if (!mHttpParser.isComplete()) {
                    return;
                }
                if (mHttpParser.getStatusCode() != 101 || !mHttpParser.getHeader("Sec-WebSocket-Accept").equals(accept(mKey))) {
                    int code = mHttpParser.getStatusCode();
                    mStatus = code == 401 || code == 403 ? SldpPlayer.STATUS.AUTH_FAIL : SldpPlayer.STATUS.HANDSHAKE_FAIL;
                    info.put("statusCode", code);
                    info.put("statusText", mHttpParser.getStatusText());
                    close();
                    return;
                }
                data.position(offset);
                mState = STATE.OPEN;
            }
            while (mState == STATE.OPEN && readFrame(data)) {
                // next frame
            }
            if (mState != STATE.OPEN) {
                data.position(data.limit());
            }
        } catch (Exception e) {
            Log.e(TAG, Log.getStackTraceString(e));
            close();
        }
    }

    static String accept(String key) throws Exception {
        MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
        byte[] digest = sha1.digest((key + WS_GUID).getBytes(StandardCharsets.US_ASCII));
        return Base64.encodeToString(digest, Base64.NO_WRAP);
    }

    /**
     * Consumes one whole WebSocket frame from data; false when it is not complete yet.
     */
    private boolean readFrame(ByteBuffer data) throws Exception {
        int p = data.position();
        if (data.limit() - p < 2) {
            return false;
        }
        int b0 = data.get(p) & 0xFF;
        int b1 = data.get(p + 1) & 0xFF;
        boolean fin = (b0 & 0x80) != 0;
        int opcode = b0 & 0x0F;
        boolean masked = (b1 & 0x80) != 0;
        long length = b1 & 0x7F;
        int header = 2;
        if (length == 126) {
            if (data.limit() - p < 4) return false;
            length = data.getShort(p + 2) & 0xFFFF;
            header = 4;
        } else if (length == 127) {
            if (data.limit() - p < 10) return false;
            length = data.getLong(p + 2);
            header = 10;
        }
        if (length < 0 || length > Integer.MAX_VALUE - 16) {
            throw new IOException("frame too long");
        }
        int maskOffset = p + header;
        if (masked) header += 4;
        if (data.limit() - p < header + length) {
            return false;
        }
        byte[] payload = new byte[(int) length];
        for (int i = 0; i < length; i++) {
            byte b = data.get(p + header + i);
            payload[i] = masked ? (byte) (b ^ data.get(maskOffset + (i & 3))) : b;
        }
        data.position(p + header + (int) length);

        switch (opcode) {
            case 0x0: // continuation
            case 0x1: // text
            case 0x2: // binary
                if (opcode != 0) {
                    mFragmentOpcode = opcode;
                    mFragments = ByteBuffer.allocate(0);
                }
                if (!fin || mFragments.capacity() > 0) {
                    ByteBuffer joined = ByteBuffer.allocate(mFragments.capacity() + payload.length);
                    joined.put(mFragments.array()).put(payload);
                    mFragments = joined;
                    if (!fin) {
                        break;
                    }
                    payload = mFragments.array();
                    mFragments = ByteBuffer.allocate(0);
                }
                if (mFragmentOpcode == 0x1) {
                    onText(new String(payload, StandardCharsets.UTF_8));
                } else {
                    onMedia(payload);
                }
                break;
            case 0x8: // close
                Log.d(TAG, "close frame");
                close();
                break;
            case 0x9: // ping
                sendFrame(0xA, payload);
                break;
            default: // pong and others
                break;
        }
        return true;
    }

    private void onText(String text) throws JSONException {
        Log.d(TAG, text);
        JSONObject message = new JSONObject(text);
        if (!message.optString("command").equals("status")) {
            return;
        }
        JSONArray streams = message.getJSONArray("streams");
        for (int i = 0; i < streams.length(); i++) {
            JSONObject s = streams.getJSONObject(i);
            int id = s.getInt("stream_id");
            if (mStreams.containsKey(id)) {
                continue;
            }
            StreamBuffer buffer = "video".equals(s.optString("type")) ? StreamBuffer.createVideo() : StreamBuffer.createAudio();
            buffer.setConnectionId(connectionId);
            buffer.setStreamId(id);
            buffer.setName(s.optString("name", String.valueOf(id)));
            buffer.setTimescale(s.optInt("timescale", 1000));
            buffer.setPlayer(player);
            buffer.setState(StreamBuffer.STATE.STOP);
            if (buffer.getType() == SldpPlayer.STREAM_TYPE.VIDEO) {
                buffer.setSize(new SldpPlayer.Size(s.optInt("width"), s.optInt("height")));
            }
            String config = s.optString("config");
            if (!config.isEmpty()) {
                buffer.setCodecConfig(Base64.decode(config, Base64.DEFAULT));
            }
            mStreams.put(id, buffer);
        }
        notifyStateChanged(SldpPlayer.CONNECTION_STATE.SETUP, SldpPlayer.STATUS.SUCCESS);
        notifyStreamsReady();
    }

    private void onMedia(byte[] frame) {
        if (frame.length < MEDIA_HEADER_SIZE) {
            return;
        }
        ByteBuffer bb = ByteBuffer.wrap(frame);
        StreamBuffer buffer = mStreams.get(bb.get(0) & 0xFF);
        if (buffer == null) {
            return;
        }
        boolean keyFrame = (bb.get(1) & 1) != 0;
        long timestamp = bb.getLong(2);
        int compositionOffset = bb.getInt(10);
        byte[] data = new byte[frame.length - MEDIA_HEADER_SIZE];
        System.arraycopy(frame, MEDIA_HEADER_SIZE, data, 0, data.length);
        if (buffer.getType() == SldpPlayer.STREAM_TYPE.VIDEO) {
            buffer.addVideoFrame(timestamp, compositionOffset, data, keyFrame);
        } else if (data.length >= 2 && (data[0] & 0xFF) == 0xFF && (data[1] & 0xE0) == 0xE0) {
            buffer.addMp3Frame(timestamp, compositionOffset, data);
        } else {
            buffer.addAacFrame(timestamp, compositionOffset, data);
        }
    }

    /**
     * Sends one masked frame, as RFC 6455 requires of clients.
     */
    private void sendFrame(int opcode, byte[] payload) throws IOException {
        ByteBuffer frame = ByteBuffer.allocate(14 + payload.length);
        frame.put((byte) (0x80 | opcode));
        if (payload.length < 126) {
            frame.put((byte) (0x80 | payload.length));
        } else if (payload.length < 65536) {
            frame.put((byte) (0x80 | 126));
            frame.putShort((short) payload.length);
        } else {
            frame.put((byte) (0x80 | 127));
            frame.putLong(payload.length);
        }
        byte[] mask = new byte[4];
        mRandom.nextBytes(mask);
        frame.put(mask);
        for (int i = 0; i < payload.length; i++) {
            frame.put((byte) (payload[i] ^ mask[i & 3]));
        }
        send(frame.array(), 0, frame.position());
    }

    private void sendCommand(JSONObject command) {
        try {
            sendFrame(0x1, command.toString().getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            Log.e(TAG, Log.getStackTraceString(e));
            close();
        }
    }

    @Override
    void play(Vector<PlayRequest> requests) {
        try {
            JSONArray streams = new JSONArray();
            for (PlayRequest request : requests) {
                StreamBuffer buffer = mStreams.get(request.streamId);
                if (buffer == null) {
                    continue;
                }
                buffer.clear();
                buffer.setState(StreamBuffer.STATE.PLAY);
                streams.put(new JSONObject()
                        .put("stream_id", request.streamId)
                        .put("offset", request.offsetMs)
                        .put("duration", request.durationMs));
            }
            if (streams.length() > 0) {
                sendCommand(new JSONObject().put("command", "play").put("streams", streams));
                notifyStateChanged(SldpPlayer.CONNECTION_STATE.PLAY, SldpPlayer.STATUS.SUCCESS);
            }
        } catch (JSONException e) {
            Log.e(TAG, Log.getStackTraceString(e));
        }
    }

    @Override
    void cancelPlay(Vector<Integer> streamIds) {
        try {
            sendCommand(new JSONObject().put("command", "cancel").put("streams", new JSONArray(streamIds)));
        } catch (JSONException e) {
            Log.e(TAG, Log.getStackTraceString(e));
        }
        super.cancelPlay(streamIds);
    }

    @Override
    StreamBuffer getStreamById(int streamId) {
        return mStreams.get(streamId);
    }

    @Override
    Collection<StreamBuffer> getStreams() {
        return new ArrayList<>(mStreams.values());
    }

    @Override
    synchronized void close() {
        if (mState != STATE.CLOSED) {
            mState = STATE.CLOSED;
            super.close();
            notifyStateChanged(SldpPlayer.CONNECTION_STATE.DISCONNECTED, mStatus);
        }
    }
}
