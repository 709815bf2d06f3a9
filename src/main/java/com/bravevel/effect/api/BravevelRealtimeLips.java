/*
 * Reads a model from app assets into a native-order direct buffer and starts a native realtime
 * lips pipeline with it, then exposes per-frame snapshots and running statistics read back from
 * native code. An instance tracks whether it started the pipeline; close stops it once, and
 * snapshot returns null after that. snapshotCurrent and stats read native state whether or not an
 * instance is active.
 */
package com.bravevel.effect.api;

import android.content.res.AssetManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public final class BravevelRealtimeLips implements AutoCloseable {
    private boolean active;

    public BravevelRealtimeLips(AssetManager assets, String assetPath, boolean gpuPreference, int maxFps)
            throws IOException {
        if (assets == null || assetPath == null) throw new IllegalArgumentException("Assets/model required");
        // The inclusive range is 1 to 30; 0 or 31 is rejected before any asset is opened.
        if (maxFps < 1 || maxFps > 30) throw new IllegalArgumentException("FPS must be 1..30");
        byte[] bytes;
        // Copies in 16 KiB chunks and checks the total after each write, so reading stops once
        // more than 32 MiB has built up; a model of exactly 32 MiB is accepted. Both streams are
        // closed even when that check throws.
        try (InputStream input = assets.open(assetPath); ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            int read; byte[] buffer = new byte[16 * 1024];
            while ((read = input.read(buffer)) != -1) {
                output.write(buffer, 0, read);
                if (output.size() > 32 * 1024 * 1024) throw new IllegalArgumentException("Model too large");
            }
            bytes = output.toByteArray();
        }
        // Native code reads this buffer's memory directly; rewinding after put moves the position
        // back to 0 so the whole model is readable from the start.
        ByteBuffer buffer = ByteBuffer.allocateDirect(bytes.length).order(ByteOrder.nativeOrder());
        ((Buffer) buffer.put(bytes)).rewind(); System.loadLibrary("bravevel");
        // The flag is set only after a successful start, and a failed start throws out of the
        // constructor, so no instance exists that would need stopping.
        if (!nativeStart(buffer, gpuPreference, maxFps)) throw new IllegalStateException("Could not start realtime lips pipeline");
        active = true;
    }

    /**
     * Clearing the flag before nativeStop makes repeated close calls stop the pipeline only once.
     */
    @Override public void close() { if (active) { active = false; nativeStop(); } }
    public Snapshot snapshot() { return active ? nativeSnapshot() : null; }
    public static Snapshot snapshotCurrent() { return nativeSnapshot(); }
    /**
     * Maps the arrays by index: counts give count then replaced, timings give average then last
     * inference milliseconds, and text gives backend then status, so each array needs at least two
     * elements.
     */
    public Stats stats() {
        long[] counts = nativeCounts(); double[] times = nativeTiming(); String[] text = nativeText();
        return new Stats(counts[0], counts[1], times[0], times[1], text[0], text[1]);
    }

    /**
     * The constructor is private, so instances come from nativeSnapshot.
     */
    public static final class Snapshot {
        public final int size; public final long generation, captureNs; public final boolean published;
        public final float[] roi, points, prior, refinedPoints; public final byte[] cropRgba, rawMask, processedMask, shineMask, teethMask;
        private Snapshot(int size, long generation, long captureNs, boolean published, float[] roi, byte[] cropRgba,
                byte[] rawMask, byte[] processedMask, byte[] shineMask, byte[] teethMask,
                float[] points, float[] prior, float[] refinedPoints) {
            this.size = size; this.generation = generation; this.captureNs = captureNs; this.published = published;
            this.roi = roi; this.cropRgba = cropRgba; this.rawMask = rawMask; this.processedMask = processedMask;
            this.shineMask = shineMask; this.teethMask = teethMask; this.points = points; this.prior = prior;
            this.refinedPoints = refinedPoints;
        }
    }

    public static final class Stats {
        public final long count, replaced; public final double averageInferenceMs, lastInferenceMs;
        public final String backend, status;
        private Stats(long count, long replaced, double average, double last, String backend, String status) {
            this.count = count; this.replaced = replaced; averageInferenceMs = average;
            lastInferenceMs = last; this.backend = backend; this.status = status;
        }
    }

    private static native boolean nativeStart(ByteBuffer model, boolean gpu, int fps);
    private static native void nativeStop();
    private static native Snapshot nativeSnapshot();
    private static native long[] nativeCounts();
    private static native double[] nativeTiming();
    private static native String[] nativeText();
}
