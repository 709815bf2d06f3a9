/*
 * Drives one processed preview through recording and teardown under Robolectric. After
 * startProcessing the test idles until the SDK's ready flag is set. Starting a recording sets the
 * recorder running, but binding its surface fails and is reported through the OES input error
 * listener. The first stopRecording reports the file with success and a second one reports that no
 * recording is in progress. stopProcessing for an unrelated view leaves the flag set, and only the
 * argument-free stopProcessing clears it.
 */
package com.bravevel.effect.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.bravevel.effect.MainLooper;
import com.bravevel.effect.internal.BravevelVideoRecorder;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The processed preview's outputs: a GPU surface and a recording, and stopping the processing. */
@RunWith(RobolectricTestRunner.class)
public class BravevelOutputTest {
    private final Context app = RuntimeEnvironment.getApplication();

    @Test
    public void outputsOfTheProcessedPreview() {
        BravevelPreviewView view = new BravevelPreviewView(app);
        BravevelSDK.startProcessing(view);
        // The pipeline becomes ready through work on the main looper, so the test idles it until
        // the flag is set.
        MainLooper.idleUntil(BravevelSDK::isPipelineReadyFlag);
        List<String> errors = new ArrayList<>();
        // The listener is registered before recording starts so that the bind failure is captured.
        view.addOnOesInputErrorListener(errors::add);

        String path = new File(app.getCacheDir(), "clip.mp4").getPath();
        BravevelVideoRecorder recorder = new BravevelVideoRecorder(path, 320, 240);
        view.setupVideoRecording(recorder);
        view.startRecording();
        assertTrue(recorder.isRecording());
        // The bind failure arrives asynchronously, so the test waits for the first error.
        MainLooper.idleUntil(() -> !errors.isEmpty());
        assertEquals(List.of("Recording surface could not be bound"), errors);
        List<String> outcomes = new ArrayList<>();
        BravevelSDK.RecordingCallback callback = (file, ok, error) -> outcomes.add(file + ":" + ok + ":" + error);
        BravevelSDK.stopRecording(callback);
        assertFalse(recorder.isRecording());
        BravevelSDK.stopRecording(callback);
        // Even though the surface never bound, the first stop reports success with the path.
        assertEquals(List.of(path + ":true:null", "null:false:No recording in progress"), outcomes);

        // Only stopping the processed preview ends the SDK's readiness.
        BravevelSDK.stopProcessing(new BravevelPreviewView(app));
        assertTrue(BravevelSDK.isPipelineReadyFlag());
        BravevelSDK.stopProcessing();
        assertFalse(BravevelSDK.isPipelineReadyFlag());
    }
}
