package com.dorsara.libsldp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.SurfaceTexture;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;

import java.io.File;
import java.net.Socket;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Plays rtmp://127.0.0.1:1935/live/test from stubs/rtmp (nginx fed by ffmpeg: 320x240 H.264 and
 * AAC) through SldpPlayer, with the decoders a phone would have registered in ShadowMediaCodec.
 */
@RunWith(RobolectricTestRunner.class)
public class SldpPlayerTest {
    private final Map<String, AtomicInteger> decoded = new ConcurrentHashMap<>();
    private final List<String> events = new CopyOnWriteArrayList<>();

    private final SldpPlayer.PlayerListener listener = new SldpPlayer.PlayerListener() {
        private final Handler handler = new Handler(Looper.getMainLooper());

        @Override
        public void onConnectionStateChanged(int id, SldpPlayer.CONNECTION_STATE state, SldpPlayer.STATUS status, JSONObject info) {
            events.add(state + "/" + status);
        }

        @Override
        public void onPlaybackStateChanged(SldpPlayer.PLAYBACK_STATE state, SldpPlayer.STATUS what, String message) {
            events.add(state + "/" + what);
        }

        @Override
        public void onRtmpMeta(int id, JSONObject data) {
            events.add("meta");
        }

        @Override
        public void onIcyMeta(int id, byte[] data) {
        }

        @Override
        public Handler getHandler() {
            return handler;
        }
    };

    @Before
    public void setUp() {
        // as on a phone: listed in MediaCodecList (video first: Robolectric looks any name up at index 0)
        for (MediaFormat format : new MediaFormat[]{MediaFormat.createVideoFormat("video/avc", 1920, 1080),
                MediaFormat.createAudioFormat("audio/mp4a-latm", 48000, 2)}) {
            boolean video = format.getString(MediaFormat.KEY_MIME).startsWith("video/");
            ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName(format.getString(MediaFormat.KEY_MIME))
                    .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(format)
                            .setColorFormats(video ? new int[]{MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface} : null).build())
                    .build());
        }
        ShadowMediaCodec.addDecoder("video/avc", new ShadowMediaCodec.CodecConfig(512 * 1024, 0,
                (in, out) -> count("video/avc")));
        // one AAC frame decodes to 1024 16-bit mono samples
        ShadowMediaCodec.addDecoder("audio/mp4a-latm", new ShadowMediaCodec.CodecConfig(8192, 8192,
                (in, out) -> {
                    count("audio/mp4a-latm");
                    out.put(new byte[2048]);
                }));
    }

    private void count(String mime) {
        decoded.computeIfAbsent(mime, k -> new AtomicInteger()).incrementAndGet();
    }

    private int decodedCount(String mime) {
        AtomicInteger n = decoded.get(mime);
        return n == null ? 0 : n.get();
    }

    /**
     * Lets real and Robolectric time pass together until the condition holds or the time is up.
     */
    private boolean pumpUntil(long ms, java.util.function.BooleanSupplier condition) throws Exception {
        for (long t = 0; t < ms && !condition.getAsBoolean(); t += 20) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
        }
        return condition.getAsBoolean();
    }

    private static void startStreamSource() throws Exception {
        try (Socket s = new Socket("127.0.0.1", 1935)) {
            return;
        } catch (Exception notRunning) {
            new ProcessBuilder("bash", new File("stubs/rtmp/start.sh").getAbsolutePath()).inheritIO().start().waitFor();
        }
    }

    @Test
    public void playsRtmpStreamFromNginx() throws Exception {
        startStreamSource();
        SldpPlayer player = new SldpPlayer();
        player.setListener(listener);
        player.setSurface(new Surface(new SurfaceTexture(0)));
        StreamConfig config = new StreamConfig();
        config.uri = "rtmp://127.0.0.1:1935/live/test";
        int id = player.createStream(config);
        assertNotEquals(-1, id);

        assertTrue(events.toString(), pumpUntil(20000, () -> events.contains("PLAYING/SUCCESS")));
        assertEquals("320x240", player.getSize().toString());
        int video = decodedCount("video/avc");
        int audio = decodedCount("audio/mp4a-latm");
        assertTrue(pumpUntil(3000, () -> decodedCount("video/avc") > video + 25 && decodedCount("audio/mp4a-latm") > audio + 25));
        assertTrue(events.toString(), events.containsAll(List.of("CONNECTED/SUCCESS", "SETUP/SUCCESS", "PLAY/SUCCESS",
                "meta", "UPDATING_VIDEO/SUCCESS")));

        player.setVolume(0.5f);
        assertEquals(0.5f, player.getVolume(), 0.001f);
        player.releaseConnection(id);
        player.release();
    }

    @Test
    public void refusedConnectionReportsConnFail() throws Exception {
        SldpPlayer player = new SldpPlayer();
        player.setListener(listener);
        player.setSurface(new Surface(new SurfaceTexture(0)));
        StreamConfig config = new StreamConfig();
        config.uri = "rtmp://127.0.0.1:1/live/test";
        int id = player.createStream(config);

        assertTrue(events.toString(), pumpUntil(5000, () -> events.contains("DISCONNECTED/CONN_FAIL")));
        assertEquals(1, events.size());
        player.releaseConnection(id);
        player.release();
    }
}
