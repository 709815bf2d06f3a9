/*
 * Wraps a preview container as a Flutter platform view. On dispose, it tears down camera,
 * processing and pipeline state only when this view or container is still the plugin's current
 * one. That teardown stops the camera helper and processing, resets the start and lifecycle flags,
 * reports that processing stopped, and releases pipeline ownership before the native view is
 * removed. Every later plugin field is cleared only while it still points at this view or
 * container, so a newer preview created in the meantime keeps its state.
 */
package com.bravevel.bravevel_flutter

import android.view.View
import android.widget.FrameLayout
import com.bravevel.effect.api.BravevelPreviewView
import com.bravevel.effect.api.BravevelSDK
import io.flutter.plugin.platform.PlatformView

internal class PreviewPlatformView(
    private val container: FrameLayout,
    private val plugin: BravevelFlutterPlugin,
    private val pv: BravevelPreviewView,
    private val viewId: Int,
) : PlatformView {
    override fun getView(): View = container

    override fun dispose() {
        // The dispose counts as stale only when neither the preview nor the container is current.
        // In that case only the identity-guarded clears below run.
        if (plugin.previewView !== pv && plugin.platformContainer !== container) {
            BravevelLog.i("BravevelFlutterPlugin", "Ignoring stale PlatformView dispose for viewId=$viewId")
        } else {
            // The visual graph fallback clear is skipped when this preview is the session-prepared
            // one.
            if (plugin.sessionPreparedPreview !== pv) {
                plugin.clearVisualGraphFallback()
            }
            try { plugin.stopCameraHelper(true) } catch (_: Throwable) {}
            try { BravevelSDK.stopProcessing() } catch (_: Throwable) {}
            try {
                plugin.isProcessingActive = false
                plugin.pendingStartProcessing = false
                plugin.isPreviewLifecyclePaused = false
                plugin.oesReadySurfaceTexture = null
                plugin.oesReadyView = null
                if (plugin.oesListenersBoundView === pv) plugin.oesListenersBoundView = null
            } catch (_: Throwable) {}
            plugin.notifyProcessingStopped()
            try { plugin.cleanupInProgress = false } catch (_: Throwable) {}
            // Release the pipeline before detaching the native view.
            plugin.releasePipelineOwnership(pv)
        }
        try {
            container.removeAllViews()
            if (plugin.previewView === pv) plugin.previewView = null
        } catch (_: Throwable) {}
        if (plugin.platformContainer === container) {
            plugin.usingPlatformView = false
            plugin.platformContainer = null
            plugin.switchOverlayView = null
        }
        if (plugin.pipelineReadyView === pv) plugin.pipelineReadyView = null
        if (plugin.firstProcessedFrameView === pv) plugin.firstProcessedFrameView = null
        if (plugin.sessionPreparedPreview === pv) plugin.sessionPreparedPreview = null
    }
}
