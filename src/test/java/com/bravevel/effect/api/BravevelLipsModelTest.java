/*
 * Tests BravevelLipsModel and BravevelRealtimeLips with lips.bin read from the test assets under
 * Robolectric. submitOwned hands a frame and a release callback to a background worker, which must
 * call the callback exactly once per frame. Once the worker has ended on its load error, later
 * frames are released at once and no result is published. Constructor and setter arguments are
 * range-checked before any native work.
 */
package com.bravevel.effect.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.os.SystemClock;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The model is read from the test assets; the native library's stand-in refuses to run it. */
@RunWith(RobolectricTestRunner.class)
public class BravevelLipsModelTest {
    private final AssetManager assets = RuntimeEnvironment.getApplication().getAssets();

    @Test
    public void workerLoadsTheModelAndStopsAtTheNativeRefusal() throws Exception {
        BravevelLipsModel model = new BravevelLipsModel(assets, "lips.bin", true);
        AtomicInteger released = new AtomicInteger();
        Bitmap frame = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);

        // The release callback counts frames handed back; the Bitmap belongs to the model until
        // that callback runs.
        model.submitOwned(frame, LipsTestData.landmarks(0.5f, 0.5f), 1L,
                SystemClock.elapsedRealtimeNanos(), released::incrementAndGet);
        // The worker reports its failure asynchronously, so the status is polled for up to ten
        // seconds.
        long deadline = System.currentTimeMillis() + 10_000;
        while (!model.status().startsWith("Lips model error") && System.currentTimeMillis() < deadline) {
            Thread.sleep(10);
        }

        // 128 is the size requested when the three-argument constructor is used.
        assertEquals("Lips model error: Lips model size 0 does not match requested 128", model.status());
        // The frame submitted before the failure was still released exactly once.
        assertEquals(1, released.get());
        // The worker has ended, so later frames are released at once.
        model.submitOwned(frame, LipsTestData.landmarks(0.5f, 0.5f), 2L,
                SystemClock.elapsedRealtimeNanos(), released::incrementAndGet);
        assertEquals(2, released.get());
        // latest() stays null because no inference ever completed.
        assertEquals(null, model.latest());
    }

    @Test
    public void realtimePipelineChecksItsArgumentsThenMeetsTheNativeRefusal() {
        // A target of 31 is refused by the argument check, while 30 passes it and fails only when
        // the pipeline starts.
        assertThrows(IllegalArgumentException.class,
                () -> new BravevelRealtimeLips(assets, "lips.bin", false, 31));
        IllegalStateException refused = assertThrows(IllegalStateException.class,
                () -> new BravevelRealtimeLips(assets, "lips.bin", true, 30));
        assertEquals("Could not start realtime lips pipeline", refused.getMessage());
    }

    @Test
    public void modelOptionsAreRangeChecked() {
        assertThrows(IllegalArgumentException.class, () -> new BravevelLipsModel(assets, "lips.bin", false, 16));
        BravevelLipsModel model = new BravevelLipsModel(assets, "lips.bin", false);
        // The finally block closes the model even when an assertion fails.
        try {
            assertThrows(IllegalArgumentException.class, () -> model.setTargetFps(0));
            // 0.7 is refused as a history weight.
            assertThrows(IllegalArgumentException.class, () -> model.setHistoryWeight(0.7f));
            model.setEnabled(false);
            assertTrue(model.status().startsWith("Model OFF"));
        } finally {
            model.close();
        }
    }
}
