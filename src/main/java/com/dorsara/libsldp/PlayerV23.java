/*
 * Plays streams on API 23+ by routing audio and video through a MediaSync, which keeps them in
 * step. The video decoder renders into the MediaSync input surface, and AudioRendererV23 queues
 * its audio to the same MediaSync. In AUDIO_VIDEO, whichever of the audio or video buffer arrives
 * second creates the audio renderer. Video playback begins when the video renderer reports
 * STARTED, and audio-only playback when the audio renderer does; either way startPlayback sets the
 * MediaSync speed to 1. From then on mProgressWatch reads MediaSync timestamps to track the render
 * position, decoder buffer levels and starvation, which triggers rebuffering.
 */
package com.dorsara.libsldp;

import android.annotation.TargetApi;
import android.media.MediaSync;
import android.media.MediaTimestamp;
import android.media.PlaybackParams;
import android.os.Build;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.util.Log;
import android.view.Surface;

import java.nio.ByteBuffer;
import java.util.concurrent.TimeUnit;

@TargetApi(Build.VERSION_CODES.M)
class PlayerV23 extends Player {
    private static final String TAG = "PlayerV23";

    /**
     * Null after release(); the runnables return early on null, and the play methods throw.
     */
    private MediaSync mSync;

    private Surface mInputSurface;

    /**
     * Milliseconds of media rendered since the first MediaSync timestamp.
     */
    private long mRenderPositionMs;

    /**
     * The anchor media time of the first timestamp, used as the origin for mRenderPositionMs.
     */
    private long mStartMediaTimeUs = -1;

    private Runnable mMaybeStartVideo = new Runnable() {
        @Override
        public void run() {
            // Reposts until the renderer exists; once it does, videoBuffer is expected to be set
            // too. A null mSync means release() has already run.
            if (null == mSync) {
                return;
            }
            if (null == videoRenderer) {
                getHandler().postDelayed(mMaybeStartVideo, 100);
                return;
            }
            // The buffered span is the last timestamp minus the first, in milliseconds.
            long hasDuration = videoBuffer.getLast().getTimestamp().toMillis() - videoBuffer.getFirst().getTimestamp().toMillis();
            Log.d(TAG, "hasDuration(ms.)=" + hasDuration + " buffering(ms.)=" + bufferingMs);
            if (hasDuration >= bufferingMs) {
                // Only the renderer thread is started here; its decoder was already started in
                // setupVideoRenderer.
                videoRenderer.start();
            } else {
                getHandler().postDelayed(mMaybeStartVideo, 100);
            }
        }
    };

    /**
     * Polls MediaSync for its position and derives the render position and buffer levels from it.
     */
    private Runnable mProgressWatch = new Runnable() {
        @Override
        public void run() {
            if (null == mSync) {
                return;
            }
            MediaTimestamp ts = mSync.getTimestamp();
            if (null != ts) {
                if (mStartMediaTimeUs == -1) {
                    mStartMediaTimeUs = ts.getAnchorMediaTimeUs();
                }
                // For example, an anchor of 12,500,000 µs with an origin of 10,000,000 µs gives a
                // render position of 2500 ms.
                mRenderPositionMs = TimeUnit.MICROSECONDS.toMillis(ts.getAnchorMediaTimeUs() - mStartMediaTimeUs);
                if (null != videoRenderer && null != videoBuffer) {
                    long duration = ((VideoRendererV23) videoRenderer).getConsumedMs();
                    // The decoder buffer level is consumed minus rendered; 3200 ms consumed at a
                    // position of 2500 ms gives 700 ms.
                    videoBuffer.getMetrics().setDecoderBufferLvlMs(duration - mRenderPositionMs);
                }
                if (null != audioRenderer && null != audioBuffer) {
                    long duration = audioRenderer.getConsumedMs();
                    audioBuffer.getMetrics().setDecoderBufferLvlMs(duration - mRenderPositionMs);
                }
                updateClock();
                checkStarvation();
            }

            // Polls every 100 ms until MediaSync reports a timestamp, then once per second.
            getHandler().postDelayed(mProgressWatch, null == ts ? 100 : 1000);
        }
    };

    PlayerV23(Handler handler) {
        super(handler);

        mSync = new MediaSync();

        // Each consumed audio buffer id is passed back to the audio renderer; the cast holds
        // because createAudioRenderer always creates an AudioRendererV23.
        mSync.setCallback(new MediaSync.Callback() {
            @Override
            public void onAudioBufferConsumed(
                    @NonNull MediaSync sync,
                    @NonNull ByteBuffer audioBuffer,
                    int bufferId) {
                ((AudioRendererV23) audioRenderer).onBufferConsumed(bufferId);
            }
        }, null /* use current thread's looper */);
        mSync.setOnErrorListener(new MediaSync.OnErrorListener() {
            @Override
            public void onError(@NonNull MediaSync sync, int what, int extra) {
                Log.e(TAG, "MediaSync.OnError: " + what);
            }
        }, getHandler());
    }

    private void startPlayback() {
        // A speed of 1 starts the MediaSync clock, and release() sets it back to 0.
        mSync.setPlaybackParams(new PlaybackParams().setSpeed(1f));
        notifyPlaybackState(SldpPlayer.PLAYBACK_STATE.PLAYING, SldpPlayer.STATUS.SUCCESS);
        // Starts the progress loop, which reposts itself until mSync is cleared.
        getHandler().post(mProgressWatch);
    }

    @Override
    void release() {
        postAndWait(new Runnable() {
            @Override
            public void run() {
                // The renderers are stopped before the input surface and MediaSync they feed are
                // released.
                stopVideoRenderer();
                stopAudioRenderer();
                if (null != mInputSurface) {
                    mInputSurface.release();
                }
                if (null != mSync) {
                    mSync.setPlaybackParams(new PlaybackParams().setSpeed(0f));
                    mSync.release();
                    mSync = null;
                }
                videoBuffer = null;
                audioBuffer = null;
                Log.d(TAG, "release completed");
            }
        });
    }

    @Override
    void playVideo(final StreamBuffer streamBuffer) {
        if (null == mSync) {
            throw new IllegalStateException();
        }
        if (mode == SldpPlayer.MODE.AUDIO_ONLY) {
            Log.v(TAG, "Ignore video stream");
            return;
        }
        Log.d(TAG, "playVideo: " + streamBuffer.getName());

        // Reported on the calling thread straight away, before any switch or setup happens on the
        // handler.
        notifyPlaybackState(SldpPlayer.PLAYBACK_STATE.UPDATING_VIDEO, SldpPlayer.STATUS.SUCCESS);
        if (null != videoBuffer) {
            getHandler().post(new Runnable() {
                @Override
                public void run() {
                    // A non-adaptive renderer, or one not yet created, leaves the current stream
                    // in place.
                    if (null == videoRenderer
                            || !videoRenderer.isAdaptive()) {
                        return;
                    }
                    videoRenderer.setNextBuffer(streamBuffer);
                    videoBuffer = streamBuffer;
                }
            });
        } else {
            getHandler().post(new Runnable() {
                @Override
                public void run() {
                    playVideoInternal(streamBuffer);
                }
            });
        }
    }

    @Override
    void playAudio(final StreamBuffer streamBuffer) {
        if (null == mSync) {
            throw new IllegalStateException();
        }
        if (mode == SldpPlayer.MODE.VIDEO_ONLY) {
            Log.v(TAG, "Ignore audio stream");
            return;
        }

        getHandler().post(new Runnable() {
            @Override
            public void run() {
                playAudioInternal(streamBuffer);
            }
        });
    }

    @Override
    void skipVideo(StreamBuffer streamBuffer) {
        if (mode == SldpPlayer.MODE.AUDIO_ONLY) {
            Log.v(TAG, "Ignore video stream");
        }
    }

    void playVideoInternal(@NonNull StreamBuffer streamBuffer) {
        Log.d(TAG, "playVideoInternal:" + streamBuffer.getName());
        // Only the first video buffer sets startPts; later buffers keep the original reference.
        if (null == videoBuffer) {
            startPts = streamBuffer.getFirst().getTimestamp().getPtsMs();
        }
        videoBuffer = streamBuffer;

        setupVideoRenderer();
        // AUDIO_ONLY never gets here because playVideo returns early in that mode.
        switch (mode) {
            case VIDEO_ONLY:
                getHandler().post(mMaybeStartVideo);
                break;
            case AUDIO_VIDEO:
                // The audio renderer is created only once both buffers exist, so it is set up
                // after the video renderer.
                if (null != audioBuffer) {
                    createAudioRenderer();
                }
                // else: we'll createAudioRenderer() later in playAudioInternal()
                break;
            default:
                throw new IllegalStateException();
        }
    }

    @Override
    void checkStarvation() {
        // mRenderPositionMs updated by mProgressWatch
        long nowMs = TimeUnit.NANOSECONDS.toMillis(nowNanos - startNanos);

        // For example, with starvationMs 1100, a wall time of 5000 ms and a position of 3700 ms,
        // the gap of 1300 ms triggers rebuffering; abs means running ahead also counts.
        if (Math.abs(mRenderPositionMs - nowMs) > starvationMs) {
            if (null != audioBuffer) {
                // Only one stream is asked to rebuffer, with audio taking precedence over video.
                audioBuffer.rebuffer();
            } else if (null != videoBuffer) {
                videoBuffer.rebuffer();
            }
            notifyPlaybackState(SldpPlayer.PLAYBACK_STATE.BUFFERING, SldpPlayer.STATUS.SUCCESS);
        }
    }

    void playAudioInternal(@NonNull StreamBuffer streamBuffer) {
        audioBuffer = streamBuffer;
        switch (mode) {
            // In AUDIO_VIDEO, this path creates the audio renderer only when video arrived first.
            case AUDIO_VIDEO:
                if (null != videoBuffer) {
                    createAudioRenderer();
                }
                // else: we'll createAudioRenderer() later in playVideoInternal()
                break;
            case AUDIO_ONLY:
                createAudioRenderer();
                break;
            default:
                throw new IllegalStateException();
        }
    }

    @Override
    void createAudioRenderer() {
        audioRenderer = new AudioRendererV23();
        ((AudioRendererV23) audioRenderer).setMediaSync(mSync);
        startAudioRenderer();
    }

    void setupVideoRenderer() {
        CodecData codecData = CodecData.parseSeqHeader(videoBuffer.getCodecId(), videoBuffer.getSequenceHeader());
        if (null == codecData) {
            // Unlike the audio path, an unparseable header throws on the handler thread instead of
            // reporting FAILED.
            throw new IllegalArgumentException();
        }

        // MediaSync draws to the output surface, and the decoder writes into the input surface
        // MediaSync creates.
        mSync.setSurface(surface);
        mInputSurface = mSync.createInputSurface();

        videoRenderer = new VideoRendererV23();
        videoRenderer.setListener(this);
        videoRenderer.setStreamBuffer(videoBuffer);
        videoRenderer.setMaxSize(videoWidth, videoHeight);
        videoRenderer.setCodecData(codecData);
        videoRenderer.setSurface(mInputSurface);

        try {
            // Only the decoder is started here; mMaybeStartVideo starts the renderer thread once
            // enough is buffered.
            videoRenderer.startDecoder();
        } catch (Exception e) {
            notifyPlaybackState(SldpPlayer.PLAYBACK_STATE.FAILED, SldpPlayer.STATUS.CODEC_ERROR, e.getMessage());
        }
    }

    @Override
    public void onVideoRenderStateChanged(final RENDER_STATE state) {
        videoState = state;
        switch (state) {
            // Video STARTED begins playback in every mode that has video.
            case STARTED:
                startPlayback();
                break;
            default:
        }
    }

    @Override
    public void onAudioRenderStateChanged(final RENDER_STATE state) {
        audioState = state;
        switch (state) {
            case INITIALIZED:
                if (null != audioRenderer) {
                    audioTrack = audioRenderer.getAudioTrack();
                }
                break;
            case STARTED:
                // In AUDIO_VIDEO, audio STARTED opens the video buffering gate; VIDEO_ONLY never
                // creates an audio renderer.
                switch (mode) {
                    case AUDIO_ONLY:
                        startPlayback();
                        break;
                    case AUDIO_VIDEO:
                        getHandler().post(mMaybeStartVideo);
                        break;
                    default:
                        throw new IllegalStateException();
                }
                break;
        }
    }
}
