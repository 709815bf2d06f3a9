/*
 * Feeds frames to a native source object held in mNativeClassID, which is inherited from
 * BravevelSource. Frames arrive as one byte array, as three strided YUV plane buffers, or as
 * bitmaps with coordinate arrays for the tracked-lips path. Create allocates the id and Destroy
 * releases and zeroes it. finalize releases it if Destroy was skipped. The processing and rotation
 * calls pass the id through without checking it for 0, so Create must come first and none of them
 * may follow Destroy.
 */
package com.bravevel.effect.internal;

import android.graphics.Bitmap;

import java.nio.ByteBuffer;

public class BravevelSourceRawData extends BravevelSource {

    /**
     * Rotation codes are step indices, not degrees: 90 degrees is 1 and 180 is 2.
     */
    public static final int ROTATION_0 = 0;
    public static final int ROTATION_90 = 1;
    public static final int ROTATION_180 = 2;

    public static BravevelSourceRawData Create(){
        BravevelSourceRawData sourceRawData = new BravevelSourceRawData();
        // mNativeClassID comes from BravevelSource, and a native object is made only while it is
        // still 0. This never returns null; the id stays 0 if nativeCreate returns 0.
        if(sourceRawData.mNativeClassID != 0){
            return sourceRawData;
        }
        sourceRawData.mNativeClassID = nativeCreate();
        return sourceRawData;
    }

    /**
     * Passes the camera facing flag to the native layer.
     * @param isFrontFacing camera facing flag
     */
    public static void setCameraFacing(boolean isFrontFacing) {
        nativeSetCameraFacing(isFrontFacing);
    }

    @Override
    public void Destroy() {
        if (mNativeClassID != 0) {
            nativeDestroy(mNativeClassID);
            mNativeClassID = 0;
        }
    }

    /**
     * All arguments go to the native layer as given, with no checks on size or length here.
     */
    public void ProcessData(byte[] bytes,int width,int height,int rotation,int elemSize){
        nativeProcessData(mNativeClassID,bytes,width,height,rotation,elemSize);
    }

    /**
     * Process a frame given as three separate plane buffers with their row and pixel strides.
     */
    public void ProcessData(ByteBuffer yBuffer, ByteBuffer uBuffer, ByteBuffer vBuffer,
                            int width, int height, int yRowStride, int uRowStride, int vRowStride,
                            int uPixelStride, int vPixelStride, int rotation) {
        // Row strides allow padded rows, and a pixel stride of 2 means U or V samples sit every
        // other byte. The arguments map to the native parameters by position, so the Java u names
        // land in the native uv slots.
        nativeProcessDataYUV(mNativeClassID, yBuffer, uBuffer, vBuffer, width, height,
                yRowStride, uRowStride, vRowStride, uPixelStride, vPixelStride, rotation);
    }

    public void SetRotation(int angle){
        nativeSetRotation(mNativeClassID,angle);
    }

    /**
     * Unlike the sink classes, this override declares no checked exception, and it ignores any
     * exception from nativeFinalize.
     */
    @Override
    public void finalize() {
        try {
            if (mNativeClassID != 0) {
                nativeFinalize(mNativeClassID);
            }
        }catch (Exception e) {

        }finally {
            super.finalize();
        }
    }

    /**
     * Hands both bitmaps and all three coordinate arrays to one native call along with
     * mNativeClassID. It returns that call's success flag, and no null or length checks happen on
     * the Java side.
     */
    public boolean processTrackedLipsFrame(final Bitmap cameraFrame,
                                           final float[] inputXY,
                                           final float[] outputXY,
                                           final Bitmap orfaceFrame,
                                           final float[] orfaceOutputXY) {
        return nativeProcessTrackedLipsFrame(
                mNativeClassID,
                cameraFrame,
                inputXY,
                outputXY,
                orfaceFrame,
                orfaceOutputXY
        );
    }

    private static native long nativeCreate();

    private static native void nativeDestroy(long nativeClassID);

    private static native void nativeFinalize(long nativeClassID);

    // Static camera facing setter
    public static native void nativeSetCameraFacing(boolean isFrontFacing);

    private static native void nativeProcessData(long nativeClassID, byte[] i420Data, int width, int height, int rotation, int elemSize);

    private static native void nativeProcessDataYUV(long nativeClassID, ByteBuffer yBuffer, ByteBuffer uBuffer, ByteBuffer vBuffer,
                                              int width, int height, int yRowStride, int uvRowStride, int vRowStride,
                                              int uvPixelStride, int vPixelStride, int rotation);

    private static native void nativeSetRotation(long nativeClassID,int rotation);

    private static native boolean nativeProcessTrackedLipsFrame(
            long nativeClassID,
            Bitmap cameraFrame,
            float[] inputXY,
            float[] outputXY,
            Bitmap orfaceFrame,
            float[] orfaceOutputXY
    );
}
