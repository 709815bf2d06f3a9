/*
 * Wraps BravevelCloudFilter so callers can fetch a cloud filter catalogue, read it as immutable
 * Item values and download filters. Every static call first runs ensureInit, which initialises the
 * underlying layer once. fetch fills the state that list, pagination and lastError then read. list
 * and cachedList convert each FilterInfo, turning null text into empty strings and counting a
 * filter as downloaded only when its local file exists and is non-empty. Each download starts a
 * new thread and reports through callbacks on that thread.
 */
package com.bravevel.effect.api;

import com.bravevel.effect.internal.BravevelCloudFilter;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * List, download, and inspect cloud filters.
 */
public class BravevelCloud {

    /**
     * When built by list or cachedList, localPath is non-empty only when isDownloaded is true.
     */
    public static class Item {
        public final String id;
        public final String name;
        public final String category;
        public final String thumbnailUrl;
        public final String downloadUrl;
        public final String localPath; // local file path, empty when not downloaded
        public final boolean isDownloaded;
        public final String previewImageBase64;

        public Item(String id, String name, String category,
                    String thumbnailUrl, String localPath, boolean isDownloaded) {
            // The shorter constructors chain to the full one, with an empty downloadUrl and
            // preview. Only the preview is turned from null into an empty string; every other
            // field is stored as given.
            this(id, name, category, thumbnailUrl, localPath, isDownloaded, "");
        }

        public Item(String id, String name, String category,
                    String thumbnailUrl, String localPath, boolean isDownloaded,
                    String downloadUrl) {
            this(id, name, category, thumbnailUrl, localPath, isDownloaded,
                    downloadUrl, "");
        }

        public Item(String id, String name, String category,
                    String thumbnailUrl, String localPath, boolean isDownloaded,
                    String downloadUrl, String previewImageBase64) {
            this.id = id;
            this.name = name;
            this.category = category;
            this.thumbnailUrl = thumbnailUrl;
            this.downloadUrl = downloadUrl;
            this.localPath = localPath;
            this.isDownloaded = isDownloaded;
            this.previewImageBase64 = previewImageBase64 == null
                    ? "" : previewImageBase64;
        }
    }

    /** Query options passed to {@link #fetch(FilterQuery)}. */
    public static class FilterQuery {
        /**
         * Defaults are the first page, 20 items per page, version V2, all pages fetched, no
         * cleanup and a null filterType.
         */
        public int page = 1;
        public int limit = 20;
        public BravevelCloudFilterVersion version = BravevelCloudFilterVersion.V2;
        public String filterType = null;
        public boolean fetchAllPages = true;
        public boolean cleanupRemoved = false;

        /** Builds the request options from this query. */
        public BravevelCloudFilter.RequestOptions toOptions() {
            BravevelCloudFilter.RequestOptions opts = new BravevelCloudFilter.RequestOptions();
            opts.page = page;
            opts.limit = limit;
            opts.filterType = filterType;
            // A null version falls back to V2 instead of passing null into the request options.
            opts.version = version != null
                    ? version.apiValue()
                    : BravevelCloudFilterVersion.V2.apiValue();
            opts.fetchAllPages = fetchAllPages;
            opts.cleanupRemoved = cleanupRemoved;
            return opts;
        }
    }

    /**
     * This is set only after init returns, so if init throws, the next call retries it.
     */
    private static volatile boolean sInit = false;

    /**
     * synchronized makes concurrent first calls wait for a single init instead of running it
     * twice. Later calls still take the lock but skip the body.
     */
    private static synchronized void ensureInit() {
        if (!sInit) {
            BravevelCloudFilter.init();
            sInit = true;
        }
    }

    /**
     * Fetch the current cloud list with default query options.
     * @return true on success
     */
    public static boolean fetch() {
        return fetch(null);
    }

    /**
     * Fetch the current cloud list.
     * @param query pass {@code null} for default query options
     * @return true on success
     */
    public static boolean fetch(FilterQuery query) {
        ensureInit();
        // A null query uses RequestOptions' own defaults, not those of a new FilterQuery.
        return BravevelCloudFilter.fetchCloudFilters(query != null ? query.toOptions() : new BravevelCloudFilter.RequestOptions());
    }

    /**
     * Return the cloud filter items. Call {@link #fetch()} first to populate them.
     * @return list (possibly empty, never null)
     */
    public static List<Item> list() {
        ensureInit();
        List<BravevelCloudFilter.FilterInfo> src = BravevelCloudFilter.getCloudFilters();
        List<Item> out = new ArrayList<>();
        for (BravevelCloudFilter.FilterInfo f : src) {
            String id = f.filterId != null ? f.filterId : "";
            String name = f.name != null ? f.name : "";
            String category = f.filterType != null ? f.filterType : "";
            String thumbnail = f.thumbnailUrl != null ? f.thumbnailUrl : "";
            String download = f.downloadUrl != null ? f.downloadUrl : "";
            // An empty or missing stored path falls back to a lookup by id, which may return null.
            // With a null filterId, the lookup uses the empty string.
            String local = f.localPath != null && !f.localPath.isEmpty()
                    ? f.localPath : BravevelCloudFilter.getFilterLocalPath(id);
            if (local == null) {
                local = "";
            }
            boolean downloaded = false;
            if (local != null && !local.isEmpty()) {
                // A path counts only if it names an existing regular file longer than zero bytes.
                // Any Throwable from these file checks, such as a SecurityException, counts as not
                // downloaded.
                try {
                    File file = new File(local);
                    downloaded = file.exists()
                            && file.isFile()
                            && file.length() > 0L;
                } catch (Throwable ignored) {
                    downloaded = false;
                }
            }
            // A stale or failed path is cleared, so localPath is empty whenever isDownloaded is
            // false.
            if (!downloaded) {
                local = "";
            }
            out.add(new Item(id, name, category, thumbnail, local,
                    downloaded,
                    download, cachedPreview(f)));
        }
        return out;
    }

    /** Return the cached cloud items. */
    public static List<Item> cachedList() {
        ensureInit();
        List<BravevelCloudFilter.FilterInfo> src =
                BravevelCloudFilter.getCachedCloudFilters();
        List<Item> out = new ArrayList<>();
        for (BravevelCloudFilter.FilterInfo f : src) {
            // Unlike list, this makes no lookup by id when the stored path is empty. A filter
            // known only through getFilterLocalPath therefore shows as not downloaded here.
            String local = f.localPath != null && !f.localPath.isEmpty()
                    ? f.localPath : "";
            boolean downloaded = false;
            if (!local.isEmpty()) {
                try {
                    File file = new File(local);
                    downloaded = file.exists()
                            && file.isFile()
                            && file.length() > 0L;
                } catch (Throwable ignored) {
                    downloaded = false;
                }
            }
            out.add(new Item(f.filterId != null ? f.filterId : "",
                    f.name != null ? f.name : "",
                    f.filterType != null ? f.filterType : "",
                    f.thumbnailUrl != null ? f.thumbnailUrl : "",
                    downloaded ? local : "", downloaded,
                    f.downloadUrl != null ? f.downloadUrl : "",
                    cachedPreview(f)));
        }
        return out;
    }

    /** Returns the inline preview, or "" when it is missing or contains a colon. */
    private static String cachedPreview(BravevelCloudFilter.FilterInfo filter) {
        String preview = filter.previewImageBase64;
        // The base64 alphabet has no colon, so a value containing one is not bare base64 and is
        // dropped.
        return preview != null && !preview.contains(":") ? preview : "";
    }

    /**
     * Download and install a filter by ID. Runs on a background thread.
     * The callback fires on the worker thread; marshal to UI thread yourself.
     */
    public static void download(String filterId, DownloadCallback callback) {
        ensureInit();
        // Each call starts a new, unpooled thread. If the callback is null, the result is
        // discarded. On failure, localPath is null and error holds getLastError, read after the
        // download returns.
        new Thread(() -> {
            boolean ok = BravevelCloudFilter.downloadCloudFilter(filterId);
            String localPath = ok ? BravevelCloudFilter.getFilterLocalPath(filterId) : null;
            String error = ok ? null : BravevelCloudFilter.getLastError();
            if (callback != null) callback.onComplete(filterId, ok, localPath, error);
        }).start();
    }

    /**
     * Download a filter by ID and report native progress.
     */
    public static void download(String filterId,
                                 ProgressCallback progressCb,
                                 DownloadCallback completionCb) {
        ensureInit();
        new Thread(() -> {
            boolean ok;
            if (progressCb != null) {
                // The listener is a plain Object exposing onProgress(float), which forwards each
                // reported value to progressCb. Without progressCb, the plain download call is
                // used instead.
                Object listener = new Object() {
                    public void onProgress(float progress) {
                        progressCb.onProgress(progress);
                    }
                };
                ok = BravevelCloudFilter.nativeDownloadCloudFilterWithProgress(
                        filterId, listener);
            } else {
                ok = BravevelCloudFilter.downloadCloudFilter(filterId);
            }

            String localPath = ok
                    ? BravevelCloudFilter.getFilterLocalPath(filterId) : null;
            String error = ok ? null : BravevelCloudFilter.getLastError();
            if (completionCb != null) {
                completionCb.onComplete(filterId, ok, localPath, error);
            }
        }).start();
    }

    /** Pagination info from the last {@link #fetch()}. */
    public static BravevelCloudFilter.PaginationInfo pagination() {
        ensureInit();
        // Reflects whatever the last fetch stored in the underlying layer.
        return BravevelCloudFilter.getPaginationInfo();
    }

    /** Whether cloud filters are enabled. */
    public static boolean isEnabled() {
        ensureInit();
        return BravevelCloudFilter.isCloudFiltersEnabled();
    }

    /** Last cloud or download error reported by the native core. */
    public static String lastError() {
        ensureInit();
        String error = BravevelCloudFilter.getLastError();
        // A null error is returned as an empty string.
        return error != null ? error : "";
    }

    /** Fires when {@link #download} finishes. Runs on the worker thread. */
    public interface DownloadCallback {
        void onComplete(String filterId, boolean success, String localPath, String error);
    }

    /** Fires with native download progress. Runs on the worker thread. */
    public interface ProgressCallback {
        void onProgress(float progress);
    }
}
