/*
 * Tests AgoraTextureBridge with an RtcEngine under Robolectric and a TextureBufferHelper on the
 * shared root EGL context. Twenty valid copies, one with zero width and one pushed after release()
 * each carry a release function that counts calls per slot. Every slot must be released exactly
 * once, whether it was copied, dropped or refused. The future from release() completes once the
 * helper is disposed, and a second release() is already done.
 */
package com.example.bravevel_agora_bridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import io.agora.base.TextureBufferHelper;
import io.agora.rtc2.IRtcEngineEventHandler;
import io.agora.rtc2.RtcEngine;
import io.agora.rtc2.RtcEngineConfig;
import io.agora.rtc2.gl.EglBaseProvider;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicIntegerArray;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The texture path. Without the native renderer no slot is ever rendered, so the SDK answers
 * waitStreamFrame with false and every copy is dropped: what is left to show is that each slot
 * goes back exactly once and that release() finishes the helper.
 */
@RunWith(RobolectricTestRunner.class)
public class AgoraTextureBridgeTest {
    @After
    public void destroyEngine() {
        // Destroys the engine singleton so the next test can create a new one.
        RtcEngine.destroy();
    }

    @Test
    public void everySlotIsReleasedOnceAndReleaseCompletes() throws Exception {
        RtcEngineConfig config = new RtcEngineConfig();
        config.mAppId = "app";
        config.mContext = RuntimeEnvironment.getApplication();
        config.mEventHandler = new IRtcEngineEventHandler() {};
        RtcEngine rtc = RtcEngine.create(config);
        TextureBufferHelper helper = TextureBufferHelper.create("bravevel-agora-copy",
                EglBaseProvider.instance().getRootEglBase().getEglBaseContext());
        AgoraTextureBridge bridge = new AgoraTextureBridge(helper, rtc);
        // 32 counters indexed by slot number 1..22, with index 0 unused.
        AtomicIntegerArray releases = new AtomicIntegerArray(32);

        for (int slot = 1; slot <= 20; slot++) {
            bridge.pushCopy(slot, 16, 16, System.nanoTime(), release(releases, slot));
        }
        // Zero width is invalid, but its slot must still be released.
        bridge.pushCopy(21, 0, 16, System.nanoTime(), release(releases, 21));
        CompletableFuture<Void> released = bridge.release();
        // Pushed after release has begun; it must still be handed back exactly once.
        bridge.pushCopy(22, 16, 16, System.nanoTime(), release(releases, 22));
        released.get(5, TimeUnit.SECONDS);

        for (int slot = 1; slot <= 22; slot++) assertEquals("slot " + slot, 1, releases.get(slot));
        assertTrue(bridge.release().isDone());
        // Handler.post returns false once the looper has quit, which shows that the helper's
        // thread has ended.
        assertFalse(helper.getHandler().post(() -> { })); // disposed: its thread has quit
    }

    /**
     * Adapts a counter increment to the Kotlin function type the bridge takes for releasing a
     * slot.
     */
    private static Function0<Unit> release(AtomicIntegerArray releases, int slot) {
        return () -> {
            releases.incrementAndGet(slot);
            return Unit.INSTANCE;
        };
    }
}
