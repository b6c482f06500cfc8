/*
 * Plays a live stream that a shared ConnectionManager fetches, and adapts video quality by probing
 * higher renditions. createStream registers one connection with empty, comparator-ordered sets of
 * video and audio buffers. When the manager reports stream info, onStreamInfoReceived sorts the
 * buffers into those sets, settles the audio/video mode and builds a Player; for SLDP URIs it also
 * requests playback and starts a periodic probe timer. onBufferReady and onBufferRelease then hand
 * ready buffers to the Player and drive a probe/switch state machine held in mState and
 * mProbeStep. The timer thread, the handler thread and public calls all read and write that state,
 * and every public method except release throws IllegalStateException once release() has cleared
 * the handler.
 */
package com.dorsara.libsldp;

import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;
import android.view.Surface;

import com.dorsara.libsldp.BaseConnection.PlayRequest;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.NavigableSet;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeSet;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

/**
 * <b> SLDP Player </b>
 * <p>
 * Playback cycle:
 * <p>
 * 1. Set listener
 * <p>
 * 2. Set surface
 * <p>
 * 3. Create stream
 */
public class SldpPlayer implements StreamListener {
    /**
     * Transport family derived from the URI scheme by parseScheme; only SLDP leads to play
     * requests and probing in onStreamInfoReceived, and ICECAST lets createStream proceed without
     * a surface.
     */
    enum SCHEME {
        RTMP,
        SLDP,
        ICECAST,
        UNKNOWN
    }

    /**
     * Stream type
     */
    public enum STREAM_TYPE {
        UNKNOWN,
        VIDEO,
        AUDIO
    }

    /**
     * Playback mode
     */
    public enum MODE {
        AUDIO_ONLY,
        VIDEO_ONLY,
        AUDIO_VIDEO
    }

    /**
     * Connection state
     */
    public enum CONNECTION_STATE {
        INITIALIZED,    // connection created
        CONNECTED,      // tcp connection is established
        SETUP,          // publish | play
        PLAY,           // publishing | playing started
        DISCONNECTED    // fail/disconnect
    }

    /**
     * API call status
     */
    public enum STATUS {
        SUCCESS,            // operation successful
        CONN_FAIL,          // unable to connect to the stream
        AUTH_FAIL,          // authentication needed/failed
        HANDSHAKE_FAIL,
        CODEC_ERROR,        // codec failed
        NO_VIDEO_TRACK,     // stream has no video
        NO_AUDIO_TRACK,     // stream has no audio
        NO_DATA,            // stream has no media
        UNKNOWN_FAIL
    }

    /**
     * Playback state
     */
    public enum PLAYBACK_STATE {
        BUFFERING,      // Depleted buffer
        PLAYING,        // Normal operation
        UPDATING_VIDEO, // Probe done, start to use new video stream
        FAILED          // Codec error
    }

    /**
     * Callbacks reporting events which occurred during streaming
     */
    public interface PlayerListener {
        /**
         * Callback is used to receive state changes from particular playback connection. If
         * event is failure, look into description to see reason
         *
         * @param id        Stream id
         * @param state     New connection state
         * @param status    Result of operation
         * @param info      Optional information from connection
         */
        void onConnectionStateChanged(int id, CONNECTION_STATE state,
                                      STATUS status, JSONObject info);

        /**
         * Callback, called to notify there was a problem in playback chain
         * @param state Detailed playback stage
         * @param what Event status
         * @param message Error description
         */
        void onPlaybackStateChanged(PLAYBACK_STATE state,
                                    STATUS what,
                                    String message);

        /**
         * Callback is used to notify about rtmp meta event
         *
         * @param connection_id     Stream id
         * @param data              Meta message, json object [key, value] array
         */
        void onRtmpMeta(int connection_id, JSONObject data);

        /**
         * Callback is used to notify about ICY meta event
         *
         * @param connection_id     Stream id
         * @param data              Raw meta data
         */
        void onIcyMeta(int connection_id, byte[] data);

        /**
         * Get handler which will be used to dispatch listener events.
         *
         * @return Handler instance
         */
        Handler getHandler();
    }

    //
    // Stream state descriptor
    //
    public static class Size {
        public int width;
        public int height;

        public Size(int w, int h) {
            width = w;
            height = h;
        }

        /**
         * Divides in floating point, so 1280x720 gives about 1.778, and a zero height yields
         * Infinity or NaN rather than an exception.
         */
        public double getRatio() {
            return (double) width / (double) height;
        }

        @Override
        public String toString()
        {
            // Renders as width and height joined by an x with no spaces, e.g. 1280x720;
            // Locale.ENGLISH keeps the digits ASCII whatever the device locale.
            return String.format(Locale.ENGLISH, "%1$dx%2$d", width, height);
        }

        @Override
        public boolean equals(Object o) {
            // Equality is by width and height only and requires the exact same class, so a
            // subclass instance never equals a plain Size.
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            Size size = (Size) o;

            if (width != size.width) return false;
            return height == size.height;

        }
    }

    /**
     * Snapshot entry returned by getStreams; size is filled only for VIDEO entries and stays null
     * for audio.
     */
    public static class StreamInfo {
        public int id;
        public STREAM_TYPE type;
        public Size size; // video only
    }

    private static final String TAG = "SldpPlayer";

    /**
     * Probe window lengths in milliseconds. The window starts at the first value and doubles after
     * each passing round while it is below the second, so rounds run at 1000, 2000, 4000 and 8000
     * ms before a switch decision.
     */
    private static final int START_PROBE_DURATION   = 1000;
    private static final int MAX_PROBE_DURATION     = 5000;

    /**
     * Probe timer schedule in milliseconds: first tick 5 s after maybeStartProbe, then every
     * second; setAutoQuality also uses INITIAL_DELAY as its resume delay.
     */
    private static final int INITIAL_DELAY  = 5000;
    private static final int QUERY_PERIOD   = 1000;

    /**
     * Sub-step of the probe cycle, written by the timer thread, by resumeProbe on the handler
     * thread and by the stream callbacks.
     */
    private STEP mProbeStep = STEP.INITIAL;

    // handler thread
    private HandlerThread mHandlerThread;
    /**
     * Handler on the player's own thread; it is passed to each Player and queues resumeProbe
     * tasks, and a null value marks the object as released for every public method.
     */
    private Handler mHandler;

    // connections descriptors
    private Map<Integer, StreamConfig> mConnections = new ConcurrentHashMap<>();

    /**
     * Per-connection renditions kept in TreeSets ordered by BufferComparator; the find helpers
     * read the first, last and next-higher entries, so probing climbs in that order.
     */
    private Map< Integer, NavigableSet<StreamBuffer> > mVideos = new ConcurrentHashMap<>();
    private Map< Integer, NavigableSet<StreamBuffer> > mAudios = new ConcurrentHashMap<>();

    // playback
    private Surface mSurface;
    private Player mPlayer;

    /**
     * Rendition currently given to the Player; assigned in onBufferReady and replaced on restart
     * in onBufferRelease.
     */
    private StreamBuffer mVideoStream;
    /**
     * Candidate rendition measured against mVideoStream; set when its buffer becomes ready in
     * PROBE state, cleared by suspendProbe or once a final switch request is sent.
     */
    private StreamBuffer mNextVideoStream; // probe in process
    private StreamBuffer mAudioStream;

    // ui callback
    private PlayerListener mListener;

    /**
     * Length in ms of the next probe request; reset to START_PROBE_DURATION on suspend and on
     * every switch decision.
     */
    private int mProbeDuration  = START_PROBE_DURATION;

    /**
     * Playback-level state: PROBE while measuring, WILL_SWITCH while waiting for a new rendition's
     * buffer, PLAY_ONE once a video buffer is playing.
     */
    private STATE mState = STATE.INITIAL;

    // probe timer
    private Timer mTimer;

    public SldpPlayer() {
        // The thread must be started before its looper exists, so start() precedes building the
        // Handler; player work and delayed probe resumes then run off the caller's thread.
        mHandlerThread = new HandlerThread("com.dorsara.sldp_player");
        mHandlerThread.start();
        mHandler = new Handler(mHandlerThread.getLooper());
    }

    //
    // extract scheme from uri
    //
    static SCHEME parseScheme(String uri) {
        // Matches the scheme case-insensitively: http and https map to ICECAST; sldp, sldps, ws
        // and wss map to SLDP; rtmp maps to RTMP. A URI with no scheme or any other scheme yields
        // UNKNOWN, so a URI starting with WSS gives SLDP.
        Uri u = Uri.parse(uri);

        SCHEME result;
        String scheme = u.getScheme();
        if (scheme == null) {
            result = SCHEME.UNKNOWN;
        } else if (scheme.equalsIgnoreCase("http") ||
                scheme.equalsIgnoreCase("https")) {
            result = SCHEME.ICECAST;
        } else if (scheme.equalsIgnoreCase("sldp") ||
                scheme.equalsIgnoreCase("sldps") ||
                scheme.equalsIgnoreCase("ws") ||
                scheme.equalsIgnoreCase("wss")) {
            result = SCHEME.SLDP;
        } else if (scheme.equalsIgnoreCase("rtmp")) {
            result = SCHEME.RTMP;
        } else {
            result = SCHEME.UNKNOWN;
        }
        return result;
    }

    /**
     * Configures a new Player from config (listener, buffering and starvation thresholds, surface,
     * mode) and gives it an initial video size from the highest rendition in set order, when one
     * exists. The scheme is only logged here and does not affect which player class is built.
     */
    private Player createPlayer(final int connection_id, final Surface surface, StreamConfig config) {
        SCHEME scheme = parseScheme(config.uri);

        Log.d(TAG, "scheme=" +scheme);

        Log.d(TAG, "audio/video mode=" +config.mode);

        // A PlayerV16 is built whatever the config holds.
        Player player = createPlayerV16(config);

        // The Player receives the listener held at this moment; a later setListener call does not
        // change what an existing Player holds.
        player.setListener(mListener);

        player.setBufferingMs(config.bufferingMs);
        player.setStarvationToleranceMs(config.thresholdMs);

        player.setSurface(surface);

        player.setMode(config.mode);

        // set initial video size
        StreamBuffer video = findHigest(connection_id);
        if (video != null) {
            player.setSize(video.getSize());
        }

        return player;
    }

    private PlayerV16 createPlayerV16(StreamConfig config) {
        return new PlayerV16(mHandler);
    }

    private PlayerV23 createPlayerV23(StreamConfig config) {
        return new PlayerV23(mHandler);
    }

    /**
     * Cancels the current video buffer and forgets it, so getSize returns null until another video
     * buffer becomes ready.
     */
    private void cancelActiveBuffer() {
        if (mVideoStream != null) {
            Log.d(TAG, "Cancelled " +mVideoStream.getName());
            mVideoStream.cancel();
            mVideoStream = null;
        }
    }

    /**
     * Returns the last element of the connection's video set, the top in comparator order, or null
     * when the connection has no set or the set is empty.
     */
    private StreamBuffer findHigest(int connection_id) {
        StreamBuffer buffer = null;
        NavigableSet<StreamBuffer> videos = mVideos.get(connection_id);
        if (videos != null) {
            if (videos.descendingIterator().hasNext()) {
                buffer = videos.descendingIterator().next();
            }
        }
        return buffer;
    }

    /**
     * Returns true only in VIDEO_ONLY mode, and then unless the manufacturer matches the single
     * name checked and the SDK level is above 23; every other mode gives false.
     */
    private boolean isMediaSyncBanned(MODE mode) {
        boolean result = false;
        if (mode == MODE.VIDEO_ONLY) {
            result = !Build.MANUFACTURER.equalsIgnoreCase("samsung")
                    || Build.VERSION.SDK_INT <= 23; // Android 6.0
        }
        return result;
    }

    /**
     * Returns the first element of the connection's video set in comparator order, the lowest
     * rung; the restart path in onBufferRelease restarts video from it.
     */
    private StreamBuffer findLowest(int connection_id) {
        StreamBuffer buffer = null;
        NavigableSet<StreamBuffer> videos = mVideos.get(connection_id);
        if (videos != null) {
            buffer = videos.iterator().next();
        }
        return buffer;
    }

    /**
     * Returns the next rendition strictly above stream in the same connection's set, or null at
     * the top; probing climbs one rung at a time with it.
     */
    private StreamBuffer findHigher(StreamBuffer stream) {
        StreamBuffer buffer = null;
        NavigableSet<StreamBuffer>  videos = mVideos.get(stream.getConnectionId());
        if (videos != null) {
            buffer = videos.higher(stream);
        }
        return buffer;
    }

    /**
     * Starts the periodic probe only when the connection is registered, its mode is not AUDIO_ONLY
     * and it has at least two video renditions; otherwise it only logs and leaves mTimer as it
     * was.
     */
    private void maybeStartProbe(final int connection_id) {
        StreamConfig config = mConnections.get(connection_id);
        NavigableSet<StreamBuffer> videos = mVideos.get(connection_id);

        if (config == null) {
            return;
        }

        if (videos == null) {
            return;
        }

        if (config.mode != MODE.AUDIO_ONLY && videos.size() >= 2) {
            // The task runs on the Timer's own thread, not on mHandler, and reads and writes the
            // same fields as the stream callbacks.
            mTimer = new Timer();
            mProbeStep = STEP.INITIAL;

            mTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // Nothing to compare until a video buffer is playing; a suspended probe waits
                    // for resumeProbe to set INITIAL again.
                    if (mVideoStream == null) {
                        return;
                    }

                    if (mProbeStep == STEP.SUSPENDED) {
                        return;
                    }

                    StreamBuffer highest = findHigest(connection_id);
                    // Already on the top rung: stay idle and check again on the next tick.
                    if (mVideoStream == highest) {
                        mProbeStep = STEP.INITIAL;
                    } else {
                        // INITIAL step: request a bounded play of the rung just above the current
                        // one, only if that rung is stopped, and enter PROBE so onBufferReady
                        // treats its buffer as the candidate. The request length is
                        // mProbeDuration, 1000 ms on the first round.
                        if (mProbeStep == STEP.INITIAL) {
                            if (mVideoStream != null) {
                                highest = findHigher(mVideoStream);
                                if (highest.getState() == StreamBuffer.STATE.STOP) {
                                    Log.d(TAG, "Want probe from " +mVideoStream.getName() +
                                            " to " +highest.getName() +
                                            " for " +mProbeDuration);
                                    mState = STATE.PROBE;
                                    mProbeStep = STEP.IN_PROGRESS;
                                    // send probe request
                                    PlayRequest request = new PlayRequest(highest.getStreamId(), 0, mProbeDuration);
                                    ConnectionManager.instance.addPlayRequest(connection_id, request);
                                }
                            }
                        } else if (mVideoStream != null && mNextVideoStream != null) {
                            // Later steps: once both renditions report a finished probe window,
                            // their throughput is compared.
                            Metrics  currentMetrics = mVideoStream.getMetrics();
                            Metrics  nextMetrics = mNextVideoStream.getMetrics();

                            if (nextMetrics.isProbeDone() && currentMetrics.isProbeDone()) {
                                currentMetrics.resetProbe();
                                nextMetrics.resetProbe();

                                // Rates are bytes/128 per second, i.e. kilobits per second.
                                // Example: 250000 probe bytes over an actual 1250 ms give
                                // 250000/128/1.25 ≈ 1562.5, while the same bytes over a 1000 ms
                                // target give ≈ 1953.1; a measured window longer than its target
                                // pulls the average below the target.
                                double currentAverage = currentMetrics.probeBytes / 128.0 /
                                        (currentMetrics.getProbeDurationMs() / 1000.0);
                                double currentTarget = currentMetrics.probeBytes / 128.0 /
                                        (currentMetrics.probeTargetMs / 1000.0);

                                double averageNext = nextMetrics.probeBytes / 128.0 /
                                        (nextMetrics.getProbeDurationMs() / 1000.0);

                                double targetNext = nextMetrics.probeBytes / 128.0 /
                                        (nextMetrics.probeTargetMs / 1000.0);

                                // If the two streams' measured rates together fall below the rates
                                // both need over their target windows, the link cannot carry
                                // both. The probe is then dropped and the timer
                                // may try again after 10 s.
                                if (currentAverage + averageNext < currentTarget + targetNext) {
                                    suspendProbe();
                                    resumeProbe(10000);
                                } else {
                                    // Round passed: double the window and measure again.
                                    // Cancelling the candidate leads to onBufferRelease, which in
                                    // PROBE with DO_NEXT re-requests it with the new length: 1000
                                    // → 2000 → 4000 → 8000, and at 8000 this branch is no longer
                                    // taken.
                                    if (mProbeDuration < MAX_PROBE_DURATION) {
                                        mProbeStep = STEP.DO_NEXT;
                                        mProbeDuration *= 2;
                                        mNextVideoStream.cancel();
                                    } else {
                                        // switch
                                        StreamBuffer nextStream = findHigher(mNextVideoStream);
                                        if (nextStream == null ||
                                                config.resolutionLimit.height < nextStream.getSize().height) {
                                            mProbeDuration = START_PROBE_DURATION;
                                            mState = STATE.WILL_SWITCH;
                                            mProbeStep = STEP.DONE;
                                            mNextVideoStream.cancel();
                                        } else {
                                            mProbeDuration = START_PROBE_DURATION;
                                            mProbeStep = STEP.DO_NEXT;
                                            mNextVideoStream.cancel();
                                            // mNextVideoStream is replaced before the old
                                            // candidate's release arrives, so that release no
                                            // longer matches in onBufferRelease; the request for
                                            // the new candidate is sent here directly.
                                            mNextVideoStream = nextStream;
                                            ConnectionManager.instance.addPlayRequest(connection_id,
                                                    new PlayRequest(mNextVideoStream.getStreamId(), 0, mProbeDuration));
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }, INITIAL_DELAY, QUERY_PERIOD);
        } else {
            Log.v(TAG, "Probe not started; mode=" + config.mode + "; videos count=" + videos.size());
        }
    }

    /**
     * Reports a connection state change through ConnectionManager with an empty JSON info object.
     */
    private void notifyOnStateChange(int connection_id, CONNECTION_STATE state, STATUS status) {
        ConnectionManager.instance.dispatchConnectionStateChanged(connection_id, state, status, new JSONObject());
    }

    /**
     * Re-enables probing after delay ms by posting to mHandler; the task only resets the step, and
     * the timer acts on it at its next tick. release() drops a pending post by clearing the
     * handler queue.
     */
    private void resumeProbe(int delay) {
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                mProbeStep = STEP.INITIAL;
            }
        }, delay);
    }

    /**
     * Sends the first play requests for one connection: one video unless AUDIO_ONLY and one audio
     * unless VIDEO_ONLY, each starting at config.offsetMs with duration 0. Nothing is sent if
     * either set is missing.
     */
    private void sendPlay(int connection_id, StreamConfig config) {
        NavigableSet<StreamBuffer> videos = mVideos.get(connection_id);
        NavigableSet<StreamBuffer> audios = mAudios.get(connection_id);

        if (videos == null || audios == null) {
            return;
        }

        Vector<PlayRequest> requests = new Vector<>();

        if (config.mode != MODE.AUDIO_ONLY) {
            StreamBuffer buffer = null;
            // With an initial resolution, picks the greatest rendition at or below the key built
            // from it under the set's comparator; if none qualifies or no resolution was given,
            // the first rendition in set order is used.
            if (config.initialResolution != null) {
                buffer = videos.floor(StreamBuffer.sizeKey(config.initialResolution.width, config.initialResolution.height));
            }

            if (buffer != null) {
                requests.add(new PlayRequest(
                        buffer.getStreamId(), config.offsetMs, 0));
            } else {
                Iterator<StreamBuffer> iterator = videos.iterator();
                if (iterator.hasNext()) {
                    requests.add(new PlayRequest(
                            iterator.next().getStreamId(), config.offsetMs, 0));
                }
            }
        }

        // Audio always uses the first audio rendition in set order.
        if (config.mode != MODE.VIDEO_ONLY) {
            Iterator<StreamBuffer> iterator = audios.iterator();
            if (iterator.hasNext()) {
                requests.add(new PlayRequest(
                        iterator.next().getStreamId(), config.offsetMs, 0));
            }
        }

        ConnectionManager.instance.startPlaying(connection_id, requests);
    }

    // shutdown handler thread
    private void stopHandlerThread() {
        // quit() ends the looper; join waits at most 500 ms, and the field is cleared even if the
        // thread is still alive or the wait is interrupted, in which case the interrupt flag is
        // restored.
        if (mHandlerThread != null) {
            Log.v(TAG, "quit handlerThread");
            Log.v(TAG, "stop handlerThread " +mHandlerThread.quit());
            try {
                mHandlerThread.join(500);
                Log.v(TAG, "join handlerThread " +mHandlerThread.isAlive());
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            } finally {
                mHandlerThread = null;
            }
            Log.v(TAG, "handlerThread stopped");
        }
    }

    /**
     * Acts only when a candidate exists: it cancels the candidate, sets SUSPENDED so the timer
     * skips ticks, and resets the window to 1000 ms. With no candidate, mProbeStep is left as it
     * was; mState is never changed here.
     */
    private void suspendProbe() {
        if (mNextVideoStream != null) {
            Log.d(TAG, "Probe cancelled " + mNextVideoStream.getName());
            mNextVideoStream.cancel();
            mNextVideoStream = null;
            // suspend probe
            mProbeStep = STEP.SUSPENDED;
            mProbeDuration = START_PROBE_DURATION;
        }
    }

    //============================================================================================

    /**
     * Create stream. Call to this method initiates connection with the server. Stream URI should
     * be passed in the config. Only one connection can exist at a time.
     *
     * @param config Stream configuration descriptor.
     * @return Connection id, or -1 if the connection was not created
     */
    public int createStream(StreamConfig config) {
        // Every public method except release starts with this check, because release() nulls
        // mHandler after stopping its thread.
        if (mHandler == null) {
            throw new IllegalStateException("After release(), player is no longer available");
        }

        int connection_id = -1;

        Log.v(TAG, String.format("Running on %s %s %d",
                Build.MANUFACTURER,
                Build.MODEL,
                Build.VERSION.SDK_INT));

        // One connection at a time: while one is registered, nothing is started and -1 is
        // returned.
        if (mConnections.isEmpty()) {

            // Resets switch and probe state left over from an earlier connection on this player.
            mState = STATE.INITIAL;
            mProbeStep = STEP.INITIAL;

            SCHEME scheme = parseScheme(config.uri);

            // A surface is required unless the URI is http/https or the requested mode is
            // AUDIO_ONLY, so setSurface must come before this call for video playback.
            if (mSurface == null && scheme != SCHEME.ICECAST && config.mode != MODE.AUDIO_ONLY) {
                throw new IllegalArgumentException("Passed null surface, but requested video playback");
            }

            // The manager returns -1 on failure; only a real id is registered, together with empty
            // sorted sets that onStreamInfoReceived fills later.
            int result = ConnectionManager.instance.startConnection(config, this, mListener);
            if (result != -1) {

                mConnections.put(result, config);
                mVideos.put(result, new TreeSet<StreamBuffer>(new BufferComparator()));
                mAudios.put(result, new TreeSet<StreamBuffer>(new BufferComparator()));

                connection_id = result;
            }

        }
        return connection_id;
    }

    /**
     * Get streams list of the given type.
     *
     * @param connection_id Stream id
     * @param type          Stream type
     * @return Streams list
     */
    public List<StreamInfo> getStreams(int connection_id, STREAM_TYPE type) {
        if (mHandler == null) {
            throw new IllegalStateException("After release(), player is no longer available");
        }

        // Reads the manager's buffers in the manager's own order, not the sorted set order, and
        // keeps only those of the requested type.
        List<StreamBuffer> buffers = ConnectionManager.instance.getStreamBuffers(connection_id);

        List<StreamInfo> result = new ArrayList<>();

        for (StreamBuffer buffer : buffers) {
            if (buffer.getType() == type) {
                StreamInfo stream = new StreamInfo();
                stream.id = buffer.getStreamId();
                stream.type = buffer.getType();
                if (type == STREAM_TYPE.VIDEO) {
                    stream.size = buffer.getSize();
                }
                result.add(stream);
            }
        }

        return result;
    }

    /**
     * Set manual quality. Suspends probe process. If the stream is already playing, the request
     * will be ignored
     *
     * @param connection_id Stream id
     * @param streamId      Id of the desired stream
     */
    public void playStream(int connection_id, int streamId) {
        if (mHandler == null) {
            throw new IllegalStateException("After release(), player is no longer available");
        }

        // Requests made while a switch is pending or during starvation are dropped. Otherwise any
        // probe candidate is cancelled first, even when the request is then ignored because
        // playback is not PLAYING or the chosen stream is already in PLAY state.
        if (mState != STATE.WILL_SWITCH && mState != STATE.STARVATION) {

            suspendProbe();

            if (mPlayer!=null && mPlayer.playbackState == PLAYBACK_STATE.PLAYING) {

                List<StreamBuffer> buffers = ConnectionManager.instance.getStreamBuffers(connection_id);
                for (StreamBuffer buffer : buffers) {
                    if (buffer.getStreamId() == streamId &&
                            buffer.getState() == StreamBuffer.STATE.PLAY) {
                        Log.d(TAG, String.format("ignore %d %s %s %s",
                                buffer.getStreamId(),
                                buffer.getName(),
                                buffer.getType(),
                                buffer.getState()));
                        return;
                    }
                }

                // WILL_SWITCH makes onBufferReady install the requested buffer as the current
                // video; the request has offset 0 and no duration limit.
                mState = STATE.WILL_SWITCH;

                PlayRequest request = new PlayRequest(streamId, 0, 0);
                ConnectionManager.instance.addPlayRequest(connection_id, request);
            }
        }
    }

    /**
     * Check next stream for probe and switch
     */
    public void setAutoQuality() {
        if (mHandler == null) {
            throw new IllegalStateException("After release(), player is no longer available");
        }

        // Cancels any candidate, then after INITIAL_DELAY (5 s) resets the step to INITIAL so an
        // existing probe timer starts climbing again; no timer is created here.
        suspendProbe();
        resumeProbe(INITIAL_DELAY);
    }

    /**
     * Set listener
     *
     * @param listener Listener
     */
    public void setListener(PlayerListener listener) {
        if (mHandler == null) {
            throw new IllegalStateException("After release(), player is no longer available");
        }

        // Only Players created after this call get the new listener; the same value is also handed
        // to ConnectionManager by createStream.
        mListener = listener;
    }

    /**
     * Pass in a surface to the player. The surface must be associated with the appropriate view
     *
     * @param surface Video surface
     */
    public void setSurface(Surface surface) {
        if (mHandler == null) {
            throw new IllegalStateException("After release(), player is no longer available");
        }

        // Read when a Player is created, in onStreamInfoReceived or on restart; a later change
        // does not reach an existing Player.
        mSurface = surface;
    }

    /**
     * @return Current video size
     */
    public Size getSize() {
        if (mHandler == null) {
            throw new IllegalStateException("After release(), player is no longer available");
        }

        // Null until a video buffer is playing.
        Size size = null;
        if (mVideoStream != null) {
            size = mVideoStream.getSize();
        }
        return size;
    }

    /**
     * Get player volume (0.0 ... 1.0)
     * @return Volume
     */
    public float getVolume() {
        if (mHandler == null) {
            throw new IllegalStateException("After release(), player is no longer available");
        }
        // Reports full volume, 1.0, before a Player exists.
        float volume = 1.0F;
        if (mPlayer != null) {
            volume = mPlayer.getGain();
        }
        return volume;
    }

    /**
     * Set player volume (0.0 ... 1.0)
     * @param volume Volume
     */
    public void setVolume(float volume) {
        if (mHandler == null) {
            throw new IllegalStateException("After release(), player is no longer available");
        }
        // Has no effect before a Player exists, because the value is not kept anywhere else.
        if (mPlayer != null) {
            mPlayer.setGain(volume);
        }
    }

    /**
     * Remove connection
     *
     * @param id Stream id
     */
    public void releaseConnection(int id) {
        if (mHandler == null) {
            throw new IllegalStateException("After release(), player is no longer available");
        }

        // Unlike release(), this keeps the handler thread alive, so createStream can be called
        // again afterwards; the Player and probe timer are dropped whichever id is passed.
        ConnectionManager.instance.stopConnection(id);
        mConnections.remove(id);
        mVideos.remove(id);
        mAudios.remove(id);

        if (mPlayer != null) {
            mPlayer.release();
            mPlayer = null;
        }

        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
    }

    /**
     * Remove all connections
     */
    public void release() {
        Log.v(TAG, "release SldpPlayer");

        // Stops every registered connection, then tears down player, timer and handler. A second
        // call finds everything cleared and only logs.
        for (int id : mConnections.keySet()) {
            ConnectionManager.instance.stopConnection(id);
        }
        mConnections.clear();
        mVideos.clear();
        mAudios.clear();

        if (mPlayer != null) {
            mPlayer.release();
            mPlayer = null;
        }

        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }

        if (mHandler != null) {
            // Clearing queued callbacks drops any pending resumeProbe before the thread quits.
            mHandler.removeCallbacksAndMessages(null);
            mHandler = null;
        }

        stopHandlerThread();

        Log.v(TAG, "SldpPlayer released");
    }

    //******************************************************
    // StreamListener
    //******************************************************

    @Override
    public void onStreamInfoReceived(int connection_id) {
        // An existing Player means the connection is already set up, so repeated stream info is
        // ignored.
        if (mPlayer != null) {
            Log.w(TAG, "Ignore stream info");
            return;
        }

        StreamConfig config = mConnections.get(connection_id);
        NavigableSet<StreamBuffer> videos = mVideos.get(connection_id);
        NavigableSet<StreamBuffer> audios = mAudios.get(connection_id);

        if (config == null || videos == null || audios == null) {
            return;
        }

        // Sorts the manager's buffers into the video and audio sets by type; buffers of any other
        // type are skipped.
        List<StreamBuffer> buffers =  ConnectionManager.instance.getStreamBuffers(connection_id);
        for (StreamBuffer buffer : buffers) {
            Log.d(TAG, String.format("%d %s %s %s", buffer.getStreamId(),
                    buffer.getName(),
                    buffer.getType(),
                    buffer.getState()));
            if (buffer.getType() == STREAM_TYPE.VIDEO) {
                videos.add(buffer);
            } else if (buffer.getType() == STREAM_TYPE.AUDIO) {
                audios.add(buffer);
            }
        }

        // Works out what the stream offers; with neither track the connection is reported
        // DISCONNECTED with UNKNOWN_FAIL and no Player is made.
        MODE mode = MODE.AUDIO_VIDEO;

        if (videos.size() > 0 && audios.size() > 0) {
            mode = MODE.AUDIO_VIDEO;
        }else if (videos.size() > 0) {
            mode = MODE.VIDEO_ONLY;
        } else if (audios.size() > 0) {
            mode = MODE.AUDIO_ONLY;
        } else {
            notifyOnStateChange(connection_id, CONNECTION_STATE.DISCONNECTED, STATUS.UNKNOWN_FAIL);
            return;
        }

        // Reconciles the requested mode with what is available and writes the result back into
        // config.mode. Example: AUDIO_VIDEO requested on an audio-only stream becomes AUDIO_ONLY,
        // while AUDIO_ONLY requested on a video-only stream fails with NO_AUDIO_TRACK.
        switch (config.mode) {
            case AUDIO_ONLY:
                if (mode == MODE.VIDEO_ONLY) {
                    notifyOnStateChange(connection_id, CONNECTION_STATE.DISCONNECTED, STATUS.NO_AUDIO_TRACK);
                    return;
                } else {
                    config.mode = MODE.AUDIO_ONLY;
                }
                break;
            case VIDEO_ONLY:
                if (mode == MODE.AUDIO_ONLY) {
                    notifyOnStateChange(connection_id, CONNECTION_STATE.DISCONNECTED, STATUS.NO_VIDEO_TRACK);
                    return;
                } else {
                    config.mode = MODE.VIDEO_ONLY;
                }
                break;
            case AUDIO_VIDEO:
                config.mode = mode;
                break;
            default:
                throw new IllegalArgumentException();
        }

        // The Player has to exist before sendPlay, because onBufferReady drops buffers that become
        // ready while mPlayer is null.
        mPlayer = createPlayer(connection_id, mSurface, config);

        SCHEME scheme = parseScheme(config.uri);
        // Play requests and probing start here only for SLDP URIs; other schemes get a Player but
        // no requests from this method.
        if (scheme == SCHEME.SLDP) {
            sendPlay(connection_id, config);
            maybeStartProbe(connection_id);
        }
    }

    /**
     * Starvation and buffer-level events are accepted but cause no action in this class.
     */
    @Override
    public void onStarvation(StreamBuffer buffer) {
    }

    @Override
    public void onLowBuffer(final StreamBuffer buffer, final long millis) {
    }

    @Override
    public void onCriticalBuffer(final StreamBuffer buffer, final long millis) {
    }

    @Override
    public void onBufferReady(StreamBuffer buffer) {

        // Buffers arriving before a Player exists are ignored, not queued.
        if (mPlayer == null) {
            Log.v(TAG, "Ignore buffer ready");
            return;
        }

        // The type is looked up in ConnectionManager by connection and stream id rather than read
        // from the buffer.
        STREAM_TYPE type = ConnectionManager.instance.getStreamType(buffer.getConnectionId(), buffer.getStreamId());

        switch (type) {
            case VIDEO:
                switch (mState) {
                    // First video buffer: it becomes the current stream and moves the state to
                    // PLAY_ONE.
                    case INITIAL: {
                        mVideoStream = buffer;
                        mState = STATE.PLAY_ONE;
                        mPlayer.playVideo(buffer);
                        Log.d(TAG, "play" +mVideoStream.getName() +"; state=" +mState);
                        break;
                    }
                    case PROBE:
                        // In PROBE, a ready buffer with the current stream's name is ignored; any
                        // other one becomes the candidate, and each of the two starts a probe
                        // window of mProbeDuration if its metrics are idle, giving the timer data
                        // to compare.
                        if (buffer.getName().equals(mVideoStream.getName())) {
                            // nothing
                        } else {
                            mNextVideoStream = buffer;
                            if (mNextVideoStream.getMetrics().isProbeIdle()) {
                                mNextVideoStream.getMetrics().startProbe(mProbeDuration);
                            }
                            if (mVideoStream.getMetrics().isProbeIdle()) {
                                mVideoStream.getMetrics().startProbe(mProbeDuration);
                            }
                        }
                        break;
                    // Going down hands the lower rung to the running player as a switch.
                    case WILL_GO_DOWN: {
                        mVideoStream = buffer;
                        mState = STATE.PLAY_ONE;
                        mPlayer.playVideo(buffer);
                        break;
                    }
                    // Completes a switch requested by playStream or by the probe's final decision.
                    case WILL_SWITCH: {
                        mVideoStream = buffer;
                        mState = STATE.PLAY_ONE;
                        mPlayer.playVideo(buffer);
                        Log.d(TAG, "play" +mVideoStream.getName() +"; state=" +mState);
                        break;
                    }
                    case STARVATION: {
                        // nothing
                        break;
                    }
                }
                break;
            case AUDIO:
                // Audio is handed to the Player in every state.
                mAudioStream = buffer;
                mPlayer.playAudio(buffer);
                break;
            default:
                break;
        }
    }

    @Override
    public void onBufferRelease(StreamBuffer buffer) {
        Log.d(TAG, "onBufferRelease: connection_id=" + buffer.getConnectionId() + "; stream=" + buffer.getName());
        // Two paths: during STARVATION, restart playback once every tracked stream has stopped;
        // otherwise handle the release of the probe candidate.
        if (mState == STATE.STARVATION) {
            boolean restart = false;
            if (mVideoStream != null && mAudioStream != null) {
                if (mVideoStream.getState() == StreamBuffer.STATE.STOP &&
                        mAudioStream.getState() == StreamBuffer.STATE.STOP) {
                    restart = true;
                }
            } else if (mVideoStream != null) {
                restart = mVideoStream.getState() == StreamBuffer.STATE.STOP;
            } else if (mAudioStream != null) {
                restart = mAudioStream.getState() == StreamBuffer.STATE.STOP;
            }

            // The restart path expects the old Player to be gone already; a live mPlayer here
            // raises RuntimeException.
            if (restart) {
                // reset
                if (mPlayer != null) {
                    throw new RuntimeException();
                }
                StreamConfig config = mConnections.get(buffer.getConnectionId());
                if (config != null) {
                    mPlayer = createPlayer(buffer.getConnectionId(), mSurface, config);
                    // Restart begins from INITIAL, with video taken from the lowest rung; if that
                    // rung is not stopped, it is cancelled and no requests are sent on this call.
                    mState = STATE.INITIAL;
                    if (mVideoStream != null) {
                        mVideoStream = findLowest(buffer.getConnectionId());
                        if (mVideoStream.getState() != StreamBuffer.STATE.STOP) {
                            mVideoStream.cancel();
                            return;
                        }
                    }

                    // Both restart requests use toleranceMs minus bufferingMs as their offset; for
                    // example 3000 and 1000 give 2000.
                    int offset_ms = config.toleranceMs - config.bufferingMs;

                    if (mAudioStream != null) {
                        PlayRequest request = new PlayRequest(mAudioStream.getStreamId(), offset_ms, 0);
                        ConnectionManager.instance.addPlayRequest(buffer.getConnectionId(), request);
                    }

                    if (mVideoStream != null) {
                        PlayRequest request = new PlayRequest(mVideoStream.getStreamId(), offset_ms, 0);
                        ConnectionManager.instance.addPlayRequest(buffer.getConnectionId(), request);
                    }
                }
            }
        } else {
            // A released candidate is requested again: after the final decision (WILL_SWITCH with
            // DONE) with no duration limit and the candidate cleared, or during PROBE with DO_NEXT
            // for another round at the doubled mProbeDuration.
            if (buffer == mNextVideoStream) {
                if (mState == STATE.WILL_SWITCH && mProbeStep == STEP.DONE) {
                    mNextVideoStream = null;
                    PlayRequest request = new PlayRequest(buffer.getStreamId(), 0, 0);
                    ConnectionManager.instance.addPlayRequest(buffer.getConnectionId(), request);
                } else if (mState == STATE.PROBE && mProbeStep == STEP.DO_NEXT) {
                    PlayRequest request = new PlayRequest(buffer.getStreamId(), 0, mProbeDuration);
                    ConnectionManager.instance.addPlayRequest(buffer.getConnectionId(), request);
                }
            }
        }
    }

    //**********************************************
    // Stream states
    //**********************************************

    private enum STATE {
        /**
         * Transitions set in the class: INITIAL to PLAY_ONE on the first video buffer, PLAY_ONE to
         * PROBE when the timer requests a higher rung, PROBE or PLAY_ONE to WILL_SWITCH on a final
         * decision or playStream, and WILL_SWITCH to PLAY_ONE when the new buffer is ready.
         * STARVATION and WILL_GO_DOWN are only tested, never assigned.
         */
        INITIAL,
        PLAY_ONE,
        WILL_SWITCH,
        WILL_GO_DOWN,
        STARVATION,
        PROBE
    }

    /**
     * INITIAL lets the timer issue a probe, IN_PROGRESS and DO_NEXT mean measurements are running,
     * DONE marks the final candidate as chosen, and SUSPENDED makes the timer skip ticks until
     * resumeProbe runs.
     */
    private enum STEP {
        INITIAL,
        IN_PROGRESS,
        DO_NEXT,
        DONE,
        SUSPENDED
    }
}
