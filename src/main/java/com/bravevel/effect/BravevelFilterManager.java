/*
 * Finds effect filter packages in the app's assets and in the cloud catalog, and returns each one
 * as a plain map grouped by filter type. Production filters come from a fixed asset folder layout.
 * Debug filters come from a recursive scan of all assets on one background thread, and cloud
 * entries come from BravevelCloudFilter. Each source builds its maps through
 * createFilterInfoFromManifest or buildFilterInfoFromCloud. Scan results are cached in static
 * fields guarded by cacheLock, and the public getters return fresh maps and lists so callers
 * cannot change the cache. initialize must run before any asset scan, and refreshFilters clears
 * every cache.
 */
package com.bravevel.effect;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;

import com.bravevel.effect.internal.Bravevel;
import com.bravevel.effect.internal.BravevelCloudFilter;
import com.bravevel.effect.internal.BravevelFilter;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import org.json.JSONArray;
import org.json.JSONObject;

public class BravevelFilterManager {

    private static final String TAG = "BravevelFilterManager";
    /**
     * Holds the application context set by initialize. While it is null, production scans yield
     * nothing and debug scans fail with IllegalStateException.
     */
    private static Context appContext;
    /**
     * Guards hasScannedFilters, cachedFilters, cachedProductionFilters and every write to
     * cachedDebugFilters. Because Java monitors are reentrant, getInitialFilters can call
     * getLocalFiltersGroupedByType while already holding this lock.
     */
    private static final Object cacheLock = new Object();
    /**
     * getDebugFilters uses this handler so its callback runs on the main thread, whether it
     * succeeds, fails or finds local filters disabled.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * A single worker runs the debug scans one after another in the order they were submitted, so
     * concurrent requests queue instead of scanning assets in parallel.
     */
    private static final ExecutorService debugFilterExecutor =
            Executors.newSingleThreadExecutor(new ThreadFactory() {
                @Override
                public Thread newThread(Runnable r) {
                    return new Thread(() -> {
                        try {
                            // Lowers the worker to background priority. A failure here is ignored
                            // so the task still runs.
                            android.os.Process.setThreadPriority(
                                    android.os.Process.THREAD_PRIORITY_BACKGROUND);
                        } catch (Throwable ignored) {
                        }
                        r.run();
                    }, "BravevelDebugFilters");
                }
            });

    /**
     * Used with cachedFilters by getInitialFilters. refreshFilters resets both, and both must be
     * set for the cache to count as valid.
     */
    private static boolean hasScannedFilters = false;
    /**
     * Holds the "local", "downloaded" and "cloud" lists built by scanAllFilters.
     */
    private static Map<String, List<Map<String, Object>>> cachedFilters = null;
    /**
     * Holds production filters grouped by normalized type, in the order the types were first seen
     * in the asset listing.
     */
    private static Map<String, List<Map<String, Object>>> cachedProductionFilters = null;
    /**
     * Volatile so the read outside the lock in getDebugFilters sees a list that was fully built
     * and stored under cacheLock.
     */
    private static volatile List<Map<String, Object>> cachedDebugFilters = null;

    /**
     * Keeps the application context rather than the context passed in, which may be an activity.
     */
    public static void initialize(Context context) {
        appContext = context.getApplicationContext();
    }

    public static Map<String, List<Map<String, Object>>> getLocalFilters() {
        return getLocalFiltersGroupedByType();
    }
    /**
     * Passing a null type returns every debug filter. A null callback makes the call do nothing,
     * and no scan starts.
     */
    public static void getDebugFilters(BravevelFilterInfo.Type type,
                                       FilterLoadCallback callback) {
        if (callback == null) return;
        if (!Bravevel.isLocalFiltersEnabled()) {
            mainHandler.post(() -> callback.onResult(Collections.<BravevelFilterInfo>emptyList(), null));
            return;
        }
        debugFilterExecutor.execute(() -> {
            try {
                // Reads the cache once without locking. On a miss it checks again under cacheLock,
                // so only one scan stores its result and the store cannot interleave with
                // refreshFilters clearing the field.
                List<Map<String, Object>> filters = cachedDebugFilters;
                if (filters == null) {
                    synchronized (cacheLock) {
                        filters = cachedDebugFilters;
                        if (filters == null) {
                            // The cached list is wrapped as unmodifiable because it is shared by
                            // every later request.
                            filters = Collections.unmodifiableList(scanDebugFilters());
                            cachedDebugFilters = filters;
                        }
                    }
                }

                List<BravevelFilterInfo> results = new ArrayList<>();
                for (Map<String, Object> rawFilter : filters) {
                    // Each cached map is copied before fromMap sees it, so changes to the copy
                    // never reach the cache.
                    BravevelFilterInfo info = BravevelFilterInfo.fromMap(new HashMap<>(rawFilter));
                    if (type != null && info.getType() != type) continue;
                    results.add(info);
                }
                List<BravevelFilterInfo> finalResults = Collections.unmodifiableList(results);
                mainHandler.post(() -> callback.onResult(finalResults, null));
            } catch (Throwable throwable) {
                mainHandler.post(() -> callback.onResult(
                        Collections.<BravevelFilterInfo>emptyList(),
                        throwable));
            }
        });
    }

    /**
     * The scan starts at the asset root "". The map is keyed by asset path, so a duplicate path
     * keeps its first entry and insertion order becomes the result order.
     */
    private static List<Map<String, Object>> scanDebugFilters() throws IOException {
        if (appContext == null) {
            throw new IllegalStateException("BravevelFilterManager is not initialized");
        }

        Map<String, Map<String, Object>> filtersByPath = new LinkedHashMap<>();
        scanDebugAssetDirectory(filtersByPath, "");
        return new ArrayList<>(filtersByPath.values());
    }

    /**
     * An entry ending in ".bravevel" in any letter case is a filter, and its sidecars sit beside it.
     * Example: "fx/Glow.bravevel" gives name "Glow", manifest "fx/Glow_manifest.json" and preview
     * "fx/Glow_preview.png".
     */
    private static void scanDebugAssetDirectory(Map<String, Map<String, Object>> filtersByPath,
                                                String assetPath) throws IOException {
        String[] entries = appContext.getAssets().list(assetPath);
        if (entries == null) return;

        for (String entry : entries) {
            // Children of the root have no leading slash, for example "fx" rather than "/fx".
            String childPath = assetPath.isEmpty() ? entry : assetPath + "/" + entry;
            if (entry.toLowerCase(Locale.ROOT).endsWith(".bravevel")) {
                // The suffix is removed by length, so "fx/Glow.BRAVEVEL" still gives base
                // "fx/Glow", and the sidecars are looked up with lowercase suffixes.
                String basePath = childPath.substring(0, childPath.length() - ".bravevel".length());
                addDebugFilterIfPresent(filtersByPath, entry.substring(0, entry.length() - ".bravevel".length()),
                        childPath, basePath + "_manifest.json", basePath + "_preview.png");
                // A filter entry is never treated as a directory to descend into.
                continue;
            }

            // AssetManager.list returns an empty array for a plain file, so only directories that
            // have entries are scanned recursively. Other files and empty directories are skipped.
            String[] childEntries = appContext.getAssets().list(childPath);
            if (childEntries != null && childEntries.length > 0) {
                scanDebugAssetDirectory(filtersByPath, childPath);
            }
        }
    }

    private static void addDebugFilterIfPresent(Map<String, Map<String, Object>> filtersByPath,
                                                String name, String filterPath,
                                                String manifestPath, String previewPath) {
        // Stops if the filter cannot be opened, or if this path was already recorded.
        if (!assetExists(filterPath) || filtersByPath.containsKey(filterPath)) return;

        // The manifest sidecar is preferred. If it is missing or does not parse, the manifest
        // embedded in the package is extracted natively. Native errors and bad JSON leave manifest
        // null.
        JSONObject manifest = assetExists(manifestPath) ? readJsonAsset(manifestPath) : null;
        if (manifest == null) {
            try {
                String nativeManifestJson =
                        BravevelFilter.nativeExtractManifestFromAssets(appContext, filterPath);
                if (nativeManifestJson != null && !nativeManifestJson.isEmpty()) {
                    manifest = new JSONObject(nativeManifestJson);
                }
            } catch (Throwable ignored) {
            }
        }
        // Without a manifest the type stays "unknown". Unlike the production scan, debug filters
        // with unsupported types are kept.
        String filterType = "unknown";
        if (manifest != null) {
            // "filterType" wins over "type". For example, {"type":"Beauty-Effect"} normalizes to
            // "beauty_effect".
            String parsedType = manifest.optString("filterType", "");
            if (parsedType.isEmpty()) {
                parsedType = manifest.optString("type", "");
            }
            parsedType = normalizeFilterType(parsedType);
            if (!parsedType.isEmpty()) {
                filterType = parsedType;
            }
        }
        // A preview is optional here. A null path makes createFilterInfoFromManifest set
        // hasPreview to false and omit previewPath.
        String resolvedPreviewPath = assetExists(previewPath) ? previewPath : null;
        Map<String, Object> filterInfo =
                createFilterInfoFromManifest(name, filterPath, resolvedPreviewPath, manifest, filterType);
        filterInfo.put("debug", Boolean.TRUE);
        filtersByPath.put(filterPath, filterInfo);
    }

    /**
     * Tests existence by opening and closing the asset. Any IOException, or a null context or
     * path, counts as absent.
     */
    private static boolean assetExists(String assetPath) {
        if (appContext == null || assetPath == null) return false;
        try {
            InputStream ignored = appContext.getAssets().open(assetPath);
            if (ignored != null) ignored.close();
            return true;
        } catch (IOException ignored) {
            return false;
        }
    }

    public static Map<String, List<Map<String, Object>>> getLocalFiltersGroupedByType() {
        // When local filters are disabled this returns a new empty map and leaves the cache as it
        // is.
        if (!Bravevel.isLocalFiltersEnabled()) {
            return new LinkedHashMap<>();
        }
        synchronized (cacheLock) {
            if (cachedProductionFilters == null) {
                // The scan runs while holding cacheLock, so concurrent callers wait for it instead
                // of scanning twice. An empty result from an uninitialized context is cached too,
                // until refreshFilters.
                cachedProductionFilters = scanProductionFilters();
            }
            return copyGroupedFilters(cachedProductionFilters);
        }
    }

    /**
     * Local groups are added before cloud groups under the same type key, and nothing is
     * deduplicated. Cloud data is not cached, so it is queried on every call. The outer HashMap
     * gives no fixed order for the groups.
     */
    public static Map<String, List<Map<String, Object>>> getFiltersGroupedByType() {
        Map<String, List<Map<String, Object>>> allFilters = new HashMap<>();
        mergeInto(allFilters, getLocalFiltersGroupedByType());
        mergeInto(allFilters, getCloudFiltersGroupedByType());
        return allFilters;
    }

    public static Map<String, List<Map<String, Object>>> getInitialFilters() {
        synchronized (cacheLock) {
            // If either the flag or the map was reset, everything is scanned again.
            if (!hasScannedFilters || cachedFilters == null) {
                cachedFilters = scanAllFilters();
                hasScannedFilters = true;
            }
            return copyGroupedFilters(cachedFilters);
        }
    }

    /**
     * init is called on every request. Any throwable returns whatever groups were collected before
     * it, so the result can be partial.
     */
    public static Map<String, List<Map<String, Object>>> getCloudFiltersGroupedByType() {
        Map<String, List<Map<String, Object>>> grouped = new HashMap<>();
        try {
            BravevelCloudFilter.init();
            if (!BravevelCloudFilter.isCloudFiltersEnabled()) return grouped;
            List<BravevelCloudFilter.FilterInfo> cloudFilters = BravevelCloudFilter.getCloudFilters();
            for (BravevelCloudFilter.FilterInfo cloudFilter : cloudFilters) {
                Map<String, Object> filterInfo = buildFilterInfoFromCloud(cloudFilter);
                String filterType = (String) filterInfo.get("filterType");
                if (filterType == null || filterType.isEmpty()) {
                    // Mirrors the "effect" default that buildFilterInfoFromCloud already applies
                    // to a missing type.
                    filterType = "effect";
                }
                getOrCreateGroup(grouped, filterType).add(filterInfo);
            }
        } catch (Throwable error) {
        }
        return grouped;
    }

    private static Map<String, Object> buildFilterInfoFromCloud(BravevelCloudFilter.FilterInfo cloudFilter) {
        Map<String, Object> filterInfo = new HashMap<>();
        // A null id becomes "", and a missing name falls back to the id. For example, name
        // "neon_glow" gives displayName "Neon Glow".
        String id = cloudFilter.filterId != null ? cloudFilter.filterId : "";
        String name = cloudFilter.name != null && !cloudFilter.name.isEmpty()
                ? cloudFilter.name
                : id;
        String displayName = capitalizeWords(name.replace("_", " "));
        // Uses the record's local path, or else looks it up by id. Lookup errors leave it null.
        String localPath = cloudFilter.localPath;
        if (localPath == null || localPath.isEmpty()) {
            try {
                localPath = BravevelCloudFilter.getFilterLocalPath(id);
            } catch (Throwable ignored) {
            }
        }
        boolean isDownloaded = false;
        // Counts as downloaded only when the path names an existing regular file. Only then are
        // the "path" and "localPath" keys added.
        if (localPath != null && !localPath.isEmpty()) {
            try {
                File file = new File(localPath);
                isDownloaded = file.exists() && file.isFile();
            } catch (Throwable ignored) {
                isDownloaded = false;
            }
        }

        filterInfo.put("filterId", id);
        filterInfo.put("name", name);
        filterInfo.put("displayName", displayName);
        filterInfo.put("type", "cloud");
        filterInfo.put("isDownloaded", isDownloaded);
        filterInfo.put("filterType", cloudFilter.filterType != null && !cloudFilter.filterType.isEmpty()
                ? cloudFilter.filterType
                : "effect");
        filterInfo.put("fileSize", cloudFilter.fileSize);
        filterInfo.put("isFree", cloudFilter.isFree);
        // URLs are added only when they are non-empty, so a consumer must treat these keys as
        // optional.
        if (cloudFilter.thumbnailUrl != null && !cloudFilter.thumbnailUrl.isEmpty()) {
            filterInfo.put("thumbnailUrl", cloudFilter.thumbnailUrl);
        }
        if (cloudFilter.downloadUrl != null && !cloudFilter.downloadUrl.isEmpty()) {
            filterInfo.put("downloadUrl", cloudFilter.downloadUrl);
        }
        if (isDownloaded) {
            filterInfo.put("path", localPath);
            filterInfo.put("localPath", localPath);
        }
        // A cloud preview is carried as a base64 string under previewBase64, not as an asset path.
        boolean hasPreview = cloudFilter.previewImageBase64 != null
                && !cloudFilter.previewImageBase64.isEmpty();
        filterInfo.put("hasPreview", hasPreview);
        if (hasPreview) {
            filterInfo.put("previewBase64", cloudFilter.previewImageBase64);
        }
        return filterInfo;
    }

    /**
     * Flattens every local type group into a single "local" list. "downloaded" and "cloud" come
     * from scanDownloadedCloudFilters and scanAvailableCloudFilters, which return empty lists.
     */
    private static Map<String, List<Map<String, Object>>> scanAllFilters() {
        Map<String, List<Map<String, Object>>> allFilters = new HashMap<>();

        List<Map<String, Object>> localFilters = new ArrayList<>();
        // These are copies from getLocalFiltersGroupedByType, so the list is empty when local
        // filters are disabled.
        for (List<Map<String, Object>> filters : getLocalFiltersGroupedByType().values()) {
            localFilters.addAll(filters);
        }
        allFilters.put("local", localFilters);

        List<Map<String, Object>> downloadedCloudFilters = scanDownloadedCloudFilters();
        allFilters.put("downloaded", downloadedCloudFilters);

        List<Map<String, Object>> availableCloudFilters = scanAvailableCloudFilters();
        allFilters.put("cloud", availableCloudFilters);

        return allFilters;
    }

    /**
     * Expects each folder F under Bravevel_Filters at "Bravevel_Filters/F/F.bravevel" with
     * "F_manifest.json" and "F_preview.png". A folder is skipped if any of the three is missing,
     * the manifest does not parse, or the type is unsupported. An IOException returns the groups
     * gathered so far.
     */
    private static Map<String, List<Map<String, Object>>> scanProductionFilters() {
        Map<String, List<Map<String, Object>>> groupedFilters = new LinkedHashMap<>();
        if (appContext == null) return groupedFilters;

        String rootPath = "Bravevel_Filters";
        try {
            String[] folders = appContext.getAssets().list(rootPath);
            if (folders != null) {
                for (String folderName : folders) {
                    String basePath = rootPath + "/" + folderName + "/" + folderName;
                    String filterPath = basePath + ".bravevel";
                    String manifestPath = basePath + "_manifest.json";
                    String previewPath = basePath + "_preview.png";

                    // A folder is used only if all three assets open. Each check opens a stream.
                    if (assetExists(filterPath) && assetExists(manifestPath) && assetExists(previewPath)) {
                        JSONObject manifest = readJsonAsset(manifestPath);
                        if (manifest != null) {
                            String filterType = manifest.optString("filterType", "");
                            if (filterType.isEmpty()) {
                                filterType = manifest.optString("type", "");
                            }
                            // Normalization runs before the support check, so "AR-Effect" becomes
                            // "effect" and is kept, while a blank type becomes "unknown" and is
                            // skipped.
                            filterType = normalizeFilterType(filterType);
                            if (!isSupportedFilterType(filterType)) continue;

                            Map<String, Object> filterInfo =
                                    createFilterInfoFromManifest(folderName, filterPath, previewPath, manifest, filterType);
                            getOrCreateGroup(groupedFilters, filterType).add(filterInfo);
                        }
                    }
                }
            }
        } catch (IOException ignored) {
        }
        return groupedFilters;
    }

    /**
     * Accepts exactly five normalized type names. Any other value, including "unknown", is
     * rejected.
     */
    private static boolean isSupportedFilterType(String filterType) {
        return "filter".equals(filterType)
                || "effect".equals(filterType)
                || "beauty_effect".equals(filterType)
                || "background".equals(filterType)
                || "game".equals(filterType);
    }

    /**
     * Trims the value and lowercases it with Locale.ROOT, so the device locale cannot change
     * letters. Two spellings are then mapped to canonical names. Null or blank input gives
     * "unknown". For example, " Beauty-Effect " gives "beauty_effect" and "ar_effect" gives
     * "effect".
     */
    private static String normalizeFilterType(String filterType) {
        if (filterType == null) return "unknown";
        String normalized = filterType.trim().toLowerCase(Locale.ROOT);
        if ("beautyeffect".equals(normalized) || "beauty-effect".equals(normalized)) {
            return "beauty_effect";
        }
        if ("ar_effect".equals(normalized) || "ar-effect".equals(normalized)) {
            return "effect";
        }
        return normalized.isEmpty() ? "unknown" : normalized;
    }

    private static List<Map<String, Object>> scanDownloadedCloudFilters() {
        return new ArrayList<>();
    }

    private static List<Map<String, Object>> scanAvailableCloudFilters() {
        return new ArrayList<>();
    }

    /**
     * Every map built here is marked local and downloaded, with fileSize 0. Manifest values, when
     * present, replace the derived display name and the empty description.
     */
    private static Map<String, Object> createFilterInfoFromManifest(String name, String filterPath, String previewPath, JSONObject manifest, String filterType) {
        Map<String, Object> filterInfo = new HashMap<>();
        filterInfo.put("name", name);
        filterInfo.put("path", filterPath);
        filterInfo.put("type", "local");
        filterInfo.put("isDownloaded", true);
        filterInfo.put("fileSize", 0);
        filterInfo.put("filterType", filterType);

        // Default display name: underscores become spaces, each word capitalized
        String derivedDisplayName = capitalizeWords(name.replace("_", " "));
        String description = "";

        if (manifest != null) {
            derivedDisplayName = manifest.optString("displayName", derivedDisplayName);
            description = manifest.optString("description", "");
            // Only these six manifest keys are copied. Any other manifest fields are not carried
            // into the map.
            copyManifestValue(manifest, filterInfo, "id");
            copyManifestValue(manifest, filterInfo, "version");
            copyManifestValue(manifest, filterInfo, "tags");
            copyManifestValue(manifest, filterInfo, "author");
            copyManifestValue(manifest, filterInfo, "minSDKVersion");
            copyManifestValue(manifest, filterInfo, "created");
        }

        filterInfo.put("displayName", derivedDisplayName);
        filterInfo.put("description", description);
        filterInfo.put("hasPreview", previewPath != null);
        if (previewPath != null) {
            filterInfo.put("previewPath", previewPath);
        }

        return filterInfo;
    }

    /**
     * Absent keys and JSON null are skipped. Arrays become Lists of their raw elements, so nested
     * objects stay JSONObject, for example "tags":["a","b"] gives ["a","b"]. Strings, numbers and
     * booleans are copied as they are, and objects are dropped.
     */
    private static void copyManifestValue(JSONObject manifest, Map<String, Object> filterInfo, String key) {
        if (!manifest.has(key) || manifest.isNull(key)) return;
        Object value = manifest.opt(key);
        if (value instanceof JSONArray) {
            JSONArray jsonArray = (JSONArray) value;
            List<Object> values = new ArrayList<>();
            for (int i = 0; i < jsonArray.length(); i++) {
                values.add(jsonArray.opt(i));
            }
            filterInfo.put(key, values);
        } else if (value instanceof String
                || value instanceof Number
                || value instanceof Boolean) {
            filterInfo.put(key, value);
        }
    }

    /**
     * Lines are joined without newlines, which JSON allows because raw newlines can only be
     * whitespace between tokens. Any failure, including a missing asset, bad JSON or a null
     * context, returns null.
     */
    private static JSONObject readJsonAsset(String assetPath) {
        try (InputStream inputStream = appContext.getAssets().open(assetPath);
             BufferedReader reader =
                     new BufferedReader(new InputStreamReader(inputStream, "UTF-8"))) {
            StringBuilder builder = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                builder.append(line);
            }
            return new JSONObject(builder.toString());
        } catch (Throwable error) {
            return null;
        }
    }

    public static Bitmap loadPreviewImageForFilter(String filterPath) {
        return com.bravevel.effect.internal.BravevelFilterManager.loadPreviewImageForFilter(filterPath);
    }

    /**
     * Creates a new outer map, new lists and a new HashMap for each filter, but values inside
     * those maps, such as tag lists, are shared. A null group becomes an empty list.
     */
    private static Map<String, List<Map<String, Object>>> copyGroupedFilters(Map<String, List<Map<String, Object>>> source) {
        Map<String, List<Map<String, Object>>> copy = new LinkedHashMap<>();
        if (source == null) return copy;
        for (Map.Entry<String, List<Map<String, Object>>> entry : source.entrySet()) {
            List<Map<String, Object>> values = new ArrayList<>();
            if (entry.getValue() != null) {
                for (Map<String, Object> value : entry.getValue()) {
                    values.add(new HashMap<>(value));
                }
            }
            copy.put(entry.getKey(), values);
        }
        return copy;
    }

    /**
     * Returns the live list stored in the map, so callers append to the group in place.
     */
    private static List<Map<String, Object>> getOrCreateGroup(
            Map<String, List<Map<String, Object>>> groupedFilters,
            String type) {
        List<Map<String, Object>> group = groupedFilters.get(type);
        if (group == null) {
            group = new ArrayList<>();
            groupedFilters.put(type, group);
        }
        return group;
    }

    /**
     * Appends each source group to the target group under the same key. Filter maps are shared,
     * not copied, and null groups are skipped.
     */
    private static void mergeInto(Map<String, List<Map<String, Object>>> target,
                                  Map<String, List<Map<String, Object>>> source) {
        if (source == null) return;
        for (Map.Entry<String, List<Map<String, Object>>> entry : source.entrySet()) {
            if (entry.getValue() == null) continue;
            getOrCreateGroup(target, entry.getKey()).addAll(entry.getValue());
        }
    }

    /**
     * Only whitespace starts a new word, and every other letter is lowercased. For example, "NEON
     * glow-up" gives "Neon Glow-up".
     */
    private static String capitalizeWords(String value) {
        if (value == null || value.isEmpty()) return value;
        StringBuilder builder = new StringBuilder();
        boolean capitalizeNext = true;
        for (char character : value.toCharArray()) {
            if (Character.isWhitespace(character)) {
                capitalizeNext = true;
                builder.append(character);
            } else if (capitalizeNext) {
                builder.append(Character.toUpperCase(character));
                capitalizeNext = false;
            } else {
                builder.append(Character.toLowerCase(character));
            }
        }
        return builder.toString();
    }

    public static void refreshFilters() {
        // All four caches are cleared together under the lock, so the next getter call scans again
        // lazily. The internal manager is refreshed after the lock is released.
        synchronized (cacheLock) {
            hasScannedFilters = false;
            cachedFilters = null;
            cachedProductionFilters = null;
            cachedDebugFilters = null;
        }
        com.bravevel.effect.internal.BravevelFilterManager.refreshFilters();
    }
}
