package com.dorsara.libsldp;

/**
 * One decoded frame waiting in the render queue; presentationTimeMs uses the same time base as
 * startPts.
 */
class RenderItem {
    int index; // (output) buffer index
    long presentationTimeMs;
}
