/*
 * Wraps a native render sink by its handle: the constructor creates it, the getters read its
 * output size, and Destroy releases it, leaving the handle at 0 for every later call.
 */
package com.bravevel.effect.internal;

/**
 * The render sink: the end of every preview graph. Its output size is known once a frame has
 * been rendered.
 */
public class BravevelSinkRawData implements BravevelSink {

    protected volatile long nativeHandle = 0;

    public BravevelSinkRawData() {
        nativeHandle = nativeCreate();
    }

    /**
     * Never null; a failed native create leaves getNativeClassID() at 0, and the graph then
     * skips its links.
     */
    public static BravevelSinkRawData Create() {
        return new BravevelSinkRawData();
    }

    public void Destroy() {
        long handle;
        // Taken and zeroed under the lock, so two Destroy calls cannot both release the handle;
        // readers see 0 through the volatile field.
        synchronized (this) {
            handle = nativeHandle;
            nativeHandle = 0;
        }
        if (handle != 0) {
            nativeDestroy(handle);
        }
    }

    /**
     * 0 until a frame has been rendered.
     */
    public int GetWidth() {
        long handle = nativeHandle;
        return handle == 0 ? 0 : nativeGetWidth(handle);
    }

    public int GetHeight() {
        long handle = nativeHandle;
        return handle == 0 ? 0 : nativeGetHeight(handle);
    }

    @Override
    public void finalize() throws Throwable {
        try {
            // The handle reaches nativeFinalize only when Destroy has not already zeroed it.
            if (nativeHandle != 0) {
                nativeFinalize(nativeHandle);
            }
        } catch (Exception ignored) {
        } finally {
            super.finalize();
        }
    }

    @Override
    public long getNativeClassID() {
        return nativeHandle;
    }

    private static native long nativeCreate();

    private static native void nativeDestroy(long nativeHandle);

    private static native void nativeFinalize(long nativeHandle);

    private static native int nativeGetWidth(long nativeHandle);

    private static native int nativeGetHeight(long nativeHandle);
}
