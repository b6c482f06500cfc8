/*
 * End-to-end checks of SldpPlayer over WebSocket. setUp registers fake decoders through Phone: the
 * video one also counts in-band SPS, and the audio one records each input size. It starts the stub
 * server when nothing answers on port 8081. Each test opens its player through play(), which
 * records it so that stopPlayers() can release whatever a failed assertion left running. Time
 * moves through pumpUntil(), which sleeps, idles the main looper and then fires vsync() so the
 * players' animators get frame callbacks. The framing test stands in for the server with its own
 * ServerSocket, using frame() and readClientFrame().
 */
package com.dorsara.libsldp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.graphics.SurfaceTexture;
import android.os.MessageQueue;
import android.view.DisplayEventReceiver;
import android.view.Surface;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedSystemClock;

import java.io.DataInputStream;
import java.io.File;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * SLDP over WebSocket from stubs/sldp (320x240 and 640x480 H.264, AAC; ?rate= limits what it sends)
 * through SldpPlayer, with the decoders a phone would have registered in ShadowMediaCodec; and the
 * WebSocket framing rules against a peer written here.
 */
@RunWith(RobolectricTestRunner.class)
public class SldpConnectionTest {
    private final Phone phone = new Phone();
    /**
     * Byte count of each AAC access unit handed to the audio decoder, in order; the framing test
     * compares it with the media frames it sent.
     */
    private final List<Integer> audioSizes = new CopyOnWriteArrayList<>();
    /**
     * Each player still running, with its events, whose id releaseConnection needs; stop() removes
     * the entry.
     */
    private final Map<SldpPlayer, Events> players = new ConcurrentHashMap<>();

    @Before
    public void setUp() throws Exception {
        // vsync as time passes (see vsync()), not a clock moved on by every frame the player's animator asks for
        ShadowChoreographer.setPaused(true);
        
        // as on a phone: listed in MediaCodecList, the video decoder able to switch sizes
        Phone.listCodecs(true);
        phone.playAudioInRealTime();
        phone.addDecoder("video/avc", 512 * 1024, 0, 0, (in, out) -> {
            // Offset 4 assumes a four-byte start code before the NAL header; low five bits of 7
            // mark an H.264 SPS.
            if ((in.get(in.position() + 4) & 0x1F) == 7) {
                phone.count("sps"); // parameter sets in band: the renderer switched streams
            }
        });
        // Each AAC frame outputs 2048 bytes of PCM; the size recorded is the input left once the
        // player has taken off its own framing.
        phone.addDecoder("audio/mp4a-latm", 128 * 1024, 8192, 2048, (in, out) -> audioSizes.add(in.remaining()));
        // The probe socket closes as soon as it connects. Only a refused connect runs the stub's
        // start script, and setUp waits for the script to exit.
        try (Socket s = new Socket("127.0.0.1", 8081)) {
            return;
        } catch (Exception notRunning) {
            new ProcessBuilder("bash", new File("stubs/sldp/start.sh").getAbsolutePath()).inheritIO().start().waitFor();
        }
    }

    /**
     * Lets real and Robolectric time pass together, with a vsync each step, until the condition holds or the time is up.
     */
    private static boolean pumpUntil(long ms, BooleanSupplier condition) throws Exception {
        return Phone.pumpUntil(ms, condition, SldpConnectionTest::vsync);
    }

    /**
     * A display's vsync to the Choreographer of every live thread (the paused one gives it to one
     * only), so the players' animators (on their own threads) show frames as time passes.
     */
    private static void vsync() throws Exception {
        // staticListeners is a static field, hence the null object; the first declared field of
        // each listener is taken to hold what it captured.
        List<?> listeners = (List<?>) field(ShadowPausedSystemClock.class, null, "staticListeners");
        // The loop runs over a copy from toArray, so removing ended listeners from the live list
        // does not disturb it.
        for (Object listener : listeners.toArray()) {
            Field captured = listener.getClass().getDeclaredFields()[0];
            captured.setAccessible(true);
            Object receiver = captured.get(listener);
            if (receiver != null && receiver.getClass().getName().endsWith("$NativeDisplayEventReceiver")) {
                Object r = ((WeakReference<?>) field(receiver.getClass(), receiver, "receiverRef")).get();
                // A receiver whose referent has been collected, or whose message queue is
                // quitting, belongs to a finished thread.
                if (r == null || (boolean) field(MessageQueue.class, field(DisplayEventReceiver.class, r, "mMessageQueue"), "mQuitting")) {
                    listeners.remove(listener); // its thread has ended
                } else if (field(r.getClass(), r, "mLastVsyncEventData") != null) { // else its Choreographer is still being built
                    Method doVsync = receiver.getClass().getDeclaredMethod("doVsync");
                    doVsync.setAccessible(true);
                    doVsync.invoke(receiver);
                }
            }
        }
    }

    /**
     * Reads a field declared directly on type, since getDeclaredField does not search
     * superclasses, so callers pass the declaring class; object is null for a static field.
     */
    private static Object field(Class<?> type, Object object, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(object);
    }

    private SldpPlayer play(String uri, Events events) {
        SldpPlayer player = new SldpPlayer();
        player.setListener(events);
        player.setSurface(new Surface(new SurfaceTexture(0)));
        StreamConfig config = new StreamConfig();
        config.uri = uri;
        // Both renditions the stub sends, 320x240 and 640x480, fit within this limit.
        config.resolutionLimit = new SldpPlayer.Size(1920, 1080);
        events.id = player.createStream(config);
        players.put(player, events);
        // A successful createStream gives an id above zero; stop() passes it back to
        // releaseConnection.
        assertTrue(events.id > 0);
        return player;
    }

    @After
    public void stopPlayers() {
        // ConcurrentHashMap's key set tolerates stop() removing entries while it is iterated, so
        // every player a failed test left behind is released.
        players.keySet().forEach(this::stop);
    }

    private void stop(SldpPlayer player) {
        player.releaseConnection(players.remove(player).id); // as the app does
        player.release();
    }

    @Test
    public void playsOverWsAndWss() throws Exception {
        for (String uri : new String[]{"ws://127.0.0.1:8081/live/test", "wss://localhost:8443/live/test"}) {
            Events events = new Events();
            SldpPlayer player = play(uri, events);
            assertTrue(uri + events, pumpUntil(20000, () -> events.contains("PLAYING/SUCCESS")));
            assertEquals("320x240", player.getSize().toString());
            // The counts are taken after PLAYING, so the next wait needs 25 more frames of each
            // kind decoded during playback.
            int video = phone.decodedCount("video/avc");
            int audio = phone.decodedCount("audio/mp4a-latm");
            assertTrue(pumpUntil(15000, () -> phone.decodedCount("video/avc") > video + 25 && phone.decodedCount("audio/mp4a-latm") > audio + 25));
            assertTrue(events.toString(), events.containsAll(List.of("CONNECTED/SUCCESS", "SETUP/SUCCESS", "PLAY/SUCCESS",
                    "UPDATING_VIDEO/SUCCESS")));
            if (uri.startsWith("wss")) {
                // released alone, as the app does once its connection is gone: the probe timer ends too
                Timer timer = (Timer) field(SldpPlayer.class, player, "mTimer");
                // Removed from players first, so that stopPlayers() does not release it a second
                // time.
                players.remove(player);
                player.release();
                assertThrows(IllegalStateException.class, () -> timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                    }
                }, 0));
            } else {
                stop(player);
            }
        }
    }

    @Test
    public void switchesUpToTheLargerRenditionUnlessTheRateIsLimited() throws Exception {
        // The time the free player takes to reach 640x480 sets how long the limited player is
        // watched below.
        long start = System.currentTimeMillis();
        Events free = new Events();
        SldpPlayer player = play("ws://127.0.0.1:8081/live/test", free);
        assertTrue(free.toString(), pumpUntil(20000, () -> free.contains("PLAYING/SUCCESS")));
        assertEquals("320x240", player.getSize().toString());
        // Up to 90 s for the switch to the larger rendition.
        assertTrue(free.toString(), pumpUntil(90000, () -> "640x480".equals(String.valueOf(player.getSize()))));
        long switched = System.currentTimeMillis() - start;
        int video = phone.decodedCount("video/avc");
        // Exactly one in-band SPS means the decoder got new parameter sets once, at the switch,
        // and 25 further frames must decode after it.
        assertTrue(pumpUntil(15000, () -> phone.decodedCount("video/avc") > video + 25 && phone.decodedCount("sps") == 1));
        // Two UPDATING_VIDEO events: one for the first rendition and one for the switch.
        assertEquals(free.toString(), 2, free.stream().filter("UPDATING_VIDEO/SUCCESS"::equals).count());
        stop(player);

        // 350 kbit/s carry the lower rung and audio (~230) but not the upper one as well (~540 more)
        Events limited = new Events();
        SldpPlayer limitedPlayer = play("ws://127.0.0.1:8081/live/test?rate=350", limited);
        assertTrue(limited.toString(), pumpUntil(20000, () -> limited.contains("PLAYING/SUCCESS")));
        // Waits as long as the free switch took, plus 5 s. The result is ignored, because staying
        // at 320x240 is the expected outcome, and that is asserted next.
        pumpUntil(switched + 5000, () -> !"320x240".equals(String.valueOf(limitedPlayer.getSize())));
        assertEquals(limited.toString(), "320x240", limitedPlayer.getSize().toString());
        assertEquals(limited.toString(), 1, limited.stream().filter("UPDATING_VIDEO/SUCCESS"::equals).count());
        stop(limitedPlayer);
    }

    @Test
    public void refusedConnectionAndFailedUpgradeReportTheirStatus() throws Exception {
        Events refused = new Events();
        // Port 1 is expected to refuse, so the failed connect must be the only event.
        SldpPlayer player = play("ws://127.0.0.1:1/live/test", refused);
        assertTrue(refused.toString(), pumpUntil(5000, () -> refused.contains("DISCONNECTED/CONN_FAIL")));
        assertEquals(List.of("DISCONNECTED/CONN_FAIL"), refused);
        stop(player);

        Events notFound = new Events();
        // An unknown stream path must fail the upgrade; the HTTP status, 404, comes back in the
        // event info.
        player = play("ws://127.0.0.1:8081/live/nosuch", notFound);
        assertTrue(notFound.toString(), pumpUntil(5000, () -> notFound.contains("DISCONNECTED/HANDSHAKE_FAIL")));
        assertEquals(404, notFound.info.getInt("statusCode"));
        stop(player);
    }

    /**
     * Server frames: 7-, 16- and 64-bit lengths, a text message in fragments with a ping between
     * them, a close. Client frames: masked, the pong echoing the ping, the close answered.
     */
    @Test
    public void followsTheWebSocketFramingRules() throws Exception {
        // Port 0 gives a free port. Nothing from the stub is involved, so every byte on the wire
        // is written or checked here.
        try (ServerSocket server = new ServerSocket(0)) {
            Events events = new Events();
            SldpPlayer player = play("ws://127.0.0.1:" + server.getLocalPort() + "/live/test", events);
            // A 20 ms accept timeout turns accept into a polling step, with up to 250 tries over
            // 5000 ms.
            server.setSoTimeout(20);
            Socket peer = null;
            for (int t = 0; peer == null && t < 5000; t += 20) {
                try {
                    peer = server.accept();
                } catch (SocketTimeoutException e) {
                    ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS); // the connect is made on the manager's clock
                }
            }
            DataInputStream in = new DataInputStream(peer.getInputStream());
            OutputStream out = peer.getOutputStream();
            String request = "";
            // The HTTP upgrade request is read one byte at a time, up to the blank line that ends
            // its headers.
            while (!request.endsWith("\r\n\r\n")) {
                request += (char) in.read();
            }
            // The key is pulled out with a DOTALL regex and answered with the value
            // SldpConnection.accept computes from it.
            String key = request.replaceAll("(?s).*Sec-WebSocket-Key: (\\S+).*", "$1");
            out.write(("HTTP/1.1 101 Switching Protocols\r\nUpgrade: websocket\r\nConnection: Upgrade\r\n"
                    + "Sec-WebSocket-Accept: " + SldpConnection.accept(key) + "\r\n\r\n").getBytes(StandardCharsets.US_ASCII));

            byte[] status = ("{\"command\":\"status\",\"streams\":[{\"stream_id\":7,\"type\":\"audio\",\"codec\":\"aac\","
                    + "\"timescale\":1000,\"config\":\"EhA=\"}]}").getBytes(StandardCharsets.UTF_8);
            // Split in two, so that the message arrives as a non-final text frame followed by a
            // final continuation frame.
            int half = status.length / 2;
            out.write(frame(0x01, status, 0, half));                       // text, not final
            out.write(frame(0x89, new byte[]{1, 2, 3}, 0, 3));              // ping between fragments
            out.write(frame(0x80, status, half, status.length - half));     // continuation, final
            // The pong must come before the play command and carry the ping's 3 bytes back.
            assertArrayEquals(new byte[]{1, 2, 3}, readClientFrame(in, 0x8A));
            // Only once the fragments are joined can the client parse the status and answer with a
            // play naming stream 7.
            JSONObject play = new JSONObject(new String(readClientFrame(in, 0x81), StandardCharsets.UTF_8));
            assertEquals(7, play.getJSONArray("streams").getJSONObject(0).getInt("stream_id"));

            long ts = 0;
            // 125 fits the 7-bit length; 126 is the smallest length that needs the 16-bit form,
            // and 65536 the smallest that needs the 64-bit form.
            for (int length : new int[]{125, 126, 65536, 125, 125, 125}) {
                // Each payload starts with stream id 7, one byte, an 8-byte timestamp stepping by
                // 23 and a 4-byte int, 14 header bytes in all; the rest is zeros.
                ByteBuffer media = ByteBuffer.allocate(length).put((byte) 7).put((byte) 1).putLong(ts += 23).putInt(0);
                out.write(frame(0x82, media.array(), 0, length));
            }
            assertTrue(audioSizes.toString(), pumpUntil(5000, () -> audioSizes.size() >= 3));
            // Each AAC size is the frame length less the 14 header bytes: 125-14=111, 126-14=112
            // and 65536-14=65522.
            assertEquals(List.of(111, 112, 65522), audioSizes.subList(0, 3));

            // A close frame with a two-byte status; the client must echo the same two bytes in its
            // own masked close and then report a disconnect.
            out.write(frame(0x88, new byte[]{0x03, (byte) 0xE8}, 0, 2));
            assertArrayEquals(new byte[]{0x03, (byte) 0xE8}, readClientFrame(in, 0x88));
            assertTrue(events.toString(), pumpUntil(5000, () -> events.stream().anyMatch(e -> e.startsWith("DISCONNECTED/"))));
            stop(player);
        }
    }

    private static byte[] frame(int head, byte[] payload, int offset, int length) {
        // length + 10 leaves room for the largest header (head byte, length byte, 8-byte length);
        // the frame is then copied out at its exact size. Server frames here carry no mask.
        ByteBuffer frame = ByteBuffer.allocate(length + 10).put((byte) head);
        if (length < 126) {
            frame.put((byte) length);
        } else if (length < 65536) {
            // For example, length 126 gives the head byte, then 126, then 00 7E.
            frame.put((byte) 126).putShort((short) length);
        } else {
            frame.put((byte) 127).putLong(length);
        }
        return ByteBuffer.allocate(frame.position() + length).put(frame.array(), 0, frame.position())
                .put(payload, offset, length).array();
    }

    /**
     * Reads one client frame, which must have the given first byte and be masked; returns it unmasked.
     */
    private static byte[] readClientFrame(DataInputStream in, int head) throws Exception {
        assertEquals(head, in.readUnsignedByte());
        int b1 = in.readUnsignedByte();
        assertEquals("masked", 0x80, b1 & 0x80);
        // A marker of 126 means a 16-bit length follows; a length under 126 is in the byte itself.
        int length = (b1 & 0x7F) == 126 ? in.readUnsignedShort() : b1 & 0x7F;
        byte[] mask = new byte[4];
        in.readFully(mask);
        byte[] payload = new byte[length];
        in.readFully(payload);
        for (int i = 0; i < length; i++) {
            // Byte i is XORed with mask byte i mod 4, which undoes the client's masking.
            payload[i] ^= mask[i & 3];
        }
        return payload;
    }
}
