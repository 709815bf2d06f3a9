/*
 * A GLSurfaceView whose render thread drives a native filter graph. Camera frames arrive through
 * an external OES SurfaceTexture made in onSurfaceCreated. Each onDrawFrame pushes the newest
 * frame into the source node, renders the render sink, and fans the result out to the view, a
 * texture listener, a bound GPU output surface, an optional recording sink and the stream output.
 * Setters called from other threads store volatile fields and queue the GL work through
 * queueEvent, which also records the GL thread so runOnGlThreadAndWait can run inline there. Until
 * initializePipelineAsync has built the nodes, onDrawFrame does nothing, and errors reach
 * listeners on the main thread.
 */
package com.bravevel.effect.internal;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;

import com.bravevel.effect.BravevelEffectsEngine;
import com.bravevel.effect.api.BravevelSDK;
import com.bravevel.effect.api.BravevelTextureListener;

import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * The preview's GL surface and render thread. It owns the graph's source, render sink and output
 * surface sink, the OES camera input, and the recording output; the native library renders.
 * Graph nodes are created, linked and destroyed only on the GL thread.
 */
public class BravevelGLView extends GLSurfaceView implements GLSurfaceView.Renderer {

    /**
     * Called on the main thread with each new camera texture, including the new one made after a
     * lost GL context.
     */
    public interface OnOesReadyListener {
        void onOesReady(SurfaceTexture surfaceTexture);
    }

    /**
     * Receives, on the main thread, the messages from failed pipeline setup or recovery, failed
     * camera texture creation, unreadable camera frames and recording surfaces that could not be
     * bound.
     */
    public interface OnOesInputErrorListener {
        void onOesInputError(String message);
    }

    /**
     * Upper bound on waiting for a GL-thread step that must finish before the caller goes on, so
     * a paused or stopped GL thread cannot block it.
     */
    private static final long GL_WAIT_MS = 500L;
    private static final int GL_TEXTURE_EXTERNAL_OES = 0x8D65;

    /**
     * Used for onReady and for the OES ready and error listeners, so those never run on the GL
     * thread; the frame-processed callback and the texture listener do run there.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Copy-on-write, so a listener can be added while a posted loop is iterating the list.
     */
    private final CopyOnWriteArrayList<OnOesReadyListener> oesReadyListeners =
            new CopyOnWriteArrayList<>();
    private final CopyOnWriteArrayList<OnOesInputErrorListener> oesErrorListeners =
            new CopyOnWriteArrayList<>();

    /**
     * Null until the GL thread has run a queued event or onSurfaceCreated, so before that
     * runOnGlThreadAndWait always queues and waits.
     */
    private volatile Thread glThread;
    private volatile BravevelSourceRawData source;
    private volatile BravevelSinkRawData renderSink;
    private volatile BravevelSinkSurface surfaceSink;
    /**
     * Touched on the GL thread only.
     */
    private BravevelSinkSurface recordingSink;
    /**
     * Set by onSurfaceChanged and passed to the native render as the display size.
     */
    private int viewWidth;
    private int viewHeight;

    private volatile boolean frontFacing;
    private volatile int sensorOrientation;
    /**
     * Read by onDrawFrame, so a change takes effect at the next frame; while false, camera frames
     * are not consumed.
     */
    private volatile boolean oesEnabled;
    /**
     * Passed to native with every camera frame; a positive size also becomes the SurfaceTexture's
     * buffer size.
     */
    private volatile int oesWidth;
    private volatile int oesHeight;
    private volatile int oesRotation;
    private volatile Runnable oesFrameProcessed;
    private volatile SurfaceTexture cameraTexture;
    /**
     * GL name of the external texture behind cameraTexture, valid only in the context that created
     * it.
     */
    private int oesTexture;
    /**
     * Reused each frame to receive the SurfaceTexture transform, so no array is allocated per
     * frame.
     */
    private final float[] oesTransform = new float[16];

    /**
     * When false the graph still renders for the listener and outputs, but nativeRenderFrame is
     * told not to draw to the view.
     */
    private volatile boolean displayEnabled = true;
    private volatile BravevelTextureListener textureListener;
    private volatile BravevelVideoRecorder videoRecorder;

    /**
     * The GPU output surface is kept until cleared, so a binding made before the pipeline exists
     * is applied once it does.
     */
    private volatile Surface gpuSurface;
    private volatile int gpuWidth;
    private volatile int gpuHeight;
    private volatile Runnable gpuFrameCallback;
    /**
     * Atomic because other threads read the total while the GL thread adds to it.
     */
    private final AtomicLong gpuOutputFrames = new AtomicLong();
    /**
     * The surface sink's presented count at the last check, GL thread only; it is rebased at each
     * successful bind so frames presented before the binding are not counted.
     */
    private long lastPresentedFrames;

    public BravevelGLView(Context context) {
        super(context);
        // A preserved context keeps the camera texture and native GPU resources across onPause
        // where the device allows it; WHEN_DIRTY means frames render only on requestRender, which
        // each camera frame triggers.
        setEGLContextClientVersion(2);
        setPreserveEGLContextOnPause(true);
        setRenderer(this);
        setRenderMode(RENDERMODE_WHEN_DIRTY);
    }

    /**
     * Every queued event records the GL thread, so later steps can tell whether they already run
     * on it.
     */
    @Override
    public void queueEvent(Runnable event) {
        super.queueEvent(() -> {
            // Recorded before the event runs, so an event that calls runOnGlThreadAndWait runs its
            // step inline.
            glThread = Thread.currentThread();
            event.run();
        });
    }

    /**
     * Runs step on the GL thread and waits for it, inline when already there.
     */
    private void runOnGlThreadAndWait(Runnable step) {
        // Inline on the GL thread, since waiting there for an event queued behind the current one
        // could only end by timeout.
        if (Thread.currentThread() == glThread) {
            step.run();
            return;
        }
        CountDownLatch done = new CountDownLatch(1);
        queueEvent(() -> {
            try {
                step.run();
            } finally {
                done.countDown();
            }
        });
        try {
            // If the wait times out, the step stays queued and still runs later on the GL thread
            // while the caller goes on.
            done.await(GL_WAIT_MS, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            // Restores the interrupt flag the catch cleared.
            Thread.currentThread().interrupt();
        }
    }

    public BravevelSourceRawData getSourceRawData() {
        return source;
    }

    public BravevelSinkRawData getSinkRender() {
        return renderSink;
    }

    /**
     * The output surface sink that every rewiring links after the render sink; null until the
     * pipeline is set up.
     */
    public BravevelSinkSurface getSinkSurface() {
        return surfaceSink;
    }

    /**
     * Creates the source, the render sink and the output surface sink on the GL thread, links
     * them, brings back any packages already applied, and then posts onReady to the main thread,
     * where it may wait on GL work. Later calls keep the existing pipeline.
     */
    public void initializePipelineAsync(Runnable onReady) {
        queueEvent(() -> {
            try {
                // A second call keeps the existing nodes and only posts onReady.
                if (source == null) {
                    BravevelSourceRawData newSource = BravevelSourceRawData.Create();
                    BravevelSinkRawData newRenderSink = BravevelSinkRawData.Create();
                    BravevelSinkSurface newSurfaceSink = BravevelSinkSurface.Create();
                    // One source feeds both sinks: the render sink yields the view's frame and the
                    // surface sink presents to the GPU output surface.
                    newSource.AddSink(newRenderSink);
                    newSource.AddSink(newSurfaceSink);
                    renderSink = newRenderSink;
                    surfaceSink = newSurfaceSink;
                    // Assigned after both sinks because other threads treat a non-null source as a
                    // finished pipeline.
                    source = newSource;
                    // Orientation and a GPU surface set before the pipeline existed are applied
                    // now, since their earlier queued calls returned early for lack of a node.
                    applyCameraOrientation();
                    bindGpuOutput();
                    BravevelEffectsEngine.recoverPreviewOutputGraph(this);
                }
            } catch (Throwable t) {
                notifyOesInputError("Pipeline setup failed: " + describe(t));
            } finally {
                // In finally, so onReady runs even after a failed setup; callers cannot assume the
                // nodes exist.
                if (onReady != null) {
                    mainHandler.post(onReady);
                }
            }
        });
    }

    public void setCameraOrientation(boolean isFrontFacing, int sensorOrientation) {
        // Stored first, so applyCameraOrientation also picks them up when the pipeline is built
        // later.
        this.frontFacing = isFrontFacing;
        this.sensorOrientation = sensorOrientation;
        queueEvent(this::applyCameraOrientation);
    }

    /**
     * The source takes rotation codes, not degrees. It mirrors front-camera frames itself, so a
     * 270-degree sensor is a mirrored 90.
     */
    private void applyCameraOrientation() {
        BravevelSourceRawData current = source;
        if (current == null) return;
        BravevelSourceRawData.setCameraFacing(frontFacing);
        // Normalises any degree value into 0..359, e.g. -90 gives ((-90 % 360) + 360) % 360 = 270
        // and so ROTATION_90; values that are not a multiple of 90, such as 45, fall to
        // ROTATION_0.
        switch (((sensorOrientation % 360) + 360) % 360) {
            case 90:
            case 270:
                current.SetRotation(BravevelSourceRawData.ROTATION_90);
                break;
            case 180:
                current.SetRotation(BravevelSourceRawData.ROTATION_180);
                break;
            default:
                current.SetRotation(BravevelSourceRawData.ROTATION_0);
                break;
        }
    }

    public void enableOesInput(boolean enable) {
        oesEnabled = enable;
    }

    public void setOesInputFrameInfo(int width, int height, int rotationDeg) {
        oesWidth = width;
        oesHeight = height;
        oesRotation = rotationDeg;
        SurfaceTexture texture = cameraTexture;
        // Applied at once to an existing texture; otherwise createCameraTexture applies it, and a
        // zero or negative size keeps the texture's default.
        if (texture != null && width > 0 && height > 0) {
            texture.setDefaultBufferSize(width, height);
        }
    }

    /**
     * A listener added after the camera texture exists hears about it at once, on the main
     * thread like the others.
     */
    public void addOnOesReadyListener(OnOesReadyListener listener) {
        if (listener == null) return;
        oesReadyListeners.add(listener);
        SurfaceTexture texture = cameraTexture;
        if (texture != null) {
            // The captured texture is posted, so the listener gets the one current when it was
            // added.
            mainHandler.post(() -> listener.onOesReady(texture));
        }
    }

    public void addOnOesInputErrorListener(OnOesInputErrorListener listener) {
        if (listener != null) oesErrorListeners.add(listener);
    }

    /**
     * The camera input; null until the GL surface has been created.
     */
    public SurfaceTexture getCameraSurfaceTexture() {
        return cameraTexture;
    }

    /**
     * Runs on the GL thread after each camera frame has been handed to the graph.
     */
    public void setOnOesFrameProcessedListener(Runnable callback) {
        oesFrameProcessed = callback;
    }

    public void setTextureListener(BravevelTextureListener listener) {
        textureListener = listener;
    }

    public void setDisplayEnabled(boolean enabled) {
        displayEnabled = enabled;
        // Requests a frame so the change shows even when no camera frame arrives.
        requestRender();
    }

    public void requestRenderUpdate() {
        requestRender();
    }

    public void setGpuOutputSurface(Surface surface, int width, int height, Runnable frameCallback) {
        // Stored before queueing, so bindGpuOutput can also apply them when the pipeline is
        // created.
        gpuSurface = surface;
        gpuWidth = width;
        gpuHeight = height;
        gpuFrameCallback = frameCallback;
        queueEvent(this::bindGpuOutput);
    }

    private void bindGpuOutput() {
        BravevelSinkSurface output = surfaceSink;
        Surface surface = gpuSurface;
        if (output == null || surface == null) return;
        // Rebased only when binding succeeds.
        if (output.bindSurface(surface, gpuWidth, gpuHeight)) {
            lastPresentedFrames = output.getPresentedFrameCount();
        }
    }

    /**
     * Waits until the GL thread no longer draws into the surface, so the caller may release it
     * right after.
     */
    public void clearGpuOutputSurface() {
        // Cleared before the GL step so countGpuOutputFrames stops counting and calling back on
        // frames drawn meanwhile.
        gpuSurface = null;
        gpuFrameCallback = null;
        runOnGlThreadAndWait(() -> {
            BravevelSinkSurface output = surfaceSink;
            if (output != null) output.ReleaseSurface();
        });
    }

    /**
     * Frames presented to GPU output surfaces over the view's life; it only rises.
     */
    public long getGpuOutputFrameCount() {
        return gpuOutputFrames.get();
    }

    public void setupVideoRecording(BravevelVideoRecorder recorder) {
        videoRecorder = recorder;
    }

    public BravevelVideoRecorder getVideoRecorder() {
        return videoRecorder;
    }

    /**
     * Starts the recorder set up before and presents the output to its input surface.
     */
    public void startRecording() {
        BravevelVideoRecorder recorder = videoRecorder;
        if (recorder == null) return;
        // Null on failure, which the recorder reports to its completion callback, so nothing is
        // attached.
        Surface input = recorder.start();
        if (input != null) {
            attachRecordingSurface(input, recorder.getWidth(), recorder.getHeight(), false);
        }
    }

    /**
     * The output is detached before the recorder stops, so no frame reaches a stopped encoder.
     */
    public void stopRecording() {
        BravevelVideoRecorder recorder = videoRecorder;
        // Blocks up to GL_WAIT_MS for the GL thread to drop the sink.
        detachRecordingSurface();
        if (recorder != null) recorder.stop();
    }

    public void attachRecordingSurface(Surface surface, int width, int height, boolean mirror) {
        // Queued, so this returns before the bind; a failed bind reaches the error listeners.
        queueEvent(() -> {
            // Any previous recording sink is released first, so at most one is attached.
            releaseRecordingSink();
            BravevelSinkSurface sink = BravevelSinkSurface.Create();
            if (!sink.bindSurface(surface, width, height)) {
                sink.Destroy();
                notifyOesInputError("Recording surface could not be bound");
                return;
            }
            sink.SetMirrorOverride(mirror
                    ? BravevelSinkSurface.MIRROR_HORIZONTAL : BravevelSinkSurface.MIRROR_NONE);
            recordingSink = sink;
        });
    }

    public void detachRecordingSurface() {
        runOnGlThreadAndWait(this::releaseRecordingSink);
    }

    private void releaseRecordingSink() {
        BravevelSinkSurface sink = recordingSink;
        recordingSink = null;
        if (sink != null) {
            // The surface is released before the node is destroyed.
            sink.ReleaseSurface();
            sink.Destroy();
        }
    }

    /**
     * Renders the current output into another sink, e.g. a stream output. GL thread only.
     */
    public void renderInto(BravevelSink target) {
        BravevelSinkRawData sink = renderSink;
        // Targets with no native object are skipped; the render sink's output is what gets drawn
        // into the target.
        if (sink != null && target != null && target.getNativeClassID() != 0) {
            nativeRenderToSink(sink.getNativeClassID(), target.getNativeClassID());
        }
    }

    /**
     * A new GL context (first start, or after it was lost) gets a new camera texture, and the
     * graph is rebuilt so the native side recreates its GPU resources.
     */
    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        // Set here as well, since this callback runs on the GL thread outside queueEvent.
        glThread = Thread.currentThread();
        createCameraTexture();
        // On the first start the pipeline does not exist yet, so the graph is rebuilt only after a
        // lost context.
        if (source != null && renderSink != null) {
            try {
                BravevelEffectsEngine.recoverPreviewOutputGraph(this);
            } catch (Throwable t) {
                notifyOesInputError("Pipeline recovery failed: " + describe(t));
            }
        }
    }

    private void createCameraTexture() {
        SurfaceTexture previous = cameraTexture;
        // Cleared before the old texture is released, so other threads never get a texture from
        // the lost context.
        cameraTexture = null;
        if (previous != null) previous.release();
        try {
            int[] textures = new int[1];
            GLES20.glGenTextures(1, textures, 0);
            oesTexture = textures[0];
            GLES20.glBindTexture(GL_TEXTURE_EXTERNAL_OES, oesTexture);
            GLES20.glTexParameteri(GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameteri(GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameteri(GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
            GLES20.glTexParameteri(GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
            SurfaceTexture texture = new SurfaceTexture(oesTexture);
            if (oesWidth > 0 && oesHeight > 0) {
                texture.setDefaultBufferSize(oesWidth, oesHeight);
            }
            // With RENDERMODE_WHEN_DIRTY, each camera frame's render request is what drives the
            // frame loop.
            texture.setOnFrameAvailableListener(updated -> requestRender());
            cameraTexture = texture;
            // Posts this texture rather than the field, so listeners get it even if it is replaced
            // later.
            mainHandler.post(() -> {
                for (OnOesReadyListener listener : oesReadyListeners) {
                    listener.onOesReady(texture);
                }
            });
        } catch (RuntimeException e) {
            // cameraTexture stays null on failure, so onDrawFrame skips camera input.
            notifyOesInputError("Camera input could not be created: " + describe(e));
        }
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        viewWidth = width;
        viewHeight = height;
        GLES20.glViewport(0, 0, width, height);
    }

    /**
     * One frame: the latest camera image enters the graph, the graph renders, and the result goes
     * to the screen, the texture listener, the GPU output, the recording and the stream output.
     */
    @Override
    public void onDrawFrame(GL10 gl) {
        // Kept when no camera frame is consumed; otherwise replaced by the camera frame's
        // timestamp.
        long timestampNs = System.nanoTime();
        BravevelSourceRawData currentSource = source;
        SurfaceTexture camera = cameraTexture;
        if (oesEnabled && camera != null && currentSource != null) {
            try {
                // updateTexImage latches the newest image; the transform and timestamp must be
                // read after it.
                camera.updateTexImage();
                camera.getTransformMatrix(oesTransform);
                timestampNs = camera.getTimestamp();
                nativeProcessOesFrame(currentSource.mNativeClassID, oesTexture, oesTransform,
                        oesWidth, oesHeight, oesRotation);
                Runnable processed = oesFrameProcessed;
                if (processed != null) processed.run();
            } catch (RuntimeException e) {
                notifyOesInputError("Camera frame could not be read: " + describe(e));
            }
        }
        BravevelSinkRawData sink = renderSink;
        // Without a render sink nothing downstream can render.
        if (sink == null) return;
        int texture = nativeRenderFrame(sink.getNativeClassID(), viewWidth, viewHeight, displayEnabled);
        BravevelTextureListener listener = textureListener;
        // A texture of 0 means no output this frame, so the listener is not called.
        if (listener != null && texture != 0) {
            listener.onFrameAvailable(texture, sink.GetWidth(), sink.GetHeight(), timestampNs);
        }
        countGpuOutputFrames();
        // Rendered from the same output just drawn, after the GPU output has been counted.
        if (recordingSink != null) {
            renderInto(recordingSink);
        }
        BravevelSDK.renderStreamOutput(this, timestampNs);
    }

    /**
     * The frame callback runs once for each rendering that presented new frames to the bound
     * GPU output surface.
     */
    private void countGpuOutputFrames() {
        BravevelSinkSurface output = surfaceSink;
        Runnable callback = gpuFrameCallback;
        // Nothing is counted while no GPU surface is bound.
        if (output == null || gpuSurface == null) return;
        long presented = output.getPresentedFrameCount();
        // E.g. last 10 and presented 13 adds 3 to the total and runs the callback once.
        if (presented > lastPresentedFrames) {
            gpuOutputFrames.addAndGet(presented - lastPresentedFrames);
            lastPresentedFrames = presented;
            if (callback != null) callback.run();
        }
    }

    private void notifyOesInputError(String message) {
        mainHandler.post(() -> {
            for (OnOesInputErrorListener listener : oesErrorListeners) {
                listener.onOesInputError(message);
            }
        });
    }

    private static String describe(Throwable t) {
        // Falls back to the class name when the message is null.
        return t.getMessage() != null ? t.getMessage() : t.getClass().getSimpleName();
    }

    private static native void nativeProcessOesFrame(long sourceHandle, int oesTexture,
            float[] transform, int width, int height, int rotationDegrees);

    /**
     * Renders the graph's output, drawing it to the view when display is true; returns the
     * output texture, or 0 when there is none.
     */
    private static native int nativeRenderFrame(long renderSinkHandle, int viewWidth,
            int viewHeight, boolean display);

    private static native void nativeRenderToSink(long renderSinkHandle, long targetSinkHandle);
}
