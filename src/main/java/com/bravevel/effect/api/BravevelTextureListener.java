/*
 * Callback receiving a rendered frame's texture id, size and nanosecond timestamp.
 */
package com.bravevel.effect.api;

public interface BravevelTextureListener {

    void onFrameAvailable(int textureId, int width, int height, long timestampNs);
}
