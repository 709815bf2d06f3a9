/*
 * Builds the Flutter platform view that hosts a native preview, replacing whatever output the
 * plugin was using. create leaves texture output when a surface producer exists and tears down any
 * previous preview. It then builds a container holding a new preview view and a hidden black
 * overlay, records both in the plugin, resets readiness state and schedules a deferred processing
 * start. The returned PreviewPlatformView undoes this work on dispose.
 */
package com.bravevel.bravevel_flutter

import com.bravevel.effect.api.BravevelPreviewView
import com.bravevel.effect.api.BravevelSDK
import io.flutter.plugin.platform.PlatformView
import io.flutter.plugin.platform.PlatformViewFactory

class PreviewViewFactory(
    private val plugin: BravevelFlutterPlugin,
    codec: io.flutter.plugin.common.StandardMessageCodec,
) : PlatformViewFactory(codec) {
    override fun create(context: android.content.Context?, viewId: Int, args: Any?): PlatformView {
        BravevelLog.i("BravevelFlutterPlugin", "Creating Bravevel PlatformView preview viewId=$viewId")
        // Falls back to the plugin's context when Flutter passes no context.
        val ctx = context ?: plugin.context
        // Leave the texture output path before switching to a platform view.
        if (plugin.surfaceProducer != null) {
            plugin.stopCameraHelper(true)
            plugin.previewView?.let { BravevelSDK.stopProcessing(it) }
            plugin.releaseTextureOutput()
            plugin.isProcessingActive = false
        }
        // The previous preview is stopped and its pipeline released before it is detached from its
        // parent. The fallback clear is skipped when it was the session-prepared preview.
        plugin.previewView?.let { previous ->
            if (plugin.sessionPreparedPreview !== previous) plugin.clearVisualGraphFallback()
            try { plugin.stopCameraHelper(true) } catch (_: Throwable) {}
            try { BravevelSDK.stopProcessing() } catch (_: Throwable) {}
            plugin.releasePipelineOwnership(previous)
            try {
                (previous.parent as? android.view.ViewGroup)?.removeView(previous)
            } catch (_: Throwable) {}
        }

        val container = android.widget.FrameLayout(ctx)
        val pv = BravevelPreviewView(ctx)
        plugin.configurePreviewViewForCamera(pv)
        plugin.bindPipelineReadyListener(pv)
        container.addView(
            pv,
            android.widget.FrameLayout.LayoutParams(
                android.widget.FrameLayout.LayoutParams.MATCH_PARENT,
                android.widget.FrameLayout.LayoutParams.MATCH_PARENT,
            ),
        )

        // The overlay starts fully transparent and GONE. It sits above the preview because it is
        // added second, and it is kept as switchOverlayView.
        val overlay =
            android.view.View(ctx).apply {
                setBackgroundColor(android.graphics.Color.BLACK)
                alpha = 0f
                visibility = android.view.View.GONE
            }
        container.addView(
            overlay,
            android.widget.FrameLayout.LayoutParams(
                android.widget.FrameLayout.LayoutParams.MATCH_PARENT,
                android.widget.FrameLayout.LayoutParams.MATCH_PARENT,
            ),
        )

        plugin.previewView = pv
        plugin.isPreviewLifecyclePaused = false
        plugin.platformContainer = container
        plugin.switchOverlayView = overlay
        plugin.usingPlatformView = true
        // Reset readiness state left over from any previous preview.
        plugin.cameraReadyNotified = false
        plugin.pipelineReadyView = null
        plugin.firstProcessedFrameView = null
        plugin.sessionPreparedPreview = null
        // Keep the start pending and retry it shortly on the main thread.
        plugin.pendingStartProcessing = true
        // pendingStartProcessing stays set until attemptDeferredStart runs about 50 ms later on
        // the main looper; any throw from it is swallowed.
        android.os.Handler(android.os.Looper.getMainLooper()).postDelayed({
            try { plugin.attemptDeferredStart() } catch (_: Throwable) {}
        }, 50L)
        return PreviewPlatformView(container, plugin, pv, viewId)
    }
}
