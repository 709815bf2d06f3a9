/*
 * Connects a Dart method channel to the native effects SDK and to a Camera2 feed. Calls arrive in
 * onMethodCall on the main thread, and effect, makeup and download calls go to the SDK. Waits that
 * need an engine callback run on the single executor, and the answer is posted back to the main
 * thread. createTexturePreview builds a preview that draws into a Flutter SurfaceProducer and
 * starts processing through attemptDeferredStart. The camera starts once processing runs and the
 * preview's OES texture is reported, in either order. Most fields record which preview a signal
 * belongs to, so callbacks from a replaced preview are dropped; generation counters do the same
 * for GPU frames.
 */
package com.bravevel.bravevel_flutter

import android.app.Activity
import android.content.Context
import android.graphics.SurfaceTexture
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.Surface
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import com.bravevel.effect.BravevelEffects
import com.bravevel.effect.api.BravevelBeauty
import com.bravevel.effect.api.BravevelCloud
import com.bravevel.effect.api.BravevelPreviewView
import com.bravevel.effect.api.BravevelSDK
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.StandardMessageCodec
import io.flutter.view.TextureRegistry
import java.util.concurrent.CountDownLatch
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.jvm.internal.Ref

/**
 * The plugin class Flutter creates and calls. Flutter calls [onMethodCall] on the main thread;
 * every result is answered there, and background waits run on one executor. Events for Dart
 * (onPipelineReady, onCameraReady, onFirstFrame, onCameraError, onProcessingStopped) go out on
 * the same channel. While an activity is attached, its window holds the texture preview's view.
 */
class BravevelFlutterPlugin : FlutterPlugin, ActivityAware, MethodChannel.MethodCallHandler {

    companion object {
        const val CHANNEL = "bravevel_flutter"
        const val VIEW_TYPE = "bravevel_flutter/preview"
        /**
         * Default wait for clearPackage when Dart sends no timeoutMs, and the fixed wait for the
         * session retire in clearVisualGraph.
         */
        private const val CLEAR_WAIT_MS = 3_000L
        /**
         * A download holds the only executor thread for up to this long, so other executor tasks,
         * such as a clearVisualGraph wait, queue behind it.
         */
        private const val DOWNLOAD_WAIT_MS = 120_000L
    }

    internal lateinit var context: Context
    /**
     * Every channel answer, Dart event and CameraFeed callback goes through the main looper.
     */
    internal val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Single thread, so its waits run one at a time in submission order; it is created on engine
     * attach and shut down on detach.
     */
    private lateinit var executor: ExecutorService
    private var channel: MethodChannel? = null
    private var textureRegistry: TextureRegistry? = null
    /**
     * Non-null from the startCameraIfReady call that created a feed until the next
     * stopCameraHelper; startCameraIfReady checks it, so at most one feed exists.
     */
    private var camera: CameraFeed? = null
    private var activity: Activity? = null

    /** The current preview, on the platform-view or the texture path. */
    internal var previewView: BravevelPreviewView? = null
    internal var platformContainer: FrameLayout? = null
    internal var switchOverlayView: View? = null
    /**
     * While true, takeTexturePreviewOutOfWindow leaves the preview's parent alone.
     */
    internal var usingPlatformView = false
    /** The preview whose graph Dart cleared itself (clearVisualGraph) and has not changed since. */
    internal var sessionPreparedPreview: BravevelPreviewView? = null
    /**
     * The preview whose pipeline-ready event was last accepted; createTexturePreview resets it to
     * null.
     */
    internal var pipelineReadyView: BravevelPreviewView? = null
    /**
     * Written on the main thread and read on the GL thread by the frame-processed listener;
     * volatile lets that thread see the report and stop posting for later frames.
     */
    @Volatile internal var firstProcessedFrameView: BravevelPreviewView? = null
    /**
     * Keeps onCameraReady to one event per camera start cycle; stopCameraHelper(true) and
     * createTexturePreview clear it.
     */
    internal var cameraReadyNotified = false
    internal var pendingStartProcessing = false
    internal var isProcessingActive = false
    /**
     * Set when parkHostPreview pauses the view; while true, startCameraIfReady does nothing.
     */
    internal var isPreviewLifecyclePaused = false
    /**
     * The camera SurfaceTexture last reported by the current preview, with the view that reported
     * it; startCameraIfReady requires that view to still be previewView.
     */
    internal var oesReadySurfaceTexture: SurfaceTexture? = null
    internal var oesReadyView: BravevelPreviewView? = null
    /**
     * The view whose OES listeners are attached, so configurePreviewViewForCamera adds them once
     * per view.
     */
    internal var oesListenersBoundView: BravevelPreviewView? = null
    /**
     * True only while cleanup runs; attemptDeferredStart refuses to start processing meanwhile.
     */
    internal var cleanupInProgress = false

    internal var surfaceProducer: TextureRegistry.SurfaceProducer? = null
    internal var surface: Surface? = null
    internal var surfaceEpoch = 0L
    /** Set on the GL thread once a frame reached the surface of the current binding. */
    @Volatile internal var isSurfaceReady = false
    /**
     * Raised on every bind and every release; a frame callback compares the value it captured, so
     * only the latest binding can set isSurfaceReady.
     */
    @Volatile internal var gpuBindingGeneration = 0L
    /**
     * Raised only by releaseTextureOutput, so any frame callback captured before a release stays
     * stale.
     */
    @Volatile internal var gpuFrameGateGeneration = 0L
    internal var texturePreviewPaused = false
    /**
     * Set by parkHostPreview; while true, startCameraIfReady does nothing.
     */
    internal var isCameraPaused = false

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        context = binding.applicationContext
        textureRegistry = binding.textureRegistry
        // Daemon, so a thread blocked in a wait does not keep the process alive.
        executor = Executors.newSingleThreadExecutor { Thread(it, "BravevelFlutterPlugin").apply { isDaemon = true } }
        channel = MethodChannel(binding.binaryMessenger, CHANNEL).also { it.setMethodCallHandler(this) }
        binding.platformViewRegistry.registerViewFactory(
            VIEW_TYPE,
            PreviewViewFactory(this, StandardMessageCodec.INSTANCE),
        )
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        // Recording stops before releasePreview, because stopRecording finds its recorder through
        // the processed view and stopProcessing forgets that view.
        try { BravevelSDK.stopRecording(DisposeRecordingCallback()) } catch (_: Throwable) {}
        releasePreview()
        channel?.setMethodCallHandler(null)
        channel = null
        textureRegistry = null
        // Queued waits still run, but any later executor.execute throws
        // RejectedExecutionException.
        executor.shutdown()
    }

    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        activity = binding.activity
        // A texture preview made before this activity attached is put into its window now.
        holdTexturePreviewInWindow()
    }

    /**
     * Config changes take the full detach and attach path, so the preview view moves from the old
     * activity's window to the new one.
     */
    override fun onDetachedFromActivityForConfigChanges() = onDetachedFromActivity()

    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) = onAttachedToActivity(binding)

    override fun onDetachedFromActivity() {
        // The view is removed while the old activity is still known; after this,
        // holdTexturePreviewInWindow can only add it to a new one.
        takeTexturePreviewOutOfWindow()
        activity = null
    }

    /** A missing or mistyped argument is answered with INVALID_ARGUMENT. */
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        // Arguments are read inside the try, and createTexturePreview's require also throws
        // IllegalArgumentException, so both answer INVALID_ARGUMENT; other exception types, such
        // as the IllegalStateException for a missing registry, are not caught here.
        try {
            when (call.method) {
                "initialize" -> {
                    // The answer is whatever isInitialized reports after the call, so a refused
                    // key can answer false instead of an error.
                    BravevelEffects.initialize(context, call.string("licenseKey"))
                    result.success(BravevelEffects.isInitialized())
                }
                "applyEffect" -> applyEffect(call.string("path"), result)
                "clearPackage" -> clearPackage(
                    call.string("slot"),
                    call.argument<Boolean>("asBool") == true,
                    call.argument<Number>("timeoutMs")?.toLong() ?: CLEAR_WAIT_MS,
                    result,
                )
                "applyLipstick" -> makeup(result) {
                    // color is optional and passes null when absent, while style is required.
                    BravevelBeauty.applyLipstickStyle(call.int("style"), call.argument<Number>("color")?.toInt())
                }
                "applyEyeshadow" -> makeup(result) {
                    // Any Dart number is accepted for a float: an int intensity of 1 becomes 1.0f.
                    BravevelBeauty.applyEyeshadowStyle(call.int("style"), call.float("intensity"), call.float("r"), call.float("g"))
                }
                "applyBlusher" -> makeup(result) {
                    BravevelBeauty.applyBlusherStyle(call.int("style"), call.float("opacity"), call.float("r"), call.float("g"))
                }
                "applyEyebrow" -> makeup(result) {
                    BravevelBeauty.applyEyebrowStyle(call.int("style"), call.float("intensity"), call.float("r"), call.float("g"))
                }
                "applyEyelash" -> makeup(result) { BravevelBeauty.applyEyelashStyle(call.int("style")) }
                "setMakeupIntensity" -> makeup(result) { BravevelBeauty.setMakeupIntensity(call.int("type"), call.float("value")) }
                "removeMakeup" -> makeup(result) { BravevelBeauty.removeMakeup(call.int("type")) }
                "clearBuiltInMakeup" -> makeup(result) { BravevelBeauty.clearBuiltInMakeup() }
                "downloadCloudFilter" -> downloadCloudFilter(call.string("id"), result)
                "clearVisualGraph" -> clearVisualGraph { cleared, preview ->
                    if (cleared && preview != null && previewView === preview) sessionPreparedPreview = preview
                    // The preview counts as prepared only when the clear succeeded and that same
                    // preview is still current when the answer arrives; createTexturePreview then
                    // skips a second clear for it.
                    result.success(cleared)
                }
                "createTexturePreview" -> result.success(createTexturePreview(call.int("width"), call.int("height")))
                "cleanup" -> {
                    cleanup()
                    result.success(null)
                }
                else -> result.notImplemented()
            }
        } catch (e: IllegalArgumentException) {
            result.error("INVALID_ARGUMENT", e.message, null)
        }
    }

    /** Answers true once applied; the SDK's error goes to Dart as APPLY_FAILED. */
    private fun applyEffect(path: String, result: MethodChannel.Result) {
        // A new effect fills the graph again, so the next preview replacement must clear it.
        sessionPreparedPreview = null
        BravevelEffects.applyEffect(path, object : BravevelEffects.EffectCallback {
            // The SDK may call back on another thread; the answer is always sent on the main
            // thread.
            override fun onSuccess() = runOnMain { result.success(true) }

            override fun onError(error: String?) = runOnMain { result.error("APPLY_FAILED", error, path) }
        })
    }

    /**
     * Clears one package slot, then [PackageSlotPoll] answers when the pipeline state shows it
     * empty: true or null, and on timeout false or CLEAR_TIMEOUT.
     */
    private fun clearPackage(slot: String, asBool: Boolean, timeoutMs: Long, result: MethodChannel.Result) {
        // " Filter " becomes "filter"; any other name, empty included, takes the removeEffect
        // branch and is polled under its normalized form.
        val normalized = slot.trim().lowercase()
        when (normalized) {
            "filter" -> BravevelEffects.clearFilter()
            "effect", "beauty_effect", "game" -> BravevelEffects.clearAREffect()
            "background" -> BravevelEffects.clearBackgroundPackage()
            else -> BravevelEffects.removeEffect()
        }
        // uptimeMillis does not advance in deep sleep. With the default 3000 ms at uptime 10000,
        // the deadline is 13000; a zero or negative timeout gives a deadline already reached.
        val deadline = SystemClock.uptimeMillis() + timeoutMs
        // Posted rather than run, so the first check happens on a later main-loop turn, after the
        // clear call returned.
        mainHandler.post(PackageSlotPoll(normalized, this, result, asBool, deadline))
    }

    /**
     * A makeup call answers null once any built-in makeup handoff has settled; the SDK's refusal
     * goes to Dart as MAKEUP_FAILED.
     */
    private fun makeup(result: MethodChannel.Result, apply: () -> Unit) {
        try {
            // The lambda reads its arguments here, so a bad argument's IllegalArgumentException
            // passes on to onMethodCall as INVALID_ARGUMENT; only IllegalStateException becomes
            // MAKEUP_FAILED.
            apply()
        } catch (e: IllegalStateException) {
            result.error("MAKEUP_FAILED", e.message, null)
            return
        }
        // Makeup changed the graph, so a preview that Dart cleared is no longer prepared.
        sessionPreparedPreview = null
        BeautyHandoff.finish(executor, mainHandler, result, null)
    }

    /** Downloads off the main thread; answers the local path, or DOWNLOAD_FAILED. */
    private fun downloadCloudFilter(id: String, result: MethodChannel.Result) {
        executor.execute {
            // Filled by the download callback and read only after the latch wait.
            val ok = Ref.BooleanRef()
            val path = Ref.ObjectRef<String?>()
            val latch = CountDownLatch(1)
            val finished = try {
                BravevelCloud.download(id, DownloadCloudFilterCallback(ok, path, latch))
                // Returns false on timeout; any exception from the download call or the wait also
                // counts as not finished.
                latch.await(DOWNLOAD_WAIT_MS, TimeUnit.MILLISECONDS)
            } catch (_: Exception) {
                false
            }
            mainHandler.post {
                // Both must hold: the latch reached zero in time and ok was set. A download that
                // answers after 120 s fails here even if it later succeeds.
                if (finished && ok.element) {
                    result.success(path.element)
                } else {
                    result.error("DOWNLOAD_FAILED", "Cloud filter $id was not downloaded", id)
                }
            }
        }
    }

    /**
     * Retires the session (every package) and the built-in makeup. The engine answers on the
     * main thread, so the wait runs on the executor; [done] gets the outcome and the preview that
     * was current, on the main thread.
     */
    private fun clearVisualGraph(done: (Boolean, BravevelPreviewView?) -> Unit) {
        // Captured before the clear, so done gets the preview that was current at the start even
        // if Dart replaced it meanwhile; the caller compares it with previewView.
        val preview = previewView
        val completed = CountDownLatch(1)
        // Starts true, so only the callback can turn a completed retire into failure; a timeout
        // fails through the latch.
        val succeeded = AtomicBoolean(true)
        // A failing makeup clear is ignored; the outcome rests on the session retire alone.
        try { BravevelBeauty.clearBuiltInMakeup() } catch (_: Throwable) {}
        BravevelEffects.retireSession(ClearVisualGraphCallback(completed, succeeded))
        executor.execute {
            val cleared = try {
                // For example, a successful callback after 500 ms gives true; no callback within
                // 3000 ms gives false.
                completed.await(CLEAR_WAIT_MS, TimeUnit.MILLISECONDS) && succeeded.get()
            } catch (_: InterruptedException) {
                false
            }
            mainHandler.post { done(cleared, preview) }
        }
    }

    /** The same clear for a preview that goes away; it never waits on the calling thread. */
    internal fun clearVisualGraphFallback() {
        // Swallows failures such as RejectedExecutionException after the executor shut down, so
        // releasing a preview never throws from here.
        try { clearVisualGraph { _, _ -> } } catch (_: Throwable) {}
    }

    /**
     * Replaces any preview with one that draws into a new SurfaceProducer of [width] x [height];
     * returns the producer's texture id.
     */
    private fun createTexturePreview(width: Int, height: Int): Long {
        require(width > 0 && height > 0) { "width and height must be positive" }
        val registry = textureRegistry ?: throw IllegalStateException("Not attached to an engine")
        // The old preview's graph is cleared unless Dart already cleared this very preview; the
        // clear runs asynchronously and nothing waits for it.
        previewView?.let { if (sessionPreparedPreview !== it) clearVisualGraphFallback() }
        // Stops the camera and processing and releases the previous producer before the new one is
        // made.
        releasePreview()
        val producer = registry.createSurfaceProducer()
        producer.setSize(width, height)
        producer.setCallback(SurfaceProducerCallback(producer, this))
        surfaceProducer = producer
        // Listeners are attached before pv becomes current; until then their previewView checks
        // drop any event.
        val pv = BravevelPreviewView(context)
        configurePreviewViewForCamera(pv)
        bindPipelineReadyListener(pv)
        previewView = pv
        // Needs previewView and surfaceProducer to be set, so it comes after both.
        holdTexturePreviewInWindow()
        // Readiness signals start over for the new preview.
        cameraReadyNotified = false
        pipelineReadyView = null
        firstProcessedFrameView = null
        sessionPreparedPreview = null
        bindGpuOutputSurface(pv, producer)
        pendingStartProcessing = true
        // Starts processing at once unless cleanup runs; the camera follows when the OES texture
        // is reported.
        attemptDeferredStart()
        return producer.id()
    }

    /** Stops recording (outcome discarded), the camera and processing; the preview stays. */
    private fun cleanup() {
        cleanupInProgress = true
        // Recording stops before processing, since stopRecording reaches the recorder through the
        // processed view that stopProcessing clears.
        try { BravevelSDK.stopRecording(CleanupRecordingCallback()) } catch (_: Throwable) {}
        try { stopCameraHelper(true) } catch (_: Throwable) {}
        try { BravevelSDK.stopProcessing() } catch (_: Throwable) {}
        isProcessingActive = false
        pendingStartProcessing = false
        notifyProcessingStopped()
        cleanupInProgress = false
    }

    /** Stops the camera and processing and lets go of the current preview and the texture output. */
    private fun releasePreview() {
        try { stopCameraHelper(true) } catch (_: Throwable) {}
        try { BravevelSDK.stopProcessing() } catch (_: Throwable) {}
        // Processing has already stopped, which cleared the view's GPU output before its producer
        // is released.
        releaseTextureOutput()
        previewView?.let { releasePipelineOwnership(it) }
        // Runs before previewView is cleared and usingPlatformView is reset, because it reads
        // both.
        takeTexturePreviewOutOfWindow()
        previewView = null
        platformContainer = null
        switchOverlayView = null
        usingPlatformView = false
        isProcessingActive = false
        pendingStartProcessing = false
        isPreviewLifecyclePaused = false
        oesReadySurfaceTexture = null
        oesReadyView = null
        oesListenersBoundView = null
    }

    /**
     * The texture preview draws, and makes the camera texture, only once its GL surface exists,
     * which takes a window: the activity's holds it, 1 x 1 with its display off, so that only the
     * texture shows its picture.
     */
    private fun holdTexturePreviewInWindow() {
        val pv = previewView ?: return
        val host = activity ?: return
        // A platform-view preview has no producer, and a view already in a window is skipped, so
        // repeated attaches add it only once.
        if (surfaceProducer == null || pv.parent != null) return
        pv.setDisplayEnabled(false)
        host.addContentView(pv, ViewGroup.LayoutParams(1, 1))
    }

    /** A platform view's preview stays where Flutter placed it. */
    private fun takeTexturePreviewOutOfWindow() {
        if (usingPlatformView) return
        previewView?.let { (it.parent as? ViewGroup)?.removeView(it) }
    }

    internal fun faceStickerActive(): Boolean = BravevelEffects.isFaceStickerActive()

    /** Runs [action] now when on the main thread, else posts it there. */
    internal fun runOnMain(action: () -> Unit) {
        if (Looper.myLooper() == Looper.getMainLooper()) action() else mainHandler.post(action)
    }

    /** Stops the camera feed; [resetCameraReady] lets the next start report camera-ready again. */
    internal fun stopCameraHelper(resetCameraReady: Boolean) {
        camera?.stop()
        camera = null
        if (resetCameraReady) cameraReadyNotified = false
    }

    /**
     * Starts the camera once processing runs on the current preview and that preview has reported
     * its camera SurfaceTexture, unless the texture path is parked.
     */
    private fun startCameraIfReady() {
        val pv = previewView ?: return
        // Either order works: attemptDeferredStart calls this once processing starts, and the OES
        // listener calls it once the texture arrives; only the later of the two passes every
        // check.
        val texture = oesReadySurfaceTexture ?: return
        if (camera != null || oesReadyView !== pv || !isProcessingActive) return
        if (isCameraPaused || isPreviewLifecyclePaused) return
        // onStarted fires after the repeating request is set, and notifyCameraReady ignores
        // repeats; camera errors go to Dart as onCameraError.
        val feed = CameraFeed(context, mainHandler, ::notifyCameraReady) { notifyDart("onCameraError", it) }
        // Stored before start, so a re-entrant call sees a feed and the catch can stop it.
        camera = feed
        try {
            // start throws when there is no camera service or no camera, and openCamera itself can
            // throw, for example SecurityException without permission.
            feed.start(pv, texture)
        } catch (e: Exception) {
            feed.stop()
            camera = null
            notifyDart("onCameraError", e.message)
        }
    }

    private fun notifyCameraReady() {
        if (cameraReadyNotified) return
        cameraReadyNotified = true
        notifyDart("onCameraReady")
    }

    /** Leaves the texture path: GPU output detached, producer released, surface state reset. */
    internal fun releaseTextureOutput() {
        // Nothing happens without a producer, so a repeated call or a platform-view preview does
        // nothing.
        val producer = surfaceProducer ?: return
        surfaceProducer = null
        try { previewView?.clearGpuOutputSurface() } catch (_: Throwable) {}
        try {
            producer.setCallback(null)
            producer.release()
        } catch (_: Throwable) {}
        surface = null
        isSurfaceReady = false
        // Both generations rise, so any frame callback from the dropped binding leaves
        // isSurfaceReady false.
        gpuBindingGeneration += 1
        gpuFrameGateGeneration += 1
        texturePreviewPaused = false
        isCameraPaused = false
    }

    internal fun releasePipelineOwnership(pv: BravevelPreviewView) {
        try { pv.releasePipelineOwnership() } catch (_: Throwable) {}
    }

    /**
     * Turns on pv's camera input. The OES listeners are bound once per view: the camera starts on
     * the SurfaceTexture they report. The input and the first-frame report are set on every call,
     * since stopping processing turns them off.
     */
    internal fun configurePreviewViewForCamera(pv: BravevelPreviewView) {
        // The stored view makes this run once per view; releasePreview clears it, so a new view
        // binds afresh.
        if (oesListenersBoundView !== pv) {
            oesListenersBoundView = pv
            pv.addOnOesReadyListener(BravevelPreviewView.OnOesReadyListener { texture ->
                if (previewView !== pv) return@OnOesReadyListener
                oesReadySurfaceTexture = texture
                oesReadyView = pv
                // A new texture (the first, or one after a lost GL context) needs a new session.
                stopCameraHelper(false)
                startCameraIfReady()
            })
            pv.addOnOesInputErrorListener { message -> if (previewView === pv) notifyDart("onCameraError", message) }
        }
        pv.enableOesInput(true)
        // Runs on the GL thread after every camera frame; only the first one is reported.
        pv.setOnOesFrameProcessedListener {
            // Checked on the GL thread so later frames post nothing; checked again on main,
            // because an earlier post may already have reported the frame or the preview may have
            // changed.
            if (firstProcessedFrameView !== pv) {
                runOnMain {
                    if (previewView === pv && firstProcessedFrameView !== pv) {
                        firstProcessedFrameView = pv
                        notifyDart("onFirstFrame")
                    }
                }
            }
        }
    }

    /** When pv's pipeline is ready and pv is still current: remembers it, tells Dart, runs a pending start. */
    internal fun bindPipelineReadyListener(pv: BravevelPreviewView) {
        pv.addOnPipelineReady {
            // A replaced view's late ready event is dropped.
            if (previewView !== pv) return@addOnPipelineReady
            pipelineReadyView = pv
            notifyDart("onPipelineReady")
            // A start requested before the pipeline was ready runs now.
            attemptDeferredStart()
        }
    }

    /** Starts processing on the current preview when a start is pending and no cleanup runs. */
    internal fun attemptDeferredStart() {
        val pv = previewView ?: return
        if (!pendingStartProcessing || cleanupInProgress) return
        // Cleared before starting, so a nested call does not start twice.
        pendingStartProcessing = false
        // Re-arms the camera input and the frame listener, which a previous stopProcessing turned
        // off.
        configurePreviewViewForCamera(pv)
        BravevelSDK.startProcessing(pv)
        isProcessingActive = true
        startCameraIfReady()
    }

    internal fun notifyProcessingStopped() {
        notifyDart("onProcessingStopped")
    }

    private fun notifyDart(method: String, arguments: Any? = null) {
        // After engine detach the channel is null and events are dropped; channel failures are
        // swallowed, so an event never breaks its caller.
        try { channel?.invokeMethod(method, arguments) } catch (_: Throwable) {}
    }

    /** Before Flutter drops the texture surface: GPU output off, camera stopped, preview paused. */
    internal fun parkHostPreview(view: BravevelPreviewView) {
        view.clearGpuOutputSurface()
        stopCameraHelper(false)
        texturePreviewPaused = true
        isCameraPaused = true
        // The guard keeps onPause from running twice on the view.
        if (!isPreviewLifecyclePaused) {
            view.onPause()
            isPreviewLifecyclePaused = true
        }
    }

    /** Undoes a park: resumes the paused preview and restarts the camera. */
    internal fun resumePreviewLifecycleIfNeeded() {
        // Only a parked view is resumed; the camera restart still needs isCameraPaused to be
        // false.
        if (isPreviewLifecyclePaused) {
            isPreviewLifecyclePaused = false
            previewView?.onResume()
        }
        startCameraIfReady()
    }

    /**
     * Points view's GPU output at the producer's current surface. Frames of an older binding, or
     * from before a release, never mark the surface ready.
     */
    internal fun bindGpuOutputSurface(view: BravevelPreviewView, producer: TextureRegistry.SurfaceProducer) {
        val target = producer.surface
        surface = target
        // Stays false until a frame of this binding lands.
        isSurfaceReady = false
        gpuBindingGeneration += 1
        // For example, a bind at generations 0 and 0 captures binding 1 and gate 0; a release
        // makes them 2 and 1, so that callback's frames no longer match.
        val binding = gpuBindingGeneration
        val gate = gpuFrameGateGeneration
        view.setGpuOutputSurface(target, producer.width, producer.height) {
            if (binding == gpuBindingGeneration && gate == gpuFrameGateGeneration) isSurfaceReady = true
        }
    }
}

/**
 * as? String turns missing, null or non-string values into IllegalArgumentException.
 */
private fun MethodCall.string(key: String): String =
    argument<Any>(key) as? String ?: throw IllegalArgumentException("$key must be a string")

private fun MethodCall.number(key: String): Number =
    argument<Any>(key) as? Number ?: throw IllegalArgumentException("$key must be a number")

/**
 * Truncates toward zero: 2.9 from Dart becomes 2.
 */
private fun MethodCall.int(key: String): Int = number(key).toInt()

private fun MethodCall.float(key: String): Float = number(key).toFloat()
