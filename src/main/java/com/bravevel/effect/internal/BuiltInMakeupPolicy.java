/*
 * Static guards for built-in makeup: clamping values into range, a license gate, and style-index
 * validation. Each method either returns an adjusted value or throws, and holds no state.
 */
package com.bravevel.effect.internal;

final class BuiltInMakeupPolicy {
    static final int MAKEUP_STYLE_COUNT = 5;
    static final int MAKEUP_PRESET_COUNT = 7;

    private BuiltInMakeupPolicy() {
    }

    public static float clamp01(float value) {
        return Math.max(0f, Math.min(value, 1f));
    }

    public static float clampMakeupIntensity(int makeupType, float intensity) {
        // Infinities become 0 rather than the cap, so +Infinity yields 0, not 1 or 2.
        if (Float.isNaN(intensity) || Float.isInfinite(intensity)) return 0f;
        // Types 0 and 2 (lipstick, blusher) allow up to 2, every other type up to 1: type 1 at 1.5
        // gives 1.0, type 2 at 1.5 stays 1.5.
        float maxIntensity = (makeupType == 0 || makeupType == 2) ? 2f : 1f;
        return Math.max(0f, Math.min(intensity, maxIntensity));
    }

    /**
     * Throws whenever unlicensed, whatever enabled is. Otherwise enabled passes through unchanged.
     */
    public static boolean requireEnabled(boolean licensed, boolean enabled) {
        if (!licensed) {
            throw new IllegalStateException(
                "Invalid license. Cannot use beauty filters without a valid license."
            );
        }
        return enabled;
    }

    /**
     * Valid styles are 0..styleCount-1, so a count of 5 accepts 0 to 4, and a count of 0 rejects
     * every style.
     */
    public static void requireStyle(int style, int styleCount, String label) {
        if (style < 0 || style >= styleCount) {
            throw new IllegalArgumentException(
                label + " style must be in range 0.." + (styleCount - 1)
            );
        }
    }
}
