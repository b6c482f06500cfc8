package com.dorsara.libsldp;

import android.media.AudioTrack;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;

import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

/**
 * What the player tests register as on a phone: decoders in MediaCodecList and ShadowMediaCodec that
 * count the frames they decode per mime; AudioTracks that play in real time; and time passing in real
 * and Robolectric time together.
 */
class Phone {
    private final Map<String, AtomicInteger> decoded = new ConcurrentHashMap<>();
    private final Map<AudioTrack, long[]> audioTracks = new ConcurrentHashMap<>();

    interface Step {
        void run() throws Exception;
    }

    /**
     * Lists video/avc and audio/mp4a-latm in MediaCodecList (video first: Robolectric looks any name up at
     * index 0); adaptive: the video decoder able to switch sizes.
     */
    static void listCodecs(boolean adaptive) {
        for (MediaFormat format : new MediaFormat[]{MediaFormat.createVideoFormat("video/avc", 1920, 1080),
                MediaFormat.createAudioFormat("audio/mp4a-latm", 48000, 2)}) {
            boolean video = format.getString(MediaFormat.KEY_MIME).startsWith("video/");
            if (adaptive) {
                format.setFeatureEnabled(MediaCodecInfo.CodecCapabilities.FEATURE_AdaptivePlayback, video);
            }
            ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName(format.getString(MediaFormat.KEY_MIME))
                    .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(format)
                            .setColorFormats(video ? new int[]{MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface} : null)
                            .build())
                    .build());
        }
    }

    /**
     * A decoder for mime that counts each frame, then hands it to also (if any), then writes pcm bytes of output.
     */
    void addDecoder(String mime, int inputSize, int outputSize, int pcm, ShadowMediaCodec.CodecConfig.Codec also) {
        ShadowMediaCodec.addDecoder(mime, new ShadowMediaCodec.CodecConfig(inputSize, outputSize, (in, out) -> {
            count(mime);
            if (also != null) {
                also.process(in, out);
            }
            if (pcm > 0) {
                out.put(new byte[pcm]);
            }
        }));
    }

    /**
     * A phone's track plays in real time: a write waits while the track holds 200 ms more than it played
     * (before play(), 200 ms in all). Robolectric's takes every write at once and counts it as played.
     */
    void playAudioInRealTime() {
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> {
            long[] state = audioTracks.computeIfAbsent(track, t -> new long[2]);
            state[0] += data.length;
            long writtenMs = state[0] * 1000 / (format.getSampleRate() * format.getChannelCount() * 2L);
            try {
                while (true) {
                    if (state[1] == 0 && track.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
                        state[1] = System.nanoTime();
                    }
                    if (writtenMs - (state[1] == 0 ? 0 : (System.nanoTime() - state[1]) / 1000000) <= 200) {
                        break;
                    }
                    Thread.sleep(5);
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
    }

    void count(String mime) {
        decoded.computeIfAbsent(mime, k -> new AtomicInteger()).incrementAndGet();
    }

    int decodedCount(String mime) {
        AtomicInteger n = decoded.get(mime);
        return n == null ? 0 : n.get();
    }

    static boolean pumpUntil(long ms, BooleanSupplier condition) throws Exception {
        return pumpUntil(ms, condition, null);
    }

    /**
     * Lets real and Robolectric time pass together until the condition holds or the time is up; each
     * 20 ms step ends with step (if any).
     */
    static boolean pumpUntil(long ms, BooleanSupplier condition, Step step) throws Exception {
        for (long t = 0; t < ms && !condition.getAsBoolean(); t += 20) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
            if (step != null) {
                step.run();
            }
        }
        return condition.getAsBoolean();
    }
}
