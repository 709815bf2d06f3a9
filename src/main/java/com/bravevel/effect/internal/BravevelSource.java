/*
 * Base class holding a graph node's native handle and linking it to sinks or dropping all its
 * links through native calls. This class never sets the handle itself, so links from a plain
 * BravevelSource are always skipped.
 */
package com.bravevel.effect.internal;

/**
 * A node of the native filter graph that feeds one or more sinks. Subclasses create and release
 * the native object behind mNativeClassID; links are made and dropped on the GL thread.
 */
public class BravevelSource {
    /**
     * 0 until a subclass creates its native object, and again after Destroy.
     */
    protected volatile long mNativeClassID = 0;

    /**
     * A source may feed several sinks, e.g. the render sink and the surface sink. Links to or
     * from a node without a native object are skipped.
     */
    public void AddSink(BravevelSink sink) {
        // Read once into a local, so a concurrent Destroy zeroing the field cannot change it
        // between the check and the native call.
        long handle = mNativeClassID;
        if (handle == 0 || sink == null) return;
        long sinkHandle = sink.getNativeClassID();
        if (sinkHandle != 0) {
            nativeAddSink(handle, sinkHandle);
        }
    }

    /**
     * Safe on a destroyed node, so rewiring can unlink every known node unconditionally.
     */
    public void RemoveAllSinks() {
        long handle = mNativeClassID;
        if (handle != 0) {
            nativeRemoveAllSinks(handle);
        }
    }

    /**
     * Subclasses own their native objects and release them here.
     */
    public void Destroy() {
    }

    /**
     * Object.finalize does nothing; this override only drops its throws clause, so subclasses can
     * chain to it from their own finalize.
     */
    @Override
    public void finalize() {
    }

    private static native void nativeAddSink(long sourceHandle, long sinkHandle);

    private static native void nativeRemoveAllSinks(long sourceHandle);
}
