package com.dorsara.libsldp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.media.MediaFormat;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioTrack;

import java.io.File;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Plays the mounts of stubs/icecast (icecast2 on 127.0.0.1:8000 fed by ffmpeg with a 440 Hz tone, the title
 * "Test tone 440 Hz") through SldpPlayer, with MP3 and AAC decoders registered as a phone would have them.
 */
@RunWith(RobolectricTestRunner.class)
public class IcecastConnectionTest {
    private final Phone phone = new Phone();
    private final AtomicLong pcmBytes = new AtomicLong();
    private final Events events = new Events();

    @Before
    public void setUp() throws Exception {
        // one MP3 frame decodes to 1152 16-bit mono samples, one AAC frame to 1024
        for (String mime : new String[]{MediaFormat.MIMETYPE_AUDIO_MPEG, MediaFormat.MIMETYPE_AUDIO_AAC}) {
            int pcm = mime.equals(MediaFormat.MIMETYPE_AUDIO_MPEG) ? 2304 : 2048;
            phone.addDecoder(mime, 8192, 8192, pcm, null);
        }
        phone.playAudioInRealTime();
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> pcmBytes.addAndGet(data.length));
        try (Socket s = new Socket("127.0.0.1", 8000)) {
            return;
        } catch (Exception notRunning) {
            new ProcessBuilder("bash", new File("stubs/icecast/start.sh").getAbsolutePath()).inheritIO().start().waitFor();
        }
    }

    private SldpPlayer play(StreamConfig config, String uri) {
        SldpPlayer player = new SldpPlayer();
        player.setListener(events);
        config.uri = uri;
        assertNotEquals(-1, player.createStream(config));
        return player;
    }

    private void playsMount(String mount, String mime) throws Exception {
        StreamConfig config = new StreamConfig();
        SldpPlayer player = play(config, "http://127.0.0.1:8000/" + mount);

        assertTrue(events.toString(), Phone.pumpUntil(15000, () -> events.contains("PLAYING/SUCCESS")));
        assertEquals(SldpPlayer.MODE.AUDIO_ONLY, config.mode);
        int frames = phone.decodedCount(mime);
        long pcm = pcmBytes.get();
        assertTrue(Phone.pumpUntil(15000, () -> phone.decodedCount(mime) > frames + 20 && pcmBytes.get() > pcm + 20 * 2048));
        assertTrue(events.titles.toString(), Phone.pumpUntil(15000, () -> events.titles.contains("StreamTitle='Test tone 440 Hz';")));
        assertEquals("CONNECTED/SUCCESS", events.get(0));
        player.release();
    }

    @Test
    public void playsMp3MountAndDeliversItsTitle() throws Exception {
        playsMount("tone.mp3", MediaFormat.MIMETYPE_AUDIO_MPEG);
    }

    @Test
    public void playsAacMount() throws Exception {
        playsMount("tone.aac", MediaFormat.MIMETYPE_AUDIO_AAC);
    }

    @Test
    public void refusalsReportDisconnected() throws Exception {
        SldpPlayer player = play(new StreamConfig(), "http://listener:wrong@127.0.0.1:8000/locked.mp3");
        assertTrue(events.toString(), Phone.pumpUntil(5000, () -> events.contains("DISCONNECTED/HANDSHAKE_FAIL")));
        assertEquals(401, events.info.getInt("statusCode"));
        assertEquals("Authentication Required", events.info.getString("statusText"));
        player.release();

        events.clear();
        player = play(new StreamConfig(), "http://127.0.0.1:1/tone.mp3");
        assertTrue(events.toString(), Phone.pumpUntil(5000, () -> events.contains("DISCONNECTED/CONN_FAIL")));
        player.release();
    }

    /**
     * Feeds a response head and then, after three junk bytes and a header with the bad bitrate index 15,
     * three frames with the given header: the first two come out whole (the third waits for its successor).
     */
    private static void assertFrames(int header, int length, long secondTimestampMs) throws Exception {
        ConnectionConfig config = new ConnectionConfig();
        config.stream = "t";
        IcecastConnection connection = new IcecastConnection(config) {
            @Override
            synchronized void send(byte[] data, int offset, int length) {
            }
        };
        ByteBuffer data = ByteBuffer.allocate(8192);
        data.put("HTTP/1.0 200 OK\r\nContent-Type: audio/mpeg\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
        data.put(new byte[]{1, 2, 3}).putInt(header | 0xF000).put(new byte[5]);
        for (int i = 0; i < 3; i++) {
            data.putInt(header).put(new byte[length - 4]);
        }
        data.flip();
        connection.onConnect();
        connection.onReceive(data);
        data.compact().flip();
        connection.onReceive(data);

        StreamBuffer buffer = connection.getStreams().iterator().next();
        BufferItem first = buffer.getItem(0);
        BufferItem second = buffer.getItem(1);
        assertEquals(header, ByteBuffer.wrap(first.getData()).getInt());
        assertEquals(length, first.getData().length);
        assertEquals(length, second.getData().length);
        assertEquals(secondTimestampMs, second.getTimestamp().toMillis());
        assertEquals(null, buffer.getItem(2));
    }

    @Test
    public void mpegFrameHeaders() throws Exception {
        // MPEG-1 Layer III, 128 kbps, 44100 Hz: 144 * 128000 / 44100 = 417 bytes, 1152 samples = 26 ms
        assertFrames(0xFFFB9000, 417, 26);
        // the same with the padding bit: one byte more
        assertFrames(0xFFFB9200, 418, 26);
        // MPEG-2 Layer III, 64 kbps, 22050 Hz: 72 * 64000 / 22050 = 208 bytes, 576 samples = 26 ms
        assertFrames(0xFFF38000, 208, 26);
        // MPEG-1 Layer II, 192 kbps, 48000 Hz: 144 * 192000 / 48000 = 576 bytes, 1152 samples = 24 ms
        assertFrames(0xFFFDA400, 576, 24);
        // MPEG-1 Layer I, 128 kbps, 48000 Hz: 4 * (12 * 128000 / 48000) = 128 bytes, 384 samples = 8 ms
        assertFrames(0xFFFF4400, 128, 8);
    }
}
