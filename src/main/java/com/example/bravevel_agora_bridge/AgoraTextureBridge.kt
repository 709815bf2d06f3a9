/*
 * pushCopy only posts work to the helper's handler; there copy waits for the slot, copySlot draws
 * it into the bridge's texture, and the frame is wrapped and pushed through the RTC engine with
 * its time moved by captureTimestampNs. closed and every post are guarded by lock, so release's
 * final task, which deletes the GL objects and starts dispose, is queued after every accepted
 * copy. The texture, framebuffer and stored size are touched only by tasks on the helper thread,
 * so they need no lock. Pushes after release are dropped at once through their release callback.
 */
package com.example.bravevel_agora_bridge

import android.graphics.Matrix
import android.opengl.GLES20
import android.util.Log

import io.agora.base.TextureBufferHelper
import io.agora.base.VideoFrame
import io.agora.rtc2.RtcEngine

import java.util.concurrent.CompletableFuture
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.concurrent.thread

/**
 * Pushes Bravevel's stream slots to Agora as texture frames. Each slot is copied on the helper's
 * GL thread, whose context shares with Bravevel's, into a texture the bridge owns; the slot then
 * goes back to Bravevel and the copy is pushed. Every slot handed to [pushCopy] goes back exactly
 * once: through SdkTextureFrames.complete after a copy, or through its `release` when the frame
 * is dropped.
 */
class AgoraTextureBridge(private val helper: TextureBufferHelper, private val rtc: RtcEngine) {

    /**
     * Guards closed together with each post to the handler.
     */
    private val lock = Any()
    /** Set once by [release]; no copy is posted after it, and copies still queued are dropped. */
    @Volatile private var closed = false
    /**
     * Completed once helper.dispose has returned or thrown; release hands out this same future
     * every time.
     */
    private val disposed = CompletableFuture<Void>()

    // The copy's GL objects, used on the helper thread only.
    private var texture = 0
    private var framebuffer = 0
    /**
     * Size the texture's storage was last allocated with; 0 means none yet.
     */
    private var textureWidth = 0
    private var textureHeight = 0

    /**
     * Called on the SDK's render thread, so it only posts the copy to the helper thread.
     * `release` returns the slot unread; it runs once if the frame is dropped, never otherwise.
     */
    fun pushCopy(slot: Int, width: Int, height: Int, timestampNs: Long, release: () -> Unit) {
        // Wrapped so the release callback runs at most once, whichever thread calls drop first.
        val drop = once(release)
        // The post happens under the lock, so every accepted copy is queued before release()'s
        // final task.
        val posted = width > 0 && height > 0 && synchronized(lock) {
            !closed && try {
                // post answers false when the handler's looper is exiting; that and a thrown
                // RuntimeException both count as not posted.
                helper.handler.post { copy(slot, width, height, timestampNs, drop) }
            } catch (e: RuntimeException) {
                false
            }
        }
        // A copy that was never queued returns its slot here, on the caller's thread.
        if (!posted) drop()
    }

    /**
     * Stops accepting copies; the copies already posted run first and return their slots. Then
     * the GL objects are deleted on the helper thread and the helper is disposed from a thread of
     * its own, since dispose may wait for the helper thread. The future always completes
     * normally; any thread may call this, any number of times.
     */
    fun release(): CompletableFuture<Void> {
        synchronized(lock) {
            // Later calls just hand back the same future.
            if (closed) return disposed
            closed = true
            val posted = try {
                // Posted under the lock after every accepted copy; the handler runs its tasks in
                // order, so those copies finish first.
                helper.handler.post {
                    deleteGl()
                    dispose()
                }
            } catch (e: RuntimeException) {
                false
            }
            // When the helper thread takes no more work, deleteGl cannot run there, so only
            // dispose is started.
            if (!posted) dispose()
        }
        return disposed
    }

    private fun dispose() {
        thread(name = "bravevel-agora-dispose") {
            try {
                helper.dispose()
            } catch (t: Throwable) {
                Log.w(TAG, "TextureBufferHelper.dispose failed", t)
            } finally {
                // Completes normally whether dispose returned or threw, so the future never fails.
                disposed.complete(null)
            }
        }
    }

    /** Runs on the helper thread. */
    private fun copy(slot: Int, width: Int, height: Int, timestampNs: Long, drop: () -> Unit) {
        val copied = try {
            // Short-circuits: no wait once closed and no copy when waitFor answers false; any of
            // these, or a throw, drops the slot unread.
            !closed && SdkTextureFrames.waitFor(slot) && copySlot(slot, width, height)
        } catch (t: Throwable) {
            Log.w(TAG, "Texture copy failed", t)
            false
        }
        if (!copied) {
            drop()
            return
        }
        try {
            // Fences the copy's reads and returns the slot: from here on the slot is not ours.
            SdkTextureFrames.complete(slot)
            // Wraps the bridge's own texture, not the slot, with an identity transform and
            // rotation 0, so the frame stays valid after the slot is returned.
            val frame = VideoFrame(
                helper.wrapTextureBuffer(width, height, VideoFrame.TextureBuffer.Type.RGB, texture, Matrix()),
                0,
                captureTimestampNs(rtc, timestampNs)
            )
            try {
                rtc.pushExternalVideoFrame(frame)
            } finally {
                // Released in finally, so this wrapper is released even when the push throws.
                frame.release()
            }
        } catch (t: Throwable) {
            Log.e(TAG, "Texture push failed", t)
        }
    }

    /**
     * Copies the slot texture into the bridge's texture through a framebuffer over the slot;
     * false on a GL error.
     */
    private fun copySlot(slot: Int, width: Int, height: Int): Boolean {
        // Created on first use, or again after deleteGl reset the names to 0.
        if (texture == 0) {
            val names = IntArray(1)
            GLES20.glGenTextures(1, names, 0)
            texture = names[0]
            GLES20.glGenFramebuffers(1, names, 0)
            framebuffer = names[0]
            // With either name missing both are deleted and reset, so the next copy tries again.
            if (texture == 0 || framebuffer == 0) {
                deleteGl()
                return false
            }
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture)
            for ((name, value) in listOf(
                GLES20.GL_TEXTURE_MIN_FILTER to GLES20.GL_LINEAR,
                GLES20.GL_TEXTURE_MAG_FILTER to GLES20.GL_LINEAR,
                GLES20.GL_TEXTURE_WRAP_S to GLES20.GL_CLAMP_TO_EDGE,
                GLES20.GL_TEXTURE_WRAP_T to GLES20.GL_CLAMP_TO_EDGE
            )) GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, name, value)
        }
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture)
        // Storage is reallocated only when the size changes: 720×1280 twice reuses it, while a
        // switch to 1280×720 allocates new storage and the old content is gone.
        if (width != textureWidth || height != textureHeight) {
            GLES20.glTexImage2D(
                GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, width, height, 0,
                GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null
            )
            textureWidth = width
            textureHeight = height
        }
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, framebuffer)
        try {
            // Attaches the slot texture as the framebuffer's colour, making it the read source for
            // the copy below.
            GLES20.glFramebufferTexture2D(
                GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0, GLES20.GL_TEXTURE_2D, slot, 0
            )
            if (GLES20.glCheckFramebufferStatus(GLES20.GL_FRAMEBUFFER) != GLES20.GL_FRAMEBUFFER_COMPLETE) {
                return false
            }
            // Copies width×height texels from the read framebuffer's origin into the bound
            // texture's origin.
            GLES20.glCopyTexSubImage2D(GLES20.GL_TEXTURE_2D, 0, 0, 0, 0, 0, width, height)
            return GLES20.glGetError() == GLES20.GL_NO_ERROR
        } finally {
            // Detaches the slot and unbinds on every path, so the SDK's texture is not left
            // attached to the bridge's framebuffer.
            GLES20.glFramebufferTexture2D(
                GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0, GLES20.GL_TEXTURE_2D, 0, 0
            )
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0)
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0)
        }
    }

    /** Runs on the helper thread. */
    private fun deleteGl() {
        try {
            if (texture != 0) GLES20.glDeleteTextures(1, intArrayOf(texture), 0)
            if (framebuffer != 0) GLES20.glDeleteFramebuffers(1, intArrayOf(framebuffer), 0)
        } catch (t: Throwable) {
            Log.w(TAG, "Deleting the copy texture failed", t)
        }
        // Reset even when deletion threw, so copySlot creates fresh objects next time.
        texture = 0
        framebuffer = 0
        textureWidth = 0
        textureHeight = 0
    }

    companion object {
        private const val TAG = "AgoraTextureBridge"

        /**
         * Maps an SDK frame time (System.nanoTime's clock) onto the engine's monotonic clock;
         * gives the input back when the engine's clock cannot be read.
         */
        @JvmStatic
        fun captureTimestampNs(rtc: RtcEngine, timestampNs: Long): Long = try {
            val engineNowMs = rtc.currentMonotonicTimeInMs
            // The offset is the engine clock minus nanoTime, both in ns: an engine reading of
            // 5_000 ms with nanoTime at 3_000_000_000 gives +2_000_000_000, so 2_900_000_000
            // becomes 4_900_000_000. A reading of 0 or less counts as unreadable.
            if (engineNowMs > 0) timestampNs + (engineNowMs * 1_000_000 - System.nanoTime()) else timestampNs
        } catch (t: Throwable) {
            timestampNs
        }

        private fun once(action: () -> Unit): () -> Unit {
            val done = AtomicBoolean()
            // compareAndSet lets exactly one caller run action, even when calls race.
            return { if (done.compareAndSet(false, true)) action() }
        }
    }
}
