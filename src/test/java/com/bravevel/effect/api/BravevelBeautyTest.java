package com.bravevel.effect.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Color;

import com.bravevel.effect.MainLooper;
import com.bravevel.effect.internal.Bravevel;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.function.ThrowingRunnable;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Beauty requests wait for the processed pipeline, then meet the refused licence. */
@RunWith(RobolectricTestRunner.class)
public class BravevelBeautyTest {
    private static final String BEAUTY_REFUSED =
            "Invalid license. Cannot use beauty filters without a valid license.";

    private final Context app = RuntimeEnvironment.getApplication();
    private final List<BravevelPreviewView> views = new ArrayList<>();

    @Before
    public void dropRequestsLeftQueued() {
        BravevelBeauty.cancelPendingBeautyRequests();
    }

    @After
    public void stopProcessing() {
        for (BravevelPreviewView view : views) BravevelSDK.stopProcessing(view);
    }

    private BravevelPreviewView processedPreview() {
        BravevelPreviewView view = new BravevelPreviewView(app);
        views.add(view);
        BravevelSDK.startProcessing(view);
        MainLooper.idleUntil(BravevelSDK::isPipelineReadyFlag);
        return view;
    }

    @Test
    public void onceReadyEachBeautyCallMeetsTheLicenceCheck() {
        processedPreview();

        assertRefused(BEAUTY_REFUSED, () -> BravevelBeauty.applySkinSmoothing(0.5f));
        assertRefused("Invalid license. Cannot use reshape without a valid license.",
                () -> BravevelBeauty.setReshape(0, 0.5f));
        assertRefused(BEAUTY_REFUSED, () -> BravevelBeauty.applyLipstickStyle(BravevelBeauty.LIPSTICK_MATTE));
        assertRefused(BEAUTY_REFUSED, () -> BravevelBeauty.applyEyeLens(0.5f, 0.4f, 0f, 0f));
        assertFalse(BravevelBeauty.isMakeupActive(BravevelBeauty.MAKEUP_LIPSTICK));
        assertFalse(BravevelBeauty.isEyeLensActive());

        // Hair colour and the beauty background are silently ignored.
        BravevelBeauty.setHairColoringEnabled(true);
        BravevelBeauty.setHairColor("#FF0000");
        assertFalse(BravevelBeauty.isHairColoringEnabled());
        BravevelBeauty.setBackgroundBlurEnabled(true);
        BravevelBeauty.setBackgroundColor(Color.GREEN);
        assertFalse(Bravevel.isBackgroundSegmentationEnabled());
    }

    private static void assertRefused(String message, ThrowingRunnable call) {
        assertEquals(message, assertThrows(IllegalStateException.class, call).getMessage());
    }

    @Test
    public void requestsWaitForThePipelineAndAreDroppedWhenItIsReleased() {
        BravevelBeauty.applySkinSmoothing(0.5f);
        BravevelBeauty.setBeautyVisible(false);
        assertTrue(BravevelBeauty.isBeautyVisible());

        // Releasing the pipeline before it is ready cancels what waits for it.
        BravevelPreviewView released = new BravevelPreviewView(app);
        views.add(released);
        BravevelSDK.startProcessing(released);
        released.releasePipelineOwnership();
        MainLooper.idleUntil(released::isPipelineReady);
        assertFalse(BravevelSDK.isPipelineReadyFlag());
        BravevelPreviewView view = processedPreview();
        assertTrue(BravevelBeauty.isBeautyVisible());

        // Queued requests run in order once ready; a refused one does not stop the next.
        BravevelSDK.stopProcessing(view);
        BravevelBeauty.applySkinSmoothing(0.5f);
        BravevelBeauty.setBeautyVisible(false);
        BravevelSDK.startProcessing(view);
        assertTrue(BravevelSDK.isPipelineReadyFlag());
        assertFalse(BravevelBeauty.isBeautyVisible());
        BravevelBeauty.setBeautyVisible(true);
    }
}
