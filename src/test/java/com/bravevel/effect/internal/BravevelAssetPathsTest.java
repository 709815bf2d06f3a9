/*
 * Tests the two path guards of BravevelAssetPaths. resolveUnder canonicalises a relative path
 * against a base folder and throws IOException unless the result lies strictly inside that folder.
 * sdkRelativePath strips the bravevel_internal/res/ prefix and returns null for other prefixes,
 * for an empty remainder, and for any empty, dot or backslash segment.
 */
package com.bravevel.effect.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import java.io.File;
import java.io.IOException;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class BravevelAssetPathsTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void resolvesOnlyPathsInsideTheBase() throws IOException {
        File base = folder.newFolder("res");
        assertEquals(new File(base.getCanonicalFile(), "a/b.png"),
                BravevelAssetPaths.resolveUnder(base, "a/../a/b.png"));
        assertThrows(IOException.class, () -> BravevelAssetPaths.resolveUnder(base, "../secret"));
        // A sibling whose name starts with the base's name is still outside, so the check is not a
        // plain string-prefix test.
        assertThrows(IOException.class, () -> BravevelAssetPaths.resolveUnder(base, "../res2/x"));
        // '.' resolves to the base itself, which is refused as well.
        assertThrows(IOException.class, () -> BravevelAssetPaths.resolveUnder(base, "."));
    }

    @Test
    public void sdkRelativePathRejectsEmptyAndDotSegments() {
        assertEquals("a/b.png", BravevelAssetPaths.sdkRelativePath("bravevel_internal/res/a/b.png"));
        assertNull(BravevelAssetPaths.sdkRelativePath("other/res/a.png"));
        assertNull(BravevelAssetPaths.sdkRelativePath("bravevel_internal/res/"));
        assertNull(BravevelAssetPaths.sdkRelativePath("bravevel_internal/res/a//b"));
        assertNull(BravevelAssetPaths.sdkRelativePath("bravevel_internal/res/a/../b"));
        assertNull(BravevelAssetPaths.sdkRelativePath("bravevel_internal/res/a\\b"));
    }
}
