package com.dorsara.libsldp;

import android.os.Handler;

/**
 * Receives render state changes from the audio and video renderer threads, on its own handler.
 */
interface RendererListener {
    Handler getHandler();

    void onVideoRenderStateChanged(RENDER_STATE state);

    void onAudioRenderStateChanged(RENDER_STATE state);
}
