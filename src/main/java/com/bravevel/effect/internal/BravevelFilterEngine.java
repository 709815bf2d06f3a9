/*
 * Bridges Java callers to a native beauty engine through two layers: a singleton that links one
 * swappable filter between a fixed source and sink, and static methods that forward beauty
 * settings to native code. Most settings go through mutate, which queues the native call on the GL
 * thread through runOnGl and skips it if cancelPendingBeautyMutations ran in between. Clears and
 * removals call runOnGl directly, so they are never skipped. Built-in effects are also tracked in
 * the sBuiltIns bit mask: create sets bits, remove clears them, and adjust and the is* queries
 * read them. Creations pass through Bravevel.runBuiltInMakeupApply, while adjustments and removals
 * pass through Bravevel.runBuiltInMakeupFollowUp.
 */
package com.bravevel.effect.internal;

import android.content.res.AssetManager;

import java.io.File;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Predicate;

/**
 * Java front of the native beauty engine. Render-state changes reach the engine on the GL thread
 * of the current view. Built-in makeup, face surfaces, eye lens and sclera colour are mirrored in
 * Java, so their queries answer at once and never wait for that thread.
 */
public final class BravevelFilterEngine {
    /**
     * Created from Bravevel's static initializer before the library is loaded, so class init and
     * the constructor call no native.
     */
    private static final BravevelFilterEngine INSTANCE = new BravevelFilterEngine();

    /**
     * Makeup types as callers pass them; each one except ALL_MAKEUP is also its bit in
     * sBuiltIns.
     */
    private static final int LIPSTICK = 0;
    private static final int EYESHADOW = 1;
    private static final int BLUSHER = 2;
    /**
     * ALL_MAKEUP has value 3 but never becomes bit 3 of sBuiltIns; makeupBits maps it to the whole
     * MAKEUP mask, so bit 3 stays unused.
     */
    private static final int ALL_MAKEUP = 3;
    private static final int EYELASH = 4;
    private static final int EYEBROW = 5;
    /**
     * Shift binds tighter than OR in Java, so this is bits 0, 1, 2, 4 and 5: 1 + 2 + 4 + 16 + 32 =
     * 55.
     */
    private static final int MAKEUP = 1 << LIPSTICK | 1 << EYESHADOW | 1 << BLUSHER
            | 1 << EYELASH | 1 << EYEBROW;
    /**
     * Face surfaces start at bit 6, above EYEBROW's bit 5, so they never overlap a makeup type's
     * bit.
     */
    private static final int FRECKLES = 1 << 6;
    private static final int DARK_CIRCLE = 1 << 7;
    private static final int FOUNDATION = 1 << 8;
    private static final int CONTOUR = 1 << 9;
    private static final int SCLERA = 1 << 10;
    private static final int EYE_LENS = 1 << 11;
    /**
     * What the built-in makeup manager holds. The eye lens is a separate effect, which Bravevel
     * counts on its own.
     */
    private static final int MANAGER = MAKEUP | FRECKLES | DARK_CIRCLE | FOUNDATION | CONTOUR
            | SCLERA;

    /**
     * Serializes the read-modify-write in updateBuiltIns, so two threads setting different bits
     * cannot lose each other's change.
     */
    private static final Object sBuiltInsLock = new Object();
    /**
     * Bits of the built-in effects that exist, written under sBuiltInsLock and read without it.
     */
    private static volatile int sBuiltIns = 0;
    /**
     * A queued mutation runs only while this still has the value it saw when it was queued.
     */
    private static final AtomicLong sMutationGeneration = new AtomicLong();
    /**
     * Answers isBeautyVisible at once; the matching native call is queued separately through
     * mutate.
     */
    private static volatile boolean sBeautyVisible = true;
    /**
     * Kept so the filters whose handles the native engine holds are not finalized under it.
     */
    private static volatile BravevelFilter sBeautyRoot = null;
    /**
     * Held for the same reason as sBeautyRoot, for the handles passed by setSegmentationFilters
     * and setHairSegmentationFilters.
     */
    private static volatile BravevelFilter sSegmentationRoot = null;
    private static volatile BravevelFilter sHairSegmentationRoot = null;

    /**
     * These four fields are read and written only inside synchronized instance methods, so they
     * are guarded by the instance monitor.
     */
    private BravevelSource mFirstFilter = null;
    private BravevelSink mLastFilter = null;
    private BravevelFilter mCurrentFilter = null;
    private String mCurrentFilterName = null;

    private BravevelFilterEngine() {
    }

    public static BravevelFilterEngine getInstance() {
        return INSTANCE;
    }

    // ── Legacy single-filter API (reached only through Bravevel's licence checks) ──

    public synchronized void initialize(BravevelSource firstFilter, BravevelSink lastFilter) {
        // Only stores the chain ends; nothing is relinked until the next link, so a filter that is
        // already linked keeps its old neighbours.
        mFirstFilter = firstFilter;
        mLastFilter = lastFilter;
    }

    /**
     * An existing file is loaded from the file system, anything else as a local filter. A filter
     * that cannot be linked is destroyed again.
     */
    @SuppressWarnings("deprecation")
    public boolean applyFilter(String filterPath) {
        // A null path skips the File check and is passed to getLocalFilterByPath unchanged.
        BravevelFilter filter = filterPath != null && new File(filterPath).exists()
                ? Bravevel.getFilterFromPath(filterPath)
                : Bravevel.getLocalFilterByPath(filterPath);
        if (filter == null) {
            return false;
        }
        // With a non-null filter, link fails only when the chain ends are unset; this method
        // obtained the filter itself, so it is destroyed here.
        if (!link(filter, filterPath)) {
            filter.Destroy();
            return false;
        }
        return true;
    }

    /**
     * Unlike applyFilter, a failed link leaves the caller's filter alive. On success, the engine
     * owns it and destroys it when another filter replaces it or on destroy.
     */
    public boolean applyLoadedFilter(BravevelFilter filter) {
        return link(filter, null);
    }

    /**
     * Links first → filter → last on the GL thread and destroys the previous filter there once it
     * is unlinked. False without a filter or chain ends.
     */
    private synchronized boolean link(BravevelFilter filter, String name) {
        // Snapshotting the ends means the queued GL task uses the ends current at this call, even
        // if initialize changes them before the task runs.
        BravevelSource first = mFirstFilter;
        BravevelSink last = mLastFilter;
        if (filter == null || first == null || last == null) {
            return false;
        }
        // The fields switch at once, so getCurrentFilter and getCurrentFilterName report the new
        // filter before the GL thread has relinked anything.
        BravevelFilter previous = mCurrentFilter;
        mCurrentFilter = filter;
        mCurrentFilterName = name;
        // All sinks of first, previous and the new filter are removed before first → filter → last
        // is added, so no stale edge from an earlier chain survives; previous is destroyed only
        // after it is unlinked.
        runOnGl(() -> {
            first.RemoveAllSinks();
            if (previous != null) {
                previous.RemoveAllSinks();
            }
            filter.RemoveAllSinks();
            first.AddSink(filter);
            filter.AddSink(last);
            // Applying the filter that is already current relinks it without destroying it.
            if (previous != null && previous != filter) {
                previous.Destroy();
            }
        });
        return true;
    }

    /**
     * The path the current filter was applied with; null for a filter applied as an object.
     */
    public synchronized String getCurrentFilterName() {
        return mCurrentFilterName;
    }

    public synchronized BravevelFilter getCurrentFilter() {
        return mCurrentFilter;
    }

    public synchronized String getCurrentFilterType() {
        // Read under the same lock as the field, so the type always belongs to the filter current
        // at this moment.
        return mCurrentFilter == null ? null : mCurrentFilter.getType();
    }

    /**
     * Unlinks and destroys the current filter on the GL thread and restores first → last.
     */
    public synchronized void destroy() {
        // Fields are snapshotted and cleared at once; the GL work uses the snapshot.
        BravevelFilter current = mCurrentFilter;
        BravevelSource first = mFirstFilter;
        BravevelSink last = mLastFilter;
        mCurrentFilter = null;
        mCurrentFilterName = null;
        // With no current filter nothing is queued, so the chain is left as it is.
        if (current == null) {
            return;
        }
        runOnGl(() -> {
            if (first != null) {
                first.RemoveAllSinks();
            }
            current.RemoveAllSinks();
            // first → last is restored only when both ends are known; with one missing, first is
            // left without sinks.
            if (first != null && last != null) {
                first.AddSink(last);
            }
            current.Destroy();
        });
    }

    /**
     * These pass-throughs run on the calling thread and skip the GL queue and generation check, so
     * cancelPendingBeautyMutations never affects them.
     */
    public boolean applyBravevelFilterToGPU(String path) {
        return nativeApplyBravevelFilterToGPU(path);
    }

    public void removeBravevelFilterFromGPU() {
        nativeRemoveBravevelFilterFromGPU();
    }

    public boolean hasActiveBravevelFilterInGPU() {
        return nativeHasActiveBravevelFilterInGPU();
    }

    /**
     * Runs face detection on a tightly packed RGBA frame.
     */
    public void processFrame(byte[] rgba, int width, int height, int rowStrideBytes) {
        // All four arguments go to native unchanged.
        nativeProcessFrame(rgba, width, height, rowStrideBytes);
    }

    /**
     * Null without a face, otherwise at least 212 floats. The engine may reuse the array.
     */
    public float[] getLatestLandmarks() {
        // Because the engine may reuse the array, copy it before holding it across a later call.
        return nativeGetLatestLandmarks();
    }

    public void initFaceDetectorWithGPU() {
        nativeInitFaceDetectorWithGPU();
    }

    // ── GL queue ──

    /**
     * Runs on the current view's GL thread, or at once when there is no view. A queued task that
     * throws is dropped so the GL thread survives.
     */
    private static void runOnGl(Runnable task) {
        // Without a view the task runs synchronously on the caller's thread, and a throw reaches
        // the caller, unlike the queued path.
        BravevelGLView gl = Bravevel.getCurrentGLView();
        if (gl == null) {
            task.run();
            return;
        }
        // The try wraps only the queued copy, so one failing mutation cannot stop later tasks in
        // the GL queue.
        gl.queueEvent(() -> {
            try {
                task.run();
            } catch (Throwable ignored) {
            }
        });
    }

    /**
     * A beauty change for the native engine. Without a GL view it runs at once, so the engine
     * keeps the setting for the next pipeline. Dropped if cancelPendingBeautyMutations runs first.
     */
    private static void mutate(Runnable nativeCall) {
        // The generation is read when the mutation is queued. Example: mutate captures 5, then
        // cancel raises it to 6 before the GL thread runs the task, so 5 != 6 and the native call
        // is skipped. Without a view, runOnGl runs at once, so the check always passes.
        long generation = sMutationGeneration.get();
        runOnGl(() -> {
            if (generation == sMutationGeneration.get()) {
                nativeCall.run();
            }
        });
    }

    /**
     * Drops queued beauty mutations that have not run yet. Clears and removals are never dropped,
     * so the engine cannot keep an effect that the Java state already reports as gone.
     */
    public static void cancelPendingBeautyMutations() {
        // Only tasks queued before this call carry the old value; later mutate calls capture the
        // new one and run normally.
        sMutationGeneration.incrementAndGet();
    }

    // ── Beauty root, graph cooperation and lifecycle ──

    /**
     * The (sub)graph that receives face-tracking data; null detaches it.
     */
    public static void setBeautyFilters(BravevelFilter root) {
        // The Java reference is stored before native receives the handle, so the filter stays
        // reachable for as long as the engine may use it.
        sBeautyRoot = root;
        nativeSetBeautyFilters(handle(root));
    }

    /**
     * Direct native call on the caller's thread.
     */
    public static void setFDMinSkip(int minSkip) {
        nativeSetFDMinSkip(minSkip);
    }

    /**
     * GL thread. The result is handed back to restoreBeautyChainAfterBravevelRebuild.
     */
    public static boolean prepareBeautyChainForBravevelRebuild() {
        // The result tells restore whether there is anything to undo; restore with false does
        // nothing, so the two calls must be paired with that value.
        return nativePrepareBeautyChainForRebuild();
    }

    public static void restoreBeautyChainAfterBravevelRebuild(boolean restore) {
        if (restore) {
            // Runs on the caller's thread, not through runOnGl.
            nativeRestoreBeautyChainAfterRebuild();
        }
    }

    public static void setSegmentationFilters(BravevelFilter root) {
        sSegmentationRoot = root;
        nativeSetSegmentationFilters(handle(root));
    }

    public static void setHairSegmentationFilters(BravevelFilter root) {
        sHairSegmentationRoot = root;
        nativeSetHairSegmentationFilters(handle(root));
    }

    /**
     * 0L is what the native setters receive for a null root; the three set*Filters methods detach
     * with it.
     */
    private static long handle(BravevelFilter filter) {
        return filter == null ? 0L : filter.getNativeClassID();
    }

    public static boolean isBeautyVisible() {
        return sBeautyVisible;
    }

    public static void setBeautyVisible(boolean visible) {
        // isBeautyVisible reports the new value at once, before the queued native call has run.
        sBeautyVisible = visible;
        mutate(() -> nativeSetBeautyVisible(visible));
    }

    /**
     * Clears every engine beauty effect, built-in makeup, surfaces, eye lens and sclera colour
     * included.
     */
    public static void clearAllEngineBeauty() {
        // ~0 clears every bit, including EYE_LENS, so every is* query answers false at once. The
        // native clear goes through runOnGl, so cancelPendingBeautyMutations never drops it.
        updateBuiltIns(~0, false);
        runOnGl(BravevelFilterEngine::nativeClearAllEngineBeauty);
    }

    /**
     * Beauty package to beauty package: the built-ins are cleared as by clearAllEngineBeauty,
     * while the engine keeps the previous variable beauty for the next package.
     */
    public static void prepareBeautyPackageSwitch() {
        // Same bit clearing as clearAllEngineBeauty; only the native call differs.
        updateBuiltIns(~0, false);
        runOnGl(BravevelFilterEngine::nativePrepareBeautyPackageSwitch);
    }

    public static void warmUpMakeup() {
        // Direct native call on the caller's thread.
        nativeWarmUpMakeup();
    }

    /**
     * Blocks while the models load; never call it on the main thread.
     */
    public static boolean prepareBeautyModels() {
        return nativePrepareBeautyModels();
    }

    // ── Skin, colour and reshape (licence-checked by Bravevel) ──

    public static void applySkinSmoothing(float intensity) {
        // Every skin, colour and reshape setter below goes through mutate, so the native engine
        // may apply it later on the GL thread, and cancelPendingBeautyMutations can drop it.
        mutate(() -> nativeApplySkinSmoothing(intensity));
    }

    public static void applySkinWhitening(float intensity) {
        mutate(() -> nativeApplySkinWhitening(intensity));
    }

    public static void applyTeethWhitening(float intensity) {
        mutate(() -> nativeApplyTeethWhitening(intensity));
    }

    public static void applyRGB(float red, float green, float blue) {
        mutate(() -> nativeApplyRGB(red, green, blue));
    }

    public static void applyHue(float hue) {
        mutate(() -> nativeApplyHue(hue));
    }

    public static void applySaturation(float saturation) {
        mutate(() -> nativeApplySaturation(saturation));
    }

    public static void applyBrightness(float brightness) {
        mutate(() -> nativeApplyBrightness(brightness));
    }

    public static void applyContrast(float contrast) {
        mutate(() -> nativeApplyContrast(contrast));
    }

    public static void applySharpen(float sharpness) {
        mutate(() -> nativeApplySharpen(sharpness));
    }

    public static void applyExposure(float exposure) {
        mutate(() -> nativeApplyExposure(exposure));
    }

    public static void setGrayscale(boolean enabled) {
        mutate(() -> nativeSetGrayscale(enabled));
    }

    public static void applyWhiteBalance(float temperature, float tint) {
        mutate(() -> nativeApplyWhiteBalance(temperature, tint));
    }

    public static void setReshape(int type, float value) {
        mutate(() -> nativeSetReshape(type, value));
    }

    public static void clearReshapes() {
        // A clear, so it uses runOnGl and is never dropped by cancelPendingBeautyMutations, unlike
        // setReshape.
        runOnGl(BravevelFilterEngine::nativeClearReshapes);
    }

    // ── Built-in makeup and face surfaces: every creation passes Bravevel's makeup gate ──

    /**
     * Sets or clears bits and returns which of them were set before.
     */
    private static int updateBuiltIns(int bits, boolean set) {
        synchronized (sBuiltInsLock) {
            // Example: sBuiltIns is 0b101 and bits is 0b110. Setting gives 0b111 and clearing
            // gives 0b001; both return 0b100, the part of bits that was already set.
            int before = sBuiltIns;
            sBuiltIns = set ? before | bits : before & ~bits;
            return before & bits;
        }
    }

    private static boolean isActive(int bits) {
        // True when any of the given bits is set, so a mask such as MANAGER asks whether at least
        // one effect exists.
        return (sBuiltIns & bits) != 0;
    }

    /**
     * ALL_MAKEUP covers every makeup; an unknown type covers none.
     */
    private static int makeupBits(int makeupType) {
        if (makeupType == ALL_MAKEUP) {
            return MAKEUP;
        }
        // Types 0, 1, 2, 4 and 5 each map to one bit, for example 4 → 16. Negative values or
        // values above 5 give 0, so adjust and remove do nothing and isBuiltInMakeupActive returns
        // false.
        return makeupType >= LIPSTICK && makeupType <= EYEBROW ? 1 << makeupType : 0;
    }

    /**
     * The mutation that creates or updates a built-in effect. Its bits are set only after the
     * change is handed on, so a throw leaves them as they were for onBuiltInMakeupCreationFailed.
     */
    private static Runnable create(int bits, Runnable nativeCall) {
        // Nothing happens until the returned Runnable runs. When it runs, the native call is
        // queued and the bits are set at once, so queries report the effect before the GL thread
        // has applied it.
        return () -> {
            mutate(nativeCall);
            updateBuiltIns(bits, true);
        };
    }

    /**
     * A follow-up that changes only an effect that exists when it runs.
     */
    private static void adjust(int bits, Runnable nativeCall) {
        // The active check happens when the follow-up runs, not when this method is called, so an
        // effect removed in the meantime is left alone.
        Bravevel.runBuiltInMakeupFollowUp(() -> {
            if (isActive(bits)) {
                mutate(nativeCall);
            }
        });
    }

    /**
     * A follow-up that removes what exists of bits, then lets Bravevel recompute its beauty flag.
     * Never dropped by cancelPendingBeautyMutations: the Java state is already cleared, so a repeat
     * removal would find nothing to remove.
     */
    private static void remove(int bits, Runnable nativeCall) {
        Bravevel.runBuiltInMakeupFollowUp(() -> {
            // Clearing and testing happen in one locked step, so a second removal of the same bits
            // sees 0. It then queues no native call and does not call onBuiltInMakeupCleared.
            if (updateBuiltIns(bits, false) != 0) {
                runOnGl(nativeCall);
                Bravevel.onBuiltInMakeupCleared();
            }
        });
    }

    /**
     * Drops the wrapper lipstick when the built-in lipstick is applied.
     */
    public static void applyLipstick(int style, float r, float g, float b, float a) {
        // The create Runnable is built here, but the native call and the bit change happen only
        // when the gate runs the lambda, after the legacy lipstick is cleared.
        Runnable create = create(1 << LIPSTICK, () -> nativeApplyLipstick(style, r, g, b, a));
        Bravevel.runBuiltInMakeupApply(() -> {
            Bravevel.clearLegacyLipstickForStyle();
            create.run();
        });
    }

    /**
     * Eyeshadow, blusher and eyebrow styles are 0..4 and eyelash presets 0..6; others throw on the
     * calling thread before anything is queued.
     */
    public static void applyEyeshadow(int style, float intensity, float r, float g, float a) {
        // Validation runs before the gate, so an invalid style never reaches
        // runBuiltInMakeupApply.
        BuiltInMakeupPolicy.requireStyle(
                style, BuiltInMakeupPolicy.MAKEUP_STYLE_COUNT, "Eyeshadow");
        Bravevel.runBuiltInMakeupApply(create(1 << EYESHADOW,
                () -> nativeApplyEyeshadow(style, intensity, r, g, a)));
    }

    public static void applyBlusher(int style, float opacity, float r, float g, float a) {
        BuiltInMakeupPolicy.requireStyle(
                style, BuiltInMakeupPolicy.MAKEUP_STYLE_COUNT, "Blusher");
        Bravevel.runBuiltInMakeupApply(create(1 << BLUSHER,
                () -> nativeApplyBlusher(style, opacity, r, g, a)));
    }

    public static void applyEyebrow(int style, float intensity, float r, float g, float a) {
        BuiltInMakeupPolicy.requireStyle(
                style, BuiltInMakeupPolicy.MAKEUP_STYLE_COUNT, "Eyebrow");
        Bravevel.runBuiltInMakeupApply(create(1 << EYEBROW,
                () -> nativeApplyEyebrow(style, intensity, r, g, a)));
    }

    public static void applyEyelash(int style) {
        BuiltInMakeupPolicy.requireStyle(
                style, BuiltInMakeupPolicy.MAKEUP_PRESET_COUNT, "Eyelash");
        Bravevel.runBuiltInMakeupApply(create(1 << EYELASH, () -> nativeApplyEyelash(style)));
    }

    /**
     * Types: 0 lipstick, 1 eyeshadow, 2 blusher, 3 all, 4 eyelash, 5 eyebrow. Lipstick and blusher
     * go up to 2, the others to 1. Only makeup that exists is adjusted.
     */
    public static void setMakeupIntensity(int makeupType, float amount) {
        // The amount is clamped on the calling thread, before the follow-up is queued. For
        // ALL_MAKEUP the follow-up runs if any of the five makeup bits is set.
        float clamped = BuiltInMakeupPolicy.clampMakeupIntensity(makeupType, amount);
        adjust(makeupBits(makeupType), () -> nativeSetMakeupIntensity(makeupType, clamped));
    }

    public static void removeMakeup(int makeupType) {
        // For ALL_MAKEUP all five makeup bits are cleared together, and native receives type 3. An
        // unknown type gives mask 0, so the remove is a no-op.
        remove(makeupBits(makeupType), () -> nativeRemoveMakeup(makeupType));
    }

    public static boolean isBuiltInMakeupActive(int makeupType) {
        // For ALL_MAKEUP this is true when any single makeup exists.
        return isActive(makeupBits(makeupType));
    }

    /**
     * Clears everything the manager holds: makeup, face surfaces and sclera colour.
     */
    public static void clearBeautyManager() {
        // MANAGER leaves out EYE_LENS, so the eye lens bit survives this clear.
        remove(MANAGER, BravevelFilterEngine::nativeClearBeautyManager);
    }

    /**
     * The manager exists while it holds makeup, a face surface or the sclera colour.
     */
    public static boolean hasBuiltInMakeupManager() {
        // True if any one of the MANAGER bits is set, for example freckles alone.
        return isActive(MANAGER);
    }

    /**
     * Each surface is adjusted while active and created through the makeup gate otherwise.
     */
    private static void applySurface(Runnable apply, Predicate<Runnable> followUpWhileActive) {
        // The predicate either runs apply as a follow-up and returns true, or returns false; on
        // false, apply goes through the creation gate instead.
        if (!followUpWhileActive.test(apply)) {
            Bravevel.runBuiltInMakeupApply(apply);
        }
    }

    public static void applyFreckles(float intensity) {
        // Unlike the other surfaces, freckles pass apply and a fixed true to the shared
        // tryRunSurfaceFollowUp.
        applySurface(create(FRECKLES, () -> nativeApplyFreckles(intensity)),
                apply -> Bravevel.tryRunSurfaceFollowUp(apply, true));
    }

    public static void applyDarkCircleCorrector(float intensity) {
        applySurface(create(DARK_CIRCLE, () -> nativeApplyDarkCircleCorrector(intensity)),
                Bravevel::tryRunDarkCircleFollowUp);
    }

    /**
     * All four values at 0 remove the foundation.
     */
    public static void applyFoundation(
            float toneHue, float chroma, float luminance, float strength) {
        // Exact float comparison: -0f also counts as 0, but any nonzero value, however small,
        // applies the foundation instead.
        if (toneHue == 0f && chroma == 0f && luminance == 0f && strength == 0f) {
            remove(FOUNDATION, BravevelFilterEngine::nativeRemoveFoundation);
            return;
        }
        applySurface(create(FOUNDATION,
                () -> nativeApplyFoundation(toneHue, chroma, luminance, strength)),
                Bravevel::tryRunFoundationFollowUp);
    }

    /**
     * Both amounts are 0..2.
     */
    public static void applyContourHighlighter(float contour, float highlighter) {
        applySurface(create(CONTOUR, () -> nativeApplyContourHighlighter(contour, highlighter)),
                Bravevel::tryRunContourFollowUp);
    }

    /**
     * One amount for both contour and highlighter.
     */
    public static void applyContourHighlighter(float amount) {
        // Example: 1.5 becomes contour 1.5 and highlighter 1.5.
        applyContourHighlighter(amount, amount);
    }

    public static boolean isFrecklesActive() {
        return isActive(FRECKLES);
    }

    public static boolean isDarkCircleActive() {
        return isActive(DARK_CIRCLE);
    }

    public static boolean isFoundationActive() {
        return isActive(FOUNDATION);
    }

    public static boolean isContourHighlighterActive() {
        return isActive(CONTOUR);
    }

    // ── Eye lens and sclera colour: built-in beauty behind the same gate ──

    public static void applyEyeLens(float enlarge, float radius, float offsetX, float offsetY) {
        // EYE_LENS is outside MANAGER, so clearBeautyManager leaves the lens in place and only
        // removeEyeLens or the engine-wide clears remove it.
        Bravevel.runBuiltInMakeupApply(create(EYE_LENS,
                () -> nativeApplyEyeLens(enlarge, radius, offsetX, offsetY)));
    }

    public static void setEyeLensIntensity(float value) {
        // Changes the intensity only while the lens bit is set; otherwise nothing is queued.
        adjust(EYE_LENS, () -> nativeSetEyeLensIntensity(value));
    }

    public static void removeEyeLens() {
        remove(EYE_LENS, BravevelFilterEngine::nativeRemoveEyeLens);
    }

    public static boolean isEyeLensActive() {
        return isActive(EYE_LENS);
    }

    public static void applyScleraColor(float r, float g, float b, float a) {
        // SCLERA is part of MANAGER, so clearBeautyManager also removes the sclera colour and
        // clears its bit.
        Bravevel.runBuiltInMakeupApply(create(SCLERA, () -> nativeApplyScleraColor(r, g, b, a)));
    }

    public static void setScleraIntensity(float value) {
        // Changes the intensity only while the sclera bit is set when the follow-up runs.
        adjust(SCLERA, () -> nativeSetScleraIntensity(value));
    }

    public static void removeScleraColor() {
        remove(SCLERA, BravevelFilterEngine::nativeRemoveScleraColor);
    }

    public static boolean isScleraColorActive() {
        return isActive(SCLERA);
    }

    // ── TFLite face pipeline, segmentation, background and hair ──

    public static boolean initTFLitePipeline(AssetManager assets) {
        // The pipeline calls run on the caller's thread and skip both the GL queue and the
        // generation check.
        return nativeInitTFLitePipeline(assets);
    }

    public static void enableTFLitePipeline(boolean enabled) {
        nativeEnableTFLitePipeline(enabled);
    }

    public static void enableFaceDetector(boolean enabled) {
        nativeEnableFaceDetector(enabled);
    }

    public static void shutdownTFLitePipeline() {
        nativeShutdownTFLitePipeline();
    }

    public static boolean isTFLitePipelineEnabled() {
        return nativeIsTFLitePipelineEnabled();
    }

    public static float[] getTFLiteStats() {
        return nativeGetTFLiteStats();
    }

    /**
     * cacheDirPath is an absolute path.
     */
    public static boolean initTFLiteSegmentation(AssetManager assets, String cacheDirPath) {
        // Both arguments go to native unchanged.
        return nativeInitTFLiteSegmentation(assets, cacheDirPath);
    }

    public static void enableBackgroundSegmentation(boolean enabled) {
        // Background and hair setters go through mutate and can be dropped by
        // cancelPendingBeautyMutations; clearBackgroundImage uses runOnGl and cannot.
        mutate(() -> nativeEnableBackgroundSegmentation(enabled));
    }

    public static void setBackgroundBlurStrength(float strength) {
        mutate(() -> nativeSetBackgroundBlurStrength(strength));
    }

    /**
     * rgba holds 4 bytes per pixel and must not be changed after the call.
     */
    public static void setBackgroundImage(byte[] rgba, int width, int height) {
        // The lambda holds the same array and native reads it only when the task runs, possibly
        // later on the GL thread; this is why the array must stay unchanged.
        mutate(() -> nativeSetBackgroundImage(rgba, width, height));
    }

    public static void clearBackgroundImage() {
        runOnGl(BravevelFilterEngine::nativeClearBackgroundImage);
    }

    public static void enableHairColoring(boolean enabled) {
        mutate(() -> nativeEnableHairColoring(enabled));
    }

    public static void setHairColor(float red, float green, float blue) {
        mutate(() -> nativeSetHairColor(red, green, blue));
    }

    /**
     * The string is parsed by the engine.
     */
    public static void setHairColor(String hexColor) {
        // The hex string is passed unparsed through mutate, so a bad value is handled by the
        // engine on the GL thread, not here.
        mutate(() -> nativeSetHairColorHex(hexColor));
    }

    public static void setHairColorIntensity(float intensity) {
        mutate(() -> nativeSetHairColorIntensity(intensity));
    }

    /**
     * Static natives resolved from the loaded library; calling one before it is loaded throws
     * UnsatisfiedLinkError, which is why the constructor and class init never call them.
     */
    private static native boolean nativeApplyBravevelFilterToGPU(String path);
    private static native void nativeRemoveBravevelFilterFromGPU();
    private static native boolean nativeHasActiveBravevelFilterInGPU();
    private static native void nativeProcessFrame(byte[] rgba, int width, int height, int rowStrideBytes);
    private static native float[] nativeGetLatestLandmarks();
    private static native void nativeInitFaceDetectorWithGPU();

    private static native void nativeSetBeautyFilters(long rootHandle);
    private static native void nativeSetFDMinSkip(int minSkip);
    private static native boolean nativePrepareBeautyChainForRebuild();
    private static native void nativeRestoreBeautyChainAfterRebuild();
    private static native void nativeSetSegmentationFilters(long rootHandle);
    private static native void nativeSetHairSegmentationFilters(long rootHandle);
    private static native void nativeSetBeautyVisible(boolean visible);
    private static native void nativeClearAllEngineBeauty();
    private static native void nativePrepareBeautyPackageSwitch();
    private static native void nativeWarmUpMakeup();
    private static native boolean nativePrepareBeautyModels();

    private static native void nativeApplySkinSmoothing(float intensity);
    private static native void nativeApplySkinWhitening(float intensity);
    private static native void nativeApplyTeethWhitening(float intensity);
    private static native void nativeApplyRGB(float red, float green, float blue);
    private static native void nativeApplyHue(float hue);
    private static native void nativeApplySaturation(float saturation);
    private static native void nativeApplyBrightness(float brightness);
    private static native void nativeApplyContrast(float contrast);
    private static native void nativeApplySharpen(float sharpness);
    private static native void nativeApplyExposure(float exposure);
    private static native void nativeSetGrayscale(boolean enabled);
    private static native void nativeApplyWhiteBalance(float temperature, float tint);
    private static native void nativeSetReshape(int type, float value);
    private static native void nativeClearReshapes();

    private static native void nativeApplyLipstick(int style, float r, float g, float b, float a);
    private static native void nativeApplyEyeshadow(int style, float intensity, float r, float g, float a);
    private static native void nativeApplyBlusher(int style, float opacity, float r, float g, float a);
    private static native void nativeApplyEyebrow(int style, float intensity, float r, float g, float a);
    private static native void nativeApplyEyelash(int style);
    private static native void nativeSetMakeupIntensity(int makeupType, float amount);
    private static native void nativeRemoveMakeup(int makeupType);
    private static native void nativeClearBeautyManager();
    private static native void nativeApplyFreckles(float intensity);
    private static native void nativeApplyDarkCircleCorrector(float intensity);
    private static native void nativeApplyFoundation(float toneHue, float chroma, float luminance, float strength);
    private static native void nativeRemoveFoundation();
    private static native void nativeApplyContourHighlighter(float contour, float highlighter);
    private static native void nativeApplyEyeLens(float enlarge, float radius, float offsetX, float offsetY);
    private static native void nativeSetEyeLensIntensity(float value);
    private static native void nativeRemoveEyeLens();
    private static native void nativeApplyScleraColor(float r, float g, float b, float a);
    private static native void nativeSetScleraIntensity(float value);
    private static native void nativeRemoveScleraColor();

    private static native boolean nativeInitTFLitePipeline(AssetManager assets);
    private static native void nativeEnableTFLitePipeline(boolean enabled);
    private static native void nativeEnableFaceDetector(boolean enabled);
    private static native void nativeShutdownTFLitePipeline();
    private static native boolean nativeIsTFLitePipelineEnabled();
    private static native float[] nativeGetTFLiteStats();
    private static native boolean nativeInitTFLiteSegmentation(AssetManager assets, String cacheDirPath);
    private static native void nativeEnableBackgroundSegmentation(boolean enabled);
    private static native void nativeSetBackgroundBlurStrength(float strength);
    private static native void nativeSetBackgroundImage(byte[] rgba, int width, int height);
    private static native void nativeClearBackgroundImage();
    private static native void nativeEnableHairColoring(boolean enabled);
    private static native void nativeSetHairColor(float red, float green, float blue);
    private static native void nativeSetHairColorHex(String hexColor);
    private static native void nativeSetHairColorIntensity(float intensity);
}
