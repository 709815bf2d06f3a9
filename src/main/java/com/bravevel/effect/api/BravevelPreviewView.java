/*
 * Wraps a full-size GL child view in a FrameLayout and forwards camera, OES input, YUV frames,
 * recording and output-surface calls to it, while deciding which instance owns the one rendering
 * pipeline shared by all instances. Ownership sits in a static reference guarded by a static lock.
 * initializePipeline claims it, releasePipelineOwnership and detaching from the window give it up,
 * and onResume or onAttachedToWindow take it back only if no other view holds it. Readiness is
 * flipped once by the asynchronous initialization callback, which runs queued ready-callbacks only
 * if this view still owns the pipeline. The source raw-data object is cached lazily and used by
 * both frame paths.
 */
package com.bravevel.effect.api;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.Surface;
import android.widget.FrameLayout;

import com.bravevel.effect.BravevelEffects;
import com.bravevel.effect.internal.Bravevel;
import com.bravevel.effect.internal.BravevelFilterEngine;
import com.bravevel.effect.internal.BravevelGLView;
import com.bravevel.effect.internal.BravevelSinkRawData;
import com.bravevel.effect.internal.BravevelSourceRawData;
import com.bravevel.effect.internal.BravevelVideoRecorder;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

public class BravevelPreviewView extends FrameLayout {

    /**
     * Shared by every instance so that only one view at a time owns the GL pipeline registered
     * with Bravevel.setCurrentGLView; a null value means no view owns it.
     */
    private static final AtomicReference<BravevelPreviewView> activePipelineOwner =
            new AtomicReference<>();
    /**
     * Every write of activePipelineOwner and pipelineOwnerReleased, and the matching
     * setCurrentGLView registration, happens under this lock, so those three never disagree
     * mid-update.
     */
    private static final Object pipelineOwnershipLock = new Object();

    private BravevelGLView innerView;
    /**
     * Set by the first initializePipeline call only; later calls skip the async initialization,
     * and reclaiming ownership on resume or attach is refused until it is set.
     */
    private final AtomicBoolean pipelineInitializationStarted = new AtomicBoolean(false);
    /**
     * Set true on release and false on each claim; it is checked together with activePipelineOwner
     * because the async initialization callback can run after this view was released.
     */
    private volatile boolean pipelineOwnerReleased = false;
    /**
     * Set to true by the initialization callback even when this view no longer owns the pipeline,
     * and never reset afterwards.
     */
    private volatile boolean pipelineReady = false;
    /**
     * Guards pipelineReady together with the callback list, so a callback added concurrently with
     * readiness is either queued before the flag flips or run at once, never lost.
     */
    private final Object pipelineReadyLock = new Object();
    private final CopyOnWriteArrayList<Runnable> pipelineReadyCallbacks = new CopyOnWriteArrayList<>();
    /**
     * Volatile because it is written both from the initialization callback and from
     * processYuvFrame and read by whichever threads deliver frames.
     */
    private volatile BravevelSourceRawData source;

    public interface OnOesReadyListener {  void onOesReady(SurfaceTexture surfaceTexture); }
    public interface OnOesInputErrorListener { void onOesInputError(String message); }

    public BravevelPreviewView(Context context) {
        super(context);
        init(context);
    }

    public BravevelPreviewView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public BravevelPreviewView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        innerView = new BravevelGLView(context);
        addView(innerView, new LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /**
     * Takes ownership back only when this view initialized earlier and has a source, and only when
     * the owner slot is empty or already this view, so resuming one view does not take the
     * pipeline from another view that initialized since.
     */
    private void reclaimPipelineOwnershipIfReusable() {
        if (!pipelineInitializationStarted.get() || source == null) {
            return;
        }
        synchronized (pipelineOwnershipLock) {
            BravevelPreviewView current = activePipelineOwner.get();
            if (current != null && current != this) {
                return;
            }
            pipelineOwnerReleased = false;
            activePipelineOwner.set(this);
            Bravevel.setCurrentGLView(innerView);
        }
    }

    public void setTextureListener(BravevelTextureListener listener) {
        if (innerView != null) {
            innerView.setTextureListener(listener);
        }
    }

    public void setOesInputFrameInfo(int width, int height, int rotationDeg) {
        innerView.setOesInputFrameInfo(width, height, rotationDeg);
    }

    public void addOnOesReadyListener(OnOesReadyListener l) {
        if (l == null) return;
        innerView.addOnOesReadyListener(new BravevelGLView.OnOesReadyListener() {
            @Override
            public void onOesReady(SurfaceTexture sf) {
                l.onOesReady(sf);
            }
        });
    }

    public void addOnOesInputErrorListener(OnOesInputErrorListener l) {
        if (l == null) return;
        innerView.addOnOesInputErrorListener(msg -> l.onOesInputError(msg));
    }

    /**
     * The ready check and queueing happen under pipelineReadyLock, but an immediate run happens
     * outside it. Queued callbacks are dropped if readiness arrives while another view owns the
     * pipeline, or when this view is released.
     */
    public void addOnPipelineReady(Runnable l) {
        if (l == null) return;
        boolean runNow;
        synchronized (pipelineReadyLock) {
            runNow = pipelineReady;
            if (!runNow) {
                pipelineReadyCallbacks.add(l);
            }
        }
        if (runNow) {
            l.run();
        }
    }

    public void addOnOesReadyListener(BravevelGLView.OnOesReadyListener l) {
        innerView.addOnOesReadyListener(l);
    }

    public SurfaceTexture getCameraSurfaceTexture() {
        return innerView.getCameraSurfaceTexture();
    }

    public void setCameraOrientation(boolean isFrontFacing, int sensorOrientation) {
        innerView.setCameraOrientation(isFrontFacing, sensorOrientation);
    }

    public void processYuvFrame(
            ByteBuffer yPlane, ByteBuffer uPlane, ByteBuffer vPlane,
            int width, int height,
            int yRowStride, int uRowStride, int vRowStride,
            int uPixelStride, int vPixelStride,
            int rotationDegrees
    ) {
        // Reads the volatile field once so the checks and the call use the same object; only a
        // non-null result from the inner view is cached, so frames that arrive before a source
        // exists are dropped silently.
        BravevelSourceRawData current = source;
        if (current == null) {
            current = innerView.getSourceRawData();
            if (current != null) {
                source = current;
            }
        }
        if (current == null) {
            return;
        }
        current.ProcessData(yPlane, uPlane, vPlane,
                width, height,
                yRowStride, uRowStride, vRowStride,
                uPixelStride, vPixelStride,
                rotationDegrees);
    }

    public boolean processTrackedLipsFrame(
            Bitmap crop,
            float[] points,
            float[] proc,
            Bitmap mask,
            float[] roi) {
        // Not-ready or non-owner calls return false before the thread check, so a main-thread call
        // on a view that is not ready returns false instead of throwing.
        if (!pipelineReady || !isActivePipelineOwner()) {
            return false;
        }
        if (Looper.myLooper() == Looper.getMainLooper()) {
            throw new IllegalStateException("Tracked lips rendering requires a worker thread");
        }
        BravevelSourceRawData current = source;
        return current != null && current.processTrackedLipsFrame(crop, points, proc,
                mask, roi);
    }

    /**
     * Claims ownership unconditionally, even from another view, then refreshes the source. Repeat
     * calls start nothing new; if the pipeline is already ready and this view still owns it, they
     * re-flush mirroring and re-notify readiness.
     */
    public void initializePipeline() {
        synchronized (pipelineOwnershipLock) {
            pipelineOwnerReleased = false;
            activePipelineOwner.set(this);
            Bravevel.setCurrentGLView(innerView);
        }
        source = innerView.getSourceRawData();
        if (!pipelineInitializationStarted.compareAndSet(false, true)) {
            if (pipelineReady && activePipelineOwner.get() == this) {
                BravevelSDK.flushPendingMirrorX();
                BravevelSDK.notifyPipelineReady();
            }
            return;
        }
        // Ownership is re-checked here because a release, or another view's initializePipeline,
        // may have happened while initialization ran. Ready callbacks are copied and cleared under
        // the lock and then run outside it, each guarded so that one throwing does not stop the
        // rest.
        innerView.initializePipelineAsync(() -> {
            source = innerView.getSourceRawData();
            final boolean ownsPipeline;
            synchronized (pipelineOwnershipLock) {
                ownsPipeline = !pipelineOwnerReleased
                        && activePipelineOwner.get() == this;
                if (ownsPipeline) {
                    Bravevel.setCurrentGLView(innerView);
                }
            }
            final ArrayList<Runnable> callbacks;
            synchronized (pipelineReadyLock) {
                pipelineReady = true;
                // A non-owner still marks itself ready but discards its queue and skips the mirror
                // flush.
                if (!ownsPipeline) {
                    pipelineReadyCallbacks.clear();
                    return;
                }
                callbacks = new ArrayList<>(pipelineReadyCallbacks);
                pipelineReadyCallbacks.clear();
            }
            BravevelSDK.flushPendingMirrorX();
            for (Runnable callback : callbacks) {
                try { callback.run(); } catch (Throwable ignored) {}
            }
        });
        // Also flushed right after initialization starts, before the callback has run.
        BravevelSDK.flushPendingMirrorX();
    }

    public boolean isPipelineReady() {
        return pipelineReady;
    }

    public boolean isActivePipelineOwner() {
        // Both checks are needed, because release sets the flag even when the compareAndSet fails
        // because another view had already taken over.
        return !pipelineOwnerReleased && activePipelineOwner.get() == this;
    }

    public void enableOesInput(boolean enable) {
        innerView.enableOesInput(enable);
    }

    public void setOnOesFrameProcessedListener(Runnable callback) {
        innerView.setOnOesFrameProcessedListener(callback);
    }

    public void requestRenderUpdate() {
        innerView.requestRenderUpdate();
    }

    public void setDisplayEnabled(boolean enabled) {
        innerView.setDisplayEnabled(enabled);
    }

    /**
     * Prefers the sink's width when it is positive: a sink reporting 720 gives 720, while a
     * missing sink or one reporting 0 falls back to the view's laid-out width.
     */
    public int getFrameWidth() {
        BravevelSinkRawData sink = innerView.getSinkRender();
        return (sink != null && sink.GetWidth() > 0) ? sink.GetWidth() : getWidth();
    }

    public int getFrameHeight() {
        BravevelSinkRawData sink = innerView.getSinkRender();
        return (sink != null && sink.GetHeight() > 0) ? sink.GetHeight() : getHeight();
    }

    /**
     * Effects pause before the GL view does; onResume runs in reverse order: reclaim ownership,
     * resume the GL view, then resume effects.
     */
    public void onPause() {
        BravevelEffects.pauseGame();
        innerView.onPause();
    }

    public void onResume() {
        reclaimPipelineOwnershipIfReusable();
        innerView.onResume();
        BravevelEffects.resumeGame();
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        reclaimPipelineOwnershipIfReusable();
    }

    @Override
    public void onDetachedFromWindow() {
        releasePipelineOwnership();
        super.onDetachedFromWindow();
    }

    /**
     * Always marks this view released and clears its queued callbacks. Pending beauty and makeup
     * work is cancelled, and the GL view unregistered, only when this view is the current owner,
     * so releasing a non-owner leaves the owner's state intact. Throwables from the filter-engine
     * cancel are swallowed so that unregistering still runs.
     */
    public void releasePipelineOwnership() {
        synchronized (pipelineOwnershipLock) {
            pipelineOwnerReleased = true;
            if (activePipelineOwner.compareAndSet(this, null)) {
                BravevelBeauty.cancelPendingBeautyRequests();
                Bravevel.cancelPendingBuiltInMakeup();
                try {
                    BravevelFilterEngine.cancelPendingBeautyMutations();
                } catch (Throwable ignored) {
                }
                Bravevel.setCurrentGLView(null);
            }
            synchronized (pipelineReadyLock) {
                pipelineReadyCallbacks.clear();
            }
        }
    }

    public void setupVideoRecording(BravevelVideoRecorder recorder) {
        innerView.setupVideoRecording(recorder);
    }

    BravevelVideoRecorder getVideoRecorder() {
        return innerView.getVideoRecorder();
    }

    public void startRecording() {
        innerView.startRecording();
    }

    public void stopRecording() {
        innerView.stopRecording();
    }

    public void attachRecordingSurface(Surface surface, int width, int height, boolean mirror) {
        innerView.attachRecordingSurface(surface, width, height, mirror);
    }

    public void detachRecordingSurface() {
        innerView.detachRecordingSurface();
    }

    public void setGpuOutputSurface(Surface surface, int width, int height, Runnable frameCallback) {
        innerView.setGpuOutputSurface(surface, width, height, frameCallback);
    }

    public void clearGpuOutputSurface() {
        innerView.clearGpuOutputSurface();
    }

    public long getGpuOutputFrameCount() {
        return innerView.getGpuOutputFrameCount();
    }
}
