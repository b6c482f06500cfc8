package com.dorsara.libsldp;

/**
 * Renderer lifecycle: INITIALIZED once the output exists, STARTED when the thread runs, FAILED on
 * a decoder or output error.
 */
enum RENDER_STATE {
    INITIALIZED,
    STARTED,
    FAILED
}
