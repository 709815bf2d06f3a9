package com.bravevel.effect;

/**
 * Active state of the camera pipeline.
 */
public class BravevelPipelineState {
    /**
     * Each value is the integer code used by getValue and fromValue; renumbering changes what
     * every stored code means. Unknown codes map to IDLE.
     */
    public enum Mode {
        IDLE(0),
        EFFECTS_FILTERS(1),
        FILTERS_BACKGROUND(2),
        BEAUTY_FILTERS(3),
        BEAUTY_BACKGROUND(4);

        private final int value;
        Mode(int v) { this.value = v; }
        public int getValue() { return value; }

        public static Mode fromValue(int v) {
            for (Mode m : values()) if (m.value == v) return m;
            return IDLE;
        }
    }

    public enum BackgroundSource {
        NONE(0),
        MANUAL(1),
        FILTER(2),
        PACKAGE(3),
        EFFECT(4);

        private final int value;
        BackgroundSource(int v) { this.value = v; }
        public int getValue() { return value; }

        /**
         * Unknown codes map to NONE.
         */
        public static BackgroundSource fromValue(int v) {
            for (BackgroundSource s : values()) if (s.value == v) return s;
            return NONE;
        }
    }

    /**
     * Fields are public and mutable; the getters return exactly what was assigned.
     */
    public Mode mode = Mode.IDLE;
    public String activeFilterPath = null;
    public String activeEffectPath = null;
    public BravevelBackgroundSegmentationConfig activeBackgroundConfig = null;
    public boolean backgroundActive = false;
    /** Source of the background in {@link #activeBackgroundConfig}; NONE by default. */
    public BackgroundSource backgroundSource = BackgroundSource.NONE;
    /** Path of the background package the background came from, or null. */
    public String activeBackgroundPackagePath = null;

    public BravevelPipelineState() {}

    public Mode getMode() { return mode; }
    public String getActiveFilterPath() { return activeFilterPath; }
    public String getActiveEffectPath() { return activeEffectPath; }
    public boolean isBackgroundActive() { return backgroundActive; }
    /** Returns the active background config, or null. */
    public BravevelBackgroundSegmentationConfig getActiveBackgroundConfig() {
        return activeBackgroundConfig;
    }

    /** Source of the background in {@link #getActiveBackgroundConfig()}, or {@code NONE}. */
    public BackgroundSource getBackgroundSource() {
        return backgroundSource;
    }

    /** Path of the background package, or null. */
    public String getActiveBackgroundPackagePath() {
        return activeBackgroundPackagePath;
    }
}
