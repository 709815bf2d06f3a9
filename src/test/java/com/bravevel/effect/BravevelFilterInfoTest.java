package com.bravevel.effect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class BravevelFilterInfoTest {

    @Test
    public void describesAPackageFromItsMap() {
        Map<String, Object> map = new HashMap<>();
        map.put("name", "sparkle");
        map.put("path", "filters/sparkle.bravevel");
        map.put("filterType", " Game ");
        map.put("hasPreview", "true");
        BravevelFilterInfo info = BravevelFilterInfo.fromMap(map);

        assertEquals(BravevelFilterInfo.Type.GAME, info.getType());
        assertEquals("sparkle", info.getDisplayName());
        // Only a Boolean counts as hasPreview; the string falls through to the preview path.
        assertFalse(info.hasPreview());
        map.put("previewPath", "filters/sparkle_preview.png");
        assertTrue(info.hasPreview());
        map.put("hasPreview", false);
        assertFalse(info.hasPreview());
        map.put("displayName", 3);
        assertEquals("3", info.getDisplayName());
    }

    @Test
    public void unknownOrMissingTypeKeysGiveUnknown() {
        assertEquals(BravevelFilterInfo.Type.BEAUTY_EFFECT, BravevelFilterInfo.Type.fromKey("BEAUTY_EFFECT"));
        assertEquals(BravevelFilterInfo.Type.BACKGROUND, BravevelFilterInfo.Type.fromKey("background"));
        assertEquals(BravevelFilterInfo.Type.UNKNOWN, BravevelFilterInfo.Type.fromKey("sticker"));
        assertEquals(BravevelFilterInfo.Type.UNKNOWN, BravevelFilterInfo.Type.fromKey(null));

        BravevelFilterInfo empty = BravevelFilterInfo.fromMap(null);
        assertEquals(BravevelFilterInfo.Type.UNKNOWN, empty.getType());
        assertNull(empty.getDisplayName());
        assertFalse(empty.hasPreview());
    }
}
