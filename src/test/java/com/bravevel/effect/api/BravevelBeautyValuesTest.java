/*
 * Checks the static value helpers of BravevelBeauty without Android. unit clamps to 0..1,
 * signedUnit to -1..1 and doubleUnit to 0..2, and each maps NaN and the infinities to 0. The
 * lipstick checks accept styles 0, 1, 2 and 4 and refuse 3 and 5. resolveLipstickColor turns an
 * ARGB int, or null, into an RGB float triple.
 */
package com.bravevel.effect.api;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.junit.Test;

/** The value rules every beauty setter applies on the caller's thread. */
public class BravevelBeautyValuesTest {

    @Test
    public void valuesAreClampedAndNonFiniteOnesBecomeZero() {
        assertEquals(1f, BravevelBeauty.unit(1.5f), 0f);
        assertEquals(0f, BravevelBeauty.unit(-0.2f), 0f);
        assertEquals(0.3f, BravevelBeauty.unit(0.3f), 0f);
        // Infinity is not clamped to the upper bound 1 but replaced by 0, so a non-finite input
        // never saturates a value.
        assertEquals(0f, BravevelBeauty.unit(Float.POSITIVE_INFINITY), 0f);
        assertEquals(-1f, BravevelBeauty.signedUnit(-3f), 0f);
        assertEquals(-0.4f, BravevelBeauty.signedUnit(-0.4f), 0f);
        assertEquals(0f, BravevelBeauty.signedUnit(Float.NaN), 0f);
        assertEquals(2f, BravevelBeauty.doubleUnit(2.5f), 0f);
        assertEquals(1.3f, BravevelBeauty.doubleUnit(1.3f), 0f);
        assertEquals(0f, BravevelBeauty.doubleUnit(-1f), 0f);
        assertEquals(0f, BravevelBeauty.doubleUnit(Float.NEGATIVE_INFINITY), 0f);
    }

    @Test
    public void lipstickStyleIsCheckedAndItsColourResolved() {
        // The accepted styles are not contiguous: 4 passes here while 3 is refused below.
        for (int style : new int[]{0, 1, 2, 4}) BravevelBeauty.requireLipstickStyle(style);
        IllegalArgumentException refused = assertThrows(IllegalArgumentException.class,
                () -> BravevelBeauty.requireLipstickStyle(3));
        assertEquals("Lipstick style must be Classic, Matte, Natural, or Beauty V3", refused.getMessage());
        // resolveLipstickColor applies the same style check, so an unknown style fails before any
        // colour is used.
        assertThrows(IllegalArgumentException.class, () -> BravevelBeauty.resolveLipstickColor(5, 0xFF000000));

        // A colour's alpha is ignored; without one each style has its own default.
        assertArrayEquals(new float[]{1f, 128 / 255f, 0f},
                BravevelBeauty.resolveLipstickColor(BravevelBeauty.LIPSTICK_MATTE, 0x00FF8000), 0f);
        assertArrayEquals(new float[]{0.80f, 0.28f, 0.34f},
                BravevelBeauty.resolveLipstickColor(BravevelBeauty.LIPSTICK_MATTE, null), 0f);
        assertArrayEquals(new float[]{0.72f, 0.36f, 0.38f},
                BravevelBeauty.resolveLipstickColor(BravevelBeauty.LIPSTICK_NATURAL, null), 0f);
        // Classic and Beauty V3 have the same default colour.
        assertArrayEquals(BravevelBeauty.resolveLipstickColor(BravevelBeauty.LIPSTICK_CLASSIC, null),
                BravevelBeauty.resolveLipstickColor(BravevelBeauty.LIPSTICK_BEAUTY_V3, null), 0f);
    }
}
