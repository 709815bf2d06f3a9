/*
 * Finds .bravevel filter packages among the app's assets, builds metadata maps for them and loads
 * small preview bitmaps, all through static state guarded by one shared lock. initialize must run
 * first with a Context; until then the asset-based methods return empty results or null.
 * getInitialFilters lists the flat "filters" folder into "local", "cloud" and "downloaded"
 * buckets, caches that, and queues a single-thread background job that fills a 16 MB LRU cache
 * with previews through loadPreviewImageForFilter. getLocalFilters separately scans
 * Bravevel_Filters and groups entries by their manifest filterType. refreshFilters drops the
 * cached listings and previews, and shutdown stops the background executor and blocks new warm
 * jobs until initialize runs again.
 */
package com.bravevel.effect.internal;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.LruCache;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Manages bravevel filter resources for the SDK
 */
public class BravevelFilterManager {

    private static final String TAG = "BravevelFilterManager";
    private static Context applicationContext;
    private static final Object lock = new Object();

    /**
     * The budget is in bytes because sizeOf returns getByteCount, so 16 MB total. A 256x256
     * RGB_565 preview takes 256*256*2 = 131072 bytes, so about 128 full-size previews fit before
     * the least recently used ones are evicted.
     */
    private static LruCache<String, Bitmap> previewCache =
        new LruCache<String, Bitmap>(16 * 1024 * 1024) {
            @Override
            public int sizeOf(String key, Bitmap value) {
                return value.getByteCount();
            }
        };

    /**
     * Created at class load. startWarmPreload and initialize replace it once it has been shut
     * down, and shutdown sets it to null.
     */
    private static ExecutorService warmPreloadExecutor =
        Executors.newSingleThreadExecutor();
    /**
     * Set when a warm job is queued and cleared only by refreshFilters, shutdown, a rejected
     * submit, or initialize when it replaces a dead executor. It stays true after the job
     * finishes, so later startWarmPreload calls queue nothing until one of those runs.
     */
    private static volatile boolean warmInProgress = false;
    /**
     * Atomic so that only one caller performs shutdown; initialize clears it again.
     */
    private static final AtomicBoolean shutdownRequested = new AtomicBoolean(false);

    /**
     * Null means the native probe has not run yet; refreshFilters resets it to null.
     */
    private static Boolean nativePreviewExtractionAvailable = null;
    private static Map<String, List<Map<String, Object>>> cachedFilters = null;
    /**
     * Read only together with cachedFilters; both are set under the lock in getInitialFilters and
     * cleared in refreshFilters.
     */
    private static boolean filtersLoaded = false;
    /**
     * Null until the first getLocalFilters call; after that it is never reset.
     */
    private static Map<String, List<Map<String, Object>>> localFilterCache = null;

    // Scans the Bravevel_Filters asset folder and groups filter metadata by filter type
    private static Map<String, List<Map<String, Object>>> _loadFiltersSynchronously() {
        // Every early exit and every listing failure returns this empty map, never null.
        Map<String, List<Map<String, Object>>> filters = new HashMap<>();

        if (applicationContext == null) {
            return filters;
        }
        try {
            
            // The entries listed here are treated as folder names, each one expected to match the
            // file names inside it.
            String[] assetFiles = applicationContext.getAssets().list("Bravevel_Filters");

            if (assetFiles == null) {
                return filters;
            }
            
            if (assetFiles.length == 0) {
                return filters;
            }
            
            for (String item : assetFiles) {
                try {
                    String folderPath = "Bravevel_Filters/" + item;
                    // Each folder X under Bravevel_Filters is expected to hold X.bravevel, and
                    // optionally X_manifest.json and X_preview.png.
                    String manifestPath = folderPath + "/" + item + "_manifest.json";
                    String previewPath = folderPath + "/" + item + "_preview.png";
                    String bravevelPath = folderPath + "/" + item + ".bravevel";
                    
                    // Opening and closing the package probes that it exists. An IOException jumps
                    // to the per-item catch, so an entry without its .bravevel file is skipped
                    // entirely and adds nothing to the result.
                    applicationContext.getAssets().open(bravevelPath).close();
                    
                    Map<String, Object> filterInfo = new HashMap<>();
                    filterInfo.put("name", item);
                    filterInfo.put("path", bravevelPath);
                    filterInfo.put("previewPath", previewPath);
                    // Defaults used when there is no manifest or a field is missing, e.g. folder
                    // "warm_glow" gets type "effect" and display name "Warm Glow".
                    String filterType = "effect";
                    String displayName = formatDisplayName(item);
                    String description = "";
                    String manifestContent = null;
                    try {
                        InputStream manifestStream = applicationContext.getAssets().open(manifestPath);
                        BufferedReader reader = new BufferedReader(
                            new InputStreamReader(manifestStream, "UTF-8"));
                        StringBuilder sb = new StringBuilder();
                        String line;
                        // readLine strips line breaks, so the lines are joined without separators;
                        // JSON parsing does not depend on them.
                        while ((line = reader.readLine()) != null) {
                            sb.append(line);
                        }
                        reader.close();
                        manifestStream.close();
                        manifestContent = sb.toString();
                    } catch (Exception manifestEx) {
                        // Without a separate manifest asset, the manifest is pulled from the
                        // .bravevel package itself. Any failure, including a missing native library,
                        // leaves the defaults.
                        try {
                            manifestContent = BravevelFilter.nativeExtractManifestFromAssets(applicationContext, bravevelPath);
                        } catch (Throwable ignored) {
                        }
                    }

                    if (manifestContent != null) {
                        // A malformed manifest or a field of the wrong JSON type throws here and
                        // is swallowed. Values read before the failure are kept: if "tags" is not
                        // an array, filterType, displayName, description, id and version survive,
                        // but author, minSDKVersion and created are not read.
                        try {
                            if (!manifestContent.isEmpty()) {
                                JSONObject manifest = new JSONObject(manifestContent);
                                if (manifest.has("filterType")) {
                                    filterType = manifest.getString("filterType");
                                }
                                if (manifest.has("displayName")) {
                                    displayName = manifest.getString("displayName");
                                }
                                if (manifest.has("description")) {
                                    description = manifest.getString("description");
                                }
                                if (manifest.has("id")) {
                                    filterInfo.put("id", manifest.getString("id"));
                                }
                                if (manifest.has("version")) {
                                    filterInfo.put("version", manifest.getString("version"));
                                }
                                if (manifest.has("tags")) {
                                    JSONArray tagsArray = manifest.getJSONArray("tags");
                                    List<String> tags = new ArrayList<>();
                                    for (int i = 0; i < tagsArray.length(); i++) {
                                        tags.add(tagsArray.getString(i));
                                    }
                                    filterInfo.put("tags", tags);
                                }
                                if (manifest.has("author")) {
                                    filterInfo.put("author", manifest.getString("author"));
                                }
                                if (manifest.has("minSDKVersion")) {
                                    filterInfo.put("minSDKVersion", manifest.getString("minSDKVersion"));
                                }
                                if (manifest.has("created")) {
                                    filterInfo.put("created", manifest.getString("created"));
                                }
                            }
                        } catch (Exception ignored) {
                        }
                    }
                    
                    // Written after the manifest step, so manifest values replace the defaults;
                    // these three keys are present on every entry.
                    filterInfo.put("filterType", filterType);
                    filterInfo.put("displayName", displayName);
                    filterInfo.put("description", description);
                    
                    // Only the preview inside the filter's own folder counts here, unlike
                    // hasPreviewImage, which also checks other folders and drawables.
                    boolean hasPreview = false;
                    try {
                        applicationContext.getAssets().open(previewPath).close();
                        hasPreview = true;
                    } catch (IOException e) {
                        hasPreview = false;
                    }
                    
                    filterInfo.put("hasPreview", hasPreview);
                    
                    // Groups are keyed by the filterType string exactly as the manifest writes it,
                    // so "Effect" and "effect" end up in separate lists.
                    if (!filters.containsKey(filterType)) {
                        filters.put(filterType, new ArrayList<>());
                    }
                    
                    filters.get(filterType).add(filterInfo);
  
                } catch (IOException e) {
                }
            }
        }
        catch (IOException ignored) {
        }
        
        return filters;
    }
    
    // Helper method to check if an asset exists
    private static boolean assetExists(String assetPath) {
        // Any IOException, not only a missing file, counts as absence.
        if (applicationContext == null || assetPath == null) {
            return false;
        }
        try {
            applicationContext.getAssets().open(assetPath).close();

            return true;
        } catch (IOException e) {

            return false;
        }
    }

    /**
     * Takes a filesystem path, not an asset path, and does not need initialize. It returns null
     * for blank or nonexistent paths before handing the path to CreateFromFile.
     */
    public static BravevelFilter getFilterFromPath(String filterPath) {
        if (filterPath == null || filterPath.trim().isEmpty()) {

            return null;
        }
        
        File file = new File(filterPath);
        if (!file.exists()) {

            return null;
        }
        return BravevelFilter.CreateFromFile(filterPath);
    }

    public static void initialize(Context context) {
        synchronized (lock) {
            // Keeps the application context rather than the one passed in. A null context clears
            // it, which makes the asset-based methods return empty results again.
            applicationContext = (context != null) ? context.getApplicationContext() : null;
            shutdownRequested.set(false);
            // A live executor is kept as it is. Only a dead or null one, e.g. after shutdown, is
            // replaced, and warmInProgress is reset only in that case.
            if (warmPreloadExecutor == null || warmPreloadExecutor.isShutdown() || warmPreloadExecutor.isTerminated()) {
                warmPreloadExecutor = Executors.newSingleThreadExecutor();
                warmInProgress = false;
            }
        }
        // Runs outside the synchronized block; startWarmPreload takes the lock itself.
        startWarmPreload();
    }

    public static boolean hasLocalFilter(String resourceName) {
        if (!Bravevel.isLocalFiltersEnabled()) {
            return false;
        }
        // True only if one of the locations tried by resolveLocalFilterAssetPath exists.
        return resolveLocalFilterAssetPath(resourceName) != null;
    }

    public static BravevelFilter getLocalFilter(String resourceName) {
        return getLocalFilterByPath(resourceName);
    }

    @Deprecated
    public static BravevelFilter getLocalFilterByPath(String resourceNameOrAssetPath) {
        if (!Bravevel.isLocalFiltersEnabled()) {
            return null;
        }
        if (applicationContext == null || resourceNameOrAssetPath == null
                || resourceNameOrAssetPath.trim().isEmpty()) {
            return null;
        }

        // Accepts either a bare name or an asset path; see resolveLocalFilterAssetPath for the
        // lookup order.
        String assetPath = resolveLocalFilterAssetPath(resourceNameOrAssetPath);
        if (assetPath == null) {
            return null;
        }
        return BravevelFilter.CreateFromAssets(applicationContext, assetPath);
    }

    /**
     * Lists only the flat "filters" asset folder; filters under Bravevel_Filters come from
     * getLocalFilters instead.
     */
    public static List<String> getLocalFilterNames() {
        List<String> names = new ArrayList<>();
        if (!Bravevel.isLocalFiltersEnabled()) {
            return names;
        }
        if (applicationContext == null) {
            return names;
        }
        try {
            String[] assetFiles = applicationContext.getAssets().list("filters");
            if (assetFiles == null) {
                return names;
            }
            for (String assetFile : assetFiles) {
                // Only direct children of "filters" ending in .bravevel count, e.g.
                // "glow.bravevel" becomes "glow" and "glow.png" is skipped.
                if (assetFile.endsWith(".bravevel")) {
                    names.add(assetFile.replace(".bravevel", ""));
                }
            }
        } catch (IOException ignored) {
        }
        return names;
    }

    /**
     * The name is reduced to its last path segment without ".bravevel", so "filters/glow.bravevel" and
     * "glow" share one cache entry. Locations are tried in order and the first that decodes wins.
     * Previews are capped at 256 px on the longest side.
     */
    public static Bitmap loadPreviewImageForFilter(String filterName) {
        if (applicationContext == null) {
            return null;
        }

        // filterName must not be null, since contains would throw a NullPointerException before
        // any lookup.
        if (filterName.contains("/")) {
            filterName = filterName.substring(filterName.lastIndexOf("/") + 1);
        }
        if (filterName.endsWith(".bravevel")) {
            filterName = filterName.replace(".bravevel", "");
        }

        // A recycled bitmap is ignored and reloaded, and the new one replaces it under the same
        // key.
        Bitmap cached = previewCache.get(filterName);
        if (cached != null && !cached.isRecycled()) {
            return cached;
        }

        // The same three locations and order as hasPreviewImage, but without the drawable
        // fallback.
        String[] pathsToTry = {
            "Bravevel_Filters/" + filterName + "/" + filterName + "_preview.png",
            "previews/" + filterName + ".png",
            "filters/" + filterName + "_preview.png"
        };

        for (String path : pathsToTry) {
            try {
                InputStream is = applicationContext.getAssets().open(path);
                // A read failure throws an IOException and moves on to the next path. A file that
                // opens but does not decode returns null and also falls through to the next path.
                Bitmap bitmap = decodeDownsampled(is, 256);
                is.close();
                if (bitmap != null) {
                    previewCache.put(filterName, bitmap);
                    return bitmap;
                }
            } catch (IOException e) {
                // continue
            }
        }

        return null;
    }

    private static boolean isNativePreviewExtractionAvailable() {
        if (nativePreviewExtractionAvailable == null) {
            try {
                // Calls the native method with a name not expected to exist. UnsatisfiedLinkError
                // means the method is not linked, while any Exception means the call reached
                // native code. Other Errors are not caught and propagate.
                BravevelFilter.nativeExtractPreviewFromFile("test_non_existent_file.bravevel");
                nativePreviewExtractionAvailable = true;
            } catch (UnsatisfiedLinkError e) {
                nativePreviewExtractionAvailable = false;
            } catch (Exception e) {
                nativePreviewExtractionAvailable = true;
            }
        }
        return nativePreviewExtractionAvailable;
    }

    private static boolean hasPreviewImage(String filterName) {
        if (applicationContext == null) return false;

        // Any existing asset counts without decoding it, so this can report true for a file that
        // loadPreviewImageForFilter later fails to decode.
        String[] previewPaths = {
            "Bravevel_Filters/" + filterName + "/" + filterName + "_preview.png",
            "previews/" + filterName + ".png",
            "filters/" + filterName + "_preview.png"
        };

        for (String path : previewPaths) {
            try {
                applicationContext.getAssets().open(path).close();
                return true;
            } catch (IOException e) {
                // Continue to next path
            }
        }

        return hasDrawablePreview(filterName);
    }

    private static boolean hasDrawablePreview(String filterName) {
        if (applicationContext == null) return false;

        try {
            // Example: "Warm Glow" looks up drawable "preview_warm_glow". getIdentifier returns 0
            // when no such resource exists.
            String drawableName = "preview_" + filterName.toLowerCase().replace(" ", "_");
            int resId = applicationContext.getResources().getIdentifier(
                drawableName, "drawable", applicationContext.getPackageName());
            return resId != 0;
        } catch (Exception e) {
            return false;
        }
    }

    private static String formatDisplayName(String filterName) {
        if (filterName == null) return "Unknown Filter";

        // Example: "neon_GLOW" splits into "neon" and "GLOW" and becomes "Neon Glow". Repeated
        // separators give empty words, which are skipped, the final trim drops the trailing space,
        // and "" gives "".
        String[] words = filterName.replace("_", " ").split(" ");
        StringBuilder result = new StringBuilder();

        for (String word : words) {
            if (word.length() > 0) {
                result.append(Character.toUpperCase(word.charAt(0)));
                if (word.length() > 1) {
                    result.append(word.substring(1).toLowerCase());
                }
                result.append(" ");
            }
        }

        return result.toString().trim();
    }

    public static Map<String, List<Map<String, Object>>> getInitialFilters() {
        synchronized (lock) {
            // The caller gets a new outer map, but the inner lists are the cached ones.
            if (cachedFilters != null && filtersLoaded) {
                return new HashMap<>(cachedFilters);
            }

            Map<String, List<Map<String, Object>>> result = new HashMap<>();
            List<Map<String, Object>> localFilters = new ArrayList<>();

            // Returns an empty list when local filters are disabled or there is no context. That
            // empty result is still cached below and marked loaded until refreshFilters.
            List<String> localNames = getLocalFilterNames();
            for (String name : localNames) {
                Map<String, Object> meta = new HashMap<>();
                meta.put("name", name);
                meta.put("displayName", formatDisplayName(name));
                meta.put("type", "bravevel");
                meta.put("hasPreview", hasPreviewImage(name));
                localFilters.add(meta);
            }

            result.put("local", localFilters);
            // Nothing here fills these buckets; they exist so callers always find all three keys.
            result.put("cloud", new ArrayList<>());
            result.put("downloaded", new ArrayList<>());

            cachedFilters = new HashMap<>(result);
            filtersLoaded = true;

            // Called while holding the lock; Java monitors are reentrant, so the nested
            // synchronized block does not deadlock. The queued task calls getInitialFilters again,
            // but it hits the cache and, with warmInProgress set, schedules nothing more.
            startWarmPreload();

            return result;
        }
    }

    /**
     * Scans Bravevel_Filters once and keeps the result for the life of the process; refreshFilters
     * does not clear this cache.
     */
    public static Map<String, List<Map<String, Object>>> getLocalFilters() {
        synchronized (lock) {
            if (localFilterCache != null) {
                return new HashMap<>(localFilterCache);
            }
            // The asset scan runs while holding the lock, so concurrent callers wait for it. A
            // scan before initialize yields an empty map that is cached permanently, because the
            // cache is never cleared.
            localFilterCache = _loadFiltersSynchronously();
            return new HashMap<>(localFilterCache);
        }
    }

    public static void refreshFilters() {
        synchronized (lock) {
            // Clears the listing from getInitialFilters and the preview bitmaps, but not the
            // getLocalFilters cache.
            cachedFilters = null;
            filtersLoaded = false;
            nativePreviewExtractionAvailable = null;
            if (previewCache != null) {
                previewCache.evictAll();
            }
            // Lets the next getInitialFilters or warmPreloadPreviews queue a fresh warm job; a job
            // already running is not stopped.
            warmInProgress = false;
        }
    }

    public static void shutdown() {
        // Repeat calls return at once until initialize clears the flag.
        if (!shutdownRequested.compareAndSet(false, true)) {
            return;
        }
        ExecutorService exec;
        synchronized (lock) {
            exec = warmPreloadExecutor;
        }
        // Waits up to 500 ms for the warm job, then interrupts it with shutdownNow. The wait
        // happens outside the lock so other threads are not blocked meanwhile.
        try {
            if (exec != null && !exec.isShutdown()) {
                exec.shutdown();
                if (!exec.awaitTermination(500, TimeUnit.MILLISECONDS)) {
                    exec.shutdownNow();
                }
            }
        } catch (Throwable ignored) {
        } finally {
            synchronized (lock) {
                // The field is cleared only if it still holds the executor stopped here, so one
                // installed meanwhile by initialize is kept.
                if (warmPreloadExecutor == exec) {
                    warmPreloadExecutor = null;
                }
                warmInProgress = false;
            }
        }
    }

    public static void warmPreloadPreviews() {
        startWarmPreload();
    }

    private static void startWarmPreload() {
        ExecutorService execLocal;
        synchronized (lock) {
            // Bails out without a context, after shutdown, or while a job is already marked in
            // progress; any other call queues a job.
            if (applicationContext == null) return;
            if (shutdownRequested.get()) return;
            if (warmInProgress) return;
            if (warmPreloadExecutor == null || warmPreloadExecutor.isShutdown() || warmPreloadExecutor.isTerminated()) {
                warmPreloadExecutor = Executors.newSingleThreadExecutor();
            }
            execLocal = warmPreloadExecutor;
            warmInProgress = true;
        }
        try {
            // Submitted outside the lock, so a concurrent shutdown can shut the executor down
            // first and cause a rejection.
            execLocal.execute(() -> {
                try {
                    Map<String, List<Map<String, Object>>> filters = getInitialFilters();
                    List<Map<String, Object>> local = filters.get("local");
                    if (local != null) {
                        for (Map<String, Object> meta : local) {
                            Object nameObj = meta.get("name");
                            if (!(nameObj instanceof String)) continue;
                            String name = (String) nameObj;
                            Bitmap cached = previewCache.get(name);
                            // Skips names already cached; loadPreviewImageForFilter repeats this
                            // check and also handles recycled bitmaps.
                            if (cached != null) continue;
                            try {
                                // Throwables are swallowed per filter, so one bad preview does not
                                // stop the others from loading.
                                loadPreviewImageForFilter(name);
                            } catch (Throwable ignored) {
                            }
                        }
                    }
                } catch (Throwable ignored) {
                }
            });
        } catch (RejectedExecutionException ignored) {
            // Drops the rejected executor so that the next call creates a new one, and clears the
            // flag so a retry is allowed.
            synchronized (lock) {
                if (warmPreloadExecutor == execLocal) {
                    warmPreloadExecutor = null;
                }
                warmInProgress = false;
            }
            return;
        }
    }

    /**
     * A value with a slash is first tried as a literal asset path, with ".bravevel" added if
     * missing. Its bare name is then tried as Bravevel_Filters/<name>/<name>.bravevel and finally
     * filters/<name>.bravevel. Example: "fx/glow" tries "fx/glow.bravevel",
     * "Bravevel_Filters/glow/glow.bravevel", then "filters/glow.bravevel".
     */
    private static String resolveLocalFilterAssetPath(String resourceNameOrAssetPath) {
        if (applicationContext == null || resourceNameOrAssetPath == null) {
            return null;
        }

        String raw = resourceNameOrAssetPath.trim();
        if (raw.isEmpty()) {
            return null;
        }

        // Only values containing a slash are tried as literal asset paths first; a bare name goes
        // straight to the folder lookups.
        if (raw.contains("/")) {
            String assetPath = raw.endsWith(".bravevel") ? raw : raw + ".bravevel";
            if (assetExists(assetPath)) {
                return assetPath;
            }
        }

        String resourceName = raw;
        int lastSlash = resourceName.lastIndexOf('/');
        if (lastSlash >= 0) {
            resourceName = resourceName.substring(lastSlash + 1);
        }
        // Example: "glow.bravevel" becomes "glow", so the name matches the nested folder layout.
        if (resourceName.endsWith(".bravevel")) {
            resourceName = resourceName.substring(0, resourceName.length() - ".bravevel".length());
        }

        String nestedPath = "Bravevel_Filters/" + resourceName + "/" + resourceName + ".bravevel";
        if (assetExists(nestedPath)) {
            return nestedPath;
        }

        String legacyPath = "filters/" + resourceName + ".bravevel";
        if (assetExists(legacyPath)) {
            return legacyPath;
        }

        return null;
    }

    /**
     * Returns a power of two that keeps both halved dimensions at or above the target. Example:
     * 1000x800 with target 256 gives halves 500x400; 500 and 400 are both at least 256, so the
     * size doubles to 2; 250 is below 256, so the loop stops and returns 2, decoding at 500x400.
     */
    private static int computeInSampleSize(BitmapFactory.Options options, int targetWidth, int targetHeight) {
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;
        if (height <= targetHeight && width <= targetWidth) {
            return inSampleSize;
        }
        final int halfHeight = height / 2;
        final int halfWidth = width / 2;
        while ((halfHeight / inSampleSize) >= targetHeight && (halfWidth / inSampleSize) >= targetWidth) {
            inSampleSize *= 2;
        }
        return Math.max(1, inSampleSize);
    }

    private static Bitmap decodeDownsampled(InputStream inputStream, int maxSize) throws IOException {
        if (inputStream == null) {
            return null;
        }
        // The whole stream is read into memory so that the bounds pass and the decode pass can
        // both read from the same byte array; readAllBytes never returns null.
        byte[] data = readAllBytes(inputStream);
        if (data == null) {
            return null;
        }
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        // inJustDecodeBounds fills only outWidth and outHeight, without allocating pixel memory.
        BitmapFactory.decodeByteArray(data, 0, data.length, bounds);

        BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
        // RGB_565 uses 2 bytes per pixel and has no alpha channel, so transparent areas of a
        // preview are lost.
        decodeOptions.inPreferredConfig = Bitmap.Config.RGB_565;
        decodeOptions.inSampleSize = computeInSampleSize(bounds, maxSize, maxSize);
        Bitmap decoded = BitmapFactory.decodeByteArray(data, 0, data.length, decodeOptions);
        if (decoded == null) {
            return null;
        }
        int width = decoded.getWidth();
        int height = decoded.getHeight();
        int largest = Math.max(width, height);
        // inSampleSize only reduces by powers of two, so this final scale hits the cap. Example:
        // 500x400 scales by 256/500 = 0.512 to 256x205.
        if (largest > maxSize) {
            float scale = (float) maxSize / largest;
            Bitmap scaled = Bitmap.createScaledBitmap(decoded, Math.max(1, Math.round(width * scale)),
                    Math.max(1, Math.round(height * scale)), true);
            // createScaledBitmap can return the same bitmap, so the original is recycled only when
            // a new one was made.
            if (scaled != decoded) {
                decoded.recycle();
            }
            return scaled;
        }
        return decoded;
    }

    private static Bitmap downscaleBitmap(Bitmap source, int maxSize) {
        if (source == null) {
            return null;
        }
        int width = source.getWidth();
        int height = source.getHeight();
        int largest = Math.max(width, height);
        // Returns the source itself when it already fits. Otherwise the caller receives a new
        // bitmap and still owns the unrecycled source.
        if (largest <= maxSize) {
            return source;
        }
        float scale = (float) maxSize / (float) largest;
        int targetWidth = Math.max(1, Math.round(width * scale));
        int targetHeight = Math.max(1, Math.round(height * scale));
        return Bitmap.createScaledBitmap(source, targetWidth, targetHeight, true);
    }

    private static byte[] readAllBytes(InputStream inputStream) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        // Reads in 16 KB chunks until end of stream. The stream is not closed here; the caller
        // closes it.
        byte[] chunk = new byte[16 * 1024];
        int bytesRead;
        while ((bytesRead = inputStream.read(chunk, 0, chunk.length)) != -1) {
            buffer.write(chunk, 0, bytesRead);
        }
        return buffer.toByteArray();
    }
}
