/*
 * Runs one scripted session against both plugins and prints what happens, as a readable record
 * rather than a set of assertions. send invokes a method on the given channel, waits through
 * runUntil and prints the method, its arguments and the answer. Unlike the test class, runUntil
 * here gives up after 10 s without failing, and a missing answer prints as "no answer". The order
 * matters: the effects plugin is initialised and its texture preview built before the effect and
 * makeup calls, the bridge is created, used and disposed next, and only then is a platform view
 * made and disposed, before cleanup, a second preview and the final detaches.
 */
package com.bravevel.bravevel_flutter

import android.app.Activity
import android.os.Looper
import android.widget.FrameLayout
import com.bravevel.effect.api.BravevelSDK
import com.example.bravevel_agora_bridge.BravevelAgoraBridgePlugin
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.LocalBinaryMessenger
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.platform.PlatformViewRegistryImpl
import io.flutter.view.LocalTextureRegistry
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The start: Flutter can't run here, so this does Flutter's part and no more. It builds the
 * engine binding from the stand-ins in stubs/, attaches the plugin to it and to an activity,
 * sends each channel operation as Dart would, creates and disposes a platform view through the
 * registered factory, and prints every result and every event Dart receives; then it does the same for the Agora bridge's plugin. Left out of the test run; `mvn -q test -Dtest=HostExample` runs it.
 */
@RunWith(RobolectricTestRunner::class)
class HostExample {
    private val app = RuntimeEnvironment.getApplication()
    private val messenger = LocalBinaryMessenger()
    private val textures = LocalTextureRegistry()
    private val views = PlatformViewRegistryImpl()
    private val dart = MethodChannel(messenger.dartEnd, BravevelFlutterPlugin.CHANNEL)
    private val agora = MethodChannel(messenger.dartEnd, BravevelAgoraBridgePlugin.CHANNEL)

    private fun runUntil(done: () -> Boolean) {
        // A 10 s cap, after which the loop just stops.
        val deadline = System.currentTimeMillis() + 10_000
        while (!done() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16))
            Thread.sleep(2)
        }
    }

    private fun send(method: String, args: Map<String, Any>? = null, channel: MethodChannel = dart) {
        // Filled by whichever callback the channel calls; stays null if none does before the
        // deadline.
        var answer: String? = null
        channel.invokeMethod(method, args, object : MethodChannel.Result {
            override fun success(result: Any?) {
                // Printed as text, so a null success shows as "null".
                answer = "$result"
            }

            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
                answer = "error $errorCode: $errorMessage"
            }

            override fun notImplemented() {
                answer = "not implemented"
            }
        })
        runUntil { answer != null }
        println("$method${args ?: ""} -> ${answer ?: "no answer"}")
    }

    @Test
    fun run() {
        dart.setMethodCallHandler { call, result ->
            println("Dart received ${call.method}${call.arguments?.let { " $it" } ?: ""}")
            result.success(null)
        }
        val binding = FlutterPlugin.FlutterPluginBinding(app, messenger, textures, views)
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val activityBinding = ActivityPluginBinding { activity }
        val plugin = BravevelFlutterPlugin()
        plugin.onAttachedToEngine(binding)
        plugin.onAttachedToActivity(activityBinding)
        println("attached: channel ${BravevelFlutterPlugin.CHANNEL}, view type ${BravevelFlutterPlugin.VIEW_TYPE}, activity")
        // True only when the view is attached and sits in the activity's window.
        val inWindow = { view: android.view.View? -> view?.isAttachedToWindow == true && view.rootView === activity.window.decorView }

        // A blank key is sent first, so the log shows its answer before the real initialisation.
        send("initialize", mapOf("licenseKey" to "  "))
        send("initialize", mapOf("licenseKey" to "demo-licence-key"))
        send("createTexturePreview", mapOf("width" to 720, "height" to 1280))
        runUntil { BravevelSDK.isPipelineReadyFlag() }
        println("texture preview pipeline ready: ${BravevelSDK.isPipelineReadyFlag()}")
        val texturePreview = plugin.previewView
        println("texture preview's view in the activity's window: ${inWindow(texturePreview)}")
        // Simulates a configuration change and prints whether the preview left the window and came
        // back.
        plugin.onDetachedFromActivityForConfigChanges()
        println("activity detached for a configuration change: view in the window: ${inWindow(texturePreview)}")
        plugin.onReattachedToActivityForConfigChanges(activityBinding)
        println("activity reattached: view in the window: ${inWindow(texturePreview)}")
        send("applyEffect", mapOf("path" to "Bravevel_Filters/glow/glow.bravevel"))
        // An empty path is sent too, so its answer can be compared with the real path's.
        send("applyEffect", mapOf("path" to ""))
        send("clearPackage", mapOf("slot" to "filter"))
        send("clearPackage", mapOf("slot" to "effect", "asBool" to true))
        send("applyLipstick", mapOf("style" to 0, "color" to 0xFFC2185BL))
        send("applyEyeshadow", mapOf("style" to 1, "intensity" to 0.6, "r" to 0.4, "g" to 0.2))
        send("applyBlusher", mapOf("style" to 2, "opacity" to 0.5, "r" to 0.9, "g" to 0.3))
        send("applyEyebrow", mapOf("style" to 0, "intensity" to 0.7, "r" to 0.2, "g" to 0.1))
        send("applyEyelash", mapOf("style" to 1))
        send("setMakeupIntensity", mapOf("type" to 0, "value" to 1.5))
        send("removeMakeup", mapOf("type" to 1))
        send("clearBuiltInMakeup")
        send("downloadCloudFilter", mapOf("id" to "demo-filter"))
        send("clearVisualGraph")

        val bridge = BravevelAgoraBridgePlugin()
        bridge.onAttachedToEngine(binding)
        println("attached: channel ${BravevelAgoraBridgePlugin.CHANNEL}")
        // The bridge shares the binding and messenger, but its calls go on the agora channel.
        send("create", mapOf("appId" to "demo-app-id"), agora)
        send("startStreaming", mapOf("channel" to "demo-room", "uid" to 1), agora)
        // A blank channel name, so the log shows that answer next to the valid one.
        send("startStreaming", mapOf("channel" to " ", "uid" to 2), agora)
        send("stopStreaming", channel = agora)
        send("dispose", channel = agora)
        bridge.onDetachedFromEngine(binding)

        // The platform view is created after the texture preview, so the print shows what creating
        // it did to the earlier preview and the texture registry.
        val view = views.getFactory(BravevelFlutterPlugin.VIEW_TYPE).create(app, 1, null)
        val container = view.view as FrameLayout
        runUntil { BravevelSDK.isPipelineReadyFlag() }
        println("platform view 1 created: ${container.getChildAt(0).javaClass.simpleName}, " +
            "texture released: ${textures.getProducer(1) == null}, pipeline ready: ${BravevelSDK.isPipelineReadyFlag()}, " +
            "texture preview's view in the window: ${inWindow(texturePreview)}")
        view.dispose()
        println("platform view 1 disposed: views left ${container.childCount}, pipeline ready: ${BravevelSDK.isPipelineReadyFlag()}")

        // cleanup, then a second preview, whose place in the window is printed before and after
        // the activity and engine detaches.
        send("cleanup")
        send("createTexturePreview", mapOf("width" to 720, "height" to 1280))
        val second = plugin.previewView
        println("texture preview's view in the activity's window: ${inWindow(second)}")
        plugin.onDetachedFromActivity()
        plugin.onDetachedFromEngine(binding)
        println("detached: texture preview's view in the window: ${inWindow(second)}")
    }
}
