/*
 * Forwards background-source events to the bravevel native library, which keeps the state. Filter
 * and effect apply/clear calls, manual requests and the licensing flag write to that state.
 * primarySource and isBackgroundActive read it back. primarySource returns the native int without
 * any mapping or range check.
 */
package com.bravevel.effect.internal;

/**
 * Java front for background policy state held in the bravevel native library; each method only
 * forwards its arguments.
 */
public final class BravevelBackgroundPolicy {
    public static final int SOURCE_NONE = 0;
    public static final int SOURCE_AUTO = 1;
    public static final int SOURCE_MANUAL = 2;
    public static final int SOURCE_AR = 3;
    public static final int SOURCE_FILTER = 4;

    static {
        // A load failure is swallowed, so the class still initializes, but any native method
        // called afterwards throws UnsatisfiedLinkError.
        try {
            System.loadLibrary("bravevel");
        } catch (Throwable ignored) {
        }
    }

    private BravevelBackgroundPolicy() {
    }

    /**
     * These two flags have no other Java setter, so this is the only way to set them. It sets
     * manifest exemption on and AR eviction of filter backgrounds off.
     */
    public static void configureDefaults() {
        nativeSetExemptManifestFromLicense(true);
        nativeSetArEvictsFilterBackground(false);
    }

    public static void reset() {
        nativeReset();
    }

    public static void setAdvancedFiltersLicensed(boolean licensed) {
        nativeSetAdvancedFiltersLicensed(licensed);
    }

    public static void filterApplied(String filterId, boolean usesSegment, boolean requiresManualMask) {
        // A null id is sent as the empty string, here and in the three methods below, so the
        // native side never receives null.
        nativeFilterApplied(filterId == null ? "" : filterId, usesSegment, requiresManualMask);
    }

    public static void filterCleared(String filterId, boolean restoreAutomaticOwner) {
        nativeFilterCleared(filterId == null ? "" : filterId, restoreAutomaticOwner);
    }

    public static void effectApplied(
        String effectId,
        boolean usesSegment,
        boolean requiresManualMask
    ) {
        nativeEffectApplied(effectId == null ? "" : effectId, usesSegment, requiresManualMask);
    }

    public static void effectCleared(String effectId) {
        nativeEffectCleared(effectId == null ? "" : effectId);
    }

    /**
     * Returns the native result unchanged; this class keeps no record of whether a manual request
     * succeeded.
     */
    public static boolean requestManual() {
        return nativeRequestManual();
    }

    public static void clearManual() {
        nativeClearManual();
    }

    public static int primarySource() {
        return nativePrimarySource();
    }

    public static boolean isBackgroundActive() {
        return nativeIsBackgroundActive();
    }

    private static native void nativeReset();
    private static native void nativeSetAdvancedFiltersLicensed(boolean licensed);
    private static native void nativeFilterApplied(
        String filterId,
        boolean usesSegment,
        boolean requiresManualMask
    );
    private static native void nativeFilterCleared(String filterId, boolean restoreAutomaticOwner);
    private static native void nativeEffectApplied(
        String effectId,
        boolean usesSegment,
        boolean requiresManualMask
    );
    private static native void nativeEffectCleared(String effectId);
    private static native boolean nativeRequestManual();
    private static native void nativeClearManual();
    private static native int nativePrimarySource();
    private static native boolean nativeIsBackgroundActive();
    private static native void nativeSetExemptManifestFromLicense(boolean exempt);
    private static native void nativeSetArEvictsFilterBackground(boolean evict);
}
