/*
 * Wraps a MediaRecorder fed from a surface. start builds, prepares and starts it, keeping the
 * instance and its input Surface under the object's lock; stop takes them out under the same lock,
 * then stops and releases the encoder outside it. The GL view calls start, attaches the returned
 * surface, and detaches it before calling stop. Both outcomes go to the completion callback.
 */
package com.bravevel.effect.internal;

import android.media.MediaRecorder;
import android.view.Surface;

import java.io.File;

/**
 * Records the preview output to an MP4 file. The GL view presents frames to the encoder's input
 * surface between start and stop; stop reports the file and its outcome to the completion
 * callback.
 */
public class BravevelVideoRecorder {

    public interface CompletionCallback {
        void onCompleted(String outputPath, boolean success, String error);
    }

    private static final int FRAME_RATE = 30;

    private final String outputPath;
    private final int width;
    private final int height;
    private MediaRecorder recorder;
    private Surface inputSurface;
    /**
     * Volatile, so report sees the latest callback from whichever thread starts or stops.
     */
    private volatile CompletionCallback completionCallback;

    public BravevelVideoRecorder(String outputPath, int width, int height) {
        // Blank paths are rejected as well as null.
        if (outputPath == null || outputPath.trim().isEmpty()) {
            throw new IllegalArgumentException("Recording output path is required");
        }
        if (width <= 0 || height <= 0) {
            throw new IllegalArgumentException("Recording size must be positive");
        }
        this.outputPath = outputPath;
        this.width = width;
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public void setCompletionCallback(CompletionCallback callback) {
        completionCallback = callback;
    }

    public synchronized boolean isRecording() {
        return recorder != null;
    }

    /**
     * Prepares and starts the encoder and returns its input surface; a second call returns the
     * same surface. A failure is reported to the completion callback and gives null.
     */
    synchronized Surface start() {
        if (recorder != null) {
            return inputSurface;
        }
        // A new encoder per recording; MediaRecorder needs this order: source before format,
        // encoder settings after format, prepare before getSurface, start last.
        MediaRecorder encoder = new MediaRecorder();
        try {
            encoder.setVideoSource(MediaRecorder.VideoSource.SURFACE);
            encoder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            encoder.setOutputFile(outputPath);
            encoder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
            encoder.setVideoSize(width, height);
            encoder.setVideoFrameRate(FRAME_RATE);
            // About 4 bits a pixel at 30 fps, e.g. 720x1280 gives 3.7 Mbit/s.
            encoder.setVideoEncodingBitRate(width * height * 4);
            encoder.prepare();
            inputSurface = encoder.getSurface();
            encoder.start();
            // Stored only once start succeeded, so isRecording stays false after a failure.
            recorder = encoder;
            return inputSurface;
        } catch (Exception e) {
            encoder.release();
            inputSurface = null;
            report(false, "Recording could not start: " + describe(e));
            return null;
        }
    }

    /**
     * Stops the encoder and reports the outcome; does nothing when not recording. A recording
     * that received no frame cannot be finalised, so it fails and its file is removed.
     */
    void stop() {
        MediaRecorder encoder;
        synchronized (this) {
            // Taking the encoder under the lock makes a second stop return at once; stopping
            // outside it keeps isRecording callers from waiting on the encoder.
            encoder = recorder;
            recorder = null;
            inputSurface = null;
        }
        if (encoder == null) {
            return;
        }
        String error = null;
        try {
            // MediaRecorder.stop throws a RuntimeException when the encoder received no valid
            // data.
            encoder.stop();
        } catch (RuntimeException e) {
            error = "Recording could not be finalised: " + describe(e);
            new File(outputPath).delete();
        } finally {
            encoder.release();
        }
        // The callback runs on the thread that called stop.
        report(error == null, error);
    }

    private void report(boolean success, String error) {
        CompletionCallback callback = completionCallback;
        if (callback != null) {
            callback.onCompleted(outputPath, success, error);
        }
    }

    private static String describe(Exception e) {
        return e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName();
    }
}
