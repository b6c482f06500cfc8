/*
 * Runs SldpPlayer against the RTMP stub and checks PlayerV16 and VideoRenderer on video that
 * cannot play. setUp lists both codecs without adaptive playback and registers counting decoders
 * through Phone; startStreamSource launches the stub only when nothing answers on port 1935. The
 * playback tests move time with Phone.pumpUntil and read status changes from the shared Events.
 * The failure test builds its StreamBuffers by hand with videoStream().
 */
package com.dorsara.libsldp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.SurfaceTexture;
import android.os.Handler;
import android.os.HandlerThread;
import android.view.Surface;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Plays rtmp://127.0.0.1:1935/live/test from stubs/rtmp (nginx fed by ffmpeg: 320x240 H.264 and
 * AAC) through SldpPlayer, with the decoders a phone would have registered in ShadowMediaCodec.
 */
@RunWith(RobolectricTestRunner.class)
public class SldpPlayerTest {
    private final Phone phone = new Phone();
    private final Events events = new Events();

    @Before
    public void setUp() {
        Phone.listCodecs(false);
        phone.addDecoder("video/avc", 512 * 1024, 0, 0, null);
        // one AAC frame decodes to 1024 16-bit mono samples
        phone.addDecoder("audio/mp4a-latm", 8192, 8192, 2048, null);
    }

    private static void startStreamSource() throws Exception {
        // The probe socket closes at once if the stub answers; only a refused connect runs the
        // start script, which is waited for.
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
        player.setListener(events);
        player.setSurface(new Surface(new SurfaceTexture(0)));
        StreamConfig config = new StreamConfig();
        config.uri = "rtmp://127.0.0.1:1935/live/test";
        int id = player.createStream(config);
        // The id must not be -1, and it is handed back to releaseConnection at the end.
        assertNotEquals(-1, id);

        assertTrue(events.toString(), Phone.pumpUntil(20000, () -> events.contains("PLAYING/SUCCESS")));
        assertEquals("320x240", player.getSize().toString());
        // The counts are taken once PLAYING is seen, so the next wait needs 25 new frames of each
        // kind.
        int video = phone.decodedCount("video/avc");
        int audio = phone.decodedCount("audio/mp4a-latm");
        assertTrue(Phone.pumpUntil(15000, () -> phone.decodedCount("video/avc") > video + 25 && phone.decodedCount("audio/mp4a-latm") > audio + 25));
        // Unlike the SLDP path, RTMP playback must also have raised a "meta" event.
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
        player.setListener(events);
        player.setSurface(new Surface(new SurfaceTexture(0)));
        StreamConfig config = new StreamConfig();
        config.uri = "rtmp://127.0.0.1:1/live/test";
        int id = player.createStream(config);

        assertTrue(events.toString(), Phone.pumpUntil(5000, () -> events.contains("DISCONNECTED/CONN_FAIL")));
        // Exactly one event: the failed connect, with no CONNECTED before it.
        assertEquals(1, events.size());
        player.releaseConnection(id);
        player.release();
    }

    /**
     * A video stream whose sequence header does not parse is reported as a codec error; a decoder that
     * throws still has its stream released.
     */
    @Test
    public void videoThatCannotBeDecodedIsReportedAndReleased() throws Exception {
        HandlerThread thread = new HandlerThread("player");
        thread.start();
        // PlayerV16 runs on its own HandlerThread's looper, and that looper is quit once the
        // player is released.
        PlayerV16 player = new PlayerV16(new Handler(thread.getLooper()));
        player.setListener(events);
        // Three bytes are not a valid sequence header, so the player must report CODEC_ERROR.
        player.playVideo(videoStream(new byte[]{1, 2, 3}));
        assertTrue(events.toString(), Phone.pumpUntil(5000, () -> events.contains("FAILED/CODEC_ERROR")));
        player.release();
        thread.quit();

        // This decoder throws on its first input, so the renderer's decoding fails.
        phone.addDecoder("video/avc", 512 * 1024, 0, 0, (in, out) -> {
            throw new IllegalStateException("decoder failed");
        });
        // avcC with the 1920x1080 baseline SPS and a PPS
        StreamBuffer video = videoStream(RtmpRulesTest.hex("0142c028ffe10019" + "6742c028da01e0089f97011000000300100000030320f1832a"
                + "01000468ce3c80"));
        VideoRenderer renderer = new VideoRenderer();
        renderer.setStreamBuffer(video);
        renderer.setCodecData(CodecData.parseSeqHeader("video/avc", video.getSequenceHeader()));
        renderer.setSurface(new Surface(new SurfaceTexture(0)));
        renderer.setAvailableVideoBuffers(new ConcurrentLinkedQueue<>());
        // The decoder is started and the renderer thread is run directly, with no player around
        // them; join waits up to 5 s for the thread to end.
        renderer.startDecoder();
        renderer.start();
        renderer.join(5000);
        // STOP shows that the renderer put its stream in the STOP state after the decoder threw.
        assertEquals(StreamBuffer.STATE.STOP, video.getState());
    }

    private static StreamBuffer videoStream(byte[] sequenceHeader) {
        StreamBuffer video = StreamBuffer.createVideo();
        video.setState(StreamBuffer.STATE.PLAY);
        video.setCodecConfig(sequenceHeader);
        // One frame at timestamp 0: a four-byte length of 2, then a two-byte NAL unit.
        video.addVideoFrame(0, 0, new byte[]{0, 0, 0, 2, 0x65, (byte) 0x88}, true);
        return video;
    }
}
