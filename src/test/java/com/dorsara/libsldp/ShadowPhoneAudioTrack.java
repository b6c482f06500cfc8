package com.dorsara.libsldp;

import android.media.AudioTrack;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAudioTrack;

import java.nio.ByteBuffer;

/**
 * An AudioTrack as a phone has it: until play() it takes no more than its buffer holds. Robolectric's own
 * takes every write at once and counts it as played.
 */
@Implements(AudioTrack.class)
public class ShadowPhoneAudioTrack extends ShadowAudioTrack {
    @RealObject
    private AudioTrack track;
    private int primed;

    @Implementation(minSdk = 29)
    @Override
    protected int native_write_native_bytes(ByteBuffer audioData, int positionInBytes, int sizeInBytes, int format, boolean isBlocking) {
        if (track.getPlayState() != AudioTrack.PLAYSTATE_PLAYING) {
            sizeInBytes = Math.min(sizeInBytes, track.getBufferSizeInFrames() * track.getFormat().getFrameSizeInBytes() - primed);
            primed += sizeInBytes;
        }
        return super.native_write_native_bytes(audioData, positionInBytes, sizeInBytes, format, isBlocking);
    }
}
