package com.bravevel.effect.internal;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Cloud filter management for downloading and using cloud-based filters
 */
public class BravevelCloudFilter {
    private static final String LOG_TAG = "BravevelCloudFilter";
    /**
     * Guards reads and swaps of cachedFilters.
     */
    private static final Object lock = new Object();
    private static boolean initialized = false;
    /**
     * Only ever replaced as a whole, never changed in place; readers always get a copy.
     */
    private static List<FilterInfo> cachedFilters = new ArrayList<>();
    /**
     * null means no type restriction and is passed to native as a null filterType.
     */
    private static final String NORMALIZED_TYPE_ALL = null;
    private static final String NORMALIZED_TYPE_FILTER = "filter";
    private static final String NORMALIZED_TYPE_EFFECTS = "effects";
    private static final String NORMALIZED_TYPE_BEAUTY_EFFECTS = "beauty_effects";
    private static final String NORMALIZED_TYPE_BG = "bg";
    private static final String NORMALIZED_TYPE_GAMES = "games";

    static {
        // Unlike BravevelBackgroundPolicy, a load failure here is not caught, so the class itself
        // fails to initialize.
        System.loadLibrary("bravevel");
    }

    /**
     * Filter info class
     */
    public static class FilterInfo {
        public String filterId;
        public String name;
        public String thumbnailUrl;
        public String downloadUrl;
        public String price;
        public int fileSize;
        public String filterType; // "filter", "effects", etc.
        public boolean isFree;
        public String previewUrl;
        public String mobilePreviewUrl;
        public String localPath;
        public String authorName;
        public String authorSlug;
        public String description;
        public String previewImageBase64;
        
        /**
         * Fields are positional. 0 to 7 are required, 8 to 10 and 11 to 13 are optional groups,
         * and 14 overrides the preview. With fewer than 8 entries every field keeps its default
         * (null, 0, false).
         */
        public FilterInfo(String[] data) {
            if (data != null && data.length >= 8) {
                this.filterId = data[0];
                this.name = data[1];
                this.thumbnailUrl = data[2];
                this.downloadUrl = data[3];
                this.price = data[4];
                // Integer.parseInt throws NumberFormatException on a non-numeric or null size, and
                // the exception propagates out of the constructor.
                this.fileSize = Integer.parseInt(data[5]);
                this.filterType = data[6];
                // Only the exact lowercase "true" counts as free.
                this.isFree = "true".equals(data[7]);
                
                // Preview and local path fields (if available)
                if (data.length >= 11) {
                    this.previewUrl = data[8];
                    this.mobilePreviewUrl = data[9];
                    this.localPath = data[10];
                }
                
                // Author and description fields (if available)
                if (data.length >= 14) {
                    this.authorName = data[11];
                    this.authorSlug = data[12];
                    this.description = data[13];
                }
                
                // Prefer previewUrl over mobilePreviewUrl
                if (this.previewUrl != null && !this.previewUrl.isEmpty()) {
                    this.previewImageBase64 = this.previewUrl;
                } else if (this.mobilePreviewUrl != null && !this.mobilePreviewUrl.isEmpty()) {
                    this.previewImageBase64 = this.mobilePreviewUrl;
                }
                
                // A non-empty entry 14 wins over whichever preview URL was chosen above.
                if (data.length >= 15 && data[14] != null && !data[14].isEmpty()) {
                    this.previewImageBase64 = data[14];
                }
            }
        }
    }
    
    /**
     * Pagination info class
     */
    public static class PaginationInfo {
        public final int currentPage;
        public final int totalPages;
        public final int totalFilters;
        public final int limit;
        public final boolean hasNextPage;
        public final boolean hasPreviousPage;
        
        public PaginationInfo(int currentPage, int totalPages, int totalFilters, 
                             int limit, boolean hasNextPage, boolean hasPreviousPage) {
            this.currentPage = currentPage;
            this.totalPages = totalPages;
            this.totalFilters = totalFilters;
            this.limit = limit;
            this.hasNextPage = hasNextPage;
            this.hasPreviousPage = hasPreviousPage;
        }
    }
    
    /**
     * Constants for filter source types
     */
    public static final int FILTER_SOURCE_PURCHASED = 0;
    public static final int FILTER_SOURCE_FREE = 1;
    public static final int FILTER_SOURCE_PLAN_SELECTED = 2;
    
    /**
     * Request options for cloud filter fetching
     */
    public static class RequestOptions {
        /** Page number (1-based) */
        public int page = 1;
        
        /** Number of items per page */
        public int limit = 20;
        
        /** SDK version sent with the request */
        public String version = "2.0.0";
        
        /** Filter by type (e.g. "beauty", "background", "games"), or "all" / null for no filtering */
        public String filterType = null;
        
        /** Fetch all pages automatically */
        public boolean fetchAllPages = true;
        
        /** Clean up removed filters */
        public boolean cleanupRemoved = false;
        
        public RequestOptions() {}
    }
    
    /**
     * Initialize cloud filter system
     */
    public static synchronized void init() {
        // Repeated calls are no-ops until destroy() clears the flag.
        if (!initialized) {
            nativeInit();
            initialized = true;
        }
    }
    
    /**
     * Destroy cloud filter system
     */
    public static synchronized void destroy() {
        if (initialized) {
            nativeDestroy();
            initialized = false;
            // Emptying the cache makes getAllFilters refetch after a later init, instead of
            // returning entries from before destroy.
            synchronized (lock) {
                cachedFilters = new ArrayList<>();
            }
        }
    }
    
    /**
     * Fetch cloud filters from server (legacy method with cleanup option)
     * @param licenseKey The license key value (actual key, NOT an endpoint URL)
     * @param cleanupRemoved Whether filters no longer returned should be cleaned up
     * @return true if fetch was successful
     */
    public static boolean fetchCloudFilters(String licenseKey, boolean cleanupRemoved) {
        RequestOptions options = new RequestOptions();
        options.cleanupRemoved = cleanupRemoved;
        return fetchCloudFilters(licenseKey, options);
    }
    
    /**
     * Fetch cloud filters with pagination support and filter_type filtering
     * @param licenseKey The license key
     * @param options Request options for pagination and filtering
     * @return true if fetch was successful
     * 
     * Example usage:
     * <pre>
     * // Fetch only beauty filters, page 1, 15 items per page
     * RequestOptions options = new RequestOptions();
     * options.filterType = "beauty";
     * options.page = 1;
     * options.limit = 15;
     * options.cleanupRemoved = true; // Clean up removed filters
     * BravevelCloudFilter.fetchCloudFilters(licenseKey, options);
     * 
     * // Fetch all background filters
     * RequestOptions options = new RequestOptions();
     * options.filterType = "background";
     * options.fetchAllPages = true; // Fetch all pages
     * BravevelCloudFilter.fetchCloudFilters(licenseKey, options);
     * </pre>
     */
    public static boolean fetchCloudFilters(String licenseKey, RequestOptions options) {
        // This overload never initializes lazily and returns false before init(). It also leaves
        // cachedFilters untouched.
        if (!initialized) {
            return false;
        }
        
        if (!isCloudFiltersEnabled()) {
            return false;
        }
        
        if (options == null) {
            options = new RequestOptions();
        }
        
        // Validate pagination parameters
        if (options.limit <= 0) {
            // The caller's options object is corrected in place: limit 0 becomes 20 and page -3
            // becomes 1.
            options.limit = 20;
        }
        if (options.page < 1) {
            options.page = 1;
        }
        
        // A blank or whitespace-only version falls back to "2.0.0", the same as the RequestOptions
        // default.
        String version = (options.version != null && !options.version.trim().isEmpty()) 
            ? options.version.trim() 
            : "2.0.0";
        
        // Normalize filter_type to handle different formats (e.g., "beauty" vs "beauty_effects")
        String filterType = options.filterType;
        if (filterType != null) {
            // For example " Beauty_Effects " becomes "beauty-effects" and maps to
            // "beauty_effects", while "all" maps to null.
            filterType = normalizeCloudFilterType(filterType);
            // If normalization returns null or empty, treat as "all"
            if (filterType == null || filterType.isEmpty()) {
                filterType = null;
            }
        }
        
        // Use advanced fetch with pagination
        return nativeFetchCloudFiltersAdvanced(
            licenseKey, 
            options.cleanupRemoved,
            options.page,
            options.limit,
            filterType,
            version,
            options.fetchAllPages
        );
    }
    
    /**
     * Fetch cloud filters using the stored license key and refresh the cache
     * @param options Request options for pagination and filtering
     * @return true if fetch was successful
     */
    public static boolean fetchCloudFilters(RequestOptions options) {
        // Unlike the licenseKey overloads, this one initializes on demand.
        if (!initialized) {
            init();
        }
        
        if (!isCloudFiltersEnabled()) {
            return false;
        }
        
        // Without a stored key, nothing is fetched and the cache is kept.
        String licenseKey = Bravevel.getLicenseKey();
        if (licenseKey == null || licenseKey.isEmpty()) {
            return false;
        }
        
        boolean success = fetchCloudFilters(licenseKey, options);
        if (success) {
            // Built outside the lock so native calls never run while holding it; only the swap
            // below is locked.
            List<FilterInfo> freshSnapshot = buildNativeSnapshot();
            // If the snapshot is empty, the cache is filled from the three per-source lists
            // concatenated in purchased, free, plan-selected order. If those are empty too, the
            // cache becomes empty.
            if (freshSnapshot.isEmpty()) {
                freshSnapshot.addAll(getPurchasedFilters());
                freshSnapshot.addAll(getFreeFilters());
                freshSnapshot.addAll(getPlanSelectedFilters());
            }
            synchronized (lock) {
                cachedFilters = freshSnapshot;
            }
        }
        
        return success;
    }
    
    /**
     * Rows that are null are skipped. Any Throwable, including a bad size in one row, stops
     * collection and keeps the rows gathered so far.
     */
    private static List<FilterInfo> buildNativeSnapshot() {
        ArrayList<FilterInfo> snapshot = new ArrayList<>();
        try {
            String[][] rows = nativeGetCloudFilterSnapshot();
            if (rows != null) {
                for (String[] row : rows) {
                    if (row != null) snapshot.add(new FilterInfo(row));
                }
            }
        } catch (Throwable ignored) {
            // Snapshot unavailable; return what was collected so far.
        }
        return snapshot;
    }

    private static String normalizeCloudFilterType(String filterType) {
        if (filterType == null) return null;
        // Locale.ROOT keeps lowercasing independent of the device locale. Underscores become
        // hyphens, so "beauty_effects" and "beauty-effects" match the same case.
        String normalized = filterType.trim()
            .toLowerCase(Locale.ROOT)
            .replace('_', '-');
        switch (normalized) {
            case "":
            case "all":
                return NORMALIZED_TYPE_ALL;
            case "filter":
            case "filters":
            case "fx-and-filter":
            case "fx-and-filters":
            case "cloud-filter":
            case "cloud-filters":
                return NORMALIZED_TYPE_FILTER;
            case "effect":
            case "effects":
            case "special-effect":
            case "special-effects":
                return NORMALIZED_TYPE_EFFECTS;
            case "beauty":
            case "beauty-effect":
            case "beauty-effects":
            case "beautyeffect":
                return NORMALIZED_TYPE_BEAUTY_EFFECTS;
            case "bg":
            case "background":
            case "backgrounds":
                return NORMALIZED_TYPE_BG;
            case "game":
            case "games":
                return NORMALIZED_TYPE_GAMES;
            default:
                // An unknown type is passed on trimmed but with its original case: " Stickers "
                // becomes "Stickers".
                return filterType.trim();
        }
    }
    
    /**
     * Fetch cloud filters from server
     * @param licenseKey The license key value (actual key, NOT an endpoint URL)
     * @return true if fetch was successful
     */
    public static boolean fetchCloudFilters(String licenseKey) {
        return fetchCloudFilters(licenseKey, new RequestOptions());
    }
    
    /**
     * Fetch cloud filters from server with default behavior (uses stored license key)
     * @return true if fetch was successful
     */
    public static boolean fetchCloudFilters() {
        return fetchCloudFilters(new RequestOptions());
    }
    
    /**
     * Get all cloud filters
     * @return List of all filters
     */
    public static List<FilterInfo> getAllFilters() {
        // Returns an empty list when the feature is disabled, without touching the cache.
        if (!initialized) {
            init();
        }
        
        if (!isCloudFiltersEnabled()) {
            return new ArrayList<>();
        }
        
        synchronized (lock) {
            // Return cached result if available
            if (!cachedFilters.isEmpty()) {
                return new ArrayList<>(cachedFilters);
            }
        }
        
        // Ensure filters are fetched first
        fetchCloudFilters();
        
        // The fetch result is not checked and the snapshot is read either way. After a successful
        // fetch the cache has already been replaced once.
        List<FilterInfo> allFilters = buildNativeSnapshot();
        synchronized (lock) {
            // An empty snapshot leaves the existing cache as it was.
            if (!allFilters.isEmpty()) {
                // The cache keeps its own copy, so the caller may modify the returned list without
                // affecting later readers.
                cachedFilters = new ArrayList<>(allFilters);
            }
            // An empty snapshot returns the cache, which the fetch may have filled from the
            // per-source lists.
            return new ArrayList<>(cachedFilters);
        }
    }
    
    /**
     * Get purchased filters only
     * @return List of purchased filters
     */
    public static List<FilterInfo> getPurchasedFilters() {
        // Returns an empty list before init() rather than initializing. The same holds for the
        // other two per-source getters.
        if (!initialized) {
            return new ArrayList<>();
        }
        
        List<FilterInfo> filters = new ArrayList<>();
        int count = nativeGetPurchasedFiltersCount();
        
        for (int i = 0; i < count; i++) {
            // Null rows are skipped, so the result can be shorter than count.
            String[] filterData = nativeGetFilterInfo(FILTER_SOURCE_PURCHASED, i);
            if (filterData != null) {
                filters.add(new FilterInfo(filterData));
            }
        }
        
        return filters;
    }
    
    /**
     * Get free filters only
     * @return List of free filters
     */
    public static List<FilterInfo> getFreeFilters() {
        if (!initialized) {
            return new ArrayList<>();
        }
        
        List<FilterInfo> filters = new ArrayList<>();
        int count = nativeGetFreeFiltersCount();
        
        for (int i = 0; i < count; i++) {
            String[] filterData = nativeGetFilterInfo(FILTER_SOURCE_FREE, i);
            if (filterData != null) {
                filters.add(new FilterInfo(filterData));
            }
        }
        
        return filters;
    }
    
    /**
     * Get plan selected filters only
     * @return List of plan selected filters
     */
    public static List<FilterInfo> getPlanSelectedFilters() {
        if (!initialized) {
            return new ArrayList<>();
        }
        
        List<FilterInfo> filters = new ArrayList<>();
        int count = nativeGetPlanSelectedFiltersCount();
        
        for (int i = 0; i < count; i++) {
            String[] filterData = nativeGetFilterInfo(FILTER_SOURCE_PLAN_SELECTED, i);
            if (filterData != null) {
                filters.add(new FilterInfo(filterData));
            }
        }
        
        return filters;
    }
    
    /**
     * Download a cloud filter
     * @param filterId The filter ID
     * @return true if download was successful
     */
    public static boolean downloadFilter(String filterId) {
        if (!initialized) {
            return false;
        }
        
        if (!isCloudFiltersEnabled()) {
            return false;
        }
        
        String licenseKey = Bravevel.getLicenseKey();
        if (licenseKey == null || licenseKey.isEmpty()) {
            return false;
        }
        
        // && short-circuits, so the later lists are only read when the earlier ones are empty. The
        // fetch runs only when all three are empty. Its result is ignored and the download is
        // attempted regardless.
        if (getPurchasedFilters().isEmpty() && getFreeFilters().isEmpty() && getPlanSelectedFilters().isEmpty()) {
            fetchCloudFilters(licenseKey);
        }
        
        // Returns false before init() and does not initialize on demand.
        return nativeDownloadFilter(filterId);
    }
    
    /**
     * Check if a filter is downloaded
     * @param filterId The filter ID
     * @return true if filter is downloaded
     */
    public static boolean isFilterDownloaded(String filterId) {
        if (!initialized) {
            return false;
        }
        
        return nativeIsFilterDownloaded(filterId);
    }
    
    /**
     * Get local path of a downloaded filter
     * @param filterId The filter ID
     * @return Local path or null if not initialized
     */
    public static String getFilterLocalPath(String filterId) {
        if (!initialized) {
            return null;
        }
        
        return nativeGetFilterLocalPath(filterId);
    }
    
    /**
     * Get cached cloud filters
     * @return List of cached filters
     */
    public static List<FilterInfo> getCachedCloudFilters() {
        // Does no init or enabled check, so it may return an empty copy.
        synchronized (lock) {
            return new ArrayList<>(cachedFilters);
        }
    }
    
    /**
     * Get cloud filters (alias for getAllFilters)
     * @return List of cloud filters
     */
    public static List<FilterInfo> getCloudFilters() {
        // Repeats the cache check, then delegates to getAllFilters, which checks again before
        // fetching.
        if (!initialized) {
            init();
        }
        
        if (!isCloudFiltersEnabled()) {
            return new ArrayList<>();
        }
        
        synchronized (lock) {
            // Return cached result if available
            if (!cachedFilters.isEmpty()) {
                return new ArrayList<>(cachedFilters);
            }
        }
        
        // Fetch if not cached
        return getAllFilters();
    }
    
    /**
     * Get last error message from cloud filter operations
     * @return Error message string
     */
    public static String getLastError() {
        if (!initialized) {
            // A fixed message is returned without a native call.
            return "Cloud filter not initialized";
        }
        return nativeGetLastError();
    }
    
    /**
     * Get pagination information including hasNextPage and totalPages
     * @return PaginationInfo object with pagination details
     */
    public static PaginationInfo getPaginationInfo() {
        if (!initialized) {
            init();
        }
        
        // Expects six ints in the order read below.
        int[] paginationData = nativeGetPaginationInfo();
        if (paginationData == null || paginationData.length < 6) {
            // The fallback is page 1 of 1 with 0 filters, and limit 20 matches the RequestOptions
            // default.
            return new PaginationInfo(1, 1, 0, 20, false, false);
        }
        
        // The two flags are true only when the native value is exactly 1.
        return new PaginationInfo(
            paginationData[0],  // currentPage
            paginationData[1],  // totalPages
            paginationData[2],  // totalFilters
            paginationData[3],  // limit
            paginationData[4] == 1,  // hasNextPage
            paginationData[5] == 1   // hasPreviousPage
        );
    }
    
    /**
     * Download cloud filter by object ID with progress callback
     * @param objectId The filter object ID
     * @param progressListener Progress listener for download progress
     * @return true if download was successful
     */
    public static native boolean nativeDownloadCloudFilterWithProgress(String objectId, Object progressListener);
    
    /**
     * Download cloud filter by object ID
     * @param objectId The filter object ID
     * @return true if download was successful
     */
    public static boolean downloadCloudFilter(String objectId) {
        if (!initialized) {
            return false;
        }
        
        if (!isCloudFiltersEnabled()) {
            return false;
        }
        
        String licenseKey = Bravevel.getLicenseKey();
        if (licenseKey == null || licenseKey.isEmpty()) {
            return false;
        }
        
        // Same pre-fetch rule as downloadFilter: fetch only when all three source lists are empty,
        // and ignore the result.
        if (getPurchasedFilters().isEmpty() && getFreeFilters().isEmpty() && getPlanSelectedFilters().isEmpty()) {
            fetchCloudFilters(licenseKey);
        }
        
        return nativeDownloadCloudFilter(objectId);
    }
    
    /**
     * Check whether a local path belongs to the SDK's cached cloud filters.
     */
    public static boolean isCachedCloudFilterPath(String localPath) {
        // Blank paths return false before init, so they never trigger native initialization.
        if (localPath == null || localPath.trim().isEmpty()) return false;
        if (!initialized) {
            init();
        }
        return nativeIsCachedCloudFilterPath(localPath);
    }
    
    // JNI native methods
    private static native void nativeInit();
    private static native void nativeDestroy();
    private static native boolean nativeFetchCloudFilters(String licenseKey, boolean cleanupRemoved);
    private static native boolean nativeFetchCloudFiltersAdvanced(String licenseKey, boolean cleanupRemoved, 
                                                                  int page, int limit, String filterType, 
                                                                  String version, boolean fetchAllPages);
    private static native String[][] nativeGetCloudFilterSnapshot();
    private static native int nativeGetCloudFiltersCount();
    private static native String[] nativeGetCloudFilterInfo(int index);
    private static native int nativeGetPurchasedFiltersCount();
    private static native String[] nativeGetFilterInfo(int filterSource, int index);
    private static native int nativeGetFreeFiltersCount();
    private static native boolean nativeDownloadFilter(String filterId);
    private static native boolean nativeDownloadCloudFilter(String objectId);
    private static native boolean nativeIsFilterDownloaded(String filterId);
    private static native String nativeGetFilterLocalPath(String filterId);
    private static native String nativeGetLastError();
    private static native int nativeGetPlanSelectedFiltersCount();
    private static native int[] nativeGetPaginationInfo();
    private static native boolean nativeIsCachedCloudFilterPath(String localPath);
    
    /**
     * Check if cloud filters feature is enabled
     * @return true if filters are enabled
     */
    public static boolean isCloudFiltersEnabled() {
        // This check needs no init() here, so it can be called before the cloud filter system is
        // initialized.
        return Bravevel.nativeIsCloudFiltersEnabled();
    }
}
