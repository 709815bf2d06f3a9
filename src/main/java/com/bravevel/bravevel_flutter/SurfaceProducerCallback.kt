/*
 * Keeps the preview's GPU output in step with Flutter's surface producer. On cleanup it parks the
 * preview and later invalidates surface state on the main thread; on availability it rebinds the
 * GPU output surface. Each event bumps plugin.surfaceEpoch, and queued work that sees a newer
 * epoch or a different producer does nothing, so only the latest event acts.
 */
package com.bravevel.bravevel_flutter

import android.util.Log
import com.bravevel.effect.api.BravevelPreviewView
import io.flutter.view.TextureRegistry

/** Parks GPU output before Flutter drops its Surface; rebinds on restore. */
internal class SurfaceProducerCallback(
    private val producer: TextureRegistry.SurfaceProducer,
    private val plugin: BravevelFlutterPlugin,
) : TextureRegistry.SurfaceProducer.Callback {
    override fun onSurfaceAvailable() {
        plugin.surfaceEpoch += 1
        val epoch = plugin.surfaceEpoch
        // Restore runs once right away and again after 450 ms, unless by then the preview has
        // drawn past this baseline and the surface is ready. For example, a baseline of 120 and a
        // later count of 135 with isSurfaceReady true skips the retry.
        val baseline = plugin.previewView?.gpuOutputFrameCount ?: 0L
        plugin.runOnMain {
            restoreSurface(producer, plugin, epoch, attempt = 0)
        }
        plugin.mainHandler.postDelayed({
            val live = plugin.previewView
            if (live != null && live.gpuOutputFrameCount > baseline && plugin.isSurfaceReady) {
                Log.i("IdolHostPreview", "restore already drawing frames=${live.gpuOutputFrameCount}")
                return@postDelayed
            }
            plugin.runOnMain {
                restoreSurface(producer, plugin, epoch, attempt = 1)
            }
        }, 450L)
    }

    private fun restoreSurface(
        producer: TextureRegistry.SurfaceProducer,
        plugin: BravevelFlutterPlugin,
        epoch: Long,
        attempt: Int,
    ) {
        // These guards drop restores made obsolete by a newer producer or by a later available or
        // cleanup event.
        if (producer !== plugin.surfaceProducer) return
        if (epoch != plugin.surfaceEpoch) return
        val view: BravevelPreviewView = plugin.previewView ?: return
        // Pause flags and the lifecycle are reset before the bind; a failed bind is only logged.
        plugin.texturePreviewPaused = false
        plugin.isCameraPaused = false
        plugin.resumePreviewLifecycleIfNeeded()
        try {
            plugin.bindGpuOutputSurface(view, producer)
            Log.i(
                "IdolHostPreview",
                "flutter surface restored attempt=$attempt frames=${view.gpuOutputFrameCount}",
            )
        } catch (e: Throwable) {
            Log.e("IdolHostPreview", "restore failed", e)
        }
    }

    override fun onSurfaceCleanup() {
        if (producer !== plugin.surfaceProducer) return
        plugin.surfaceEpoch += 1
        val epoch = plugin.surfaceEpoch
        // Parking runs synchronously inside the callback. If it throws, the GPU output surface is
        // cleared instead.
        plugin.previewView?.let { view ->
            try {
                plugin.parkHostPreview(view)
                Log.i("IdolHostPreview", "flutter surface parked")
            } catch (e: Throwable) {
                Log.e("IdolHostPreview", "park failed", e)
                try {
                    view.clearGpuOutputSurface()
                } catch (_: Throwable) {
                }
            }
        }
        // Surface bookkeeping is reset later on the main thread, and only if no newer event has
        // arrived.
        plugin.runOnMain {
            if (producer !== plugin.surfaceProducer) return@runOnMain
            if (epoch != plugin.surfaceEpoch) return@runOnMain
            // Invalidate GPU bindings and frame gates tied to the released surface.
            plugin.gpuBindingGeneration += 1
            plugin.gpuFrameGateGeneration += 1
            plugin.isSurfaceReady = false
            plugin.surface = null
            Log.i("IdolHostPreview", "flutter surface released")
        }
    }
}
