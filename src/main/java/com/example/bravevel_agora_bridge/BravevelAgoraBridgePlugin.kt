/*
 * Routes Dart's calls on one method channel to a single controller held in controller, which
 * create replaces and dispose clears. The application context kept from attach is what create
 * builds the controller with, so create fails once detached. Every branch answers through result,
 * and any thrown exception becomes an ERROR reply carrying the exception's message.
 */
package com.example.bravevel_agora_bridge

import android.content.Context

import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

/**
 * The bridge's Flutter plugin: the method channel [CHANNEL] over one [VideoRawDataController].
 * `create {appId}` makes the controller (replacing an earlier one) and answers its
 * `nativeHandle()`; `startStreaming {token?, channel, uid}` and `stopStreaming` answer the
 * controller's Boolean; `dispose` disposes it. Calls without a controller and exceptions reach
 * Dart as errors.
 */
class BravevelAgoraBridgePlugin : FlutterPlugin, MethodChannel.MethodCallHandler {

    private var channel: MethodChannel? = null
    private var context: Context? = null
    private var controller: VideoRawDataController? = null

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        context = binding.applicationContext
        channel = MethodChannel(binding.binaryMessenger, CHANNEL).also { it.setMethodCallHandler(this) }
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        // The handler is removed before the controller is disposed, so no call arrives during the
        // dispose.
        channel?.setMethodCallHandler(null)
        channel = null
        dispose()
        context = null
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        try {
            when (call.method) {
                "create" -> {
                    dispose()
                    val appId = call.argument<String>("appId") ?: ""
                    // controller is set before nativeHandle runs, so it stays set even if
                    // nativeHandle throws; checkNotNull throws when detached, which is answered as
                    // an error.
                    result.success(VideoRawDataController(checkNotNull(context) { "Not attached" }, appId).also { controller = it }.nativeHandle())
                }
                "startStreaming" -> result.success(
                    live().startStreaming(
                        call.argument("token"),
                        call.argument<String>("channel") ?: "",
                        call.argument<Number>("uid")?.toInt() ?: 0
                    )
                )
                "stopStreaming" -> result.success(live().stopStreaming())
                "dispose" -> {
                    dispose()
                    result.success(null)
                }
                else -> result.notImplemented()
            }
        } catch (e: Exception) {
            // Falls back to toString when the exception has no message.
            result.error(ERROR, e.message ?: e.toString(), null)
        }
    }

    private fun live(): VideoRawDataController =
        controller ?: throw IllegalStateException("No controller: call create first")

    /** Forgets the controller before disposing it, so a failed dispose leaves none behind. */
    private fun dispose() {
        controller?.also { controller = null }?.dispose()
    }

    companion object {
        const val CHANNEL = "bravevel_agora_bridge"
        const val ERROR = "bravevel_agora_bridge_error"
    }
}
