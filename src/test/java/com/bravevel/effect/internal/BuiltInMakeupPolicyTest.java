/*
 * Tests the static makeup rules of BuiltInMakeupPolicy: intensity clamping per style with
 * non-finite values becoming 0, the enabled check, and style-index bounds with a named error
 * message.
 */
package com.bravevel.effect.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.junit.Test;

public class BuiltInMakeupPolicyTest {

    @Test
    public void intensityIsClampedPerStyle() {
        // Styles 0 and 2 allow up to 2, style 1 is capped at 1, and a negative value becomes 0.
        assertEquals(1.5f, BuiltInMakeupPolicy.clampMakeupIntensity(2, 1.5f), 0f);
        assertEquals(2f, BuiltInMakeupPolicy.clampMakeupIntensity(0, 9f), 0f);
        assertEquals(1f, BuiltInMakeupPolicy.clampMakeupIntensity(1, 1.5f), 0f);
        assertEquals(0f, BuiltInMakeupPolicy.clampMakeupIntensity(3, -0.5f), 0f);
        assertEquals(0f, BuiltInMakeupPolicy.clampMakeupIntensity(0, Float.POSITIVE_INFINITY), 0f);
        assertEquals(1f, BuiltInMakeupPolicy.clamp01(4f), 0f);
    }

    @Test
    public void aLicensedCallAnswersTheEnabledFlag() {
        // With the first argument true, the call returns the second one unchanged.
        assertEquals(false, BuiltInMakeupPolicy.requireEnabled(true, false));
    }

    @Test
    public void styleMustBeInRange() {
        // Index 4 is the last one allowed; the message gives the inclusive range 0..4.
        BuiltInMakeupPolicy.requireStyle(4, BuiltInMakeupPolicy.MAKEUP_STYLE_COUNT, "Lipstick");
        IllegalArgumentException outside = assertThrows(IllegalArgumentException.class,
                () -> BuiltInMakeupPolicy.requireStyle(5, BuiltInMakeupPolicy.MAKEUP_STYLE_COUNT, "Lipstick"));
        assertEquals("Lipstick style must be in range 0..4", outside.getMessage());
        // Negative indices are refused for the preset count too.
        assertThrows(IllegalArgumentException.class,
                () -> BuiltInMakeupPolicy.requireStyle(-1, BuiltInMakeupPolicy.MAKEUP_PRESET_COUNT, "Preset"));
    }
}
