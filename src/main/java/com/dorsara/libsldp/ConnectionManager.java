/*
 * Runs one shared network thread that owns a NIO selector and drives every stream connection from
 * it. startConnection parses the uri into a ConnectionConfig, builds an RTMP, SLDP or Icecast
 * connection, and records it with its stream and player listeners under a new id before queueing
 * it for connect. The thread routes ready selection keys to each connection's processKey and runs
 * four periodic tasks on their own intervals: queued connects, idle senders, buffered play and
 * cancel requests, and inactivity checks. Events go back to each player listener by posting to its
 * Handler. The thread is created with the first connection and stopped when the last one is
 * removed.
 */
package com.dorsara.libsldp;

import android.net.Uri;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;

import java.io.IOException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.json.JSONObject;

class ConnectionManager {
    private static final String TAG = "ConnectionManager";

    /**
     * Single shared instance; the constructor is private, so all connections share this selector
     * and thread.
     */
    final static ConnectionManager instance = new ConnectionManager();

    private Thread connectionThread;

    /**
     * Incremented before use, so the first id handed out is 1 and ids only grow.
     */
    private int connectionIdCounter;

    /**
     * Opened once in the constructor; an IOException there is only printed.
     */
    private Selector selector;

    private String userAgent = "SLDPLib/1.0.9";

    /**
     * Uptime stamps in milliseconds of the last run of each periodic task; resetTimers sets all
     * four to the same moment when the thread is started.
     */
    private long lastWaitingConnectsCheckTime;
    private long lastWaitingSendersCheckTime;
    private long lastWaitingCommandsCheckTime;
    private long lastInactivityCheckTime;

    /**
     * Keyed by connection id; connectionQueue holds connections created by startConnection but not
     * yet told to connect, drained on the network thread.
     */
    private Map<Integer, BaseConnection> connectionMap   = new ConcurrentHashMap<>();
    private Queue<BaseConnection>        connectionQueue = new ConcurrentLinkedQueue<>();

    /**
     * Keyed by the same ids as connectionMap and written by callers while the network thread reads
     * them, hence concurrent maps.
     */
    private Map<Integer, StreamListener>        clientMap   = new ConcurrentHashMap();
    private Map<Integer, SldpPlayer.PlayerListener> listenerMap = new ConcurrentHashMap<>();

    /**
     * Plain HashMaps; the synchronized add*Request methods, processWaitingCommands and
     * stopConnection serialize access to them.
     */
    private Map<Integer, Vector<BaseConnection.PlayRequest>> playMap;
    private Map<Integer, Vector<Integer>> cancelMap;

    private ConnectionManager() {
        playMap = new HashMap<>();
        cancelMap = new HashMap<>();
        try {
            selector = Selector.open();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private static int findDefaultPort(String schema) {
        if (schema.equalsIgnoreCase("http"))
            return 8000;
        if (schema.equalsIgnoreCase("https") || schema.equalsIgnoreCase("sldps") || schema.equalsIgnoreCase("wss"))
            return 443;
        if (schema.equalsIgnoreCase("sldp") || schema.equalsIgnoreCase("ws"))
            return 80;
        if (schema.equalsIgnoreCase("rtmp"))
            return 1935;
        return -1;
    }

    private void processTimeout(long nowUptime) {
        // Runs at most once per 2000 ms; each connection attached to a registered key decides for
        // itself whether it has been idle too long.
        if (nowUptime - lastInactivityCheckTime > 2000) {
            for (SelectionKey key : selector.keys()) {
                BaseConnection connection = (BaseConnection) key.attachment();
                if (connection == null) {
                    Log.e(TAG, "null connection");
                    continue;
                }
                connection.checkInactivity();
            }
            lastInactivityCheckTime = nowUptime;
        }
    }

    /**
     * Synchronized with the add*Request methods so a request added while the maps are drained
     * can't slip between the loops and clear. Throttled to once per 1000 ms, so a buffered request
     * can wait about a second plus one select timeout. Requests for ids no longer in connectionMap
     * are discarded by the clear.
     */
    private synchronized void processWaitingCommands(long nowUptime) {
        if (nowUptime - lastWaitingCommandsCheckTime < 1000)
            return;

        lastWaitingCommandsCheckTime = nowUptime;

        if (playMap != null) {
            for (int key : playMap.keySet()) {
                BaseConnection connection = connectionMap.get(key);
                if (connection != null) {
                    connection.play(playMap.get(key));
                }
            }
            playMap.clear();
        }

        if (cancelMap != null) {
            for (int key : cancelMap.keySet()) {
                BaseConnection connection = connectionMap.get(key);
                if (connection != null) {
                    connection.cancelPlay(cancelMap.get(key));
                }
            }
            cancelMap.clear();
        }
    }

    private void processWaitingConnects(long nowUptime) {
        // waiting connect attempts
        if (nowUptime - lastWaitingConnectsCheckTime >= 500) {
            lastWaitingConnectsCheckTime = nowUptime;

            BaseConnection connect;

            while((connect = connectionQueue.poll()) != null) {
                connect.connect();
            }
        }
    }

    private void processWaitingSenders(long nowUptime) {
        // waiting senders
        if (nowUptime - lastWaitingSendersCheckTime >= 200) {
            lastWaitingSendersCheckTime = nowUptime;
            Iterator<SelectionKey> keys = selector.keys().iterator();
            while(keys.hasNext()) {
                SelectionKey key = keys.next();
                if (!key.isValid())
                    continue;
                BaseConnection connection = (BaseConnection) key.attachment();
                if (connection == null) {
                    Log.e(TAG, "null connection");
                    continue;
                }
                if (connection.getPendingWrites() == 0) {
                    connection.sendPending();
                }
            }
        }
    }

    /**
     * Stamping all timers with the start time makes each task first run a full interval after the
     * thread starts.
     */
    private void resetTimers() {
        long nowUptime = SystemClock.uptimeMillis();
        lastWaitingConnectsCheckTime = nowUptime;
        lastWaitingSendersCheckTime = nowUptime;
        lastWaitingCommandsCheckTime = nowUptime;
        lastInactivityCheckTime = nowUptime;
    }

    private void startConnectionThread() {
        // Only one thread is ever running; repeated startConnection calls reuse it.
        if (connectionThread == null) {

            resetTimers();

            connectionThread = new Thread() {
                @Override public void run() {

                    Log.v(TAG, "connectionThread started");
                    try {
                        while(!isInterrupted()) {
                            // Blocks at most 250 ms so the periodic tasks run even with no network
                            // activity; a wakeup or interrupt returns it early.
                            selector.select(250);
                            Iterator<SelectionKey> keys = selector.selectedKeys().iterator();
                            while(keys.hasNext()) {
                                SelectionKey key = keys.next();
                                if (!key.isValid())
                                    continue;
                                key.readyOps();
                                BaseConnection connection = (BaseConnection) key.attachment();
                                if (connection == null) {
                                    Log.e(TAG, "connection is null");
                                    break;
                                }
                                connection.processKey(key);
                            }
                            // The selector never removes handled keys from the selected set
                            // itself; clearing it keeps the same events from being handled again
                            // next round.
                            selector.selectedKeys().clear();

                            long nowUptime = SystemClock.uptimeMillis();

                            processWaitingConnects(nowUptime);

                            processWaitingSenders(nowUptime);

                            processWaitingCommands(nowUptime);

                            processTimeout(nowUptime);
                        }
                    } catch (IOException e) {
                        // An IOException from select ends the loop and with it the thread.
                        e.printStackTrace();
                        Log.e(TAG, "connectionThread failed");
                    }
                }
            };
            connectionThread.start();
        }
    }

    /**
     * Interrupting makes select return and the loop test fail, so join returns once the current
     * round finishes.
     */
    private void stopConnectionThread() {
        if (connectionThread != null) {
            Log.v(TAG, "stop connectionThread");
            try {
                connectionThread.interrupt();
                connectionThread.join();
            } catch (InterruptedException ie) {
                // The join was interrupted, so the caller's interrupt status is restored; the
                // finally still clears the field, so a later startConnection creates a new thread.
                Thread.currentThread().interrupt(); // set interrupt flag
            } finally {
                connectionThread = null;
            }
            Log.v(TAG, "connectionThread stopped");
        }
    }

    /**
     * Starts new connection
     * @param streamConfig stream configuration holding the uri
     * @param client listener receiving stream data
     * @param listener listener receiving player events
     * @return positive connection identifier or -1 in case of error
     */
    synchronized int startConnection(StreamConfig streamConfig, StreamListener client, SldpPlayer.PlayerListener listener) {
        // Synchronized so concurrent calls get distinct ids and register under the id they
        // incremented; returns -1 on any parse failure or exception.
        String uri = streamConfig.uri;
        try {
            Uri uriObject = Uri.parse(uri);

            String schema = uriObject.getScheme();
            if(schema == null) {
                Log.e(TAG, "failed to parse scheme, uri=" + uriObject);
                return -1;
            }

            String host = uriObject.getHost();
            if(host == null) {
                Log.e(TAG, "failed to parse host, uri=" + uriObject);
                return -1;
            }

            int port = uriObject.getPort();
            // Uri reports -1 when the uri has no explicit port.
            if(port == -1) {
                port = findDefaultPort(schema);
            }

            ConnectionConfig config = new ConnectionConfig();
            // The id is taken here, so a uri rejected further down still uses up an id.
            config.id = ++connectionIdCounter;
            config.host = host;
            config.port = port;
            config.secure = isSecure(schema);

            BaseConnection connection;
            switch (SldpPlayer.parseScheme(uri)) {
                case RTMP:
                case SLDP: {
                    // scheme://host[:port]/app[/...]/stream
                    String[] bits = uri.split("/");
                    if (bits.length < 5) {
                        Log.e(TAG, "failed to get app & stream, uri=" + uriObject);
                        return -1;
                    }
                    config.app = bits[3];
                    for (int i = 4; i < bits.length - 1; i++) {
                        config.app += "/" + bits[i];
                    }
                    config.stream = bits[bits.length - 1];
                    // Both cases share the app/stream parsing; only the literal rtmp scheme gets
                    // RtmpConnection, every other scheme reaching here gets SldpConnection.
                    if (schema.equalsIgnoreCase("rtmp"))
                        connection = new RtmpConnection(config);
                    else
                        connection = new SldpConnection(config);
                    break;
                }
                case ICECAST: {
                    // http://[user:password@]host[:port]/mount
                    String auth = uriObject.getUserInfo();
                    if (auth != null) {
                        String[] bits = auth.split(":");
                        // User info is used only when it splits into exactly two parts at ':';
                        // otherwise username and password stay unset.
                        if (bits.length == 2) {
                            config.username = bits[0];
                            config.password = bits[1];
                        }
                    }
                    // Drops the leading '/' of the path, e.g. path "/radio.mp3" gives stream
                    // "radio.mp3".
                    config.stream = uriObject.getPath().substring(1);
                    connection = new IcecastConnection(config);
                    break;
                }
                default:
                    Log.e(TAG, "unsupported scheme=" + schema);
                    // unknown scheme
                    return -1;
            }

            // connectionIdCounter still equals config.id here because this method holds the lock.
            connectionMap.put(connectionIdCounter, connection);
            clientMap.put(connectionIdCounter, client);
            listenerMap.put(connectionIdCounter, listener);

            startConnectionThread();
            // The thread is started before queueing, and the wakeup that follows lets the queue be
            // drained without waiting out a full select timeout.
            connectionQueue.add(connection);

            // process connect request as soon as possible
            selector.wakeup();

        } catch (Exception ex) {
            ex.printStackTrace();
            return -1;
        }
        return connectionIdCounter;
    }

    Selector getSelector() {
        return selector;
    }

    /**
     * Buffered play and cancel requests are dropped under the lock, then the connection is closed
     * and both listeners are removed, so later dispatches for this id post nothing. Removing the
     * last connection stops and joins the network thread.
     */
    void stopConnection(int connectionId) {
        synchronized (this) {
            if (playMap != null)
                playMap.remove(connectionId);

            if (cancelMap != null)
                cancelMap.remove(connectionId);
        }

        BaseConnection connection = connectionMap.remove(connectionId);
        if(connection != null) {
            connection.close();
        }

        clientMap.remove(connectionId);

        listenerMap.remove(connectionId);

        if (connectionMap.isEmpty()) {
            stopConnectionThread();
        }
    }

    /**
     * Buffers a stream id to cancel, in arrival order, for processWaitingCommands to pass to
     * cancelPlay; ids not in connectionMap are ignored.
     */
    synchronized void addCancelRequest(int connectionId, int streamId) {
        if(connectionMap.containsKey(connectionId)) {
            if (!cancelMap.containsKey(connectionId)) {
                cancelMap.put(connectionId, new Vector<Integer>());
            }
            cancelMap.get(connectionId).add(streamId);
        }
    }

    /**
     * Buffers a play request the same way for connection.play; unknown connection ids are ignored.
     */
    synchronized void addPlayRequest(int connectionId, BaseConnection.PlayRequest playRequest) {
        if(connectionMap.containsKey(connectionId)) {
            if (!playMap.containsKey(connectionId)) {
                playMap.put(connectionId, new Vector<BaseConnection.PlayRequest>());
            }
            playMap.get(connectionId).add(playRequest);
        }
    }

    /**
     * The listener is looked up at call time and the callback is posted to its Handler, so it runs
     * on that handler's thread; with no listener or no handler the event is dropped.
     */
    void dispatchConnectionStateChanged(final int id, final SldpPlayer.CONNECTION_STATE state, final SldpPlayer.STATUS status, final JSONObject json) {
        Log.d(TAG, String.format("onConnectionStateChanged: id=%d state=%s status=%s", id, state, status));
        final SldpPlayer.PlayerListener listener = listenerMap.get(id);
        if (listener != null) {
            Handler handler = listener.getHandler();
            if (handler != null)
                handler.post(new Runnable() {
                    @Override public void run() {
                        listener.onConnectionStateChanged(id, state, status, json);
                    }
                });
        }
    }

    /**
     * Unlike addPlayRequest, hands the requests to the connection at once on the calling thread.
     */
    synchronized void startPlaying(int id, Vector<BaseConnection.PlayRequest> streams) {
        if(connectionMap.containsKey(id)) {
            BaseConnection connection = connectionMap.get(id);
            if (connection != null) {
                connection.play(streams);
            }
        }
    }

    /**
     * Same delivery path as dispatchConnectionStateChanged, carrying RTMP metadata.
     */
    void dispatchRtmpMeta(final int id, final JSONObject json) {
        final SldpPlayer.PlayerListener listener = listenerMap.get(id);
        if (listener != null) {
            Handler handler = listener.getHandler();
            if (handler != null)
                handler.post(new Runnable() {
                    @Override public void run() {
                        listener.onRtmpMeta(id, json);
                    }
                });
        }
    }

    /**
     * The meta array is passed to the listener as the same reference, not copied.
     */
    void dispatchIcyMeta(final int id, final byte[] meta) {
        final SldpPlayer.PlayerListener listener = listenerMap.get(id);
        if (listener != null) {
            Handler handler = listener.getHandler();
            if (handler != null)
                handler.post(new Runnable() {
                    @Override public void run() {
                        listener.onIcyMeta(id, meta);
                    }
                });
        }
    }

    /**
     * The same schemes that findDefaultPort maps to 443.
     */
    private static boolean isSecure(String schema) {
        return (schema.equalsIgnoreCase("https") || schema.equalsIgnoreCase("sldps") || schema.equalsIgnoreCase("wss"));
    }

    String getUserAgent() {
        return userAgent;
    }

    /**
     * The connection id must still be registered, and the track id must match one of its streams.
     */
    SldpPlayer.STREAM_TYPE getStreamType(int connectionId, int trackId) {
        return connectionMap.get(connectionId).getStreamById(trackId).getType();
    }

    List<StreamBuffer> getStreamBuffers(int connectionId) {
        // Returns a new list holding the connection's current streams; the id must still be
        // registered.
        return new ArrayList<>(connectionMap.get(connectionId).getStreams());
    }

    StreamListener getStreamListener(int connectionId) {
        return clientMap.get(connectionId);
    }
}
