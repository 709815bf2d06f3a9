/*
 * Bridges Bravevel's rendered video into an Agora channel as an external video source, one Session
 * per startStreaming call. startStreaming picks a path: if Bravevel shares Agora's EGL context,
 * texture slots go through AgoraTextureBridge; otherwise I420 pixel frames are copied into pooled
 * buffers and pushed from a single worker thread. Every callback and worker task checks the
 * session against current, active and joined, so frames from a stale or unjoined session are
 * dropped. Stopping retires the session, waits for its pending work through drain, detaches the
 * external source and then leaves the channel; leaving, retiring and drain block a new start until
 * that sequence completes.
 */
package com.example.bravevel_agora_bridge

import android.content.Context
import android.util.Log

import com.bravevel.effect.api.BravevelSDK

import io.agora.base.JavaI420Buffer
import io.agora.base.TextureBufferHelper
import io.agora.base.VideoFrame
import io.agora.rtc2.ChannelMediaOptions
import io.agora.rtc2.Constants
import io.agora.rtc2.IRtcEngineEventHandler
import io.agora.rtc2.RtcEngine
import io.agora.rtc2.RtcEngineConfig
import io.agora.rtc2.gl.EglBaseProvider
import io.agora.rtc2.video.VideoEncoderConfiguration

import java.nio.ByteBuffer
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

/**
 * Publishes Bravevel output to Agora. When Bravevel shares Agora's EGL context,
 * output textures are copied and pushed as texture frames; otherwise the
 * rendered pixels are copied into I420 buffers and pushed from a worker thread.
 */
class VideoRawDataController(context: Context, appId: String) {

    /**
     * Per-join state; frame callbacks and pixel tasks compare against this exact instance, so a
     * new session never receives an old one's frames.
     */
    private class Session(
        val channel: String,
        val uid: Int,
        val bridge: AgoraTextureBridge?
    ) {
        val active = AtomicBoolean(true)
        /**
         * Set only by onJoinChannelSuccess; frames are not pushed before it.
         */
        val joined = AtomicBoolean(false)
        /**
         * Admits at most one I420 frame in flight for this session.
         */
        val pixelPending: AtomicBoolean = AtomicBoolean(false)
        /**
         * Counts buffers allocated for the pool, capped by MAX_PIXELS.
         */
        val pixelCount = AtomicInteger()
        val freePixels: ConcurrentLinkedQueue<Pixels> = ConcurrentLinkedQueue()
    }

    private class Pixels(val width: Int, val height: Int) {
        /**
         * Chroma planes are half size rounded up, e.g. width 5 gives uvWidth 3.
         */
        val uvWidth = (width + 1) / 2
        val uvHeight = (height + 1) / 2
        val y: ByteBuffer = ByteBuffer.allocateDirect(width * height)
        val u: ByteBuffer =
            ByteBuffer.allocateDirect(uvWidth * uvHeight)
        val v: ByteBuffer =
            ByteBuffer.allocateDirect(uvWidth * uvHeight)
    }

    /**
     * One named thread; tasks run in submission order, which the drain marker in retire relies on.
     */
    private val pixels = Executors.newSingleThreadExecutor { runnable ->
        Thread(runnable, "bravevel-agora-pixels")
    }

    private val events = object : IRtcEngineEventHandler() {
        override fun onJoinChannelSuccess(channel: String?, uid: Int, elapsed: Int) {
            // Marks joined only if the session is still current, active and on the reported
            // channel, so a late callback for an old join is ignored.
            current?.takeIf { it.active.get() && it.channel == channel }?.joined?.set(true)
        }

        override fun onError(err: Int) {
            Log.e(TAG, "Agora error=$err")
        }

        override fun onLeaveChannel(stats: IRtcEngineEventHandler.RtcStats?) {
            // Agora's confirmation of the leave is what lets startStreaming accept a new session.
            leaving = false
        }
    }

    private var engine: RtcEngine? = RtcEngine.create(
        RtcEngineConfig().apply {
            mAppId = appId
            mContext = context.applicationContext
            mEventHandler = events
        }
    )

    @Volatile private var current: Session? = null
    /**
     * Session being torn down; while non-null, startStreaming refuses, and stopStreaming can retry
     * the leave.
     */
    private var retiring: Session? = null
    @Volatile private var leaving = false
    /**
     * Completes once the retired session's bridge release and queued pixel work are done.
     */
    private var drain: CompletableFuture<Void>? = null
    /**
     * Loads the native library and hands Agora's root EGL context to Bravevel; any failure yields
     * 0, which disables the texture path.
     */
    private val shareHandle: Long = try {
        System.loadLibrary("bravevel")
        EglBaseProvider.instance().rootEglBase.eglBaseContext.nativeEglContext
            .also(BravevelSDK::setAgoraShareContext)
    } catch (ignored: Throwable) {
        0L
    }

    init {
        engine?.enableVideo()
        engine?.setParameters(COLORSPACE)
        engine?.setLocalVideoMirrorMode(2)
        engine?.setVideoEncoderConfiguration(
            VideoEncoderConfiguration(
                VideoEncoderConfiguration.VideoDimensions(720, 1280),
                VideoEncoderConfiguration.FRAME_RATE.FRAME_RATE_FPS_24,
                1500,
                VideoEncoderConfiguration.ORIENTATION_MODE.ORIENTATION_MODE_ADAPTIVE
            ).apply {
                minBitrate = 300
                degradationPrefer = VideoEncoderConfiguration.DEGRADATION_PREFERENCE.MAINTAIN_FRAMERATE
                mirrorMode = VideoEncoderConfiguration.MIRROR_MODE_TYPE.MIRROR_MODE_DISABLED
                advanceOptions = VideoEncoderConfiguration.AdvanceOptions().apply {
                    compressionPreference = VideoEncoderConfiguration.COMPRESSION_PREFERENCE.PREFER_LOW_LATENCY
                }
            }
        )
    }

    fun nativeHandle(): Long = engine?.nativeHandle ?: 0L

    fun startStreaming(token: String?, channelName: String, uid: Int): Boolean {
        val rtc = engine ?: return false
        // Refuses while a previous session is still leaving, retiring or draining.
        if (channelName.isBlank() || leaving || retiring != null || drain != null) return false
        current?.let {
            // A repeat call for the same channel and uid reports success; a different channel or
            // uid fails without switching.
            return it.channel == channelName && it.uid == uid && it.active.get()
        }
        try {
            // Reapply the color-space parameters before each session.
            rtc.setParameters(COLORSPACE)
        } catch (ignored: Throwable) {
        }
        val bridge = try {
            // The texture path needs a shared context and a helper; a null helper, LinkageError or
            // other exception falls back to I420.
            if (shareHandle != 0L && SdkTextureFrames.shares(shareHandle)) {
                val helper = TextureBufferHelper.create(
                    "bravevel-agora-copy",
                    EglBaseProvider.instance().rootEglBase.eglBaseContext
                )
                helper?.let { AgoraTextureBridge(it, rtc) }
            } else null
        } catch (ignored: LinkageError) {
            null
        } catch (e: Exception) {
            Log.w(TAG, "Using I420 fallback", e)
            null
        }
        val session = Session(channelName, uid, bridge)
        // Published before the callbacks are installed, since they compare themselves against
        // current.
        current = session
        try {
            clearCallbacks()
            BravevelSDK.setRenderMode(BravevelSDK.RenderMode.DUAL_OUTPUT)
            rtc.setExternalVideoSource(
                true, false, Constants.ExternalVideoSourceType.VIDEO_FRAME
            )
            rtc.setClientRole(Constants.CLIENT_ROLE_BROADCASTER)
            if (bridge != null) {
                // The slot either goes to pushCopy together with its release action or is released
                // at once, so stale or pre-join frames do not keep slots.
                BravevelSDK.setTextureFrameCallback { slot, width, height, timestamp, _ ->
                    if (current === session && session.active.get() && session.joined.get()) {
                        bridge.pushCopy(slot, width, height, timestamp) {
                            BravevelSDK.releaseStreamSlot(slot)
                        }
                    } else {
                        BravevelSDK.releaseStreamSlot(slot)
                    }
                }
            } else {
                BravevelSDK.setFrameCallback { frame ->
                    // Only I420 frames are copied and pushed.
                    if (frame == null || frame.format != BravevelSDK.Frame.FORMAT_I420 ||
                        current !== session || !session.active.get() || !session.joined.get()
                    ) return@setFrameCallback
                    pushPixels(
                        session, rtc, frame.pixelBuffer, frame.width,
                        frame.height, frame.timestampNs
                    )
                }
            }
            val options = ChannelMediaOptions().apply {
                clientRoleType = Constants.CLIENT_ROLE_BROADCASTER
                channelProfile = Constants.CHANNEL_PROFILE_LIVE_BROADCASTING
                publishCameraTrack = false
                publishCustomVideoTrack = true
                publishCustomAudioTrack = true
                autoSubscribeVideo = true
                autoSubscribeAudio = true
            }
            // Join only after the external source and the Bravevel callbacks are set up.
            val joinCode = rtc.joinChannel(token.takeUnless { it.isNullOrBlank() }, channelName, uid, options)
            // A failed join unwinds fully: retire, wait for the drain, detach the source and clear
            // retiring, so the next start is not blocked.
            if (joinCode != 0) {
                retire(session)
                finishDrain()
                rtc.setExternalVideoSource(
                    false, false, Constants.ExternalVideoSourceType.VIDEO_FRAME
                )
                retiring = null
                return false
            }
            return true
        } catch (startupError: Throwable) {
            // Skips a second retire if the join-failure path already retired this session before
            // throwing.
            if (retiring !== session) retire(session)
            try {
                finishDrain()
                rtc.setExternalVideoSource(
                    false, false, Constants.ExternalVideoSourceType.VIDEO_FRAME
                )
                retiring = null
            } catch (cleanupError: Throwable) {
                // The startup error stays primary; cleanup failures ride along as suppressed
                // exceptions.
                startupError.addSuppressed(cleanupError)
            }
            throw startupError
        }
    }

    fun stopStreaming(): Boolean {
        // Falls back to retiring so a stop after a failed leaveChannel retries the leave.
        val session = current ?: retiring
        if (session != null && retiring !== session) retire(session)
        // Can throw on timeout or failed release; drain then stays set and later starts keep
        // returning false.
        finishDrain()
        val rtc = engine ?: return true
        rtc.setExternalVideoSource(false, false, Constants.ExternalVideoSourceType.VIDEO_FRAME)
        if (session == null) return true
        leaving = true
        val code = rtc.leaveChannel()
        // On failure leaving is cleared and retiring kept for a retry; on success leaving stays
        // true until onLeaveChannel.
        if (code != 0) leaving = false else retiring = null
        return code == 0
    }

    fun dispose() {
        // The session is stopped first so nothing is still pushing when the executor shuts down
        // and the engine is destroyed.
        stopStreaming()
        pixels.shutdown()
        engine = null
        RtcEngine.destroy()
    }

    private fun retire(session: Session) {
        // Set first so startStreaming refuses new work for the whole teardown.
        retiring = session
        session.active.set(false)
        if (current === session) current = null
        clearCallbacks()
        BravevelSDK.setRenderMode(BravevelSDK.RenderMode.PREVIEW_ONLY)
        // The marker task is queued behind any pixel tasks already submitted, so on the
        // single-thread executor it completes only after they have all run.
        drain = CompletableFuture.allOf(
            session.bridge?.release() ?: CompletableFuture.completedFuture(null),
            CompletableFuture<Void>().also { drained -> pixels.execute { drained.complete(null) } }
        )
    }

    private fun finishDrain() {
        // Waits at most five seconds for the bridge release and pixel tasks.
        drain?.get(5, TimeUnit.SECONDS)
        drain = null
    }

    private fun clearCallbacks() {
        BravevelSDK.setTextureFrameCallback(null)
        BravevelSDK.setFrameCallback(null)
    }

    private fun pushPixels(
        s: Session,
        rtc: RtcEngine,
        data: ByteArray?,
        w: Int,
        h: Int,
        ts: Long
    ) {
        // Computed before the checks, so it runs even for frames that are then dropped.
        val captureNs = AgoraTextureBridge.captureTimestampNs(rtc, ts)
        // Oversized, empty or overlapping frames are dropped rather than queued; pixelPending is
        // only claimed once the size checks pass.
        if (data == null || w <= 0 || h <= 0 || w > 4096 || h > 4096 ||
            !s.pixelPending.compareAndSet(false, true)
        ) return
        var frame: Pixels? = null
        try {
            val ySize = w * h
            val uvw = (w + 1) / 2
            val uvh = (h + 1) / 2
            // Example: w=5, h=3 gives ySize 15, uvw 3, uvh 2, chroma 6, so sourceLength is 27.
            val sourceLength = ySize + 2 * (uvw * uvh)
            if (data.size < sourceLength) {
                s.pixelPending.set(false)
                return
            }
            frame = s.freePixels.poll()
            if (frame == null) {
                // With the pool empty and MAX_PIXELS buffers already out, the frame is dropped.
                if (s.pixelCount.get() >= MAX_PIXELS) {
                    s.pixelPending.set(false)
                    return
                }
                frame = Pixels(w, h)
                s.pixelCount.incrementAndGet()
            } else if (frame.width != w || frame.height != h) {
                // A pooled buffer of the wrong size is dropped and replaced one for one, so
                // pixelCount stays unchanged.
                frame = Pixels(w, h)
            }
            val ready = frame
            // Positions are reset because a reused buffer was rewound, not cleared, on its last
            // use.
            ready.y.clear(); ready.u.clear(); ready.v.clear()
            val chroma = uvw * uvh
            // Copy the source planes into the pooled buffers; the pixel thread
            // delivers them and the frame's release returns them to the pool.
            ready.y.put(data, 0, ySize).rewind()
            ready.u.put(data, ySize, chroma).rewind()
            ready.v.put(data, ySize + chroma, chroma).rewind()

            pixels.execute {
                var buffer: VideoFrame.Buffer? = null
                var delivered: VideoFrame? = null
                try {
                    // Returning here still runs the finally block, which returns the buffers and
                    // frees pixelPending.
                    if (current !== s || !s.active.get() || !s.joined.get()) return@execute
                    buffer = JavaI420Buffer.wrap(
                        ready.width,
                        ready.height,
                        ready.y,
                        ready.width,
                        ready.u,
                        ready.uvWidth,
                        ready.v,
                        ready.uvWidth
                    ) {
                        // The wrapped buffer's release action returns the planes to the pool.
                        s.freePixels.offer(ready)
                    }
                    // Rotation 0 with the capture timestamp computed on the callback thread.
                    delivered = VideoFrame(buffer, 0, captureNs)
                    // Re-check the session right before pushing so a retired
                    // session never delivers a frame.
                    if (current === s && s.active.get()) rtc.pushExternalVideoFrame(delivered)
                } catch (e: Throwable) {
                    Log.e(TAG, "I420 delivery failed", e)
                } finally {
                    // Releasing a wrapped frame returns the buffers to the pool;
                    // without a frame they are returned directly.
                    if (delivered != null) delivered?.release() else s.freePixels.offer(ready)
                    // Cleared only after delivery, which holds later frames back until this one is
                    // done.
                    s.pixelPending.set(false)
                }
            }
        } catch (t: Throwable) {
            // A failure before scheduling returns the buffer and frees the slot so later frames
            // are not blocked.
            if (frame != null) s.freePixels.offer(frame)
            s.pixelPending.set(false)
            Log.e(TAG, "I420 copy failed", t)
        }
    }

    private companion object {
        const val TAG = "BravevelAgoraBridge"
        /**
         * At most three pixel buffers are allocated per session.
         */
        const val MAX_PIXELS = 3
        const val COLORSPACE = """{"rtc.video.color_space_enable":true,"rtc.video.videoFullrange":0,"rtc.video.matrixCoefficients":1,"rtc.video.encoder_skip_color_space_override_if_present":true}"""
    }
}
