/*
 * Read-only view of one filter entry map from the filter manager. Each getter turns a non-null
 * value into text with String.valueOf, and getType parses "filterType" through Type.fromKey.
 */
package com.bravevel.effect;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public final class BravevelFilterInfo {

    public enum Type {
        FILTER,
        EFFECT,
        BEAUTY_EFFECT,
        BACKGROUND,
        UNKNOWN,
        GAME;

        /**
         * Trims and lowercases the key, so " Game " gives GAME. Null or unrecognised keys give
         * UNKNOWN, never null.
         */
        public static Type fromKey(String key) {
            if (key == null) return UNKNOWN;
            switch (key.trim().toLowerCase()) {
                case "filter":
                    return FILTER;
                case "effect":
                    return EFFECT;
                case "beauty_effect":
                    return BEAUTY_EFFECT;
                case "background":
                    return BACKGROUND;
                case "game":
                    return GAME;
                default:
                    return UNKNOWN;
            }
        }
    }

    /**
     * The map is held as given, with no copy, so changes to the source map show through.
     */
    public final Map map;

    public BravevelFilterInfo(Map map) {
        this.map = map;
    }

    /**
     * Null becomes an empty map, so every getter returns null instead of throwing.
     */
    public static BravevelFilterInfo fromMap(Map<String, Object> map) {
        return new BravevelFilterInfo(map != null ? map : Collections.emptyMap());
    }

    public String getName() {
        return getValue("name");
    }

    public String getPath() {
        return getValue("path");
    }

    public String getPreviewPath() {
        return getValue("previewPath");
    }

    public Type getType() {
        return Type.fromKey(getValue("filterType"));
    }

    public String getTypeKey() {
        return getValue("filterType");
    }

    public String getDisplayName() {
        String value = getValue("displayName");
        // Falls back to the entry's name when it has no displayName.
        return value != null ? value : getName();
    }

    public String getDescription() {
        return getValue("description");
    }

    public boolean hasPreview() {
        Object value = map.get("hasPreview");
        // Only a real Boolean counts. Any other value, such as the string "true", is ignored, and
        // the presence of previewPath decides instead.
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        return getPreviewPath() != null;
    }

    public Map<String, Object> toMap() {
        // Shallow copy, so edits to the returned map do not reach this entry's map.
        return new HashMap<>(map);
    }

    public final String getValue(String key) {
        Object value = map.get(key);
        return value != null ? String.valueOf(value) : null;
    }

    @Override
    public String toString() {
        return "BravevelFilterInfo{"
                + "name=" + getName()
                + ", type=" + getType()
                + ", path=" + getPath()
                + '}';
    }
}
