package com.bravevel.effect;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import java.util.List;
import java.util.Map;

/**
 * Core singleton class for Bravevel effects functionality
 */
public class BravevelCore {
    private static final String TAG = "BravevelCore";
    /**
     * Volatile so the double-checked locking in shared() never hands other threads a partly built
     * instance.
     */
    private static volatile BravevelCore instance;

    private volatile boolean isInitialized = false;
    private BravevelEffectsEngine effectsEngine;
    private android.content.Context appContext;

    private BravevelCore() {
    }

    public static class BravevelEffectsWrapper {

        public void applyEffect(String effectPath, BravevelEffectsEngine.EffectCallback callback) {
            BravevelEffectsEngine.applyEffect(effectPath, callback);
        }

        public void removeEffect(BravevelEffectsEngine.EffectCallback callback) {
            BravevelEffectsEngine.removeEffect(callback);
        }

        public void applyEffect(String effectPath) {
            BravevelEffectsEngine.applyEffect(effectPath);
        }

        public void removeEffect() {
            BravevelEffectsEngine.removeEffect();
        }

        public boolean hasActiveEffect() {
            return BravevelEffectsEngine.hasActiveEffect();
        }

        public String getActiveEffect() {
            return BravevelEffectsEngine.getActiveEffect();
        }

        public Map<String, List<Map<String, Object>>> getInitialFilters() {
            return BravevelFilterManager.getInitialFilters();
        }
        public Map<String, List<Map<String, Object>>> getLocalFilters() {
            return BravevelFilterManager.getFiltersGroupedByType();
        }
        /**
         * Load preview image for a filter
         */
        public Bitmap loadPreviewImageForFilter(String localPath) {
            return BravevelFilterManager.loadPreviewImageForFilter(localPath);
        }

        /**
         * Refresh filters
         */
        public void refreshFilters() {
            BravevelFilterManager.refreshFilters();
        }
    }

    public static BravevelCore shared() {
        // The unlocked check skips synchronization once set; the locked check stops two threads
        // from creating separate instances.
        if (instance == null) {
            synchronized (BravevelCore.class) {
                if (instance == null) {
                    instance = new BravevelCore();
                }
            }
        }
        return instance;
    }

    /**
     * Initialize the Bravevel SDK with a context
     *
     * @param context Context; its application context is kept
     * @param licenseKey License key for SDK initialization
     */
    public synchronized void initialize(Context context, String licenseKey) {
        // Later calls do nothing, so a different license key passed after success is ignored.
        if (isInitialized) {
            return;
        }

        // On any exception isInitialized stays false, so effects() keeps throwing and initialize
        // can be retried; appContext may already be set.
        try {
            // Store the application context
            this.appContext = context.getApplicationContext();

            // Initialize native SDK
            BravevelEffectsEngine.initialize(context, licenseKey);

            // Initialize effects engine
            effectsEngine = new BravevelEffectsEngine();

            // Initialize filter manager
            BravevelFilterManager.initialize(context);

            // Mark as initialized
            isInitialized = true;
        } catch (Exception e) {
            // Initialization errors are logged; the SDK stays uninitialized
            Log.e(TAG, "Initialization failed: " + e.getMessage(), e);
        }
    }

    /**
     * Clean up resources
     */
    public synchronized void cleanup() {
        // The finally block resets state even if native cleanup throws, and that exception still
        // propagates; initialize can then run again.
        try {
            BravevelEffectsEngine.cleanup();
        } finally {
            effectsEngine = null;
            appContext = null;
            isInitialized = false;
        }
    }

    /**
     * Check if SDK is initialized
     * @return true if initialized, false otherwise
     */
    public boolean isInitialized() {
        return isInitialized;
    }


    /**
     * Get effects wrapper
     *
     * @return BravevelEffectsWrapper instance
     * @throws IllegalStateException if not initialized
     */
    public BravevelEffectsWrapper effects() {
        // State is checked only here; a wrapper obtained earlier still reaches the engine after
        // cleanup().
        if (!isInitialized) {
            throw new IllegalStateException("BravevelCore not initialized. Call initialize() first.");
        }
        return new BravevelEffectsWrapper();
    }

    /**
     * Get application context
     * @return Application context
     */
    public android.content.Context getContext() {
        // Null before initialize runs and after cleanup().
        return appContext;
    }
}
