package com.bravevel.effect;

import android.content.Context;

import com.bravevel.effect.internal.Bravevel;

/** The SDK as a new process has it: stopped, its one-time setup undone, no preview cached. */
public final class FreshSdk {
    private FreshSdk() {
    }

    public static void stop() {
        BravevelEffects.cleanup();
        Bravevel.resetInitializationState();
        BravevelEffects.refreshFilters();
    }

    /** Then started with a customer's key, which the stand-in refuses. */
    public static void start(Context app) {
        stop();
        BravevelEffects.initialize(app, "customer-key");
    }
}
