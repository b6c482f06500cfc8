/*
 * Reassembles RTMP messages from chunks and acts on them. The connection passes its received bytes
 * to read(), which decodes one chunk's basic and message header, fills the fields a compressed
 * header omits from the values kept from the previous chunk, and copies up to the inbound chunk
 * size of payload into the message buffer. Once a message is full, dispatch() sends control
 * messages to the connection, media and data messages to the matching message stream, and commands
 * to processCommand, which decodes AMF0 and reports connect, createStream and play outcomes. The
 * returned flags tell the caller whether to wait for more data, stop, or read another basic
 * header.
 */
package com.dorsara.libsldp;

import android.util.Log;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

/**
 * One RTMP chunk stream: keeps the previous chunk header for header compression, joins chunks
 * into messages and dispatches each complete message to the connection or its message stream.
 */
class RtmpChunkStream {
    private static final String TAG = "RtmpChunkStream";

    /**
     * Message header size in bytes for header formats 0 to 3: format 0 carries timestamp, length,
     * type and stream id, 1 drops the stream id, 2 keeps only the timestamp delta, and 3 carries
     * nothing.
     */
    private static final int[] messageHeaderSizes = {11, 7, 3, 0};

    private final RtmpConnection connection;
    private final int chunkStreamId;

    /**
     * The header fields below persist between chunks, because formats 1 to 3 reuse whatever the
     * previous chunk on this stream set.
     */
    private long timestamp;
    private long timestampDelta;
    private boolean extendedTimestamp;
    private int messageLength;
    private int messageType;
    private int messageStreamId;

    /**
     * Null between messages; while set, the next chunk continues this message instead of starting
     * a new one.
     */
    private ByteBuffer message;
    private int chunkRemaining;
    /**
     * True while a chunk's payload has only partly arrived, so the next read() skips header
     * parsing.
     */
    private boolean inPayload;
    private int bytesRead;

    RtmpChunkStream(RtmpConnection connection, int chunkStreamId) {
        this.connection = connection;
        this.chunkStreamId = chunkStreamId;
    }

    /**
     * Reads one chunk, or the rest of one, from buf.position(). Returns bit flags: 1 more data
     * needed, 2 fatal (with 0x20: rejected), 8 the next bytes start with a basic header, 0x10
     * abort received.
     */
    int read(ByteBuffer buf) {
        bytesRead = 0;
        int start = buf.position();
        if (!inPayload) {
            int p = start;
            // The low 6 bits select the basic header size: 0 means 2 bytes, 1 means 3 bytes, and
            // any other value is the chunk stream id itself in a 1-byte header.
            int csidField = buf.get(p) & 0x3F;
            int fmt = (buf.get(p) & 0xFF) >> 6;
            int basicSize = csidField == 0 ? 2 : csidField == 1 ? 3 : 1;
            int headerSize = basicSize + messageHeaderSizes[fmt];
            // If the header is incomplete, nothing is consumed and the position is unchanged, so
            // the same basic header is parsed again when more data arrives.
            if (buf.limit() - p < headerSize) {
                return 1 | 8;
            }
            p += basicSize;
            boolean newMessage = message == null;
            long field = 0;
            if (fmt <= 2) {
                // A 24-bit timestamp for format 0 or a delta for formats 1 and 2; 0xFFFFFF means
                // the real value follows in a 4-byte extended field.
                field = uint24(buf, p);
            }
            if (fmt <= 1) {
                messageLength = (int) uint24(buf, p + 3);
                messageType = buf.get(p + 6) & 0xFF;
            }
            if (fmt == 0) {
                // The message stream id is little-endian on the wire, so the big-endian read is
                // byte-reversed.
                messageStreamId = Integer.reverseBytes(buf.getInt(p + 7));
            }
            p += messageHeaderSizes[fmt];
            if (fmt <= 2) {
                // Format 3 leaves extendedTimestamp as the previous header set it, so a format-3
                // chunk following an extended header also reads the 4 extra bytes.
                extendedTimestamp = field == 0xFFFFFF;
            }
            if (extendedTimestamp) {
                if (buf.limit() - p < 4) {
                    return 1 | 8;
                }
                field = buf.getInt(p) & 0xFFFFFFFFL;
                p += 4;
            }
            // Format 0 sets an absolute time, formats 1 and 2 add their delta, and format 3 reuses
            // the last delta only when it starts a new message. For example, format 0 at 1000,
            // then format 1 with delta 40 gives 1040, and a following format-3 message gives 1080.
            if (fmt == 0) {
                timestamp = field;
                timestampDelta = 0;
            } else if (fmt <= 2) {
                timestampDelta = field;
                timestamp += timestampDelta;
            } else if (newMessage) {
                timestamp += timestampDelta;
            }
            if (newMessage) {
                message = ByteBuffer.allocate(messageLength);
            }
            // Payload per chunk is capped by the inbound chunk size. A 300-byte message with chunk
            // size 128 arrives as 128, 128 and 44 bytes.
            chunkRemaining = Math.min(connection.getInChunkSize(), message.remaining());
            inPayload = true;
            buf.position(p);
        }

        int n = Math.min(chunkRemaining, buf.remaining());
        // Copies straight from the backing array, so buf must be array-backed.
        message.put(buf.array(), buf.arrayOffset() + buf.position(), n);
        buf.position(buf.position() + n);
        chunkRemaining -= n;
        bytesRead = buf.position() - start;
        // Header bytes count toward the received total along with payload.
        connection.bytesReceived += bytesRead;
        if (chunkRemaining > 0) {
            // Returns without flag 8 because the next bytes continue this chunk's payload, not a
            // new header.
            return 1;
        }
        inPayload = false;
        int flags = 8;
        if (!message.hasRemaining()) {
            // message is cleared before dispatch so that the next chunk starts a new message even
            // if dispatch fails.
            ByteBuffer payload = message;
            message = null;
            flags |= dispatch(payload);
        }
        return flags;
    }

    /**
     * Bytes of the current chunk not read yet, which the connection counts as pending: 0 once
     * read() has taken a whole chunk, so acknowledgements can follow.
     */
    int getPendingBytes() {
        return chunkRemaining;
    }

    private static long uint24(ByteBuffer buf, int p) {
        // Reads 3 bytes big-endian as an unsigned value.
        return ((buf.get(p) & 0xFF) << 16) | ((buf.get(p + 1) & 0xFF) << 8) | (buf.get(p + 2) & 0xFF);
    }

    /**
     * payload holds the message from index 0 and its position is the message length.
     */
    private int dispatch(ByteBuffer payload) {
        switch (messageType) {
            case 1: // set chunk size
                // The top bit is masked off, so the new size is always non-negative.
                connection.setInChunkSize(payload.getInt(0) & 0x7FFFFFFF);
                return 0;
            case 2: // abort
                return 0x10;
            case 4: // user control
                // Event type 6 is a ping request, with 2 bytes of event type and 4 of timestamp,
                // which is answered by echoing the timestamp.
                if (payload.position() >= 6 && payload.getShort(0) == 6) {
                    sendPingResponse(payload.getInt(2));
                }
                return 0;
            case 5: // window acknowledgement size
                connection.setAckWindowSize(payload.getInt(0));
                return 0;
            case 8:
            case 9:
            // Types 8, 9 and 18 are audio, video and AMF0 data, routed by the message stream id
            // from the last header.
            case 18: {
                RtmpMessageStream stream = connection.getMessageStream(messageStreamId);
                if (stream == null) {
                    Log.w(TAG, "no message stream " + messageStreamId + " for type " + messageType);
                } else if (messageType == 8) {
                    stream.processAudioMessage(payload, (int) timestamp);
                } else if (messageType == 9) {
                    stream.processVideoMessage(payload, (int) timestamp);
                } else {
                    stream.parseMetaData(payload);
                }
                return 0;
            }
            case 20:
                return processCommand(payload);
            default: // acknowledgement, peer bandwidth, aggregate and others are not used
                return 0;
        }
    }

    /**
     * Returns 0 unless the command reports a failure; a malformed command is logged and ignored
     * rather than treated as fatal.
     */
    private int processCommand(ByteBuffer payload) {
        try {
            String name = RtmpHelper.readString(payload, 0);
            // Skips the name's marker byte, its 2-byte length and its UTF-8 bytes to reach the
            // transaction id. The id itself takes 9 bytes: marker plus double.
            int offset = 3 + name.getBytes(StandardCharsets.UTF_8).length;
            double transactionId = RtmpHelper.readNumber(payload, offset);
            offset += 9;
            Log.d(TAG, "command " + name + " " + transactionId);
            if (name.equals("_result")) {
                // The transaction id is matched to the pending request to tell a connect reply
                // from a createStream reply.
                RtmpConnection.RtmpCommandResponse response = connection.getCommandResponse(transactionId);
                if (response == RtmpConnection.RtmpCommandResponse.CONNECT) {
                    connection.handleCommandSuccess(1, transactionId);
                } else if (response == RtmpConnection.RtmpCommandResponse.CREATE_STREAM) {
                    offset += RtmpHelper.skipValue(payload, offset, 0, 0); // command object (null)
                    double streamId = RtmpHelper.readNumber(payload, offset);
                    // The message stream is registered before success is reported, so media for
                    // the new id can be routed as soon as the connection reacts.
                    connection.createMessageStream((int) streamId);
                    connection.handleCommandSuccess(2, streamId);
                }
            } else if (name.equals("_error")) {
                return failure(payload);
            } else if (name.equals("onStatus")) {
                offset += RtmpHelper.skipValue(payload, offset, 0, 0); // command object (null)
                String code = findCode(payload, offset);
                Log.d(TAG, "onStatus " + code);
                if (code.equals("NetStream.Play.Start") || code.equals("NetStream.Play.Reset")) {
                    // Play is tracked under transaction id -1, so a start or reset status counts
                    // only while a play is pending.
                    if (connection.getCommandResponse(-1) == RtmpConnection.RtmpCommandResponse.PLAY) {
                        connection.handleCommandSuccess(-1, messageStreamId);
                    }
                } else if (code.equals("NetStream.Play.Failed") || code.equals("NetStream.Play.StreamNotFound")) {
                    return failure(payload);
                }
            }
        } catch (RtmpHelper.RtmpHelperException e) {
            Log.e(TAG, "bad command: " + e.getMessage());
        }
        return 0;
    }

    /**
     * Fatal; a rejected connection or stream reports an authentication failure.
     */
    private static int failure(ByteBuffer payload) {
        // Searches the whole message as Latin-1 text, so "Rejected" anywhere in it, for example
        // inside a description, marks an authentication failure.
        String text = new String(payload.array(), 0, payload.position(), StandardCharsets.ISO_8859_1);
        return text.contains("Rejected") ? 2 | 0x20 : 2;
    }

    /**
     * Value of the "code" property of the info object whose marker is at offset, "" if absent.
     */
    private static String findCode(ByteBuffer payload, int offset) throws RtmpHelper.RtmpHelperException {
        if (RtmpHelper.readMarker(payload, offset) != RtmpHelper.AMF_OBJECT) {
            return "";
        }
        int p = offset + 1;
        String key;
        while ((key = RtmpHelper.readPropertyName(payload, p)) != null) {
            // Moves past the 2-byte name length and the name to the value's marker.
            p += 2 + key.getBytes(StandardCharsets.UTF_8).length;
            if (key.equals("code") && RtmpHelper.readMarker(payload, p) == RtmpHelper.AMF_STRING) {
                return RtmpHelper.readString(payload, p);
            }
            // Any property other than a string "code" is stepped over by its encoded size.
            p += RtmpHelper.skipValue(payload, p, 0, 0);
        }
        return "";
    }

    private void sendPingResponse(int time) {
        byte[] head = new byte[12];
        // Format 0 header on chunk stream 2. Timestamp bytes 1 to 3 and the stream id in bytes 8
        // to 11 stay zero, and the 3-byte length in bytes 4 to 6 is 6.
        head[0] = 2; // format 0, chunk stream 2
        head[6] = 6; // length
        head[7] = 4; // user control
        ByteBuffer body = ByteBuffer.allocate(6);
        // Event type 7, the ping response, followed by the echoed timestamp.
        body.putShort((short) 7).putInt(time);
        try {
            connection.sendHeader(head);
            connection.send(body.array());
        } catch (Exception e) {
            // Send errors are only logged, so a failed ping reply does not end reading.
            Log.e(TAG, Log.getStackTraceString(e));
        }
    }
}
