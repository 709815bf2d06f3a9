/*
 * Tests the mouth-region maths of BravevelLipsGeometry on landmarks from LipsTestData.
 * fromLandmarks turns normalized uv pairs plus a frame size into a square Roi around the mouth, or
 * null when the input can't be used. RoiStabilizer eases small moves between successive Rois and
 * follows large ones. crop samples a Roi into an RGB float buffer and an opaque ARGB preview of a
 * given size.
 */
package com.bravevel.effect.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;

import com.bravevel.effect.api.BravevelLipsGeometry.Roi;

import java.util.Arrays;

import org.junit.Test;

public class BravevelLipsGeometryTest {

    @Test
    public void regionFromLandmarksIsASquareAroundTheMouth() {
        // On 200 px the corners at u 0.4 and 0.6 are 40 px apart, and lips at v ±0.02 are 8 px
        // apart.
        Roi roi = BravevelLipsGeometry.fromLandmarks(LipsTestData.landmarks(0.5f, 0.5f), 200, 200);

        assertEquals(40f, roi.mouthWidth, 1e-3f);
        // The 40 x 8 box gives a side of 40 * 1.6 = 64, centred on the box.
        assertEquals(64f, roi.side, 1e-3f);
        // The centre at 100 minus half the 64 px side gives 68 on both axes.
        assertEquals(68f, roi.x, 1e-3f);
        assertEquals(68f, roi.y, 1e-3f);
        // Openness is the 8 px lip gap over the 40 px width, which is 0.2.
        assertEquals(0.2f, roi.openness, 1e-4f);
        // Both corners share one v, so the mouth is level and the angle is zero.
        assertEquals(0f, roi.angle, 1e-6f);
    }

    @Test
    public void unusableLandmarksGiveNoRegion() {
        float[] landmarks = LipsTestData.landmarks(0.5f, 0.5f);
        // Dropping the last pair, leaving 830 of 832 floats, is enough to get null.
        assertNull(BravevelLipsGeometry.fromLandmarks(Arrays.copyOf(landmarks, 830), 200, 200));
        // A frame 1 px wide is refused even with good landmarks.
        assertNull(BravevelLipsGeometry.fromLandmarks(landmarks, 1, 200));
        // A single NaN, here the u of corner 61, rejects the whole set.
        landmarks[61 * 2] = Float.NaN;
        assertNull(BravevelLipsGeometry.fromLandmarks(landmarks, 200, 200));
        // A mouth narrower than 2 px is rejected.
        assertNull(BravevelLipsGeometry.fromLandmarks(LipsTestData.landmarks(0.5f, 0.5f), 8, 8));
    }

    @Test
    public void stabilizerDampsJitterAndFollowsRealMotion() {
        BravevelLipsGeometry.RoiStabilizer stabilizer = new BravevelLipsGeometry.RoiStabilizer();
        Roi first = BravevelLipsGeometry.fromLandmarks(LipsTestData.landmarks(0.5f, 0.5f), 200, 200);
        // The first Roi has nothing to ease toward, so the same object comes back.
        assertSame(first, stabilizer.apply(first));

        // A 1 px move is under 2% of the 64 px side, so the box eases 35% toward it.
        Roi jitter = BravevelLipsGeometry.fromLandmarks(LipsTestData.landmarks(0.505f, 0.5f), 200, 200);
        Roi eased = stabilizer.apply(jitter);
        assertEquals(first.x + (jitter.x - first.x) * 0.35f, eased.x, 1e-3f);
        // Only the box position is eased, while the centre stays that of the new landmarks.
        assertEquals(jitter.centerX, eased.centerX, 1e-6f);

        Roi moved = BravevelLipsGeometry.fromLandmarks(LipsTestData.landmarks(0.6f, 0.5f), 200, 200);
        // A 20 px move is far above 2% of the side, so the stabilizer jumps and returns the new
        // Roi itself.
        assertSame(moved, stabilizer.apply(moved));
        // A null input passes through as null.
        assertNull(stabilizer.apply(null));
    }

    @Test
    public void cropSamplesTheRegionIntoOpaqueRgb() {
        // On a 40 px frame the mouth is 8 px wide, so the 12.8 px box is sampled up to 32 x 32.
        Roi roi = BravevelLipsGeometry.fromLandmarks(LipsTestData.landmarks(0.5f, 0.5f), 40, 40);
        int[] source = new int[40 * 40];
        Arrays.fill(source, 0x20FF8000);
        float[] rgb = new float[32 * 32 * 3];
        int[] preview = new int[32 * 32];

        BravevelLipsGeometry.crop(source, roi, rgb, preview, 32);

        // The source alpha is ignored and the preview is opaque.
        assertEquals(0xFFFF8000, preview[0]);
        assertEquals(0xFFFF8000, preview[preview.length - 1]);
        // The RGB buffer holds three floats per pixel in 0..1: FF gives 1, 80 gives 128/255 and 00
        // gives 0.
        assertEquals(1f, rgb[0], 1e-6f);
        assertEquals(128f / 255f, rgb[1], 1e-6f);
        assertEquals(0f, rgb[2], 1e-6f);
        // A ten-pixel source is refused.
        assertThrows(IllegalArgumentException.class,
                () -> BravevelLipsGeometry.crop(new int[10], roi, rgb, preview, 32));
        // Buffers sized for 32 don't match a requested size of 16 and are refused, even though
        // they are larger than needed.
        assertThrows(IllegalArgumentException.class,
                () -> BravevelLipsGeometry.crop(source, roi, rgb, preview, 16));
    }
}
