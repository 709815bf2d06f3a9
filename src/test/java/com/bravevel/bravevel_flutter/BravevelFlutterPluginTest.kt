/*
 * Drives BravevelFlutterPlugin through the registries and messenger Flutter would hand it, with
 * Dart's side played by dart on the messenger's dart end. call sends a method and pumps the main
 * looper until the Reply is done, so answers that arrive late from worker threads still count;
 * send only sends. Each test starts from reset SDK state and a fresh attach and ends with a
 * detach. Some tests set private static fields by reflection to force states the channel cannot
 * produce, then restore them in finally.
 */
package com.bravevel.bravevel_flutter

import android.app.Activity
import android.os.Looper
import android.widget.FrameLayout
import com.bravevel.effect.BravevelEffects
import com.bravevel.effect.BravevelEffectsEngine
import com.bravevel.effect.api.BravevelPreviewView
import com.bravevel.effect.api.BravevelSDK
import com.bravevel.effect.internal.Bravevel
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.LocalBinaryMessenger
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.platform.PlatformView
import io.flutter.plugin.platform.PlatformViewRegistryImpl
import io.flutter.view.LocalTextureRegistry
import java.time.Duration
import java.util.concurrent.atomic.AtomicBoolean
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The plugin's jobs, driven as Flutter drives them: channel calls, the view factory, the texture lifecycle. */
@RunWith(RobolectricTestRunner::class)
class BravevelFlutterPluginTest {
    private val app = RuntimeEnvironment.getApplication()
    private val messenger = LocalBinaryMessenger()
    private val textures = LocalTextureRegistry()
    private val views = PlatformViewRegistryImpl()
    private val binding = FlutterPlugin.FlutterPluginBinding(app, messenger, textures, views)
    private val plugin = BravevelFlutterPlugin()
    private val dart = MethodChannel(messenger.dartEnd, BravevelFlutterPlugin.CHANNEL)

    /**
     * Captures one answer: success fills value, error fills code and message, and both set done,
     * which runUntil polls.
     */
    class Reply : MethodChannel.Result {
        @Volatile var done = false
        var value: Any? = null
        var code: String? = null
        var message: String? = null

        override fun success(result: Any?) {
            value = result
            done = true
        }

        override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
            code = errorCode
            message = errorMessage
            done = true
        }

        // Reported as the error code "notImplemented", which the detach test checks for.
        override fun notImplemented() = error("notImplemented", null, null)
    }

    @Before
    fun attach() {
        // Clears the SDK's static state so one test's effects and initialisation do not reach the
        // next.
        BravevelEffects.cleanup()
        Bravevel.resetInitializationState()
        plugin.onAttachedToEngine(binding)
    }

    @After
    fun detach() = plugin.onDetachedFromEngine(binding)

    /** Runs the main looper, its clock going on, until [done]; worker threads run meanwhile. */
    private fun runUntil(done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 5_000
        while (!done()) {
            // Fails the test after 5 s without the condition.
            check(System.currentTimeMillis() < deadline) { "Timed out" }
            // Each turn moves the main looper's clock 16 ms and runs what came due; the short
            // sleep gives other threads time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16))
            Thread.sleep(2)
        }
    }

    private fun send(method: String, args: Any? = null) = Reply().also { dart.invokeMethod(method, args, it) }

    /**
     * Waits for the answer, unlike send.
     */
    private fun call(method: String, args: Any? = null) = send(method, args).also { reply -> runUntil { reply.done } }

    private fun initialize() = assertEquals(true, call("initialize", mapOf("licenseKey" to "demo-key")).value)

    private fun platformView(id: Int): PlatformView =
        views.getFactory(BravevelFlutterPlugin.VIEW_TYPE).create(app, id, null)

    /**
     * The platform view's container holds the preview as its first child.
     */
    private fun PlatformView.preview() = (view as FrameLayout).getChildAt(0) as BravevelPreviewView

    private fun texturePreview(): Long {
        // The texture id comes back as a Long; the helper also waits for the pipeline to report
        // ready.
        val id = call("createTexturePreview", mapOf("width" to 720, "height" to 1280)).value as Long
        runUntil { BravevelSDK.isPipelineReadyFlag() }
        return id
    }

    /**
     * Opens a private static field of the engine; callers read and write it with a null receiver.
     */
    private fun engineField(name: String) =
        BravevelEffectsEngine::class.java.getDeclaredField(name).apply { isAccessible = true }

    @Test
    fun initializeStartsTheSdkWithTheLicenceKey() {
        initialize()
        assertEquals("demo-key", Bravevel.getLicenseKey())
        // A call without licenseKey is answered INVALID_ARGUMENT.
        assertEquals("INVALID_ARGUMENT", call("initialize", emptyMap<String, Any>()).code)
    }

    @Test
    fun applyEffectAnswersTheSdkErrorAsAnError() {
        initialize()
        // The test expects this path refused, with the SDK's message passed through unchanged.
        val refused = call("applyEffect", mapOf("path" to "Bravevel_Filters/glow/glow.bravevel"))
        assertEquals("APPLY_FAILED", refused.code)
        assertEquals("Local filters are not enabled for this license", refused.message)
    }

    @Test
    fun clearPackageAnswersOnceTheSlotIsEmptyInBothStyles() {
        initialize()
        // The slot name arrives padded and capitalised and still gets a plain success with null.
        val cleared = call("clearPackage", mapOf("slot" to " Filter "))
        assertTrue(cleared.done && cleared.code == null && cleared.value == null)
        // With asBool the same clear is answered true instead of null.
        assertEquals(true, call("clearPackage", mapOf("slot" to "effect", "asBool" to true)).value)
    }

    @Test
    fun clearPackageTimesOutWhileTheSlotStaysTaken() {
        initialize()
        // A package holds the filter slot and a transition in flight keeps the clear queued.
        val transition = engineField("TRANSITION").get(null) as AtomicBoolean
        // Both fields are restored in finally, so a failed assertion does not leave the slot taken
        // for later tests.
        transition.set(true)
        engineField("activeFilterPath").set(null, "glow")
        try {
            // With a 100 ms timeout the clear fails as CLEAR_TIMEOUT; with asBool the same timeout
            // answers false instead.
            val timedOut = call("clearPackage", mapOf("slot" to "filter", "timeoutMs" to 100))
            assertEquals("CLEAR_TIMEOUT", timedOut.code)
            val asBool = call("clearPackage", mapOf("slot" to "filter", "timeoutMs" to 100, "asBool" to true))
            assertEquals(false, asBool.value)
        } finally {
            engineField("activeFilterPath").set(null, null)
            BravevelEffects.cleanup()
        }
    }

    @Test
    fun makeupAnswersOnceQueuedThenTheRefusalOnceThePipelineIsReady() {
        initialize()
        val lipstick = mapOf("style" to 0, "color" to 0xFFC2185BL)
        // Before any preview the request is answered without an error, and style 3 is answered
        // INVALID_ARGUMENT.
        assertNull(call("applyLipstick", lipstick).code)
        assertEquals("INVALID_ARGUMENT", call("applyLipstick", mapOf("style" to 3)).code)

        texturePreview()
        // Once the pipeline is ready the same request is refused with the licence message.
        val refused = call("applyLipstick", lipstick)
        assertEquals("MAKEUP_FAILED", refused.code)
        assertEquals("Invalid license. Cannot use beauty filters without a valid license.", refused.message)
    }

    @Test
    fun makeupResultIsHeldWhileAHandoffIsInFlight() {
        val handoff = Bravevel::class.java.getDeclaredField("sBuiltInMakeupHandoffInFlight").apply { isAccessible = true }
        // While the flag is set the reply is held: 200 ms of looper time and a real pause still
        // leave it unanswered.
        handoff.setBoolean(null, true)
        val reply = try {
            send("removeMakeup", mapOf("type" to 0)).also {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
                Thread.sleep(100)
                shadowOf(Looper.getMainLooper()).idle()
                assertFalse(it.done)
            }
        } finally {
            // Cleared in finally, after which the held reply arrives with no error.
            handoff.setBoolean(null, false)
        }
        runUntil { reply.done }
        assertNull(reply.code)
    }

    @Test
    fun downloadAnswersTheCloudRefusalAsAnError() {
        // Runs without initialize; the test expects DOWNLOAD_FAILED.
        val reply = call("downloadCloudFilter", mapOf("id" to "demo-filter"))
        assertEquals("DOWNLOAD_FAILED", reply.code)
    }

    @Test
    fun clearVisualGraphRetiresTheSession() {
        initialize()
        assertEquals(true, call("clearVisualGraph").value)
    }

    @Test
    fun texturePreviewDrawsIntoANewSurfaceProducer() {
        val id = texturePreview()
        val producer = textures.getProducer(id)
        assertEquals(720, producer.width)
        // The plugin draws into the surface of the producer registered under the returned id.
        assertSame(producer.surface, plugin.surface)
        assertTrue(plugin.isProcessingActive)
        assertSame(plugin.previewView, plugin.pipelineReadyView)
    }

    @Test
    fun textureSurfaceIsParkedAndRestored() {
        val id = texturePreview()
        // Cleaning up the surface parks the preview and drops the plugin's surface; restoring
        // hands it the producer's surface again.
        textures.cleanupSurface(id)
        assertNull(plugin.surface)
        assertTrue(plugin.texturePreviewPaused && plugin.isPreviewLifecyclePaused)
        textures.restoreSurface(id)
        assertSame(textures.getProducer(id).surface, plugin.surface)
        assertFalse(plugin.texturePreviewPaused || plugin.isPreviewLifecyclePaused)
    }

    @Test
    fun aRestoreOfASupersededSurfaceEpochIsIgnored() {
        val id = texturePreview()
        textures.cleanupSurface(id)
        textures.restoreSurface(id)
        textures.cleanupSurface(id)
        // The restore's second attempt comes due 450 ms later, for the epoch the cleanup replaced.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        assertNull(plugin.surface)
        assertTrue(plugin.texturePreviewPaused)
    }

    @Test
    fun texturePreviewIsHeldInTheActivitysWindowUntilReleasedOrDetached() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val activityBinding = ActivityPluginBinding { activity }
        plugin.onAttachedToActivity(activityBinding)
        texturePreview()
        val first = plugin.previewView!!
        // The preview is added to the activity's window: its root is the decor view.
        assertTrue(first.isAttachedToWindow)
        assertSame(activity.window.decorView, first.rootView)
        // A configuration change takes the view out of the window, and the reattach puts the same
        // view back.
        plugin.onDetachedFromActivityForConfigChanges()
        assertFalse(first.isAttachedToWindow)
        plugin.onReattachedToActivityForConfigChanges(activityBinding)
        assertTrue(first.isAttachedToWindow)

        // A second texture preview replaces the first view in the window, and detaching from the
        // engine removes the second.
        texturePreview()
        val second = plugin.previewView!!
        assertFalse(first.isAttachedToWindow)
        assertTrue(second.isAttachedToWindow)
        plugin.onDetachedFromEngine(binding)
        assertFalse(second.isAttachedToWindow)
    }

    @Test
    fun platformViewStartsProcessingAndItsDisposeStopsIt() {
        val events = mutableListOf<String>()
        dart.setMethodCallHandler { call, result ->
            events.add(call.method)
            result.success(null)
        }
        val view = platformView(1)
        val pv = view.preview()
        runUntil { BravevelSDK.isPipelineReadyFlag() }
        assertTrue(plugin.isProcessingActive && pv.isActivePipelineOwner)
        val start = System.nanoTime()
        view.dispose()
        // The fallback clear waits off the main thread.
        assertTrue(System.nanoTime() - start < 1_000_000_000L)
        assertNull(plugin.previewView)
        assertFalse(BravevelSDK.isPipelineReadyFlag() || pv.isActivePipelineOwner)
        // The container is emptied and Dart gets onPipelineReady then onProcessingStopped, nothing
        // else.
        assertEquals(0, (view.view as FrameLayout).childCount)
        assertEquals(listOf("onPipelineReady", "onProcessingStopped"), events)
    }

    @Test
    fun aStaleDisposeLeavesTheNewerPreviewAlone() {
        val older = platformView(1)
        val newer = platformView(2)
        runUntil { BravevelSDK.isPipelineReadyFlag() }
        // Disposing the older view leaves the newer one as the plugin's preview, container and
        // pipeline owner.
        older.dispose()
        assertSame(newer.preview(), plugin.previewView)
        assertSame(newer.view, plugin.platformContainer)
        assertTrue(plugin.isProcessingActive && newer.preview().isActivePipelineOwner)
        newer.dispose()
    }

    @Test
    fun cleanupStopsProcessing() {
        platformView(1)
        runUntil { BravevelSDK.isPipelineReadyFlag() }
        // cleanup answers success and clears both the processing state and the ready flag.
        val reply = call("cleanup")
        assertTrue(reply.done && reply.code == null)
        assertFalse(plugin.isProcessingActive || BravevelSDK.isPipelineReadyFlag())
    }

    @Test
    fun detachReleasesThePreviewAndTheTextureOutput() {
        val id = texturePreview()
        plugin.onDetachedFromEngine(binding)
        // Detaching releases the texture producer and the preview, and cleanup then gets
        // notImplemented.
        assertNull(textures.getProducer(id))
        assertNull(plugin.previewView)
        assertFalse(BravevelSDK.isPipelineReadyFlag())
        assertEquals("notImplemented", send("cleanup").code)
    }
}
