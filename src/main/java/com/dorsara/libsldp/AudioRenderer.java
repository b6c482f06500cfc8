package com.dorsara.libsldp;

import android.media.AudioTrack;

import java.nio.ByteBuffer;

/**
 * Writes decoded PCM to an AudioTrack without blocking; the player starts the track once enough
 * media is buffered.
 */
class AudioRenderer extends AudioRendererBase {
    private long mFirstOutputPtsMs = -1;

    @Override
    void createOutput() {
        audioTrack = createAudioTrack();
    }

    @Override
    boolean output(int bufferId, ByteBuffer pcm, long ptsUs) {
        if (mFirstOutputPtsMs == -1) {
            mFirstOutputPtsMs = ptsUs / 1000;
        }
        int written = audioTrack.write(pcm, pcm.remaining(), AudioTrack.WRITE_NON_BLOCKING);
        if (written < 0) {
            throw new IllegalStateException("AudioTrack.write failed: " + written);
        }
        if (pcm.hasRemaining()) {
            return false;
        }
        codec.releaseOutputBuffer(bufferId, false);
        return true;
    }

    /**
     * Played audio in ms on the player's time line (0 at the start PTS), -1 before any output.
     */
    long getPositionMs() {
        if (mFirstOutputPtsMs == -1 || audioTrack == null) {
            return -1;
        }
        long playedMs = audioTrack.getPlaybackHeadPosition() * 1000L / codecData.getSampleRate();
        return playedMs + mFirstOutputPtsMs - (startPts == -1 ? mFirstOutputPtsMs : startPts);
    }
}
