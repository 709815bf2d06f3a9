package com.bravevel.effect;

import android.graphics.Bitmap;
import android.graphics.Color;

/**
 * Configuration object for background segmentation settings
 */
public class BravevelBackgroundSegmentationConfig implements Cloneable {
    /**
     * Modes for background segmentation
     */
    public enum Mode {
        /**
         * Values must stay unique, since fromValue returns the first match.
         */
        BLUR(0),
        COLOR(1),
        IMAGE(2),
        VIDEO(3);
        
        private final int value;
        
        Mode(int value) {
            this.value = value;
        }
        
        public int getValue() {
            return value;
        }
        
        /**
         * Unknown values fall back to BLUR instead of throwing or returning null.
         */
        public static Mode fromValue(int value) {
            for (Mode mode : values()) {
                if (mode.value == value) {
                    return mode;
                }
            }
            return BLUR; // Default
        }
    }
    
    // Segmentation mode
    public Mode mode = Mode.BLUR;
    
    // Blur strength
    public float blurStrength = 50.0f;
    
    // Replacement color (ARGB)
    public int replacementColor = 0xFF00FF00; // Green screen default
    
    // Replacement image
    public Bitmap replacementImage = null;
    
    // Replacement video path
    public String replacementVideoPath = null;
    
    /**
     * Create a new config with default values
     */
    public BravevelBackgroundSegmentationConfig() {
        // Default values are set in field declarations
    }
    
    /**
     * Create a new config with specified mode
     */
    public BravevelBackgroundSegmentationConfig(Mode mode) {
        // A null mode is stored as given.
        this.mode = mode;
    }
    
    /**
     * Helper method to convert ARGB color to RGB float values (0-1)
     *
     * @param color ARGB color value
     * @return Array of RGB float values
     */
    public static float[] colorToRGB(int color) {
        // Alpha is dropped and each channel is scaled to 0-1, so the default 0xFF00FF00 gives {0,
        // 1, 0}.
        return new float[] {
            Color.red(color) / 255.0f,
            Color.green(color) / 255.0f,
            Color.blue(color) / 255.0f
        };
    }
    
    /**
     * Create a shallow copy of this config
     *
     * @return A copy of this config
     */
    @Override
    public BravevelBackgroundSegmentationConfig clone() {
        try {
            // Fields are copied by reference, so the clone shares replacementImage with this
            // config.
            return (BravevelBackgroundSegmentationConfig) super.clone();
        } catch (CloneNotSupportedException e) {
            // This should never happen
            throw new RuntimeException(e);
        }
    }
}
