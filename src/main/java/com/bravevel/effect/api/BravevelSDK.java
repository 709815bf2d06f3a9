/*
 * Holds the static state that ties one processed preview view to the rest of the process.
 * startProcessing records the view weakly, queues notifyPipelineReady on it and initializes its
 * pipeline; when that runs, the ready flag flips and the tasks waiting in addOnPipelineReady run.
 * stopProcessing clears the flag and the weak reference under the same lock, and stopRecording
 * finds its recorder through that reference, so recording has to stop before processing. After
 * each rendered frame the GL view calls renderStreamOutput, which in DUAL_OUTPUT hands the
 * consumer a GL texture slot or an I420 copy; slots stay in sSlotsInUse until completed or
 * released.
 */
package com.bravevel.effect.api;

import com.bravevel.effect.internal.Bravevel;
import com.bravevel.effect.internal.BravevelGLView;
import com.bravevel.effect.internal.BravevelSinkRawData;
import com.bravevel.effect.internal.BravevelSinkRawDataYuv;
import com.bravevel.effect.internal.BravevelSinkSurface;
import com.bravevel.effect.internal.BravevelVideoRecorder;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Process-wide controls around the processed camera preview: the pipeline-ready gate that beauty
 * requests wait on, start and stop of processing, the output mirror, recording, and the stream
 * output that a streaming bridge takes as I420 frames or as texture slots.
 */
public final class BravevelSDK {

    public enum RenderMode { PREVIEW_ONLY, DUAL_OUTPUT }

    public interface FrameCallback {
        void onFrame(Frame frame);
    }

    /**
     * slot is the output's GL texture name in the context shared with the consumer; sequence
     * numbers the stream frames. Every slot delivered must be returned exactly once, through
     * completeStreamFrame or releaseStreamSlot, and the callback must not block.
     */
    public interface TextureFrameCallback {
        void onTextureFrame(int slot, int width, int height, long timestampNs, long sequence);
    }

    /**
     * outputPath and error may be null.
     */
    public interface RecordingCallback {
        void onCompleted(String outputPath, boolean success, String error);
    }

    /**
     * One stream frame. pixelBuffer is reused for the next frame, so a consumer copies it before
     * the callback returns. I420 holds the Y plane and then the U and V planes, each chroma plane
     * (width+1)/2 by (height+1)/2.
     */
    public static final class Frame {
        public static final int FORMAT_I420 = 1;

        public final int format;
        /**
         * For a 5 x 3 frame, Y is 15 bytes and each chroma plane is 3 x 2 = 6 bytes, so 27 bytes
         * in all.
         */
        public final byte[] pixelBuffer;
        public final int width;
        public final int height;
        public final long timestampNs;

        public Frame(int format, byte[] pixelBuffer, int width, int height, long timestampNs) {
            this.format = format;
            this.pixelBuffer = pixelBuffer;
            this.width = width;
            this.height = height;
            this.timestampNs = timestampNs;
        }
    }

    /**
     * Guards the ready task list together with the changes of the flag.
     */
    private static final Object READY_LOCK = new Object();
    private static volatile boolean sPipelineReady = false;
    private static final ArrayList<Runnable> sReadyTasks = new ArrayList<>();
    /**
     * Weak, so a discarded view can be collected; a collected view reads as null and counts as not
     * processed.
     */
    private static volatile WeakReference<BravevelPreviewView> sProcessedView =
            new WeakReference<>(null);

    private static final Object MIRROR_LOCK = new Object();
    /**
     * null when nothing waits to be applied.
     */
    private static Boolean sPendingMirrorX = null;

    /**
     * Volatile because they are set from any thread and read on the GL thread for every frame.
     */
    private static volatile RenderMode sRenderMode = RenderMode.PREVIEW_ONLY;
    private static volatile FrameCallback sFrameCallback;
    private static volatile TextureFrameCallback sTextureFrameCallback;
    /**
     * Slots handed to the consumer and not yet returned.
     */
    private static final Set<Integer> sSlotsInUse = ConcurrentHashMap.newKeySet();
    /**
     * The first delivered slot gets sequence 1.
     */
    private static final AtomicLong sStreamSequence = new AtomicLong();
    /**
     * The I420 stream output and the GL view it belongs to; used on that view's GL thread only.
     */
    private static BravevelSinkRawDataYuv sStreamSink;
    private static BravevelGLView sStreamSinkView;

    private BravevelSDK() {
    }

    // ── Pipeline readiness ──────────────────────────────────────────────────

    public static boolean isPipelineReadyFlag() {
        return sPipelineReady;
    }

    /**
     * The check and the add happen under one lock, so a task added while the pipeline becomes
     * ready is run, never lost. When already ready it runs at once on the caller's thread.
     */
    public static void addOnPipelineReady(Runnable task) {
        if (task == null) return;
        synchronized (READY_LOCK) {
            if (!sPipelineReady) {
                sReadyTasks.add(task);
                return;
            }
        }
        // Runs outside the lock, so a slow task does not block other threads adding tasks.
        task.run();
    }

    /**
     * Marks the pipeline ready and runs the queued tasks on this thread, outside the lock. A
     * throwing task does not stop the rest. Calling it again when ready runs nothing new.
     */
    public static void notifyPipelineReady() {
        ArrayList<Runnable> tasks;
        synchronized (READY_LOCK) {
            sPipelineReady = true;
            // Copied and cleared under the lock, so each queued task runs once.
            tasks = new ArrayList<>(sReadyTasks);
            sReadyTasks.clear();
        }
        for (Runnable task : tasks) {
            try {
                task.run();
            } catch (Throwable ignored) {
            }
        }
    }

    // ── Processing ──────────────────────────────────────────────────────────

    /**
     * Makes view the processed preview: it claims the pipeline, and the SDK becomes ready once
     * the view's pipeline is.
     */
    public static void startProcessing(BravevelPreviewView view) {
        if (view == null) throw new IllegalArgumentException("Preview view is required");
        sProcessedView = new WeakReference<>(view);
        // sPipelineReady is not reset here; a previous stopProcessing is what makes new tasks
        // queue again.
        view.addOnPipelineReady(BravevelSDK::notifyPipelineReady);
        view.initializePipeline();
    }

    /**
     * Stops the processed preview; the SDK is no longer ready, even when that view is gone.
     */
    public static void stopProcessing() {
        BravevelPreviewView view = sProcessedView.get();
        if (view == null) {
            // A collected view cannot be stopped, but the flag still drops.
            sPipelineReady = false;
            return;
        }
        stopProcessing(view);
    }

    /**
     * Stops the camera input and the GPU output of view; for the processed view the SDK is no
     * longer ready. Pipeline ownership and the applied effects stay as they are. Never throws.
     */
    public static void stopProcessing(BravevelPreviewView view) {
        if (view == null) return;
        synchronized (READY_LOCK) {
            // Stopping any other view leaves the global state untouched and only turns off that
            // view's input and output.
            if (sProcessedView.get() == view) {
                sProcessedView = new WeakReference<>(null);
                sPipelineReady = false;
            }
        }
        try {
            view.enableOesInput(false);
            view.setOnOesFrameProcessedListener(null);
            view.clearGpuOutputSurface();
        } catch (Throwable ignored) {
        }
    }

    // ── Mirror ──────────────────────────────────────────────────────────────

    /**
     * Mirrors the preview output horizontally, now if the pipeline has its output sink, else
     * when it is ready.
     */
    public static void setMirrorX(boolean mirror) {
        synchronized (MIRROR_LOCK) {
            sPendingMirrorX = mirror;
        }
        // The value applies now when a GL view exists; otherwise it waits for a later flush.
        flushPendingMirrorX();
    }

    /**
     * Applies a pending mirror setting on the current GL thread. Nothing happens while none is
     * pending or no pipeline exists; the value stays pending until an output sink took it.
     */
    public static void flushPendingMirrorX() {
        final Boolean pending;
        synchronized (MIRROR_LOCK) {
            pending = sPendingMirrorX;
        }
        // The pipeline's current GL view; its output sink is read on its GL thread through
        // queueEvent.
        final BravevelGLView glView = Bravevel.getCurrentGLView();
        if (pending == null || glView == null) return;
        try {
            glView.queueEvent(() -> {
                BravevelSinkSurface output = glView.getSinkSurface();
                // Without a live output sink the value stays pending.
                if (output == null || output.getNativeClassID() == 0) return;
                output.SetMirrorOverride(pending
                        ? BravevelSinkSurface.MIRROR_HORIZONTAL : BravevelSinkSurface.MIRROR_NONE);
                synchronized (MIRROR_LOCK) {
                    // For example, if setMirrorX(false) runs while true is being applied, pending
                    // is now false, so it is kept for the next flush instead of being cleared.
                    if (pending.equals(sPendingMirrorX)) sPendingMirrorX = null;
                }
            });
        } catch (Throwable ignored) {
        }
    }

    // ── Recording ───────────────────────────────────────────────────────────

    /**
     * Stops the processed preview's recording, the one its recorder was set up for, and reports
     * its file and outcome to callback. Without a recording the callback hears at once that there
     * was none.
     */
    public static synchronized void stopRecording(RecordingCallback callback) {
        BravevelPreviewView view = sProcessedView.get();
        BravevelVideoRecorder recorder = view != null ? view.getVideoRecorder() : null;
        // A collected view and a finished recording both take this branch.
        if (recorder == null || !recorder.isRecording()) {
            if (callback != null) callback.onCompleted(null, false, "No recording in progress");
            return;
        }
        // The recorder reports through the callback later; a null callback sets none.
        recorder.setCompletionCallback(callback == null ? null : callback::onCompleted);
        view.stopRecording();
    }

    // ── Stream output ───────────────────────────────────────────────────────

    /**
     * DUAL_OUTPUT renders a stream output beside the preview for whichever callback is set, and
     * drops it while none is. PREVIEW_ONLY stops it and takes back the slots in use.
     */
    public static void setRenderMode(RenderMode mode) {
        // null counts as PREVIEW_ONLY.
        sRenderMode = mode != null ? mode : RenderMode.PREVIEW_ONLY;
        if (sRenderMode == RenderMode.PREVIEW_ONLY) {
            // The concurrent key set allows removal while iterating, and each slot goes back to
            // the renderer once.
            for (Integer slot : sSlotsInUse) {
                releaseStreamSlot(slot);
            }
        }
    }

    public static void setFrameCallback(FrameCallback callback) {
        sFrameCallback = callback;
    }

    /**
     * Takes precedence over the frame callback while set.
     */
    public static void setTextureFrameCallback(TextureFrameCallback callback) {
        sTextureFrameCallback = callback;
    }

    /**
     * Called by the GL view on its GL thread after each rendered frame.
     */
    public static void renderStreamOutput(BravevelGLView view, long timestampNs) {
        BravevelSinkRawData renderSink = view.getSinkRender();
        // Leaving DUAL_OUTPUT or losing the render sink destroys this view's I420 sink, so turning
        // the mode back on creates a new one.
        if (sRenderMode != RenderMode.DUAL_OUTPUT || renderSink == null) {
            releaseStreamSink(view);
            return;
        }
        // The texture path wins; slot 0 means no free slot, and the frame is skipped.
        if (sTextureFrameCallback != null) {
            int slot = nativeRenderStreamSlot(renderSink.getNativeClassID());
            if (slot != 0) {
                deliverStreamSlot(slot, renderSink.GetWidth(), renderSink.GetHeight(), timestampNs);
            }
            return;
        }
        FrameCallback callback = sFrameCallback;
        // With neither callback set, the frame is dropped.
        if (callback == null) return;
        if (sStreamSinkView != view) {
            // Created on the first frame a view renders here. If Create returns null, no view is
            // recorded, so creation is tried again on the next frame.
            sStreamSink = BravevelSinkRawDataYuv.Create();
            sStreamSinkView = sStreamSink != null ? view : null;
        }
        BravevelSinkRawDataYuv streamSink = sStreamSink;
        if (streamSink == null) return;
        view.renderInto(streamSink);
        byte[] i420 = streamSink.GetI420BufferPooled();
        // null means no frame was read, and no callback is made.
        if (i420 != null) {
            callback.onFrame(new Frame(Frame.FORMAT_I420, i420, streamSink.GetWidth(),
                    streamSink.GetHeight(), timestampNs));
        }
    }

    private static void releaseStreamSink(BravevelGLView view) {
        if (sStreamSinkView != view || sStreamSink == null) return;
        sStreamSink.Destroy();
        sStreamSink = null;
        sStreamSinkView = null;
    }

    /**
     * With no consumer the slot goes straight back.
     */
    private static void deliverStreamSlot(int slot, int width, int height, long timestampNs) {
        // Added first, so the slot is tracked even when it goes straight back through
        // releaseStreamSlot.
        sSlotsInUse.add(slot);
        TextureFrameCallback callback = sTextureFrameCallback;
        if (callback == null) {
            releaseStreamSlot(slot);
            return;
        }
        // Delivered slots are numbered 1, 2, 3 and on, in delivery order.
        callback.onTextureFrame(slot, width, height, timestampNs, sStreamSequence.incrementAndGet());
    }

    /**
     * Returns a slot to the renderer with no wait on the consumer's reads. Unknown or already
     * returned slots are ignored, so any thread may call it more than once.
     */
    public static void releaseStreamSlot(int slot) {
        // remove succeeds for one caller only, so the native release happens once;
        // releaseStreamSlot called after completeStreamFrame does nothing.
        if (sSlotsInUse.remove(slot)) {
            nativeReleaseStreamSlot(slot);
        }
    }

    /**
     * Called on the consumer's GL thread before it reads slot: waits until the rendering into it
     * is complete. False for a slot that is not in use or whose rendering did not complete.
     */
    public static boolean waitStreamFrame(int slot) {
        // A slot not in use answers false without a native call.
        return sSlotsInUse.contains(slot) && nativeWaitStreamFrame(slot);
    }

    /**
     * The consumer has issued its reads of slot: they are fenced before the slot returns to the
     * renderer.
     */
    public static void completeStreamFrame(int slot) {
        // The fence is set only for a slot still in use, and then the slot is returned.
        if (sSlotsInUse.contains(slot)) {
            nativeCompleteStreamFrame(slot);
        }
        releaseStreamSlot(slot);
    }

    /**
     * The consumer's root EGL context (0 for none); render contexts created afterwards join its
     * share group.
     */
    public static void setAgoraShareContext(long eglContextHandle) {
        nativeSetAgoraShareContext(eglContextHandle);
    }

    /**
     * True only when the live render context really shares with that context, so texture slots
     * can be read there.
     */
    public static boolean isAgoraShareContext(long eglContextHandle) {
        // 0 answers false without a native call; any native failure, such as UnsatisfiedLinkError,
        // also answers false.
        if (eglContextHandle == 0) return false;
        try {
            return nativeIsAgoraShareContext(eglContextHandle);
        } catch (Throwable t) {
            return false;
        }
    }

    private static native void nativeSetAgoraShareContext(long eglContextHandle);

    private static native boolean nativeIsAgoraShareContext(long eglContextHandle);

    /**
     * Renders the output into a free slot and returns it, or 0 when none is free.
     */
    private static native int nativeRenderStreamSlot(long renderSinkHandle);

    private static native boolean nativeWaitStreamFrame(int slot);

    private static native void nativeCompleteStreamFrame(int slot);

    private static native void nativeReleaseStreamSlot(int slot);
}
