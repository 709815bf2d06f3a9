/*
 * Keeps one process-wide set of loaded filter packages in three slots (background, AR, color) and
 * wires them into the GL preview graph. Apply, clear and remove requests share one TRANSITION
 * flag; a request that finds it taken goes into a one-deep pending slot, and finishTransition
 * hands the flag to that request. Packages are loaded on a single background executor, while graph
 * rewiring and filter destruction run on the GL thread. Each request captures a lifecycle
 * generation and a token, so cleanup() or any later request makes older work stop or undo itself.
 * Package installs and built-in beauty requests are ordered by a shared visual-order counter.
 * Every change updates a pipeline-state mirror and posts at most one pending listener notification
 * to the main looper.
 */
package com.bravevel.effect;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.bravevel.effect.api.BravevelPreviewView;
import com.bravevel.effect.internal.Bravevel;
import com.bravevel.effect.internal.BravevelBackgroundPolicy;
import com.bravevel.effect.internal.BravevelCloudFilter;
import com.bravevel.effect.internal.BravevelFilter;
import com.bravevel.effect.internal.BravevelFilterEngine;
import com.bravevel.effect.internal.BravevelGLView;
import com.bravevel.effect.internal.BravevelSinkRawData;
import com.bravevel.effect.internal.BravevelSinkSurface;
import com.bravevel.effect.internal.BravevelSource;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

public class BravevelEffectsEngine {

    private static final String TAG = "BravevelEffectsEngine";
    /**
     * Applies sleep this long on the executor before checking their token. Any later apply, clear
     * or retireSession takes a new token even when it is only queued, so a request that arrives
     * during the sleep makes the running apply report superseded instead of loading a package that
     * will be replaced.
     */
    private static final int DEBOUNCE_MS = 16;

    // ── Background executor ──────────────────────────────────────────────────
    private static final Object EXECUTOR_LOCK = new Object();
    /**
     * Single thread, so load work runs in submission order. cleanup() shuts it down and sets it to
     * null, and executor() creates a new one on the next use, so code must always reach it through
     * executor() under EXECUTOR_LOCK.
     */
    private static volatile ExecutorService backgroundExecutor = Executors.newSingleThreadExecutor();
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Set by the first cleanup() caller and reset at the end of cleanup(), so a second call made
     * while the first is still waiting on the GL thread returns at once.
     */
    private static final AtomicBoolean cleanupInProgress = new AtomicBoolean(false);

    /**
     * Set only after Bravevel.Init succeeds, and cleared by cleanup().
     */
    private static boolean isInitialized = false;

    // ── Active filters ───────────────────────────────────────────────────────
    private static volatile BravevelFilter activeAREffect = null;
    /**
     * Each slot name is the path string the request passed in, or FACE_STICKER_SLOT_NAME for the
     * sticker host. Incoming paths are compared with these names to spot a package that is already
     * installed.
     */
    private static volatile String activeAREffectName = null;
    private static volatile BravevelFilter activeColorFilter = null;
    private static volatile String activeColorFilterName = null;
    private static volatile BravevelFilter activeBackgroundPackage = null;
    private static volatile String activeBackgroundPackageName = null;

    // Background-seg policy ownership ids (one per active filter slot).
    private static String sPolicyAREffectId = null;
    /**
     * Each sPolicy* field holds the id passed to BravevelBackgroundPolicy.filterApplied for that
     * slot; the id is the package path. Null means the slot has no registration, so
     * clearSlotPolicyOwner skips the filterCleared call for it.
     */
    private static String sPolicyColorFilterId = null;
    private static String sPolicyBackgroundPackageId = null;

    /**
     * Set in initialize(); ensureSegmentationPipelineInitialized only needs it for the asset
     * manager and cache directory, and it does nothing while this is still null.
     */
    private static Context appContext = null;
    /**
     * Becomes true only when initTFLiteSegmentation returns true. A false result or a throw leaves
     * it false, so the next rebuild that needs segmentation tries again.
     */
    private static boolean segmentationPipelineInitialized = false;

    /**
     * Tracks built-in beauty filters, not beauty packages. notifyBeautyFiltersApplied sets it. It
     * is cleared when a package install clears built-ins, by notifyBeautyFiltersCleared, and by
     * cleanup(). It selects the BEAUTY_* pipeline modes and keeps finishRemoveEffect from dropping
     * the beauty root.
     */
    private static volatile boolean hasActiveBeautyFilters = false;

    // ── Per-package serialization ────────────────────────────────────────────
    private static final AtomicInteger REQUEST_SEQ = new AtomicInteger(0);
    /**
     * Every request stores a fresh REQUEST_SEQ value here, and work compares its own token with it
     * at each stage. Example: apply A takes token 4, then clearFilter takes token 5 while A
     * sleeps; A sees 4 != 5 and reports "Superseded". Tokens are only compared for equality, never
     * ordered.
     */
    private static final AtomicInteger latestToken = new AtomicInteger(0);
    /**
     * True while one apply, clear, remove or sticker owns the filter chain. It is taken with
     * compareAndSet under REQUEST_LOCK. finishTransition clears it only when no pending request is
     * left; otherwise the next request inherits it. cleanup() is the one other place that clears
     * it.
     */
    private static final AtomicBoolean TRANSITION = new AtomicBoolean(false);
    /**
     * Starts at 1, and only cleanup() increments it. Work captures the value at submission; any
     * mismatch later means the camera session closed, so the work reports cancellation, and
     * finishTransition ignores transitions from the old value.
     */
    private static final AtomicInteger LIFECYCLE_GENERATION = new AtomicInteger(1);
    /**
     * Guards slot writes, policy-owner writes during installs, and the two visual-order fields, so
     * built-in beauty guards and package commits never see half-updated slots.
     */
    private static final Object VISUAL_MODE_LOCK = new Object();
    /**
     * One counter shared by package applies, face stickers and built-in beauty requests, so the
     * larger value is always the newer visual request. Example: built-in takes 5, then applyEffect
     * takes 6; the AR commit sets latestARVisualOrder to 6, and built-in 5 fails
     * isBuiltInBeautyRequestCurrent because 5 <= 6.
     */
    private static final AtomicLong VISUAL_REQUEST_SEQ = new AtomicLong(0);
    /**
     * latestBuiltInVisualOrder is written by beginBuiltInBeautyRequest, and latestARVisualOrder by
     * each AR install or sticker. Both only increase, because each write takes the current counter
     * value under VISUAL_MODE_LOCK after the guards have checked that it is not lower than either
     * field.
     */
    private static volatile long latestBuiltInVisualOrder = 0;
    private static volatile long latestARVisualOrder = 0;

    // ── Engine pipeline state ────────────────────────────────────────────────
    public enum State {
        IDLE, APPLYING, APPLIED, REMOVING
    }

    /**
     * Reports progress only. Transitions set APPLYING or REMOVING. A commit sets APPLIED, or
     * APPLIED or IDLE from hasActiveEffect. finishTransition moves only APPLYING or REMOVING back
     * to IDLE, so a committed APPLIED survives the end of the transition.
     */
    private static final AtomicReference<State> STATE = new AtomicReference<>(State.IDLE);

    // ── Request queue ────────────────────────────────────────────────────────
    public static class Request {
        /**
         * REMOVE has no case of its own in finishTransition; it reaches removeEffect through the
         * default branch.
         */
        public enum Type {APPLY, REMOVE, CLEAR_FILTER, CLEAR_AR, CLEAR_BACKGROUND, BUILT_IN_CLEAR_AR}

        final Type type;
        final String path;
        final EffectCallback cb;
        /**
         * Zero for clear and remove requests. takeNextPendingRequestLocked treats a zero order on
         * the ordinary request as "run before the built-in request".
         */
        final long visualOrder;

        public Request(Type t, String p, EffectCallback c) {
            this(t, p, c, 0);
        }

        public Request(Type t, String p, EffectCallback c, long order) {
            this.type = t;
            this.path = p;
            this.cb = c;
            this.visualOrder = order;
        }
    }

    private static final Object REQUEST_LOCK = new Object();
    /**
     * At most one ordinary request waits. A newer one replaces it, and the displaced callback
     * receives "Superseded by a newer package request".
     */
    private static volatile Request pendingRequest = null;
    /**
     * A separate slot so that a built-in AR clear and a package request can both wait without one
     * displacing the other; takeNextPendingRequestLocked chooses between them by visual order.
     */
    private static volatile Request pendingBuiltInRequest = null;

    // ── AR Preview ownership guard ───────────────────────────────────────────
    /**
     * Weak reference to the {@link BravevelPreviewView} that currently owns the lips
     * research composition. When {@code null}, the preview is not active or has been
     * released.
     *
     * Held weakly so the Activity graph that owns the preview is not retained.
     */
    private static volatile WeakReference<BravevelPreviewView> researchLipsOwner = new WeakReference<>(null);

    // ── Face sticker placement ───────────────────────────────────────────────
    private static final Object FACE_STICKER_PLACEMENT_LOCK = new Object();
    /**
     * Layout is {offsetX, offsetY, scaleX, scaleY, rotationDegrees, anchor}, with the int anchor
     * stored as a float and cast back on use. Each new sticker host receives it, so a placement
     * set before applyFaceSticker still takes effect.
     */
    private static float[] sFaceStickerPlacement = null;

    /**
     * The field initializers copy all nine slot fields when the object is built. applyEffect
     * builds one inside VISUAL_MODE_LOCK before an exclusive install, so restorePackageState can
     * put back every slot that install cleared.
     */
    public static final class PackageStateSnapshot {
        final BravevelFilter ar = activeAREffect;
        final String arName = activeAREffectName;
        final String arPolicyId = sPolicyAREffectId;
        final BravevelFilter color = activeColorFilter;
        final String colorName = activeColorFilterName;
        final String colorPolicyId = sPolicyColorFilterId;
        final BravevelFilter background = activeBackgroundPackage;
        final String backgroundName = activeBackgroundPackageName;
        final String backgroundPolicyId = sPolicyBackgroundPackageId;
    }

    private static void clearAllPackagePolicyOwners() {
        clearSlotPolicyOwner(PackageSlot.AR);
        clearSlotPolicyOwner(PackageSlot.COLOR);
        clearSlotPolicyOwner(PackageSlot.BACKGROUND);
    }

    /**
     * Owners are released first, so the ids dropped are the ones the failed commit registered, not
     * the snapshot's ids. Then the captured filters and names return to the slots and their ids
     * are registered again. A null snapshot does nothing.
     */
    private static void restorePackageState(PackageStateSnapshot snapshot) {
        if (snapshot == null) {
            return;
        }
        clearAllPackagePolicyOwners();
        setSlot(PackageSlot.AR, snapshot.ar, snapshot.arName);
        setSlot(PackageSlot.COLOR, snapshot.color, snapshot.colorName);
        setSlot(PackageSlot.BACKGROUND, snapshot.background, snapshot.backgroundName);
        restoreSlotPolicyOwner(PackageSlot.AR, snapshot.arPolicyId, snapshot.ar);
        restoreSlotPolicyOwner(PackageSlot.COLOR, snapshot.colorPolicyId, snapshot.color);
        restoreSlotPolicyOwner(PackageSlot.BACKGROUND, snapshot.backgroundPolicyId, snapshot.background);
        republishRestoredSlots();
    }

    /**
     * Recomputes the public path mirrors from the slots. A throw from background reconciliation or
     * the state update is swallowed, so STATE is still set to APPLIED when any slot holds a filter
     * and to IDLE otherwise.
     */
    private static void republishRestoredSlots() {
        activeFilterPath = activeColorFilterName;
        activeEffectPath = publicAREffectName();
        try {
            reconcileBackgroundWithPolicy();
            updatePipelineState();
        } catch (Throwable ignored) {
        }
        STATE.set(hasActiveEffect() ? State.APPLIED : State.IDLE);
    }

    /**
     * The one-slot form of restorePackageState: the owner the failed request registered is
     * released, the previous filter (null for an empty slot) goes back with its owner id, and the
     * state is republished. Filters are neither unlinked nor destroyed here.
     */
    private static void restorePreviousFilterState(PackageSlot slot,
                                                   BravevelFilter previous,
                                                   String previousName,
                                                   String previousPolicyId) {
        clearSlotPolicyOwner(slot);
        setSlot(slot, previous, previousName);
        restoreSlotPolicyOwner(slot, previousPolicyId, previous);
        republishRestoredSlots();
    }

    /**
     * Registers the restored id again with the segmentation need of the restored filter and the
     * background flag for that slot. A null id only clears the slot field, which leaves an empty
     * slot or an unregistered filter unregistered.
     */
    private static void restoreSlotPolicyOwner(PackageSlot slot,
                                               String policyId,
                                               BravevelFilter filter) {
        if (policyId == null) {
            setSlotPolicyId(slot, null);
            return;
        }
        try {
            BravevelBackgroundPolicy.filterApplied(
                policyId,
                safeNeedsSeg(filter),
                slot == PackageSlot.BACKGROUND);
            setSlotPolicyId(slot, policyId);
        } catch (Throwable t) {
            // Full ownership release is an acceptable safe failure. The existing
            // filters are still restored, and clearSlotPolicyOwner cannot name a
            // foreign policy id because the slot field is no longer assigned.
            setSlotPolicyId(slot, null);
        }
    }

    /**
     * Each non-null filter is destroyed on its own, so one throw does not skip the others; the GPU
     * trim always runs last. Failures are joined with "; ", and null means everything succeeded.
     * Example: color and trim throw "X" and "Y", which gives "Filter destroy failed: X; GPU trim
     * failed: Y".
     */
    private static String destroyDetachedFilters(BravevelFilter ar,
                                                 BravevelFilter color,
                                                 BravevelFilter background) {
        String errors = null;
        if (ar != null) {
            try {
                ar.Destroy();
            } catch (Throwable t) {
                errors = formatCleanupError("AR destroy failed", t);
            }
        }
        if (color != null) {
            try {
                color.Destroy();
            } catch (Throwable t) {
                String error = formatCleanupError("Filter destroy failed", t);
                errors = errors == null ? error : errors + "; " + error;
            }
        }
        if (background != null) {
            try {
                background.Destroy();
            } catch (Throwable t) {
                String error = formatCleanupError("Background destroy failed", t);
                errors = errors == null ? error : errors + "; " + error;
            }
        }
        try {
            Bravevel.releaseUnusedGpuResources();
        } catch (Throwable t) {
            String error = formatCleanupError("GPU trim failed", t);
            errors = errors == null ? error : errors + "; " + error;
        }
        return errors;
    }
    /**
     * When exactly this path is applied while isResearchLipsCompositionActive() holds, the AR
     * install leaves built-in filters in place instead of calling prepareBuiltInsForPackage.
     */
    private static final String RESEARCH_LIPS_GLASSES = "lips_lab/glasses_benchmark.bravevel";
    /**
     * AR slot name used while the sticker host is installed. isFaceStickerActive tests for it, and
     * publicAREffectName hides it, so the public effect path is null while a sticker shows.
     */
    private static final String FACE_STICKER_SLOT_NAME = "__bravevel_face_sticker__";

    // ── Pipeline state ───────────────────────────────────────────────────────
    private static final BravevelPipelineState currentState = new BravevelPipelineState();

    // ── Pipeline state mirror ────────────────────────────────────────────────
    private static String activeFilterPath = null;
    /**
     * activeFilterPath follows the color slot name and activeEffectPath follows
     * publicAREffectName(). The background package path goes into currentState straight from
     * activeBackgroundPackageName.
     */
    private static String activeEffectPath = null;
    /**
     * Clone of the last manual background config, or null when no manual background is requested.
     * reconcileBackgroundWithPolicy also sets it to null once the policy reports the background
     * inactive.
     */
    private static BravevelBackgroundSegmentationConfig activeBackgroundConfig = null;

    // ── Pipeline state listeners ─────────────────────────────────────────────
    private static final CopyOnWriteArrayList<PipelineStateListener> sPipelineListeners =
            new CopyOnWriteArrayList<>();
    /**
     * True from the moment a notification is posted until it runs on the main thread. While it is
     * true, further changes only replace sPendingPipelineSnapshot.
     */
    private static final AtomicBoolean sPipelineNotifyScheduled = new AtomicBoolean(false);
    // Latest snapshot retained until the main-thread notifier fires; bursts of
    // state changes collapse so only the latest snapshot is delivered.
    private static volatile BravevelPipelineState sPendingPipelineSnapshot = null;

    // ── Callback interfaces ──────────────────────────────────────────────────
    /**
     * Notified when the primary active package changes or when no package is left.
     */
    public interface CameraIntegrationCallback {
        void onEffectChanged(BravevelFilter filter, String effectName);

        void onEffectRemoved();
    }

    /**
     * Invoked through a main-looper post when a package or sticker install cleared built-in beauty
     * filters, and only if that install's token is still the latest when the post runs.
     */
    public interface BeautyFilterCallback {
        void onBeautyFiltersNeedClearing();
    }

    /**
     * Written from any thread through the setters below and read on the main, GL and executor
     * threads.
     */
    private static volatile CameraIntegrationCallback cameraCallback = null;
    private static volatile BeautyFilterCallback beautyFilterCallback = null;

    public interface PipelineStateListener {
        void onPipelineStateChanged(BravevelPipelineState state);
    }

    /**
     * Receives null on success or a joined error string. It may run on the GL thread, on the
     * executor, or on the thread that called cleanupPreviousFilter, depending on which path
     * finished.
     */
    public interface FilterCleanupCompletion {
        void onComplete(String error);
    }

    /**
     * Most paths post these calls to the main looper. executeClearSlot, submitBuiltInARClear and
     * the generation check in the applyEffect GL commit call them directly on the calling,
     * executor or GL thread.
     */
    public interface EffectCallback {
        void onSuccess();

        void onError(String error);
    }

    // ── Listeners ────────────────────────────────────────────────────────────
    public static void addPipelineStateListener(PipelineStateListener listener) {
        // Null and duplicate listeners are ignored. The copy-on-write list lets the main-thread
        // notifier iterate while other threads add or remove listeners.
        if (listener != null && !sPipelineListeners.contains(listener)) {
            sPipelineListeners.add(listener);
        }
    }

    /**
     * Keeps the retired list free of repeats and nulls. rebuildFilterChainOnGL destroys every
     * entry in that list, so a repeated entry would be destroyed twice.
     */
    private static void addUniqueFilter(List<BravevelFilter> filters, BravevelFilter filter) {
        if (filter != null && !filters.contains(filter)) {
            filters.add(filter);
        }
    }

    // ── Effect state queries / cleanup ───────────────────────────────────────
    public static void applyEffect(String filterPath) {
        applyEffect(filterPath, null);
    }

    /**
     * The visual order is taken at call time, not when the request runs, so a request that waits
     * in the queue keeps its place relative to built-in beauty requests made after it.
     */
    public static void applyEffect(String filterPath, EffectCallback callback) {
        applyEffect(filterPath, callback,
            VISUAL_REQUEST_SEQ.incrementAndGet(), false);
    }

    /**
     * fromQueue is true only when finishTransition dispatches the request. In that case TRANSITION
     * is already held, and every exit, including validation failures, must end in finishTransition
     * to release the flag or pass it on.
     */
    private static void applyEffect(String filterPath, EffectCallback callback,
                                    long visualOrder, boolean fromQueue) {
        final int generation = LIFECYCLE_GENERATION.get();
        if (!isInitialized) {
            if (callback != null)
                mainHandler.post(() -> callback.onError("Effects engine not initialized. Call initialize() first."));
            // A queued request already holds TRANSITION, so returning here without
            // finishTransition would leave every later request stuck in the pending slot.
            if (fromQueue) finishTransition(generation);
            return;
        }
        if (filterPath == null || filterPath.trim().isEmpty()) {
            if (callback != null)
                mainHandler.post(() -> callback.onError("Filter path cannot be null or empty"));
            if (fromQueue) finishTransition(generation);
            return;
        }
        // The token is taken before the TRANSITION check, so even a request that only gets queued
        // supersedes the apply that is running. A queued request takes a second token when
        // finishTransition runs it.
        final int token = REQUEST_SEQ.incrementAndGet();
        latestToken.set(token);
        if (!fromQueue) {
            boolean queued;
            synchronized (REQUEST_LOCK) {
                boolean acquired = TRANSITION.compareAndSet(false, true);
                queued = !acquired;
                if (!acquired) {
                    replacePendingRequestLocked(
                        new Request(Request.Type.APPLY, filterPath, callback, visualOrder));
                }
            }
            if (queued) return;
        }
        STATE.set(State.APPLYING);
        // Set once the GL thread owns the commit and will finish the transition.
        final AtomicBoolean glCommitQueued = new AtomicBoolean(false);
        final AtomicBoolean transitionFinished = new AtomicBoolean(false);
        // The outer finally, the executor-rejection handler and the GL lambda can each reach the
        // end. The compareAndSet lets only the first of them call finishTransition.
        final Runnable finishTransitionOnce = () -> {
            if (transitionFinished.compareAndSet(false, true)) {
                finishTransition(generation);
            }
        };
        final Runnable applyWork = () -> {
            try {
                try {
                    try {
                        Thread.sleep(DEBOUNCE_MS);
                    } catch (InterruptedException ignored) {
                    }
                    if (generation != LIFECYCLE_GENERATION.get()) {
                        postSuperseded(callback);
                        return;
                    }
                    if (token != latestToken.get()) {
                        postSuperseded(callback);
                        return;
                    }
                    final File file = new File(filterPath);
                    // A path counts as absolute when it starts with "/" or File reports it as
                    // absolute, and only absolute paths are checked against the cloud cache. The
                    // license flag is checked before loading and checked again after the load.
                    final boolean absolute = filterPath.startsWith("/") || file.isAbsolute();
                    final boolean cloud = absolute && BravevelCloudFilter.isCachedCloudFilterPath(filterPath);
                    if (cloud) {
                        if (!BravevelCloudFilter.isCloudFiltersEnabled()) {
                            if (callback != null)
                                mainHandler.post(() -> callback.onError("Cloud filters are not enabled for this license"));
                            return;
                        }
                    } else if (!Bravevel.isLocalFiltersEnabled()) {
                        if (callback != null)
                            mainHandler.post(() -> callback.onError("Local filters are not enabled for this license"));
                        return;
                    }
                    // The same AR package is already installed, so nothing is loaded. The request
                    // still claims the visual order and cancels pending built-in makeup, so a
                    // built-in request made before it cannot take over afterward.
                    if (filterPath.equals(activeAREffectName)) {
                        // Same AR package is already installed; only claim the visual order.
                        synchronized (VISUAL_MODE_LOCK) {
                            // Example: this apply took order 6, but a built-in request started
                            // later with order 7; since 6 < 7, the apply reports superseded and
                            // the built-in request keeps the face.
                            if (generation != LIFECYCLE_GENERATION.get()
                                || token != latestToken.get()
                                || visualOrder < latestBuiltInVisualOrder
                                || visualOrder < latestARVisualOrder) {
                                postSuperseded(callback);
                                return;
                            }
                            latestARVisualOrder = visualOrder;
                            Bravevel.cancelPendingBuiltInMakeupForPackage();
                        }
                        if (callback != null) mainHandler.post(callback::onSuccess);
                        return;
                    }
                    // A color or background path that is already installed reports success at
                    // once. Unlike the AR case, it claims no visual order and does not touch
                    // built-ins.
                    if (filterPath.equals(activeColorFilterName)
                        || filterPath.equals(activeBackgroundPackageName)) {
                        if (callback != null) mainHandler.post(callback::onSuccess);
                        return;
                    }

                    // An absolute path to an existing file is loaded from disk; any other string,
                    // including an absolute path that does not exist, is looked up with
                    // getLocalFilterByPath.
                    final BravevelFilter loaded = absolute && file.exists()
                        ? Bravevel.getFilterFromPath(filterPath)
                        : Bravevel.getLocalFilterByPath(filterPath);
                    if (loaded == null) {
                        String errorText = "Failed to load filter: " + filterPath;
                        if (callback != null) mainHandler.post(() -> callback.onError(errorText));
                        return;
                    }
                    if (cloud ? !BravevelCloudFilter.isCloudFiltersEnabled() : !Bravevel.isLocalFiltersEnabled()) {
                        loaded.Destroy();
                        String errorText = cloud
                            ? "Cloud filters are not enabled for this license"
                            : "Local filters are not enabled for this license";
                        if (callback != null) mainHandler.post(() -> callback.onError(errorText));
                        return;
                    }
                    // If getType throws, type stays "", which routes the package to the AR slot as
                    // neither game nor beauty.
                    String type = "";
                    try {
                        type = loaded.getType();
                    } catch (Throwable ignored) {
                    }
                    final PackageSlot slot;
                    // Type to slot: "filter" goes to COLOR and "background" goes to BACKGROUND.
                    // Every other value, including "game", "beauty_effect" and "", goes to AR.
                    if ("filter".equals(type)) {
                        slot = PackageSlot.COLOR;
                    } else if ("background".equals(type)) {
                        slot = PackageSlot.BACKGROUND;
                    } else {
                        slot = PackageSlot.AR;
                    }
                    final boolean beautyPackage = "beauty_effect".equals(type);
                    if (beautyPackage && !Bravevel.isBeautyEnabled()) {
                        loaded.Destroy();
                        postFailureOrSuperseded(token, callback,
                            "Beauty effects are not enabled for this license");
                        return;
                    }
                    final boolean gamePackage = "game".equals(type);
                    final boolean backgroundSlot = slot == PackageSlot.BACKGROUND;
                    // With the slot now known from the loaded type, a path equal to that slot's
                    // current name means the new copy is redundant. It is destroyed; for AR the
                    // visual order is still claimed as in the earlier check.
                    if (filterPath.equals(getSlotName(slot))) {
                        if (slot == PackageSlot.AR) {
                            synchronized (VISUAL_MODE_LOCK) {
                                if (visualOrder < latestBuiltInVisualOrder
                                    || visualOrder < latestARVisualOrder
                                    || token != latestToken.get()) {
                                    loaded.Destroy();
                                    postSuperseded(callback);
                                    return;
                                }
                                latestARVisualOrder = visualOrder;
                                Bravevel.cancelPendingBuiltInMakeupForPackage();
                            }
                        }
                        loaded.Destroy();
                        if (callback != null) mainHandler.post(callback::onSuccess);
                        return;
                    }
                    // Last token check before committing. The load can take time, and a newer
                    // request that arrived meanwhile makes the loaded copy redundant.
                    if (token != latestToken.get()) {
                        loaded.Destroy();
                        postSuperseded(callback);
                        return;
                    }
                    final BravevelGLView glView = Bravevel.getCurrentGLView();
                    if (glView == null) {
                        loaded.Destroy();
                        if (callback != null)
                            mainHandler.post(() -> callback.onError("Cannot apply filter: GL preview is unavailable"));
                        return;
                    }

                    final boolean exclusive;
                    final PackageStateSnapshot snapshot;
                    final BravevelFilter previous;
                    final String previousName;
                    final String previousPolicyId;
                    final ArrayList<BravevelFilter> retired;
                    // Policy release, slot writes, policy registration and mirror updates happen
                    // under one lock with the visual-order check, so built-in beauty guards never
                    // see the new package without its order claim.
                    synchronized (VISUAL_MODE_LOCK) {
                        if (generation != LIFECYCLE_GENERATION.get()) {
                            loaded.Destroy();
                            postSuperseded(callback);
                            return;
                        }
                        if (slot == PackageSlot.AR) {
                            if (visualOrder < latestBuiltInVisualOrder
                                || visualOrder < latestARVisualOrder
                                || token != latestToken.get()) {
                                loaded.Destroy();
                                postSuperseded(callback);
                                return;
                            }
                            latestARVisualOrder = visualOrder;
                            Bravevel.cancelPendingBuiltInMakeupForPackage();
                            boolean builtInsCleared;
                            if (RESEARCH_LIPS_GLASSES.equals(filterPath) && isResearchLipsCompositionActive()) {
                                builtInsCleared = false;
                            } else {
                                // Built-in filters are cleared for every AR install except the
                                // research-lips glasses case. When a beauty package replaces
                                // another beauty package, the beauty-package variant runs instead.
                                builtInsCleared = prepareBuiltInsForPackage(beautyPackage);
                            }
                            // The clearing notice is posted and checked against latestToken on the
                            // main thread, so the UI is not told to reset beauty controls for an
                            // install that was overtaken.
                            if (builtInsCleared && beautyFilterCallback != null) {
                                mainHandler.post(() -> {
                                    if (token == latestToken.get()) {
                                        beautyFilterCallback.onBeautyFiltersNeedClearing();
                                    }
                                });
                            }
                            if (builtInsCleared) {
                                hasActiveBeautyFilters = false;
                            }
                        }
                        boolean activeGame = isActiveGame();
                        boolean activeBeautyPackage = isActiveBeautyPackage();
                        // A commit is exclusive when either the new package or the current AR
                        // package is a game or beauty package. Exclusive commits snapshot all
                        // three slots for rollback; other commits record only the target slot's
                        // previous filter, name and policy id.
                        exclusive = gamePackage || activeGame || beautyPackage || activeBeautyPackage;
                        // Leaving a beauty package for a package that is not a beauty package
                        // tears down the engine beauty state that the package was using.
                        if (activeBeautyPackage && !beautyPackage) {
                            retireBeautyPackageBuiltIns();
                        }
                        // A new game or beauty package drops any manual background: the config
                        // mirror, the policy state and the engine background are all reset.
                        if (gamePackage || beautyPackage) {
                            clearManualBackgroundForExclusiveGame();
                        }
                        snapshot = exclusive ? new PackageStateSnapshot() : null;
                        previous = getSlotFilter(slot);
                        previousName = getSlotName(slot);
                        previousPolicyId = getSlotPolicyId(slot);
                        retired = new ArrayList<>(3);
                        // Example: a game sits in AR and a "filter" package is applied. The game
                        // is retired and unregistered, and the color package goes into COLOR, so
                        // the game never stays alongside another package.
                        if (!gamePackage && !beautyPackage) {
                            // A game or beauty package leaves the AR slot for any other package.
                            if (activeGame || activeBeautyPackage) {
                                addUniqueFilter(retired, activeAREffect);
                                clearSlotPolicyOwner(PackageSlot.AR);
                                setSlot(PackageSlot.AR, null, null);
                            }
                        } else {
                            // Game and beauty packages run alone: retire every slot.
                            addUniqueFilter(retired, activeBackgroundPackage);
                            addUniqueFilter(retired, activeAREffect);
                            addUniqueFilter(retired, activeColorFilter);
                            clearAllPackagePolicyOwners();
                            setSlot(PackageSlot.COLOR, null, null);
                            setSlot(PackageSlot.AR, null, null);
                            setSlot(PackageSlot.BACKGROUND, null, null);
                        }
                        // The target slot's current occupant is retired and its registration
                        // released before the new filter goes in. After an exclusive clear the
                        // slot is already null, and addUniqueFilter ignores the null.
                        addUniqueFilter(retired, getSlotFilter(slot));
                        if (getSlotPolicyId(slot) != null) {
                            clearSlotPolicyOwner(slot);
                        }
                        // The filter is installed before it is registered. If policy registration
                        // throws, the filter stays installed with a null policy id, so a later
                        // clear skips filterCleared for it.
                        setSlot(slot, loaded, filterPath);
                        try {
                            boolean needsSeg = false;
                            try {
                                needsSeg = loaded.isBackgroundSegmentationRequired();
                            } catch (Throwable ignored) {
                            }
                            BravevelBackgroundPolicy.filterApplied(filterPath, needsSeg, backgroundSlot);
                            setSlotPolicyId(slot, filterPath);
                        } catch (Throwable ignored) {
                        }
                        // Reconciliation runs after registration so the policy already counts the
                        // new package's segmentation need when it decides whether the manual
                        // background stays.
                        reconcileBackgroundWithPolicy();
                        activeFilterPath = activeColorFilterName;
                        activeEffectPath = publicAREffectName();
                        updatePipelineState();
                    }
                    final BravevelFilter[] retiredFilters = retired.toArray(new BravevelFilter[0]);
                    // Set before queueEvent so that, if the GL thread takes the work, the outer
                    // finally leaves the transition alone. If queueEvent throws, the flag is reset
                    // below.
                    glCommitQueued.set(true);
                    try {
                        glView.queueEvent(() -> {
                            try {
                                // The session closed after this commit was queued. cleanup() has
                                // already detached the slots, so there is nothing to undo, and the
                                // callback runs directly on the GL thread.
                                if (generation != LIFECYCLE_GENERATION.get()) {
                                    if (callback != null) {
                                        callback.onError("Cancelled because the camera session changed");
                                    }
                                    return;
                                }
                                // The retired filters have not been destroyed yet, because no
                                // rebuild has run. The rollback can therefore put them back, and
                                // its rebuild then destroys the loaded filter as the retired one.
                                // If something else already replaced the slot, nothing is undone.
                                if (token != latestToken.get()) {
                                    // A newer request won; undo this commit if it is still installed.
                                    synchronized (VISUAL_MODE_LOCK) {
                                        if (getSlotFilter(slot) == loaded) {
                                            if (exclusive) {
                                                rollbackExclusiveFilterCommitOnGL(glView, loaded, snapshot);
                                            } else {
                                                rollbackFilterCommitOnGL(glView, slot, loaded,
                                                    previous, previousName, previousPolicyId);
                                            }
                                        }
                                    }
                                    postSuperseded(callback);
                                    return;
                                }
                                String failure;
                                try {
                                    // Resetting the count makes postApplySuccessAfterFirstFrame
                                    // wait for a frame drawn after this commit, not a count left
                                    // over from earlier use.
                                    loaded.resetRenderedFrameCount();
                                    if (gamePackage || beautyPackage) {
                                        try {
                                            clearBackgroundSegmentationNative();
                                        } catch (Throwable ignored) {
                                        }
                                    }
                                    // Destruction of the retired filters happens inside the
                                    // rebuild, only after the new graph is linked, so a frame
                                    // never reaches a filter that has already been destroyed.
                                    rebuildFilterChainOnGL(glView, retiredFilters);
                                    STATE.set(State.APPLIED);
                                    failure = null;
                                } catch (Throwable t) {
                                    // The rollback rebuild passes the loaded filter as retired, so
                                    // it is unlinked and destroyed. If that rebuild also throws,
                                    // its message is added to the failure text after "; rollback
                                    // failed: ".
                                    String rollbackError = exclusive
                                        ? rollbackExclusiveFilterCommitOnGL(glView, loaded, snapshot)
                                        : rollbackFilterCommitOnGL(glView, slot, loaded,
                                            previous, previousName, previousPolicyId);
                                    failure = "Failed to commit filter to GL pipeline: "
                                        + (t.getMessage() != null ? t.getMessage() : t.getClass().getSimpleName())
                                        + (rollbackError != null ? "; rollback failed: " + rollbackError : "");
                                }
                                if (failure == null) {
                                    // Success is not reported at once; it waits until the filter
                                    // draws a frame or the first-frame timeout passes.
                                    postApplySuccessAfterFirstFrame(token, loaded, filterPath, callback);
                                } else {
                                    postFailureOrSuperseded(token, callback, failure);
                                }
                            } finally {
                                finishTransitionOnce.run();
                            }
                        });
                    } catch (Throwable t) {
                        // queueEvent threw, so no GL work will finish the transition. Clearing the
                        // flag lets the outer finally do it.
                        glCommitQueued.set(false);
                        String errorText = "Failed to schedule GL pipeline commit: "
                            + (t.getMessage() != null ? t.getMessage() : t.getClass().getSimpleName());
                        // The slots are restored and the loaded copy destroyed only while the
                        // session is unchanged. After cleanup() has detached everything, restoring
                        // would bring filters back into a closed session.
                        if (generation == LIFECYCLE_GENERATION.get()) {
                            if (exclusive) {
                                restorePackageState(snapshot);
                            } else {
                                restorePreviousFilterState(slot, previous, previousName, previousPolicyId);
                            }
                            try {
                                loaded.Destroy();
                            } catch (Throwable ignored) {
                            }
                        }
                        postFailureOrSuperseded(token, callback, errorText);
                    }
                } catch (Exception e) {
                    String errorText = "Unexpected error applying filter: " + e.getMessage();
                    if (callback != null) mainHandler.post(() -> callback.onError(errorText));
                }
            } finally {
                // Every executor exit path that did not hand the commit to the GL thread finishes
                // the transition here, including the early license, load and superseded returns.
                if (!glCommitQueued.get()) {
                    finishTransitionOnce.run();
                }
            }
        };
        try {
            // execute can throw RejectedExecutionException, for example when cleanup() has shut
            // the executor down between executor() returning and this call.
            executor().execute(applyWork);
        } catch (RuntimeException e) {
            String message = e.getMessage();
            String errorText = "Failed to schedule filter apply: "
                + (message == null || message.isEmpty() ? e.getClass().getSimpleName() : message);
            try {
                postFailureOrSuperseded(token, callback, errorText);
            } finally {
                finishTransitionOnce.run();
            }
        }
    }

    /**
     * Takes a new visual order and records it as the latest built-in request. Any AR install or
     * sticker holding a lower order is superseded from then on. Example: an apply with order 8
     * that is still loading fails its guard once this returns 9.
     */
    public static long beginBuiltInBeautyRequest() {
        synchronized (VISUAL_MODE_LOCK) {
            return latestBuiltInVisualOrder = VISUAL_REQUEST_SEQ.incrementAndGet();
        }
    }

    /**
     * Install an in-memory image as the face sticker in the AR package slot.
     * Each call creates a new sticker host filter; clearFaceSticker removes it.
     *
     * @param imageData sticker image bytes
     * @param width     image width in pixels
     * @param height    image height in pixels
     * @param callback  optional success/error callback
     */
    public static void applyFaceSticker(byte[] imageData, int width, int height, EffectCallback callback) {
        // A channel count of 0 is passed through to setFaceStickerImage unchanged.
        applyFaceSticker(imageData, width, height, 0, callback);
    }

    /**
     * Overload that passes a channel count through to the sticker host.
     */
    public static void applyFaceSticker(byte[] imageData, int width, int height, int channelCount, EffectCallback callback) {
        // The generation is captured before any checks, so a cleanup() that runs while the sticker
        // is being built makes the executor work report superseded.
        final int generation = LIFECYCLE_GENERATION.get();
        if (!isInitialized) {
            if (callback != null)
                mainHandler.post(() -> callback.onError("Effects engine not initialized. Call initialize() first."));
            return;
        }
        if (imageData == null || imageData.length == 0) {
            if (callback != null)
                mainHandler.post(() -> callback.onError("Sticker image is empty"));
            return;
        }
        // The order is taken before TRANSITION is checked, so a sticker request rejected as busy
        // still uses up a number from the shared counter.
        final long visualOrder = VISUAL_REQUEST_SEQ.incrementAndGet();

        // Face-sticker applies are out-of-band (no request queue), but they must
        // still acquire TRANSITION so they don't interleave with an in-flight
        // applyEffect / removeEffect on the shared filter chain. Caller can retry
        // once the in-flight transition finishes.
        boolean acquired;
        synchronized (REQUEST_LOCK) {
            acquired = TRANSITION.compareAndSet(false, true);
        }
        if (!acquired) {
            if (callback != null)
                mainHandler.post(() -> callback.onError("Another effect transition is in progress"));
            return;
        }
        final int token = REQUEST_SEQ.incrementAndGet();
        latestToken.set(token);
        STATE.set(State.APPLYING);

        // Once the GL lambda is queued it owns both the sticker and the end of the transition.
        // Until then the executor's catch and finally destroy the sticker and finish the
        // transition.
        final AtomicBoolean ownershipTransferred = new AtomicBoolean(false);
        executor().execute(() -> {
            BravevelFilter sticker = null;
            try {
                if (generation != LIFECYCLE_GENERATION.get()) {
                    postSuperseded(callback);
                    return;
                }
                sticker = BravevelFilter.CreateFaceStickerHost();
                if (sticker == null) {
                    postFailureOrSuperseded(token, callback,
                        "Failed to create the sticker host filter");
                    return;
                }

                if (!sticker.setFaceStickerImage(imageData, width, height, channelCount)) {
                    sticker.Destroy();
                    postFailureOrSuperseded(token, callback,
                        "Failed to upload the sticker image");
                    return;
                }
                float[] placement;
                synchronized (FACE_STICKER_PLACEMENT_LOCK) {
                    placement = sFaceStickerPlacement;
                }
                if (placement != null) {
                    // placement[5] holds the anchor, which was stored as a float; the other five
                    // entries are passed in stored order.
                    sticker.setFaceStickerPlacement((int) placement[5],
                        placement[0], placement[1], placement[2], placement[3], placement[4]);
                }

                final BravevelGLView glView = Bravevel.getCurrentGLView();
                if (glView == null) {
                    sticker.Destroy();
                    postFailureOrSuperseded(token, callback, "GL view is unavailable");
                    return;
                }
                final ArrayList<BravevelFilter> retired = new ArrayList<>(2);
                final PackageSlot slot;
                final BravevelFilter previous;
                final String previousName;
                final String previousPolicyId;

                synchronized (VISUAL_MODE_LOCK) {
                    // Same guard as the AR install in applyEffect: a session change, any newer
                    // built-in or AR order, or a newer token discards the sticker before it
                    // touches the slots.
                    if (generation != LIFECYCLE_GENERATION.get()
                        || visualOrder < latestBuiltInVisualOrder
                        || visualOrder < latestARVisualOrder
                        || token != latestToken.get()) {
                        sticker.Destroy();
                        postSuperseded(callback);
                        return;
                    }
                    latestARVisualOrder = visualOrder;
                    Bravevel.cancelPendingBuiltInMakeupForPackage();
                    // Unlike package installs, the sticker always uses ensureBravevelExclusive,
                    // with no research-lips or beauty-package case.
                    boolean needsBeautyClear = Bravevel.ensureBravevelExclusive();
                    if (needsBeautyClear && beautyFilterCallback != null) {
                        mainHandler.post(() -> {
                            if (token == latestToken.get()) {
                                beautyFilterCallback.onBeautyFiltersNeedClearing();
                            }
                        });
                    }
                    if (needsBeautyClear) {
                        hasActiveBeautyFilters = false;
                    }

                    slot = PackageSlot.AR;
                    previous = getSlotFilter(slot);
                    previousName = getSlotName(slot);
                    previousPolicyId = getSlotPolicyId(slot);
                    addUniqueFilter(retired, previous);
                    if (previousPolicyId != null) {
                        clearSlotPolicyOwner(slot);
                    }
                    // The sticker has no policy registration, so it never turns background
                    // segmentation on. The previous AR occupant is retired, and its registration
                    // was released just above.
                    setSlot(slot, sticker, FACE_STICKER_SLOT_NAME);
                    setSlotPolicyId(slot, null);
                    reconcileBackgroundWithPolicy();
                    // The sticker name is hidden, so the public effect path becomes null while the
                    // color path stays as it was.
                    activeEffectPath = publicAREffectName();
                    updatePipelineState();
                }
                final BravevelFilter[] retiredFilters = retired.toArray(new BravevelFilter[0]);
                final BravevelFilter pendingSticker = sticker;
                ownershipTransferred.set(true);
                glView.queueEvent(() -> {
                    try {
                        if (generation != LIFECYCLE_GENERATION.get()) {
                            if (callback != null) {
                                mainHandler.post(() -> callback.onError(
                                    "Cancelled because the camera session changed"));
                            }
                            return;
                        }
                        pendingSticker.resetRenderedFrameCount();
                        rebuildFilterChainOnGL(glView, retiredFilters);
                        STATE.set(State.APPLIED);
                        updatePipelineState();
                        // The camera callback is told about the current primary now.
                        // postApplySuccessAfterFirstFrame then calls onEffectChanged again with
                        // the sticker and FACE_STICKER_SLOT_NAME once a frame is drawn or the
                        // timeout passes.
                        notifyCameraForCurrentPrimary();
                        postApplySuccessAfterFirstFrame(token,
                            pendingSticker, FACE_STICKER_SLOT_NAME, callback);
                    } catch (Throwable t) {
                        // Puts the previous AR occupant back. The rollback rebuild treats the
                        // sticker as retired, so the sticker is destroyed.
                        String rollbackError = rollbackFilterCommitOnGL(glView,
                            PackageSlot.AR, pendingSticker,
                            previous, previousName, previousPolicyId);
                        postFailureOrSuperseded(token, callback,
                            "Failed to commit the sticker to the GL pipeline"
                                + (rollbackError != null
                                ? "; rollback failed: " + rollbackError : ""));
                    } finally {
                        finishTransition(generation);
                    }
                });
            } catch (Throwable t) {
                // The sticker is destroyed only if the GL thread never took ownership; after the
                // handoff, the GL lambda or its rollback is responsible for it.
                if (sticker != null && !ownershipTransferred.get()) {
                    try {
                        sticker.Destroy();
                    } catch (Throwable ignored) {
                    }
                }
                postFailureOrSuperseded(token, callback,
                    "Face sticker apply failed: " + t.getMessage());
            } finally {
                if (!ownershipTransferred.get()) {
                    finishTransition(generation);
                }
            }
        });
    }

    /**
     * Drop the active face sticker (if any). Reports success right away when no
     * sticker host is loaded.
     */
    public static void clearFaceSticker(EffectCallback callback) {
        // The stored placement is dropped even when no sticker is active, so a later
        // applyFaceSticker starts from the default placement.
        synchronized (FACE_STICKER_PLACEMENT_LOCK) {
            sFaceStickerPlacement = null;
        }
        if (!isFaceStickerActive()) {
            if (callback != null) {
                mainHandler.post(() -> callback.onSuccess());
            }
            return;
        }
        // Goes through the normal request queue, so a busy transition queues the clear, and a
        // pending apply with a newer token can still replace it.
        clearSlot(PackageSlot.AR, callback);
    }

    /**
     * Runs in three phases: detach the slots and cancel queued requests; unlink and destroy the
     * detached filters on the GL thread; shut down the executor and reset the transition state.
     * The generation is incremented first, so all work submitted earlier treats itself as stale.
     */
    public static void cleanup() {
        // Concurrent cleanup calls are ignored while one is running.
        if (!cleanupInProgress.compareAndSet(false, true)) return;
        BravevelFilter detachedAR = null;
        BravevelFilter detachedColor = null;
        BravevelFilter detachedBG = null;
        synchronized (VISUAL_MODE_LOCK) {
            // Under VISUAL_MODE_LOCK an in-flight apply either commits before this block, and its
            // filters are detached here, or it sees the new generation and destroys its loaded
            // filter.
            isInitialized = false;
            LIFECYCLE_GENERATION.incrementAndGet();
            Bravevel.cancelPendingBuiltInMakeup();
            detachedAR = activeAREffect;
            detachedColor = activeColorFilter;
            detachedBG = activeBackgroundPackage;
            activeAREffect = null;
            activeAREffectName = null;
            sPolicyAREffectId = null;
            activeColorFilter = null;
            activeColorFilterName = null;
            sPolicyColorFilterId = null;
            activeBackgroundPackage = null;
            activeBackgroundPackageName = null;
            sPolicyBackgroundPackageId = null;
        }
        Request drainedRequest;
        Request drainedBuiltInRequest;
        synchronized (REQUEST_LOCK) {
            // Moving latestToken means any first-frame poll or superseded check still running
            // reports "Superseded" instead of success.
            latestToken.set(REQUEST_SEQ.incrementAndGet());
            drainedRequest = pendingRequest;
            pendingRequest = null;
            drainedBuiltInRequest = pendingBuiltInRequest;
            pendingBuiltInRequest = null;
        }
        if (drainedRequest != null && drainedRequest.cb != null) {
            mainHandler.post(() -> drainedRequest.cb.onError("Cancelled because the camera session is closing"));
        }
        if (drainedBuiltInRequest != null && drainedBuiltInRequest.cb != null) {
            mainHandler.post(() -> drainedBuiltInRequest.cb.onError("Cancelled because the camera session is closing"));
        }

        // Phase 1: on the GL thread, detach the retired filters, restore the direct
        // source-to-sink graph and destroy them. The bounded wait keeps a paused or
        // torn-down GL thread from blocking cleanup.
        final CountDownLatch glCleanupDone = new CountDownLatch(1);
        try {
            final BravevelGLView gv = Bravevel.getCurrentGLView();
            // Capture detached* by-value into final locals BEFORE the lambda — the lambda
            // body runs on the GL thread and must not see the post-null-ed fields.
            final BravevelFilter fAR = detachedAR;
            final BravevelFilter fCol = detachedColor;
            final BravevelFilter fBG = detachedBG;
            // GL work is queued only when a filter was detached. With nothing to destroy, the
            // latch is released at once.
            if (gv != null && (fAR != null || fCol != null || fBG != null)) {
                gv.queueEvent(() -> {
                    boolean restoreBeautyChain = false;
                    try {
                        restoreBeautyChain = BravevelFilterEngine.prepareBeautyChainForBravevelRebuild();
                    } catch (Throwable ignored) {
                    }
                    try {
                        // The source and each detached filter are unlinked, and the source is
                        // wired straight to the render sink and surface, so the preview keeps
                        // drawing after the package filters are gone.
                        BravevelSource sourceSR = gv.getSourceRawData();
                        BravevelSinkRawData renderSink = gv.getSinkRender();
                        if (sourceSR != null && renderSink != null) {
                            sourceSR.RemoveAllSinks();
                            if (fAR != null) try {
                                fAR.RemoveAllSinks();
                            } catch (Throwable ignored) {
                            }
                            if (fCol != null) try {
                                fCol.RemoveAllSinks();
                            } catch (Throwable ignored) {
                            }
                            if (fBG != null) try {
                                fBG.RemoveAllSinks();
                            } catch (Throwable ignored) {
                            }
                            sourceSR.AddSink(renderSink);
                            BravevelSinkSurface surface = gv.getSinkSurface();
                            if (surface != null) sourceSR.AddSink(surface);
                        }
                        try {
                            BravevelFilterEngine.restoreBeautyChainAfterBravevelRebuild(restoreBeautyChain);
                        } catch (Throwable ignored) {
                        }

                        try {
                            Bravevel.setBeautyRoot(null);
                        } catch (Throwable ignored) {
                        }
                        try {
                            BravevelFilterEngine.setSegmentationFilters(null);
                        } catch (Throwable ignored) {
                        }

                        if (fAR != null) try {
                            fAR.Destroy();
                        } catch (Throwable ignored) {
                        }
                        if (fCol != null) try {
                            fCol.Destroy();
                        } catch (Throwable ignored) {
                        }
                        if (fBG != null) try {
                            fBG.Destroy();
                        } catch (Throwable ignored) {
                        }
                        try {
                            Bravevel.releaseUnusedGpuResources();
                        } catch (Throwable ignored) {
                        }
                    } catch (Throwable ignored) {
                    } finally {
                        glCleanupDone.countDown();
                    }
                });
                try {
                    // The wait is bounded at 1000 ms. If it times out, cleanup continues, and the
                    // queued GL work may still run later and destroy the filters.
                    glCleanupDone.await(1000, java.util.concurrent.TimeUnit.MILLISECONDS);
                } catch (InterruptedException ie) {
                    // Preserve interrupt flag for enclosing executors / shutdown paths.
                    Thread.currentThread().interrupt();
                }
            } else {
                // Nothing to queue — release the latch so we don't hang on await.
                glCleanupDone.countDown();
            }
        } catch (Throwable t) {
            // Defensive: if queueEvent itself throws (e.g. GL view torn down racing us),
            // make sure the latch still fires.
            glCleanupDone.countDown();
        }

        // Phase 2: shut down backgroundExecutor; the lifecycle generation keeps stale
        // work from routing into a post-cleanup apply.
        synchronized (EXECUTOR_LOCK) {
            try {
                // After 500 ms, shutdownNow interrupts a running task. An apply that is sleeping
                // in its debounce swallows the interrupt and then stops at the generation check.
                if (backgroundExecutor != null && !backgroundExecutor.isShutdown()) {
                    backgroundExecutor.shutdown();
                    if (!backgroundExecutor.awaitTermination(500, TimeUnit.MILLISECONDS)) {
                        backgroundExecutor.shutdownNow();
                    }
                }
                backgroundExecutor = null;
            } catch (Throwable ignored) {
            }
        }

        // Phase 3: reset transition state and cancel any request queued meanwhile.
        synchronized (REQUEST_LOCK) {
            // Requests may have been queued while the GL wait and executor shutdown were in
            // progress. They are drained here and reported cancelled, because finishTransition
            // from the old generation will not run them.
            Request lateRequest = pendingRequest;
            Request lateBuiltInRequest = pendingBuiltInRequest;
            pendingRequest = null;
            pendingBuiltInRequest = null;
            // Released without condition: finishTransition calls from old-generation work return
            // early, so they never clear the flag themselves.
            TRANSITION.set(false);
            STATE.set(State.IDLE);
            if (lateRequest != null && lateRequest.cb != null) {
                mainHandler.post(() -> lateRequest.cb.onError(
                        "Cancelled because the camera session is closing"));
            }
            if (lateBuiltInRequest != null && lateBuiltInRequest.cb != null) {
                mainHandler.post(() -> lateBuiltInRequest.cb.onError(
                        "Cancelled because the camera session is closing"));
            }
        }
        hasActiveBeautyFilters = false;
        cleanupInProgress.set(false);
        isInitialized = false;
    }

    /**
     * Blocks the caller for up to 2500 ms while the asynchronous form finishes. Called on the GL
     * thread, it would block the very GL work it waits for and end in the timeout.
     */
    public static boolean cleanupPreviousFilter() {
        if (activeAREffect == null && activeColorFilter == null && activeBackgroundPackage == null)
            return true;

        CountDownLatch latch = new CountDownLatch(1);
        AtomicReference<String> errRef = new AtomicReference<>(null);
        try {
            cleanupPreviousFilter(error -> {
                errRef.set(error);
                latch.countDown();
            });
        } catch (Throwable t) {
            return false;
        }
        try {
            if (!latch.await(2500, TimeUnit.MILLISECONDS)) {
                return false;
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return false;
        }
        if (errRef.get() != null) {
            return false;
        }
        // The path mirrors and STATE are reset only on success. The slots and policy ids were
        // already cleared by the asynchronous form whatever the result.
        activeFilterPath = null;
        activeEffectPath = null;
        STATE.set(State.IDLE);
        updatePipelineState();
        return true;
    }

    /**
     * Policy registrations are released first, even when every slot is already empty. The slots
     * are cleared on the calling thread. The GL thread then unlinks the filters, restores the
     * direct source-to-sink graph and destroys them; with no GL view they are destroyed on the
     * calling thread.
     */
    private static void cleanupPreviousFilter(FilterCleanupCompletion completion) {
        if (isActiveBeautyPackage()) {
            retireBeautyPackageBuiltIns();
        }
        String colorPolicyId = sPolicyColorFilterId;
        if (colorPolicyId != null) {
            try {
                BravevelBackgroundPolicy.filterCleared(colorPolicyId, false);
            } catch (Throwable ignored) {
            }
            sPolicyColorFilterId = null;
        }
        String arPolicyId = sPolicyAREffectId;
        if (arPolicyId != null) {
            try {
                BravevelBackgroundPolicy.filterCleared(arPolicyId, false);
            } catch (Throwable ignored) {
            }
            sPolicyAREffectId = null;
        }
        String backgroundPolicyId = sPolicyBackgroundPackageId;
        if (backgroundPolicyId != null) {
            try {
                BravevelBackgroundPolicy.filterCleared(backgroundPolicyId, true);
            } catch (Throwable ignored) {
            }
            sPolicyBackgroundPackageId = null;
        }
        if (activeAREffect == null && activeColorFilter == null && activeBackgroundPackage == null) {
            if (completion != null) completion.onComplete(null);
            return;
        }
        final BravevelFilter detachedAR = activeAREffect;
        final BravevelFilter detachedColor = activeColorFilter;
        final BravevelFilter detachedBG = activeBackgroundPackage;
        activeAREffect = null;
        activeAREffectName = null;
        activeColorFilter = null;
        activeColorFilterName = null;
        activeBackgroundPackage = null;
        activeBackgroundPackageName = null;
        final BravevelGLView glView = Bravevel.getCurrentGLView();
        if (glView == null) {
            String error = destroyDetachedFilters(detachedAR, detachedColor, detachedBG);
            if (completion != null) completion.onComplete(error);
            return;
        }
        try {
            glView.queueEvent(() -> {
                boolean restoreBeautyChain = false;
                try {
                    restoreBeautyChain = BravevelFilterEngine.prepareBeautyChainForBravevelRebuild();
                } catch (Throwable ignored) {
                }
                String error = null;
                try {
                    BravevelSource sourceSR = glView.getSourceRawData();
                    BravevelSinkRawData renderSink = glView.getSinkRender();
                    // A missing source or sink is recorded as the error, but the detached filters
                    // are still destroyed after this block.
                    if (sourceSR == null || renderSink == null) {
                        throw new IllegalStateException("GL source or sink is unavailable during removal");
                    }
                    try {
                        Bravevel.setBeautyRoot(null);
                    } catch (Throwable ignored) {
                    }
                    try {
                        BravevelFilterEngine.setSegmentationFilters(null);
                    } catch (Throwable ignored) {
                    }
                    sourceSR.RemoveAllSinks();
                    if (detachedAR != null) try {
                        detachedAR.RemoveAllSinks();
                    } catch (Throwable ignored) {
                    }
                    if (detachedColor != null) try {
                        detachedColor.RemoveAllSinks();
                    } catch (Throwable ignored) {
                    }
                    if (detachedBG != null) try {
                        detachedBG.RemoveAllSinks();
                    } catch (Throwable ignored) {
                    }
                    sourceSR.AddSink(renderSink);
                    BravevelSinkSurface surface = glView.getSinkSurface();
                    if (surface != null) sourceSR.AddSink(surface);
                    try {
                        BravevelFilterEngine.restoreBeautyChainAfterBravevelRebuild(restoreBeautyChain);
                    } catch (Throwable ignored) {
                    }
                    try {
                        Bravevel.clearArRemovalLatch();
                    } catch (Throwable ignored) {
                    }
                } catch (Throwable t) {
                    error = formatCleanupError("GL pipeline cleanup failed", t);
                }
                String destroyError = destroyDetachedFilters(detachedAR, detachedColor, detachedBG);
                // A graph error takes precedence; a destroy error is reported only when the graph
                // work succeeded.
                if (error == null) error = destroyError;
                if (completion != null) completion.onComplete(error);
            });
        } catch (Throwable t) {
            String error = formatCleanupError("Failed to schedule GL cleanup", t);
            String destroyError = destroyDetachedFilters(detachedAR, detachedColor, detachedBG);
            if (destroyError != null) error = error + "; " + destroyError;
            if (completion != null) completion.onComplete(error);
        }
    }

    public static void clearAREffect() {
        clearSlot(PackageSlot.AR);
    }

    /**
     * Clears the AR package slot and waits up to 2.5 s for the result. Returns
     * true when no AR package is active or the clear succeeded.
     */
    public static boolean clearAREffectForBuiltIn() {
        // Returns true at once when no AR package is installed, without touching the request
        // queue.
        if (activeAREffect == null) return true;
        final long TIMEOUT_MS = 2500L;
        CountDownLatch done = new CountDownLatch(1);
        AtomicReference<String> error = new AtomicReference<>(null);
        // The clear may wait in the pending slot behind a running transition, and that wait counts
        // against the 2.5 s timeout.
        clearSlot(PackageSlot.AR, new EffectCallback() {
            @Override public void onSuccess() { done.countDown(); }
            @Override public void onError(String msg) {
                error.set(msg);
                done.countDown();
            }
        });
        boolean completed;
        try {
            completed = done.await(TIMEOUT_MS, TimeUnit.MILLISECONDS);
        } catch (InterruptedException ie) {
            Thread.currentThread().interrupt();
            return false;
        }
        // A timeout returns false, but the clear is not cancelled and may still finish later.
        if (!completed) return false;
        if (error.get() != null) {
            return false;
        }
        return true;
    }

    public static void clearAREffectForBuiltIn(EffectCallback callback) {
        clearSlot(PackageSlot.AR, callback);
    }

    /**
     * Uses the separate built-in queue and visual-order check in submitBuiltInARClear, so the
     * clear is dropped when a newer visual request has come in.
     */
    public static void clearAREffectForBuiltIn(long visualOrder, EffectCallback callback) {
        submitBuiltInARClear(new Request(Request.Type.BUILT_IN_CLEAR_AR, null, callback, visualOrder));
    }

    public static boolean clearActiveGameForNonGameVisual() {
        // Returns true when neither a game nor a beauty package is active; otherwise it blocks on
        // a synchronous AR clear and returns that result.
        return (!isActiveGame() && !isActiveBeautyPackage()) || clearAREffectForBuiltIn();
    }

    public static void clearBackgroundPackage() {
        clearSlot(PackageSlot.BACKGROUND);
    }

    // ── Segmentation / background ────────────────────────────────────────────
    /**
     * Clears the manual background segmentation.
     */
    public static void clearBackgroundSegmentation() {
        // Three hops: the policy is updated on the caller's thread, the config mirror on the
        // executor, and the native clear runs on the GL thread after a main-looper post.
        try {
            BravevelBackgroundPolicy.clearManual();
        } catch (Throwable ignored) {
        }
        executor().execute(() -> {
            try {
                activeBackgroundConfig = null;
                updatePipelineState();
                mainHandler.post(() -> {
                    try {
                        final GLSurfaceView gv = Bravevel.getCurrentGLView();
                        if (gv != null) {
                            gv.queueEvent(() -> {
                                try {
                                    clearBackgroundSegmentationNative();
                                } catch (Throwable ignored) {
                                }
                            });
                        }
                    } catch (Throwable ignored) {
                    }
                });
            } catch (Exception ignored) {
            }
        });
    }

    public static void clearFilter() {
        clearSlot(PackageSlot.COLOR);
    }

    /**
     * Resets the manual config mirror, the whole background policy and the engine background, so
     * an exclusive package starts with no background.
     */
    private static void clearManualBackgroundForExclusiveGame() {
        activeBackgroundConfig = null;
        try {
            BravevelBackgroundPolicy.reset();
        } catch (Throwable ignored) {
        }
        try {
            Bravevel.clearBackground();
        } catch (Throwable ignored) {
        }
    }

    private static Request.Type clearRequestType(PackageSlot slot) {
        switch (slot) {
            case COLOR:
                return Request.Type.CLEAR_FILTER;
            case BACKGROUND:
                return Request.Type.CLEAR_BACKGROUND;
            case AR:
            default:
                return Request.Type.CLEAR_AR;
        }
    }

    private static void clearSlot(PackageSlot slot) {
        clearSlot(slot, null);
    }

    private static void clearSlot(PackageSlot slot, EffectCallback callback) {
        clearSlot(slot, callback, false);
    }

    /**
     * The token is taken before the queue check, so a clear that only gets queued still supersedes
     * a running apply. A clear that runs now executes on the caller's thread and may call the
     * callback directly.
     */
    private static void clearSlot(PackageSlot slot, EffectCallback callback, boolean fromQueue) {
        final int generation = LIFECYCLE_GENERATION.get();
        final int token = REQUEST_SEQ.incrementAndGet();
        latestToken.set(token);
        if (!fromQueue) {
            boolean queued;
            synchronized (REQUEST_LOCK) {
                boolean acquired = TRANSITION.compareAndSet(false, true);
                queued = !acquired;
                if (!acquired) {
                    replacePendingRequestLocked(new Request(clearRequestType(slot), null, callback));
                }
            }
            if (queued) return;
        }
        executeClearSlot(slot, callback, token, generation, false);
    }

    /**
     * Releases the slot's registration if it has one; a filterCleared throw is ignored, and the
     * field is cleared either way.
     */
    private static void clearSlotPolicyOwner(PackageSlot slot) {
        final String policyId = getSlotPolicyId(slot);
        if (policyId == null) {
            return;
        }
        try {
            BravevelBackgroundPolicy.filterCleared(policyId, slot == PackageSlot.BACKGROUND);
        } catch (Throwable ignored) {
        }
        setSlotPolicyId(slot, null);
    }

    /**
     * Does nothing once it has succeeded or before initialize() has stored a context.
     */
    private static void ensureSegmentationPipelineInitialized() {
        if (segmentationPipelineInitialized || appContext == null) {
            return;
        }
        try {
            if (BravevelFilterEngine.initTFLiteSegmentation(
                    appContext.getAssets(),
                    appContext.getCacheDir().getAbsolutePath())) {
                segmentationPipelineInitialized = true;
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * builtIn is true only for built-in AR clears. Even with an empty slot, that case still
     * rebuilds the graph on the GL thread, so the caller learns the graph has settled. Callbacks
     * here run on the calling, executor or GL thread, not through the main looper.
     */
    private static void executeClearSlot(PackageSlot slot,
                                         EffectCallback callback,
                                         int token,
                                         int generation,
                                         boolean builtIn) {
        if (generation != LIFECYCLE_GENERATION.get()) {
            if (callback != null) callback.onError("Cancelled because the camera session changed");
            return;
        }
        BravevelFilter filter = getSlotFilter(slot);
        // Clearing AR while a beauty package is installed also tears down the engine beauty state
        // the package used.
        if (slot == PackageSlot.AR && isActiveBeautyPackage()) {
            retireBeautyPackageBuiltIns();
        }
        final String previousName = getSlotName(slot);
        final String previousPolicyId = getSlotPolicyId(slot);
        // The registration is released before the filter is checked, so an empty slot that still
        // held a policy id also gives it up.
        if (previousPolicyId != null) {
            try {
                BravevelBackgroundPolicy.filterCleared(
                    previousPolicyId, slot == PackageSlot.BACKGROUND);
            } catch (Throwable ignored) {
            }
        }
        // Empty slot: the mirrors are republished. Non-built-in callers get success at once and
        // the transition ends.
        if (filter == null) {
            setSlot(slot, null, null);
            setSlotPolicyId(slot, null);
            activeFilterPath = activeColorFilterName;
            activeEffectPath = publicAREffectName();
            updatePipelineState();
            if (builtIn) {
                BravevelGLView glView = Bravevel.getCurrentGLView();
                if (glView == null) {
                    if (callback != null) {
                        callback.onError(
                            "GL view is unavailable for the built-in graph barrier");
                    }
                    finishTransition(generation);
                    return;
                }
                STATE.set(State.REMOVING);
                try {
                    glView.queueEvent(() -> {
                        try {
                            if (generation != LIFECYCLE_GENERATION.get()) {
                                if (callback != null) {
                                    callback.onError(
                                        "Cancelled because the camera session changed");
                                }
                                return;
                            }
                            rebuildFilterChainOnGL(glView);
                            STATE.set(hasActiveEffect() ? State.APPLIED : State.IDLE);
                            updatePipelineState();
                            notifyCameraForCurrentPrimary();
                            try {
                                Bravevel.clearArRemovalLatch();
                            } catch (Throwable ignored) {
                            }
                            if (callback != null) callback.onSuccess();
                        } catch (Throwable t) {
                            if (callback != null) {
                                callback.onError(formatCleanupError(
                                    "Built-in graph barrier failed", t));
                            }
                        } finally {
                            finishTransition(generation);
                        }
                    });
                } catch (Throwable t) {
                    if (callback != null) {
                        callback.onError(formatCleanupError(
                            "Failed to schedule the built-in graph barrier", t));
                    }
                    finishTransition(generation);
                }
            } else {
                if (callback != null) callback.onSuccess();
                finishTransition(generation);
            }
            return;
        }
        // The slot is emptied at once so readers stop seeing the filter. The local reference keeps
        // it alive until it is destroyed or put back on failure.
        STATE.set(State.REMOVING);
        setSlot(slot, null, null);
        setSlotPolicyId(slot, null);
        activeFilterPath = activeColorFilterName;
        activeEffectPath = publicAREffectName();
        final BravevelGLView glView = Bravevel.getCurrentGLView();
        // With no GL view there is no graph to rewire, so the filter is only destroyed, on the
        // executor.
        if (glView == null) {
            try {
                executor().execute(() -> {
                    try {
                        if (generation != LIFECYCLE_GENERATION.get()) {
                            try {
                                filter.Destroy();
                            } catch (Throwable ignored) {
                            }
                            if (callback != null) {
                                callback.onError(
                                    "Cancelled because the camera session changed");
                            }
                            return;
                        }
                        filter.Destroy();
                        updatePipelineState();
                        if (callback != null) callback.onSuccess();
                    } catch (Throwable t) {
                        // Destroy threw, so the filter goes back into its slot with its policy id,
                        // and the mirrors are republished.
                        restorePreviousFilterState(slot, filter, previousName, previousPolicyId);
                        if (callback != null) {
                            callback.onError(formatCleanupError("Scoped slot removal failed", t));
                        }
                    } finally {
                        finishTransition(generation);
                    }
                });
            } catch (RuntimeException t) {
                String message = t.getMessage();
                String errorText = "Failed to schedule scoped slot removal: "
                    + (message == null || message.isEmpty() ? t.getClass().getSimpleName() : message);
                try {
                    if (generation == LIFECYCLE_GENERATION.get()) {
                        restorePreviousFilterState(slot, filter, previousName, previousPolicyId);
                    } else {
                        // The camera session changed; release the detached filter
                        // instead of restoring it.
                        filter.Destroy();
                    }
                } catch (Throwable ignored) {
                } finally {
                    postFailureOrSuperseded(token, callback, errorText);
                    finishTransition(generation);
                }
            }
            return;
        }
        try {
            glView.queueEvent(() -> {
                try {
                    if (generation != LIFECYCLE_GENERATION.get()) {
                        try {
                            filter.RemoveAllSinks();
                        } catch (Throwable ignored) {
                        }
                        try {
                            filter.Destroy();
                        } catch (Throwable ignored) {
                        }
                        if (callback != null) {
                            callback.onError("Cancelled because the camera session changed");
                        }
                        return;
                    }
                    // The filter is passed as retired, so the rebuild unlinks and destroys it
                    // after relinking the remaining slots.
                    rebuildFilterChainOnGL(glView, filter);
                    STATE.set(hasActiveEffect() ? State.APPLIED : State.IDLE);
                    updatePipelineState();
                    notifyCameraForCurrentPrimary();
                    if (slot == PackageSlot.AR) {
                        try {
                            Bravevel.clearArRemovalLatch();
                        } catch (Throwable ignored) {
                        }
                    }
                    if (callback != null) callback.onSuccess();
                } catch (Throwable t) {
                    // On failure the filter returns to its slot, and a best-effort rebuild without
                    // a retired list links it back into the graph.
                    restorePreviousFilterState(slot, filter, previousName, previousPolicyId);
                    try {
                        rebuildFilterChainOnGL(glView);
                    } catch (Throwable ignored) {
                    }
                    if (callback != null) {
                        callback.onError(formatCleanupError("Scoped slot removal failed", t));
                    }
                } finally {
                    finishTransition(generation);
                }
            });
        } catch (Throwable t) {
            restorePreviousFilterState(slot, filter, previousName, previousPolicyId);
            if (callback != null) {
                callback.onError(formatCleanupError("Failed to schedule scoped slot removal", t));
            }
            finishTransition(generation);
        }
    }

    private static ExecutorService executor() {
        synchronized (EXECUTOR_LOCK) {
            // Lazily recreate after cleanup() has shut the previous one down, so
            // callers don't need to know whether cleanup ran before this session.
            if (backgroundExecutor == null || backgroundExecutor.isShutdown()) {
                backgroundExecutor = Executors.newSingleThreadExecutor();
            }
            return backgroundExecutor;
        }
    }

    /**
     * Takes the part after the last "/" and removes a trailing ".bravevel". Example:
     * "/a/b/glow.bravevel" gives "glow", "glow" stays "glow", and "x.png" stays "x.png".
     */
    private static String extractFilterNameFromPath(String filterPath) {
        if (filterPath == null) return null;
        String fullPath = filterPath;
        int lastSlashIndex = fullPath.lastIndexOf('/');
        if (lastSlashIndex >= 0) fullPath = fullPath.substring(lastSlashIndex + 1);
        if (fullPath.endsWith(".bravevel"))
            fullPath = fullPath.substring(0, fullPath.length() - ".bravevel".length());
        return fullPath;
    }

    /**
     * In an old generation it only reports cancellation and calls finishTransition, which returns
     * early. Otherwise the mirrors are cleared. The beauty root is dropped and face detection goes
     * back to skip 2 only when no built-in beauty filters are active, and segmentation filters are
     * turned off.
     */
    private static void finishRemoveEffect(EffectCallback callback, String errorMessage, int generation) {
        if (generation != LIFECYCLE_GENERATION.get()) {
            if (callback != null) {
                try {
                    mainHandler.post(() -> callback.onError(
                            "Cancelled because the camera session changed"));
                } finally {
                    finishTransition(generation);
                }
                return;
            }
            finishTransition(generation);
            return;
        }
        try {
            activeFilterPath = null;
            activeEffectPath = null;
            updatePipelineState();

            if (!hasActiveBeautyFilters) {
                try {
                    Bravevel.setBeautyRoot(null);
                } catch (Throwable ignored) {
                }
                try {
                    BravevelFilterEngine.setFDMinSkip(2);
                } catch (Throwable ignored) {
                }
            }

            try {
                BravevelFilterEngine.setSegmentationFilters(null);
            } catch (Throwable ignored) {
            }

            if (errorMessage == null) {
                if (cameraCallback != null) {
                    mainHandler.post(() -> cameraCallback.onEffectRemoved());
                }
                if (callback != null) mainHandler.post(callback::onSuccess);
            } else {
                if (callback != null) mainHandler.post(() -> callback.onError(errorMessage));
            }
        } catch (Throwable t) {
            String fatal = formatCleanupError("Failed to finish effect removal", t);
            if (callback != null) mainHandler.post(() -> callback.onError(fatal));
        } finally {
            finishTransition(generation);
        }
    }

    /**
     * When a request is pending, TRANSITION is not released; the next request inherits it and runs
     * with fromQueue true on this thread. A queued clear runs its slot removal right here, while
     * an apply only submits to the executor.
     */
    private static void finishTransition(int generation) {
        if (generation != LIFECYCLE_GENERATION.get()) {
            // A stale session's transition does not touch the current state.
            return;
        }
        final Request nextRequest;
        synchronized (REQUEST_LOCK) {
            // Re-check under the lock so a concurrent cleanup() cannot interleave
            // between the check and the TRANSITION reset.
            if (generation != LIFECYCLE_GENERATION.get()) return;
            nextRequest = takeNextPendingRequestLocked();
            if (nextRequest == null) {
                TRANSITION.set(false);
                // Only fall back to IDLE if no nested transition has moved us forward.
                STATE.compareAndSet(State.APPLYING, State.IDLE);
                STATE.compareAndSet(State.REMOVING, State.IDLE);
            }
        }
        if (nextRequest != null) {
            switch (nextRequest.type) {
                case APPLY:
                    applyEffect(nextRequest.path, nextRequest.cb,
                        nextRequest.visualOrder, true);
                    break;
                case CLEAR_FILTER:
                    clearSlot(PackageSlot.COLOR, nextRequest.cb, true);
                    break;
                case CLEAR_AR:
                    clearSlot(PackageSlot.AR, nextRequest.cb, true);
                    break;
                case CLEAR_BACKGROUND:
                    clearSlot(PackageSlot.BACKGROUND, nextRequest.cb, true);
                    break;
                case BUILT_IN_CLEAR_AR:
                    submitBuiltInARClear(nextRequest, true);
                    break;
                default:
                    removeEffect(nextRequest.cb, true);
                    break;
            }
        }
    }

    /**
     * Example: a NullPointerException with no message gives "GL pipeline cleanup failed:
     * NullPointerException".
     */
    private static String formatCleanupError(String context, Throwable error) {
        String message = error.getMessage();
        return context + ": " + (message == null ? error.getClass().getSimpleName() : message);
    }

    /**
     * An empty or thrown type becomes null, so the game and beauty checks built on this see "no AR
     * package".
     */
    public static String getActiveAREffectType() {
        BravevelFilter filter = activeAREffect;
        if (filter == null) return null;
        try {
            String type = filter.getType();
            return (type != null && !type.isEmpty()) ? type : null;
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * Priority is AR, then color, then background. While a sticker is installed the AR name is
     * hidden, so this returns the color or background name, or null.
     */
    public static String getActiveEffect() {
        String name = publicAREffectName();
        if (name != null) return name;
        if (activeColorFilterName != null) return activeColorFilterName;
        return activeBackgroundPackageName;
    }

    /**
     * Priority is AR, then color, then background. Unlike getActiveEffect, the sticker host is
     * returned when it is in the AR slot.
     */
    public static BravevelFilter getActiveFilter() {
        if (activeAREffect != null) return activeAREffect;
        if (activeColorFilter != null) return activeColorFilter;
        return activeBackgroundPackage;
    }

    /**
     * The copy takes the path mirrors from the static fields and clones the config, so the caller
     * can change the result without affecting the engine.
     */
    public static BravevelPipelineState getCurrentPipelineState() {
        BravevelPipelineState snapshot = new BravevelPipelineState();
        snapshot.mode = currentState.getMode();
        snapshot.activeFilterPath = activeFilterPath;
        snapshot.activeEffectPath = activeEffectPath;
        BravevelBackgroundSegmentationConfig config = activeBackgroundConfig;
        snapshot.activeBackgroundConfig = config != null ? config.clone() : null;
        snapshot.backgroundActive = currentState.isBackgroundActive();
        BravevelPipelineState.BackgroundSource bgSrc = currentState.getBackgroundSource();
        snapshot.backgroundSource = bgSrc != null ? bgSrc : BravevelPipelineState.BackgroundSource.NONE;
        snapshot.activeBackgroundPackagePath = currentState.getActiveBackgroundPackagePath();
        return snapshot;
    }

    /**
     * The slot getters and setters send every value other than COLOR and BACKGROUND to the AR
     * fields.
     */
    private static BravevelFilter getSlotFilter(PackageSlot slot) {
        switch (slot) {
            case COLOR:
                return activeColorFilter;
            case BACKGROUND:
                return activeBackgroundPackage;
            case AR:
            default:
                return activeAREffect;
        }
    }

    private static String getSlotName(PackageSlot slot) {
        switch (slot) {
            case COLOR:
                return activeColorFilterName;
            case BACKGROUND:
                return activeBackgroundPackageName;
            case AR:
            default:
                return activeAREffectName;
        }
    }

    private static String getSlotPolicyId(PackageSlot slot) {
        switch (slot) {
            case COLOR:
                return sPolicyColorFilterId;
            case BACKGROUND:
                return sPolicyBackgroundPackageId;
            case AR:
            default:
                return sPolicyAREffectId;
        }
    }

    public static boolean hasActiveAREffect() {
        return activeAREffect != null;
    }

    public static boolean hasActiveBeautyFilters() {
        return hasActiveBeautyFilters;
    }

    /**
     * @return true if any of the three known active filter slots is non-null.
     */
    public static boolean hasActiveEffect() {
        return activeAREffect != null || activeColorFilter != null || activeBackgroundPackage != null;
    }

    // ── Lifecycle ────────────────────────────────────────────────────────────
    public static void initialize(Context context, String licenseKey) {
        // A second call is ignored while initialized. isInitialized is set only when Bravevel.Init
        // returns normally; its failure reaches the caller.
        if (isInitialized) return;
        Bravevel.Init(context, licenseKey);
        appContext = context.getApplicationContext();
        isInitialized = true;
        try {
            BravevelBackgroundPolicy.configureDefaults();
        } catch (Throwable ignored) {
        }
    }

    private static boolean isActiveBeautyPackage() {
        return "beauty_effect".equals(getActiveAREffectType());
    }

    private static boolean isActiveGame() {
        return "game".equals(getActiveAREffectType());
    }

    /**
     * Example: with latestBuiltInVisualOrder 9 and latestARVisualOrder 8, order 9 is current while
     * the AR slot is empty; order 8, or any order once a package sits in AR, is not.
     */
    public static boolean isBuiltInBeautyRequestCurrent(long visualOrder) {
        synchronized (VISUAL_MODE_LOCK) {
            return visualOrder == latestBuiltInVisualOrder
                    && visualOrder > latestARVisualOrder
                    && activeAREffect == null;
        }
    }

    public static boolean isFaceStickerActive() {
        return FACE_STICKER_SLOT_NAME.equals(activeAREffectName);
    }

    public static boolean isPackageTransitionInFlight() {
        return TRANSITION.get();
    }

    /**
     * The owner must still be reachable and report itself as the active pipeline owner, and the AR
     * slot must be empty or hold the glasses benchmark package.
     */
    public static boolean isResearchLipsCompositionActive() {
        BravevelPreviewView owner = researchLipsOwner.get();
        return owner != null
            && owner.isActivePipelineOwner()
            && (activeAREffectName == null
            || RESEARCH_LIPS_GLASSES.equals(activeAREffectName));
    }

    public static void notifyBeautyFiltersApplied() {
        hasActiveBeautyFilters = true;
        updatePipelineState();
    }

    public static void notifyBeautyFiltersCleared() {
        hasActiveBeautyFilters = false;
        updatePipelineState();
    }

    /**
     * The primary filter and name are read now, on the calling thread, and delivered later through
     * a main-looper post.
     */
    private static void notifyCameraForCurrentPrimary() {
        if (cameraCallback == null) return;
        BravevelFilter primary = getActiveFilter();
        String name = getActiveEffect();
        if (primary != null)
            mainHandler.post(() -> cameraCallback.onEffectChanged(primary, name));
        else
            mainHandler.post(() -> cameraCallback.onEffectRemoved());
    }

    /**
     * Pauses the game runtime of every active package filter.
     */
    public static void pauseActivePackageRuntimes() {
        // The array always has three entries, and empty slots appear as null, which the loop
        // skips.
        for (BravevelFilter f : snapshotActivePackageFilters()) {
            if (f == null) continue;
            try {
                f.pauseGame();
            } catch (Throwable ignored) {
            }
        }
    }

    /**
     * Resumes the game runtime of every active package filter, mirroring
     * pauseActivePackageRuntimes.
     */
    public static void resumeActivePackageRuntimes() {
        for (BravevelFilter f : snapshotActivePackageFilters()) {
            if (f == null) continue;
            try {
                f.resumeGame();
            } catch (Throwable ignored) {
            }
        }
    }

    // ── First-frame async success path ───────────────────────────────────────
    private static final int FIRST_FRAME_POLL_MS = 8;
    /**
     * About 44 polls of 8 ms fit in the 350 ms window before success is reported without a
     * rendered frame.
     */
    private static final int FIRST_FRAME_TIMEOUT_MS = 350;

    /**
     * Polls on the main thread. When a frame is counted or the deadline passes, the camera
     * callback receives onEffectChanged and then the request's onSuccess. If the token changes
     * first, onError is called directly and the camera is not told.
     */
    private static void postApplySuccessAfterFirstFrame(final int token,
                                                        final BravevelFilter filter,
                                                        final String path,
                                                        final EffectCallback callback) {
        // Polls the filter's rendered frame count on the main thread until the
        // first frame arrives or the timeout passes.
        final long deadline = SystemClock.uptimeMillis() + FIRST_FRAME_TIMEOUT_MS;
        final Runnable[] checker = new Runnable[1];
        checker[0] = () -> {
            if (token != latestToken.get()) {
                if (callback != null) callback.onError("Superseded by a newer package request");
                return;
            }
            boolean ready = false;
            try {
                ready = filter.getRenderedFrameCount() > 0L;
            } catch (Throwable ignored) {
            }
            if (ready || SystemClock.uptimeMillis() >= deadline) {
                CameraIntegrationCallback camera = cameraCallback;
                if (camera != null) {
                    camera.onEffectChanged(filter, path);
                }
                if (callback != null) callback.onSuccess();
                return;
            }
            mainHandler.postDelayed(checker[0], FIRST_FRAME_POLL_MS);
        };
        mainHandler.post(checker[0]);
    }

    // ── Superseded/error post helpers ────────────────────────────────────────
    private static void postFailureOrSuperseded(final int token,
                                                final EffectCallback callback,
                                                final String messageIfStillCurrent) {
        // The token is compared when the post runs, not when it is queued, so a request overtaken
        // meanwhile reports superseded instead of its own error.
        if (callback == null) return;
        mainHandler.post(() -> callback.onError(
            token != latestToken.get()
                ? "Superseded by a newer package request"
                : messageIfStillCurrent));
    }

    private static void postSuperseded(final EffectCallback callback) {
        if (callback == null) return;
        mainHandler.post(() -> callback.onError("Superseded by a newer package request"));
    }

    /**
     * A beauty package replacing a beauty package uses the beauty-package variant; every other
     * case uses ensureBravevelExclusive. The result says whether built-in beauty filters were
     * cleared.
     */
    private static boolean prepareBuiltInsForPackage(boolean beauty) {
        // Returns whether built-in beauty filters were cleared, which drives the clearing notice
        // and the hasActiveBeautyFilters reset in applyEffect.
        return beauty && isActiveBeautyPackage()
            ? Bravevel.ensureBeautyPackageExclusive()
            : Bravevel.ensureBravevelExclusive();
    }

    /**
     * A beauty package runs on the engine beauty state. When it leaves the AR slot without a
     * beauty successor, that state is torn down with it; a repeat call finds nothing to clear.
     */
    private static void retireBeautyPackageBuiltIns() {
        try {
            Bravevel.ensureBravevelExclusive();
        } catch (Throwable ignored) {
        }
    }

    private static String publicAREffectName() {
        return isFaceStickerActive() ? null : activeAREffectName;
    }

    // ── Filter chain rebuild (GL thread) ─────────────────────────────────────
    private static void rebuildFilterChainOnGL(BravevelGLView glView,
                                               BravevelFilter... retiredFilters) {
        // Must run on the GL thread. Rewires source → background → AR → color → render sink and
        // surface from the current slots; with every slot empty, the source feeds the sinks
        // directly. retiredFilters are filters leaving the graph: they are unlinked first and
        // destroyed at the end. A missing source or render sink throws before anything is changed.
        final BravevelSource sourceSR = glView.getSourceRawData();
        final BravevelSinkRawData renderSinkObject = glView.getSinkRender();
        if (sourceSR == null || renderSinkObject == null) {
            throw new IllegalStateException("GL source or sink is unavailable");
        }
        final BravevelSinkSurface surfaceSink = glView.getSinkSurface();

        // The flag from prepareBeautyChainForBravevelRebuild is handed to
        // restoreBeautyChainAfterBravevelRebuild in the finally, so the beauty chain comes back
        // even when relinking throws.
        boolean restoreBeautyChain = false;
        try {
            restoreBeautyChain = BravevelFilterEngine.prepareBeautyChainForBravevelRebuild();
        } catch (Throwable ignored) {
        }
        try {
            // Each installed package is warmed up before relinking; warmup failures are ignored
            // and do not keep a package out of the chain.
            if (activeBackgroundPackage != null) {
                try {
                    activeBackgroundPackage.Warmup();
                } catch (Throwable ignored) {
                }
            }
            if (activeAREffect != null) {
                try {
                    activeAREffect.Warmup();
                } catch (Throwable ignored) {
                }
            }
            if (activeColorFilter != null) {
                try {
                    activeColorFilter.Warmup();
                } catch (Throwable ignored) {
                }
            }

            // Clear the source's and every known filter's sinks before re-linking,
            // so sinks from earlier chains don't pile up.
            try {
                sourceSR.RemoveAllSinks();
            } catch (Throwable ignored) {
            }
            if (retiredFilters != null) {
                for (BravevelSource transientFilter : retiredFilters) {
                    if (transientFilter != null) {
                        try {
                            transientFilter.RemoveAllSinks();
                        } catch (Throwable ignored) {
                        }
                    }
                }
            }
            // ── Sink detach ──────────────────────────────────────────────────────
            if (activeBackgroundPackage != null) try {
                activeBackgroundPackage.RemoveAllSinks();
            } catch (Throwable ignored) {
            }
            if (activeAREffect != null) try {
                activeAREffect.RemoveAllSinks();
            } catch (Throwable ignored) {
            }
            if (activeColorFilter != null) try {
                activeColorFilter.RemoveAllSinks();
            } catch (Throwable ignored) {
            }

            // ── Re-attach in BG → AR → filter order ──────────────────────────────
            final List<BravevelFilter> orderedChain = new ArrayList<>(3);
            if (activeBackgroundPackage != null) orderedChain.add(activeBackgroundPackage);
            if (activeAREffect != null) orderedChain.add(activeAREffect);
            if (activeColorFilter != null) orderedChain.add(activeColorFilter);

            BravevelFilter rootForSeg;

            // With no package, the source feeds the render sink and surface directly, and
            // segmentation has no root filter.
            if (orderedChain.isEmpty()) {
                sourceSR.AddSink(renderSinkObject);
                if (surfaceSink != null) sourceSR.AddSink(surfaceSink);
                rootForSeg = null;
            } else {
                BravevelFilter firstF = orderedChain.get(0);
                sourceSR.AddSink(firstF);
                // Example: background and color present, AR empty: source to background,
                // background to color, color to render sink and surface; the background filter
                // becomes the segmentation root.
                for (int i = 0; i + 1 < orderedChain.size(); i++) {
                    BravevelFilter curr = orderedChain.get(i);
                    BravevelFilter next = orderedChain.get(i + 1);
                    curr.AddSink(next);
                }
                BravevelFilter last = orderedChain.get(orderedChain.size() - 1);
                last.AddSink(renderSinkObject);
                if (surfaceSink != null) last.AddSink(surfaceSink);
                rootForSeg = firstF;
            }

            // ── setBeautyRoot routing
            boolean bgNeedsFaceDetection = safeNeedsFD(activeBackgroundPackage);
            boolean arNeedsFaceDetection = safeNeedsFD(activeAREffect);
            boolean colorNeedsFaceDetection = safeNeedsFD(activeColorFilter);
            boolean needsFD = bgNeedsFaceDetection
                || arNeedsFaceDetection
                || colorNeedsFaceDetection;
            boolean needsSeg = safeNeedsSeg(activeBackgroundPackage)
                || safeNeedsSeg(activeAREffect)
                || safeNeedsSeg(activeColorFilter);
            boolean needsHair = safeNeedsHair(activeBackgroundPackage)
                || safeNeedsHair(activeAREffect)
                || safeNeedsHair(activeColorFilter);
            // Face detection runs on every frame (skip 1) when any package needs face tracking or
            // frame skipping is disabled; otherwise it runs at skip 2.
            int fdMinSkip = (needsFD || !Bravevel.isFrameSkippingEnabled()) ? 1 : 2;
            try {
                Bravevel.setBeautyRoot(rootForSeg);
                try {
                    BravevelFilterEngine.setFDMinSkip(fdMinSkip);
                } catch (Throwable ignored) {
                }
            } catch (Throwable ignored) {
            }
            try {
                if (needsSeg) {
                    // The segmentation model is initialized on first need, and the chain root
                    // becomes the segmentation target.
                    ensureSegmentationPipelineInitialized();
                    BravevelFilterEngine.setSegmentationFilters(rootForSeg);
                } else {
                    BravevelFilterEngine.setSegmentationFilters(null);
                }
            } catch (Throwable ignored) {
            }
            try {
                BravevelFilterEngine.setHairSegmentationFilters(needsHair ? rootForSeg : null);
            } catch (Throwable ignored) {
            }
            // Retired filters are destroyed last, after they were unlinked and the new graph is in
            // place.
            if (retiredFilters != null) {
                for (BravevelFilter transientFilter : retiredFilters) {
                    if (transientFilter != null) {
                        try {
                            transientFilter.Destroy();
                        } catch (Throwable ignored) {
                        }
                    }
                }
            }
        } finally {
            try {
                BravevelFilterEngine.restoreBeautyChainAfterBravevelRebuild(restoreBeautyChain);
            } catch (Throwable ignored) {
            }
        }
    }

    /**
     * Policy is the source of truth for "should background be on?"
     * Failures here must not break the apply path.
     */
    private static void reconcileBackgroundWithPolicy() {
        // Only the case where the policy turns background off is handled: the config mirror is
        // cleared and the native clear is queued on the GL thread. A true result changes nothing
        // here.
        try {
            boolean backgroundActive = BravevelBackgroundPolicy.isBackgroundActive();
            if (!backgroundActive && activeBackgroundConfig != null) {
                activeBackgroundConfig = null;
                try {
                    updatePipelineState();
                } catch (Throwable ignored) {
                }
                final GLSurfaceView gv = Bravevel.getCurrentGLView();
                if (gv != null) {
                    gv.queueEvent(() -> {
                        try {
                            clearBackgroundSegmentationNative();
                        } catch (Throwable ignored) {
                        }
                    });
                }
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Rebuilds the preview filter graph and republishes the pipeline state.
     */
    public static void recoverPreviewOutputGraph(BravevelGLView glView) {
        // Runs the rebuild on the calling thread, so it must be called on the GL thread like every
        // other rebuild.
        if (glView == null || !isInitialized) return;
        rebuildFilterChainOnGL(glView);
        STATE.set(hasActiveEffect() ? State.APPLIED : State.IDLE);
        updatePipelineState();
        notifyCameraForCurrentPrimary();
    }

    public static void removeAllCallbacks() {
        cameraCallback = null;
        beautyFilterCallback = null;
    }

    public static void removeBeautyFilterCallback() {
        beautyFilterCallback = null;
    }

    public static void removeCameraIntegrationCallback() {
        cameraCallback = null;
    }

    public static void removeEffect() {
        removeEffect(null);
    }

    public static void removeEffect(EffectCallback callback) {
        removeEffect(callback, false);
    }

    /**
     * Queued like other requests. When it runs, the executor starts the asynchronous cleanup, and
     * its completion calls finishRemoveEffect, which ends the transition.
     */
    private static void removeEffect(EffectCallback callback, boolean fromQueue) {
        final int generation = LIFECYCLE_GENERATION.get();
        if (!fromQueue) {
            boolean queued;
            synchronized (REQUEST_LOCK) {
                boolean acquired = TRANSITION.compareAndSet(false, true);
                queued = !acquired;
                if (!acquired) {
                    replacePendingRequestLocked(new Request(Request.Type.REMOVE, null, callback));
                }
            }
            if (queued) return;
        }
        STATE.set(State.REMOVING);
        try {
            executor().execute(() -> {
                try {
                    cleanupPreviousFilter(error -> finishRemoveEffect(callback, error, generation));
                } catch (Throwable t) {
                    String message = t.getMessage();
                    finishRemoveEffect(callback, "Failed to schedule effect removal: "
                        + (message == null ? t.getClass().getSimpleName() : message), generation);
                }
            });
        } catch (RuntimeException e) {
            String message = e.getMessage();
            String errorText = "Failed to schedule effect removal: "
                + (message == null || message.isEmpty() ? e.getClass().getSimpleName() : message);
            try {
                if (callback != null) mainHandler.post(() -> callback.onError(errorText));
            } finally {
                finishTransition(generation);
            }
        }
    }

    public static void removePipelineStateListener(PipelineStateListener listener) {
        if (listener != null) sPipelineListeners.remove(listener);
    }

    /**
     * Both replace helpers must be called with REQUEST_LOCK held; the displaced callback is posted
     * as superseded.
     */
    private static void replacePendingBuiltInRequestLocked(Request request) {
        Request previous = pendingBuiltInRequest;
        pendingBuiltInRequest = request;
        if (previous != null && previous.cb != null) postSuperseded(previous.cb);
    }

    private static void replacePendingRequestLocked(Request request) {
        Request previous = pendingRequest;
        pendingRequest = request;
        if (previous != null && previous.cb != null) postSuperseded(previous.cb);
    }

    /**
     * The token is moved before the removal is submitted, so an apply or sticker in flight reports
     * superseded even if the removal itself has to wait in the queue.
     */
    public static void retireSession(EffectCallback callback) {
        Bravevel.cancelPendingBuiltInMakeup();
        final int token = REQUEST_SEQ.incrementAndGet();
        latestToken.set(token);
        removeEffect(callback);
    }

    /**
     * Both rollbacks return null when the rebuild succeeds, or the rebuild's message or class name
     * when it throws.
     */
    private static String rollbackExclusiveFilterCommitOnGL(BravevelGLView glView,
                                                            BravevelFilter pending,
                                                            PackageStateSnapshot snapshot) {
        restorePackageState(snapshot);
        try {
            rebuildFilterChainOnGL(glView, pending);
            return null;
        } catch (Throwable t) {
            String message = t.getMessage();
            return message == null || message.isEmpty() ? t.getClass().getSimpleName() : message;
        }
    }

    private static String rollbackFilterCommitOnGL(BravevelGLView glView,
                                                   PackageSlot slot,
                                                   BravevelFilter pending,
                                                   BravevelFilter previous,
                                                   String previousName,
                                                   String previousPolicyId) {
        restorePreviousFilterState(slot, previous, previousName, previousPolicyId);
        try {
            rebuildFilterChainOnGL(glView, pending);
            return null;
        } catch (Throwable t) {
            String message = t.getMessage();
            return message == null || message.isEmpty() ? t.getClass().getSimpleName() : message;
        }
    }

    /**
     * Runs the mutation under the visual-mode lock only if this built-in request
     * is still the latest visual request and no AR package is active. Returns
     * false when no action was taken.
     */
    public static boolean runBuiltInBeautyMutationIfCurrent(long visualOrder,
                                                            Runnable mutation) {
        // Example: the built-in request holds order 9 and latestARVisualOrder is 8. The mutation
        // runs only if no newer built-in request has replaced 9 and the AR slot is empty, all
        // checked under the same lock as package commits.
        if (mutation == null) return false;
        synchronized (VISUAL_MODE_LOCK) {
            if (visualOrder != latestBuiltInVisualOrder
                    || visualOrder <= latestARVisualOrder
                    || activeAREffect != null) {
                return false;
            }
            mutation.run();
            return true;
        }
    }

    /**
     * Run ownership validation and its side effect under the visual-mode lock.
     *
     * Keeping the callback inside the monitor prevents another package/built-in
     * owner from installing between the caller's readiness check and the first
     * setup mutation. Callers must keep the guarded operation short and must not
     * depend on the main thread completing work that requires the same monitor.
     */
    public static void runVisualModeBarrier(Runnable guardedWork) {
        if (guardedWork == null) return;
        synchronized (VISUAL_MODE_LOCK) {
            guardedWork.run();
        }
    }

    /**
     * The safe* helpers turn a null filter or a throwing query into false, so one failing package
     * cannot stop a rebuild.
     */
    private static boolean safeNeedsFD(BravevelFilter f) {
        if (f == null) return false;
        try {
            return f.isFaceTrackingRequired();
        } catch (Throwable t) {
            return false;
        }
    }

    private static boolean safeNeedsHair(BravevelFilter f) {
        if (f == null) return false;
        try {
            return f.isHairSegmentationRequired();
        } catch (Throwable t) {
            return false;
        }
    }

    private static boolean safeNeedsSeg(BravevelFilter f) {
        if (f == null) return false;
        try {
            return f.isBackgroundSegmentationRequired();
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * Background segmentation is applied outside the package request queue and
     * the TRANSITION lock.
     */
    public static void setBackgroundSegmentation(BravevelBackgroundSegmentationConfig config) {
        // May block up to 2.5 s while an active game or beauty package is cleared. It returns
        // without change if that clear fails or the policy refuses the manual request.
        if (!isInitialized || config == null) return;
        if (!clearActiveGameForNonGameVisual()) return;
        boolean manualApplied = false;
        try {
            manualApplied = BravevelBackgroundPolicy.requestManual();
        } catch (Throwable ignored) {
        }
        if (!manualApplied) return;

        executor().execute(() -> {
            try {
                // The mirror stores a clone, while the native call receives the caller's config
                // object.
                activeBackgroundConfig = config.clone();
                updatePipelineState();
                ensureSegmentationPipelineInitialized();
                mainHandler.post(() -> {
                    try {
                        GLSurfaceView gv = Bravevel.getCurrentGLView();
                        if (gv != null) {
                            gv.queueEvent(() -> {
                                try {
                                    applyBackgroundSegmentationNative(config);
                                } catch (Throwable ignored) {
                                }
                            });
                        }
                    } catch (Throwable ignored) {
                    }
                });
            } catch (Exception ignored) {
            }
        });
    }

    public static void setBeautyFilterCallback(BeautyFilterCallback callback) {
        beautyFilterCallback = callback;
    }

    /** Updates an already-open beauty pass without restarting AR package state. */
    public static boolean setBeautyPackageParameter(String parameterId, float value) {
        // Same lock used by built-in guards and package clear and apply.
        // A slider event either updates the exact open beauty pass, or it
        // disappears; it cannot run while that package is being replaced.
        synchronized (VISUAL_MODE_LOCK) {
            // The update is refused while any transition holds TRANSITION or the AR slot is not a
            // beauty package. Only "beauty." ids and finite values reach TrySetProperty.
            if (parameterId == null || !parameterId.startsWith("beauty.") || Float.isNaN(value)
                    || Float.isInfinite(value) || TRANSITION.get() || !isActiveBeautyPackage()) {
                return false;
            }
            BravevelFilter arEffect = activeAREffect;
            return arEffect != null && arEffect.TrySetProperty(parameterId, value);
        }
    }

    public static void setCameraIntegrationCallback(CameraIntegrationCallback callback) {
        cameraCallback = callback;
    }

    public static void setFaceStickerPlacement(float offsetX, float offsetY, float scaleX,
                                               float scaleY, float rotationDegrees) {
        // No anchor selector in this overload; anchor 0 is used.
        setFaceStickerPlacement(0,
            offsetX, offsetY, scaleX, scaleY, rotationDegrees);
    }

    public static void setFaceStickerPlacement(int anchor, float offsetX, float offsetY, float scaleX,
                                               float scaleY, float rotationDegrees) {
        synchronized (FACE_STICKER_PLACEMENT_LOCK) {
            // Stored first, so a sticker applied later gets this placement. The live sticker is
            // updated only when the sticker host is in the AR slot.
            sFaceStickerPlacement = new float[]{offsetX, offsetY, scaleX, scaleY, rotationDegrees, anchor};
        }
        if (!isFaceStickerActive()) return;
        BravevelFilter sticker = activeAREffect;
        if (sticker != null) {
            try {
                sticker.setFaceStickerPlacement(anchor, offsetX, offsetY, scaleX, scaleY, rotationDegrees);
            } catch (Throwable ignored) {
            }
        }
    }

    /**
     * Nothing is built when there are no listeners. Otherwise the latest snapshot replaces any
     * unsent one, and at most one main-looper post is outstanding.
     */
    private static void setNeedsPipelineStateNotification() {
        if (sPipelineListeners.isEmpty()) return;
        sPendingPipelineSnapshot = getCurrentPipelineState();
        // Collapse bursts of state changes into one main-thread notification,
        // keeping the main-thread message backlog bounded.
        if (sPipelineNotifyScheduled.compareAndSet(false, true)) {
            mainHandler.post(() -> {
                sPipelineNotifyScheduled.set(false);
                BravevelPipelineState snap = sPendingPipelineSnapshot;
                if (snap == null) return;
                for (PipelineStateListener listener : sPipelineListeners) {
                    try {
                        listener.onPipelineStateChanged(snap);
                    } catch (Throwable ignored) {
                    }
                }
            });
        }
    }

    /**
     * Activation requires a preview that owns the pipeline. Deactivation clears the owner only
     * when it is this same preview, so a stale preview cannot release a newer owner.
     */
    public static void setResearchLipsCompositionPreview(BravevelPreviewView preview, boolean active) {
        if (preview == null) throw new IllegalArgumentException("Preview is required");
        synchronized (VISUAL_MODE_LOCK) {
            if (active) {
                if (!preview.isActivePipelineOwner()) {
                    throw new IllegalStateException("Inactive preview");
                }
                researchLipsOwner = new WeakReference<>(preview);
            } else if (researchLipsOwner.get() == preview) {
                researchLipsOwner = new WeakReference<>(null);
            }
        }
    }

    // ── Internal helpers ─────────────────────────────────────────────────────
    private static void setSlot(PackageSlot slot, BravevelFilter filter, String name) {
        switch (slot) {
            case COLOR:
                activeColorFilter = filter;
                activeColorFilterName = name;
                break;
            case BACKGROUND:
                activeBackgroundPackage = filter;
                activeBackgroundPackageName = name;
                break;
            case AR:
            default:
                activeAREffect = filter;
                activeAREffectName = name;
                break;
        }
    }

    private static void setSlotPolicyId(PackageSlot slot, String policyId) {
        switch (slot) {
            case COLOR:
                sPolicyColorFilterId = policyId;
                break;
            case BACKGROUND:
                sPolicyBackgroundPackageId = policyId;
                break;
            case AR:
            default:
                sPolicyAREffectId = policyId;
                break;
        }
    }

    /**
     * The order background, AR, color matches the graph order; empty slots are null entries.
     */
    private static BravevelFilter[] snapshotActivePackageFilters() {
        synchronized (REQUEST_LOCK) {
            return new BravevelFilter[]{activeBackgroundPackage, activeAREffect, activeColorFilter};
        }
    }

    private static void submitBuiltInARClear(Request request) {
        submitBuiltInARClear(request, false);
    }

    /**
     * The visual order is checked after TRANSITION is taken. A superseded request calls its
     * callback directly and finishes the transition; a current one takes a new token and clears AR
     * as a built-in barrier.
     */
    private static void submitBuiltInARClear(Request request, boolean fromQueue) {
        if (!fromQueue) {
            boolean queued;
            synchronized (REQUEST_LOCK) {
                boolean acquired = TRANSITION.compareAndSet(false, true);
                queued = !acquired;
                if (!acquired) {
                    replacePendingBuiltInRequestLocked(request);
                }
            }
            if (queued) return;
        }
        final int generation = LIFECYCLE_GENERATION.get();
        boolean superseded;
        synchronized (VISUAL_MODE_LOCK) {
            // Example: request order 9 with latestBuiltInVisualOrder 10 is superseded, and so is
            // order 9 with latestARVisualOrder 9; only order 10 with AR order 9 proceeds.
            superseded = request.visualOrder != latestBuiltInVisualOrder
                || request.visualOrder <= latestARVisualOrder;
        }
        if (superseded) {
            try {
                EffectCallback cb = request.cb;
                if (cb != null) cb.onError("Superseded by a newer visual request");
            } catch (Throwable ignored) {
            } finally {
                finishTransition(generation);
            }
            return;
        }
        final int token = REQUEST_SEQ.incrementAndGet();
        latestToken.set(token);
        executeClearSlot(PackageSlot.AR, request.cb, token, generation, true);
    }

    /**
     * Must be called with REQUEST_LOCK held. Example: an ordinary apply with order 12 and a
     * built-in clear with order 11 are pending, so the built-in clear runs first; an ordinary
     * request with order 0 always goes first.
     */
    private static Request takeNextPendingRequestLocked() {
        if (pendingRequest == null) {
            Request builtIn = pendingBuiltInRequest;
            pendingBuiltInRequest = null;
            return builtIn;
        }
        if (pendingBuiltInRequest == null) {
            Request ordinary = pendingRequest;
            pendingRequest = null;
            return ordinary;
        }
        // Preserve caller order between the package queue and built-in queue
        // when both have work: the lower visual order runs first.
        if (pendingRequest.visualOrder != 0
                && pendingRequest.visualOrder > pendingBuiltInRequest.visualOrder) {
            Request builtIn = pendingBuiltInRequest;
            pendingBuiltInRequest = null;
            return builtIn;
        }
        Request ordinary = pendingRequest;
        pendingRequest = null;
        return ordinary;
    }

    // ── Pipeline state helpers ───────────────────────────────────────────────
    private static void updatePipelineState() {
        // Mode examples: built-in beauty with a background gives BEAUTY_BACKGROUND; beauty with a
        // color path gives BEAUTY_FILTERS; an effect with a background gives FILTERS_BACKGROUND;
        // an effect alone gives EFFECTS_FILTERS. If the policy throws, the manual config alone
        // decides whether a background is active.
        final boolean hasEffect = activeEffectPath != null;
        final boolean hasFilter = activeFilterPath != null;
        final boolean hasBeauty = hasActiveBeautyFilters;
        boolean bgActive;
        int bgSource;
        try {
            bgActive = BravevelBackgroundPolicy.isBackgroundActive();
            bgSource = BravevelBackgroundPolicy.primarySource();
        } catch (Throwable t) {
            final boolean manual = activeBackgroundConfig != null;
            bgActive = manual;
            bgSource = manual ? BravevelPipelineState.BackgroundSource.MANUAL.getValue()
                : BravevelPipelineState.BackgroundSource.NONE.getValue();
        }

        final BravevelPipelineState.Mode newMode;
        if (hasBeauty && bgActive)
            newMode = BravevelPipelineState.Mode.BEAUTY_BACKGROUND;
        else if (hasBeauty && hasFilter)
            newMode = BravevelPipelineState.Mode.BEAUTY_FILTERS;
        else if ((hasEffect || hasFilter) && bgActive)
            newMode = BravevelPipelineState.Mode.FILTERS_BACKGROUND;
        else if (hasEffect || hasFilter)
            newMode = BravevelPipelineState.Mode.EFFECTS_FILTERS;
        else
            newMode = BravevelPipelineState.Mode.IDLE;

        currentState.mode = newMode;
        currentState.activeFilterPath = activeFilterPath;
        currentState.activeEffectPath = activeEffectPath;
        BravevelBackgroundSegmentationConfig config = activeBackgroundConfig;
        currentState.activeBackgroundConfig = config != null ? config.clone() : null;
        currentState.backgroundActive = bgActive;
        BravevelPipelineState.BackgroundSource source = BravevelPipelineState.BackgroundSource.fromValue(bgSource);
        currentState.backgroundSource = source != null ? source : BravevelPipelineState.BackgroundSource.NONE;
        currentState.activeBackgroundPackagePath = activeBackgroundPackageName;

        // Notify listeners of the new state.
        setNeedsPipelineStateNotification();
    }

    /**
     * Graph order is BACKGROUND, AR, COLOR, as built by rebuildFilterChainOnGL; the order of the
     * enum constants plays no part in it.
     */
    public enum PackageSlot {COLOR, AR, BACKGROUND}

    /**
     * Both natives are called only from lambdas queued on the GL thread.
     */
    private static native void applyBackgroundSegmentationNative(BravevelBackgroundSegmentationConfig config);

    private static native void clearBackgroundSegmentationNative();
}
