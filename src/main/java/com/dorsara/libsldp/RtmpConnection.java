/*
 * Plays a stream over RTMP by driving a socket connection through a state machine. onConnect sends
 * C0 and C1 and moves to C0C1. processBuffer is then called with each received buffer and acts on
 * the current state: it answers the server handshake, then sends connect, createStream and play in
 * turn, each only after handleCommandSuccess has raised commandSuccess for the previous one. It
 * ends in RECV_FRAMES, where incoming bytes go to per-id chunk streams through readChunks. close()
 * is guarded by the CLOSED state, so the disconnect notice is sent once with whatever failure
 * status has been recorded.
 */
package com.dorsara.libsldp;

import android.util.Log;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;

import org.json.JSONObject;

/**
 * Specialises BaseConnection: the base class owns the socket, send/sendHeader and notifications,
 * and calls back into onConnect, processBuffer and continueHandshake.
 */
class RtmpConnection extends BaseConnection {
    private final static String TAG = "RtmpConnection";

    /**
     * Length of C1 and of S1/S2; the C0C1 packet is one byte longer because of the version byte.
     */
    final int handshakeSize = 1536;
    final byte protocolVersionMajor = 0x0A;
    final byte reserved0 = 0x00;
    final byte reserved1 = 0x00;
    final byte chunkTypeFull = 1;
    final byte controlChunkStreamId = 3;
    final byte commandChunkStreamId = 3;
    final byte chunkTypeShort = 2;
    final byte chunkTypeMedium = 1;
    /**
     * Announced to the server as our outgoing chunk size (1 MiB), so outgoing messages here are
     * never split into several chunks.
     */
    final int outChunkSize = 1048576;
    final byte commandMessageType = 20;

    /**
     * Nine fixed bytes; sendHandshakeC0C1 fills the remaining 1528 bytes of the 1537-byte packet
     * in 4-byte steps, so the template length must leave a multiple of 4.
     */
    final byte[] handshakeC0C1Template = new byte[]{
            3, // C0: Protocol version
            reserved0, reserved0, reserved0, reserved0, // C1: time
            protocolVersionMajor, reserved0, reserved0, chunkTypeFull // C1: version 10.0.0.1
    };
    /**
     * Capacity of the AMF body buffers for connect and play; a longer body would overflow the
     * ByteBuffer and be caught as an exception that closes the connection.
     */
    final int bufferSize = 3072;

    /**
     * Runs in order INITIAL, C0C1, C2, CONNECT, CREATE_STREAM, PLAY, RECV_FRAMES; CLOSED is
     * terminal and also marks close() as already done.
     */
    enum RTMP_CONNECTION_STATE {
        INITIAL,
        C0C1,
        C2,
        CONNECT,
        CREATE_STREAM,
        PLAY,
        RECV_FRAMES,
        CLOSED
    };
    RTMP_CONNECTION_STATE state = RTMP_CONNECTION_STATE.INITIAL;
    /**
     * Status reported by close(): CONN_FAIL until onConnect runs, UNKNOWN_FAIL afterwards, and
     * AUTH_FAIL when a chunk read flags it.
     */
    SldpPlayer.STATUS status = SldpPlayer.STATUS.CONN_FAIL;

    enum RtmpCommandResponse {
        UNKNOWN,
        CONNECT,
        CREATE_STREAM,
        PLAY
    }

    /**
     * Highest message stream id handed out or claimed so far; createMessageStream numbers
     * automatic ids from here.
     */
    private int last_message_stream_id_ = 0;

    private HashMap<Integer, RtmpMessageStream> messageStreams_ = new HashMap<>();

    byte[] randomBytes = new byte[16];
    double connectResult = -1;
    double streamId = -1;
    boolean commandSuccess = false; // set when the pending command has succeeded

    int ackWindowSize;
    int inChunkSize = 128; // This is the default chunk size defined in RTMP Specs
    /**
     * True when the next unread byte starts a chunk basic header; false means the current
     * chunkStream continues reading where it stopped.
     */
    boolean hasHeader = true;

    /**
     * Chunk stream that read most recently; reused without header parsing when hasHeader is false.
     */
    RtmpChunkStream chunkStream;

    /**
     * One RtmpChunkStream per chunk stream id, created when the id first appears and kept for
     * later chunks.
     */
    HashMap<Integer, RtmpChunkStream> chunkStreams = new HashMap<>();
    /**
     * Set by chunk reads or after an acknowledgement is sent; nothing in this class clears these
     * two flags.
     */
    boolean ackDue;
    boolean abortRequested;
    /**
     * Running sum of getPendingBytes over all chunks read; a positive total postpones
     * acknowledgement and a negative one closes the connection.
     */
    int pendingBytes = 0;
    /**
     * Acknowledgement bookkeeping: an acknowledgement is due when bytesReceived is at least
     * ackWindowSize ahead of lastAckedBytes.
     */
    long bytesReceived = 0;
    long lastAckedBytes = 0;

    /*
    Data stream reading
     */

    int chunksRead = 0;
    /**
     * Checked by getStreamById and getStreams; the primary stream is checked first.
     */
    StreamBuffer primaryStream;
    StreamBuffer secondaryStream;
    RtmpConnection(ConnectionConfig cfg) throws IOException {
        super(cfg);

        appName = cfg.app;
        streamName = cfg.stream;
    }

    String appName;
    String streamName;

    private void sendPlay() {
        final String LC = "sendPlay";
        Log.d(TAG, LC);
        try {
            ByteBuffer buf = ByteBuffer.allocate(bufferSize);

            final String PlayCommand = "play";
            RtmpHelper.writeAmfString(buf, PlayCommand);
            RtmpHelper.writeAmfNumber(buf, commandChunkStreamId);
            RtmpHelper.writeAmfNull(buf);
            RtmpHelper.writeAmfString(buf, streamName);

            // The id returned by createStream must already have a registered message stream;
            // otherwise play is not sent and the connection is closed.
            if(getMessageStream((int)streamId) == null) {
                Log.e(TAG, "can't find stream_id=" + streamId);
                close();
                return;
            }
            byte[] cmdHead = new byte[12];
            // Unlike the other commands, the play header's first byte is 8, so it goes out on
            // chunk stream 8 with a type 0 header.
            cmdHead[0] = 8;

            // Message length fills header bytes 4..6 big-endian; byte 4 stays 0, which is enough
            // because the 3072-byte buffer keeps the length below 65536.
            int playMessageSize = buf.position();
            cmdHead[4] = 0;
            cmdHead[5] = (byte)(playMessageSize >> 8 & 0xFF);
            cmdHead[6] = (byte) (playMessageSize & 0xFF);
            cmdHead[7] = commandMessageType;
            // Message stream id is little-endian, unlike the other header fields: streamId 1
            // becomes bytes 01 00 00 00.
            cmdHead[8] = (byte) ((int)streamId & 0xFF);
            cmdHead[9] = (byte) ((int)streamId >> 8 & 0xFF);
            cmdHead[10] = (byte) ((int)streamId >> 16 & 0xFF);
            cmdHead[11] = (byte) ((int)streamId >> 24 & 0xFF); // message stream id, little endian

            sendHeader(cmdHead);
            send(buf.array(), 0, buf.position()); // sending play command
        } catch (Exception e) {
            Log.e(TAG, Log.getStackTraceString(e));
            close();
        }
    }

    /**
     * Maps a reply's transaction id to the command it answers, only when the connection is in the
     * state where that command is pending: 1 means connect, 2 createStream, -1 play.
     */
    RtmpCommandResponse getCommandResponse(double cmdId) {
        RtmpCommandResponse result;
        if(((int)cmdId != cmdId)) {
            // if cmdId is fractional number then it's not a response to command
            // defined in this library
            result = RtmpCommandResponse.UNKNOWN;

        } else {
            // Example: id 2 received while in CONNECT gives UNKNOWN, so an out-of-order reply is
            // not matched to a command.
            switch ((int) cmdId) {
                case 2:
                    result = (state == RTMP_CONNECTION_STATE.CREATE_STREAM) ?
                            RtmpCommandResponse.CREATE_STREAM : RtmpCommandResponse.UNKNOWN;
                    break;
                case 1:
                    result = (state == RTMP_CONNECTION_STATE.CONNECT) ?
                            RtmpCommandResponse.CONNECT : RtmpCommandResponse.UNKNOWN;
                    break;
                case -1:
                    result = (state == RTMP_CONNECTION_STATE.PLAY) ?
                            RtmpCommandResponse.PLAY : RtmpCommandResponse.UNKNOWN;
                    break;
                default:
                    result = RtmpCommandResponse.UNKNOWN;
                    break;
            }
        }
        return result;
    }

    /**
     * Records a command's result and raises commandSuccess for processBuffer; a success arriving
     * in the wrong state closes the connection.
     */
    void handleCommandSuccess(double cmdId, double number) {
        final String LC = "success_command_response";
        Log.d(TAG, LC);
        switch((int)cmdId) {
            case 2: {
                if(state == RTMP_CONNECTION_STATE.CREATE_STREAM) {
                    streamId = number;
                    commandSuccess = true;
                } else {
                    close();
                }
                break;
            }
            case 1: {
                if(state == RTMP_CONNECTION_STATE.CONNECT) {
                    connectResult = number;
                    commandSuccess = true;
                } else {
                    close();
                }
                break;
            }
            case -1: {
                // A play success is accepted only if its number equals the stream id that
                // createStream returned.
                if((state == RTMP_CONNECTION_STATE.PLAY) && number == streamId) {
                    commandSuccess = true;
                } else {
                    close();
                }
                break;
            }
        }
    }

    /**
     * Each call handles the bytes buffered so far; the C0C1 case returns without consuming
     * anything until the whole server handshake is present.
     */
    @Override
    void processBuffer(ByteBuffer buf) {
        switch(state) {
            case C0C1: {
                if(buf.limit() < 3073) { // S0 + S1 + S2
                    break;
                }
                if(buf.get(0) != 3) { // protocol version
                    Log.e(TAG, "Invalid protocol version: " + buf.get(0));
                    close();
                    break;
                }

                // S2 is not checked; the buffer position is moved to its limit so that all 3073
                // handshake bytes count as consumed.
                readServerHandshake(buf);
                buf.position(buf.limit());
                // Passes through C2 only for the next two sends; continueHandshake performs the
                // same steps when called while still in C2.
                state = RTMP_CONNECTION_STATE.C2;
                sendSetChunkSize(outChunkSize);
                sendConnect();
                state = RTMP_CONNECTION_STATE.CONNECT;
                break;
            }
            case CONNECT: {
                readChunks(buf);
                // Each command is sent only after the reply to the one before it has set
                // commandSuccess: connect, then createStream, then play. The flag is cleared as
                // each next command goes out, so only that command's reply sets it again.
                if(commandSuccess) {
                    commandSuccess = false;
                    sendCreateStream();
                    state = RTMP_CONNECTION_STATE.CREATE_STREAM;
                }
                break;
            }
            case CREATE_STREAM: {
                readChunks(buf);
                if (commandSuccess) {
                    // Setup is reported as done once createStream succeeds, before play is sent.
                    notifyStateChanged(SldpPlayer.CONNECTION_STATE.SETUP, SldpPlayer.STATUS.SUCCESS);
                    commandSuccess = false;
                    sendPlay();
                    state = RTMP_CONNECTION_STATE.PLAY;
                }
                break;
            }
            case PLAY: {
                readChunks(buf);
                if(commandSuccess) {
                    // commandSuccess is not cleared here, but from RECV_FRAMES on it is never
                    // tested again.
                    state = RTMP_CONNECTION_STATE.RECV_FRAMES;
                    notifyStateChanged(SldpPlayer.CONNECTION_STATE.PLAY, SldpPlayer.STATUS.SUCCESS);
                }
                break;
            }
            case RECV_FRAMES: {
                readChunks(buf);
                break;
            }
            // INITIAL, C2 and CLOSED have no incoming data to handle here, so data that arrives in
            // any of them closes the connection.
            default: {
                close();
            }
        }
    }

    void notifyJson(JSONObject jsMeta) {
        ConnectionManager.instance.dispatchRtmpMeta(connectionId, jsMeta);
    }

    /**
     * Returns null when neither the primary nor the secondary stream has the requested id.
     */
    @Override
    StreamBuffer getStreamById(int streamId) {
        final String LC = "getStreamByStreamId";
        Log.d(TAG, String.format("%s %d %d", LC, connectionId, streamId));
        StreamBuffer sb = null;
        if ((primaryStream != null) && (primaryStream.getStreamId() == streamId)) {
            sb = primaryStream;
        } else if ((secondaryStream != null) && (secondaryStream.getStreamId() == streamId)) {
            sb = secondaryStream;
        }
        return sb;
    }

    /**
     * Only echoes S1 back; a failed send closes the connection, and processBuffer still moves on
     * to CONNECT.
     */
    void readServerHandshake(ByteBuffer buf) {
        try {
            send(buf.array(), 1, handshakeSize); // echo S1 back as C2
        } catch (IOException e) {
            Log.e(TAG, Log.getStackTraceString(e));
            close();
        }
    }

    @Override
    void onConnect() {
        final String LC = "onConnect";
        Log.d(TAG, LC);
        // Raised from CONN_FAIL, so a close after the socket has connected is no longer reported
        // as a connection failure.
        status = SldpPlayer.STATUS.UNKNOWN_FAIL;

        notifyStateChanged(SldpPlayer.CONNECTION_STATE.CONNECTED, SldpPlayer.STATUS.SUCCESS);
        sendHandshakeC0C1();
        state = RTMP_CONNECTION_STATE.C0C1;
    }

    /**************** handshake **************/

    void sendSetChunkSize(int value) {
        // Sends a Set Chunk Size control message with a 12-byte type 0 header on chunk stream 2,
        // message type 1 and a 4-byte body.
        final String LC = "sendSetChunkSize";
        Log.d(TAG, LC);
        try {
            byte[] buf = new byte[12];
            buf[0] = 2; // basic header
            //bytes 1-5 should be set to 0
            //number of bytes == 4
            buf[6] = 4;
            //set chunk size message
            buf[7] = 1;

            // Body is big-endian: 1048576 (0x00100000) becomes 00 10 00 00.
            byte[] payload = new byte[4];
            payload[0] = (byte) (value >> 24);
            payload[1] = (byte) (value >> 16);
            payload[2] = (byte) (value >> 8);
            payload[3] = (byte) (value);

            sendHeader(buf);
            send(payload); // send set chunk size
        } catch (Exception e) {
            Log.e(TAG, Log.getStackTraceString(e));
            close();
        }
    }

    /**
     * Builds the 1537-byte C0+C1 packet; any IOException closes the connection.
     */
    void sendHandshakeC0C1() {
        final String LC = "sendHandshakeC0C1";
        Log.d(TAG, LC);
        try {
            ByteBuffer c0c1 = ByteBuffer.allocate(handshakeSize + 1);
            // now compose C0 (version 3) and the start of C1
            c0c1.put(handshakeC0C1Template);
            //compose C1 (random payload)
            long current_time = (System.currentTimeMillis() / 1000);
            // Seeds the filler with the low four bytes of the current Unix time in seconds, least
            // significant first.
            byte[] randomArray = new byte[]{
                    (byte) current_time,
                    (byte) (current_time >> 8),
                    (byte) (current_time >> 16),
                    (byte) (current_time >> 24)
            };

            // Each pass changes one of the four bytes from two others and appends all four; 1528
            // filler bytes take exactly 382 passes, ending at the limit.
            int ri = 0;
            while (c0c1.position() < c0c1.limit()) {
                // fill the rest of C1 with pseudo-random bytes
                switch (ri % 4) {
                    case 0:
                        randomArray[0] = (byte) (randomArray[1] + randomArray[2]);
                        break;
                    case 1:
                        randomArray[1] = (byte) (randomArray[2] + randomArray[3]);
                        ;
                        break;
                    case 2:
                        randomArray[2] = (byte) (randomArray[0] + randomArray[1]);
                        ;
                        break;
                    case 3:
                        randomArray[3] = (byte) (randomArray[0] + randomArray[2]);
                        ;
                        break;
                }
                // A put beyond the limit would throw BufferOverflowException, which is not an
                // IOException and would not be caught here.
                c0c1.put(randomArray);
                ri++;
                ri = (ri % 4);
            }
            send(c0c1.array()); // send C0 C1
        } catch (IOException e) {
            Log.e(TAG, Log.getStackTraceString(e));
            close();
        }
    }

    /**
     * Sends the AMF connect command with transaction id 1, which getCommandResponse and
     * handleCommandSuccess expect for the connect reply.
     */
    void sendConnect() {
        final String LC = "sendConnect";
        Log.d(TAG, LC);
        try {
            ByteBuffer buf = ByteBuffer.allocate(bufferSize);

            final String ConnectCommand = "connect";
            RtmpHelper.writeAmfString(buf, ConnectCommand);
            // Transaction id 1 ties the reply to this command.
            RtmpHelper.writeAmfNumber(buf, 1);
            // AMF object
            RtmpHelper.writeAmfObjectStart(buf);
            RtmpHelper.writeAmfKey(buf, "app");
            RtmpHelper.writeAmfString(buf, appName);
            RtmpHelper.writeAmfKey(buf, "tcUrl");
            RtmpHelper.writeAmfString(buf, "rtmp://" + host + ":" + port + "/" + appName);
            RtmpHelper.writeAmfKey(buf, "flashVer");
            RtmpHelper.writeAmfString(buf, "FMLE/3.0 (compatible; " + ConnectionManager.instance.getUserAgent() + ")");
            RtmpHelper.writeAmfKey(buf, "fpad");
            RtmpHelper.writeAmfByte(buf, (byte) 0);
            RtmpHelper.writeAmfKey(buf, "capabilities");
            RtmpHelper.writeAmfNumber(buf, 15);
            RtmpHelper.writeAmfKey(buf, "audioCodecs");
            RtmpHelper.writeAmfNumber(buf, 1028);
            RtmpHelper.writeAmfKey(buf, "videoCodecs");
            RtmpHelper.writeAmfNumber(buf, 128); //0x80
            RtmpHelper.writeAmfKey(buf, "videoFunction");
            RtmpHelper.writeAmfNumber(buf, 1);
            RtmpHelper.writeAmfObjectEnd(buf);

            // Type 0 header on chunk stream 3 with zero timestamp and zero message stream id.
            byte[] cmdHead = new byte[12];
            cmdHead[0] = controlChunkStreamId; // basic header

            // Only the low 16 bits of the body length are kept, written to header bytes 5 and 6.
            int connectMessageSize = buf.position();
            connectMessageSize &= 0xFFFF;

            cmdHead[5] = (byte) (connectMessageSize >> 8 & 0xFF);
            cmdHead[6] = (byte) (connectMessageSize & 0xFF);
            cmdHead[7] = commandMessageType;
            // Written with send rather than sendHeader, unlike the other commands here.
            send(cmdHead);

            send(buf.array(), 0, buf.position()); // send connect
        } catch (Exception e) {
            Log.e(TAG, Log.getStackTraceString(e));
            close();
        }
    }

    /**
     * Sends createStream with transaction id 2; the number in the reply becomes streamId for the
     * play command.
     */
    void sendCreateStream()
    {
        final String LC = "sendCreateStream";
        Log.d(TAG, LC);
        try {
            ByteBuffer buf = ByteBuffer.allocate(128);

            final String CreateStreamCommand = "createStream";
            RtmpHelper.writeAmfString(buf, CreateStreamCommand);
            RtmpHelper.writeAmfNumber(buf, 2);
            RtmpHelper.writeAmfNull(buf);

            byte[] cmdHead = new byte[12];
            cmdHead[0] = commandChunkStreamId;

            int createStreamMessageSize = buf.position();
            cmdHead[4] = 0;
            cmdHead[5] = 0;
            // A single length byte is enough: the body buffer holds at most 128 bytes, and the
            // byte is read unsigned.
            cmdHead[6] = (byte) createStreamMessageSize;
            cmdHead[7] = commandMessageType;
            sendHeader(cmdHead);

            send(buf.array(), 0, buf.position()); // send createStream
        } catch (Exception e) {
            Log.e(TAG, Log.getStackTraceString(e));
            close();
        }
    }

    /**************** ============ **************/

    RtmpMessageStream createMessageStream(int requested_id) {
        // Id 0 means assign the next free id; any other id is claimed as given, and null is
        // returned if it is already registered.
        RtmpMessageStream result;
        if(requested_id == 0) {
            int new_id = ++last_message_stream_id_;
            result = new RtmpMessageStream(this, new_id);
            messageStreams_.put(new_id, result);
        } else {
            result = null;
            final RtmpMessageStream existing_stream = getMessageStream(requested_id);
            if(existing_stream == null) {
                // Raising the counter keeps later automatic ids clear of claimed ones: claiming 5
                // when the last id was 2 makes the next automatic id 6.
                if(last_message_stream_id_ < requested_id) {
                    last_message_stream_id_ = requested_id;
                }
                result = new RtmpMessageStream(this, requested_id);
                messageStreams_.put(requested_id, result);
            }
        }
        return result;
    }

    /**
     * Does something only in C2, where it sends set chunk size and connect; in every other state
     * it returns without action.
     */
    @Override
    void continueHandshake() {
        switch (state) {
            case INITIAL:
                break;
            case C2: {
                sendSetChunkSize(outChunkSize);
                sendConnect();
                state = RTMP_CONNECTION_STATE.CONNECT;
                break;
            }
            case CONNECT: {
                break;
            }
            default:
                break;
        }
    }

    /**
     * Returns null for an id that was never created.
     */
    RtmpMessageStream getMessageStream(int stream_id) {
        return messageStreams_.get(stream_id);
    }

    /**
     * Synchronized and guarded by the state, so concurrent or repeated calls close the socket and
     * notify listeners only once.
     */
    @Override
    synchronized void close() {
        if(state != RTMP_CONNECTION_STATE.CLOSED) {
            state = RTMP_CONNECTION_STATE.CLOSED;
            super.close();
            notifyStateChanged(SldpPlayer.CONNECTION_STATE.DISCONNECTED, status);
        }
    }

    /**
     * Chunk size the server announced for its messages; it starts at 128.
     */
    void setInChunkSize(int size) {
        inChunkSize = size;
    }

    int getInChunkSize() {
        return inChunkSize;
    }

    /**
     * Returns a new list holding only the streams that are set, so it may be empty.
     */
    @Override
    Collection<StreamBuffer> getStreams() {
        Collection<StreamBuffer> collection = new ArrayList<>();
        if (primaryStream != null)
            collection.add(primaryStream);
        if (secondaryStream != null)
            collection.add(secondaryStream);
        return collection;
    }

    /**
     * Server-requested window; while it is 0 or below, readChunks sends no acknowledgements.
     */
    void setAckWindowSize(int size) {
        ackWindowSize = size;
    }

    /**
     * Sends an Acknowledgement control message (type 3) on chunk stream 2 with the byte count as a
     * 4-byte big-endian body; returns false instead of closing on failure.
     */
    boolean sendAcknowledgement(int bytesReceived) {
        final String LC = "sendAcknowledgement";
        Log.d(TAG, LC);
        byte[] cmdHead = new byte[12];
        cmdHead[0] = 2; // basic header

        cmdHead[6] = 4; //Body size
        cmdHead[7] = 0x03; //Acknowledgement message
        byte[] payload = new byte[4];
        payload[0] = (byte) (bytesReceived >> 24);
        payload[1] = (byte) (bytesReceived >> 16);
        payload[2] = (byte) (bytesReceived >> 8);
        payload[3] = (byte) (bytesReceived);

        boolean result = true;
        try {
            sendHeader(cmdHead);
            send(payload);
        } catch(Exception e) {
            Log.e(TAG, Log.getStackTraceString(e));
            result = false;
        }
        return result;
    }

    //////////////////////////////////////////////////////////////////////////////////////

    void readChunks(ByteBuffer buf) {
        // Reads as many chunks as the buffer holds; the return paths that stop early leave the
        // position wherever the chunk stream stopped, and a normal finish consumes the whole
        // buffer.
        chunksRead = 0;

        try {
            while (buf.remaining() > 0) {
                if (hasHeader) {
                    // The low 6 bits of the first header byte are the chunk stream id; 0 and 1
                    // select the 2- and 3-byte forms.
                    int chunkStreamId = buf.get(buf.position() + 0) & 0x3F;
                    if (chunkStreamId == 0) {
                        if (buf.remaining() < 2) {
                            return;
                        }
                        // Two-byte form: id = 64 + second byte, giving 64..319.
                        chunkStreamId = 64 + (buf.get(buf.position() + 1) & 0xFF);
                    } else if (chunkStreamId == 1) {
                        if (buf.remaining() < 3) {
                            return;
                        }
                        // Three-byte form: id = 64 + second byte + third byte × 256; bytes 01 10
                        // 02 give 64 + 16 + 512 = 592.
                        chunkStreamId = 64
                                + (buf.get(buf.position() + 1) & 0xFF)
                                + ((buf.get(buf.position() + 2) & 0xFF) << 8);
                    }
                    if (chunkStreamId < 2) {
                        close();
                        return;
                    } else {
                        chunkStream = chunkStreams.get(chunkStreamId);
                        if (chunkStream == null) {
                            chunkStream = new RtmpChunkStream(this, chunkStreamId);
                            chunkStreams.put(chunkStreamId, chunkStream);
                        }
                    }
                }
                // The chunk stream reads from buf and reports its result as bit flags that drive
                // the steps below.
                int flags = chunkStream.read(buf);
                // Bit 2 closes the connection; bit 0x20 with it records an authentication failure
                // so close() reports AUTH_FAIL.
                if ((flags & 2) != 0) {
                    if ((flags & 0x20) != 0) {
                        status = SldpPlayer.STATUS.AUTH_FAIL;
                    }
                    close();
                    return;
                }
                if ((flags & 4) != 0) {
                    ackDue = true;
                }
                if ((flags & 0x10) != 0) {
                    abortRequested = true;
                    ackDue = true;
                }
                // Bit 8 means the next byte starts a new chunk header; without it, the same chunk
                // stream continues on the next pass.
                if ((flags & 8) != 0) {
                    hasHeader = true;
                } else {
                    hasHeader = false;
                }
                // Bit 1 stops reading for this buffer without running the acknowledgement check.
                if ((flags & 1) != 0) {
                    return;
                }

                // Only chunks that finish without bit 1 add to the pending total.
                pendingBytes += chunkStream.getPendingBytes();

            }
            buf.position(buf.limit());

            // Acknowledgements wait until no bytes are pending.
            if (pendingBytes > 0) {
                return;
            }

            if (pendingBytes < 0) {
                // something goes wrong
                close();
                return;
            }

            // No acknowledgement has been requested yet, so the byte counters are left alone.
            if (ackWindowSize <= 0) {
                return;
            }

            // this periodically sends acknowledgement
            if (bytesReceived >= 0xF0000000L) {
                // near the 32-bit wrap, rebase the counters on the last acknowledged value
                bytesReceived -= lastAckedBytes;
                // Rebasing keeps the difference unchanged: with lastAckedBytes 0xEFFFFF00 and
                // bytesReceived 0xF0000100, the pair becomes 0x200 and 0.
                lastAckedBytes = 0;
            }
            // Example: window 2500000, last acked 0, received 2600000: the acknowledgement carries
            // 2600000 and the baseline moves to 2600000.
            if (bytesReceived - lastAckedBytes >= ackWindowSize) {
                // The int cast keeps the low 32 bits, which are exactly the bytes written to the
                // acknowledgement body.
                if (!sendAcknowledgement((int) bytesReceived)) {
                    close();
                } else {
                    lastAckedBytes = bytesReceived;
                    ackDue = true;
                }
            }
        } catch (Exception e) {
            Log.e(TAG, Log.getStackTraceString(e));
            close();
        }
    }
}
