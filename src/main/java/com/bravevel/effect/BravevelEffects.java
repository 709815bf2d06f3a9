/*
 * Static facade over BravevelCore, BravevelEffectsEngine and BravevelFilterManager that turns the
 * filter manager's entry maps into BravevelFilterInfo objects, routes parameter reads and writes
 * and game input to the engine's active BravevelFilter, and encodes sticker bitmaps as PNG before
 * handing them to the engine. Its only state of its own is the game-event loop: a copy-on-write
 * listener list, a main-looper Handler and an AtomicBoolean that keeps the drain Runnable from
 * being posted twice. Adding a listener starts the drain, which reposts itself every 33 ms while
 * any listener remains. Removing the last listener, setGameEventListener or cleanup cancels the
 * pending post.
 */
package com.bravevel.effect;

import android.graphics.Bitmap;

import com.bravevel.effect.internal.BravevelFilter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Static entry point that forwards to BravevelCore, BravevelEffectsEngine and BravevelFilterManager. It
 * also owns the polling loop that delivers game events to listeners.
 */
public class BravevelEffects {

    private static final String TAG = "BravevelEffects";
    
    /**
     * Delay between game-event polls, roughly 30 polls per second.
     */
    private static final long GAME_EVENT_POLL_MS = 33L;
    /**
     * Bound to the main looper, so the drain and every listener callback run on the main thread
     * whichever thread registered the listener.
     */
    private static final android.os.Handler GAME_EVENT_HANDLER =
            new android.os.Handler(android.os.Looper.getMainLooper());
    /**
     * Copy-on-write, so the drain iterates a snapshot and a listener that adds or removes
     * listeners inside onGameEvent cannot break that iteration.
     */
    private static final java.util.concurrent.CopyOnWriteArrayList<GameEventListener>
            GAME_EVENT_LISTENERS = new java.util.concurrent.CopyOnWriteArrayList<>();
    /**
     * True from the moment a drain is posted until that drain starts running.
     * scheduleGameEventDrain flips it with compareAndSet, so only one post is pending at a time.
     */
    private static final java.util.concurrent.atomic.AtomicBoolean GAME_EVENT_DRAIN_SCHEDULED =
            new java.util.concurrent.atomic.AtomicBoolean(false);

    /**
     * Subtype of the engine's listener interface, so instances can be passed straight to
     * add/removePipelineStateListener, which take the engine type.
     */
    @SuppressWarnings("unused")
    public interface PipelineStateListener extends BravevelEffectsEngine.PipelineStateListener {}

    public interface GameEventListener {
        void onGameEvent(BravevelGameEvent event);
    }

    /**
     * Public callback that convertCallback wraps into the engine's own EffectCallback type.
     */
    public interface EffectCallback {
        @SuppressWarnings("unused") void onSuccess();
        void onError(String error);
    }

    @SuppressWarnings("unused")
    public interface DebugFiltersCallback {
        void onComplete(List<BravevelFilterInfo> result, Throwable error);
    }

    /**
     * The ordinal of each constant is passed to the engine as the anchor index, so reordering or
     * inserting constants changes which anchor the engine receives.
     */
    public enum FaceStickerAnchor {
        CENTER(0.50f),
        FOREHEAD(0.60f),
        ABOVE_HEAD(0.80f),
        LEFT_EYE(0.25f),
        RIGHT_EYE(0.25f),
        EYES(0.90f),
        NOSE(0.40f),
        MOUTH(0.40f),
        CHIN(0.35f);

        /**
         * Used as the sticker scale whenever a caller passes a scale of zero or less to
         * setFaceSticker.
         */
        public final float defaultScale;

        FaceStickerAnchor(float defaultScale) {
            this.defaultScale = defaultScale;
        }
    }

    public static void initialize(android.content.Context context, String licenseKey) {
        BravevelCore.shared().initialize(context, licenseKey);
    }
    
    public static boolean isInitialized() {
        return BravevelCore.shared().isInitialized();
    }
    
    /**
     * Game listeners are cleared and the pending drain is cancelled before the engine and core are
     * cleaned up, so no poll is left queued against the engine while it is being torn down.
     */
    public static void cleanup() {
        setGameEventListener(null);
        BravevelEffectsEngine.cleanup();
        BravevelCore.shared().cleanup();
    }
    
    public static void refreshFilters() {
        BravevelFilterManager.refreshFilters();
    }

    public static Map<String, List<Map<String, Object>>> getInitialFilters() {
        return BravevelFilterManager.getInitialFilters();
    }

    public static Map<String, List<Map<String, Object>>> getCloudFilters() {
        return BravevelFilterManager.getCloudFiltersGroupedByType();
    }

    public static Map<String, List<Map<String, Object>>> getAllFilters() {
        return BravevelFilterManager.getLocalFiltersGroupedByType();
    }

    public static List<Map<String, Object>> getLocalFilters() {
        return getLocalGroup("filter");
    }

    public static List<Map<String, Object>> getLocalEffects() {
        return getLocalGroup("effect");
    }

    public static List<Map<String, Object>> getLocalGames() {
        return getLocalGroup("game");
    }

    public static List<Map<String, Object>> getLocalBackgrounds() {
        return getLocalGroup("background");
    }

    public static List<Map<String, Object>> getLocalBeautyEffects() {
        return getLocalGroup("beauty_effect");
    }

    /**
     * A missing group key yields a new empty list instead of null. A present group returns the
     * manager's list as it is, with no copy made here.
     */
    private static List<Map<String, Object>> getLocalGroup(String group) {
        List<Map<String, Object>> entries = BravevelFilterManager.getLocalFiltersGroupedByType().get(group);
        return entries != null ? entries : new ArrayList<>();
    }

    
    public static void applyEffect(String filterPath, EffectCallback callback) {
        BravevelEffectsEngine.applyEffect(filterPath, convertCallback(callback));
    }

    /**
     * A null filter or path is reported through the callback and the engine is never called. The
     * overload without a callback just returns.
     */
    public static void applyEffect(BravevelFilterInfo filter, EffectCallback callback) {
        if (filter == null || filter.getPath() == null) {
            if (callback != null) callback.onError("Filter or its path is null");
            return;
        }
        applyEffect(filter.getPath(), callback);
    }

    public static void applyEffect(BravevelFilterInfo filter) {
        if (filter == null || filter.getPath() == null) return;
        applyEffect(filter.getPath());
    }

    public static void applyEffect(String filterPath) {
        BravevelEffectsEngine.applyEffect(filterPath);
    }

    public static void removeEffect(EffectCallback callback) {
        BravevelEffectsEngine.removeEffect(convertCallback(callback));
    }

    /**
     * Picks the slot to clear from the filter's type: EFFECT, BEAUTY_EFFECT and GAME share the
     * AR-effect slot, and UNKNOWN falls through to a full removeEffect. getType never returns
     * null, so the switch cannot fail on a null enum.
     */
    public static void removeEffect(BravevelFilterInfo filter) {
        if (filter == null) return;
        switch (filter.getType()) {
            case FILTER:
                clearFilter();
                break;
            case EFFECT:
            case BEAUTY_EFFECT:
            case GAME:
                clearAREffect();
                break;
            case BACKGROUND:
                clearBackgroundPackage();
                break;
            default:
                removeEffect();
                break;
        }
    }

    public static void removeEffect() {
        BravevelEffectsEngine.removeEffect();
    }

    public static void clearFilter() {
        BravevelEffectsEngine.clearFilter();
    }

    public static void clearAREffect() {
        BravevelEffectsEngine.clearAREffect();
    }

    public static void retireSession(EffectCallback callback) {
        BravevelEffectsEngine.retireSession(convertCallback(callback));
    }

    public static void clearBackgroundPackage() {
        BravevelEffectsEngine.clearBackgroundPackage();
    }

    public static boolean hasActiveEffect() {
        return BravevelEffectsEngine.hasActiveEffect();
    }

    public static String getActiveEffect() {
        return BravevelEffectsEngine.getActiveEffect();
    }

    /**
     * Returns null when there is no pipeline state or no active filter path. Otherwise it resolves
     * the path against the local catalogue.
     */
    public static BravevelFilterInfo getActiveFilterInfo() {
        BravevelPipelineState state = getCurrentPipelineState();
        return state == null ? null : resolveActive(state.getActiveFilterPath(), "filter");
    }

    public static BravevelFilterInfo getActiveEffectInfo() {
        BravevelPipelineState state = getCurrentPipelineState();
        if (state == null) return null;
        // The engine's active AR type becomes the fallback type key, defaulting to "effect" when
        // the engine reports none.
        String effectType = BravevelEffectsEngine.getActiveAREffectType();
        return resolveActive(state.getActiveEffectPath(),
                effectType != null ? effectType : "effect");
    }

    /**
     * Scans getFilters() linearly and returns the first entry whose path equals the given path or
     * whose name equals the name derived from it. If nothing matches, it builds a synthetic entry,
     * so any non-empty path yields a non-null result. For example, "packs/glow.bravevel" with no
     * local entry gives path "packs/glow.bravevel", name "glow" and the fallback type key.
     */
    private static BravevelFilterInfo resolveActive(String path, String fallbackTypeKey) {
        if (path == null || path.isEmpty()) return null;
        String name = filterNameFromPath(path);
        for (BravevelFilterInfo item : getFilters()) {
            // The name match lets an active path from another directory resolve to a local entry
            // with the same file name.
            if (path.equals(item.getPath()) || (name != null && name.equals(item.getName()))) {
                return item;
            }
        }
        java.util.HashMap<String, Object> fallback = new java.util.HashMap<>();
        fallback.put("path", path);
        if (name != null) fallback.put("name", name);
        fallback.put("filterType", fallbackTypeKey);
        return BravevelFilterInfo.fromMap(fallback);
    }

    /**
     * Both separators count. "packs/glow.bravevel" gives "glow", and "C:\fx\glow.bravevel" also gives
     * "glow". "packs/" or ".bravevel" gives null. Only the ".bravevel" suffix is stripped, so
     * "glow.png" stays "glow.png".
     */
    private static String filterNameFromPath(String path) {
        if (path == null) return null;
        // Takes whichever separator occurs last. When neither occurs, both indices are -1 and the
        // whole string is kept.
        int slash = Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\'));
        String name = slash >= 0 ? path.substring(slash + 1) : path;
        if (name.endsWith(".bravevel")) {
            name = name.substring(0, name.length() - ".bravevel".length());
        }
        return name.isEmpty() ? null : name;
    }

    public static void setBackgroundSegmentation(com.bravevel.effect.BravevelBackgroundSegmentationConfig config) {
        BravevelEffectsEngine.setBackgroundSegmentation(config);
    }

    public static void addPipelineStateListener(BravevelEffectsEngine.PipelineStateListener listener) {
        BravevelEffectsEngine.addPipelineStateListener(listener);
    }

    public static void removePipelineStateListener(BravevelEffectsEngine.PipelineStateListener listener) {
        BravevelEffectsEngine.removePipelineStateListener(listener);
    }

    public static BravevelPipelineState getCurrentPipelineState() {
        return BravevelEffectsEngine.getCurrentPipelineState();
    }

    /**
     * Flattens every group into one newly built list on each call. The entry order follows the
     * grouped map's value iteration.
     */
    public static List<BravevelFilterInfo> getFilters() {
        java.util.ArrayList<BravevelFilterInfo> result = new java.util.ArrayList<>();
        Map<String, List<Map<String, Object>>> grouped =
                BravevelFilterManager.getLocalFiltersGroupedByType();
        if (grouped == null) return result;
        for (List<Map<String, Object>> items : grouped.values()) {
            if (items == null) continue;
            for (Map<String, Object> item : items) {
                result.add(BravevelFilterInfo.fromMap(item));
            }
        }
        return result;
    }

    /**
     * A null type gives an empty list. Otherwise it filters the flattened catalogue by the parsed
     * type, so entries with an unrecognised key match only UNKNOWN.
     */
    public static List<BravevelFilterInfo> getFilters(BravevelFilterInfo.Type type) {
        java.util.ArrayList<BravevelFilterInfo> result = new java.util.ArrayList<>();
        if (type == null) return result;
        for (BravevelFilterInfo item : getFilters()) {
            if (item.getType() == type) result.add(item);
        }
        return result;
    }

    public static void getDebugFilters(DebugFiltersCallback callback) {
        getDebugFilters(null, callback);
    }

    /**
     * With a null callback it returns without asking the manager. Otherwise the lambda adapts the
     * manager's callback to DebugFiltersCallback.
     */
    public static void getDebugFilters(BravevelFilterInfo.Type type, DebugFiltersCallback callback) {
        if (callback == null) return;
        BravevelFilterManager.getDebugFilters(type, (result, error) -> callback.onComplete(result, error));
    }

    public static Bitmap loadPreviewImageForFilter(String filterPath) {
        return BravevelFilterManager.loadPreviewImageForFilter(filterPath);
    }

    
    public static boolean setEffectParameter(String name, float value) {
        // Beauty-package parameters go to the engine's beauty package.
        if ("beauty_effect".equals(BravevelEffectsEngine.getActiveAREffectType())) {
            // In beauty mode only names prefixed "beauty." go to the beauty package. Any other
            // name falls through to the active filter below.
            if (name != null && name.startsWith("beauty.")) {
                return BravevelEffectsEngine.setBeautyPackageParameter(name, value);
            }
        }

        // Parameters of the active filter
        BravevelFilter filter = BravevelEffectsEngine.getActiveFilter();
        if (filter == null || name == null) return false;
        String type = filter.getParameterType(name);
        if (type == null) return false;
        // The declared parameter type picks the setter. For "int" and "bool", Math.round converts
        // the value, so 0.6 sets 1 and 0.4 sets 0. Any other type, including "vector" and
        // "string", returns false.
        switch (type) {
            case "float":
                return filter.TrySetProperty(name, value);
            case "int":
            case "bool":
                return filter.TrySetProperty(name, Math.round(value));
            default:
                return false;
        }
    }

    public static boolean setEffectParameter(String name, String value) {
        BravevelFilter filter = BravevelEffectsEngine.getActiveFilter();
        if (filter == null || name == null || value == null) return false;
        String type = filter.getParameterType(name);
        // Only parameters declared "string" accept a string value. Every other declared type
        // returns false.
        if (type == null || !"string".equals(type)) return false;
        return filter.TrySetProperty(name, value);
    }

    public static float getEffectParameterValue(String name) {
        BravevelFilter filter = BravevelEffectsEngine.getActiveFilter();
        // NaN signals "no value" here: no active filter, a null name, an undeclared parameter or a
        // type with no numeric reading.
        if (filter == null || name == null) return Float.NaN;
        String type = filter.getParameterType(name);
        if (type == null) return Float.NaN;
        switch (type) {
            case "float":
            case "vector":
                return filter.getFloatParameter(name);
            case "int":
            case "bool": {
                int value = filter.getIntParameter(name);
                // Integer.MIN_VALUE is read as "no value" from getIntParameter, so a stored
                // MIN_VALUE also comes back as NaN.
                return value == Integer.MIN_VALUE ? Float.NaN : (float) value;
            }
            default:
                return Float.NaN;
        }
    }

    public static String getEffectParameterString(String name) {
        BravevelFilter filter = BravevelEffectsEngine.getActiveFilter();
        return filter != null && name != null ? filter.getStringParameter(name) : null;
    }

    @SuppressWarnings("unused")
    public static List<BravevelFilter.ParameterInfo> getEffectParameters() {
        BravevelFilter filter = BravevelEffectsEngine.getActiveFilter();
        // Returns an empty immutable list when no filter is active.
        return filter != null ? filter.getParameters() : Collections.emptyList();
    }

    public static boolean isGameReady() {
        BravevelFilter filter = BravevelEffectsEngine.getActiveFilter();
        // These game calls all return false, or do nothing, when no filter is active.
        return filter != null && filter.isGameReady();
    }

    public static boolean sendGameInput(String name, float x, float y, float z) {
        BravevelFilter filter = BravevelEffectsEngine.getActiveFilter();
        return filter != null && filter.sendGameInput(name, x, y, z);
    }

    public static boolean sendGameTap(float x, float y) {
        BravevelFilter filter = BravevelEffectsEngine.getActiveFilter();
        return filter != null && filter.sendGameTap(x, y);
    }

    @SuppressWarnings("unused")
    public static void restartGame() {
        BravevelFilter filter = BravevelEffectsEngine.getActiveFilter();
        if (filter != null) filter.restartGame();
    }

    public static void pauseGame() {
        BravevelEffectsEngine.pauseActivePackageRuntimes();
    }

    public static void resumeGame() {
        BravevelEffectsEngine.resumeActivePackageRuntimes();
    }

    public static void addGameEventListener(GameEventListener listener) {
        // Null and already-registered listeners are ignored, so a listener is never called twice
        // for one event.
        if (listener == null || GAME_EVENT_LISTENERS.contains(listener)) return;
        GAME_EVENT_LISTENERS.add(listener);
        // A delay of 0 starts polling at once if no drain is already pending. If one is pending,
        // the flag makes this a no-op.
        scheduleGameEventDrain(0);
    }

    public static void removeGameEventListener(GameEventListener listener) {
        if (listener == null) return;
        GAME_EVENT_LISTENERS.remove(listener);
        // The loop is cancelled only when the last listener leaves. The flag is reset so a later
        // add can post again.
        if (GAME_EVENT_LISTENERS.isEmpty()) {
            GAME_EVENT_HANDLER.removeCallbacks(GAME_EVENT_DRAIN);
            GAME_EVENT_DRAIN_SCHEDULED.set(false);
        }
    }

    /**
     * Replaces all listeners with the given one. Null clears them and stops polling.
     */
    public static void setGameEventListener(GameEventListener listener) {
        GAME_EVENT_LISTENERS.clear();
        GAME_EVENT_HANDLER.removeCallbacks(GAME_EVENT_DRAIN);
        GAME_EVENT_DRAIN_SCHEDULED.set(false);
        if (listener != null) addGameEventListener(listener);
    }

    public static void setFaceStickerImage(Bitmap bitmap) {
        setFaceStickerImage(bitmap, null);
    }

    public static void setFaceStickerImage(Bitmap bitmap, EffectCallback callback) {
        if (bitmap == null) {
            if (callback != null) callback.onError("Sticker bitmap is null");
            return;
        }
        // Encodes the bitmap as PNG. A false return from compress or any throwable is reported as
        // an encoding error and nothing reaches the engine. Unlike the anchor overloads, this path
        // sets no placement.
        byte[] pngBytes;
        try {
            java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
            if (!bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)) {
                throw new java.io.IOException("PNG encoding failed");
            }
            pngBytes = out.toByteArray();
        } catch (Throwable t) {
            if (callback != null) callback.onError("Failed to encode the sticker image");
            return;
        }
        BravevelEffectsEngine.applyFaceSticker(pngBytes, bitmap.getWidth(), bitmap.getHeight(),
                convertCallback(callback));
    }

    public static void setFaceSticker(byte[] rgbaBytes, FaceStickerAnchor anchor) {
        // Defaults are zero offsets, scale 0 (the anchor's defaultScale), zero rotation, opacity 1
        // and no callback.
        setFaceSticker(rgbaBytes, anchor, 0, 0, 0, 0, 1, null);
    }

    public static void setFaceSticker(byte[] rgbaBytes, FaceStickerAnchor anchor,
                                       float scale) {
        setFaceSticker(rgbaBytes, anchor, 0, 0, scale, 0, 1, null);
    }

    /**
     * Null or empty data is reported through the callback. A null anchor means CENTER. A scale of
     * zero or less means the anchor's defaultScale, e.g. EYES with scale 0 gives 0.90. Placement
     * is set before the sticker is applied.
     */
    public static void setFaceSticker(byte[] rgbaBytes, FaceStickerAnchor anchor,
                                       float offsetX, float offsetY, float scale,
                                       float rotationDegrees, float opacity,
                                       EffectCallback callback) {
        if (rgbaBytes == null || rgbaBytes.length == 0) {
            if (callback != null) callback.onError("Sticker data is empty");
            return;
        }
        if (anchor == null) anchor = FaceStickerAnchor.CENTER;
        float effectiveScale = scale > 0 ? scale : anchor.defaultScale;
        // The single scale is passed as both the x and y scale, giving uniform scaling.
        BravevelEffectsEngine.setFaceStickerPlacement(anchor.ordinal(), offsetX, offsetY,
                effectiveScale, effectiveScale, rotationDegrees);
        // Raw bytes are passed with width and height 0, whereas the bitmap overloads pass the real
        // dimensions with the PNG bytes.
        BravevelEffectsEngine.applyFaceSticker(rgbaBytes, 0, 0, convertCallback(callback));
    }

    public static void setFaceSticker(Bitmap bitmap, FaceStickerAnchor anchor) {
        setFaceSticker(bitmap, anchor, 0, 0, 0, 0, 1, null);
    }

    public static void setFaceSticker(Bitmap bitmap, FaceStickerAnchor anchor, float scale) {
        setFaceSticker(bitmap, anchor, 0, 0, scale, 0, 1, null);
    }

    public static void setFaceSticker(Bitmap bitmap, FaceStickerAnchor anchor,
                                       float offsetX, float offsetY, float scale,
                                       float rotationDegrees, float opacity,
                                       EffectCallback callback) {
        if (bitmap == null) {
            if (callback != null) callback.onError("Sticker bitmap is null");
            return;
        }
        if (anchor == null) anchor = FaceStickerAnchor.CENTER;
        // The scale is resolved before encoding, but placement is set only after encoding
        // succeeds, so a failed encode sends nothing to the engine.
        float effectiveScale = scale > 0 ? scale : anchor.defaultScale;
        byte[] pngBytes;
        try {
            java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
            if (!bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)) {
                throw new java.io.IOException("PNG encoding failed");
            }
            pngBytes = out.toByteArray();
        } catch (Throwable t) {
            if (callback != null) callback.onError("Failed to encode the sticker image");
            return;
        }
        BravevelEffectsEngine.setFaceStickerPlacement(anchor.ordinal(), offsetX, offsetY,
                effectiveScale, effectiveScale, rotationDegrees);
        BravevelEffectsEngine.applyFaceSticker(pngBytes, bitmap.getWidth(), bitmap.getHeight(),
                convertCallback(callback));
    }

    public static void setFaceStickerPlacement(float offsetX, float offsetY, float scale,
                                                float rotationDegrees, float opacity) {
        // Passes the scale as given, with no anchor and no defaultScale substitution, so a scale
        // of 0 reaches the engine as 0.
        BravevelEffectsEngine.setFaceStickerPlacement(offsetX, offsetY, scale, scale, rotationDegrees);
    }

    public static void setFaceStickerPlacement(FaceStickerAnchor anchor, float offsetX, float offsetY,
                                                float scale, float rotationDegrees, float opacity) {
        // A null anchor means CENTER. The scale is passed as given, without defaultScale
        // substitution.
        if (anchor == null) anchor = FaceStickerAnchor.CENTER;
        BravevelEffectsEngine.setFaceStickerPlacement(anchor.ordinal(), offsetX, offsetY, scale,
                scale, rotationDegrees);
    }

    @SuppressWarnings("unused")
    public static void clearFaceSticker() {
        clearFaceSticker(null);
    }

    @SuppressWarnings("unused")
    public static void clearFaceSticker(EffectCallback callback) {
        BravevelEffectsEngine.clearFaceSticker(convertCallback(callback));
    }

    @SuppressWarnings("unused")
    public static boolean isFaceStickerActive() {
        return BravevelEffectsEngine.isFaceStickerActive();
    }
    
    @SuppressWarnings("unused")
    public static void clearBackgroundSegmentation() {
        BravevelEffectsEngine.clearBackgroundSegmentation();
    }

    private static BravevelEffectsEngine.EffectCallback convertCallback(EffectCallback callback) {
        // A null callback maps to null, so the engine receives no callback at all rather than an
        // empty wrapper.
        if (callback == null) return null;
        return new BravevelEffectsEngine.EffectCallback() {
            @Override
            public void onSuccess() {
                callback.onSuccess();
            }

            @Override
            public void onError(String error) {
                callback.onError(error);
            }
        };
    }

    // Polls the active game for pending events on the main thread and hands them to every listener.
    private static final Runnable GAME_EVENT_DRAIN = new Runnable() {
        @Override
        public void run() {
            // The flag is cleared first so the repost at the end can succeed. If no listeners
            // remain, the method returns without reposting, which ends the loop.
            GAME_EVENT_DRAIN_SCHEDULED.set(false);
            if (GAME_EVENT_LISTENERS.isEmpty()) return;

            BravevelFilter filter = BravevelEffectsEngine.getActiveFilter();
            // With no active filter, or a game that is not ready, nothing is drained, but polling
            // continues.
            if (filter != null && filter.isGameReady()) {
                for (BravevelGameEvent event : BravevelGameEvent.parseEvents(
                        filter.drainGameEventsJson())) {
                    for (GameEventListener l : GAME_EVENT_LISTENERS) {
                        // A throwing listener does not stop the remaining listeners, the remaining
                        // events or the loop.
                        try {
                            l.onGameEvent(event);
                        } catch (Throwable ignored) {
                        }
                    }
                }
            }
            scheduleGameEventDrain(GAME_EVENT_POLL_MS);
        }
    };

    private static void scheduleGameEventDrain(long delayMs) {
        // Scheduling with no listeners does nothing, so the loop never runs idle.
        if (GAME_EVENT_LISTENERS.isEmpty()) return;
        if (GAME_EVENT_DRAIN_SCHEDULED.compareAndSet(false, true)) {
            GAME_EVENT_HANDLER.postDelayed(GAME_EVENT_DRAIN, delayMs);
        }
    }

}
