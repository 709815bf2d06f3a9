package com.bravevel.effect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.util.Log;

import com.bravevel.effect.internal.Bravevel;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/** Starting the SDK, applying, removing and clearing packages, under the refusing stand-in. */
@RunWith(RobolectricTestRunner.class)
public class BravevelEffectsTest {
    static final String WARM_GLOW = "Bravevel_Filters/warm_glow/warm_glow.bravevel";
    static final String NOT_INITIALIZED = "Effects engine not initialized. Call initialize() first.";
    static final String LOCAL_REFUSED = "Local filters are not enabled for this license";
    static final String SUPERSEDED = "Superseded by a newer package request";

    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void freshSdk() {
        FreshSdk.stop();
    }

    @Test
    public void initializeReportsTheRefusalAndCleanupAllowsASecondStart() {
        List<String> statuses = new ArrayList<>();
        Bravevel.setLicenseStatusCallback((valid, status) -> statuses.add(valid + ":" + status));

        BravevelEffects.initialize(app, "customer-key");
        BravevelEffects.initialize(app, "other-key");

        assertTrue(BravevelEffects.isInitialized());
        assertEquals("customer-key", Bravevel.getLicenseKey());
        assertEquals(List.of("false:UNVERIFIED", "false:null"), statuses);
        assertFalse(Bravevel.isLocalFiltersEnabled());
        assertFalse(Bravevel.isBeautyEnabled());

        BravevelEffects.cleanup();
        assertFalse(BravevelEffects.isInitialized());
        assertEquals(NOT_INITIALIZED, Outcome.of(cb -> BravevelEffects.applyEffect(WARM_GLOW, cb)));

        BravevelEffects.initialize(app, "customer-key");
        assertTrue(BravevelEffects.isInitialized());
        assertEquals(LOCAL_REFUSED, Outcome.of(cb -> BravevelEffects.applyEffect(WARM_GLOW, cb)));
    }

    @Test
    public void blankKeyLeavesTheSdkStoppedAndARealKeyStartsItAfterwards() {
        List<String> statuses = new ArrayList<>();
        Bravevel.setLicenseStatusCallback((valid, status) -> statuses.add(valid + ":" + status));

        BravevelEffects.initialize(app, "  ");

        assertFalse(BravevelEffects.isInitialized());
        assertTrue(ShadowLog.getLogsForTag("BravevelCore").stream().anyMatch(log -> log.type == Log.ERROR
                && log.throwable instanceof IllegalArgumentException));
        assertNull(Bravevel.getLicenseKey());
        assertTrue(statuses.isEmpty());
        assertEquals(NOT_INITIALIZED, Outcome.of(cb -> BravevelEffects.applyEffect(WARM_GLOW, cb)));

        BravevelEffects.initialize(app, "customer-key");

        assertTrue(BravevelEffects.isInitialized());
        assertEquals(List.of("false:UNVERIFIED", "false:null"), statuses);
        assertEquals(LOCAL_REFUSED, Outcome.of(cb -> BravevelEffects.applyEffect(WARM_GLOW, cb)));
    }

    @Test
    public void applyEndsAtTheFirstCheckItFails() {
        BravevelEffects.initialize(app, "customer-key");

        assertEquals("Filter path cannot be null or empty", Outcome.of(cb -> BravevelEffects.applyEffect(" ", cb)));
        assertEquals("Filter or its path is null",
                Outcome.of(cb -> BravevelEffects.applyEffect(BravevelFilterInfo.fromMap(Map.of("name", "warm_glow")), cb)));
        assertEquals(LOCAL_REFUSED, Outcome.of(cb -> BravevelEffects.applyEffect(
                BravevelFilterInfo.fromMap(Map.of("path", WARM_GLOW)), cb)));
        // The stand-in knows no cached cloud package, so an absolute path is a local one too.
        String absolute = app.getFilesDir().getAbsolutePath() + "/glow.bravevel";
        assertEquals(LOCAL_REFUSED, Outcome.of(cb -> BravevelEffects.applyEffect(absolute, cb)));
    }

    @Test
    public void legacyFilterPathRefusesWithoutALicence() {
        BravevelEffects.initialize(app, "customer-key");
        assertEquals("Invalid license. Cannot use SDK features without a valid license.",
                assertThrows(IllegalStateException.class, () -> Bravevel.applyFilter(WARM_GLOW)).getMessage());
    }

    @Test
    public void newerRequestSupersedesTheOneInFlight() {
        BravevelEffects.initialize(app, "customer-key");
        AtomicReference<String> first = new AtomicReference<>();
        AtomicReference<String> second = new AtomicReference<>();

        BravevelEffects.applyEffect(WARM_GLOW, Outcome.into(first));
        BravevelEffects.applyEffect("Bravevel_Filters/other/other.bravevel", Outcome.into(second));
        MainLooper.idleUntil(() -> first.get() != null && second.get() != null);

        assertEquals(SUPERSEDED, first.get());
        assertEquals(LOCAL_REFUSED, second.get());
    }

    @Test
    public void slotClearsAndRetireSessionSupersedeAnApplyButRemoveEffectWaitsForIt() {
        BravevelEffects.initialize(app, "customer-key");
        AtomicReference<String> applied = new AtomicReference<>();

        BravevelEffects.applyEffect(WARM_GLOW, Outcome.into(applied));
        BravevelEffects.clearFilter();
        MainLooper.idleUntil(() -> applied.get() != null);
        assertEquals(SUPERSEDED, applied.get());
        // The clear runs after the superseded apply; the next apply must not queue behind it.
        MainLooper.idleUntil(() -> !BravevelEffectsEngine.isPackageTransitionInFlight());

        applied.set(null);
        BravevelEffects.applyEffect(WARM_GLOW, Outcome.into(applied));
        assertEquals("success", Outcome.of(BravevelEffects::removeEffect));
        assertEquals(LOCAL_REFUSED, applied.get());

        applied.set(null);
        BravevelEffects.applyEffect(WARM_GLOW, Outcome.into(applied));
        assertEquals("success", Outcome.of(BravevelEffects::retireSession));
        assertEquals(SUPERSEDED, applied.get());
    }

    @Test
    public void removeEffectLeavesThePipelineIdleAndTellsEachListenerOnce() {
        BravevelEffects.initialize(app, "customer-key");
        List<BravevelPipelineState> states = new ArrayList<>();
        BravevelEffects.PipelineStateListener listener = states::add;
        BravevelEffects.addPipelineStateListener(listener);
        BravevelEffects.addPipelineStateListener(listener);

        assertEquals("success", Outcome.of(BravevelEffects::removeEffect));

        assertEquals(1, states.size());
        BravevelPipelineState state = states.get(0);
        assertEquals(BravevelPipelineState.Mode.IDLE, state.getMode());
        assertNull(state.getActiveFilterPath());
        assertNull(state.getActiveEffectPath());
        assertEquals(BravevelPipelineState.BackgroundSource.NONE, state.getBackgroundSource());
        assertFalse(BravevelEffects.hasActiveEffect());
        assertNull(BravevelEffects.getActiveFilterInfo());
        assertNull(BravevelEffects.getActiveEffectInfo());
        assertEquals(BravevelPipelineState.Mode.IDLE, BravevelEffects.getCurrentPipelineState().getMode());

        BravevelEffects.removePipelineStateListener(listener);
        assertEquals("success", Outcome.of(BravevelEffects::removeEffect));
        assertEquals(1, states.size());
    }

    @Test
    public void backgroundSegmentationWaitsForThePolicyWhichRefuses() {
        BravevelEffects.initialize(app, "customer-key");
        BravevelBackgroundSegmentationConfig config = new BravevelBackgroundSegmentationConfig();

        BravevelEffects.setBackgroundSegmentation(config);
        // removeEffect runs on the engine's executor after anything the request queued there.
        assertEquals("success", Outcome.of(BravevelEffects::removeEffect));
        assertNull(BravevelEffects.getCurrentPipelineState().getActiveBackgroundConfig());
        assertFalse(BravevelEffects.getCurrentPipelineState().isBackgroundActive());

        List<BravevelPipelineState> states = new ArrayList<>();
        BravevelEffects.PipelineStateListener listener = states::add;
        BravevelEffects.addPipelineStateListener(listener);
        BravevelEffects.clearBackgroundSegmentation();
        MainLooper.idleUntil(() -> !states.isEmpty());
        BravevelEffects.removePipelineStateListener(listener);

        assertNull(states.get(0).getActiveBackgroundConfig());
        assertEquals(BravevelPipelineState.Mode.IDLE, states.get(0).getMode());
    }
}
