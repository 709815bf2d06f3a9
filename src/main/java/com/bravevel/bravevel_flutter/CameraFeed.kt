/*
 * Opens one camera with Camera2 and streams preview frames into a SurfaceTexture that the preview
 * view owns. start picks the camera, tells the view its facing, sensor rotation and frame size,
 * sizes the texture and opens the device. onOpened then builds a one-surface capture session, and
 * onConfigured starts a repeating preview request and calls onStarted. Every callback checks the
 * shared stopped flag, so a stop that lands while the device or session is still opening closes it
 * when it arrives.
 */
package com.bravevel.bravevel_flutter

import android.content.Context
import android.graphics.SurfaceTexture
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CameraManager
import android.os.Handler
import android.util.Size
import android.view.Surface
import com.bravevel.effect.api.BravevelPreviewView

/**
 * The plainest Camera2 feed: the first front camera (else the first camera) streams preview
 * frames into the preview's camera SurfaceTexture. Every call and callback runs on [handler]'s
 * thread.
 */
internal class CameraFeed(
    private val context: Context,
    private val handler: Handler,
    private val onStarted: () -> Unit,
    private val onError: (String) -> Unit,
) {
    private var device: CameraDevice? = null
    private var session: CameraCaptureSession? = null
    private var target: Surface? = null
    /**
     * Set only by stop and never reset, so a feed serves one start.
     */
    private var stopped = false

    /** Sets the preview's camera orientation and frame info, then opens the camera. */
    fun start(pv: BravevelPreviewView, texture: SurfaceTexture) {
        // An IllegalStateException here reaches the caller's catch, which stops the feed and
        // reports onCameraError.
        val manager = context.getSystemService(CameraManager::class.java)
            ?: throw IllegalStateException("No camera service")
        val ids = manager.cameraIdList
        // A camera whose facing is unknown never counts as front.
        val id = ids.firstOrNull { facing(manager, it) == CameraCharacteristics.LENS_FACING_FRONT }
            ?: ids.firstOrNull()
            ?: throw IllegalStateException("No camera on this device")
        val characteristics = manager.getCameraCharacteristics(id)
        // A missing orientation is taken as 0.
        val sensor = characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION) ?: 0
        val size = previewSize(characteristics)
        pv.setCameraOrientation(facing(manager, id) == CameraCharacteristics.LENS_FACING_FRONT, sensor)
        pv.setOesInputFrameInfo(size.width, size.height, sensor)
        // The texture's buffer size matches the frame info given to the view, so both agree on the
        // frame shape.
        texture.setDefaultBufferSize(size.width, size.height)
        manager.openCamera(id, object : CameraDevice.StateCallback() {
            override fun onOpened(camera: CameraDevice) {
                // A stop that landed while the device was opening closes it here.
                if (stopped) {
                    camera.close()
                    return
                }
                device = camera
                // Kept in target so that stop can release it.
                val surface = Surface(texture).also { target = it }
                // The list form works on every API level; SessionConfiguration needs API 28.
                @Suppress("DEPRECATION")
                camera.createCaptureSession(listOf(surface), sessionCallback(camera, surface), handler)
            }

            override fun onDisconnected(camera: CameraDevice) {
                camera.close()
                // The device is closed without any error report to the caller.
                if (device === camera) device = null
            }

            override fun onError(camera: CameraDevice, error: Int) {
                camera.close()
                if (device === camera) device = null
                // Errors after stop are not reported.
                if (!stopped) onError("Camera error $error")
            }
        }, handler)
    }

    private fun sessionCallback(camera: CameraDevice, surface: Surface) =
        object : CameraCaptureSession.StateCallback() {
            override fun onConfigured(configured: CameraCaptureSession) {
                if (stopped) {
                    configured.close()
                    return
                }
                session = configured
                try {
                    val request = camera.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW)
                    request.addTarget(surface)
                    // No capture callback is needed; frames arrive through the SurfaceTexture.
                    configured.setRepeatingRequest(request.build(), null, handler)
                    onStarted()
                } catch (e: Exception) {
                    onError("Camera preview could not start: ${e.message}")
                }
            }

            override fun onConfigureFailed(failed: CameraCaptureSession) {
                if (!stopped) onError("Camera session could not be configured")
            }
        }

    /** Closes the session and the camera; a camera still opening is closed when it opens. */
    fun stop() {
        // Set first, so callbacks still in flight close whatever they receive.
        stopped = true
        try { session?.close() } catch (_: Throwable) {}
        try { device?.close() } catch (_: Throwable) {}
        target?.release()
        session = null
        device = null
        target = null
    }

    private fun facing(manager: CameraManager, id: String): Int? =
        manager.getCameraCharacteristics(id).get(CameraCharacteristics.LENS_FACING)

    /** The largest SurfaceTexture size up to 1280x720, else 1280x720. */
    private fun previewSize(characteristics: CameraCharacteristics): Size =
        characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP)
            ?.getOutputSizes(SurfaceTexture::class.java)
            ?.filter { it.width <= 1280 && it.height <= 720 }
            ?.maxByOrNull { it.width * it.height }
            ?: Size(1280, 720)
}
