package com.bravevel.effect.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.bravevel.effect.MainLooper;
import com.bravevel.effect.internal.Bravevel;

import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The camera preview and its pipeline; the GL thread runs queued work but never gets a surface. */
@RunWith(RobolectricTestRunner.class)
public class BravevelPreviewViewTest {
    private final Context app = RuntimeEnvironment.getApplication();

    @Test
    public void previewInitialisesItsPipelineAndOwnsIt() {
        BravevelPreviewView preview = new BravevelPreviewView(app);
        AtomicBoolean ready = new AtomicBoolean();
        preview.addOnPipelineReady(() -> ready.set(true));

        preview.initializePipeline();
        MainLooper.idleUntil(ready::get);

        assertTrue(preview.isPipelineReady());
        assertTrue(preview.isActivePipelineOwner());
        assertNotNull(Bravevel.getCurrentGLView().getSourceRawData());
        assertNotNull(Bravevel.getCurrentGLView().getSinkRender());
    }

    @Test
    public void beautySetterMeetsTheLicenceOnceTheProcessedPipelineIsReady() {
        BravevelPreviewView preview = new BravevelPreviewView(app);
        BravevelSDK.startProcessing(preview);
        MainLooper.idleUntil(BravevelSDK::isPipelineReadyFlag);

        IllegalStateException refused = assertThrows(IllegalStateException.class,
                () -> BravevelBeauty.applySkinSmoothing(0.5f));
        assertEquals("Invalid license. Cannot use beauty filters without a valid license.",
                refused.getMessage());
        BravevelSDK.stopProcessing(preview);
    }
}
