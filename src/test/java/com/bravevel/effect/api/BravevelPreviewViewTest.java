/*
 * Tests how BravevelPreviewView instances compete for the one pipeline that Bravevel exposes
 * through getCurrentGLView. The last view to call initializePipeline becomes the active owner, its
 * first child becomes the current GL view, and only its ready callbacks run. A callback added
 * after readiness runs at once. A release from a non-owner changes nothing, while the owner's
 * release clears the current GL view. Detaching an owning view releases the pipeline, and
 * reattaching takes it back only if no other view has initialised it in the meantime.
 */
package com.bravevel.effect.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.widget.FrameLayout;

import com.bravevel.effect.BravevelEffectsEngine;
import com.bravevel.effect.MainLooper;
import com.bravevel.effect.internal.Bravevel;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The camera preview and its pipeline; the GL thread runs queued work but never gets a surface. */
@RunWith(RobolectricTestRunner.class)
public class BravevelPreviewViewTest {
    private final Context app = RuntimeEnvironment.getApplication();

    @Test
    public void lastPreviewToInitialiseOwnsThePipelineUntilItReleasesIt() {
        BravevelPreviewView first = new BravevelPreviewView(app);
        BravevelPreviewView second = new BravevelPreviewView(app);
        // Frames before the pipeline has a source are dropped.
        first.processYuvFrame(null, null, null, 640, 480, 640, 320, 320, 1, 1, 90);
        List<String> ready = new ArrayList<>();
        first.addOnPipelineReady(() -> ready.add("first"));
        // A throwing callback must not stop the callbacks after it from running.
        second.addOnPipelineReady(() -> {
            throw new IllegalStateException("ignored");
        });
        second.addOnPipelineReady(() -> ready.add("second"));

        first.initializePipeline();
        second.initializePipeline();
        // first also reports ready, even though it has lost ownership.
        MainLooper.idleUntil(() -> first.isPipelineReady() && second.isPipelineReady());

        // The first lost the pipeline before it was ready, so its callbacks never ran.
        assertEquals(List.of("second"), ready);
        assertFalse(first.isActivePipelineOwner());
        assertTrue(second.isActivePipelineOwner());
        assertSame(second.getChildAt(0), Bravevel.getCurrentGLView());
        // Once ready, the current GL view has source raw data available.
        assertNotNull(Bravevel.getCurrentGLView().getSourceRawData());
        // A callback registered after readiness runs before addOnPipelineReady returns.
        second.addOnPipelineReady(() -> ready.add("late"));
        assertEquals(List.of("second", "late"), ready);

        // A release by a view that no longer owns the pipeline leaves the owner in place.
        first.releasePipelineOwnership();
        assertTrue(second.isActivePipelineOwner());
        second.releasePipelineOwnership();
        assertFalse(second.isActivePipelineOwner());
        assertNull(Bravevel.getCurrentGLView());
    }

    @Test
    public void trackedLipsBelongToThePipelineOwner() {
        BravevelPreviewView other = new BravevelPreviewView(app);
        BravevelPreviewView owner = new BravevelPreviewView(app);
        other.initializePipeline();
        owner.initializePipeline();
        MainLooper.idleUntil(() -> other.isPipelineReady() && owner.isPipelineReady());

        // A non-owner is refused by a false return rather than an exception.
        assertFalse(other.processTrackedLipsFrame(null, null, null, null, null));
        // The owner gets past the ownership check but fails because this call is made on the
        // test's main thread.
        assertEquals("Tracked lips rendering requires a worker thread", assertThrows(IllegalStateException.class,
                () -> owner.processTrackedLipsFrame(null, null, null, null, null)).getMessage());
        // The engine refuses the research composition setting for a view that is not the owner.
        assertEquals("Inactive preview", assertThrows(IllegalStateException.class,
                () -> BravevelEffectsEngine.setResearchLipsCompositionPreview(other, true)).getMessage());
        owner.releasePipelineOwnership();
    }

    @Test
    public void detachReleasesThePipelineAndReattachTakesItBackUnlessAnotherOwnsIt() {
        // A real activity lets adding and removing the view fire its attach and detach handling.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout root = new FrameLayout(activity);
        activity.setContentView(root);
        BravevelPreviewView preview = new BravevelPreviewView(activity);
        root.addView(preview);
        preview.initializePipeline();
        MainLooper.idleUntil(preview::isPipelineReady);

        // Removal releases ownership at once, without idling the looper.
        root.removeView(preview);
        assertFalse(preview.isActivePipelineOwner());
        assertNull(Bravevel.getCurrentGLView());
        // Reattaching restores ownership synchronously because no other view initialised in
        // between.
        root.addView(preview);
        assertTrue(preview.isActivePipelineOwner());
        assertSame(preview.getChildAt(0), Bravevel.getCurrentGLView());

        BravevelPreviewView other = new BravevelPreviewView(activity);
        // other now owns the pipeline, so the next detach and reattach of preview must not take it
        // back.
        other.initializePipeline();
        root.removeView(preview);
        root.addView(preview);
        assertFalse(preview.isActivePipelineOwner());
        assertSame(other.getChildAt(0), Bravevel.getCurrentGLView());
        other.releasePipelineOwnership();
    }
}
