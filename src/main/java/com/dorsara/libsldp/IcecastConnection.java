/*
 * Plays an Icecast or plain HTTP audio stream. Once the socket connects, it sends a GET with
 * icy-metadata enabled, parses the HTTP reply, and creates one audio StreamBuffer. From then on,
 * each received chunk passes through processIcecastStream, which strips the interleaved ICY
 * metadata blocks and dispatches them. The audio bytes collect in mFrameBuffer, where processMpeg
 * or processAac finds whole frames by their sync words and hands each to the stream with a
 * timestamp taken from a running frame count. mState goes from INITIAL to GET_URL to PLAY, and
 * only disconnect moves it to CLOSED.
 */
package com.dorsara.libsldp;

import android.util.Base64;
import android.util.Log;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collection;

import org.json.JSONException;

class IcecastConnection extends BaseConnection {
    private static final String TAG = "IcecastConnection";
    /**
     * Timestamps are in milliseconds: the same value is passed to setTimescale and used as the
     * multiplier in timestamp().
     */
    private static final int TIMESCALE = 1000;
    private static final int MP3_HDR_SIZE = 4;
    /**
     * An ADTS header is 7 bytes, plus the 2-byte CRC below when protection_absent is 0.
     */
    private static final int ADTS_HDR_SIZE = 7;
    private static final int ADTS_CRC_SIZE = 2;

    private enum CONNECTION_STATE {
        INITIAL,
        GET_URL,
        PLAY,
        CLOSED
    }
    private enum AUDIO_FORMAT {
        MP3,
        AAC,
        OGG,
        NONE
    }
    private CONNECTION_STATE mState = CONNECTION_STATE.INITIAL;
    /**
     * Set by the first accepted frame so codec config and mSamplesPerFrame are fixed only once.
     */
    private boolean mInitialized;
    /**
     * Reported by disconnect; it stays CONN_FAIL unless a non-200 reply sets HANDSHAKE_FAIL.
     */
    private SldpPlayer.STATUS mStatus = SldpPlayer.STATUS.CONN_FAIL;
    private StreamBuffer mAudioStream;
    private HttpParser mHttpParser = new HttpParser();
    private String mStream;
    private String mUser;
    private String mPass;
    /**
     * Count of audio bytes left before the next ICY length byte, measured from index 0 of the
     * current receive buffer.
     */
    private int mMetadataPosition;
    /**
     * Holds audio bytes across receives; it sits in write mode between calls, and a put past its
     * fixed capacity throws BufferOverflowException.
     */
    private ByteBuffer mFrameBuffer = ByteBuffer.allocate(1024 * 1024);
    private AUDIO_FORMAT mAudioFormat = AUDIO_FORMAT.NONE;
    /**
     * Frames emitted so far; timestamp() derives each frame's time from this count alone.
     */
    private long mFrameCount;
    private int mSamplesPerFrame;

    /**
     * Absolute get, so the buffer's position is neither used nor moved.
     */
    private int unsignedAt(int offset, int index) {
        return BitStreamReader.toUnsigned(mFrameBuffer.get(offset + index));
    }
    private void onIcyMeta(byte[] data) {
        ConnectionManager.instance.dispatchIcyMeta(connectionId, data);
    }

    /**
     * Scans from index 0 and emits a frame only when its header is plausible and another ADTS sync
     * word sits exactly frameLength bytes later. The position is left at the end of the last
     * emitted frame, so processAudio's compact keeps the unparsed tail.
     */
    private void processAac() {
        int start = 0;
        // Loop needs room for a full header including the CRC.
        while (start + ADTS_HDR_SIZE + ADTS_CRC_SIZE < mFrameBuffer.limit()) {
            // The 12-bit ADTS sync word is all ones.
            int syncword = (unsignedAt(start,0) << 4) | (unsignedAt(start, 1) >> 4);
            if (syncword != 0xfff) {
                start++;
                continue;
            }
            int profile = (unsignedAt(start, 2) >> 6) & 3;
            int srate = (unsignedAt(start, 2) >> 2) & 0xf;
            int channel = ((unsignedAt(start, 2) & 1) << 2) | (unsignedAt(start, 3) >> 6);
            // The 13-bit frame_length is the low 2 bits of byte 3, all of byte 4 and the top 3 of
            // byte 5, and counts the header too.
            int frameLength = (((unsignedAt(start,3) & 3) << 11) | (unsignedAt(start,4) << 3) | ((unsignedAt(start, 5) >> 5)));
            int protectionAbsent = unsignedAt(start,1) & 1;

            // Unknown frequency index means a false sync; slide one byte.
            Integer sampleRate = CodecData.aacFrequencies.get(srate);
            if (sampleRate == null) {
                start++;
                continue;
            }
            int hdrSize = (protectionAbsent == 1) ? ADTS_HDR_SIZE : (ADTS_HDR_SIZE + ADTS_CRC_SIZE);
            int rawLength = frameLength - hdrSize;
            if (rawLength <= 0) {
                start++;
                continue;
            }

            int nextFramePosition = start + frameLength;
            int remaining = mFrameBuffer.limit() - nextFramePosition;
            // Next header not fully buffered yet: stop and keep this frame for the next call.
            if (remaining <= hdrSize) {
                break;
            }
            int nextSyncword = (unsignedAt(nextFramePosition,0) << 4) | (unsignedAt(nextFramePosition, 1) >> 4);
            // Checking the following sync word avoids locking onto a stray 0xFFF inside payload.
            if (nextSyncword != 0xfff) {
                start++;
                continue;
            }
            if (!mInitialized) {
                // AudioSpecificConfig built from the ADTS header
                ByteBuffer config = ByteBuffer.allocate(2);
                // AudioSpecificConfig is objectType (profile+1) in 5 bits, frequency index in 4,
                // and channels in 4; e.g. profile 1, srate 4 and channel 2 give bytes 0x12 and
                // 0x10.
                config.put(0, (byte)(((profile + 1) << 3) | (srate >> 1)));
                config.put(1, (byte)(((srate & 1) << 7) | (channel << 3)));
                mAudioStream.setCodecConfig(config.array());
                Log.v(TAG, String.format("aac header; offset=%d, protectionAbsent=%d, profile=%d, srate=%d, channel=%d, frameLength=%d",
                        start, protectionAbsent, profile + 1, srate, channel, frameLength));
                // Fixed 1024 samples per AAC frame, which drives timestamp().
                mSamplesPerFrame = 1024;
                mInitialized = true;
            }
            // Only the raw payload, with the header and CRC skipped, reaches the stream.
            mFrameBuffer.position(start + hdrSize);
            byte[] buf = new byte[rawLength];
            mFrameBuffer.get(buf);
            // Computed before mFrameCount is incremented, so the first frame gets timestamp 0.
            long ts = timestamp(CodecData.aacFrequencies.get(srate));
            mAudioStream.addAacFrame(ts, 0, buf);
            mFrameCount ++;

            mFrameBuffer.position(start + frameLength);
            start += frameLength;
        }
    }

    private void processAudio() {
        // Flip exposes the bytes written so far; the compact after parsing moves the unconsumed
        // bytes from position onward to the front and returns the buffer to write mode.
        mFrameBuffer.flip();
        if (mAudioFormat ==  AUDIO_FORMAT.MP3) {
            processMpeg();
        } else if (mAudioFormat ==  AUDIO_FORMAT.AAC) {
            processAac();
        } else {
            // Unknown content type: all buffered bytes are discarded.
            mFrameBuffer.position(mFrameBuffer.limit());
        }
        mFrameBuffer.compact();
    }

    /**
     * Splits ICY metadata out of data: every metaint audio bytes come one length byte and then
     * that many 16-byte units of metadata. Audio goes into mFrameBuffer, metadata goes to
     * onIcyMeta, and mMetadataPosition carries the countdown into the next call.
     */
    private void processIcecastStream(ByteBuffer data) {
        while(data.limit() > mMetadataPosition) {
            // E.g. a length byte of 2 means 32 bytes of metadata; 0 means an empty block.
            int size = 16 * BitStreamReader.toUnsigned(data.get(mMetadataPosition));
            if (data.limit() >= mMetadataPosition + 1 + size) {
                // Audio before the length byte sits at array indices 0 to mMetadataPosition-1,
                // because each pass shifts leftover bytes to index 0.
                mFrameBuffer.put(data.array(), 0, mMetadataPosition);
                data.position(mMetadataPosition + 1);
                if (size > 0) {
                    byte[] buf = new byte[size];
                    data.get(buf);
                    onIcyMeta(buf);
                    data.position(mMetadataPosition + 1 + size);
                }
                mMetadataPosition = mHttpParser.getMetaInt();
                // Compact then flip moves the unread tail to index 0 and makes it the readable
                // range, so the reset countdown is again measured from index 0.
                data.compact();
                data.flip();
            } else {
                Log.d(TAG, "incomplete metadata");
                // Block not fully received: return without consuming it or the audio before it.
                return;
            }
        }
        // E.g. metaint 16000 and a 5000-byte chunk with no metadata leave a countdown of 11000.
        mMetadataPosition -= data.limit();
        mFrameBuffer.put(data.array(), 0, data.limit());
        data.position(data.limit());
    }

    /**
     * Same strategy as processAac but for MPEG audio headers; the whole frame, header included, is
     * handed to the stream.
     */
    private void processMpeg() {
        int start = 0;
        while (start + MP3_HDR_SIZE < mFrameBuffer.limit()) {
            int syncWord = unsignedAt(start, 0);
            // Sync is 0xFF followed by the top 3 bits of the next byte set, giving 11 one-bits.
            if (syncWord != 0xFF || ((unsignedAt(start, 1) & 0xE0) != 0xE0) ) {
                start++;
                continue;
            }
            int version = (unsignedAt(start, 1) & 0x18) >> 3;
            int layer = (unsignedAt(start, 1) & 0x6) >> 1;
            // Header layer bits 3, 2, 1 and 0 map to layers 1, 2, 3 and 4; 4 is the reserved code
            // and is rejected below.
            layer = Math.abs(layer - 4);
            int srate = (unsignedAt(start, 2) & 0xC) >> 2; // srate index in range [0...2]
            int bitrate = (unsignedAt(start, 2) & 0xF0) >> 4;
            int padding = (unsignedAt(start, 2) & 0x2) >> 1;
            // Rejected are version 1 (reserved), sample rate index 3, bitrate index 0 (free
            // format) and bitrate index 15.
            if (version == 1 || layer >= 4 || srate >= 3 || bitrate == 0 || bitrate == 0xF) {
                start++;
                continue;
            }
            int sampleRate = CodecData.mpegSampleRates[version][srate];
            int bitRate;
            // Only version 3 has bit 0 set once version 1 is rejected; it uses columns 0 to 2 by
            // layer, while the other versions use column 3 for layer 1 and column 4 for layers 2
            // and 3.
            if ((version & 1) == 1) {
                bitRate = CodecData.mpegBitrates[bitrate][layer - 1];
            } else {
                bitRate = CodecData.mpegBitrates[bitrate][((layer & 2) >> 1) + 3];
            }
            int frameLength;
            if (layer == 1) {
                // Worked case for the else branch: bitRate 128 and sampleRate 44100 give
                // 128*144*1000/44100 = 417, plus padding.
                frameLength = 4 * (bitRate * 12 * 1000 / sampleRate + padding);
            } else if (layer == 3 && (version == 0 || version == 2)) {
                frameLength = bitRate * 72 * 1000 / sampleRate + padding;
            } else {
                frameLength = bitRate * 144 * 1000 / sampleRate + padding;
            }

            int nextFrameOffset = start + frameLength;
            // The next header must lie fully inside the buffer; otherwise wait for more data.
            if ((nextFrameOffset + MP3_HDR_SIZE) >= mFrameBuffer.limit()) {
                break;
            }
            syncWord = unsignedAt(nextFrameOffset,0);
            if (syncWord != 0xFF || ((unsignedAt(nextFrameOffset, 1) & 0xE0) != 0xE0)) {
                start++;
                continue;
            }
            if (!mInitialized) {
                Log.v(TAG, String.format("version=%d, layer=%d, sampleRate=%d, bitRate=%d, padding=%d, frameLength=%d",
                        version, layer, sampleRate, bitRate, padding, frameLength));
                mSamplesPerFrame = CodecData.mpegSamplesPerFrame[version][layer];
                mInitialized = true;
            }
            mFrameBuffer.position(start);
            byte[] buf = new byte[frameLength];
            mFrameBuffer.get(buf);
            long ts = timestamp(sampleRate);
            mAudioStream.addMp3Frame(ts, 0, buf);
            mFrameCount ++;

            mFrameBuffer.position(start + frameLength);
            start += frameLength;
        }
    }

    /**
     * E.g. frame 10 with 1024 samples at 44100 Hz gives 10*1024*1000/44100 = 232 ms.
     */
    private long timestamp(int sampleRate) {
        return  mFrameCount * mSamplesPerFrame * TIMESCALE / sampleRate;
    }

    /**
     * Builds the request line by line; the final empty line ends the header block. Any exception
     * disconnects.
     */
    private void sendPlayRequest() {
        Log.v(TAG, "sendPlayRequest " + mStream);
        try {
            appendRequest(String.format("GET /%s HTTP/1.1\r\n", mStream));
            appendRequest(String.format("Host: %s:%s\r\n", host, Integer.toString(port)));
            appendRequest("icy-metadata: 1\r\n");
            // Basic auth is sent only when both username and password are non-empty.
            if (mUser != null && mPass != null && mUser.length() > 0 && mPass.length() > 0) {
                String auth = String.format("%s:%s", mUser, mPass);
                // NO_WRAP keeps the encoded credentials on one header line.
                appendRequest(String.format("Authorization: Basic %s\r\n", Base64.encodeToString(auth.getBytes("US-ASCII"), Base64.NO_WRAP)));
            }
            appendRequest(String.format("User-Agent: %s\r\n", ConnectionManager.instance.getUserAgent()));
            sendRequest("\r\n");
        } catch (Exception e) {
            e.printStackTrace();
            disconnect();
        }
    }

    IcecastConnection(ConnectionConfig config) throws IOException {
        super(config);
        mStream = config.stream;
        mUser = config.username;
        mPass = config.password;
    }

    @Override
    void onConnect() {
        Log.v(TAG, "onConnect");
        notifyStateChanged(SldpPlayer.CONNECTION_STATE.CONNECTED, SldpPlayer.STATUS.SUCCESS);
        // Must be set before the reply arrives so onReceive parses it as the HTTP response.
        mState = CONNECTION_STATE.GET_URL;
        sendPlayRequest();
    }

    @Override
    void onReceive(ByteBuffer data) {
        int offset;
        switch (mState) {
            case GET_URL:
                // A negative result is a parse error; otherwise it is the index where the body
                // starts, and headers may still be incomplete.
                offset = mHttpParser.parse(data.array(), data.limit());
                if (offset < 0) {
                    Log.e(TAG, "failed to parse play response");
                    disconnect();
                } else if (mHttpParser.isComplete()) {
                    if (mHttpParser.getStatusCode() == 200) {
                        mMetadataPosition = mHttpParser.getMetaInt();
                        // Marks the header bytes as consumed.
                        data.position(offset);
                        // A content type other than these leaves AUDIO_FORMAT.NONE, so
                        // processAudio discards all audio.
                        if (mHttpParser.getContentType().equalsIgnoreCase("audio/mpeg")) {
                            mAudioFormat = AUDIO_FORMAT.MP3;
                        } else if (mHttpParser.getContentType().equalsIgnoreCase("audio/aac") ||
                                mHttpParser.getContentType().equalsIgnoreCase("audio/aacp")) {
                            mAudioFormat = AUDIO_FORMAT.AAC;
                        }
                        // Created once per connection and reused if the handshake runs again.
                        if (mAudioStream == null) {
                            mAudioStream = StreamBuffer.createAudio();
                            mAudioStream.setConnectionId(connectionId);
                            mAudioStream.setStreamId(0);
                            mAudioStream.setTimescale(TIMESCALE);
                            mAudioStream.setState(StreamBuffer.STATE.PLAY);
                            mAudioStream.setName(mStream);
                        }
                        notifyStreamsReady();
                        mState = CONNECTION_STATE.PLAY;
                    } else {
                        mStatus = SldpPlayer.STATUS.HANDSHAKE_FAIL;
                        try {
                            info.put("statusCode", mHttpParser.getStatusCode());
                            info.put("statusText", mHttpParser.getStatusText());
                        } catch (JSONException e) {

                        }
                        disconnect();
                    }
                }
                break;
            case PLAY:
                // A metaint of 0 means the server sends no interleaved metadata, so the whole
                // chunk is audio.
                if (mHttpParser.getMetaInt() > 0) {
                    processIcecastStream(data);
                } else {
                    mFrameBuffer.put(data.array(), 0, data.limit());
                    data.position(data.limit());
                }
                processAudio();
                break;
            default:
                // Bytes received in INITIAL or CLOSED are dropped.
                data.position(data.limit());
                break;
        }
    }

    @Override
    synchronized void disconnect() {
        // Repeat calls return early, so listeners get only one DISCONNECTED notification.
        if (mState == CONNECTION_STATE.CLOSED) {
            return;
        }
        mState = CONNECTION_STATE.CLOSED;
        super.disconnect();
        notifyStateChanged(SldpPlayer.CONNECTION_STATE.DISCONNECTED, mStatus);
    }

    @Override
    StreamBuffer getStreamById(int streamId) {
        Log.d(TAG, String.format("getStreamByStreamId %d %d", connectionId, streamId));
        // Only one stream exists, so any id other than its own yields null.
        if (mAudioStream != null && mAudioStream.getStreamId() == streamId) {
            return mAudioStream;
        }
        return null;
    }

    @Override
    Collection<StreamBuffer> getStreams() {
        // Returns null rather than an empty collection until the handshake creates the stream.
        Collection<StreamBuffer> streams = null;
        if (mAudioStream != null) {
            streams = new ArrayList<>();
            streams.add(mAudioStream);
        }
        return streams;
    }
}
