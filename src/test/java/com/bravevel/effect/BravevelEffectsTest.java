package com.bravevel.effect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.bravevel.effect.internal.Bravevel;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The SDK's entry points under the native library's stand-in, which refuses every licence. */
@RunWith(RobolectricTestRunner.class)
public class BravevelEffectsTest {
    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void freshSdk() {
        BravevelEffects.cleanup();
        Bravevel.resetInitializationState();
    }

    @Test
    public void initializeReturnsWithTheLicenceRefused() {
        List<String> statuses = new ArrayList<>();
        Bravevel.setLicenseStatusCallback((valid, status) -> statuses.add(valid + ":" + status));

        BravevelEffects.initialize(app, "customer-key");

        assertTrue(BravevelEffects.isInitialized());
        assertEquals("customer-key", Bravevel.getLicenseKey());
        assertEquals(List.of("false:UNVERIFIED", "false:null"), statuses);
        assertFalse(Bravevel.isLocalFiltersEnabled());
        assertFalse(Bravevel.isBeautyEnabled());
    }

    @Test
    public void applyingAPackageMeetsTheLocalFilterRefusal() {
        BravevelEffects.initialize(app, "customer-key");
        AtomicReference<String> error = new AtomicReference<>();

        BravevelEffects.applyEffect("Bravevel_Filters/glow/glow.bravevel", callback(error));
        MainLooper.idleUntil(() -> error.get() != null);

        assertEquals("Local filters are not enabled for this license", error.get());
    }

    static BravevelEffects.EffectCallback callback(AtomicReference<String> outcome) {
        return new BravevelEffects.EffectCallback() {
            @Override
            public void onSuccess() {
                outcome.set("success");
            }

            @Override
            public void onError(String error) {
                outcome.set(error);
            }
        };
    }
}
