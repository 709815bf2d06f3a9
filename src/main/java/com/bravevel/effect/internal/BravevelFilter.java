/*
 * Wraps one native filter object, held as the long handle mNativeClassID, and exposes it both as a
 * frame source and as a frame sink. Factory methods get the handle from native code by type name,
 * file, asset or sticker host. The file, asset and sticker-host factories return null when an
 * input is null or native creation yields zero, while creation by type name returns the wrapper
 * either way. Setters, queries and game calls check first that the handle is nonzero, so after
 * Destroy they do nothing or return a fallback value. Parameter names and types from native code
 * are kept in a map that getParameters refreshes, ensureParameterCache fills on demand and Destroy
 * clears.
 */
package com.bravevel.effect.internal;

import android.content.Context;
import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BravevelFilter extends BravevelSource implements BravevelSink {
    
    /**
     * Type names passed to Create or the String constructor, which hands them to
     * nativeFilterCreate to choose the native filter kind.
     */
    public static final String BEAUTY_FACE_FILTER = "BeautyFaceFilter";
    public static final String NEW_BEAUTY_FILTER = "NewBeautyFilter";
    public static final String BILATERAL_FILTER = "BilateralFilter";
    public static final String EYE_COLORING_FILTER = "EyeColoringFilter";
    public static final String EYESHADOW_FILTER = "EyeshadowFilter";
    public static final String WHITE_BALANCE_FILTER = "WhiteBalanceFilter";
    
    public static final String GRAYSCALE_FILTER = "GrayscaleFilter";
    public static final String RGB_FILTER = "RGBFilter";
    public static final String LUMINANCE_RANGE_FILTER = "LuminanceRangeFilter";
    
    public static final String BLUSHER_FILTER = "BlusherFilter";
    public static final String LIPSTICK_FILTER = "LipstickFilter";
    public static final String FACE_MAKEUP_FILTER = "FaceMakeupFilter";
    
    public static final String TOON_FILTER = "ToonFilter";
    public static final String SKETCH_FILTER = "SketchFilter";
    public static final String EMBOSS_FILTER = "EmbossFilter";
    public static final String CANNY_EDGE_DETECTION_FILTER = "CannyEdgeDetectionFilter";
    
    public static final String FACE_RESHAPE_FILTER = "FaceReshapeFilter";
    public static final String NOSE_SIZE_FILTER = "NoseSizeFilter";
    
    public static final String SOBEL_EDGE_DETECTION_FILTER = "SobelEdgeDetectionFilter";
    public static final String DIRECTIONAL_NON_MAXIMUM_SUPPRESSION_FILTER = "DirectionalNonMaximumSuppressionFilter";
    
    public static final String TEETH_WHITENING_FILTER = "TeethWhiteningFilter";
    
    public static final String BRIGHTNESS_FILTER = "BrightnessFilter";
    public static final String CONTRAST_FILTER = "ContrastFilter";
    public static final String HUE_FILTER = "HueFilter";
    public static final String HSB_FILTER = "HSBFilter";
    public static final String EXPOSURE_FILTER = "ExposureFilter";
    public static final String SATURATION_FILTER = "SaturationFilter";
    public static final String COLOR_MATRIX_FILTER = "ColorMatrixFilter";
    public static final String WEAK_PIXEL_INCLUSION_FILTER = "WeakPixelInclusionFilter";
    public static final String RGBA_FILTER = "RGBAFilter";
    public static final String COLOR_INVERT_FILTER = "ColorInvertFilter";
    public static final String POSTERIZE_FILTER = "PosterizeFilter";
    public static final String PIXELLATION_FILTER = "PixellationFilter";
    public static final String IOS_BLUR_FILTER = "IOSBlurFilter";
    public static final String GLASS_SPHERE_FILTER = "GlassSphereFilter";
    public static final String SPHERE_REFRACTION_FILTER = "SphereRefractionFilter";
    public static final String SMOOTH_TOON_FILTER = "SmoothToonFilter";
    public static final String ANDROID_OPTIMIZE_FILTER = "AndroidOptimizeFilter";

    public static final String FACE_MORPH_FILTER = "FaceMorphFilter";

    public static final String LANDMARK_DEBUG_FILTER = "LandmarkDebugFilter";
    public static final String LANDMARK_GLOW_FILTER = "LandmarkGlowFilter";

    /**
     * Immutable record built by nativeFilterGetParameters, holding each parameter's current and
     * default values in all four kinds plus range and option data; only name and type feed the
     * type cache.
     */
    public static final class ParameterInfo {
        public final String name;
        public final String type;
        public final String displayName;
        public final String description;
        public final float floatValue;
        public final int intValue;
        public final String stringValue;
        public final float[] vectorValue;
        public final float defaultFloatValue;
        public final int defaultIntValue;
        public final String defaultStringValue;
        public final float[] defaultVectorValue;
        public final boolean hasRange;
        public final float minValue;
        public final float maxValue;
        public final String[] options;

        /**
         * Arrays are stored as the references given, not copied, so the caller and this record
         * share them.
         */
        public ParameterInfo(String name, String type, String displayName, String description,
                float floatValue, int intValue, String stringValue, float[] vectorValue,
                float defaultFloatValue, int defaultIntValue, String defaultStringValue,
                float[] defaultVectorValue, boolean hasRange, float minValue, float maxValue,
                String[] options) {
            this.name = name;
            this.type = type;
            this.displayName = displayName;
            this.description = description;
            this.floatValue = floatValue;
            this.intValue = intValue;
            this.stringValue = stringValue;
            this.vectorValue = vectorValue;
            this.defaultFloatValue = defaultFloatValue;
            this.defaultIntValue = defaultIntValue;
            this.defaultStringValue = defaultStringValue;
            this.defaultVectorValue = defaultVectorValue;
            this.hasRange = hasRange;
            this.minValue = minValue;
            this.maxValue = maxValue;
            this.options = options;
        }

        public String getName() {
            return name;
        }

        public String getType() {
            return type;
        }

        public float getFloatValue() {
            return floatValue;
        }

        public int getIntValue() {
            return intValue;
        }

        public String getStringValue() {
            return stringValue;
        }

        public float[] getVectorValue() {
            return vectorValue;
        }
    }

    /**
     * Takes an existing native handle as is. The class name is always "BravevelFilter", not the
     * filter type, so use getType to learn the native type.
     */
    public BravevelFilter(long nativeClassID)
    {
        // The handle is not checked, so a zero handle gives an object whose guarded calls all do
        // nothing.
        filterClassName = "BravevelFilter";
        mNativeClassID = nativeClassID;
    }

    /**
     * If a handle is already nonzero when this body runs, native creation is skipped and
     * filterClassName stays unset; otherwise the given type name becomes the class name. A zero
     * result from nativeFilterCreate is stored as is.
     */
    public BravevelFilter(String type) {
        if (mNativeClassID != 0)
            return ;
        mNativeClassID = nativeFilterCreate(type);
        filterClassName = type;
    }

    public static BravevelFilter Create(String type)
    {
        return new BravevelFilter(type);
    }

    public static BravevelFilter CreateBeautyFaceFilter()
    {
        return Create(BEAUTY_FACE_FILTER);
    }

    /**
     * Uses a literal group type name that is not among the declared constants.
     */
    public static BravevelFilter CreateFilterGroup()
    {
        return new BravevelFilter("FilterGroup");
    }

    public static BravevelFilter CreateEyeColoringFilter()
    {
        return Create(EYE_COLORING_FILTER);
    }

    public static BravevelFilter CreateEyeshadowFilter()
    {
        return Create(EYESHADOW_FILTER);
    }

    public static BravevelFilter CreateFaceReshapeFilter()
    {
        return Create(FACE_RESHAPE_FILTER);
    }

    public static BravevelFilter CreateLipstickFilter()
    {
        return Create(LIPSTICK_FILTER);
    }

    public static BravevelFilter CreateTeethWhiteningFilter()
    {
        return Create(TEETH_WHITENING_FILTER);
    }

    /**
     * A zero handle yields null; otherwise the handle-wrapping constructor is used, so
     * GetFilterClassName reports "BravevelFilter" instead of a type.
     */
    public static BravevelFilter CreateFaceStickerHost()
    {
        long handle = nativeFilterCreateFaceStickerHost();
        if (handle == 0) {
            return null;
        }
        return new BravevelFilter(handle);
    }
    
    /**
     * A null path returns null before any native call, and a zero native handle also returns null.
     */
    public static BravevelFilter CreateFromFile(String filePath)
    {
        if (filePath == null) {
            return null;
        }
        
        long handle = nativeFilterCreateFromFile(filePath);
        if (handle == 0) {
            return null;
        }
        
        return new BravevelFilter(handle);
    }
    
    /**
     * Either a null context or a null asset path returns null without touching native code.
     */
    public static BravevelFilter CreateFromAssets(Context context, String assetPath)
    {
        if (context == null || assetPath == null) {
            return null;
        }
        
        long handle = nativeFilterCreateFromAssets(context, assetPath);
        if (handle == 0) {
            return null;
        }
        
        return new BravevelFilter(handle);
    }

    @Override
    public final void Destroy()
    {
        // The lock makes two concurrent Destroy calls see the handle in turn, so only one can find
        // it nonzero and free it.
        synchronized(this)
        {
            if (mNativeClassID != 0)
            {
                // Copying then zeroing the field before the native call means a repeated Destroy
                // finds zero and returns, and guarded methods afterwards skip native code.
                // Clearing the cache makes later type lookups rebuild against the zero handle,
                // which gives an empty map.
                long handle = mNativeClassID;
                mNativeClassID = 0;
                invalidateParameterCache();
                nativeFilterDestroy(handle);
            }
        }
    }
    /**
     * Returns the type given to the String constructor, or "BravevelFilter" for objects wrapping
     * an existing handle.
     */
    public String GetFilterClassName()
    {
        return filterClassName;
    }

    /**
     * Dedicated native setters like this one return nothing and skip silently once the handle is
     * zero, so the caller cannot tell whether the value was applied.
     */
    public void SetBlendLevel(float value)
    {
        if (mNativeClassID != 0)
            nativeSetBlendLevel(mNativeClassID, value);
    }
    public void SetEyeZoomLevel(float value)
    {
        if (mNativeClassID != 0)
            nativeSetEyeZoomLevel(mNativeClassID, value);
    }
    public void SetEyeColor(float r, float g, float b)
    {
        if (mNativeClassID != 0)
            nativeSetEyeColor(mNativeClassID, r, g, b);
    }
    public void SetEyeColorIntensity(float value)
    {
        if (mNativeClassID != 0)
            nativeSetEyeColorIntensity(mNativeClassID, value);
    }
    public void SetEyeshadowColor(float r, float g, float b)
    {
        if (mNativeClassID != 0)
            nativeSetEyeshadowColor(mNativeClassID, r, g, b);
    }
    public void SetEyeshadowIntensity(float value)
    {
        if (mNativeClassID != 0)
            nativeSetEyeshadowIntensity(mNativeClassID, value);
    }
    public void SetSharpen(float value)
    {
        if (mNativeClassID != 0)
            nativeSetSharpen(mNativeClassID, value);
    }
    public void SetFaceSlimLevel(float level)
    {
        if (mNativeClassID != 0)
            nativeSetFaceSlimLevel(mNativeClassID, level);
    }

    public void SetWhite(float value)
    {
        if (mNativeClassID != 0)
            nativeSetWhite(mNativeClassID, value);
    }
    /**
     * Goes through the generic float property path with a named key instead of a dedicated native
     * entry point, and inherits its zero-handle guard.
     */
    public void SetNewBeautyIntensity(float intensity)
    {
        SetProperty("beauty_intensity", intensity);
    }
    public void SetNewBeautyRadius(float radius)
    {
        SetProperty("beauty_radius", radius);
    }
    public void SetNewBeautyFeather(float feather)
    {
        SetProperty("beauty_feather", feather);
    }
    public void SetTeethWhiteningIntensity(float value)
    {
        if (mNativeClassID != 0)
            nativeSetTeethWhiteningIntensity(mNativeClassID, value);
    }
    
    public void SetTeethWhiteningStrength(float value)
    {
        if (mNativeClassID != 0)
            nativeSetTeethWhiteningStrength(mNativeClassID, value);
    }

    @Override
    public long getNativeClassID() {
        return mNativeClassID;
    }

    /**
     * Returns an empty string both after Destroy and when native code returns null, so callers
     * never get null here.
     */
    public String getType() {
        if (mNativeClassID == 0) {
            return "";
        }
        String result = nativeFilterGetType(mNativeClassID);
        return result != null ? result : "";
    }

    /**
     * The short-circuit && keeps native code from being called on a zero handle; the result is
     * native's own success flag, or false once destroyed.
     */
    public final boolean TrySetProperty(String name, String value) {
        return mNativeClassID != 0 && nativeFilterSetPropertyString(mNativeClassID, name, value);
    }
    public final boolean TrySetProperty(String name, float value){
        return mNativeClassID != 0 && nativeFilterSetPropertyFloat(mNativeClassID, name, value);
    }
    public final boolean TrySetProperty(String name, int value){
        return mNativeClassID != 0 && nativeFilterSetPropertyInt(mNativeClassID, name, value);
    }
    /**
     * Same native calls as TrySetProperty, but the success flag is dropped.
     */
    public final void SetProperty(String name, String value){
        if (mNativeClassID != 0)
            nativeFilterSetPropertyString(mNativeClassID, name, value);
    }
    public final void SetProperty(String name, float value){
        if (mNativeClassID != 0)
            nativeFilterSetPropertyFloat(mNativeClassID, name, value);
    }
    public final void SetProperty(String name, int value){
        if (mNativeClassID != 0)
            nativeFilterSetPropertyInt(mNativeClassID, name, value);
    }
    /**
     * Narrows to float before delegating, so a double such as 0.1 arrives as the nearest float
     * value.
     */
    public final void SetProperty(String name, double value){
        SetProperty(name, (float)value);
    }
    /**
     * The native float-array setter returns void, so there is no Try form for arrays.
     */
    public final void SetProperty(String name, float[] value){
        if (mNativeClassID != 0)
            nativeFilterSetPropertyFloatArray(mNativeClassID, name, value);
    }

    // =====================================================
    // Face / feature lifecycle
    // =====================================================
    public final void SetFaceLandmarks(float[] landmarks){
        // A null landmark array is ignored along with a zero handle.
        if (mNativeClassID != 0 && landmarks != null){
            nativeFilterSetFaceLandmarks(mNativeClassID, landmarks);
        }
    }
    public final void Warmup(){
        if (mNativeClassID != 0) nativeFilterWarmup(mNativeClassID);
    }
    /**
     * Reports 0 after Destroy instead of calling native code.
     */
    public final long getRenderedFrameCount(){
        return mNativeClassID != 0 ? nativeFilterGetRenderedFrameCount(mNativeClassID) : 0L;
    }
    public final void resetRenderedFrameCount(){
        if (mNativeClassID != 0) nativeFilterResetRenderedFrameCount(mNativeClassID);
    }

    // =====================================================
    // Parameter reflection
    // =====================================================
    public List<ParameterInfo> getParameters(){
        // Always asks native code again instead of using the cache, and rebuilds the cache as a
        // side effect. The empty result is an immutable list, so callers should not add to what
        // this returns.
        if (mNativeClassID == 0){
            return Collections.emptyList();
        }
        ArrayList<ParameterInfo> result = nativeFilterGetParameters(mNativeClassID);
        if (result == null){
            return Collections.emptyList();
        }
        // Clearing before the refill drops names that native code no longer reports.
        parameterTypeCache.clear();
        for (ParameterInfo info : result){
            // Entries with a null record, name or type stay in the returned list but are left out
            // of the type map.
            if (info != null && info.name != null && info.type != null){
                parameterTypeCache.put(info.name, info.type);
            }
        }
        // Marking the cache valid lets getParameterType and hasParameter skip the native query
        // until Destroy resets it. When native returns null, the code returns before this point,
        // so the cache and flag stay unchanged.
        parameterCacheValid = true;
        return result;
    }
    /**
     * Returns null for a null name or a name the cache lacks. After the first fill, native-side
     * changes are seen only when getParameters runs again.
     */
    public String getParameterType(String name){
        if (name == null){
            return null;
        }
        ensureParameterCache();
        return parameterTypeCache.get(name);
    }
    /**
     * A null name is false without filling the cache; otherwise membership comes from the cached
     * map, built on first use.
     */
    public boolean hasParameter(String name){
        if (name == null){
            return false;
        }
        ensureParameterCache();
        return parameterTypeCache.containsKey(name);
    }

    // =====================================================
    // Required segmentation queries
    // =====================================================
    public boolean isBackgroundSegmentationRequired(){
        // These queries report false once the handle is zero, the same as a filter that needs
        // nothing.
        return mNativeClassID != 0 && nativeFilterIsBackgroundSegmentationRequired(mNativeClassID);
    }
    public boolean isFaceTrackingRequired(){
        return mNativeClassID != 0 && nativeFilterIsFaceTrackingRequired(mNativeClassID);
    }
    public boolean isHairSegmentationRequired(){
        return mNativeClassID != 0 && nativeFilterIsHairSegmentationRequired(mNativeClassID);
    }

    // =====================================================
    // AR face sticker
    // =====================================================
    public boolean setFaceStickerImage(byte[] payload, int width, int height){
        // Delegates with stride 0; how native code reads a zero stride is decided there.
        return setFaceStickerImage(payload, width, height, 0);
    }
    public boolean setFaceStickerImage(byte[] payload, int width, int height, int stride){
        // Null or empty payloads are rejected here; width, height and stride go to native code
        // unchecked.
        if (mNativeClassID == 0 || payload == null || payload.length == 0){
            return false;
        }
        return nativeFilterSetFaceStickerImage(mNativeClassID, payload, width, height, stride);
    }
    public void setFaceStickerPlacement(float x, float y, float scale, float heightScale, float rotationDeg){
        // Targets slot 0.
        setFaceStickerPlacement(0, x, y, scale, heightScale, rotationDeg);
    }
    /**
     * A zero handle makes this return early, and no success flag comes back.
     */
    public void setFaceStickerPlacement(int slot, float x, float y, float scale, float heightScale, float rotationDeg){
        if (mNativeClassID == 0) return;
        nativeFilterSetFaceStickerPlacement(mNativeClassID, slot, x, y, scale, heightScale, rotationDeg);
    }

    // =====================================================
    // AR game
    // =====================================================
    public boolean sendGameInput(String type, float px, float py, float pz){
        // A null or empty input type returns false without a native call; otherwise the native
        // result is returned.
        return mNativeClassID != 0 && type != null && !type.isEmpty()
                && nativeFilterSendGameInput(mNativeClassID, type, px, py, pz);
    }
    public boolean sendGameTap(float x, float y){
        return mNativeClassID != 0 && nativeFilterSendGameTap(mNativeClassID, x, y);
    }
    public void pauseGame(){
        if (mNativeClassID != 0) nativeFilterPauseGame(mNativeClassID);
    }
    public void resumeGame(){
        if (mNativeClassID != 0) nativeFilterResumeGame(mNativeClassID);
    }
    public void restartGame(){
        if (mNativeClassID != 0) nativeFilterRestartGame(mNativeClassID);
    }
    public boolean isGameReady(){
        return mNativeClassID != 0 && nativeFilterIsGameReady(mNativeClassID);
    }
    /**
     * Returns the JSON text "[]" after Destroy or when native code returns null, so callers always
     * get parseable text.
     */
    public String drainGameEventsJson(){
        if (mNativeClassID == 0) return "[]";
        String json = nativeFilterDrainGameEvents(mNativeClassID);
        return json != null ? json : "[]";
    }

    /**
     * Integer.MIN_VALUE is the fallback for a zero handle or null name; other cases pass native's
     * value through.
     */
    public int getIntParameter(String name){
        return (mNativeClassID != 0 && name != null)
                ? nativeFilterGetPropertyInt(mNativeClassID, name)
                : Integer.MIN_VALUE;
    }

    /**
     * The NaN fallback must be tested with Float.isNaN, since NaN compares unequal to itself.
     */
    public float getFloatParameter(String name) {
        return (mNativeClassID != 0 && name != null)
                ? nativeFilterGetPropertyFloat(mNativeClassID, name)
                : Float.NaN;
    }

    /**
     * Null comes back for a zero handle or a null name, and native code may also return null.
     */
    public String getStringParameter(String name){
        return (mNativeClassID != 0 && name != null)
                ? nativeFilterGetPropertyString(mNativeClassID, name)
                : null;
    }

    /**
     * With a zero handle the map stays empty but is still marked valid, so lookups after Destroy
     * answer null or false without further native calls.
     */
    private void ensureParameterCache(){
        if (parameterCacheValid){
            return;
        }
        parameterTypeCache.clear();
        if (mNativeClassID != 0){
            ArrayList<ParameterInfo> params = nativeFilterGetParameters(mNativeClassID);
            if (params != null){
                for (ParameterInfo info : params){
                    if (info != null && info.name != null && info.type != null){
                        parameterTypeCache.put(info.name, info.type);
                    }
                }
            }
        }
        parameterCacheValid = true;
    }

    /**
     * Called from Destroy so that type lookups cannot use names from the released handle.
     */
    private void invalidateParameterCache(){
        parameterCacheValid = false;
        parameterTypeCache.clear();
    }

    /**
     * Runs when the object is garbage collected and releases through nativeFilterFinalize, not
     * nativeFilterDestroy; the finally block makes sure super.finalize runs even if the native
     * call throws.
     */
    @Override
    public void finalize() {
        try {
            if (mNativeClassID != 0) {
                nativeFilterFinalize(mNativeClassID);
                mNativeClassID = 0;
            }
        } finally {
            super.finalize();
        }
    }

    /**
     * Native bindings that take the handle returned by the create functions as their first
     * argument.
     */
    private static native long nativeFilterCreate(String type);
    private static native void nativeFilterDestroy(long handle);
    private static native long nativeFilterCreateFaceStickerHost();
    private static native long nativeFilterCreateFromFile(String filePath);
    private static native long nativeFilterCreateFromAssets(Context context, String assetPath);
    private static native boolean nativeFilterSetPropertyFloat(long handle, String name, float value);
    private static native boolean nativeFilterSetPropertyInt(long handle, String name, int value);
    private static native boolean nativeFilterSetPropertyString(long handle, String name, String value);
    private static native void nativeFilterSetPropertyFloatArray(long handle, String name, float[] value);
    private static native boolean nativeFilterSetFaceStickerImage(long handle, byte[] payload, int width, int height, int stride);
    private static native void nativeFilterSetFaceStickerPlacement(long handle, int slot, float x, float y, float scale, float heightScale, float rotationDeg);
    private static native String nativeFilterDrainGameEvents(long handle);
    private static native boolean nativeFilterSendGameInput(long handle, String type, float px, float py, float pz);
    private static native boolean nativeFilterSendGameTap(long handle, float x, float y);
    private static native void nativeFilterPauseGame(long handle);
    private static native void nativeFilterResumeGame(long handle);
    private static native void nativeFilterRestartGame(long handle);
    private static native boolean nativeFilterIsGameReady(long handle);
    private static native boolean nativeFilterIsBackgroundSegmentationRequired(long handle);
    private static native boolean nativeFilterIsFaceTrackingRequired(long handle);
    private static native boolean nativeFilterIsHairSegmentationRequired(long handle);
    private static native void nativeSetBlendLevel(long handle, float value);
    private static native void nativeSetEyeZoomLevel(long handle, float value);
    private static native void nativeSetSharpen(long handle, float value);
    private static native void nativeSetEyeColor(long handle, float r, float g, float b);
    private static native void nativeSetEyeColorIntensity(long handle, float value);
    private static native void nativeSetEyeshadowColor(long handle, float r, float g, float b);
    private static native void nativeSetEyeshadowIntensity(long handle, float value);
    private static native void nativeSetFaceSlimLevel(long handle, float level);
    private static native void nativeSetWhite(long handle, float value);
    private static native void nativeSetTeethWhiteningIntensity(long handle, float value);
    private static native void nativeSetTeethWhiteningStrength(long handle, float value);
    private static native String nativeFilterGetType(long handle);
    private static native void nativeFilterSetFaceLandmarks(long handle, float[] landmarks);
    private static native void nativeFilterFinalize(long handle);
    private static native int nativeFilterGetPropertyInt(long handle, String name);
    private static native float nativeFilterGetPropertyFloat(long handle, String name);
    private static native String nativeFilterGetPropertyString(long handle, String name);
    private static native void nativeFilterWarmup(long handle);
    private static native long nativeFilterGetRenderedFrameCount(long handle);
    private static native void nativeFilterResetRenderedFrameCount(long handle);
    private static native ArrayList<ParameterInfo> nativeFilterGetParameters(long handle);

    /**
     * Public static extractors that read manifest text or a preview bitmap straight from a file or
     * an asset, with no filter instance or handle needed.
     */
    public static native String nativeExtractManifestFromFile(String filterPath);
    public static native String nativeExtractManifestFromAssets(Context context, String assetPath);
    public static native Bitmap nativeExtractPreviewFromFile(String fxzPath);
    public static native Bitmap nativeExtractPreviewFromAssets(Context context, String assetName);

    /**
     * Maps parameter name to type string; it is written by getParameters and ensureParameterCache
     * and emptied by invalidateParameterCache.
     */
    private final Map<String, String> parameterTypeCache = new HashMap<>();
    /**
     * Stays false until the first fill, and Destroy sets it back to false.
     */
    private boolean parameterCacheValid = false;
    /**
     * Set by either constructor and returned by GetFilterClassName; it is not updated when the
     * native type changes.
     */
    private String filterClassName;
}
