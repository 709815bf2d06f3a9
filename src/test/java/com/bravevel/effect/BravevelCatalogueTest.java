package com.bravevel.effect;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;

import com.bravevel.effect.internal.Bravevel;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** SDK resources on disk, the package lists and previews, read from the test asset tree. */
@RunWith(RobolectricTestRunner.class)
public class BravevelCatalogueTest {
    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void freshSdk() {
        FreshSdk.stop();
    }

    @Test
    public void copyResourceCopiesTheSdkAssetsOnceAndAgainWhenTheMarkerChanges() throws IOException {
        String root = Bravevel.copyResource(app);

        assertEquals(app.getExternalFilesDir(null).getAbsolutePath(), root);
        assertEquals(root + "/bravevel", Bravevel.getResource_path());
        File copy = new File(root, "bravevel/res/placeholder.png");
        File marker = new File(root, "bravevel/.assets-version");
        byte[] asset;
        try (InputStream in = app.getAssets().open("bravevel_internal/res/placeholder.png")) {
            asset = in.readAllBytes();
        }
        assertArrayEquals(asset, Files.readAllBytes(copy.toPath()));
        assertEquals("3.0.7:2", Files.readString(marker.toPath()));
        // Other top-level images are copied flat, by file name.
        assertTrue(new File(root, "bravevel/res/warm_glow_preview.png").isFile());

        // A file of the asset's size is kept while the marker is current...
        byte[] edited = asset.clone();
        edited[edited.length - 1] ^= 1;
        Files.write(copy.toPath(), edited);
        assertEquals(root, Bravevel.copyResource(app));
        assertArrayEquals(edited, Files.readAllBytes(copy.toPath()));

        // ...and rewritten once it is not.
        Files.write(marker.toPath(), "3.0.6:2".getBytes(StandardCharsets.UTF_8));
        assertEquals(root, Bravevel.copyResource(app));
        assertArrayEquals(asset, Files.readAllBytes(copy.toPath()));
        assertEquals("3.0.7:2", Files.readString(marker.toPath()));
    }

    @Test
    public void packageListsAreEmptyWhileTheLicenceIsRefused() {
        BravevelEffects.initialize(app, "customer-key");

        assertTrue(BravevelEffects.getAllFilters().isEmpty());
        assertTrue(BravevelEffects.getLocalFilters().isEmpty());
        assertTrue(BravevelEffects.getFilters(BravevelFilterInfo.Type.FILTER).isEmpty());
        assertTrue(BravevelCore.shared().effects().getLocalFilters().isEmpty());
        assertEquals(Map.of("local", List.of(), "downloaded", List.of(), "cloud", List.of()),
                BravevelEffects.getInitialFilters());

        AtomicReference<List<BravevelFilterInfo>> debug = new AtomicReference<>();
        AtomicReference<Throwable> error = new AtomicReference<>(new Throwable("not called"));
        BravevelEffects.getDebugFilters((result, failure) -> {
            debug.set(result);
            error.set(failure);
        });
        MainLooper.idleUntil(() -> debug.get() != null);
        assertEquals(List.of(), debug.get());
        assertNull(error.get());
    }

    @Test
    public void previewIsScaledToFit256PixelsAndFoundByPathNameOrFallback() {
        BravevelEffects.initialize(app, "customer-key");

        Bitmap byPath = BravevelEffects.loadPreviewImageForFilter("Bravevel_Filters/warm_glow/warm_glow.bravevel");
        assertEquals(256, byPath.getWidth());
        assertEquals(192, byPath.getHeight());
        assertSame(byPath, BravevelEffects.loadPreviewImageForFilter("warm_glow"));

        // previews/legacy_one.png, then filters/legacy_two_preview.png
        Bitmap second = BravevelEffects.loadPreviewImageForFilter("legacy_one");
        Bitmap third = BravevelEffects.loadPreviewImageForFilter("filters/legacy_two.bravevel");
        assertEquals(256, second.getWidth());
        assertEquals(192, third.getHeight());
        assertNull(BravevelEffects.loadPreviewImageForFilter("missing"));
    }

    @Test
    public void refreshFiltersDropsThePreviewCache() {
        BravevelEffects.initialize(app, "customer-key");
        Bitmap cached = BravevelEffects.loadPreviewImageForFilter("warm_glow");

        BravevelEffects.refreshFilters();

        assertNotSame(cached, BravevelEffects.loadPreviewImageForFilter("warm_glow"));
    }
}
