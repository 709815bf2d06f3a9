package com.bravevel.effect;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Looper;

import com.bravevel.effect.BravevelEffects.FaceStickerAnchor;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Parameters, games and face stickers, with no package active behind the refused licence. */
@RunWith(RobolectricTestRunner.class)
public class BravevelPackageRuntimeTest {
    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void freshSdk() {
        FreshSdk.start(app);
    }

    @Test
    public void parametersAndGameCallsFindNoActivePackage() {
        assertFalse(BravevelEffects.setEffectParameter("intensity", 0.5f));
        assertFalse(BravevelEffects.setEffectParameter("beauty.smooth", 0.5f));
        assertFalse(BravevelEffects.setEffectParameter("label", "hello"));
        assertTrue(Float.isNaN(BravevelEffects.getEffectParameterValue("intensity")));
        assertNull(BravevelEffects.getEffectParameterString("label"));
        assertTrue(BravevelEffects.getEffectParameters().isEmpty());

        assertFalse(BravevelEffects.isGameReady());
        assertFalse(BravevelEffects.sendGameInput("jump", 0f, 1f, 0f));
        assertFalse(BravevelEffects.sendGameTap(0.5f, 0.5f));
    }

    @Test
    public void gameEventsArePolledWhileAListenerIsRegistered() {
        List<BravevelGameEvent> events = new ArrayList<>();
        BravevelEffects.GameEventListener first = events::add;
        BravevelEffects.GameEventListener second = events::add;
        BravevelEffects.GameEventListener third = events::add;

        BravevelEffects.addGameEventListener(first);
        BravevelEffects.addGameEventListener(first);
        shadowOf(Looper.getMainLooper()).idle();
        // With no game ready the drain finds nothing and polls again later.
        assertTrue(polling());
        BravevelEffects.removeGameEventListener(first);
        assertFalse(polling());

        BravevelEffects.addGameEventListener(first);
        BravevelEffects.addGameEventListener(second);
        BravevelEffects.removeGameEventListener(first);
        assertTrue(polling());

        BravevelEffects.setGameEventListener(third);
        BravevelEffects.removeGameEventListener(third);
        assertFalse(polling());
    }

    private static boolean polling() {
        return !shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().equals(Duration.ZERO);
    }

    @Test
    public void faceStickerChecksItsInputThenMeetsTheStandIn() {
        assertEquals("Sticker bitmap is null", Outcome.of(cb -> BravevelEffects.setFaceStickerImage(null, cb)));
        assertEquals("Sticker data is empty", Outcome.of(cb -> BravevelEffects.setFaceSticker(
                new byte[0], FaceStickerAnchor.EYES, 0f, 0f, 0f, 0f, 1f, cb)));

        Bitmap sticker = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        assertEquals("Failed to create the sticker host filter",
                Outcome.of(cb -> BravevelEffects.setFaceStickerImage(sticker, cb)));
        assertEquals("Failed to create the sticker host filter", Outcome.of(cb -> BravevelEffects.setFaceSticker(
                sticker, FaceStickerAnchor.NOSE, 0.1f, 0f, 0f, 30f, 0.5f, cb)));
        // The engine keeps {offsetX, offsetY, scaleX, scaleY, rotation, anchor} for the next sticker.
        assertArrayEquals(new float[]{0.1f, 0f, 0.4f, 0.4f, 30f, 6}, stickerPlacement(), 0f);

        BravevelEffects.setFaceStickerPlacement(FaceStickerAnchor.CHIN, 0f, 0.2f, 0.3f, 15f, 1f);
        assertArrayEquals(new float[]{0f, 0.2f, 0.3f, 0.3f, 15f, 8}, stickerPlacement(), 0f);
        assertFalse(BravevelEffects.isFaceStickerActive());
        assertEquals("success", Outcome.of(BravevelEffects::clearFaceSticker));
    }

    private static float[] stickerPlacement() {
        try {
            Field placement = BravevelEffectsEngine.class.getDeclaredField("sFaceStickerPlacement");
            placement.setAccessible(true);
            return (float[]) placement.get(null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
