package com.bravevel.effect.internal;

/**
 * A node that can receive frames from a BravevelSource. The graph links nodes by their native
 * handles, so this is all a sink has to expose.
 */
public interface BravevelSink {
    /**
     * The native handle, or 0 once the node is destroyed or when creation failed.
     */
    long getNativeClassID();
}
