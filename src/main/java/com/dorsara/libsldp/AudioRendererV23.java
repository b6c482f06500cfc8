package com.dorsara.libsldp;

import android.annotation.TargetApi;
import android.media.MediaSync;
import android.os.Build;

import java.nio.ByteBuffer;

/**
 * Queues decoded PCM to a MediaSync, which plays it on its AudioTrack and hands each buffer back
 * through onBufferConsumed.
 */
@TargetApi(Build.VERSION_CODES.M)
class AudioRendererV23 extends AudioRendererBase {
    private MediaSync mSync;

    void setMediaSync(MediaSync sync) {
        mSync = sync;
    }

    @Override
    void createOutput() {
        audioTrack = createAudioTrack();
        mSync.setAudioTrack(audioTrack);
    }

    @Override
    boolean output(int bufferId, ByteBuffer pcm, long ptsUs) {
        mSync.queueAudio(pcm, bufferId, ptsUs);
        return true;
    }

    void onBufferConsumed(int bufferId) {
        if (codec != null) {
            codec.releaseOutputBuffer(bufferId, false);
        }
    }
}
