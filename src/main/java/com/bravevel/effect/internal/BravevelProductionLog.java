/*
 * Writes tagged messages through Log.println; licenseStatus keeps the last logged status in static
 * fields under the class lock and skips a repeat, and resetLicenseStatus clears them so the next
 * status logs again.
 */
package com.bravevel.effect.internal;

import android.util.Log;

import java.util.Objects;

/**
 * The few SDK events worth logging in production builds. Licence statuses are logged once each
 * until the next initialisation; the key itself is never logged. Logging never throws.
 */
final class BravevelProductionLog {
    private static final String TAG = "Bravevel";
    private static String sLastLicenseStatus;
    private static boolean sLicenseStatusLogged;

    private BravevelProductionLog() {
    }

    static void sdkInitializationFailed() {
        log(Log.ERROR, "SDK initialization failed: context is null");
    }

    static synchronized void licenseStatus(String status) {
        // The flag lets a null status be logged once, since sLastLicenseStatus alone could not
        // tell a logged null from none.
        if (sLicenseStatusLogged && Objects.equals(status, sLastLicenseStatus)) {
            return;
        }
        sLastLicenseStatus = status;
        sLicenseStatusLogged = true;
        log(Log.INFO, "License status: " + status);
    }

    static synchronized void resetLicenseStatus() {
        sLastLicenseStatus = null;
        sLicenseStatusLogged = false;
    }

    private static void log(int priority, String message) {
        try {
            Log.println(priority, TAG, message);
        } catch (Throwable ignored) {
        }
    }
}
