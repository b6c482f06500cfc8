/*
 * Plays streams on API 16+ by pacing decoded video frames against the audio position with a
 * TimeAnimator. playVideo and playAudio hand their buffers to the handler thread, which creates
 * the renderers. Renderer STARTED callbacks then start a 100 ms polling gate that waits until the
 * buffered span reaches bufferingMs. When the gate opens, the AudioTrack starts and either the
 * TimeAnimator or an audio-only watch loop begins. On each animator tick, frames that the
 * VideoRenderer left in the shared queue are rendered or dropped. Starvation is checked by
 * comparing wall time against the rendered audio position and video PTS.
 */
package com.dorsara.libsldp;

import android.animation.TimeAnimator;
import android.annotation.TargetApi;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import java.util.Locale;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.TimeUnit;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
class PlayerV16 extends Player {
    private static final String TAG = "PlayerV16";

    /**
     * Shared with the VideoRenderer through setAvailableVideoBuffers; this class only peeks at and
     * removes the head.
     */
    private Queue<RenderItem> mAvailableVideoBuffers = new ConcurrentLinkedQueue<>();

    // Real-time amount of rendered audio from the start of playback.
    private long mAudioRenderPositionMs;

    // Video PTS that was rendered recently
    private long mVideoRenderPtsMs;

    /**
     * Set to null by release(), and the posted runnables treat null as released.
     */
    private TimeAnimator mTimeAnimator = new TimeAnimator();

    /**
     * Polls only while playbackState is UPDATING_VIDEO; for example, 700 ms buffered against a
     * bufferingMs of 1000 reposts after 100 ms.
     */
    private Runnable mMaybeStartVideo = new Runnable() {
        @Override
        public void run() {
            if (playbackState != SldpPlayer.PLAYBACK_STATE.UPDATING_VIDEO
                    || null == videoBuffer
                    || null == videoRenderer
                    || null == mTimeAnimator) { // player has been released
                return;
            }

            // The buffered span is the last timestamp minus the first, in milliseconds.
            long hasDuration = videoBuffer.getLast().getTimestamp().toMillis() - videoBuffer.getFirst().getTimestamp().toMillis();
            Log.d(TAG, String.format("Video cache %dms", hasDuration));
            if (hasDuration >= bufferingMs) {
                // Start TimeAnimator
                mTimeAnimator.setTimeListener(mVideoRenderRoutine);
                mTimeAnimator.start();

                // Audio starts in the same step as video pacing; in VIDEO_ONLY there is no
                // AudioTrack, so nothing is played here.
                if (null != audioTrack) {
                    audioTrack.play(); // start playback
                }
                notifyPlaybackState(SldpPlayer.PLAYBACK_STATE.PLAYING, SldpPlayer.STATUS.SUCCESS);
            } else {
                getHandler().postDelayed(mMaybeStartVideo, 100);
            }
        }
    };

    /**
     * Runs on each animation frame and moves video on by the audio position, or by animator time
     * when there is no audio.
     */
    private TimeAnimator.TimeListener mVideoRenderRoutine = new TimeAnimator.TimeListener() {
        @Override
        public void onTimeUpdate(TimeAnimator animation, long totalTime, long deltaTime) {
            if (mode == SldpPlayer.MODE.AUDIO_VIDEO) {
                if (null == audioRenderer) { // player has been released
                    return;
                }
                // The cast holds because createAudioRenderer here always creates an AudioRenderer.
                long audioRenderPositionMs = ((AudioRenderer) audioRenderer).getPositionMs();
                // A position of -1 means audio has not reported one yet; the whole tick is
                // skipped, including the clock update and starvation check.
                if (-1 == audioRenderPositionMs) {
                    return;
                }

                pushVideo(audioRenderPositionMs);

                mAudioRenderPositionMs = audioRenderPositionMs;
            } else {
                // totalTime is the number of milliseconds since the animator started, used as the
                // clock when there is no audio.
                pushVideo(totalTime);
            }

            updateClock();
            checkStarvation();
        }
    };

    /**
     * Used for AUDIO_ONLY and polls only while BUFFERING; it needs the AudioTrack captured at
     * INITIALIZED.
     */
    private Runnable mMaybeStartAudio = new Runnable() {
        @Override
        public void run() {
            if (playbackState != SldpPlayer.PLAYBACK_STATE.BUFFERING
                    || null == audioBuffer
                    || null == audioRenderer
                    || null == audioTrack) {
                return;
            }
            long hasDuration = audioBuffer.getLast().getTimestamp().toMillis() - audioBuffer.getFirst().getTimestamp().toMillis();
            Log.d(TAG, String.format("Audio cache %dms", hasDuration));
            if (hasDuration >= bufferingMs) {
                audioTrack.play();
                notifyPlaybackState(SldpPlayer.PLAYBACK_STATE.PLAYING, SldpPlayer.STATUS.SUCCESS);
                // Audio-only playback has no animator, so this loop takes over the position
                // updates and starvation checks.
                getHandler().postDelayed(mAudioStarvationWatch, 100);
            } else {
                getHandler().postDelayed(mMaybeStartAudio, 100);
            }
        }
    };

    private Runnable mAudioStarvationWatch = new Runnable() {
        @Override
        public void run() {
            if (null == audioRenderer) { // player has been released
                return;
            }
            mAudioRenderPositionMs = ((AudioRenderer) audioRenderer).getPositionMs();
            updateClock();
            checkStarvation();

            // Reposts itself every 100 ms until release clears audioRenderer.
            getHandler().postDelayed(mAudioStarvationWatch, 100);
        }
    };

    PlayerV16(Handler handler) {
        super(handler);
    }

    /**
     * Wait until the reference PTS is captured. Then start audio rendering.
     */
    private void maybeStartAudioRenderer() {
        // startPts is captured when the first video buffer is handled, so audio waits for it and
        // retries every 100 ms; audio then starts against the same reference.
        if (startPts != -1) {
            createAudioRenderer();
        } else {
            getHandler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    maybeStartAudioRenderer();
                }
            }, 100);
        }
    }

    /**
     * Stop playback when no data received
     */
    private void notifyStarvation() {
        // Once FAILED, further starvation detections send no more notifications.
        if (playbackState != SldpPlayer.PLAYBACK_STATE.FAILED) {
            notifyPlaybackState(SldpPlayer.PLAYBACK_STATE.FAILED, SldpPlayer.STATUS.NO_DATA);
        }
    }

    /**
     * Keeps going while pushVideoFrame drops late frames and stops at the first frame that is on
     * time, or when the queue is empty.
     */
    private void pushVideo(long audioRenderPositionMs) {
        while (!pushVideoFrame(audioRenderPositionMs));
    }

    /**
     * Render the next frame when it's due; returns false when a late frame was dropped
     * and the following one has to be checked.
     */
    private boolean pushVideoFrame(long audioRenderPositionMs) {
        RenderItem renderItem = mAvailableVideoBuffers.peek();

        if (null != renderItem) {
            long pts = renderItem.presentationTimeMs - startPts;
            // For example, with startPts 5000, a frame at 5200 gives pts 200; against an audio
            // position of 600 the drift is -400, below -300, so the frame is dropped.
            long drift = pts - audioRenderPositionMs;
            long time = renderItem.presentationTimeMs;

            // Late frames are dropped only in AUDIO_VIDEO; in video-only mode they are rendered
            // normally.
            if (drift < -300 && mode == SldpPlayer.MODE.AUDIO_VIDEO) { // drop old frame
                Log.d(TAG, "Drift=" + drift + "ms presentationTimeMs=" + time);
                releaseOutputBuffer(renderItem, false /* don't render */);
                return false;
            }

            // Renders once its relative time has passed; a frame at pts 300 against position 250
            // stays queued for a later tick, and true is still returned.
            if (renderItem.presentationTimeMs - startPts < audioRenderPositionMs) {
                releaseOutputBuffer(renderItem, true);
            }
        }
        return true;
    }

    /**
     * Remove 'renderItem' from available frame list
     */
    private void releaseOutputBuffer(RenderItem renderItem, boolean render) {
        // Removes the head, which is the item just peeked by the caller.
        mAvailableVideoBuffers.remove();
        ((VideoRenderer) videoRenderer).releaseBuffer(renderItem, render);
        // Recorded so checkStarvation can measure how far video lags behind wall time.
        mVideoRenderPtsMs = renderItem.presentationTimeMs - startPts;
    }

    private void startVideoRenderer() {
        // On failure the state becomes FAILED and videoRenderer stays null, which playVideo uses
        // to skip UPDATING_VIDEO.
        CodecData codecData = CodecData.parseSeqHeader(videoBuffer.getCodecId(), videoBuffer.getSequenceHeader());
        if (null == codecData) {
            notifyPlaybackState(SldpPlayer.PLAYBACK_STATE.FAILED, SldpPlayer.STATUS.CODEC_ERROR, "Can't parse video sequence header");
            return;
        }

        videoRenderer = new VideoRenderer();
        videoRenderer.setListener(this);
        videoRenderer.setStreamBuffer(videoBuffer);
        videoRenderer.setMaxSize(videoWidth, videoHeight);
        videoRenderer.setCodecData(codecData);
        videoRenderer.setSurface(surface);
        ((VideoRenderer) videoRenderer).setAvailableVideoBuffers(mAvailableVideoBuffers);

        try {
            videoRenderer.startDecoder();
            videoRenderer.start();
        } catch (Exception e) {
            notifyPlaybackState(SldpPlayer.PLAYBACK_STATE.FAILED, SldpPlayer.STATUS.CODEC_ERROR, e.getMessage());
        }
    }

    @Override
    void release() {
        // Runs synchronously on the handler; the animator ends first so no tick reaches a renderer
        // while it is stopping.
        postAndWait(new Runnable() {
            @Override
            public void run() {
                if (null != mTimeAnimator) {
                    mTimeAnimator.end();
                    // Nulling marks the player as released for the stream-switch runnable and the
                    // start gate.
                    mTimeAnimator = null;
                }
                stopVideoRenderer();
                stopAudioRenderer();
            }
        });
    }

    @Override
    void playVideo(final StreamBuffer buffer) {
        // An ignored buffer is released here because no renderer will own it.
        if (mode == SldpPlayer.MODE.AUDIO_ONLY) {
            Log.e(TAG, String.format("Ignore %s %s %s", buffer.getName(), buffer.getDescription(), mode));
            buffer.release();
            return;
        }
        Log.d(TAG, String.format("Play %s %s %s", buffer.getName(), buffer.getDescription(), mode));
        // Once a video stream exists, only an adaptive renderer accepts a new buffer; otherwise
        // the new buffer is released and the current stream keeps playing.
        if (null != videoBuffer) {
            if (null != videoRenderer && videoRenderer.isAdaptive()) {
                getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        if (null == videoRenderer // player has been released
                                || null == mTimeAnimator) {
                            return;
                        }
                        videoRenderer.setNextBuffer(buffer);
                        videoBuffer = buffer;
                        notifyPlaybackState(SldpPlayer.PLAYBACK_STATE.UPDATING_VIDEO, SldpPlayer.STATUS.SUCCESS);
                    }
                });
            } else {
                Log.e(TAG, String.format("Ignore switch to %s", buffer.getName()));
                buffer.release();
            }
        } else {
            getHandler().post(new Runnable() {
                @Override
                public void run() {
                    videoBuffer = buffer;
                    // The first frame of the first video buffer becomes the shared reference PTS
                    // that audio waits for.
                    startPts = videoBuffer.getFirst().getTimestamp().getPtsMs();
                    startVideoRenderer();
                    if (null != videoRenderer) {
                        notifyPlaybackState(SldpPlayer.PLAYBACK_STATE.UPDATING_VIDEO, SldpPlayer.STATUS.SUCCESS);
                    }
                }
            });
        }
    }

    @Override
    void playAudio(final StreamBuffer buffer) {
        if (mode == SldpPlayer.MODE.VIDEO_ONLY) {
            Log.e(TAG, String.format("Ignore %s %s %s", buffer.getName(), buffer.getDescription(), mode));
            buffer.release();
            return;
        }
        Log.d(TAG, String.format("Play %s %s %s", buffer.getName(), buffer.getDescription(), mode));
        getHandler().post(new Runnable() {
            @Override
            public void run() {
                audioBuffer = buffer;
                // VIDEO_ONLY cannot reach here because of the early return; AUDIO_ONLY starts at
                // once, while AUDIO_VIDEO waits for startPts.
                switch (mode) {
                    case AUDIO_ONLY:
                        createAudioRenderer();
                        break;
                    case AUDIO_VIDEO:
                        maybeStartAudioRenderer();
                        break;
                }
            }
        });
    }

    @Override
    void skipVideo(StreamBuffer buffer) {
    }

    @Override
    public void onVideoRenderStateChanged(final RENDER_STATE state) {
        this.videoState = state;
        switch (state) {
            case STARTED:
                // Only VIDEO_ONLY opens the video gate here; in AUDIO_VIDEO the gate is opened by
                // the audio STARTED callback.
                switch (mode) {
                    case VIDEO_ONLY:
                        getHandler().post(mMaybeStartVideo);
                        break;
                }
                break;
            case FAILED:
                notifyPlaybackState(SldpPlayer.PLAYBACK_STATE.FAILED, SldpPlayer.STATUS.CODEC_ERROR);
                break;
        }
    }

    @Override
    public void onAudioRenderStateChanged(final RENDER_STATE state) {
        this.audioState = state;
        switch (state) {
            case INITIALIZED:
                if (null != audioRenderer) {
                    // The AudioTrack is captured early so setGain and the start gates can use it.
                    audioTrack = audioRenderer.getAudioTrack();
                }
                break;
            case STARTED:
                switch (mode) {
                    case AUDIO_ONLY:
                        getHandler().post(mMaybeStartAudio);
                        break;
                    case AUDIO_VIDEO:
                        getHandler().post(mMaybeStartVideo);
                        break;
                }
                break;
            case FAILED:
                notifyPlaybackState(SldpPlayer.PLAYBACK_STATE.FAILED, SldpPlayer.STATUS.CODEC_ERROR,
                        null != audioRenderer ? audioRenderer.getErrorMessage() : "");
                break;
        }
    }

    @Override
    void createAudioRenderer() {
        audioRenderer = new AudioRenderer();
        startAudioRenderer();
    }

    @Override
    void checkStarvation() {
        // Wall time elapsed since the first updateClock call.
        long renderTimeMs = TimeUnit.NANOSECONDS.toMillis(nowNanos - startNanos);

        if (null != audioBuffer) {
            long diff = mAudioRenderPositionMs - renderTimeMs;
            // For example, with starvationMs 1100, a wall time of 5000 ms and an audio position of
            // 3800 ms, 5000 exceeds 4900, so playback fails with NO_DATA.
            if (renderTimeMs > mAudioRenderPositionMs + starvationMs) {
                Log.e(TAG, String.format(Locale.ENGLISH, "No audio data %dms", diff));
                notifyStarvation();
            }
        }

        if (null != videoBuffer) {
            long diff = mVideoRenderPtsMs - renderTimeMs;
            // Same rule for video, using the PTS of the last frame taken from the queue.
            if (renderTimeMs > mVideoRenderPtsMs + starvationMs) {
                Log.e(TAG, String.format(Locale.ENGLISH, "No video data %dms", diff));
                notifyStarvation();
            }
        }
    }
}
