/*
 * Wraps a native object that yields I420 frames and hands them to Java three ways: copied into a
 * caller's array, copied into an internal array reused across calls, or as a ByteBuffer from the
 * native side. The constructor makes the handle and Destroy clears it. Every accessor checks the
 * handle first and returns false, 0 or null once it is 0.
 */
package com.bravevel.effect.internal;

import java.nio.ByteBuffer;

public class BravevelSinkRawDataYuv implements BravevelSink {

    protected long nativeHandle = 0;
    private byte[] i420Buffer = null;
    private int i420BufferCapacity = 0;
    
    public BravevelSinkRawDataYuv(){
        nativeHandle = nativeCreate();
    }

    /**
     * Returns null rather than an instance whose handle is 0, so callers of this factory never
     * hold a dead sink.
     */
    public static BravevelSinkRawDataYuv Create() {
        BravevelSinkRawDataYuv rawDataYuv = new BravevelSinkRawDataYuv();
        if (rawDataYuv.nativeHandle != 0) {
            return rawDataYuv;
        }
        return null;
    }


    /**
     * Zeroing the handle makes a repeated Destroy, and the later finalize, skip the native object.
     */
    public void Destroy() {
        if (nativeHandle != 0) {
            nativeDestroy(nativeHandle);
            nativeHandle = 0;
        }
        i420Buffer = null;
        i420BufferCapacity = 0;
    }

    public boolean FillI420Buffer(final byte[] outBuffer) {
        if (nativeHandle == 0 || outBuffer == null) return false;
        return nativeGetI420BufferToArray(nativeHandle, outBuffer);
    }

    public int GetWidth() {
        if (nativeHandle == 0) return 0;
        return nativeGetWidth(nativeHandle);
    }

    public int GetHeight() {
        if (nativeHandle == 0) return 0;
        return nativeGetHeight(nativeHandle);
    }

    public ByteBuffer GetI420BufferDirect() {
        if (nativeHandle == 0) return null;
        return nativeGetI420Buffer(nativeHandle);
    }

    /**
     * The array grows only when a frame needs more room. For example, 640x480 needs 460800 bytes,
     * and a later 320x240 frame reuses that longer array. The same array comes back each call, so
     * a caller that keeps the data must copy it first. Returns null if the native copy fails.
     */
    public byte[] GetI420BufferPooled() {
        if (nativeHandle == 0) return null;

        int bufferSize = GetI420BufferSize();
        if (bufferSize <= 0) return null;

        if (i420Buffer == null || i420BufferCapacity < bufferSize) {
            i420Buffer = new byte[bufferSize];
            i420BufferCapacity = bufferSize;
        }

        return nativeGetI420BufferToArray(nativeHandle, i420Buffer) ? i420Buffer : null;
    }

    public byte[] GetI420Buffer() {
        return GetI420BufferPooled();
    }

    /**
     * I420 stores a full-size Y plane plus two quarter-size chroma planes, so a frame takes 1.5
     * bytes per pixel: 640x480 gives 307200 + 153600 = 460800.
     */
    public int GetI420BufferSize() {
        int width = GetWidth();
        int height = GetHeight();
        if (width > 0 && height > 0) {
            return width * height * 3 / 2;
        }
        return 0;
    }

    /**
     * Covers instances that were never destroyed. A swallowed exception still lets super.finalize
     * run.
     */
    @Override
    public void finalize() throws Throwable {
        try {
            if (nativeHandle != 0) {
                nativeFinalize(nativeHandle);
            }
        }catch (Exception e){

        }finally{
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

    private static native boolean nativeGetI420BufferToArray(long nativeHandle, final byte[] outBuffer);

    private static native int nativeGetWidth(long nativeHandle);

    private static native int nativeGetHeight(long nativeHandle);

    private static native ByteBuffer nativeGetI420Buffer(long nativeHandle);
}
