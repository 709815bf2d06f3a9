/*
 * Runs a lips segmentation model on camera frames, using a single background worker that drains a
 * one-slot queue of the newest submitted frame. On the first frame it takes, the worker loads the
 * model asset and creates a native handle, trying GPU first when preferred and falling back to
 * CPU. After that, each frame is cropped into a direct float buffer, run through native inference,
 * validated, post-processed and published as the latest Result. The submit methods, the setters,
 * close and the worker share pending, enabled, closed, epoch and lastCaptureNs under one lock.
 * Every clear bumps the epoch so that in-flight work from before it is discarded; timing
 * statistics use the instance monitor instead.
 */
package com.bravevel.effect.api;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.os.SystemClock;

import com.bravevel.effect.api.BravevelLipsGeometry.Roi;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.Arrays;

/**
 * Runs the lips model through native code on a background worker thread and
 * reports the execution backend and timing statistics.
 */
public final class BravevelLipsModel implements AutoCloseable {
    /**
     * Returns the native handle. A GPU creation failure surfaces as IllegalStateException, and run
     * treats a handle of 0 as "no model yet".
     */
    private static native long nativeCreate(ByteBuffer model, boolean preferGpu);
    private static native int nativeInputSize(long handle);
    /**
     * verifySize reads index 1 as the input channel count and index 2 as the output values per
     * pixel.
     */
    private static native int[] nativeContract(long handle);
    /**
     * The returned double is treated as the inference time in milliseconds and feeds the timing
     * statistics.
     */
    private static native double nativeRun(long handle, ByteBuffer input, ByteBuffer output);
    private static native void nativeDestroy(long handle);
    private static native String nativeExecutionPlan(long handle);
    /**
     * Returning false makes the caller use the Java reference crop instead.
     */
    private static native boolean nativeCrop(Bitmap source, float x, float y, float side,
                                             int size, int channels, ByteBuffer input, int[] argb);

    /**
     * Immutable snapshot of one published inference. In temporal mode raw and smoothed are the
     * same array derived from lips, while shine holds the second output plane. Otherwise lips and
     * shine are null and raw holds four interleaved probabilities per pixel.
     */
    public static final class Result {
        public final Roi roi;
        public final long captureNs, arrivalNs, completedNs, generation;
        public final int size;
        public final float[] raw;
        public final float[] smoothed;
        public final int[] cropArgb;
        public final float[] lips;
        public final float[] shine;
        public final boolean temporal;
        public final double inferenceMs, preprocessMs, postprocessMs;

        private Result(Frame frame, int size, float[] raw, float[] smoothed, int[] cropArgb,
                       double inferenceMs, double preprocessMs, double postprocessMs,
                             float[] lips, float[] shine) {
            roi = frame.roi;
            captureNs = frame.captureNs;
            arrivalNs = frame.arrivalNs;
            // Carries the frame's epoch so the worker can tell whether this result still belongs
            // to the current tracking generation.
            generation = frame.epoch;
            this.size = size;
            completedNs = SystemClock.elapsedRealtimeNanos();
            this.raw = raw;
            this.smoothed = smoothed;
            this.cropArgb = cropArgb;
            this.lips = lips;
            this.shine = shine;
            temporal = lips != null;
            this.inferenceMs = inferenceMs;
            this.preprocessMs = preprocessMs;
            this.postprocessMs = postprocessMs;
        }
    }

    /**
     * A submitted bitmap with its ROI and timestamps; release hands the bitmap back to its owner
     * once the model is done with it or drops it.
     */
    public static final class Frame {
        final Bitmap bitmap;
        final Roi roi;
        final long captureNs, arrivalNs, epoch;
        final Runnable release;

        public Frame(Bitmap bitmap, Roi roi, long captureNs, long arrivalNs,
                     long epoch, Runnable release) {
            this.bitmap = bitmap;
            this.roi = roi;
            this.captureNs = captureNs;
            this.arrivalNs = arrivalNs;
            this.epoch = epoch;
            this.release = release;
        }

        public void release() { release.run(); }
    }

    /**
     * count is every value recorded since the last reset, but median and p95 come only from the at
     * most 8192 values kept in the ring buffer.
     */
    public static final class Stats {
        public final long count;
        public final double averageMs, medianMs, p95Ms;
        public Stats(long count, double averageMs, double medianMs, double p95Ms) {
            this.count = count;
            this.averageMs = averageMs;
            this.medianMs = medianMs;
            this.p95Ms = p95Ms;
        }
    }

    /**
     * Guards pending, enabled, closed, epoch and lastCaptureNs, and is the monitor the worker
     * waits on for new frames.
     */
    private final Object lock = new Object();
    private final AssetManager assets;
    private final String modelAsset;
    private final boolean preferGpu;
    private final int size;
    private final Thread worker;
    /**
     * Only the worker thread touches these buffers, and verifySize replaces all of them each time
     * a handle is created.
     */
    private ByteBuffer input, output;
    private FloatBuffer inputFloats, outputFloats;
    private float[] rgb, packed;
    private float[] zeros;
    /**
     * Defaults used until verifySize reads the native contract.
     */
    private int inputChannels = 3, outputPerPixel = 4;
    private volatile int verifiedSize;
    private volatile boolean temporal;
    private boolean closed, enabled = true;
    private long epoch = 1L;
    private Frame pending;
    private volatile Result latest;
    /**
     * A submit is accepted only when its capture time is strictly greater than this. Resetting to
     * -1 means a frame stamped 0 is accepted again after a clear.
     */
    private long lastCaptureNs = -1L;
    private volatile int targetFps = 15;
    private volatile float historyWeight = 0.25f;
    private volatile long replacedFrames, nativeCrops, referenceCrops;
    private volatile double initializationMs;
    private volatile String backend = "Not initialized", fallbackReason = "", executionPlan = "Not initialized";
    private volatile String status = "Waiting for face";
    /**
     * Ring buffer of inference times guarded by the instance monitor; timingCount keeps counting
     * past its length.
     */
    private final double[] timings = new double[8192];
    private long timingCount;
    private double timingSum;

    public BravevelLipsModel(AssetManager assets, String modelAsset, boolean preferGpu) {
        this(assets, modelAsset, preferGpu, BravevelLipsGeometry.SIZE);
    }

    public BravevelLipsModel(AssetManager assets, String modelAsset, boolean preferGpu, int size) {
        if (assets == null || modelAsset == null) throw new IllegalArgumentException("Assets/model required");
        BravevelLipsGeometry.validateSize(size);
        this.size = size;
        this.assets = assets;
        this.modelAsset = modelAsset;
        this.preferGpu = preferGpu;
        // The worker starts right away but only waits; the native library and model load lazily
        // once the first frame is taken.
        this.worker = new Thread(this::run, "BravevelLipsInference");
        worker.start();
    }

    public String modelAsset() { return modelAsset; }
    public String status() { return status; }
    public String backend() { return backend; }
    public String executionPlan() { return executionPlan; }
    public String fallbackReason() { return fallbackReason; }
    public double initializationMs() { return initializationMs; }
    public boolean temporal() { return temporal; }
    public long replacedFrames() { return replacedFrames; }
    public long nativeCrops() { return nativeCrops; }
    public long referenceCrops() { return referenceCrops; }
    public int verifiedSize() { return verifiedSize; }
    public Result latest() { return latest; }

    /**
     * Clears only when the flag actually changes, but the status text is rewritten on every call.
     */
    public void setEnabled(boolean enabled) {
        synchronized (lock) {
            if (this.enabled != enabled) {
                this.enabled = enabled;
                clearLocked();
            }
            status = enabled ? "Waiting for face" : "Model OFF (tracking remains ON)";
        }
    }

    /**
     * The new rate takes effect when the next inference is scheduled. At 15 fps the spacing is
     * 1_000_000_000 / 15 = 66_666_666 ns.
     */
    public void setTargetFps(int fps) {
        if (fps < 1 || fps > 30) throw new IllegalArgumentException("FPS must be 1..30");
        targetFps = fps;
        synchronized (lock) { clearLocked(); }
    }

    /**
     * The weight is only passed to the non-temporal smoothing path; temporal models ignore it.
     */
    public void setHistoryWeight(float weight) {
        if (!Float.isFinite(weight) || weight < 0f || weight > 0.65f)
            throw new IllegalArgumentException("History 0..0.65");
        historyWeight = weight;
        synchronized (lock) { clearLocked(); }
    }

    public void clearTracking() {
        synchronized (lock) { clearLocked(); }
    }

    /**
     * Bumping the epoch makes the worker drop any frame or result stamped with an older one.
     * notifyAll wakes it so it re-checks closed and the pending frame.
     */
    private void clearLocked() {
        epoch++;
        latest = null;
        lastCaptureNs = -1L;
        if (pending != null) { pending.release(); pending = null; }
        lock.notifyAll();
    }

    /**
     * Median example: 4 values average copy[1] and copy[2], while 5 values use copy[2] twice. The
     * p95 index for 20 values is ceil(19) - 1 = 18, and for 1 value it is 0.
     */
    public Stats stats() {
        synchronized (this) {
            int count = (int) Math.min(timingCount, timings.length);
            if (count == 0) return new Stats(0, 0, 0, 0);
            double[] copy = Arrays.copyOf(timings, count);
            Arrays.sort(copy);
            double median = (copy[(count - 1) / 2] + copy[count / 2]) * 0.5;
            int p95 = (int) Math.ceil(count * 0.95) - 1;
            return new Stats(timingCount, timingSum / timingCount, median, copy[p95]);
        }
    }

    /**
     * After a reset new values start again at index 0, so stats copies exactly the fresh entries.
     */
    public synchronized void resetStatistics() { timingCount = 0L; timingSum = 0.0; }

    /**
     * A null bitmap is ignored; otherwise the bitmap is recycled when the frame is released.
     */
    public void submitOwned(Bitmap bitmap, float[] landmarksXY,
                            long captureNs, long arrivalNs) {
        if (bitmap == null) return;
        submitOwned(bitmap, landmarksXY, captureNs, arrivalNs, bitmap::recycle);
    }

    /**
     * A frame that cannot be used is released immediately so the caller never loses its bitmap.
     */
    public void submitOwned(Bitmap bitmap, float[] landmarksXY, long captureNs,
                            long arrivalNs, Runnable release) {
        if (release == null) throw new IllegalArgumentException("Frame release callback required");
        if (bitmap == null || bitmap.isRecycled()) { release.run(); return; }
        submitOwned(bitmap, BravevelLipsGeometry.fromLandmarks(
                landmarksXY, bitmap.getWidth(), bitmap.getHeight()),
                captureNs, arrivalNs, release);
    }

    /**
     * Core submit: at most one frame waits, and a newer submit releases the older one and counts
     * it in replacedFrames.
     */
    public void submitOwned(Bitmap bitmap, Roi roi, long captureNs,
                            long arrivalNs, Runnable release) {
        if (release == null) throw new IllegalArgumentException("Frame release callback required");
        if (bitmap == null || bitmap.isRecycled()) { release.run(); return; }
        // An ROI computed for different bitmap dimensions is treated as no ROI at all.
        Roi safeRoi = roi != null &&
                (roi.width != bitmap.getWidth() || roi.height != bitmap.getHeight()) ? null : roi;
        synchronized (lock) {
            // Rejected frames are released here. A missing ROI also clears tracking, while an old
            // or duplicate capture time is simply dropped.
            if (closed || !enabled || safeRoi == null || captureNs <= lastCaptureNs) {
                release.run();
                if (safeRoi == null) clearLocked();
                return;
            }
            lastCaptureNs = captureNs;
            if (pending != null) {
                pending.release();
                replacedFrames++;
            }
            pending = new Frame(bitmap, safeRoi, captureNs, arrivalNs, epoch, release);
            lock.notifyAll();
        }
    }

    /**
     * Does not join the worker. The worker sees closed, leaves its loop and destroys the native
     * handle itself.
     */
    @Override public void close() {
        synchronized (lock) { closed = true; clearLocked(); }
    }

    /**
     * Worker loop: wait for a due frame, load the model on first use, crop, run, validate,
     * post-process and publish, with the frame released in every case.
     */
    private void run() {
        long handle = 0L;
        int[] argb = new int[0];
        Result previous = null;
        boolean gpu = false;
        ByteBuffer model = null;
        // Zero makes the first frame due immediately; afterwards it spaces inference starts by
        // 1/targetFps.
        long nextInferenceNs = 0L;
        // The first three published inferences are not recorded so start-up latency does not skew
        // the statistics.
        int warmup = 3;
        try {
            while (true) {
                try {
                    Frame frame;
                    synchronized (lock) {
                        for (;;) {
                            if (closed) break;
                            long waitNs = nextInferenceNs - SystemClock.elapsedRealtimeNanos();
                            if (enabled && pending != null && waitNs <= 0L) break;
                            // A pending frame that is not yet due gets a timed wait of at least 1
                            // ms. For example a waitNs of 40_000_000 waits 40 ms, and 500_000
                            // would round to 0 and becomes 1.
                            if (enabled && pending != null) lock.wait(Math.max(1L, waitNs / 1_000_000L));
                            else lock.wait();
                        }
                        if (closed) break;
                        frame = pending;
                        pending = null;
                    }
                    try {
                    // The frame that triggers loading is not inferred; continue still runs the
                    // finally that releases it.
                    if (handle == 0L) {
                        status = "Loading lips model…";
                        long start = SystemClock.elapsedRealtimeNanos();
                        System.loadLibrary("bravevel");
                        model = loadModel();
                        if (preferGpu) {
                            try {
                                handle = nativeCreate(model, true);
                                gpu = true;
                            } catch (IllegalStateException gpuFailure) {
                                fallbackReason = gpuFailure.getMessage();
                                status = "GPU unavailable; CPU fallback: " +
                                        gpuFailure.getMessage();
                            }
                        }
                        if (handle == 0L) handle = nativeCreate(model, false);
                        // Must run before the backend string is built, because it sets temporal.
                        verifySize(handle);
                        executionPlan = nativeExecutionPlan(handle);
                        backend = (gpu ? "GPU: " + executionPlan
                                       : (preferGpu ? "CPU fallback (2 threads)" : "CPU (2 threads)"))
                                + (temporal ? " · temporal prior" : "");
                        initializationMs = (SystemClock.elapsedRealtimeNanos() - start) / 1_000_000.0;
                        continue;
                    }

                    synchronized (lock) {
                        // Drops frames made stale by a clear that happened while the model was
                        // loading or the previous frame was running.
                        if (closed || !enabled || frame.epoch != epoch) continue;
                    }
                    // Frames that arrived more than 250 ms ago are skipped without updating the
                    // schedule.
                    if (SystemClock.elapsedRealtimeNanos() - frame.arrivalNs > 250_000_000L) {
                        continue;
                    }
                    long prepStart = SystemClock.elapsedRealtimeNanos();
                    // The schedule is anchored at preprocessing start, so crop time counts toward
                    // the frame interval.
                    nextInferenceNs = prepStart + (1_000_000_000L / targetFps);
                    // A new array every frame because the Result keeps it as cropArgb, so it
                    // cannot be reused as scratch.
                    int[] crop = new int[size * size];
                    // Prefer the native crop; fall back to the Java reference crop.
                    if (cropBitmap(frame.bitmap, frame.roi, input, crop, size,
                            inputChannels)) {
                        nativeCrops++;
                    } else {
                        // The ARGB scratch array is reallocated only when the ROI area changes.
                        if (argb.length != frame.roi.width * frame.roi.height) {
                            argb = new int[frame.roi.width * frame.roi.height];
                        }
                        frame.bitmap.getPixels(argb, 0, frame.roi.width, 0, 0,
                                frame.roi.width, frame.roi.height);
                        BravevelLipsGeometry.crop(argb, frame.roi, rgb, crop, size);
                        ((Buffer) inputFloats).rewind();
                        // For a 4-channel model, RGB goes into the first three slots of each
                        // pixel; the fourth is overwritten with the prior below.
                        if (inputChannels == 3) {
                            inputFloats.put(rgb);
                        } else {
                            for (int i = 0; i < size * size; i++) {
                                packed[i * 4] = rgb[i * 3];
                                packed[i * 4 + 1] = rgb[i * 3 + 1];
                                packed[i * 4 + 2] = rgb[i * 3 + 2];
                            }
                            inputFloats.put(packed);
                        }
                        ((Buffer) inputFloats).rewind();
                        referenceCrops++;
                    }
                    // The prior and smoothing must not carry over across a clear, so a previous
                    // result from another epoch is discarded.
                    if (previous != null && previous.generation != frame.epoch) previous = null;
                    if (temporal) {
                        float[] prior = previous == null ? null :
                                BravevelLipsGeometry.alignedPrior(previous.lips, previous.roi, frame.roi,
                                                        frame.captureNs - previous.captureNs, size);
                        // Without a usable prior the model gets an all-zero fourth channel.
                        if (prior == null) prior = zeros;
                        for (int i = 0; i < size * size; i++) {
                            // Absolute puts leave the buffer position untouched and write the
                            // prior after either crop path has filled RGB.
                            inputFloats.put(i * 4 + 3, prior[i]);
                        }
                    }
                    long preprocessedNs = SystemClock.elapsedRealtimeNanos();
                    double inference;
                    try {
                        inference = nativeRun(handle, input, output);
                    } catch (IllegalStateException exception) {
                        // On CPU an invoke failure goes to the outer handler. On GPU the handle is
                        // rebuilt on CPU, statistics and warmup are reset, and the same frame is
                        // retried.
                        if (!gpu) throw exception;
                        fallbackReason = exception.getMessage();
                        // verifySize allocates new buffers, so the retry runs on this frame's input.
                        ByteBuffer frameInput = input;
                        nativeDestroy(handle); handle = 0L;
                        handle = nativeCreate(model, false);
                        verifySize(handle);
                        executionPlan = nativeExecutionPlan(handle);
                        backend = "CPU fallback after GPU invoke failure";
                        gpu = false;
                        resetStatistics();
                        previous = null;
                        warmup = 3;
                        inference = nativeRun(handle, frameInput, output);
                    }
                    long postStart = SystemClock.elapsedRealtimeNanos();
                    float[] raw, smooth, lips = null, shine = null;
                    // Temporal output is planar: size*size lips values followed by size*size shine
                    // values, each required to lie within 0..1 with 0.001 tolerance.
                    if (temporal) {
                        float[] values = new float[size * size * 2];
                        ((Buffer) outputFloats).rewind(); outputFloats.get(values);
                        for (float v : values) {
                            if (!Float.isFinite(v) || v < -0.001f || v > 1.001f) {
                                throw new IllegalStateException("Invalid sigmoid output");
                            }
                        }
                        lips = Arrays.copyOfRange(values, 0, size * size);
                        shine = Arrays.copyOfRange(values, size * size, values.length);
                        raw = BravevelLipsGeometry.classesFromLips(lips, frame.roi, size);
                        smooth = raw;
                    } else {
                        // Non-temporal output has four interleaved values per pixel, which must
                        // sum to 1 within 0.02. For example 0.7, 0.2, 0.05, 0.04 sums to 0.99 and
                        // passes, while a sum of 0.97 throws.
                        float[] values = new float[size * size * 4];
                        ((Buffer) outputFloats).rewind(); outputFloats.get(values);
                        for (int i = 0; i < values.length; i += 4) {
                            float sum = 0f;
                            for (int channel = 0; channel < 4; channel++) {
                                float value = values[i + channel];
                                if (!Float.isFinite(value) || value < -0.001f || value > 1.001f) {
                                    throw new IllegalStateException("Invalid softmax output");
                                }
                                sum += value;
                            }
                            if (Math.abs(sum - 1f) > 0.02f) {
                                throw new IllegalStateException("Output is not softmax probabilities");
                            }
                        }
                        // The first frame after a clear smooths with no prior, no previous ROI and
                        // a zero time delta.
                        float[] prior = previous == null ? null : previous.smoothed;
                        smooth = BravevelLipsGeometry.smooth(values, prior, frame.roi,
                                previous == null ? null : previous.roi,
                                previous == null ? 0L : frame.captureNs - previous.captureNs, historyWeight, size);
                        raw = values;
                    }
                    double postprocess =
                            (SystemClock.elapsedRealtimeNanos() - postStart) / 1_000_000.0;
                    // Preprocess time runs from prepStart to preprocessedNs, so it includes the
                    // crop and the prior fill.
                    Result result = new Result(frame, size, raw, smooth, crop, inference,
                            (preprocessedNs - prepStart) / 1_000_000.0, postprocess, lips, shine);
                    synchronized (lock) {
                        // A result finished after a clear, disable or close is dropped and does
                        // not become the next prior.
                        if (!closed && enabled && frame.epoch == epoch) {
                            latest = result;
                            status = "Live debug mask";
                            if (warmup > 0) warmup--; else record(inference);
                            previous = result;
                        }
                    }
                    } finally {
                        // Runs whether the frame was skipped, inferred or failed, so the caller
                        // always gets its bitmap back.
                        frame.release();
                    }
                } catch (Exception | LinkageError frameFailure) {
                    status = "Lips model error: " + frameFailure.getMessage();
                    synchronized (lock) { enabled = false; clearLocked(); }
                    break;
                }
            }
        } finally {
            if (handle != 0L) nativeDestroy(handle);
            // Marking closed makes later submits release their frames immediately, since no worker
            // remains.
            synchronized (lock) { closed = true; clearLocked(); }
        }
    }

    /**
     * Rejects a model whose input size differs from the requested size, then allocates buffers
     * matching its contract. For size 128 with 4 input channels the input buffer is 128*128*4*4 =
     * 262_144 bytes.
     */
    private void verifySize(long handle) {
        int nativeSize = nativeInputSize(handle);
        if (nativeSize != size) {
            throw new IllegalStateException("Lips model size " + nativeSize +
                    " does not match requested " + size);
        }
        int[] contract = nativeContract(handle);
        inputChannels = contract[1]; outputPerPixel = contract[2];
        // A fourth input channel is what marks the model as taking a temporal prior.
        temporal = inputChannels == 4;
        input = ByteBuffer.allocateDirect(
                size * size * inputChannels * 4).order(ByteOrder.nativeOrder());
        output = ByteBuffer.allocateDirect(
                size * size * outputPerPixel * 4).order(ByteOrder.nativeOrder());
        inputFloats = input.asFloatBuffer();
        outputFloats = output.asFloatBuffer();
        rgb = new float[size * size * 3];
        packed = inputChannels == 4 ? new float[size * size * 4] : null;
        zeros = temporal ? new float[size * size] : null;
        verifiedSize = nativeSize;
    }

    /**
     * Reads the asset in 16 KiB chunks and fails once the total passes 33_554_432 bytes. It copies
     * the data into a rewound, native-order direct buffer that run keeps for a later CPU recreate.
     */
    private ByteBuffer loadModel() throws IOException {
        try (InputStream stream = assets.open(modelAsset);
             ByteArrayOutputStream bytes = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[16384];
            for (int n; (n = stream.read(buffer)) != -1; ) {
                bytes.write(buffer, 0, n);
                if (bytes.size() > 32 * 1024 * 1024) throw new IllegalArgumentException("Model too large");
            }
            byte[] data = bytes.toByteArray();
            ByteBuffer direct = ByteBuffer.allocateDirect(data.length)
                    .order(ByteOrder.nativeOrder());
            ((Buffer) direct.put(data)).rewind();
            return direct;
        }
    }

    public static boolean cropBitmap(Bitmap source, Roi roi, ByteBuffer input,
                                     int[] scratch, int size) {
        return cropBitmap(source, roi, input, scratch, size, 3);
    }

    /**
     * Returns false, so the caller falls back to the Java crop, for a recycled bitmap, a
     * non-direct or non-native-order buffer, a non-ARGB_8888 config, dimensions that differ from
     * the ROI, or a non-sRGB color space.
     */
    public static boolean cropBitmap(Bitmap source, Roi roi, ByteBuffer input,
                                     int[] scratch, int size, int channels) {
        if (source == null || source.isRecycled() || roi == null ||
                input == null || !input.isDirect() ||
                input.order() != ByteOrder.nativeOrder() ||
                source.getConfig() != Bitmap.Config.ARGB_8888 ||
                source.getWidth() != roi.width || source.getHeight() != roi.height ||
                (source.getColorSpace() != null && !source.getColorSpace().isSrgb())) {
            return false;
        }
        return nativeCrop(source, roi.x, roi.y, roi.side, size, channels, input, scratch);
    }

    /**
     * Writes into the ring slot timingCount % 8192, so the 8193rd value overwrites index 0, while
     * the sum keeps every value for the average.
     */
    private synchronized void record(double value) {
        timings[(int) (timingCount++ % timings.length)] = value;
        timingSum += value;
    }
}
