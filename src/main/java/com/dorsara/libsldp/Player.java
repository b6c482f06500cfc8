/*
 * Holds the playback state shared by the versioned players and the plumbing every one of them
 * uses. All player work is posted to one Handler, and renderers report back through the
 * RendererListener callbacks. Subclasses create the renderers, decide when playback starts and
 * implement the starvation check. That check relies on updateClock(), which pins startNanos on its
 * first call and advances nowNanos on each later call. Playback state changes are forwarded to an
 * optional listener on the listener's own Handler.
 */
package com.dorsara.libsldp;

import android.media.AudioTrack;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.view.Surface;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.RunnableFuture;

abstract class Player implements RendererListener {
    private static final String TAG = "Player";
    /**
     * The thread all posted player work runs on; it is also handed to renderers through
     * getHandler() from RendererListener.
     */
    private Handler mHandler;

    /**
     * Changes only after the AudioTrack accepts the new volume, so it reflects the volume actually
     * applied.
     */
    private float mGain = 1f;

    /**
     * Both render states start as FAILED and are overwritten by the renderer state callbacks.
     */
    RENDER_STATE audioState = RENDER_STATE.FAILED;
    RENDER_STATE videoState = RENDER_STATE.FAILED;

    /**
     * Changed only by notifyPlaybackState, and only when a listener with a handler is set.
     */
    SldpPlayer.PLAYBACK_STATE playbackState = SldpPlayer.PLAYBACK_STATE.BUFFERING;

    Surface surface;

    int bufferingMs = 1000;
    /**
     * Replaced by setStarvationToleranceMs, which adds a 100 ms margin.
     */
    int starvationMs = 1000;

    /**
     * Upper bound on decoded frame size, passed to the video renderer through setMaxSize.
     */
    int videoWidth = 3840;
    int videoHeight = 2160;

    StreamBuffer audioBuffer;
    StreamBuffer videoBuffer;

    SldpPlayer.MODE mode = SldpPlayer.MODE.AUDIO_VIDEO;

    AudioRendererBase audioRenderer;
    VideoRendererBase videoRenderer;

    AudioTrack audioTrack;

    // Chunk presentation time of playback start
    long startPts = -1;

    private SldpPlayer.PlayerListener mListener;

    // Real-time of playback start. Nanos. System.nanoTime()
    long startNanos = -1;
    // Current real-time. Nanos. System.nanoTime()
    long nowNanos;

    /**
     * A handler is required because every posted task and renderer callback depends on it.
     */
    Player(Handler handler) {
        if (handler == null) {
            throw new IllegalArgumentException();
        }
        mHandler = handler;
    }

    abstract void release();

    /**
     * Drop pending callbacks, post the Runnable on the internal handler and wait until it's completed.
     */
    void postAndWait(Runnable runnable) {
        Log.v(TAG, "release");
        // Passing null drops every pending runnable and message, so the task runs next instead of
        // behind queued polling loops.
        getHandler().removeCallbacksAndMessages(null);

        Log.v(TAG, "post release Runnable");
        // A FutureTask lets the caller block until the runnable has run on the handler thread; the
        // null is the unused result.
        RunnableFuture<Void> task = new FutureTask<>(runnable, null);
        getHandler().post(task);
        try {
            // Must be called from a thread other than the handler's, because get() waits for a
            // task queued behind the current one.
            task.get();
            Log.v(TAG, "release Runnable completed");
        } catch (InterruptedException e) {
            // Restores the interrupt flag; the queued task may still run later.
            Thread.currentThread().interrupt();
        } catch (ExecutionException e) {
            // A failure inside the runnable is rethrown unchecked, with the original cause.
            throw new RuntimeException(e.getCause());
        }
    }

    /**
     * Terminate and wait for video renderer thread
     */
    void stopVideoRenderer() {
        if (null != videoRenderer) {
            Log.v(TAG, "stop videoRenderer");
            try {
                // interrupt asks the thread to stop and join waits for it; the finally block
                // clears the field even when join is interrupted.
                videoRenderer.interrupt();
                videoRenderer.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            } finally {
                videoRenderer = null;
            }
            Log.v(TAG, "videoRenderer stopped");
        }
    }

    /**
     * Terminate and wait for audio renderer thread
     */
    void stopAudioRenderer() {
        if (null != audioRenderer) {
            Log.v(TAG, "stop audioRenderer");
            try {
                audioRenderer.interrupt();
                audioRenderer.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            } finally {
                audioRenderer = null;
            }
            Log.v(TAG, "audioRenderer stopped");
        }
    }

    /**
     * Start audio renderer thread
     */
    void startAudioRenderer() {
        // A null parse result ends the start attempt with CODEC_ERROR before the renderer is
        // configured.
        CodecData codecData = CodecData.parseSeqHeader(audioBuffer.getCodecId(), audioBuffer.getSequenceHeader());
        if (null == codecData) {
            notifyPlaybackState(SldpPlayer.PLAYBACK_STATE.FAILED, SldpPlayer.STATUS.CODEC_ERROR, "Can't parse audio sequence header");
            return;
        }

        // Requires audioRenderer to be assigned already; each createAudioRenderer does that before
        // calling here.
        audioRenderer.setListener(this);
        audioRenderer.setStreamBuffer(audioBuffer);
        audioRenderer.setCodecData(codecData);
        // Both renderers get the same startPts, so audio and video positions share one reference
        // point.
        audioRenderer.setStartPts(startPts);
        audioRenderer.setBufferingMs(bufferingMs);
        try {
            // The decoder is started before the renderer thread; a failure in either is reported
            // as CODEC_ERROR.
            audioRenderer.startDecoder();
            audioRenderer.start();
        } catch (Exception e) {
            notifyPlaybackState(SldpPlayer.PLAYBACK_STATE.FAILED, SldpPlayer.STATUS.CODEC_ERROR, e.getMessage());
        }
    }

    float getGain() {
        return mGain;
    }

    void setGain(float gain) {
        // Without an AudioTrack the call is ignored and mGain keeps its old value.
        if (null != audioTrack) {
            int result;
            // Below API 21 the volume is applied by setting both stereo channels to the same gain.
            if (Build.VERSION.SDK_INT < 21) {
                result = audioTrack.setStereoVolume(gain, gain);
            } else {
                result = audioTrack.setVolume(gain);
            }
            if (AudioTrack.SUCCESS == result) {
                mGain = gain;
            }
        }
    }

    void setBufferingMs(int time) {
        bufferingMs = time;
    }

    void setSurface(Surface cSurface) {
        surface = cSurface;
    }

    void setMode(SldpPlayer.MODE cMode) {
        mode = cMode;
    }

    abstract void playVideo(StreamBuffer streamBuffer);

    abstract void playAudio(StreamBuffer streamBuffer);

    abstract void skipVideo(StreamBuffer streamBuffer);

    /**
     * Check for streams starvation
     */
    abstract void checkStarvation();

    void notifyPlaybackState(final SldpPlayer.PLAYBACK_STATE state, final SldpPlayer.STATUS status) {
        notifyPlaybackState(state, status, "");
    }

    /**
     * The callback is posted to the listener's handler so it runs on the listener's thread, while
     * playbackState is updated at once on the calling thread.
     */
    void notifyPlaybackState(final SldpPlayer.PLAYBACK_STATE state, final SldpPlayer.STATUS status, final String description) {
        Log.d(TAG, String.format("onPlaybackStateChanged: state=%s status=%s", state, status));
        if (null != mListener) {
            Handler listenerHandler = mListener.getHandler();
            if (null != listenerHandler) {
                listenerHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mListener.onPlaybackStateChanged(state, status, description);
                    }
                });
                playbackState = state;
            }
        }
    }

    void setListener(SldpPlayer.PlayerListener listener) {
        mListener = listener;
    }

    @Override
    public Handler getHandler() {
        return mHandler;
    }

    /**
     * Create audioRenderer and start it
     */
    abstract void createAudioRenderer();

    void setSize(SldpPlayer.Size size) {
        videoWidth = size.width;
        videoHeight = size.height;
    }

    boolean isVideoAdaptive() {
        return null != videoRenderer && videoRenderer.isAdaptive();
    }

    void setStarvationToleranceMs(int starvationToleranceMs) {
        // Adds a 100 ms margin, so a tolerance of 500 ms becomes a starvationMs of 600.
        starvationMs = starvationToleranceMs + 100;
    }

    void updateClock() {
        // The first call fixes the origin; nowNanos - startNanos is the wall time since the clock
        // was first updated.
        if (startNanos == -1) {
            startNanos = System.nanoTime();
        }
        nowNanos = System.nanoTime();
    }
}
