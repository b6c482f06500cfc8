/*
 * Unit checks of the RTMP layer that need no server. Each test builds bytes by hand, with AMF0
 * values from RtmpHelper's writers and headers and NAL units from hex(), and feeds them straight
 * to RtmpHelper, RtmpConnection, RtmpMessageStream or the SPS parsers. It then asserts on the
 * parsed values or on fields the connection sets. The connection tests set RtmpConnection.state by
 * hand to the step whose reply they deliver, and one overrides send() to capture what the
 * connection writes. SldpPlayerTest also uses hex().
 */
package com.dorsara.libsldp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The rules the RTMP path rests on: AMF0 values, chunk headers joined into messages, commands and
 * acknowledgements, video sequence headers, and the picture size read from an H.264 or H.265 SPS.
 */
@RunWith(RobolectricTestRunner.class)
public class RtmpRulesTest {

    @Test
    public void amf0ValuesRoundTrip() throws Exception {
        // The offsets read below follow from these writes: string 1+2+7=10 bytes, number 1+8 (to
        // 19), object marker (to 20), key "fpad" 2+4 (to 26), byte value 2 (to 28), key "app" 2+3
        // (to 33), string "live" 1+2+4 (to 40), object end 3 (to 43), then a 1-byte null, giving
        // the 44 checked below.
        ByteBuffer b = ByteBuffer.allocate(64);
        RtmpHelper.writeAmfString(b, "connect");
        RtmpHelper.writeAmfNumber(b, 1);
        RtmpHelper.writeAmfObjectStart(b);
        RtmpHelper.writeAmfKey(b, "fpad");
        RtmpHelper.writeAmfByte(b, (byte) 0);
        RtmpHelper.writeAmfKey(b, "app");
        RtmpHelper.writeAmfString(b, "live");
        RtmpHelper.writeAmfObjectEnd(b);
        RtmpHelper.writeAmfNull(b);
        ByteBuffer r = ByteBuffer.wrap(Arrays.copyOf(b.array(), b.position()));

        assertEquals(44, r.capacity());
        assertEquals("connect", RtmpHelper.readString(r, 0));
        assertEquals(1.0, RtmpHelper.readNumber(r, 10), 0);
        assertEquals(3, RtmpHelper.readMarker(r, 19));
        assertEquals("fpad", RtmpHelper.readPropertyName(r, 20));
        assertFalse(RtmpHelper.readBoolean(r, 26));
        assertEquals("live", RtmpHelper.readString(r, 33));
        assertNull(RtmpHelper.readPropertyName(r, 40)); // object end
        // skipValue returns the byte length of the value at the offset: the object runs from its
        // marker at 19 to the end of its end marker at 43, which is 24 bytes.
        assertEquals(24, RtmpHelper.skipValue(r, 19, 0, 0));
        assertEquals(5, RtmpHelper.readMarker(r, 43));
        assertThrows(RtmpHelper.RtmpHelperException.class, () -> RtmpHelper.readNumber(r, 0)); // a string is there
        assertThrows(RtmpHelper.RtmpHelperException.class, () -> RtmpHelper.readString(r, 40)); // past the end
    }

    /**
     * Set Chunk Size on chunk stream 520 (3-byte basic header), then the createStream reply on
     * stream 264 (2-byte header, extended timestamp) in two chunks with a Window Acknowledgement
     * Size on stream 8 between them, handed over byte by byte.
     */
    @Test
    public void chunksOfInterleavedStreamsJoinIntoMessages() throws Exception {
        ConnectionConfig config = new ConnectionConfig();
        config.app = "live";
        config.stream = "test";
        RtmpConnection connection = new RtmpConnection(config);
        // No handshake or connect runs here, so the state is set to the step whose reply is
        // delivered; the _result below is then taken as createStream's.
        connection.state = RtmpConnection.RTMP_CONNECTION_STATE.CREATE_STREAM;

        // 29 bytes in all: "_result" (10), transaction number (9), null (1) and stream id 1 (9).
        // The first 16 go in the first chunk because the Set Chunk Size ahead of it makes chunks
        // 16 bytes; the other 13 go in the continuation chunk.
        ByteBuffer reply = ByteBuffer.allocate(29);
        RtmpHelper.writeAmfString(reply, "_result");
        RtmpHelper.writeAmfNumber(reply, 2);
        RtmpHelper.writeAmfNull(reply);
        RtmpHelper.writeAmfNumber(reply, 1);
        byte[] wire = concat(hex("01c801" + "000000" + "000004" + "01" + "00000000" + "00000010"),
                hex("00c8" + "ffffff" + "00001d" + "14" + "00000000" + "01000000"), Arrays.copyOfRange(reply.array(), 0, 16),
                hex("08" + "000000" + "000004" + "05" + "00000000" + "002625a0"),
                hex("c0c8" + "01000000"), Arrays.copyOfRange(reply.array(), 16, 29));

        ByteBuffer received = ByteBuffer.allocate(64);
        // Each pass appends one byte, flips for reading, lets readChunks consume what it can, and
        // compacts so that unread bytes stay at the front for the next byte. This way a header or
        // payload split at any byte must be held until it is whole.
        for (byte x : wire) {
            received.put(x).flip();
            connection.readChunks(received);
            received.compact();
        }
        // Nothing left over means every chunk, the last one included, was consumed.
        assertEquals(0, received.position());
        assertEquals(16, connection.getInChunkSize());
        assertEquals(2500000, connection.ackWindowSize);
        assertEquals(1.0, connection.streamId, 0);
        assertTrue(connection.commandSuccess);
        assertNotNull(connection.getMessageStream(1));
    }

    /**
     * The second argument of parse is the byte count of the array: for example 25 for the 50 hex
     * digits of the first SPS.
     */
    @Test
    public void spsGivesPictureSize() {
        // x264 baseline 1920x1088 cropped to 1080, with emulation prevention bytes
        H264SpsInfo baseline = H264SpsInfo.parse(hex("6742c028da01e0089f97011000000300100000030320f1832a"), 25);
        assertEquals(1920, baseline.width);
        assertEquals(1080, baseline.height);
        // High 4:4:4 (chroma format, bit depths, scaling flag) 320x240
        H264SpsInfo high = H264SpsInfo.parse(hex("67f4000d91968141fb011000000300100000030320f142aa"), 24);
        assertEquals(320, high.width);
        assertEquals(240, high.height);
        assertNull(H264SpsInfo.parse(hex("68ce3c80"), 4)); // a PPS
        // These are the first 5 bytes of the SPS parsed above, so parse gives null when the bits
        // run out, rather than throwing.
        assertNull(H264SpsInfo.parse(hex("6742c028da"), 5)); // cut short
        // H.265 Main 1920x1088 cropped to 1080 (general profile, tier and level: 96 bits), with emulation prevention bytes
        H265SpsInfo main = H265SpsInfo.parse(hex("42010101600000030090000003000003005da003c0801107cbc0"), 26);
        assertEquals(1920, main.width);
        assertEquals(1080, main.height);
    }

    /**
     * connect's reply, then a Window Acknowledgement Size of 100 before createStream's reply, then more
     * messages, each read by itself: play waits for createStream's stream id, and each acknowledgement
     * carries all bytes received.
     */
    @Test
    public void commandsWaitForTheirRepliesAndAcknowledgementsCountAllBytes() throws Exception {
        ConnectionConfig config = new ConnectionConfig();
        config.app = "live";
        config.stream = "test";
        List<byte[]> sent = new ArrayList<>();
        RtmpConnection connection = new RtmpConnection(config) {
            @Override
            synchronized void send(byte[] data, int offset, int length) {
                sent.add(Arrays.copyOfRange(data, offset, offset + length));
            }
        };
        // The reply below is taken as connect's and moves the state on to CREATE_STREAM.
        connection.state = RtmpConnection.RTMP_CONNECTION_STATE.CONNECT;
        ByteBuffer reply = ByteBuffer.allocate(29);
        RtmpHelper.writeAmfString(reply, "_result");
        RtmpHelper.writeAmfNumber(reply, 1);
        RtmpHelper.writeAmfNull(reply);
        // A 12-byte header plus the first 20 bytes of the reply (string, number, null) make 32
        // bytes received.
        connection.processBuffer(ByteBuffer.wrap(concat(hex("03000000000014" + "14" + "00000000"), Arrays.copyOf(reply.array(), 20))));
        assertEquals(RtmpConnection.RTMP_CONNECTION_STATE.CREATE_STREAM, connection.state);

        // 16 bytes, sent between two commands: this must neither move the state nor be taken as
        // createStream's reply.
        byte[] windowSize = hex("02000000000004" + "05" + "00000000" + "00000064");
        connection.processBuffer(ByteBuffer.wrap(windowSize));
        assertEquals(RtmpConnection.RTMP_CONNECTION_STATE.CREATE_STREAM, connection.state);

        reply.clear();
        RtmpHelper.writeAmfString(reply, "_result");
        RtmpHelper.writeAmfNumber(reply, 2);
        RtmpHelper.writeAmfNull(reply);
        RtmpHelper.writeAmfNumber(reply, 1);
        // reply.array() is the full 29 bytes here, so this message is 41 bytes; with it the
        // connection reaches PLAY and keeps stream id 1 for play.
        connection.processBuffer(ByteBuffer.wrap(concat(hex("0300000000001d" + "14" + "00000000"), reply.array())));
        assertEquals(RtmpConnection.RTMP_CONNECTION_STATE.PLAY, connection.state);
        assertEquals(1.0, connection.streamId, 0);

        // With a window of 100, an acknowledgement goes out once the bytes received since the last
        // one reach 100. The first pass gives 89+16=105 and sends 105; then 121 to 201 stay below
        // 205, and the eighth pass at 217 sends 217.
        List<Integer> acks = new ArrayList<>();
        for (int i = 0; i < 8; i++) { // 32 + 16 + 41 bytes so far, then 16 a pass
            int before = sent.size();
            connection.processBuffer(ByteBuffer.wrap(windowSize));
            if (sent.size() > before) {
                // Each acknowledgement arrives as two send calls, a header and then a 4-byte body.
                // Byte 7 of the 12-byte header is the message type, and 3 is RTMP's
                // Acknowledgement.
                assertEquals(3, sent.get(before)[7]);
                acks.add(ByteBuffer.wrap(sent.get(before + 1)).getInt());
            }
        }
        assertEquals(List.of(105, 217), acks);
    }

    @Test
    public void avcSequenceHeaderThatDoesNotParseBeforeMetadataLeavesFramesWaiting() throws Exception {
        // A bare connection with the default config; the message stream is created directly, with
        // no network.
        RtmpConnection connection = new RtmpConnection(new ConnectionConfig());
        RtmpMessageStream stream = connection.createMessageStream(1);
        // A sequence header that does not parse still returns true, and no primary stream is
        // chosen from it.
        assertTrue(stream.processVideoMessage(ByteBuffer.allocate(8).put(hex("1700000000010203")), 0));
        assertNull(connection.primaryStream);
        assertTrue(stream.processVideoMessage(ByteBuffer.allocate(11).put(hex("1701000000000000026588")), 40)); // dropped
    }

    static byte[] hex(String s) {
        // The leading 01 keeps leading zero bytes and stops BigInteger from adding a sign byte; it
        // is then cut off. For example, "00ff" becomes 0100ff, the bytes {01,00,ff}, and {00,ff}
        // is returned.
        byte[] b = new BigInteger("01" + s, 16).toByteArray();
        return Arrays.copyOfRange(b, 1, b.length);
    }

    /**
     * Joins the parts, in order, into one array sized to their total length.
     */
    private static byte[] concat(byte[]... parts) {
        ByteBuffer b = ByteBuffer.allocate(Arrays.stream(parts).mapToInt(p -> p.length).sum());
        for (byte[] p : parts) b.put(p);
        return b.array();
    }
}
