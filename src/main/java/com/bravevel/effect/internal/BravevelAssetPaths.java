/*
 * Checks SDK asset paths in two independent ways. resolveUnder canonicalizes a relative path
 * against a base directory and throws if the result lands outside it. sdkRelativePath strips a
 * fixed resource prefix and rejects malformed segments.
 */
package com.bravevel.effect.internal;

import java.io.File;
import java.io.IOException;

final class BravevelAssetPaths {
    private static final String RESOURCE_PREFIX = "bravevel_internal/res/";

    private BravevelAssetPaths() {
    }

    public static File resolveUnder(File baseDir, String relativePath) throws IOException {
        File canonicalBase = baseDir.getCanonicalFile();
        File target = new File(canonicalBase, relativePath).getCanonicalFile();
        // The trailing separator keeps a sibling such as "res2" from passing as inside "res". The
        // base directory itself also fails, since its path lacks that separator.
        String basePrefix = canonicalBase.getPath() + File.separator;
        if (!target.getPath().startsWith(basePrefix)) {
            throw new IOException("Asset path escapes resource directory");
        }
        return target;
    }

    /**
     * Returns the part after the prefix, or null if any segment is empty, "." or "..". For example
     * "bravevel_internal/res/a/b.png" gives "a/b.png", while "bravevel_internal/res/a//b" gives null.
     */
    public static String sdkRelativePath(String path) {
        if (path == null || !path.startsWith(RESOURCE_PREFIX)) return null;
        String relative = path.substring(RESOURCE_PREFIX.length());
        // A leading slash or a backslash is rejected before splitting, so absolute paths and
        // Windows-style separators never reach the segment check.
        if (relative.isEmpty() || relative.startsWith("/") || relative.contains("\\")) {
            return null;
        }
        // A limit of -1 keeps trailing empty strings, so "a/" yields a final empty segment and is
        // rejected.
        for (String segment : relative.split("/", -1)) {
            if (segment.isEmpty() || ".".equals(segment) || "..".equals(segment)) {
                return null;
            }
        }
        return relative;
    }
}
