/*
 * Static bridge between app code and the native effects library: it loads the native library,
 * copies packaged assets into app storage, verifies a license key, and checks the license flag
 * before most public features run. Camera frames enter through processFrame, which rotates them,
 * optionally runs face landmark detection, and hands them to the current GL view's raw-data
 * source. Beauty, makeup, reshape, color, hair and background calls forward to
 * BravevelFilterEngine or BravevelWrapper, usually after ensureBeautyExclusive has cleared any AR
 * effect. Shared static state covers the license flags, the current GL view, the face-detection
 * flag and the built-in makeup handoff queue guarded by sBuiltInMakeupHandoffLock. Init must run
 * first, and gated methods throw or return early until a license callback reports the key as
 * valid.
 */
package com.bravevel.effect.internal;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.media.Image;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.Looper;
import android.view.Display;
import android.view.Surface;

import com.bravevel.effect.BravevelEffectsEngine;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Internal bridge to the native library; JNI binds its native methods as
 * Java_com_bravevel_effect_internal_Bravevel_*.
 */
public class Bravevel {
    private static final String TAG = "Bravevel";
    /**
     * Delay for the timeout that scheduleBuiltInMakeupHandoff posts on the main looper. If the AR
     * clear callback has not finished the handoff within this time, the handoff completes as a
     * failure, which drops every queued mutation.
     */
    private static final long BUILT_IN_HANDOFF_TIMEOUT_MS = 3000L;
    /**
     * Bound on queued built-in makeup mutations. enqueueBuiltInMakeupMutationLocked evicts from
     * the head when the queue is full, so with 32 queued the 33rd enqueue drops the oldest one and
     * keeps the newest 32.
     */
    private static final int MAX_PENDING_BUILT_IN_MUTATIONS = 32;

    /**
     * Shared engine singleton used for frame processing, filter apply and remove, GPU filter state
     * and face detector setup. It is fetched once when the class initializes.
     */
    private static BravevelFilterEngine sFilterEngine = BravevelFilterEngine.getInstance();
    /**
     * Read by nearly every public entry point to decide whether to throw, return early or proceed.
     * Written by initializeLicense, onLicenseStatusChanged and resetInitializationState, and
     * marked volatile so those writes become visible to readers on other threads.
     */
    private static volatile boolean sIsLicenseValid = false;
    /**
     * Text status reported by getLicenseStatus. It holds "UNVERIFIED" until a callback arrives, or
     * the native error string after a failed verification.
     */
    private static volatile String sLicenseStatus = "UNVERIFIED";
    private static Context sAppContext = null;
    /**
     * Key kept for getLicenseKey. It is set at the start of initializeLicense and cleared by
     * resetInitializationState.
     */
    private static String sStoredLicenseKey;

    /**
     * Lazily created filter shared by both landmark debug overlay methods. Only the deprecated
     * variant destroys it and sets it back to null; the current variant keeps the instance for
     * reuse.
     */
    private static BravevelFilter sLandmarkDebugFilter = null;
    /**
     * Wraps the one-time setup work in Init. resetInitializationState calls reset on it so that a
     * later Init can run the setup again.
     */
    private static final BravevelInitializationGate sInitializationGate = new BravevelInitializationGate();
    /**
     * Generation-based filter for license callbacks. beginVerification hands out a generation,
     * acceptCallbacks or rejectCallbacks settles it, and accepts or isCurrent is checked before
     * state changes or callback delivery. invalidate drops every outstanding generation.
     */
    private static final BravevelLicenseCallbackGate sLicenseCallbackGate =
            new BravevelLicenseCallbackGate();
    /**
     * Monitor guarding the pending mutation queue, the in-flight flag, the had-AR flag, the
     * handoff generation and the visual order. Mutations that run during a handoff drain also run
     * while holding it.
     */
    private static final Object sBuiltInMakeupHandoffLock = new Object();
    /**
     * FIFO of makeup mutations waiting for the AR graph handoff to finish. It is drained in order
     * by completeBuiltInMakeupHandoff and cleared on failure or cancel.
     */
    private static final ArrayDeque<Runnable> sPendingBuiltInMakeupMutations =
            new ArrayDeque<>();
    /**
     * Main-looper handler whose only use here is posting the handoff timeout.
     */
    private static final Handler sBuiltInMakeupHandoffHandler =
            new Handler(Looper.getMainLooper());
    /**
     * True from the moment runBuiltInMakeupApply queues a mutation until the queue drains, fails
     * or is cancelled. While it is set, ensureBeautyExclusive returns false and follow-ups are
     * queued instead of being run directly.
     */
    private static boolean sBuiltInMakeupHandoffInFlight = false;
    /**
     * ORed across every request in one handoff. If any of them saw an active AR effect, engine
     * beauty and reshapes are cleared once before the queue drains.
     */
    private static boolean sBuiltInMakeupHandoffHadAR = false;
    /**
     * Bumped on each new apply request, on cancel and on failure. Timeouts and callbacks carry the
     * value they started with and do nothing when it no longer matches, so a stale timeout cannot
     * finish a newer handoff.
     */
    private static long sBuiltInMakeupHandoffGeneration = 0L;
    /**
     * Request id from beginBuiltInBeautyRequest for the handoff in progress, or 0 when idle. A
     * completion is ignored when its id differs from this value.
     */
    private static long sBuiltInMakeupVisualOrder = 0L;
    /**
     * Chooses the face detector minimum skip that applyFrameSkipSetting sends: 2 when true, 1 when
     * false.
     */
    private static boolean sFrameSkippingEnabled = false;

    static {
        // Runs when the class initializes, so the native methods below are bound before any of
        // them can be called. If the library cannot be loaded, the class fails to initialize.
        System.loadLibrary("bravevel");
    }

    /**
     * Receives license state changes. notifyLicenseCallback always invokes it on the main thread,
     * either inline or through a posted runnable.
     */
    public interface LicenseStatusCallback {
        void onLicenseStatusChanged(boolean isValid, String status);
    }

    /**
     * The delivery runnable compares this field with the callback it captured, so a callback that
     * has been replaced or cleared in the meantime gets no late delivery.
     */
    private static volatile LicenseStatusCallback sLicenseCallback = null;

    private static BravevelFilter sLandmarkGlowFilter = null;

    private static BravevelFilter sNewBeautyFilter = null;

    private static BravevelFilter sEyeColoringFilter = null;
    private static BravevelFilter sEyeshadowFilter = null;
    private static BravevelFilter sTeethWhiteningFilter = null;

    /**
     * Set by copyResource to "<storage root>/bravevel" and sent to native code. It stays empty
     * until a copy succeeds.
     */
    private static String sResourcePath = "";

    /**
     * Reusable byte arrays keyed by their exact requested size. Each queue is capped at
     * MAX_BUFFER_POOL_SIZE by returnBuffer.
     */
    private static final ConcurrentHashMap<Integer, ConcurrentLinkedQueue<byte[]>> sBufferPool = new ConcurrentHashMap<>();
    private static final Object sBufferPoolLock = new Object();
    private static final int MAX_BUFFER_POOL_SIZE = 3;

    /**
     * Set by the exclusivity and makeup helpers, recomputed by the clear paths. processBeautyFrame
     * does nothing while it is false.
     */
    private static volatile boolean sHasActiveBeautyFilters = false;

    /**
     * View whose raw-data source receives frames and whose pipeline the enable* methods rewire.
     * Set by setCurrentGLView.
     */
    private static BravevelGLView sCurrentGLView = null;
    /**
     * Turned on by enableFaceDetection when a landmark-driven feature is applied. While it is
     * true, processFrame runs detection.
     */
    private static boolean sNeedsFaceDetection = false;

    /**
     * Latch set while setReshape waits for an AR effect to be removed. Reshape values that arrive
     * meanwhile are stored in the two fields below instead of being applied.
     */
    private static volatile boolean sArRemovalInFlight = false;
    /**
     * Reshape type waiting on the latch; -1 means nothing is pending.
     */
    private static volatile int sPendingReshapeType = -1;
    private static volatile float sPendingReshapeValue = 0f;

    /**
     * Counts frames on which detection was considered. With FACE_DETECTION_FRAME_SKIP at 1,
     * counter % 1 is always 0, so detection runs on every frame and the cached-landmark branch in
     * processFrame is not reached.
     */
    private static int sFrameCounter = 0;
    private static final int FACE_DETECTION_FRAME_SKIP = 1;
    /**
     * Copy of the last landmark array that passed the size check. It is cleared when no face is
     * found or face detection is turned off.
     */
    private static float[] sLastKnownLandmarks = null;

    /**
     * When true, processFrame calls updatePerformanceStats after every frame.
     */
    private static boolean sPerformanceMonitoringEnabled = true;
    private static long sFrameCount = 0;
    private static long sLastFpsReport = 0;
    /**
     * Length in milliseconds of each fps measurement window.
     */
    private static final long FPS_REPORT_INTERVAL = 5000;

    private static boolean sBackgroundSegmentationEnabled = false;
    /**
     * Last clamped blur strength, kept in the range 0 to 1.
     */
    private static float sBackgroundBlurStrength = 0.7f;
    /**
     * Set only after initTFLiteSegmentation succeeds, so a failed initialization is tried again on
     * the next enable.
     */
    private static boolean sTFLiteSegmentationInitialized = false;

    /**
     * Tracked here so that ensureBravevelExclusive can turn hair coloring off in the engine.
     */
    private static boolean sHairColoringEnabled = false;

    /**
     * Private constructor; the whole API is static.
     */
    private Bravevel() {
    }

    private static native void nativeSetContext(Object context);

    private static native boolean nativeInitWithLicense(String licenseKey);

    private static native boolean nativeIsBeautyEnabled();

    public static native boolean nativeIsCloudFiltersEnabled();

    private static native boolean nativeHasActiveBeautyFilters();

    private static native void nativeApplySkinSmoothing(float intensity);

    private static native void nativeApplySkinWhitening(float intensity);

    private static native void nativeApplyFaceSlimming(float intensity);

    private static native void nativeApplyEyeEnlargement(float intensity);

    private static native void nativeApplyNoseSize(float intensity);

    private static native void nativeRemoveAllBeautyFilters();

    private static native boolean nativeIsLocalFiltersEnabled();

    private static native boolean nativeIsAdvancedFiltersEnabled();

    /**
     * Receives the beauty group's native pointer from getNativeClassID along with the raw planes
     * and their strides.
     */
    private static native void nativeProcessBeautyFrame(long filterGroupPtr, byte[] yPlane, byte[] uPlane,
            byte[] vPlane, int width, int height, int yStride, int uvStride, int rotation);

    private static native void nativeSetFaceLandmarks(float[] landmarks);

    private static native boolean nativeEnableGPUFaceDetection();

    private static native boolean nativeIsGPUFaceDetectionAvailable();

    private static native void nativeClearFramebufferCache();

    private static native void nativeSetTexturePoolEnabled(boolean enabled);

    private static native void nativeWarmupActiveBravevelFilter();

    /**
     * Returns a newly allocated rotated I420 buffer.
     */
    private static native byte[] nativeRotateI420(byte[] src, int width, int height, int rotationDegrees);

    /**
     * Writes into the caller's output array, which must hold outWidth*outHeight*4 bytes.
     */
    private static native void nativeRotateRGBA(byte[] input, int inWidth, int inHeight,
            byte[] output, int outWidth, int outHeight,
            int rotationDegrees);

    private static native void nativeSetResourcePath(String resourcePath);

    /**
     * Hands the native side the current verification generation. onLicenseStatusChanged receives a
     * generation and ignores any value that sLicenseCallbackGate no longer accepts.
     */
    private static native void nativeSetLicenseCallback(long callbackGeneration);

    private static native void nativeClearLicenseCallback();

    private static native String nativeGetLicenseError();

    /**
     * A null context or a blank key throws before the initialization gate is touched, so bad
     * arguments never consume the one-time setup. Inside the gate, resources are copied before
     * license initialization, so the native resource path is already set when
     * nativeInitWithLicense runs. A failed copy throws out of runOnce.
     */
    public static void Init(Context context, String licenseKey) {
        if (context == null) {
            BravevelProductionLog.sdkInitializationFailed();
            throw new IllegalArgumentException("Context cannot be null");
        }

        // trim() makes a key made only of whitespace count as missing.
        if (licenseKey == null || licenseKey.trim().isEmpty()) {
            BravevelProductionLog.licenseStatus("INVALID");
            throw new IllegalArgumentException(
                    "License key is required. This is a paid SDK and cannot be used without a valid license key.");
        }

        Context applicationContext = context.getApplicationContext();
        // The application context is preferred so the static field does not keep the caller's
        // Activity alive. The given context is used only when getApplicationContext returns null.
        Context initializationContext = applicationContext != null ? applicationContext : context;
        sInitializationGate.runOnce(() -> {
            sAppContext = initializationContext;
            BravevelProductionLog.resetLicenseStatus();

            String resourcePath = copyResource(initializationContext);
            // copyResource reports every failure as an empty string, which is turned into an
            // exception here.
            if (resourcePath.isEmpty()) {
                throw new IllegalStateException("SDK resource preparation failed");
            }
            BravevelFilterManager.initialize(initializationContext);
            initializeLicense(initializationContext, licenseKey);
        });
    }

    private static final String SDK_ASSET_NAMESPACE = "bravevel_internal";
    /**
     * Asset folder holding the SDK's own files; copySdkAssets walks it recursively.
     */
    private static final String SDK_ASSET_ROOT = SDK_ASSET_NAMESPACE + "/res";
    /**
     * Marker file under the bravevel directory recording which asset layout was last copied in
     * full.
     */
    private static final String SDK_ASSET_MARKER = ".assets-version";
    private static final String SDK_ASSET_LAYOUT_VERSION = "2";

    /**
     * Copies packaged assets into app storage, preferring the external files dir and falling back
     * to internal storage. Returns the storage root, not the bravevel subdirectory, or an empty
     * string on any failure. The bravevel path is kept in sResourcePath and passed to native.
     */
    public static String copyResource(Context context) {
        if (context == null)
            return "";

        try {
            // External app storage is tried first and internal storage is the fallback; with
            // neither available, the method fails.
            File targetRoot = context.getExternalFilesDir(null);
            if (targetRoot == null) {
                targetRoot = context.getFilesDir();
            }
            if (targetRoot == null) {
                throw new IllegalStateException("Application storage is unavailable");
            }

            String targetDir = targetRoot.getAbsolutePath();
            File resourceDir = new File(targetRoot, "bravevel");
            File sdkAssetRoot = new File(resourceDir, "res");
            // Both target directories are created up front, and ensureDirectory throws if either
            // path exists as a plain file.
            ensureDirectory(sdkAssetRoot);
            ensureDirectory(new File(resourceDir, "models"));
            // Other top-level asset folders are copied by extension into res and models. Errors
            // there are swallowed and do not fail the SDK copy.
            processLegacyAssetRoot(context, targetDir);
            File marker = new File(resourceDir, SDK_ASSET_MARKER);
            // SDK version and asset layout version; a mismatch forces a fresh copy
            String expectedMarker = "3.0.7:" + SDK_ASSET_LAYOUT_VERSION;
            // A missing, unreadable or different marker gives current == false, which forces every
            // SDK asset to be rewritten even when sizes match.
            boolean current = expectedMarker.equals(readMarker(marker));
            if (!copySdkAssets(context, SDK_ASSET_ROOT, sdkAssetRoot, !current)) {
                throw new IllegalStateException("SDK resource preparation failed");
            }
            // The marker is written only after a complete copy. An interrupted copy leaves the old
            // marker or none, so the next launch forces the copy again.
            if (!current) {
                writeMarker(marker, expectedMarker);
            }
            sResourcePath = targetDir + "/bravevel";
            nativeSetResourcePath(sResourcePath);
            return targetDir;
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Skips empty names, the SDK namespace (handled by copySdkAssets) and "nsm". A failure to list
     * the root is ignored.
     */
    private static void processLegacyAssetRoot(Context context, String targetDir) {
        try {
            String[] assets = context.getAssets().list("");
            if (assets == null) {
                return;
            }
            for (String asset : assets) {
                if (asset == null || asset.isEmpty()
                        || SDK_ASSET_NAMESPACE.equals(asset) || "nsm".equals(asset)) {
                    continue;
                }
                processAssetsDirectory(context, asset, targetDir);
            }
        } catch (Exception ignored) {
        }
    }

    private static void ensureDirectory(File directory) {
        // Throws when the directory is missing and cannot be created, and also when the path
        // exists but is not a directory.
        if ((!directory.exists() && !directory.mkdirs()) || !directory.isDirectory()) {
            throw new IllegalStateException("Application storage is unavailable");
        }
    }

    /**
     * Returns the first line of the marker file, or "" when the file is missing, empty or
     * unreadable.
     */
    private static String readMarker(File marker) {
        if (!marker.isFile()) {
            return "";
        }
        try (BufferedReader reader = new BufferedReader(new FileReader(marker))) {
            String value = reader.readLine();
            return value == null ? "" : value;
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Writes to a ".tmp" sibling first and renames it into place, so a crash mid-write never
     * leaves a half-written marker. If the rename fails, for example because the target exists,
     * the old marker is deleted and the rename is tried once more. Any failure throws, and
     * copyResource turns that into "".
     */
    private static void writeMarker(File marker, String value) {
        File parent = marker.getParentFile();
        if (parent == null) {
            throw new IllegalStateException("Application storage is unavailable");
        }
        ensureDirectory(parent);
        File tempMarker = new File(parent, marker.getName() + ".tmp");
        try (FileOutputStream out = new FileOutputStream(tempMarker, false)) {
            out.write(value.getBytes(StandardCharsets.UTF_8));
            out.flush();
            try {
                // fsync is best effort; a sync failure does not fail the write.
                out.getFD().sync();
            } catch (Exception ignored) {
            }
        } catch (Exception e) {
            throw new IllegalStateException("SDK resource preparation failed", e);
        }
        if (!tempMarker.renameTo(marker)) {
            if (marker.exists() && !marker.delete()) {
                throw new IllegalStateException("SDK resource preparation failed");
            }
            if (!tempMarker.renameTo(marker)) {
                throw new IllegalStateException("SDK resource preparation failed");
            }
        }
    }

    /**
     * Recursive copy that treats a non-empty listing as a directory. complete &= visits every
     * child even after one fails, so one bad file does not stop the rest from copying, but the
     * result is still false.
     */
    private static boolean copySdkAssets(Context context, String assetPath, File targetRoot,
            boolean forceCopy) {
        try {
            String[] assets = context.getAssets().list(assetPath);
            boolean complete = true;
            if (assets != null && assets.length > 0) {
                for (String asset : assets) {
                    complete &= copySdkAssets(context, assetPath + "/" + asset,
                            targetRoot, forceCopy);
                }
                return complete;
            }
            // An empty listing at the root counts as failure, so an APK without SDK assets makes
            // initialization fail.
            if (SDK_ASSET_ROOT.equals(assetPath)) {
                return false;
            }
            String relativePath = BravevelAssetPaths.sdkRelativePath(assetPath);
            // A path with no SDK-relative form or with an unsupported extension counts as success,
            // so unknown files are skipped without failing the copy.
            if (relativePath == null || !isSupportedResource(assetPath)) {
                return true;
            }
            File target = BravevelAssetPaths.resolveUnder(targetRoot, relativePath);
            return copyAssetAtomically(context, assetPath, target, forceCopy);
        } catch (Exception e) {
            return false;
        }
    }

    private static boolean isSupportedResource(String assetPath) {
        // Locale.US keeps lowercasing independent of the device language, so "Mask.PNG" still
        // matches ".png".
        String lower = assetPath.toLowerCase(Locale.US);
        return lower.endsWith(".jpg") ||
                lower.endsWith(".jpeg") ||
                lower.endsWith(".png") ||
                lower.endsWith(".gif") ||
                lower.endsWith(".webp") ||
                lower.endsWith(".glb") ||
                lower.endsWith(".gltf") ||
                lower.endsWith(".mars_model");
    }

    /**
     * Copies one asset through a staging file and renames it over the target, so readers never see
     * a partially written file. Returns false on I/O failure. Errors are rethrown after the
     * staging file is removed.
     */
    private static boolean copyAssetAtomically(Context context, String assetPath, File target,
            boolean forceCopy) {
        File parent = target.getParentFile();
        if (parent == null) {
            return false;
        }
        ensureDirectory(parent);
        long assetSize = -1L;
        try (InputStream probe = context.getAssets().open(assetPath)) {
            // available() on an opened asset stream is used as its size. If the probe fails, the
            // size stays -1.
            assetSize = probe.available();
        } catch (Exception ignored) {
        }
        // Without forcing, an existing file is kept when its length matches or the asset size is
        // unknown. For example, asset 2048 and file 2048 is skipped, file 1000 is recopied, and an
        // unknown size with any existing file is skipped.
        if (!forceCopy && target.isFile() && (assetSize <= 0 || target.length() == assetSize)) {
            return true;
        }

        File staging = new File(parent, target.getName()
                + ".bravevel-" + Thread.currentThread().getId() + ".tmp");
        try (InputStream in = context.getAssets().open(assetPath);
                FileOutputStream out = new FileOutputStream(staging, false)) {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            out.flush();
            try {
                out.getFD().sync();
            } catch (Exception ignored) {
            }
        } catch (Exception e) {
            if (staging.exists()) {
                staging.delete();
            }
            return false;
        } catch (Error e) {
            if (staging.exists()) {
                staging.delete();
            }
            throw e;
        }

        // After a successful rename the staging file normally no longer exists; the exists check
        // only cleans up a leftover.
        if (staging.renameTo(target)) {
            if (staging.exists()) {
                staging.delete();
            }
            return true;
        }
        // Some filesystems will not rename onto an existing file, so the target is deleted and the
        // rename is retried. The staging file is removed whenever this path gives up.
        if (target.exists() && !target.delete()) {
            if (staging.exists()) {
                staging.delete();
            }
            return false;
        }
        if (!staging.renameTo(target)) {
            if (staging.exists()) {
                staging.delete();
            }
            return false;
        }
        return true;
    }

    /**
     * An empty listing means the path is a file. A listing where every name is empty is also
     * treated as a file. Any exception falls back to trying a file copy of the same path.
     */
    private static void processAssetsDirectory(Context context, String assetPath, String targetDir) {
        try {
            String[] assets = context.getAssets().list(assetPath);
            if (assets == null || assets.length == 0) {
                copyAssetFile(context, assetPath, targetDir);
            } else {
                boolean hasSubdirectories = false;
                for (String asset : assets) {
                    if (!asset.isEmpty()) {
                        hasSubdirectories = true;
                        break;
                    }
                }

                if (!hasSubdirectories) {
                    copyAssetFile(context, assetPath, targetDir);
                } else {
                    for (String asset : assets) {
                        String fullPath = assetPath.isEmpty() ? asset : assetPath + "/" + asset;
                        processAssetsDirectory(context, fullPath, targetDir);
                    }
                }
            }
        } catch (Exception e) {
            copyAssetFile(context, assetPath, targetDir);
        }
    }

    /**
     * Routes by extension. .mars_model goes to bravevel/models, and image or glTF files go to
     * bravevel/res. Only the file name is kept, so same-named files from different folders map to
     * one path. .webp and all other extensions are not copied here.
     */
    private static void copyAssetFile(Context context, String assetPath, String targetDir) {
        try {
            String filename;
            String targetPath;

            // The first and third branches give the same models target, and the second and fourth
            // give the same res target. The "resource/..." checks do not change where a file
            // lands.
            if (assetPath.contains("resource/models/") && assetPath.toLowerCase().endsWith(".mars_model")) {
                filename = new File(assetPath).getName();
                targetPath = targetDir + "/bravevel/models/" + filename;
            } else if (assetPath.contains("resource/res/") &&
                    (assetPath.toLowerCase().endsWith(".jpg") || assetPath.toLowerCase().endsWith(".jpeg") ||
                            assetPath.toLowerCase().endsWith(".png") || assetPath.toLowerCase().endsWith(".gif") ||
                            assetPath.toLowerCase().endsWith(".glb") || assetPath.toLowerCase().endsWith(".gltf"))) {
                filename = new File(assetPath).getName();
                targetPath = targetDir + "/bravevel/res/" + filename;
            } else if (assetPath.toLowerCase().endsWith(".mars_model")) {
                filename = new File(assetPath).getName();
                targetPath = targetDir + "/bravevel/models/" + filename;
            } else if (assetPath.toLowerCase().endsWith(".jpg") || assetPath.toLowerCase().endsWith(".jpeg") ||
                    assetPath.toLowerCase().endsWith(".png") || assetPath.toLowerCase().endsWith(".gif") ||
                    assetPath.toLowerCase().endsWith(".glb") || assetPath.toLowerCase().endsWith(".gltf")) {
                filename = new File(assetPath).getName();
                targetPath = targetDir + "/bravevel/res/" + filename;
            } else {
                return;
            }

            File targetFile = new File(targetPath);

            // Same size probe as copyAssetAtomically. Here the file is written directly to its
            // final path, so an interrupted write can leave a partial file that the size check
            // then replaces.
            long assetSize = -1;
            try (InputStream inputStream = context.getAssets().open(assetPath)) {
                assetSize = inputStream.available();
            } catch (Exception ignored) {
            }

            // An existing file is kept when the asset size is unknown or the lengths match.
            if (targetFile.exists() && (assetSize <= 0 || targetFile.length() == assetSize)) {
                return;
            }

            // targetPath always contains "/bravevel/…", so getParentFile is non-null here.
            targetFile.getParentFile().mkdirs();

            try (InputStream inputStream = context.getAssets().open(assetPath);
                    FileOutputStream outputStream = new FileOutputStream(targetFile)) {

                byte[] buffer = new byte[1024];
                int bytesRead;

                while ((bytesRead = inputStream.read(buffer)) != -1) {
                    outputStream.write(buffer, 0, bytesRead);
                }
                outputStream.flush();
            }

        } catch (Exception e) {
        }
    }

    /**
     * Mirrors the full asset path under bravevel/res. Unlike copyAssetFile, an existing file is
     * skipped only when the size is known and matches, so an unknown size always recopies.
     */
    private static void copyMakeupAssets(Context context, String assetPath, String targetDir) {
        try {
            String[] assets = context.getAssets().list(assetPath);

            // A non-empty listing is a directory; each child is visited with its full path.
            if (assets != null && assets.length > 0) {
                for (String asset : assets) {
                    String fullPath = assetPath + "/" + asset;
                    copyMakeupAssets(context, fullPath, targetDir);
                }
            } else {
                String lowerPath = assetPath.toLowerCase();
                if (lowerPath.endsWith(".png") || lowerPath.endsWith(".jpg") ||
                        lowerPath.endsWith(".jpeg") || lowerPath.endsWith(".webp")) {

                    // Keeps the full asset path, so "makeup/lips/a.png" lands at
                    // "<root>/bravevel/res/makeup/lips/a.png".
                    String targetPath = targetDir + "/bravevel/res/" + assetPath;
                    File targetFile = new File(targetPath);

                    long assetSize = -1;
                    try (InputStream probeStream = context.getAssets().open(assetPath)) {
                        assetSize = probeStream.available();
                    } catch (Exception e) {
                    }

                    // Returns early only when the size is positive and equal to the existing
                    // file's length.
                    if (targetFile.exists() && assetSize > 0 && targetFile.length() == assetSize) {
                        return;
                    }

                    File parentDir = targetFile.getParentFile();
                    if (parentDir != null) {
                        parentDir.mkdirs();
                    }

                    try (InputStream inputStream = context.getAssets().open(assetPath);
                            FileOutputStream outputStream = new FileOutputStream(targetFile)) {

                        byte[] buffer = new byte[4096];
                        int bytesRead;

                        while ((bytesRead = inputStream.read(buffer)) != -1) {
                            outputStream.write(buffer, 0, bytesRead);
                        }

                        outputStream.flush();
                    }

                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Returns "" until copyResource has succeeded.
     */
    public static String getResource_path() {
        return sResourcePath;
    }

    /**
     * Looks up the queue for this exact size and creates it with putIfAbsent, so concurrent
     * callers end up sharing one queue. It hands back a pooled array when one is available and
     * allocates otherwise. The caller owns the array until it passes it to returnBuffer.
     */
    private static byte[] getOrCreateBuffer(int size) {
        ConcurrentLinkedQueue<byte[]> pool = sBufferPool.get(size);
        if (pool == null) {
            pool = new ConcurrentLinkedQueue<>();
            ConcurrentLinkedQueue<byte[]> existing = sBufferPool.putIfAbsent(size, pool);
            if (existing != null) {
                pool = existing;
            }
        }

        byte[] buf = pool.poll();
        if (buf == null || buf.length < size) {
            buf = new byte[size];
        }
        return buf;
    }

    /**
     * Pools the array only when a queue for expectedSize already exists and holds fewer than three
     * arrays. Otherwise the array is left for garbage collection.
     */
    private static void returnBuffer(byte[] buf, int expectedSize) {
        if (buf != null && buf.length >= expectedSize) {
            ConcurrentLinkedQueue<byte[]> pool = sBufferPool.get(expectedSize);
            if (pool != null && pool.size() < MAX_BUFFER_POOL_SIZE) {
                pool.offer(buf);
            }
        }
    }

    /**
     * Drops every pooled array; the next getOrCreateBuffer call allocates again.
     */
    public static void clearBufferPool() {
        sBufferPool.clear();
    }

    /**
     * Allocates a new RGBA array on every call, for example 1280*720*4 = 3,686,400 bytes. All
     * three planes' row and pixel strides are passed on, because YUV_420_888 planes may have row
     * padding and a chroma pixel stride above 1.
     */
    public static byte[] YUV_420_888toRGBA(Image image) {
        if (image == null) {
            return null;
        }

        int width = image.getWidth();
        int height = image.getHeight();
        Image.Plane[] planes = image.getPlanes();

        ByteBuffer yBuf = planes[0].getBuffer();
        ByteBuffer uBuf = planes[1].getBuffer();
        ByteBuffer vBuf = planes[2].getBuffer();
        int yRowStride = planes[0].getRowStride();
        int uvRowStride = planes[1].getRowStride();
        int vRowStride = planes[2].getRowStride();
        int yPixelStride = planes[0].getPixelStride();
        int uvPixelStride = planes[1].getPixelStride();
        int vPixelStride = planes[2].getPixelStride();

        byte[] output = new byte[width * height * 4];

        nativeYUV420ToRGBA(
                yBuf, uBuf, vBuf,
                width, height,
                yRowStride, uvRowStride, vRowStride,
                yPixelStride, uvPixelStride, vPixelStride,
                output);

        return output;
    }

    /**
     * Writes into reuseBuffer when it is large enough, and otherwise into a pooled array that the
     * caller then keeps. If the native call throws, the pooled array goes back to the pool and the
     * plain allocating path is tried.
     */
    public static byte[] YUV_420_888toRGBAOptimized(Image image, byte[] reuseBuffer) {
        if (image == null)
            return null;

        int width = image.getWidth();
        int height = image.getHeight();
        int bufferSize = width * height * 4;

        byte[] output;
        boolean usePooledBuffer = false;

        if (reuseBuffer != null && reuseBuffer.length >= bufferSize) {
            output = reuseBuffer;
        } else {
            output = getOrCreateBuffer(bufferSize);
            usePooledBuffer = true;
        }

        try {
            Image.Plane[] planes = image.getPlanes();
            nativeYUV420ToRGBA(
                    planes[0].getBuffer(),
                    planes[1].getBuffer(),
                    planes[2].getBuffer(),
                    width, height,
                    planes[0].getRowStride(),
                    planes[1].getRowStride(),
                    planes[2].getRowStride(),
                    planes[0].getPixelStride(),
                    planes[1].getPixelStride(),
                    planes[2].getPixelStride(),
                    output);

            return output;
        } catch (Exception e) {
            if (usePooledBuffer) {
                returnBuffer(output, bufferSize);
            }
            return YUV_420_888toRGBA(image);
        }
    }

    private static native void nativeYUV420ToRGBA(
            ByteBuffer yBuf, ByteBuffer uBuf, ByteBuffer vBuf,
            int width, int height,
            int yRowStride, int uvRowStride, int vRowStride,
            int yPixelStride, int uvPixelStride, int vPixelStride,
            byte[] output);

    /**
     * Returns null for a null buffer, a non-positive dimension, or any Throwable from the native
     * conversion.
     */
    public static byte[] yuv420ToRgba(
            ByteBuffer yBuf, ByteBuffer uBuf, ByteBuffer vBuf,
            int width, int height,
            int yRowStride, int uvRowStride, int vRowStride,
            int yPixelStride, int uvPixelStride, int vPixelStride) {

        if (yBuf == null || uBuf == null || vBuf == null || width <= 0 || height <= 0) {
            return null;
        }

        byte[] output = new byte[width * height * 4];
        try {
            nativeYUV420ToRGBA(
                    yBuf, uBuf, vBuf, width, height,
                    yRowStride, uvRowStride, vRowStride,
                    yPixelStride, uvPixelStride, vPixelStride, output);
        } catch (Throwable t) {
            return null;
        }
        return output;
    }

    public static boolean isFrontCamera(int cameraFacing) {
        // Only the value 0 counts as a front camera.
        return cameraFacing == 0;
    }

    /**
     * Converts the display rotation to degrees and combines it with the sensor orientation. Front
     * cameras add, for example sensor 270 with display at 90 gives (270+90)%360 = 0. Back cameras
     * subtract, and the +360 keeps the result non-negative: sensor 90 with display at 270 gives
     * (90-270+360)%360 = 180.
     */
    public static int calculateRotation(Activity activity, int sensorOrientation, boolean isFrontCamera) {

        Display display = activity.getWindowManager().getDefaultDisplay();
        int deviceRotation = display.getRotation();

        int deviceDegrees = 0;
        switch (deviceRotation) {
            case Surface.ROTATION_0:
                deviceDegrees = 0;
                break;
            case Surface.ROTATION_90:
                deviceDegrees = 90;
                break;
            case Surface.ROTATION_180:
                deviceDegrees = 180;
                break;
            case Surface.ROTATION_270:
                deviceDegrees = 270;
                break;
        }

        int rotation;
        if (isFrontCamera) {

            rotation = (sensorOrientation + deviceDegrees) % 360;
        } else {

            rotation = (sensorOrientation - deviceDegrees + 360) % 360;
        }

        return rotation;
    }

    /**
     * Drops the frame when there is no data, no current view or no source. Rotation happens only
     * when an activity is given. Face detection runs only after a landmark feature enabled it. The
     * frame then goes to the source and a render is requested.
     */
    public static void processFrame(byte[] rgbData, int width, int height,
            android.app.Activity activity,
            boolean isFrontCamera,
            int sensorOrientation) {
        if (rgbData == null || sCurrentGLView == null) {
            return;
        }

        BravevelSourceRawData source = sCurrentGLView.getSourceRawData();
        if (source == null) {
            return;
        }

        byte[] processedData = rgbData;
        int processedWidth = width;
        int processedHeight = height;

        if (activity != null) {
            int rotation = calculateRotation(activity, sensorOrientation, isFrontCamera);

            if (rotation != 0) {

                // For 90 and 270 the dimensions swap, so a 640x480 frame becomes 480x640. A frame
                // at 180 keeps its size.
                processedWidth = (rotation == 90 || rotation == 270) ? height : width;
                processedHeight = (rotation == 90 || rotation == 270) ? width : height;

                byte[] rotatedData = rotateRgbaImage(rgbData, width, height, rotation, null);
                if (rotatedData != null) {
                    processedData = rotatedData;
                } else {
                    // If rotation returned null, the original buffer is used with its original
                    // dimensions.
                    processedWidth = width;
                    processedHeight = height;
                }
            }
        }

        // Row stride in bytes at 4 bytes per RGBA pixel, for example 480*4 = 1920.
        int frameWidthBytes = processedWidth * 4;

        if (sNeedsFaceDetection) {
            sFrameCounter++;
            if (sFrameCounter % FACE_DETECTION_FRAME_SKIP == 0) {
                sFilterEngine.processFrame(processedData, processedWidth, processedHeight, frameWidthBytes);

                float[] landmarks = sFilterEngine.getLatestLandmarks();
                // A face counts only when the engine returns at least 106*2 = 212 floats. A
                // shorter or null array clears the cache.
                boolean face = landmarks != null && landmarks.length >= 106 * 2;
                if (face) {
                    // The cache is a copy, so later changes the engine makes to its own array do
                    // not alter it.
                    sLastKnownLandmarks = landmarks.clone();

                    setFaceLandmarks(landmarks);
                } else {
                    sLastKnownLandmarks = null;
                }
                // Face presence is reported on every detection pass, including passes with no
                // face.
                BravevelWrapper.setFacePresent(face);
            } else {
                if (sLastKnownLandmarks != null) {
                    setFaceLandmarks(sLastKnownLandmarks);
                }
            }
        }

        source.ProcessData(processedData, processedWidth, processedHeight, frameWidthBytes, 1);
        sCurrentGLView.requestRenderUpdate();

        if (sPerformanceMonitoringEnabled) {
            updatePerformanceStats();
        }
    }

    public static void processFrame(byte[] rgbData, int width, int height) {

        // No activity means no rotation is applied.
        processFrame(rgbData, width, height, null, false, 0);
    }

    /**
     * Skipped without a valid license or while no beauty filter is marked active. The frame
     * reaches native code only if the wrapper's beauty group exists, and that group is addressed
     * by its native pointer.
     */
    public static void processBeautyFrame(byte[] yPlane, byte[] uPlane, byte[] vPlane, int width, int height,
            int yStride, int uvStride, int rotation) {
        if (!sIsLicenseValid || !sHasActiveBeautyFilters) {
            return;
        }
        BravevelFilter root = BravevelWrapper.getBeautyFilterGroup();
        if (root != null) {
            nativeProcessBeautyFrame(root.getNativeClassID(), yPlane, uPlane, vPlane, width, height,
                    yStride, uvStride, rotation);
        }
    }

    /**
     * Returns the input unchanged for null data, a length other than inW*inH*4, or 0 or 360
     * degrees. out is reused only when its length is exactly the rotated size, otherwise a new
     * array is returned, so callers must use the return value.
     */
    public static byte[] rotateRgbaImage(byte[] rgba, int inW, int inH, int degrees, byte[] out) {
        if (rgba == null || rgba.length != inW * inH * 4 || degrees == 0 || degrees == 360) {
            return rgba;
        }

        int outW = (degrees == 90 || degrees == 270) ? inH : inW;
        int outH = (degrees == 90 || degrees == 270) ? inW : inH;

        int needed = outW * outH * 4;
        if (out == null || out.length != needed) {
            out = new byte[needed];
        }

        nativeRotateRGBA(rgba, inW, inH, out, outW, outH, degrees);

        return out;
    }

    public static byte[] rotateI420(byte[] src, int width, int height, int degrees) {
        try {
            if (src == null || src.length == 0)
                return null;
            // Normalizes any angle into 0..359: -90 gives ((-90%360)+360)%360 = 270, and 450 gives
            // 90.
            int deg = ((degrees % 360) + 360) % 360;
            // Null for no rotation as well as for bad input or a native failure, so callers keep
            // the original buffer.
            if (deg == 0)
                return null;
            return nativeRotateI420(src, width, height, deg);
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * Counts frames and, once at least five seconds have passed, maps fps to a state passed to
     * applyThermalPreset. For example, 140 frames in 5000 ms is 28.0 fps, state 0; 135 frames is
     * 27.0, state 1; 125 frames is 25.0, state 2. The preset is applied only while wrapper beauty
     * filters are active, and errors are ignored.
     */
    private static void updatePerformanceStats() {
        sFrameCount++;
        long currentTime = System.currentTimeMillis();
        // The first frame opens the window, so it is not measured from the epoch.
        if (sLastFpsReport == 0) sLastFpsReport = currentTime;

        if (currentTime - sLastFpsReport >= FPS_REPORT_INTERVAL) {
            long timeDiff = currentTime - sLastFpsReport;
            double fps = sFrameCount * 1000.0 / timeDiff;

            int thermalState = 0;
            if (fps >= 28.0) {
                thermalState = 0;
            } else if (fps >= 26.0) {
                thermalState = 1;
            } else {
                thermalState = 2;
            }

            try {
                if (BravevelWrapper.hasActiveBeautyFilters()) {
                    BravevelWrapper.applyThermalPreset(thermalState);
                }
            } catch (Throwable ignored) {
            }

            sFrameCount = 0;
            sLastFpsReport = currentTime;
        }
    }

    /**
     * Gives the engine the first and last nodes of the pipeline it inserts filters between.
     */
    public static void initializeFilters(BravevelSource firstFilter, BravevelSink lastFilter) {
        sFilterEngine.initialize(firstFilter, lastFilter);
    }

    /**
     * Throws without a valid license; otherwise the engine's result is returned unchanged.
     */
    public static boolean applyFilter(String filterPath) {
        if (!sIsLicenseValid) {
            throw new IllegalStateException("Invalid license. Cannot use SDK features without a valid license.");
        }
        return sFilterEngine.applyFilter(filterPath);
    }

    public static boolean applyLoadedFilter(BravevelFilter filter) {
        if (!sIsLicenseValid) {
            throw new IllegalStateException("Invalid license. Cannot use SDK features without a valid license.");
        }
        return sFilterEngine.applyLoadedFilter(filter);
    }

    public static boolean applyBravevelFilterToGPU(String path) {
        if (!sIsLicenseValid) {
            throw new IllegalStateException("Invalid license. Cannot use SDK features without a valid license.");
        }
        return sFilterEngine.applyBravevelFilterToGPU(path);
    }

    public static String getCurrentFilter() {
        return sFilterEngine.getCurrentFilterName();
    }

    public static BravevelFilter getCurrentFilterObject() {
        return sFilterEngine.getCurrentFilter();
    }

    public static void destroyFilters() {
        sFilterEngine.destroy();
    }

    public static String getCurrentFilterType() {
        return sFilterEngine.getCurrentFilterType();
    }

    /**
     * Besides the license check, this only runs ensureBeautyExclusive, which may clear an AR
     * effect and marks beauty active.
     */
    public static void removeFilter() {
        if (!sIsLicenseValid) {
            throw new IllegalStateException("Invalid license. Cannot use SDK features without a valid license.");
        }
        ensureBeautyExclusive();
    }

    public static void removeBravevelFilterFromGPU() {
        if (!sIsLicenseValid) {
            throw new IllegalStateException("Invalid license. Cannot use SDK features without a valid license.");
        }
        sFilterEngine.removeBravevelFilterFromGPU();
    }

    /**
     * Returns false rather than throwing when the license is not valid.
     */
    public static boolean hasActiveBravevelFilterInGPU() {
        if (!sIsLicenseValid) {
            return false;
        }
        return sFilterEngine.hasActiveBravevelFilterInGPU();
    }

    /**
     * Best effort: skipped without a license, and native failures are swallowed.
     */
    public static void warmupActiveBravevelFilter() {
        if (!sIsLicenseValid) {
            return;
        }
        try {
            nativeWarmupActiveBravevelFilter();
        } catch (Throwable ignored) {
        }
    }

    public static BravevelFilter getLocalFilter(String filterId) {
        return BravevelFilterManager.getLocalFilter(filterId);
    }

    public static BravevelFilter getFilterFromPath(String filterPath) {
        return BravevelFilterManager.getFilterFromPath(filterPath);
    }

    @Deprecated
    public static BravevelFilter getLocalFilterByPath(String filterPath) {
        return BravevelFilterManager.getLocalFilterByPath(filterPath);
    }

    public static boolean hasLocalFilter(String filterId) {
        return BravevelFilterManager.hasLocalFilter(filterId);
    }

    public static boolean isLocalFiltersEnabled() {
        // Both the Java license flag and the native feature flag must be true.
        return sIsLicenseValid && nativeIsLocalFiltersEnabled();
    }

    public static boolean isBeautyEnabled() {
        return sIsLicenseValid && nativeIsBeautyEnabled();
    }

    /**
     * Reports activity from the wrapper, the built-in makeup manager or the eye lens;
     * sHasActiveBeautyFilters is not consulted.
     */
    public static boolean hasActiveBeautyFilters() {
        if (!sIsLicenseValid) {
            return false;
        }

        return BravevelWrapper.hasActiveBeautyFilters()
                || BravevelFilterEngine.hasBuiltInMakeupManager()
                || BravevelFilterEngine.isEyeLensActive();
    }

    /**
     * Checks run in order: the license (throws), the native beauty flag, then exclusivity, which
     * fails while a makeup handoff, a package transition or an AR clear is pending. Engine errors
     * are swallowed.
     */
    public static void applySkinSmoothing(float intensity) {
        if (!sIsLicenseValid) {
            throw new IllegalStateException("Invalid license. Cannot use beauty filters without a valid license.");
        }
        if (!nativeIsBeautyEnabled())
            return;
        if (!ensureBeautyExclusive())
            return;

        try {
            BravevelFilterEngine.applySkinSmoothing(intensity);
        } catch (Throwable t) {
        }
    }

    public static void applySmooth(float intensity) {
        applySkinSmoothing(intensity);
    }

    public static void applySkinWhitening(float intensity) {
        if (!sIsLicenseValid) {
            throw new IllegalStateException("Invalid license. Cannot use beauty filters without a valid license.");
        }
        if (!nativeIsBeautyEnabled())
            return;
        if (!ensureBeautyExclusive())
            return;

        try {
            BravevelFilterEngine.applySkinWhitening(intensity);
        } catch (Throwable t) {
        }
    }

    public static void applyWhitening(float intensity) {
        applySkinWhitening(intensity);
    }

    public static void applyTeethWhitening(float intensity) {
        if (!sIsLicenseValid) {
            throw new IllegalStateException("Invalid license. Cannot use beauty filters without a valid license.");
        }
        if (!nativeIsBeautyEnabled())
            return;
        if (!ensureBeautyExclusive())
            return;

        try {
            BravevelFilterEngine.applyTeethWhitening(intensity);
        } catch (Throwable t) {
        }
    }

    /**
     * Unlike its neighbours, this returns silently without a license. When the wrapper has no
     * beauty group it builds one on the current view and registers its root with the engine. With
     * no view it skips that step but still enables detection and forwards the intensity.
     */
    public static void applyFaceSlimming(float intensity) {
        if (!sIsLicenseValid) {
            return;
        }
        if (!nativeIsBeautyEnabled())
            return;
        if (!ensureBeautyExclusive())
            return;

        if (!BravevelWrapper.hasActiveBeautyFilters()) {
            BravevelGLView gl = sCurrentGLView;
            if (gl != null) {
                if (!BravevelWrapper.initializeBeautyFilters(gl)) {
                    return;
                }
                BravevelFilterEngine.setBeautyFilters(BravevelWrapper.getBeautyFilterGroup());
                sHasActiveBeautyFilters = true;
            }
        }
        // Detection is enabled before the intensity is applied, so landmarks start flowing from
        // the next frame.
        enableFaceDetection();

        BravevelWrapper.applyFaceSlimming(intensity);
    }

    public static void applyThinFace(float intensity) {
        applyFaceSlimming(intensity);
    }

    /**
     * Same flow as applyFaceSlimming, except that a newly built beauty group is not registered
     * with setBeautyFilters and the missing license throws.
     */
    public static void applyEyeEnlargement(float intensity) {
        if (!sIsLicenseValid) {
            throw new IllegalStateException("Invalid license. Cannot use beauty filters without a valid license.");
        }
        if (!nativeIsBeautyEnabled())
            return;
        if (!ensureBeautyExclusive())
            return;

        if (!BravevelWrapper.hasActiveBeautyFilters()) {
            BravevelGLView gl = sCurrentGLView;
            if (gl != null) {
                if (!BravevelWrapper.initializeBeautyFilters(gl)) {
                    return;
                }
                sHasActiveBeautyFilters = true;
            }
        }
        enableFaceDetection();

        BravevelWrapper.applyEyeEnlargement(intensity);
    }

    /**
     * Registers the new group's root with the engine only when the root is non-null.
     */
    public static void applyNoseSize(float intensity) {
        if (!sIsLicenseValid) {
            throw new IllegalStateException("Invalid license. Cannot use beauty filters without a valid license.");
        }
        if (!nativeIsBeautyEnabled())
            return;
        if (!ensureBeautyExclusive())
            return;

        if (!BravevelWrapper.hasActiveBeautyFilters()) {
            BravevelGLView gl = sCurrentGLView;
            if (gl != null) {
                if (!BravevelWrapper.initializeBeautyFilters(gl))
                    return;

                BravevelFilter root = BravevelWrapper.getBeautyFilterGroup();
                if (root != null)
                    BravevelFilterEngine.setBeautyFilters(root);
                sHasActiveBeautyFilters = true;
            }
        }

        enableFaceDetection();

        BravevelWrapper.applyNoseSize(intensity);
    }

    /**
     * Color adjustments need a license and exclusivity but not the native beauty flag. They go
     * straight to the engine and need no face detection.
     */
    public static void applyRGB(float red, float green, float blue) {
        if (!sIsLicenseValid) {
            throw new IllegalStateException("Invalid license. Cannot use beauty filters without a valid license.");
        }
        if (!ensureBeautyExclusive())
            return;
        try {
            BravevelFilterEngine.applyRGB(red, green, blue);
        } catch (Throwable t) {
        }
    }

    public static void applyHue(float hue) {
        if (!sIsLicenseValid) {
            throw new IllegalStateException("Invalid license. Cannot use beauty filters without a valid license.");
        }
        if (!ensureBeautyExclusive())
            return;
        try {
            BravevelFilterEngine.applyHue(hue);
        } catch (Throwable t) {
        }
    }

    public static void applySaturation(float saturation) {
        if (!sIsLicenseValid) {
            throw new IllegalStateException("Invalid license");
        }
        if (!ensureBeautyExclusive())
            return;
        try {
            BravevelFilterEngine.applySaturation(saturation);
        } catch (Throwable t) {
        }
    }

    public static void applyBrightness(float brightness) {
        if (!sIsLicenseValid) {
            throw new IllegalStateException("Invalid license. Cannot use beauty filters without a valid license.");
        }
        if (!ensureBeautyExclusive())
            return;
        try {
            BravevelFilterEngine.applyBrightness(brightness);
        } catch (Throwable t) {
        }
    }

    public static void applyContrast(float contrast) {
        if (!sIsLicenseValid) {
            throw new IllegalStateException("Invalid license. Cannot use beauty filters without a valid license.");
        }
        if (!ensureBeautyExclusive())
            return;
        try {
            BravevelFilterEngine.applyContrast(contrast);
        } catch (Throwable t) {
        }
    }

    public static void applySharpen(float sharpness) {
        if (!sIsLicenseValid) {
            throw new IllegalStateException("Invalid license");
        }
        if (!ensureBeautyExclusive())
            return;
        try {
            BravevelFilterEngine.applySharpen(sharpness);
        } catch (Throwable t) {
        }
    }

    public static void applyExposure(float exposure) {
        if (!sIsLicenseValid) {
            throw new IllegalStateException("Invalid license");
        }
        if (!ensureBeautyExclusive())
            return;
        try {
            BravevelFilterEngine.applyExposure(exposure);
        } catch (Throwable t) {
        }
    }

    public static void setGrayscaleEnabled(boolean enabled) {
        if (!sIsLicenseValid) {
            throw new IllegalStateException("Invalid license");
        }
        if (!ensureBeautyExclusive())
            return;
        try {
            BravevelFilterEngine.setGrayscale(enabled);
        } catch (Throwable t) {
        }
    }

    public static void applyWhiteBalance(float temperature, float tint) {
        if (!sIsLicenseValid) {
            throw new IllegalStateException("Invalid license");
        }
        if (!ensureBeautyExclusive())
            return;
        try {
            BravevelFilterEngine.applyWhiteBalance(temperature, tint);
        } catch (Throwable t) {
        }
    }

    /**
     * removeMakeup(0) runs before the exclusivity check, so it takes effect even when the method
     * returns there. The beauty group is built lazily on the current view without registering a
     * root, then detection is enabled and the color is applied.
     */
    public static void applyLipstick(float red, float green, float blue, float intensity) {
        if (!sIsLicenseValid) {
            throw new IllegalStateException("Invalid license. Cannot use beauty filters without a valid license.");
        }

        if (!nativeIsBeautyEnabled())
            return;

        BravevelFilterEngine.removeMakeup(0);

        if (!ensureBeautyExclusive()) {
            return;
        }

        if (!BravevelWrapper.hasActiveBeautyFilters()) {
            BravevelGLView gl = sCurrentGLView;
            if (gl != null) {
                if (!BravevelWrapper.initializeBeautyFilters(gl))
                    return;
                sHasActiveBeautyFilters = true;
            }
        }
        enableFaceDetection();

        BravevelWrapper.applyLipstick(red, green, blue, intensity);
    }

    public static void applyLipstick(float intensity) {
        // Default color channels 0.8, 0.2 and 0.3 with the given intensity.
        applyLipstick(0.8f, 0.2f, 0.3f, intensity);
    }

    /**
     * Sets lipstick intensity to 0 when wrapper filters exist. There is no license or exclusivity
     * check.
     */
    public static void clearLegacyLipstickForStyle() {
        if (BravevelWrapper.hasActiveBeautyFilters()) {
            BravevelWrapper.applyLipstick(0f);
        }
    }

    /**
     * Same lazy group setup as applyLipstick, without the removeMakeup call.
     */
    public static void applyBlusher(float intensity) {
        if (!sIsLicenseValid) {
            throw new IllegalStateException("Invalid license. Cannot use beauty filters without a valid license.");
        }
        if (!nativeIsBeautyEnabled())
            return;
        if (!ensureBeautyExclusive())
            return;

        if (!BravevelWrapper.hasActiveBeautyFilters()) {
            BravevelGLView gl = sCurrentGLView;
            if (gl != null) {
                if (!BravevelWrapper.initializeBeautyFilters(gl))
                    return;
                sHasActiveBeautyFilters = true;
            }
        }
        enableFaceDetection();

        BravevelWrapper.applyBlusher(intensity);
    }

    /**
     * Morph setters share one flow: the license (throws), exclusivity, lazy creation of the
     * wrapper group with its root registered when present, face detection, then the strength.
     */
    public static void applyMorphJawline(float strength) {
        if (!sIsLicenseValid)
            throw new IllegalStateException("Invalid license");
        if (!ensureBeautyExclusive())
            return;

        if (!BravevelWrapper.hasActiveBeautyFilters()) {
            BravevelGLView gl = sCurrentGLView;
            if (gl != null) {
                if (!BravevelWrapper.initializeBeautyFilters(gl))
                    return;

                BravevelFilter root = BravevelWrapper.getBeautyFilterGroup();
                if (root != null)
                    BravevelFilterEngine.setBeautyFilters(root);
                sHasActiveBeautyFilters = true;
            }
        }

        enableFaceDetection();

        BravevelWrapper.applyMorphJawline(strength);
    }

    /**
     * Same flow as applyMorphJawline, forwarding to the face slim morph.
     */
    public static void applyMorphFaceSlim(float strength) {
        if (!sIsLicenseValid)
            throw new IllegalStateException("Invalid license");
        if (!ensureBeautyExclusive())
            return;

        if (!BravevelWrapper.hasActiveBeautyFilters()) {
            BravevelGLView gl = sCurrentGLView;
            if (gl != null) {
                if (!BravevelWrapper.initializeBeautyFilters(gl))
                    return;

                BravevelFilter root = BravevelWrapper.getBeautyFilterGroup();
                if (root != null)
                    BravevelFilterEngine.setBeautyFilters(root);
                sHasActiveBeautyFilters = true;
            }
        }

        enableFaceDetection();

        BravevelWrapper.applyMorphFaceSlim(strength);
    }

    /**
     * Same flow as applyMorphJawline, forwarding to the nose slim morph.
     */
    public static void applyMorphNoseSlim(float strength) {
        if (!sIsLicenseValid)
            throw new IllegalStateException("Invalid license");
        if (!ensureBeautyExclusive())
            return;

        if (!BravevelWrapper.hasActiveBeautyFilters()) {
            BravevelGLView gl = sCurrentGLView;
            if (gl != null) {
                if (!BravevelWrapper.initializeBeautyFilters(gl))
                    return;

                BravevelFilter root = BravevelWrapper.getBeautyFilterGroup();
                if (root != null)
                    BravevelFilterEngine.setBeautyFilters(root);
                sHasActiveBeautyFilters = true;
            }
        }

        enableFaceDetection();

        BravevelWrapper.applyMorphNoseSlim(strength);
    }

    /**
     * Same flow as applyMorphJawline, forwarding to the eye size morph.
     */
    public static void applyMorphEyeSize(float strength) {
        if (!sIsLicenseValid)
            throw new IllegalStateException("Invalid license");
        if (!ensureBeautyExclusive())
            return;

        if (!BravevelWrapper.hasActiveBeautyFilters()) {
            BravevelGLView gl = sCurrentGLView;
            if (gl != null) {
                if (!BravevelWrapper.initializeBeautyFilters(gl))
                    return;

                BravevelFilter root = BravevelWrapper.getBeautyFilterGroup();
                if (root != null)
                    BravevelFilterEngine.setBeautyFilters(root);
                sHasActiveBeautyFilters = true;
            }
        }

        enableFaceDetection();

        BravevelWrapper.applyMorphEyeSize(strength);
    }

    /**
     * Same flow as applyMorphJawline, forwarding to the lip size morph.
     */
    public static void applyMorphLipSize(float strength) {
        if (!sIsLicenseValid)
            throw new IllegalStateException("Invalid license");
        if (!ensureBeautyExclusive())
            return;

        if (!BravevelWrapper.hasActiveBeautyFilters()) {
            BravevelGLView gl = sCurrentGLView;
            if (gl != null) {
                if (!BravevelWrapper.initializeBeautyFilters(gl))
                    return;

                BravevelFilter root = BravevelWrapper.getBeautyFilterGroup();
                if (root != null)
                    BravevelFilterEngine.setBeautyFilters(root);
                sHasActiveBeautyFilters = true;
            }
        }

        enableFaceDetection();

        BravevelWrapper.applyMorphLipSize(strength);
    }

    /**
     * Same flow as applyMorphJawline, forwarding to the chin size morph.
     */
    public static void applyMorphChinSize(float strength) {
        if (!sIsLicenseValid)
            throw new IllegalStateException("Invalid license");

        if (!ensureBeautyExclusive())
            return;

        if (!BravevelWrapper.hasActiveBeautyFilters()) {
            BravevelGLView gl = sCurrentGLView;
            if (gl != null) {
                if (!BravevelWrapper.initializeBeautyFilters(gl))
                    return;

                BravevelFilter root = BravevelWrapper.getBeautyFilterGroup();
                if (root != null)
                    BravevelFilterEngine.setBeautyFilters(root);
                sHasActiveBeautyFilters = true;
            }
        }

        enableFaceDetection();

        BravevelWrapper.applyMorphChinSize(strength);
    }

    /**
     * Clears every reshape in the engine; failures are swallowed and no license is required.
     */
    public static void clearReshapes() {
        try {
            BravevelFilterEngine.clearReshapes();
        } catch (Throwable t) {
        }
    }

    /**
     * A value within 0.0001 of zero never starts AR removal: it is applied now, or stored while
     * the latch is set. A non-zero value with an AR effect active sets the latch and asks for the
     * effect to be cleared. Only the latest value is kept, so setReshape(2, 0.5) followed by
     * setReshape(3, 0.7) during removal leaves only type 3 pending.
     */
    public static void setReshape(int type, float value) {
        if (!sIsLicenseValid) {
            throw new IllegalStateException("Invalid license. Cannot use reshape without a valid license.");
        }

        if (Math.abs(value) <= 0.0001f) {
            if (sArRemovalInFlight) {
                sPendingReshapeType = type;
                sPendingReshapeValue = value;
            } else {
                applyReshapeNow(type, value);
            }
            return;
        }

        if (BravevelEffectsEngine.hasActiveAREffect()) {
            if (sArRemovalInFlight) {
                sPendingReshapeType = type;
                sPendingReshapeValue = value;
                return;
            }
            sArRemovalInFlight = true;
            sPendingReshapeType = type;
            sPendingReshapeValue = value;
            // onSuccess does nothing here. The pending value is applied only when
            // clearArRemovalLatch runs, which onError does directly.
            BravevelEffectsEngine.clearAREffectForBuiltIn(new BravevelEffectsEngine.EffectCallback() {
                @Override
                public void onSuccess() {
                }

                @Override
                public void onError(String error) {
                    clearArRemovalLatch();
                }
            });
            return;
        }

        if (sArRemovalInFlight) {
            sPendingReshapeType = type;
            sPendingReshapeValue = value;
            return;
        }

        applyReshapeNow(type, value);
    }

    /**
     * Does nothing unless the latch is set. It releases the latch, takes the pending pair and
     * resets the type to -1. The pair is applied only when the type is at least 0 and the value is
     * non-zero, so a queued zero is dropped.
     */
    public static void clearArRemovalLatch() {
        if (sArRemovalInFlight) {
            sArRemovalInFlight = false;
            int queuedType = sPendingReshapeType;
            float queuedValue = sPendingReshapeValue;
            sPendingReshapeType = -1;
            if (queuedType >= 0 && Math.abs(queuedValue) > 0.0001f) {
                applyReshapeNow(queuedType, queuedValue);
            }
        }
    }

    private static void applyReshapeNow(int type, float value) {
        try {
            BravevelFilterEngine.setReshape(type, value);
        } catch (Throwable t) {
        }
    }

    /**
     * Same checks as the five-argument overload, but it always allocates the result array.
     */
    public static byte[] rotateRgbaImage(byte[] data, int width, int height, int degrees) {
        if (data == null || data.length != width * height * 4 ||
                degrees == 0 || degrees == 360) {
            return data;
        }

        int newWidth = (degrees == 90 || degrees == 270) ? height : width;
        int newHeight = (degrees == 90 || degrees == 270) ? width : height;

        byte[] result = new byte[newWidth * newHeight * 4];

        nativeRotateRGBA(data, width, height, result, newWidth, newHeight, degrees);

        return result;
    }

    public static void releaseUnusedGpuResources() {
        // Clears native framebuffer caches on the calling thread. removeAllBeautyFilters instead
        // queues this onto the GL thread when a view exists.
        nativeClearFramebufferCache();
    }

    public static void setCurrentGLView(BravevelGLView glView) {
        sCurrentGLView = glView;
    }

    public static BravevelGLView getCurrentGLView() {
        return sCurrentGLView;
    }

    /**
     * Acts only on the false-to-true transition: it initializes the GPU face detector and sets the
     * minimum skip to 1. Errors from setting the skip are ignored.
     */
    private static void enableFaceDetection() {
        if (!sNeedsFaceDetection) {
            sNeedsFaceDetection = true;

            if (sFilterEngine != null) {
                sFilterEngine.initFaceDetectorWithGPU();

                try {
                    BravevelFilterEngine.setFDMinSkip(1);
                } catch (Throwable ignored) {
                }
            }
        }
    }

    /**
     * Acts only on the true-to-false transition and drops the cached landmarks, so old landmarks
     * are not reused after a later enable.
     */
    private static void disableFaceDetection() {
        if (sNeedsFaceDetection) {
            sNeedsFaceDetection = false;

            sLastKnownLandmarks = null;
        }
    }

    public static void clearFaceDetectionFlag() {
        disableFaceDetection();
    }

    public static boolean isFaceDetectionNeeded() {
        return sNeedsFaceDetection;
    }

    /**
     * Needs the context saved by Init. When the pipeline initializes, the pipeline and the face
     * detector are enabled and the frame skip setting is sent; failures are swallowed.
     */
    public static void initFaceDetectionInternal() {
        if (sAppContext != null) {
            try {
                if (BravevelFilterEngine.initTFLitePipeline(sAppContext.getAssets())) {
                    BravevelFilterEngine.enableTFLitePipeline(true);
                    BravevelFilterEngine.enableFaceDetector(true);
                    applyFrameSkipSetting();
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Ignored without a license, for null input, or when the wrapper has no active beauty filters.
     */
    public static void setFaceLandmarks(float[] landmarks) {
        if (!sIsLicenseValid)
            return;
        if (landmarks == null)
            return;

        try {
            if (BravevelWrapper.hasActiveBeautyFilters()) {
                BravevelWrapper.setFaceLandmarks(landmarks);
            }
        } catch (Exception e) {
        }
    }

    public static void setBeautyRoot(BravevelFilter root) {
        try {
            BravevelFilterEngine.setBeautyFilters(root);
        } catch (Throwable t) {
        }
    }

    /**
     * Synchronized on the class, as are the other enable* methods, so their rewiring calls do not
     * interleave. Graph changes are queued onto the GL thread with queueEvent, while the engine
     * registration happens at once on the caller's thread. The filter's defaults are set only when
     * it is first created, so a later enable keeps any values changed since.
     */
    public static synchronized void enableNewBeautyFilter(boolean enabled) {
        BravevelGLView glView = getCurrentGLView();
        if (glView == null)
            return;

        BravevelSourceRawData source = glView.getSourceRawData();
        BravevelSinkRawData sink = glView.getSinkRender();
        if (source == null || sink == null)
            return;

        if (enabled) {
            if (sNewBeautyFilter == null) {
                sNewBeautyFilter = BravevelFilter.Create("NewBeautyFilter");
                if (sNewBeautyFilter == null)
                    return;

                try {
                    sNewBeautyFilter.SetNewBeautyIntensity(0.7f);
                    sNewBeautyFilter.SetNewBeautyRadius(0.09f);
                    sNewBeautyFilter.SetNewBeautyFeather(0.04f);
                } catch (Throwable t) {
                }
            }

            // A local copy is captured so that the queued lambda wires exactly the filter
            // registered below.
            BravevelFilter filter = sNewBeautyFilter;
            glView.queueEvent(() -> {
                try {
                    source.RemoveAllSinks();
                    filter.RemoveAllSinks();
                    source.AddSink(filter);
                    filter.AddSink(sink);
                } catch (Throwable ignored) {
                }
            });

            try {
                BravevelFilterEngine.setBeautyFilters(filter);
                BravevelFilterEngine.setFDMinSkip(1);
            } catch (Throwable t) {
            }
        } else {

            // Disabling unregisters the root and sets the minimum skip to 3 before the graph is
            // rewired to send the source straight to the sink and, if present, the surface.
            try {
                BravevelFilterEngine.setBeautyFilters(null);
                BravevelFilterEngine.setFDMinSkip(3);
            } catch (Throwable t) {
            }

            glView.queueEvent(() -> {
                try {
                    source.RemoveAllSinks();
                    if (sNewBeautyFilter != null) {
                        sNewBeautyFilter.RemoveAllSinks();
                    }
                    source.AddSink(sink);
                    BravevelSinkSurface surface = glView.getSinkSurface();
                    if (surface != null) {
                        source.AddSink(surface);
                    }
                } catch (Throwable ignored) {
                }
            });
        }
    }

    /**
     * Deprecated variant that also clears the Bravevel and beauty filters before wiring, and
     * destroys the debug filter when disabled.
     */
    @Deprecated
    private static synchronized void enableLandmarkDebugOverlayOld(boolean enabled) {
        BravevelGLView glView = getCurrentGLView();
        if (enabled) {
            if (glView == null)
                return;

            // Clears AR effects and the wrapper's beauty state before the debug filter is
            // inserted, so it is the only filter between source and sink.
            if (!ensureBeautyExclusive())
                return;
            ensureBravevelExclusive();
            BravevelWrapper.destroyBeautyFilters();

            BravevelSourceRawData source = glView.getSourceRawData();
            BravevelSinkRawData sink = glView.getSinkRender();
            if (source == null || sink == null)
                return;

            if (sLandmarkDebugFilter == null) {
                sLandmarkDebugFilter = BravevelFilter.Create("LandmarkDebugFilter");
            }
            if (sLandmarkDebugFilter == null)
                return;

            BravevelFilter filter = sLandmarkDebugFilter;
            try {
                glView.queueEvent(() -> {
                    try {
                        source.RemoveAllSinks();
                        filter.RemoveAllSinks();
                        source.AddSink(filter);
                        filter.AddSink(sink);
                    } catch (Throwable ignored) {
                    }
                });
            } catch (Throwable ignored) {
            }

            setBeautyRoot(filter);

            try {
                BravevelFilterEngine.setFDMinSkip(1);
            } catch (Throwable t) {
            }
        } else {

            setBeautyRoot(null);

            if (glView != null) {
                BravevelSourceRawData source = glView.getSourceRawData();
                BravevelSinkRawData sink = glView.getSinkRender();
                if (source != null && sink != null) {
                    try {
                        glView.queueEvent(() -> {
                            try {
                                source.RemoveAllSinks();
                                source.AddSink(sink);
                                BravevelSinkSurface surface = glView.getSinkSurface();
                                if (surface != null)
                                    source.AddSink(surface);
                            } catch (Throwable ignored) {
                            }
                        });
                    } catch (Throwable ignored) {
                    }
                }
            }

            if (sLandmarkDebugFilter != null) {
                try {
                    sLandmarkDebugFilter.RemoveAllSinks();
                    sLandmarkDebugFilter.Destroy();
                } catch (Throwable ignored) {
                }
                sLandmarkDebugFilter = null;
            }

            try {
                BravevelFilterEngine.setFDMinSkip(3);
            } catch (Throwable t) {
            }
        }
    }

    /**
     * Inserts the debug filter between source and sink on the GL thread and registers it as the
     * engine root with minimum skip 1. Disabling undoes this but keeps the instance for reuse; the
     * queued lambda reads the field when it runs.
     */
    public static synchronized void enableLandmarkDebugOverlay(boolean enabled) {
        BravevelGLView glView = getCurrentGLView();
        if (enabled) {
            if (glView == null)
                return;

            BravevelSourceRawData source = glView.getSourceRawData();
            BravevelSinkRawData sink = glView.getSinkRender();
            if (source == null || sink == null)
                return;

            if (sLandmarkDebugFilter == null) {
                sLandmarkDebugFilter = BravevelFilter.Create("LandmarkDebugFilter");
            }
            if (sLandmarkDebugFilter == null)
                return;

            BravevelFilter filter = sLandmarkDebugFilter;
            glView.queueEvent(() -> {
                try {
                    source.RemoveAllSinks();
                    filter.RemoveAllSinks();
                    source.AddSink(filter);
                    filter.AddSink(sink);
                } catch (Throwable ignored) {
                }
            });

            try {
                BravevelFilterEngine.setBeautyFilters(filter);
            } catch (Throwable t) {
            }

            try {
                BravevelFilterEngine.setFDMinSkip(1);
            } catch (Throwable ignored) {
            }
        } else {

            try {
                BravevelFilterEngine.setBeautyFilters(null);
            } catch (Throwable ignored) {
            }

            try {
                BravevelFilterEngine.setFDMinSkip(3);
            } catch (Throwable ignored) {
            }

            if (glView != null) {
                BravevelSourceRawData source = glView.getSourceRawData();
                BravevelSinkRawData sink = glView.getSinkRender();
                if (source != null && sink != null) {
                    glView.queueEvent(() -> {
                        try {
                            source.RemoveAllSinks();
                            if (sLandmarkDebugFilter != null) {
                                sLandmarkDebugFilter.RemoveAllSinks();
                            }
                            source.AddSink(sink);
                            BravevelSinkSurface surface = glView.getSinkSurface();
                            if (surface != null) {
                                source.AddSink(surface);
                            }
                        } catch (Throwable ignored) {
                        }
                    });
                }
            }
        }
    }

    /**
     * Same wiring as enableLandmarkDebugOverlay, for the glow filter.
     */
    public static synchronized void enableLandmarkGlowFilter(boolean enabled) {
        BravevelGLView glView = getCurrentGLView();
        if (enabled) {
            if (glView == null)
                return;

            BravevelSourceRawData source = glView.getSourceRawData();
            BravevelSinkRawData sink = glView.getSinkRender();
            if (source == null || sink == null)
                return;

            if (sLandmarkGlowFilter == null) {
                sLandmarkGlowFilter = BravevelFilter.Create("LandmarkGlowFilter");
            }
            if (sLandmarkGlowFilter == null)
                return;

            BravevelFilter filter = sLandmarkGlowFilter;
            glView.queueEvent(() -> {
                try {
                    source.RemoveAllSinks();
                    filter.RemoveAllSinks();
                    source.AddSink(filter);
                    filter.AddSink(sink);
                } catch (Throwable ignored) {
                }
            });

            try {
                BravevelFilterEngine.setBeautyFilters(filter);
                BravevelFilterEngine.setFDMinSkip(1);
            } catch (Throwable t) {
            }
        } else {

            try {
                BravevelFilterEngine.setBeautyFilters(null);
                BravevelFilterEngine.setFDMinSkip(3);
            } catch (Throwable t) {
            }

            if (glView != null) {
                BravevelSourceRawData source = glView.getSourceRawData();
                BravevelSinkRawData sink = glView.getSinkRender();
                if (source != null && sink != null) {
                    glView.queueEvent(() -> {
                        try {
                            source.RemoveAllSinks();
                            if (sLandmarkGlowFilter != null) {
                                sLandmarkGlowFilter.RemoveAllSinks();
                            }
                            source.AddSink(sink);
                            BravevelSinkSurface surface = glView.getSinkSurface();
                            if (surface != null) {
                                source.AddSink(surface);
                            }
                        } catch (Throwable ignored) {
                        }
                    });
                }
            }
        }
    }

    /**
     * Does nothing until enableEyeColoringFilter has created the filter.
     */
    public static void setEyeColor(float red, float green, float blue) {
        if (sEyeColoringFilter != null) {
            sEyeColoringFilter.SetEyeColor(red, green, blue);
        }
    }

    public static void setEyeColorIntensity(float intensity) {
        if (sEyeColoringFilter != null) {
            sEyeColoringFilter.SetEyeColorIntensity(intensity);
        }
    }

    /**
     * The default color 0.3, 0.6, 1.0 and intensity 0.7 are reapplied on every enable, not only on
     * creation, so earlier setEyeColor values are replaced.
     */
    public static synchronized void enableEyeColoringFilter(boolean enabled) {
        BravevelGLView glView = getCurrentGLView();
        if (enabled) {
            if (glView == null)
                return;

            BravevelSourceRawData source = glView.getSourceRawData();
            BravevelSinkRawData sink = glView.getSinkRender();
            if (source == null || sink == null)
                return;

            if (sEyeColoringFilter == null) {
                sEyeColoringFilter = BravevelFilter.Create("EyeColoringFilter");
            }
            if (sEyeColoringFilter == null)
                return;

            try {
                sEyeColoringFilter.SetEyeColor(0.3f, 0.6f, 1.0f);
                sEyeColoringFilter.SetEyeColorIntensity(0.7f);
            } catch (Throwable t) {
            }

            BravevelFilter filter = sEyeColoringFilter;
            glView.queueEvent(() -> {
                try {
                    source.RemoveAllSinks();
                    filter.RemoveAllSinks();
                    source.AddSink(filter);
                    filter.AddSink(sink);
                } catch (Throwable ignored) {
                }
            });

            try {
                BravevelFilterEngine.setBeautyFilters(filter);
                BravevelFilterEngine.setFDMinSkip(1);
            } catch (Throwable t) {
            }
        } else {

            try {
                BravevelFilterEngine.setBeautyFilters(null);
                BravevelFilterEngine.setFDMinSkip(3);
            } catch (Throwable t) {
            }

            if (glView != null) {
                BravevelSourceRawData source = glView.getSourceRawData();
                BravevelSinkRawData sink = glView.getSinkRender();
                if (source != null && sink != null) {
                    glView.queueEvent(() -> {
                        try {
                            source.RemoveAllSinks();
                            if (sEyeColoringFilter != null) {
                                sEyeColoringFilter.RemoveAllSinks();
                            }
                            source.AddSink(sink);
                            BravevelSinkSurface surface = glView.getSinkSurface();
                            if (surface != null) {
                                source.AddSink(surface);
                            }
                        } catch (Throwable ignored) {
                        }
                    });
                }
            }
        }
    }

    /**
     * Does nothing until enableEyeshadowFilter has created the filter.
     */
    public static void setEyeshadowColor(float red, float green, float blue) {
        if (sEyeshadowFilter != null) {
            sEyeshadowFilter.SetEyeshadowColor(red, green, blue);
        }
    }

    public static void setEyeshadowIntensity(float intensity) {
        if (sEyeshadowFilter != null) {
            sEyeshadowFilter.SetEyeshadowIntensity(intensity);
        }
    }

    /**
     * Defaults of 1.0, 1.0, 1.0 and intensity 0.8 are reapplied on every enable. Unlike the other
     * enable* methods, the view's sink surface, read at call time, is attached to the filter's
     * output as well.
     */
    public static synchronized void enableEyeshadowFilter(boolean enabled) {
        BravevelGLView glView = getCurrentGLView();
        if (enabled) {
            if (glView == null)
                return;

            BravevelSourceRawData source = glView.getSourceRawData();
            BravevelSinkRawData sink = glView.getSinkRender();
            if (source == null || sink == null)
                return;

            if (sEyeshadowFilter == null) {
                sEyeshadowFilter = BravevelFilter.CreateEyeshadowFilter();
            }
            if (sEyeshadowFilter == null)
                return;

            try {
                sEyeshadowFilter.SetEyeshadowColor(1.0f, 1.0f, 1.0f);
                sEyeshadowFilter.SetEyeshadowIntensity(0.8f);
            } catch (Throwable t) {
            }

            BravevelFilter filter = sEyeshadowFilter;
            BravevelSinkSurface surface = glView.getSinkSurface();
            glView.queueEvent(() -> {
                try {
                    source.RemoveAllSinks();
                    filter.RemoveAllSinks();
                    source.AddSink(filter);
                    filter.AddSink(sink);
                    if (surface != null) {
                        filter.AddSink(surface);
                    }
                } catch (Throwable ignored) {
                }
            });

            try {
                BravevelFilterEngine.setBeautyFilters(filter);
                BravevelFilterEngine.setFDMinSkip(1);
            } catch (Throwable t) {
            }
        } else {

            try {
                BravevelFilterEngine.setBeautyFilters(null);
                BravevelFilterEngine.setFDMinSkip(3);
            } catch (Throwable t) {
            }

            if (glView != null) {
                BravevelSourceRawData source = glView.getSourceRawData();
                BravevelSinkRawData sink = glView.getSinkRender();
                if (source != null && sink != null) {
                    glView.queueEvent(() -> {
                        try {
                            source.RemoveAllSinks();
                            if (sEyeshadowFilter != null) {
                                sEyeshadowFilter.RemoveAllSinks();
                            }
                            source.AddSink(sink);
                            BravevelSinkSurface surface = glView.getSinkSurface();
                            if (surface != null) {
                                source.AddSink(surface);
                            }
                        } catch (Throwable ignored) {
                        }
                    });
                }
            }
        }
    }

    /**
     * Does nothing until enableTeethWhiteningFilter has created the filter.
     */
    public static void setTeethWhiteningIntensity(float intensity) {
        if (sTeethWhiteningFilter != null) {
            sTeethWhiteningFilter.SetTeethWhiteningIntensity(intensity);
        }
    }

    public static void setTeethWhiteningStrength(float strength) {
        if (sTeethWhiteningFilter != null) {
            sTeethWhiteningFilter.SetTeethWhiteningStrength(strength);
        }
    }

    /**
     * Intensity and strength of 0.6 are reapplied on every enable. Wiring and disable mirror the
     * eye coloring filter.
     */
    public static synchronized void enableTeethWhiteningFilter(boolean enabled) {
        BravevelGLView glView = getCurrentGLView();
        if (enabled) {
            if (glView == null)
                return;

            BravevelSourceRawData source = glView.getSourceRawData();
            BravevelSinkRawData sink = glView.getSinkRender();
            if (source == null || sink == null)
                return;

            if (sTeethWhiteningFilter == null) {
                sTeethWhiteningFilter = BravevelFilter.Create("TeethWhiteningFilter");
            }
            if (sTeethWhiteningFilter == null)
                return;

            try {
                sTeethWhiteningFilter.SetTeethWhiteningIntensity(0.6f);
                sTeethWhiteningFilter.SetTeethWhiteningStrength(0.6f);
            } catch (Throwable t) {
            }

            BravevelFilter filter = sTeethWhiteningFilter;
            glView.queueEvent(() -> {
                try {
                    source.RemoveAllSinks();
                    filter.RemoveAllSinks();
                    source.AddSink(filter);
                    filter.AddSink(sink);
                } catch (Throwable ignored) {
                }
            });

            try {
                BravevelFilterEngine.setBeautyFilters(filter);
                BravevelFilterEngine.setFDMinSkip(1);
            } catch (Throwable t) {
            }
        } else {

            try {
                BravevelFilterEngine.setBeautyFilters(null);
                BravevelFilterEngine.setFDMinSkip(3);
            } catch (Throwable t) {
            }

            if (glView != null) {
                BravevelSourceRawData source = glView.getSourceRawData();
                BravevelSinkRawData sink = glView.getSinkRender();
                if (source != null && sink != null) {
                    glView.queueEvent(() -> {
                        try {
                            source.RemoveAllSinks();
                            if (sTeethWhiteningFilter != null) {
                                sTeethWhiteningFilter.RemoveAllSinks();
                            }
                            source.AddSink(sink);
                            BravevelSinkSurface surface = glView.getSinkSurface();
                            if (surface != null) {
                                source.AddSink(surface);
                            }
                        } catch (Throwable ignored) {
                        }
                    });
                }
            }
        }
    }

    public static void setLicenseStatusCallback(LicenseStatusCallback callback) {
        // Not called on registration; the callback only receives notifications issued afterwards.
        sLicenseCallback = callback;
    }

    public static String getLicenseStatus() {
        return sLicenseStatus;
    }

    public static String getLicenseKey() {
        return sStoredLicenseKey;
    }

    /**
     * Enabling starts a new measurement window from now with a zero frame count.
     */
    public static void setPerformanceMonitoringEnabled(boolean enabled) {
        sPerformanceMonitoringEnabled = enabled;
        if (enabled) {
            sLastFpsReport = System.currentTimeMillis();
            sFrameCount = 0;
        }
    }

    public static void setTexturePoolEnabled(boolean enabled) {
        try {
            nativeSetTexturePoolEnabled(enabled);
        } catch (Throwable t) {
        }
    }

    /**
     * Requires the context from Init and returns false if the pipeline fails to initialize. Unlike
     * initFaceDetectionInternal, it does not enable the face detector or send the frame skip
     * setting.
     */
    public static boolean enableTFLiteDetector() {
        if (sAppContext == null) {
            return false;
        }
        if (!BravevelFilterEngine.initTFLitePipeline(sAppContext.getAssets())) {
            return false;
        }
        BravevelFilterEngine.enableTFLitePipeline(true);
        return true;
    }

    public static void disableTFLiteDetector() {
        // The pipeline is switched off before it is shut down.
        BravevelFilterEngine.enableTFLitePipeline(false);
        BravevelFilterEngine.shutdownTFLitePipeline();
    }

    public static boolean isTFLiteDetectorEnabled() {
        return BravevelFilterEngine.isTFLitePipelineEnabled();
    }

    public static float[] getTFLitePerformanceStats() {
        return BravevelFilterEngine.getTFLiteStats();
    }

    private static void applyFrameSkipSetting() {

        // Frame skipping on sends a minimum skip of 2, off sends 1.
        int minSkip = sFrameSkippingEnabled ? 2 : 1;

        BravevelFilterEngine.setFDMinSkip(minSkip);
    }

    public static void setFrameSkippingEnabled(boolean enabled) {
        sFrameSkippingEnabled = enabled;

        applyFrameSkipSetting();
    }

    public static boolean isFrameSkippingEnabled() {
        return sFrameSkippingEnabled;
    }

    public static boolean isBackgroundSegmentationEnabled() {
        return sBackgroundSegmentationEnabled;
    }

    /**
     * Enabling needs a valid license, advanced filters, the active game cleared, and
     * BravevelBackgroundPolicy.requestManual() to succeed. Any refusal returns without changing
     * state, while disabling always goes through. Segmentation is initialized once and is enabled
     * even when that initialization fails.
     */
    public static void setBackgroundBlurEnabled(boolean enabled) {
        if (enabled) {
            if (!sIsLicenseValid || !nativeIsAdvancedFiltersEnabled()) {
                return;
            }
            if (!BravevelEffectsEngine.clearActiveGameForNonGameVisual()) {
                return;
            }
            if (!BravevelBackgroundPolicy.requestManual()) {
                return;
            }
        }
        if (!enabled) {
            BravevelBackgroundPolicy.clearManual();
        }

        // The flag is set before segmentation is initialized, and initialization failure does not
        // undo it.
        sBackgroundSegmentationEnabled = enabled;

        if (enabled) {
            if (sAppContext != null) {
                // The initialized flag is set only on success, so a failed attempt is repeated the
                // next time blur is enabled.
                if (!sTFLiteSegmentationInitialized) {
                    if (BravevelFilterEngine.initTFLiteSegmentation(
                            sAppContext.getAssets(),
                            sAppContext.getCacheDir().getAbsolutePath())) {
                        sTFLiteSegmentationInitialized = true;
                    }
                }
            }

            BravevelFilterEngine.enableBackgroundSegmentation(true);
        } else {
            BravevelFilterEngine.enableBackgroundSegmentation(false);
        }
    }

    public static void setBackgroundBlurStrength(float strength) {
        if (!sIsLicenseValid || !nativeIsAdvancedFiltersEnabled()) return;
        // Clamps into 0..1, so 1.4 becomes 1.0 and -0.2 becomes 0.0. Nothing is stored without a
        // license and advanced filters.
        sBackgroundBlurStrength = Math.max(0.0f, Math.min(1.0f, strength));
        BravevelFilterEngine.setBackgroundBlurStrength(sBackgroundBlurStrength);
    }

    /**
     * Enables segmentation first when it is off. The copy buffer holds width*height*4 bytes, which
     * matches a bitmap with 4 bytes per pixel.
     */
    public static void setBackgroundImage(android.graphics.Bitmap bitmap) {
        if (!sIsLicenseValid || !nativeIsAdvancedFiltersEnabled()) return;
        if (bitmap == null) return;
        if (!BravevelEffectsEngine.clearActiveGameForNonGameVisual()) return;

        if (!sBackgroundSegmentationEnabled) {
            setBackgroundBlurEnabled(true);
        }

        int width = bitmap.getWidth();
        int height = bitmap.getHeight();

        java.nio.ByteBuffer buffer = java.nio.ByteBuffer.allocate(width * height * 4);
        bitmap.copyPixelsToBuffer(buffer);
        byte[] rgbaData = buffer.array();

        BravevelFilterEngine.setBackgroundImage(rgbaData, width, height);
    }

    /**
     * Draws the ARGB color into a 1x1 bitmap, copies its 4 pixel bytes, recycles the bitmap and
     * sends the bytes as a 1x1 background image.
     */
    public static void setBackgroundColor(int color) {
        if (!sIsLicenseValid || !nativeIsAdvancedFiltersEnabled()) return;
        if (!BravevelEffectsEngine.clearActiveGameForNonGameVisual()) return;

        if (!sBackgroundSegmentationEnabled) {
            setBackgroundBlurEnabled(true);
        }

        android.graphics.Bitmap bitmap = android.graphics.Bitmap.createBitmap(1, 1, android.graphics.Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);

        java.nio.ByteBuffer buffer = java.nio.ByteBuffer.allocate(4);
        bitmap.copyPixelsToBuffer(buffer);
        byte[] rgbaData = buffer.array();
        bitmap.recycle();

        BravevelFilterEngine.setBackgroundImage(rgbaData, 1, 1);
    }

    /**
     * No license check: it drops the manual background request, turns segmentation off and clears
     * any background image.
     */
    public static void clearBackground() {
        BravevelBackgroundPolicy.clearManual();
        sBackgroundSegmentationEnabled = false;
        BravevelFilterEngine.enableBackgroundSegmentation(false);
        BravevelFilterEngine.clearBackgroundImage();
    }

    public static void cancelPendingBuiltInMakeup() {
        // Runs inside the visual-mode barrier. The generation bump in
        // cancelBuiltInMakeupHandoffState makes any pending timeout or AR-clear callback a no-op.
        BravevelEffectsEngine.runVisualModeBarrier(Bravevel::cancelBuiltInMakeupHandoffState);
    }

    private static void cancelBuiltInMakeupHandoffState() {
        synchronized (sBuiltInMakeupHandoffLock) {
            // Bumping the generation first means every completion started before this cancel fails
            // its generation check.
            sBuiltInMakeupHandoffGeneration += 1L;
            sPendingBuiltInMakeupMutations.clear();
            sBuiltInMakeupHandoffInFlight = false;
            sBuiltInMakeupHandoffHadAR = false;
            sBuiltInMakeupVisualOrder = 0L;
        }
    }

    public static void cancelPendingBuiltInMakeupForPackage() {
        BravevelEffectsEngine.runVisualModeBarrier(Bravevel::cancelBuiltInMakeupHandoffState);
    }

    private static void enqueueBuiltInMakeupMutationLocked(Runnable mutation) {
        // Evicts from the head until there is room, so the newest mutations survive.
        while (sPendingBuiltInMakeupMutations.size() >= MAX_PENDING_BUILT_IN_MUTATIONS) {
            sPendingBuiltInMakeupMutations.pollFirst();
        }
        sPendingBuiltInMakeupMutations.addLast(mutation);
    }

    private static boolean isBuiltInMakeupLicensed() {
        // Passes two values to the policy: the license flag, and whether the license is valid and
        // native beauty is enabled.
        return BuiltInMakeupPolicy.requireEnabled(
                sIsLicenseValid,
                sIsLicenseValid && nativeIsBeautyEnabled());
    }

    private static void markBuiltInBeautyActive() {
        sHasActiveBeautyFilters = true;
        BravevelEffectsEngine.notifyBeautyFiltersApplied();
    }

    /**
     * Returns false when the policy refuses or exclusivity fails. On success it marks beauty
     * active and notifies the effects engine.
     */
    public static boolean prepareBuiltInMakeup() {
        if (!BuiltInMakeupPolicy.requireEnabled(sIsLicenseValid, sIsLicenseValid && nativeIsBeautyEnabled())) {
            return false;
        }
        if (!ensureBeautyExclusive()) {
            return false;
        }
        sHasActiveBeautyFilters = true;
        BravevelEffectsEngine.notifyBeautyFiltersApplied();
        return true;
    }

    /**
     * When research lips composition is active, the mutation runs at once unless a package
     * transition is in flight. Otherwise, inside the barrier, it takes a request id, marks the
     * handoff in flight, records whether AR is active, bumps the generation and queues the
     * mutation. The one-element arrays let the barrier lambda write results back, since lambda
     * captures must be effectively final.
     */
    public static void runBuiltInMakeupApply(Runnable apply) {
        if (apply == null || !isBuiltInMakeupLicensed()) {
            return;
        }

        if (BravevelEffectsEngine.isResearchLipsCompositionActive()) {
            if (BravevelEffectsEngine.isPackageTransitionInFlight()) return;
            markBuiltInBeautyActive();
            runBuiltInMakeupMutationSafely(apply);
            return;
        }

        final long[] requestId = {0L};
        final boolean[] queued = {false};
        final long[] handoffGeneration = {0L};
        BravevelEffectsEngine.runVisualModeBarrier(() -> {
            requestId[0] = BravevelEffectsEngine.beginBuiltInBeautyRequest();
            synchronized (sBuiltInMakeupHandoffLock) {
                sBuiltInMakeupHandoffInFlight = true;
                sBuiltInMakeupHandoffHadAR |=
                        BravevelEffectsEngine.hasActiveAREffect();
                sBuiltInMakeupVisualOrder = requestId[0];
                sBuiltInMakeupHandoffGeneration += 1L;
                handoffGeneration[0] = sBuiltInMakeupHandoffGeneration;
                enqueueBuiltInMakeupMutationLocked(apply);
                queued[0] = true;
            }
        });
        long id = requestId[0];
        // If the barrier did not run the lambda before returning, nothing was queued. The mutation
        // then runs only while this request is current and no handoff holds the slot.
        if (!queued[0]) {
            BravevelEffectsEngine.runBuiltInBeautyMutationIfCurrent(id, () -> {
                synchronized (sBuiltInMakeupHandoffLock) {
                    if (sBuiltInMakeupHandoffInFlight
                            || sBuiltInMakeupVisualOrder != id) {
                        return;
                    }
                    markBuiltInBeautyActive();
                    runBuiltInMakeupMutationSafely(apply);
                }
            });
            return;
        }

        // Queued mutations run later, when the handoff completes.
        scheduleBuiltInMakeupHandoff(handoffGeneration[0], id);
    }

    /**
     * No license check: while a handoff is in flight the follow-up joins the queue, otherwise it
     * runs at once. Because synchronized locks are reentrant, calling this from a mutation that is
     * running under the handoff lock does not deadlock, and the follow-up is drained in the same
     * loop.
     */
    public static void runBuiltInMakeupFollowUp(Runnable followUp) {
        if (followUp == null) return;
        synchronized (sBuiltInMakeupHandoffLock) {
            if (sBuiltInMakeupHandoffInFlight) {
                enqueueBuiltInMakeupMutationLocked(followUp);
                return;
            }
        }
        runBuiltInMakeupMutationSafely(followUp);
    }

    /**
     * Returns true when the follow-up was queued or run. It returns false for an unlicensed call,
     * a package transition, an active AR effect, or when the matching surface is not active: 3
     * dark circle, 2 foundation, 1 freckles, anything else contour.
     */
    private static boolean tryRunSurfaceFollowUp(Runnable followUp, int surface) {
        if (followUp == null || !isBuiltInMakeupLicensed()) return false;
        final boolean[] queuedOrRun = {false};
        BravevelEffectsEngine.runVisualModeBarrier(() -> {
            synchronized (sBuiltInMakeupHandoffLock) {
                if (sBuiltInMakeupHandoffInFlight) {
                    enqueueBuiltInMakeupMutationLocked(followUp);
                    queuedOrRun[0] = true;
                    return;
                }
                if (BravevelEffectsEngine.isPackageTransitionInFlight()
                        || BravevelEffectsEngine.hasActiveAREffect()) {
                    return;
                }
                boolean active = surface == 3
                        ? BravevelFilterEngine.isDarkCircleActive()
                        : surface == 2
                        ? BravevelFilterEngine.isFoundationActive()
                        : surface == 1
                        ? BravevelFilterEngine.isFrecklesActive()
                        : BravevelFilterEngine.isContourHighlighterActive();
                if (active) {
                    runBuiltInMakeupMutationSafely(followUp);
                    queuedOrRun[0] = true;
                }
            }
        });
        return queuedOrRun[0];
    }

    public static boolean tryRunSurfaceFollowUp(Runnable followUp, boolean freckles) {
        // Maps freckles to surface 1 and everything else to surface 0 (contour).
        return tryRunSurfaceFollowUp(followUp, freckles ? 1 : 0);
    }

    public static boolean tryRunContourFollowUp(Runnable followUp) {
        return tryRunSurfaceFollowUp(followUp, false);
    }

    public static boolean tryRunFoundationFollowUp(Runnable followUp) {
        return tryRunSurfaceFollowUp(followUp, 2);
    }

    public static boolean tryRunDarkCircleFollowUp(Runnable followUp) {
        return tryRunSurfaceFollowUp(followUp, 3);
    }

    /**
     * Any Throwable from the mutation is caught, and beauty is marked inactive only if nothing
     * active remains.
     */
    private static void runBuiltInMakeupMutationSafely(Runnable mutation) {
        try {
            mutation.run();
        } catch (Throwable e) {
            onBuiltInMakeupCreationFailed();
        }
    }

    /**
     * Posts the timeout before asking for the AR clear. The timeout, success and error paths all
     * call completeBuiltInMakeupHandoff with the same generation and order, so whichever runs
     * first wins and the others fail its in-flight or generation checks. A synchronous throw is
     * treated as an immediate failure.
     */
    private static void scheduleBuiltInMakeupHandoff(
            long generation,
            long visualOrder) {
        sBuiltInMakeupHandoffHandler.postDelayed(
                () -> completeBuiltInMakeupHandoff(
                        generation,
                        visualOrder,
                        "Timed out waiting for the AR graph handoff"),
                BUILT_IN_HANDOFF_TIMEOUT_MS);
        try {
            BravevelEffectsEngine.clearAREffectForBuiltIn(
                    visualOrder,
                    new BravevelEffectsEngine.EffectCallback() {
                        @Override
                        public void onSuccess() {
                            completeBuiltInMakeupHandoff(
                                    generation,
                                    visualOrder,
                                    null);
                        }

                        @Override
                        public void onError(String error) {
                            completeBuiltInMakeupHandoff(
                                    generation,
                                    visualOrder,
                                    error);
                        }
                    });
        } catch (Throwable e) {
            String message = e.getMessage();
            completeBuiltInMakeupHandoff(
                    generation,
                    visualOrder,
                    message != null ? message : e.getClass().getSimpleName());
        }
    }

    /**
     * Stale calls return at once. A failure drops the queue, clears the flags and bumps the
     * generation. On success the request must still be current, then beauty owned by the effect is
     * cleared if AR was seen, and the queue is drained one mutation at a time.
     */
    private static void completeBuiltInMakeupHandoff(
            long generation,
            long visualOrder,
            String failure) {
        synchronized (sBuiltInMakeupHandoffLock) {
            if (!sBuiltInMakeupHandoffInFlight
                    || generation != sBuiltInMakeupHandoffGeneration
                    || visualOrder != sBuiltInMakeupVisualOrder) {
                return;
            }
        }

        if (failure != null) {
            synchronized (sBuiltInMakeupHandoffLock) {
                // The generation is checked again because the lock was released after the first
                // check.
                if (generation != sBuiltInMakeupHandoffGeneration) {
                    return;
                }
                sPendingBuiltInMakeupMutations.clear();
                sBuiltInMakeupHandoffInFlight = false;
                sBuiltInMakeupHandoffHadAR = false;
                sBuiltInMakeupVisualOrder = 0L;
                sBuiltInMakeupHandoffGeneration += 1L;
            }
            return;
        }

        if (!BravevelEffectsEngine.isBuiltInBeautyRequestCurrent(visualOrder)) {
            cancelPendingBuiltInMakeup();
            return;
        }

        boolean clearBeautyBeforeApply;
        synchronized (sBuiltInMakeupHandoffLock) {
            if (generation != sBuiltInMakeupHandoffGeneration) return;
            // Reading and resetting the flag under the lock means the effect-owned cleanup happens
            // at most once per handoff.
            clearBeautyBeforeApply = sBuiltInMakeupHandoffHadAR;
            sBuiltInMakeupHandoffHadAR = false;
        }

        if (clearBeautyBeforeApply) {
            try {
                BravevelFilterEngine.clearAllEngineBeauty();
                BravevelFilterEngine.clearReshapes();
            } catch (Throwable t) {
                String message = t.getMessage();
                // A cleanup failure recurses down the failure path, which resets the handoff state
                // before returning.
                completeBuiltInMakeupHandoff(
                        generation,
                        visualOrder,
                        "Effect-owned beauty cleanup failed"
                                + (message != null ? ": " + message : ""));
                return;
            }
        }

        // Cleanup can take long enough for a newer request to replace this one, so currency is
        // checked again before draining.
        if (!BravevelEffectsEngine.isBuiltInBeautyRequestCurrent(visualOrder)) {
            cancelPendingBuiltInMakeup();
            return;
        }

        final boolean[] handled = {false};
        while (true) {
            final Runnable mutation;
            synchronized (sBuiltInMakeupHandoffLock) {
                if (generation != sBuiltInMakeupHandoffGeneration
                        || visualOrder != sBuiltInMakeupVisualOrder) {
                    return;
                }
                // Mutations are taken one at a time so that follow-ups queued while an earlier
                // mutation runs are drained in the same loop. An empty queue ends the handoff.
                mutation = sPendingBuiltInMakeupMutations.pollFirst();
                if (mutation == null) {
                    sBuiltInMakeupHandoffInFlight = false;
                    sBuiltInMakeupVisualOrder = 0L;
                    return;
                }
            }
            synchronized (sBuiltInMakeupHandoffLock) {
                if (generation != sBuiltInMakeupHandoffGeneration) return;
            }
            final boolean[] mutationRan = {false};
            // Each mutation re-checks generation and order under the lock before it runs, and
            // beauty is marked active only before the first one. Draining stops if the engine
            // refuses the request or the mutation did not run.
            if (!BravevelEffectsEngine.runBuiltInBeautyMutationIfCurrent(
                    visualOrder,
                    () -> {
                        synchronized (sBuiltInMakeupHandoffLock) {
                            if (generation != sBuiltInMakeupHandoffGeneration
                                    || visualOrder
                                    != sBuiltInMakeupVisualOrder) {
                                return;
                            }
                            mutationRan[0] = true;
                            if (!handled[0]) {
                                markBuiltInBeautyActive();
                                handled[0] = true;
                            }
                            runBuiltInMakeupMutationSafely(mutation);
                        }
                    })
                    || !mutationRan[0]) {
                return;
            }
        }
    }

    public static boolean ensureBravevelExclusive() {
        return ensureBravevelExclusive(false);
    }

    /**
     * Tears down wrapper beauty, engine beauty (or only prepares for a package switch), reshapes
     * and hair coloring. If any of them was active it also clears face detection, sets the minimum
     * skip to 3 and marks beauty cleared. Returns whether anything was active; a failure during
     * teardown returns false.
     */
    private static boolean ensureBravevelExclusive(boolean allowPreviousVariableBeauty) {
        boolean hadAny = false;
        try {
            boolean beautyFilters = BravevelWrapper.hasActiveBeautyFilters();

            boolean hairColoring = sHairColoringEnabled;

            hadAny = beautyFilters || sHasActiveBeautyFilters || hairColoring;

            if (beautyFilters) {
                BravevelWrapper.destroyBeautyFilters();
                nativeRemoveAllBeautyFilters();

                try {
                    setBeautyRoot(null);
                } catch (Throwable ignored) {
                }
            }

            if (allowPreviousVariableBeauty) {
                BravevelFilterEngine.prepareBeautyPackageSwitch();
            } else {
                BravevelFilterEngine.clearAllEngineBeauty();
            }
            BravevelFilterEngine.clearReshapes();

            if (hairColoring) {
                BravevelFilterEngine.enableHairColoring(false);
                sHairColoringEnabled = false;
            }
        } catch (Throwable ignored) {
            return false;
        }

        if (hadAny) {
            try {
                clearFaceDetectionFlag();

                try {
                    BravevelFilterEngine.setFDMinSkip(3);
                } catch (Throwable ignored) {
                }

                sHasActiveBeautyFilters = false;
                BravevelEffectsEngine.notifyBeautyFiltersCleared();
            } catch (Throwable ignored) {
            }
        }
        return hadAny;
    }

    /**
     * Refuses while a handoff or package transition is in flight, or when an active AR effect
     * cannot be cleared; research lips composition lets AR stay. On success it marks beauty active
     * and notifies, and that happens before the caller applies anything.
     */
    public static boolean ensureBeautyExclusive() {
        synchronized (sBuiltInMakeupHandoffLock) {
            if (sBuiltInMakeupHandoffInFlight) return false;
        }
        if (BravevelEffectsEngine.isPackageTransitionInFlight()) return false;
        try {
            if (BravevelEffectsEngine.hasActiveAREffect()
                    && !BravevelEffectsEngine.isResearchLipsCompositionActive()) {
                if (!BravevelEffectsEngine.clearAREffectForBuiltIn()) return false;
            }
        } catch (Throwable ignored) {
            return false;
        }

        sHasActiveBeautyFilters = true;
        BravevelEffectsEngine.notifyBeautyFiltersApplied();
        return true;
    }

    public static boolean ensureBeautyPackageExclusive() {
        // Same teardown as ensureBravevelExclusive, but variable beauty is only prepared for a
        // package switch instead of being cleared.
        return ensureBravevelExclusive(true);
    }

    /**
     * Clears the active flag only when the wrapper, the makeup manager and the eye lens are all
     * inactive, so a failure does not hide filters that are still running.
     */
    public static void onBuiltInMakeupCreationFailed() {
        if (!BravevelWrapper.hasActiveBeautyFilters()
                && !BravevelFilterEngine.hasBuiltInMakeupManager()
                && !BravevelFilterEngine.isEyeLensActive()) {
            sHasActiveBeautyFilters = false;
            BravevelEffectsEngine.notifyBeautyFiltersCleared();
        }
    }

    public static void onBuiltInMakeupCleared() {
        // Recomputes the flag from the three sources that can still be active, and notifies only
        // when none is.
        sHasActiveBeautyFilters = BravevelWrapper.hasActiveBeautyFilters()
                || BravevelFilterEngine.hasBuiltInMakeupManager()
                || BravevelFilterEngine.isEyeLensActive();
        if (!sHasActiveBeautyFilters) {
            BravevelEffectsEngine.notifyBeautyFiltersCleared();
        }
    }

    /**
     * Unregisters the root, stops detection and destroys the wrapper group. The active flag is
     * then set from the makeup manager alone. The framebuffer cache is cleared on the GL thread
     * when a view exists, because GL work must run on the thread that owns the context, and
     * directly otherwise.
     */
    public static void removeAllBeautyFilters() {
        if (!sIsLicenseValid) {
            return;
        }
        BravevelFilterEngine.setBeautyFilters(null);

        disableFaceDetection();

        try {
            BravevelWrapper.destroyBeautyFilters();
        } catch (Throwable ignored) {
        }

        sHasActiveBeautyFilters = BravevelFilterEngine.hasBuiltInMakeupManager();
        if (!sHasActiveBeautyFilters) {
            BravevelEffectsEngine.notifyBeautyFiltersCleared();
        }

        GLSurfaceView gl = sCurrentGLView;
        if (gl != null) {
            try {
                gl.queueEvent(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            nativeClearFramebufferCache();
                        } catch (Throwable ignored) {
                        }
                    }
                });
            } catch (Throwable ignored) {
            }
        } else {
            try {
                nativeClearFramebufferCache();
            } catch (Throwable ignored) {
            }
        }
    }

    public static Context getApplicationContext() {
        return sAppContext;
    }

    /**
     * The callback gate is invalidated first, so native callbacks already on their way are dropped
     * before the state they would change is reset. The filters and the current GL view are not
     * touched.
     */
    public static void resetInitializationState() {
        sLicenseCallbackGate.invalidate();
        try {
            nativeClearLicenseCallback();
        } catch (Throwable ignored) {
        }
        sInitializationGate.reset();
        sAppContext = null;
        sStoredLicenseKey = null;
        sIsLicenseValid = false;
        sLicenseStatus = "UNVERIFIED";
        sLicenseCallback = null;
        cancelPendingBuiltInMakeup();
        sHasActiveBeautyFilters = false;
        BravevelBackgroundPolicy.setAdvancedFiltersLicensed(false);
    }

    /**
     * Saves the key, resets the status to unverified and tells the callback. On a true native
     * result, callbacks for this generation are accepted and sIsLicenseValid stays false until
     * onLicenseStatusChanged reports valid. On false, the generation is rejected and the native
     * error becomes the status. If registration throws, the gate is invalidated and the exception
     * leaves Init.
     */
    private static void initializeLicense(Context context, String licenseKey) {
        if (context == null || licenseKey == null) {
            return;
        }

        nativeSetContext(context);
        sStoredLicenseKey = licenseKey;
        sIsLicenseValid = false;
        sLicenseStatus = "UNVERIFIED";
        BravevelBackgroundPolicy.setAdvancedFiltersLicensed(false);
        long generation = sLicenseCallbackGate.beginVerification();
        // reverifyAcceptance is false here because the generation has not been accepted yet, so
        // delivery only checks that it is still current.
        notifyLicenseCallback(generation, false, "UNVERIFIED", false);

        boolean success = nativeInitWithLicense(licenseKey);

        if (success) {
            sLicenseCallbackGate.acceptCallbacks(generation);
            try {
                nativeSetLicenseCallback(generation);
            } catch (RuntimeException | Error e) {
                sLicenseCallbackGate.invalidate();
                try {
                    nativeClearLicenseCallback();
                } catch (Throwable ignored) {
                }
                throw e;
            }
        } else {
            sLicenseCallbackGate.rejectCallbacks(generation);
            try {
                nativeClearLicenseCallback();
            } catch (Throwable ignored) {
            }
            sIsLicenseValid = false;
            sLicenseStatus = nativeGetLicenseError();
            notifyLicenseCallback(generation, false, sLicenseStatus, false);
        }
    }

    /**
     * Drops stale generations, then updates the flags, the log and the background policy. Advanced
     * filters are enabled only when the license is valid and native advanced filters are on. Both
     * filter managers are refreshed before the callback, so a listener sees refreshed filters.
     */
    private static void onLicenseStatusChanged(long generation, boolean valid, String status) {
        if (!sLicenseCallbackGate.accepts(generation)) {
            return;
        }
        sIsLicenseValid = valid;
        sLicenseStatus = status;
        BravevelProductionLog.licenseStatus(status);
        BravevelBackgroundPolicy.setAdvancedFiltersLicensed(valid && nativeIsAdvancedFiltersEnabled());

        BravevelFilterManager.refreshFilters();

        com.bravevel.effect.BravevelFilterManager.refreshFilters();

        if (!valid) {
            if ("INVALID".equals(status)) {
            } else if ("EXPIRED".equals(status)) {
            }
        }

        notifyLicenseCallback(generation, valid, status, true);
    }

    /**
     * Takes a snapshot of the callback and decides at delivery time, because a posted runnable can
     * run after a reset or a replacement. Posted deliveries are dropped when the generation is no
     * longer accepted or current, or the callback field has changed.
     */
    private static void notifyLicenseCallback(
            long generation,
            boolean valid,
            String status,
            boolean reverifyAcceptance) {
        LicenseStatusCallback callback = sLicenseCallback;
        if (callback == null) {
            return;
        }

        Runnable deliver = () -> {
            boolean current = reverifyAcceptance
                    ? sLicenseCallbackGate.accepts(generation)
                    : sLicenseCallbackGate.isCurrent(generation);
            if (current && sLicenseCallback == callback) {
                callback.onLicenseStatusChanged(valid, status);
            }
        };
        // Runs inline on the main thread and posts otherwise, so listeners always run on the main
        // thread.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            deliver.run();
        } else {
            new Handler(Looper.getMainLooper()).post(deliver);
        }
    }

    /**
     * Ignored without a license. Disabling always goes through, while enabling needs
     * ensureBeautyExclusive to succeed. ensureBravevelExclusive later turns hair coloring off
     * through this flag.
     */
    public static void setHairColoringEnabled(boolean enabled) {
        if (!sIsLicenseValid) {
            return;
        }

        if (!enabled) {
            sHairColoringEnabled = false;
            BravevelFilterEngine.enableHairColoring(false);
            return;
        }

        if (!ensureBeautyExclusive()) {
            return;
        }

        sHairColoringEnabled = true;
        BravevelFilterEngine.enableHairColoring(true);
    }

    public static void setHairColor(float red, float green, float blue) {
        if (!sIsLicenseValid) {
            return;
        }
        BravevelFilterEngine.setHairColor(red, green, blue);
    }

    public static void setHairColorIntensity(float intensity) {
        if (!sIsLicenseValid) {
            return;
        }
        BravevelFilterEngine.setHairColorIntensity(intensity);
    }

    /**
     * The hex string is passed to the engine unchanged.
     */
    public static void setHairColor(String hexColor) {
        if (!sIsLicenseValid) {
            return;
        }
        BravevelFilterEngine.setHairColor(hexColor);
    }

    public static boolean isHairColoringEnabled() {
        return sHairColoringEnabled;
    }

    public void Destroy() {
    }
}
