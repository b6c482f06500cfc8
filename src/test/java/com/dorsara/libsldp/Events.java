package com.dorsara.libsldp;

import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A player listener on the main looper that records what the player tests look for: each state as
 * "STATE/STATUS", "meta" for RTMP metadata, the last connection info, and the Icecast titles.
 */
class Events extends CopyOnWriteArrayList<String> implements SldpPlayer.PlayerListener {
    private final Handler handler = new Handler(Looper.getMainLooper());
    final List<String> titles = new CopyOnWriteArrayList<>();
    JSONObject info;
    int id;

    @Override
    public void onConnectionStateChanged(int id, SldpPlayer.CONNECTION_STATE state, SldpPlayer.STATUS status, JSONObject info) {
        add(state + "/" + status);
        this.info = info;
    }

    @Override
    public void onPlaybackStateChanged(SldpPlayer.PLAYBACK_STATE state, SldpPlayer.STATUS what, String message) {
        add(state + "/" + what);
    }

    @Override
    public void onRtmpMeta(int id, JSONObject data) {
        add("meta");
    }

    @Override
    public void onIcyMeta(int id, byte[] data) {
        titles.add(new String(data, StandardCharsets.UTF_8).trim());
    }

    @Override
    public Handler getHandler() {
        return handler;
    }
}
