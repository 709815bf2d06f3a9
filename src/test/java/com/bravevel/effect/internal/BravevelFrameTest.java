/*
 * Tests the frame helpers on Bravevel under Robolectric, checking sizes and identities rather than
 * pixels. rotateRgbaImage returns its input when width x height x 4 doesn't match the buffer, and
 * reuses a caller's output only when its length is exact. yuv420ToRgba returns null for a missing
 * plane or a zero size, and otherwise returns a width x height x 4 array. calculateRotation
 * combines the sensor angle with the display rotation, adding it for the front camera and
 * subtracting it for the back.
 */
package com.bravevel.effect.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.Surface;

import java.nio.ByteBuffer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Frame utilities: their size, argument and rotation rules; the stand-in fills no pixel. */
@RunWith(RobolectricTestRunner.class)
public class BravevelFrameTest {

    @Test
    public void rotationReturnsUnrotatableFramesAsTheyAreAndReusesOnlyAnExactOutput() {
        byte[] frame = new byte[4 * 3 * 4];
        // 5 x 3 x 4 is 60, not the 48-byte buffer, so the frame comes back unchanged.
        assertSame(frame, Bravevel.rotateRgbaImage(frame, 5, 3, 90, null));

        byte[] out = new byte[frame.length];
        assertSame(out, Bravevel.rotateRgbaImage(frame, 4, 3, 90, out));
        byte[] small = new byte[8];
        // An 8-byte output is too small, so a new array of the full 48 bytes is returned.
        byte[] rotated = Bravevel.rotateRgbaImage(frame, 4, 3, 180, small);
        assertNotSame(small, rotated);
        assertEquals(frame.length, rotated.length);
        // The overload without an output allocates a new array here rather than returning the
        // input.
        rotated = Bravevel.rotateRgbaImage(frame, 4, 3, 270);
        assertNotSame(frame, rotated);
        assertEquals(frame.length, rotated.length);
    }

    @Test
    public void yuvConversionChecksItsArguments() {
        ByteBuffer plane = ByteBuffer.allocateDirect(16);
        assertNull(Bravevel.yuv420ToRgba(null, plane, plane, 4, 4, 4, 2, 2, 1, 1, 1));
        assertNull(Bravevel.yuv420ToRgba(plane, plane, plane, 0, 4, 4, 2, 2, 1, 1, 1));
        assertEquals(4 * 4 * 4, Bravevel.yuv420ToRgba(plane, plane, plane, 4, 4, 4, 2, 2, 1, 1, 1).length);
    }

    @Test
    public void rotationAddsTheDisplayForTheFrontCameraAndSubtractsItForTheBack() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        assertTrue(Bravevel.isFrontCamera(0));
        assertFalse(Bravevel.isFrontCamera(1));
        // At display rotation 0 the sensor angle passes through for either camera.
        assertEquals(270, Bravevel.calculateRotation(activity, 270, true));
        assertEquals(90, Bravevel.calculateRotation(activity, 90, false));

        shadowOf(activity.getWindowManager().getDefaultDisplay()).setRotation(Surface.ROTATION_90);
        // At display rotation 90 the front camera gives (270 + 90) mod 360 = 0, and the back gives
        // 270 - 90 = 180 and 90 - 90 = 0.
        assertEquals(0, Bravevel.calculateRotation(activity, 270, true));
        assertEquals(180, Bravevel.calculateRotation(activity, 270, false));
        assertEquals(0, Bravevel.calculateRotation(activity, 90, false));
    }
}
