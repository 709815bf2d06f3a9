/*
 * Drives a native renderer that draws into an Android Surface. It binds or sets the surface,
 * releases it, sets fill and mirror modes, and reads a count of presented frames. The handle is
 * volatile and every mutating method is synchronized, so Destroy and those methods cannot
 * interleave. Once Destroy zeroes the handle, each later call returns early with false, 0 or
 * nothing.
 */
package com.bravevel.effect.internal;

import android.view.Surface;

public class BravevelSinkSurface implements BravevelSink {
    /**
     * volatile so getNativeClassID and finalize, which take no lock, still see the zero written by
     * Destroy.
     */
    protected volatile  long nativeHandle = 0;

    /**
     * Values for SetFillMode; they are passed to the native layer unchanged.
     */
    public static final int FILL_MODE_STRETCH = 0;
    public static final int FILL_MODE_FIT = 1;
    public static final int FILL_MODE_CROP = 2;

    /**
     * Mirror override codes for SetMirrorOverride: as rendered, or flipped horizontally.
     */
    public static final int MIRROR_NONE = 0;
    public static final int MIRROR_HORIZONTAL = 1;

    public BravevelSinkSurface() {
        if (nativeHandle != 0) {
            return;
        }
        nativeHandle = nativeCreate();
    }

    /**
     * Never returns null; a failed native create shows up only as getNativeClassID returning 0.
     */
    public static BravevelSinkSurface Create() {
        return new BravevelSinkSurface();
    }

    /**
     * The handle is swapped to 0 under the lock and destroyed outside it. Concurrent calls
     * therefore destroy it at most once, and synchronized methods entered afterwards see 0.
     */
    public void Destroy() {
        long handle;
        synchronized (this) {
            handle = nativeHandle;
            nativeHandle = 0;
        }
        if (handle != 0) {
            nativeDestroy(handle);
        }
    }

    /**
     * Rejects a null or invalid surface, or a non-positive size, before reaching native code. For
     * example, width 0 returns false at once.
     */
    public synchronized boolean bindSurface(final Surface surface, final int width, final int height) {
        if (nativeHandle == 0 || surface == null || !surface.isValid() || width <= 0 || height <= 0) {
            return false;
        }
        return nativeBindSurface(nativeHandle, surface, width, height);
    }

    public synchronized void ReleaseSurface() {
        if (nativeHandle == 0) return;
        nativeReleaseSurface(nativeHandle);
    }


    @Override
    public void finalize() throws Throwable {
        try {
            if (nativeHandle != 0) {
                nativeFinalize(nativeHandle);
            }
        }catch (Exception ignored){

        }finally {
            super.finalize();
        }
    }

    @Override
    public long getNativeClassID() {
        return nativeHandle;
    }

    private static native long nativeCreate();

    private static native void nativeDestroy(long nativeHandle);

    private static native boolean nativeBindSurface(long nativeHandle, final Surface surface, final int width, final int height);

    private static native void nativeReleaseSurface(long nativeHandle);

    private static native void nativeFinalize(long nativeHandle);
    /**
     * Checks less than bindSurface: it does not test surface validity or size, and it reports no
     * result.
     */
    public synchronized void SetSurface(final Surface surface, final int width, final int height) {
        if (nativeHandle == 0 || surface == null) return;
        nativeSetSurface(nativeHandle, surface, width, height);
    }

    /**
     * 0 is returned both after Destroy and when nothing has been presented, so the two cases look
     * the same.
     */
    public synchronized long getPresentedFrameCount() {
        if (nativeHandle == 0) return 0;
        return nativeGetPresentedFrameCount(nativeHandle);
    }

    public synchronized void SetMirrorOverride(int mirrorMode) {
        if (nativeHandle == 0) return;
        nativeSetMirrorOverride(nativeHandle, mirrorMode);
    }

    public synchronized void SetFillMode(int fillMode) {
        if (nativeHandle == 0) return;
        nativeSetFillMode(nativeHandle, fillMode);
    }

    private static native void nativeSetSurface(long nativeHandle, final Surface surface, final int width, final int height);
    private static native void nativeSetMirrorOverride(long nativeHandle, int mirrorMode);
    private static native void nativeSetFillMode(long nativeHandle, int fillMode);
    private static native long nativeGetPresentedFrameCount(long nativeHandle);
}
