/*
 * Queues or runs beauty, makeup, color grading, hair, reshape, background and eye-effect requests
 * against the camera effect pipeline, clamping most inputs on the calling thread first. Each
 * setter builds a lambda around its already-clamped values and hands it to whenReady, directly or
 * through another setter. whenReady runs the lambda at once when BravevelSDK reports the pipeline
 * ready, and otherwise registers it as a pipeline-ready callback. A shared generation counter lets
 * cancelPendingBeautyRequests void every request wrapped before it. Most query methods report a
 * fixed answer while the pipeline is not ready instead of asking the engine.
 */
package com.bravevel.effect.api;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;

import com.bravevel.effect.internal.Bravevel;
import com.bravevel.effect.internal.BravevelFilterEngine;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Live beauty facade for the active camera effect.
 *
 * <p>Requests made before the pipeline is ready are queued and run once it
 * becomes ready, unless they are cancelled in the meantime.
 */
public class BravevelBeauty {

    /**
     * Each cancellation increments this counter. A wrapped task records the value it had when it
     * was wrapped, and runs only if the counter still holds that value when the task executes. One
     * increment therefore voids every earlier request at once. AtomicLong keeps reads and
     * increments consistent across threads.
     */
    private static final AtomicLong BEAUTY_REQUEST_GENERATION = new AtomicLong(0L);
    /**
     * A single worker runs warm-ups one at a time, off the caller's thread. The daemon flag keeps
     * this idle thread from blocking JVM shutdown.
     */
    private static final ExecutorService MAKEUP_WARMUP_EXECUTOR =
            Executors.newSingleThreadExecutor(runnable -> {
                Thread thread = new Thread(runnable, "BravevelMakeupWarmup");
                thread.setDaemon(true);
                return thread;
            });

    // ══════════════════════════════════════════════════════════════
    //  SKIN
    // ══════════════════════════════════════════════════════════════

    public static void applySkinSmoothing(float value) {
        // Clamping happens here, at call time, so a queued request keeps the value it was given.
        // For example, 1.4 becomes 1 and NaN becomes 0.
        float p = unit(value);
        whenReady(() -> Bravevel.applySkinSmoothing(p));
    }

    public static void applySkinWhitening(float value) {
        float p = unit(value);
        whenReady(() -> Bravevel.applySkinWhitening(p));
    }

    public static void applyTeethWhitening(float value) {
        float p = unit(value);
        whenReady(() -> Bravevel.applyTeethWhitening(p));
    }

    // ── Face shape (0 = off, 0-1 range) ─────────────────────────────
    public static void applyFaceSlimming(float value) {
        float p = unit(value);
        whenReady(() -> Bravevel.applyFaceSlimming(p));
    }

    public static void applyEyeEnlargement(float value) {
        float p = unit(value);
        whenReady(() -> Bravevel.applyEyeEnlargement(p));
    }

    // ── Freckles ────────────────────────────────────────────────────
    public static void applyFreckles(float intensity) {
        float p = unit(intensity);
        // Freckles and dark-circle correction go to BravevelFilterEngine rather than Bravevel, but
        // pass through the same readiness gate.
        whenReady(() -> BravevelFilterEngine.applyFreckles(p));
    }

    // ── Dark circle corrector ───────────────────────────────────────
    public static void applyDarkCircleCorrector(float intensity) {
        float p = unit(intensity);
        whenReady(() -> BravevelFilterEngine.applyDarkCircleCorrector(p));
    }

    // ══════════════════════════════════════════════════════════════
    //  ORIGINAL STYLE-BASED MAKEUP API
    // ══════════════════════════════════════════════════════════════

    // ── Lipstick ────────────────────────────────────────────────────
    public static final int LIPSTICK_CLASSIC = 0;
    /**
     * Style constants travel to the engine as plain ints. Only lipstick styles are checked in this
     * class, so 3 is rejected for lipstick, while eyeshadow, blusher, eyebrow and eyelash styles
     * reach the engine unchecked.
     */
    public static final int LIPSTICK_MATTE   = 1;
    public static final int LIPSTICK_NATURAL = 2;
    public static final int LIPSTICK_BEAUTY_V3 = 4;

    public static final int EYESHADOW_SMOKEY  = 0;
    public static final int EYESHADOW_SHIMMER = 1;
    public static final int EYESHADOW_NATURAL = 2;
    public static final int EYESHADOW_BEAUTY_V3 = 3;

    public static final int BLUSHER_ROUND  = 0;
    public static final int BLUSHER_CONTOUR = 1;
    public static final int BLUSHER_NATURAL = 2;
    public static final int BLUSHER_BEAUTY_V3 = 3;
    @Deprecated public static final int BLUSHER_TEST = 4;

    public static final int EYEBROW_NATURAL = 0;
    public static final int EYEBROW_BOLD    = 1;
    public static final int EYEBROW_ARCHED  = 2;
    public static final int EYEBROW_BEAUTY_V3 = 3;
    public static final int EYEBROW_TEST = 4;

    public static final int EYELASH_NATURAL  = 0;
    public static final int EYELASH_DRAMATIC = 1;
    public static final int EYELASH_WISPY    = 2;
    public static final int EYELASH_BEAUTY_V3 = 3;
    @Deprecated public static final int EYELASH_TEST_EYELESH = 4;
    public static final int EYELASH_TEST_MODEL = 6;

    public static void applyLipstickStyle(int style, float r, float g, float b) {
        // This throws IllegalArgumentException before anything is wrapped or queued, so a bad
        // style never reaches the engine, even when the pipeline is not ready yet.
        requireLipstickStyle(style);
        float rn = unit(r);
        float gn = unit(g);
        float bn = unit(b);
        whenReady(() -> BravevelFilterEngine.applyLipstick(style, rn, gn, bn, 1.0f));
    }

    public static void applyLipstickStyle(int style) {
        // A null color selects the per-style default from resolveLipstickColor.
        applyLipstickStyle(style, null);
    }

    public static void applyLipstickStyle(int style, Integer color) {
        // On this path the style is checked twice: once while resolving the color and again in the
        // float overload. Both checks throw the same exception.
        float[] rgb = resolveLipstickColor(style, color);
        applyLipstickStyle(style, rgb[0], rgb[1], rgb[2]);
    }

    /**
     * Only red and green come from the caller, and the engine call receives 1.0f in the final
     * position. The style is passed through unchecked.
     */
    public static void applyEyeshadowStyle(int style, float intensity, float r, float g) {
        float p = unit(intensity);
        float rn = unit(r);
        float gn = unit(g);
        whenReady(()
                -> BravevelFilterEngine.applyEyeshadow(style, p, rn, gn, 1.0f));
    }

    public static void applyBlusherStyle(int style, float opacity, float r, float g) {
        float p = unit(opacity);
        float rn = unit(r);
        float gn = unit(g);
        whenReady(()
                -> BravevelFilterEngine.applyBlusher(style, p, rn, gn, 1.0f));
    }

    public static void applyEyebrowStyle(int style, float intensity, float r, float g) {
        float p = unit(intensity);
        float rn = unit(r);
        float gn = unit(g);
        whenReady(()
                -> BravevelFilterEngine.applyEyebrow(style, p, rn, gn, 1.0f));
    }

    public static void applyEyelashStyle(int style) {
        // No intensity or color is taken, so only the style reaches the engine.
        whenReady(()
                -> BravevelFilterEngine.applyEyelash(style));
    }

    // ══════════════════════════════════════════════════════════════
    //  COLOR GRADING
    // ══════════════════════════════════════════════════════════════

    public static void applyBrightness(float value) {
        // Brightness is the only color-grading value clamped to -1..1. Exposure, contrast,
        // saturation, hue, white balance and RGB are forwarded exactly as given.
        float p = signedUnit(value);
        whenReady(() -> Bravevel.applyBrightness(p));
    }

    public static void applyExposure(float ev) {
        whenReady(() -> Bravevel.applyExposure(ev));
    }

    public static void applyContrast(float value) {
        whenReady(() -> Bravevel.applyContrast(value));
    }

    public static void applySaturation(float value) {
        whenReady(() -> Bravevel.applySaturation(value));
    }

    public static void applyHue(float degrees) {
        whenReady(() -> Bravevel.applyHue(degrees));
    }

    public static void applyWhiteBalance(float temperature, float tint) {
        whenReady(() -> Bravevel.applyWhiteBalance(temperature, tint));
    }

    public static void applyRGB(float r, float g, float b) {
        whenReady(() -> Bravevel.applyRGB(r, g, b));
    }

    public static void setGrayscaleEnabled(boolean enabled) {
        whenReady(() -> Bravevel.setGrayscaleEnabled(enabled));
    }

    public static void applySharpen(float amount) {
        float p = unit(amount);
        whenReady(() -> Bravevel.applySharpen(p));
    }

    // ══════════════════════════════════════════════════════════════
    //  GUI-COMPATIBILITY PIPELINE CONTROLS
    // ══════════════════════════════════════════════════════════════

    /**
     * Whether beauty effects are visible. Reports {@code true} while the
     * pipeline is not ready yet.
     */
    public static boolean isBeautyVisible() {
        return !BravevelSDK.isPipelineReadyFlag() || BravevelFilterEngine.isBeautyVisible();
    }

    public static void setBeautyVisible(boolean visible) {
        whenReady(() -> BravevelFilterEngine.setBeautyVisible(visible));
    }

    /**
     * Cancels pending beauty requests, then removes all beauty filters and
     * clears every engine beauty effect.
     */
    public static void clearAllBeautyFilters() {
        // Cancelling first voids every request wrapped so far. The removal and clear requests
        // below are wrapped after the increment, so they survive it and, if the pipeline is not
        // ready, run once it is.
        cancelPendingBeautyRequests();
        Bravevel.cancelPendingBuiltInMakeup();
        removeAllBeautyFilters();
        whenReady(BravevelFilterEngine::clearAllEngineBeauty);
    }

    public static void removeAllBeautyFilters() {
        whenReady(Bravevel::removeAllBeautyFilters);
    }

    /** Clamps to 0-2; NaN and infinite values become 0. */
    public static float doubleUnit(float value) {
        if (Float.isNaN(value) || Float.isInfinite(value)) {
            return 0f;
        }
        // For example, 2.7 becomes 2, -0.5 becomes 0 and 1.3 stays 1.3.
        return Math.max(0f, Math.min(2f, value));
    }

    /**
     * Applies a foundation adjustment through the shared pipeline gate.
     * Every value is clamped to 0-1.
     */
    public static void applyFoundation(
            float toneHue, float chroma, float luminance, float strength
    ) {
        // toneHue is clamped to 0-1 like the other three values, unlike applyHue, which forwards
        // degrees unclamped.
        float hue = unit(toneHue);
        float chromaN = unit(chroma);
        float luminanceN = unit(luminance);
        float strengthN = unit(strength);
        whenReady(() -> BravevelFilterEngine.applyFoundation(
                hue, chromaN, luminanceN, strengthN));
    }

    public static void removeFoundation() {
        // Removal goes through applyFoundation with all zeros, so it is gated and cancellable like
        // any other request rather than being a separate engine call.
        applyFoundation(0f, 0f, 0f, 0f);
    }

    /** Applies contour and highlighter amounts, each clamped to 0-2. */
    public static void applyContourHighlighter(float contour, float highlighter) {
        float contourAmount = doubleUnit(contour);
        float highlighterAmount = doubleUnit(highlighter);
        whenReady(() -> BravevelFilterEngine.applyContourHighlighter(
                contourAmount, highlighterAmount));
    }

    public static void applyContourHighlighter(float amount) {
        // The one-argument form clamps a single amount the same way and calls the engine's
        // single-value overload.
        float value = doubleUnit(amount);
        whenReady(() -> BravevelFilterEngine.applyContourHighlighter(value));
    }

    /** Cancels pending beauty requests and clears the built-in makeup. */
    public static void clearBuiltInMakeup() {
        // This uses the same order as clearAllBeautyFilters: the clear below is wrapped after the
        // cancellation, so the cancellation does not void it.
        cancelPendingBeautyRequests();
        Bravevel.cancelPendingBuiltInMakeup();
        whenReady(BravevelFilterEngine::clearBeautyManager);
    }

    // ══════════════════════════════════════════════════════════════
    //  PARAMETRIC BUILT-IN ENGINE MAKEUP
    // ══════════════════════════════════════════════════════════════

    /** Makeup types for the parametric engine makeup calls. */
    public static final int MAKEUP_LIPSTICK = 0;
    public static final int MAKEUP_EYESHADOW = 1;
    public static final int MAKEUP_BLUSHER = 2;
    /**
     * MAKEUP_ALL is accepted by setMakeupIntensity and removeMakeup like any other type, and it
     * gets the 0-1 clamp.
     */
    public static final int MAKEUP_ALL = 3;
    public static final int MAKEUP_EYELASH = 4;
    public static final int MAKEUP_EYEBROW = 5;

    /**
     * Sets the intensity of one parametric makeup. Lipstick and blusher
     * values are clamped to 0-2, all other types to 0-1.
     */
    public static void setMakeupIntensity(int makeupType, float value) {
        // For example, lipstick at 1.5 stays 1.5, while eyeshadow at 1.5 becomes 1. Any type other
        // than lipstick or blusher, including an unknown one, gets the 0-1 clamp.
        float amount = makeupType == MAKEUP_LIPSTICK || makeupType == MAKEUP_BLUSHER
                ? doubleUnit(value)
                : unit(value);
        whenReady(() -> BravevelFilterEngine.setMakeupIntensity(
                makeupType, amount));
    }

    public static void removeMakeup(int makeupType) {
        // makeupType is not checked here, so the engine receives it as given.
        whenReady(() -> BravevelFilterEngine.removeMakeup(makeupType));
    }

    public static boolean isMakeupActive(int makeupType) {
        // The readiness check short-circuits, so the engine is not queried before the pipeline is
        // ready and the method reports false until then.
        return BravevelSDK.isPipelineReadyFlag()
                && BravevelFilterEngine.isBuiltInMakeupActive(makeupType);
    }

    /**
     * Warms up the engine makeup on a background thread once the pipeline
     * is ready. Safe before or after the camera becomes ready.
     */
    public static void warmUpMakeup() {
        // Two guards apply. whenReady wraps the submission, and this wrap, taken at call time,
        // wraps the warm-up itself. A cancellation before readiness, or after submission but
        // before the worker reaches the task, therefore skips the warm-up. Readiness is checked
        // again on the worker thread.
        Runnable warmUp = guardForCurrentGeneration(() -> {
            if (BravevelSDK.isPipelineReadyFlag()) {
                try {
                    // Runtime and linkage errors are swallowed, so they do not propagate out of
                    // the executor task. Other Errors are not caught.
                    BravevelFilterEngine.warmUpMakeup();
                } catch (RuntimeException | LinkageError ignored) {
                    // Warm-up failures are ignored.
                }
            }
        });
        // Only the submission happens on the caller's or ready-callback thread; the warm-up work
        // itself always runs on the single executor thread.
        whenReady(() -> MAKEUP_WARMUP_EXECUTOR.execute(warmUp));
    }

    /**
     * Prepares the beauty models. Must not be called on the main thread;
     * returns {@code false} while the pipeline is not ready.
     */
    public static boolean prepareBeautyModels() {
        // The thread check comes before the readiness check, so a main-thread call throws even
        // when the pipeline is not ready.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            throw new IllegalStateException(
                    "prepareBeautyModels requires a background startup thread");
        }
        return BravevelSDK.isPipelineReadyFlag()
                && BravevelFilterEngine.prepareBeautyModels();
    }

    public static void clearReshapes() {
        whenReady(Bravevel::clearReshapes);
    }

    private static void whenReady(Runnable task) {
        // The generation is captured now, at request time, not when the task finally runs. This is
        // what lets a later cancellation void it.
        Runnable guarded = guardForCurrentGeneration(task);
        if (BravevelSDK.isPipelineReadyFlag()) {
            // When the pipeline is ready, the task runs synchronously on the caller's thread.
            // Otherwise it is handed to BravevelSDK and runs when that fires its ready callbacks.
            guarded.run();
        } else {
            BravevelSDK.addOnPipelineReady(guarded);
        }
    }

    public static void cancelPendingBeautyRequests() {
        // Nothing is removed from BravevelSDK's queue. Stale tasks still fire when the pipeline
        // becomes ready, then do nothing because their generation no longer matches.
        BEAUTY_REQUEST_GENERATION.incrementAndGet();
    }

    /** Wraps a task so it only runs if no cancellation happened since. */
    public static Runnable guardForCurrentGeneration(Runnable task) {
        final long generation = BEAUTY_REQUEST_GENERATION.get();
        return () -> {
            // For example, a task wrapped at generation 4 sees the counter at 5 after one cancel.
            // Since 4 differs from 5, it returns without running.
            if (generation == BEAUTY_REQUEST_GENERATION.get()) {
                task.run();
            }
        };
    }

    public static void requireLipstickStyle(int style) {
        if (style != LIPSTICK_CLASSIC && style != LIPSTICK_MATTE
                && style != LIPSTICK_NATURAL && style != LIPSTICK_BEAUTY_V3) {
            throw new IllegalArgumentException(
                    "Lipstick style must be Classic, Matte, Natural, or Beauty V3");
        }
    }

    public static float[] resolveLipstickColor(int style, Integer colorArgb) {
        requireLipstickStyle(style);
        if (colorArgb != null) {
            // The channels are read from an ARGB int and alpha is ignored. For example, 0xFF336699
            // gives 0x33/255 = 0.2, 0x66/255 = 0.4 and 0x99/255 = 0.6.
            return new float[]{
                    ((colorArgb >>> 16) & 0xFF) / 255f,
                    ((colorArgb >>> 8) & 0xFF) / 255f,
                    (colorArgb & 0xFF) / 255f
            };
        }
        switch (style) {
            case LIPSTICK_CLASSIC:
                return new float[]{0.76f, 0.055f, 0.075f};
            case LIPSTICK_MATTE:
                return new float[]{0.80f, 0.28f, 0.34f};
            case LIPSTICK_NATURAL:
                return new float[]{0.72f, 0.36f, 0.38f};
            // LIPSTICK_BEAUTY_V3 is the only accepted style that reaches default, and it shares
            // the Classic color.
            default:
                return new float[]{0.76f, 0.055f, 0.075f};
        }
    }

    public static float unit(float value) {
        // For example, 1.7 becomes 1, -0.2 becomes 0 and 0.35 stays 0.35. NaN or either infinity
        // becomes 0 rather than a bound.
        return Float.isNaN(value) || Float.isInfinite(value)
                ? 0f : Math.max(0f, Math.min(1f, value));
    }

    public static float signedUnit(float value) {
        // This works like unit but over -1..1, so -1.5 becomes -1. NaN or either infinity becomes
        // 0.
        return Float.isNaN(value) || Float.isInfinite(value)
                ? 0f : Math.max(-1f, Math.min(1f, value));
    }

    // ══════════════════════════════════════════════════════════════
    //  HAIR COLOR
    // ══════════════════════════════════════════════════════════════

    public static void setHairColoringEnabled(boolean enabled) {
        whenReady(() -> Bravevel.setHairColoringEnabled(enabled));
    }

    public static void setHairColorFromInt(int color) {
        // Color.red, green and blue read the 0-255 channels, so the quotients already lie in 0-1
        // and the clamp in setHairColor leaves them unchanged. Alpha is ignored.
        setHairColor(Color.red(color) / 255f,
                Color.green(color) / 255f,
                Color.blue(color) / 255f);
    }

    public static void setHairColor(float r, float g, float b) {
        float rn = unit(r);
        float gn = unit(g);
        float bn = unit(b);
        whenReady(() -> Bravevel.setHairColor(rn, gn, bn));
    }

    public static void setHairColorIntensity(float intensity) {
        float p = unit(intensity);
        whenReady(() -> Bravevel.setHairColorIntensity(p));
    }

    /** Sets the hair color from a color string. */
    public static void setHairColor(String hex) {
        // The string is forwarded unparsed and unclamped.
        whenReady(() -> Bravevel.setHairColor(hex));
    }

    public static boolean isHairColoringEnabled() {
        // This reads Bravevel directly with no pipeline-ready check, unlike the eye-lens, sclera
        // and makeup queries.
        return Bravevel.isHairColoringEnabled();
    }

    // ══════════════════════════════════════════════════════════════
    //  BODY RESHAPING  (-1..1 signed)
    // ══════════════════════════════════════════════════════════════

    public static void setReshape(int type, float value) {
        float clamped = signedUnit(value);
        // type is not checked here. The value keeps its sign, so negative amounts reach the
        // engine.
        whenReady(() -> Bravevel.setReshape(type, clamped));
    }

    // ── Morph (face reshape sticker layers) ─────────────────────────
    public static void applyMorphEyeSize(float v)   { float p = unit(v);      whenReady(() -> Bravevel.applyMorphEyeSize(p)); }
    public static void applyMorphNoseSlim(float v)  { float p = unit(v);      whenReady(() -> Bravevel.applyMorphNoseSlim(p)); }
    public static void applyMorphFaceSlim(float v)  { float p = unit(v);      whenReady(() -> Bravevel.applyMorphFaceSlim(p)); }
    public static void applyMorphJawline(float v)   { float p = unit(v);      whenReady(() -> Bravevel.applyMorphJawline(p)); }
    /**
     * Chin size is the only morph clamped to -1..1. The other morphs and nose size take 0-1.
     */
    public static void applyMorphChinSize(float v)  { float p = signedUnit(v); whenReady(() -> Bravevel.applyMorphChinSize(p)); }
    public static void applyMorphLipSize(float v)   { float p = unit(v);      whenReady(() -> Bravevel.applyMorphLipSize(p)); }

    public static void applyNoseSize(float v) { float p = unit(v); whenReady(() -> Bravevel.applyNoseSize(p)); }

    // ══════════════════════════════════════════════════════════════
    //  BACKGROUND
    // ══════════════════════════════════════════════════════════════

    public static void clearBackground() { whenReady(Bravevel::clearBackground); }

    public static void setBackgroundBlurEnabled(boolean enabled) {
        whenReady(() -> Bravevel.setBackgroundBlurEnabled(enabled));
    }

    public static void setBackgroundBlurStrength(float strength) {
        float p = unit(strength);
        whenReady(() -> Bravevel.setBackgroundBlurStrength(p));
    }

    public static void setBackgroundColor(int color) {
        whenReady(() -> Bravevel.setBackgroundColor(color));
    }

    public static void setBackgroundImage(Bitmap bitmap) {
        // The lambda holds this Bitmap reference until it runs, which may be after the pipeline
        // becomes ready.
        whenReady(() -> Bravevel.setBackgroundImage(bitmap));
    }

    // ══════════════════════════════════════════════════════════════
    //  EYE LENS  (magnification lens over eye regions, live camera)
    // ══════════════════════════════════════════════════════════════

    /**
     * Set eye lens effect parameters. Every value is clamped to 0-1.
     *
     * @param enlarge Enlargement factor (0 = no enlargement)
     * @param radius  Lens radius
     * @param offsetX Horizontal offset from eye center
     * @param offsetY Vertical offset from eye center
     */
    public static void applyEyeLens(float enlarge, float radius, float offsetX, float offsetY) {
        float enlargeValue = unit(enlarge);
        float radiusValue = unit(radius);
        // Offsets are clamped to 0-1 like the other values, so a negative offset arrives as 0.
        float offsetXValue = unit(offsetX);
        float offsetYValue = unit(offsetY);
        whenReady(() -> BravevelFilterEngine.applyEyeLens(
                enlargeValue, radiusValue, offsetXValue, offsetYValue));
    }

    /** Set intensity on eye lens (0-1). */
    public static void setEyeLensIntensity(float value) {
        float clamped = unit(value);
        whenReady(() -> BravevelFilterEngine.setEyeLensIntensity(clamped));
    }

    /** Remove the eye lens effect entirely. */
    public static void removeEyeLens() {
        whenReady(BravevelFilterEngine::removeEyeLens);
    }

    /** Whether the eye lens effect is currently active. */
    public static boolean isEyeLensActive() {
        // Reports false before the pipeline is ready, without touching the engine.
        if (!BravevelSDK.isPipelineReadyFlag()) {
            return false;
        }
        return BravevelFilterEngine.isEyeLensActive();
    }

    // ══════════════════════════════════════════════════════════════
    //  SCLERA COLOR  (eye-area beauty mask, live camera)
    // ══════════════════════════════════════════════════════════════

    /**
     * Set sclera (eye-white) color.
     *
     * @param r Red   0-1
     * @param g Green 0-1
     * @param b Blue  0-1
     * @param a Alpha 0-1
     */
    public static void applyScleraColor(float r, float g, float b, float a) {
        float rValue = unit(r);
        float gValue = unit(g);
        float bValue = unit(b);
        float aValue = unit(a);
        whenReady(() -> BravevelFilterEngine.applyScleraColor(
                rValue, gValue, bValue, aValue));
    }

    /** Set intensity on the current sclera color (0-1). */
    public static void setScleraColorIntensity(float value) {
        float clamped = unit(value);
        whenReady(() -> BravevelFilterEngine.setScleraIntensity(clamped));
    }

    /** Remove the sclera color effect entirely. */
    public static void removeScleraColor() {
        whenReady(BravevelFilterEngine::removeScleraColor);
    }

    /** Whether the sclera color effect is currently active. */
    public static boolean isScleraColorActive() {
        if (!BravevelSDK.isPipelineReadyFlag()) {
            return false;
        }
        return BravevelFilterEngine.isScleraColorActive();
    }

}
