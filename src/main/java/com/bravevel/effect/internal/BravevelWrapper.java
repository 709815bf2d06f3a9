/*
 * Keeps one process-wide chain of beauty filters between a view's camera source and its render
 * sink, and forwards parameter changes to it. initializeBeautyFilters creates the filters on the
 * calling thread, publishes them in sFilters and queues the relinking onto the view's GL thread;
 * destroyBeautyFilters unpublishes them first and queues the unlinking and destruction. Both are
 * synchronized, so a build and a teardown never interleave, while the setters are not: each reads
 * sFilters once and does nothing when it is null. Setters reach a filter by its fixed index in the
 * array, or every filter through changeAll.
 */
package com.bravevel.effect.internal;

import java.util.function.Consumer;

/**
 * The legacy wrapper beauty group: a FilterGroup root followed by the face, reshape, lipstick,
 * blusher, nose-size and face-morph filters, linked between the camera source and the render
 * sink. Every setter does nothing while the group does not exist.
 */
final class BravevelWrapper {
    /**
     * Indices into sFilters, matching the order of the array built in initializeBeautyFilters;
     * index 1, the beauty face filter, has no constant and is reached only through changeAll.
     */
    private static final int GROUP = 0;
    private static final int RESHAPE = 2;
    private static final int LIPSTICK = 3;
    private static final int BLUSHER = 4;
    private static final int NOSE = 5;
    private static final int MORPH = 6;

    /**
     * The group's filters in chain order, or null while the group does not exist. Replaced as a
     * whole, never changed in place, so a setter works on one consistent snapshot.
     */
    private static volatile BravevelFilter[] sFilters = null;

    private BravevelWrapper() {
    }

    /**
     * True between a successful initializeBeautyFilters and destroyBeautyFilters.
     */
    static boolean hasActiveBeautyFilters() {
        return sFilters != null;
    }

    /**
     * Builds the group once and links source → group chain → render sink (+ surface sink) on gl's
     * GL thread. Returns false, leaving nothing behind, without a source and render sink or when
     * the group gets no native handle.
     */
    static synchronized boolean initializeBeautyFilters(BravevelGLView gl) {
        // A second call returns true and keeps the first chain, even when gl is another view.
        if (sFilters != null) {
            return true;
        }
        if (gl == null) {
            return false;
        }
        BravevelSourceRawData source = gl.getSourceRawData();
        BravevelSinkRawData sink = gl.getSinkRender();
        if (source == null || sink == null) {
            return false;
        }
        BravevelFilter group = BravevelFilter.CreateFilterGroup();
        // The group is checked before the other filters are created, so on this failure nothing
        // else is built and sFilters stays null.
        if (group.getNativeClassID() == 0) {
            return false;
        }
        BravevelFilter[] filters = {
                group,
                BravevelFilter.CreateBeautyFaceFilter(),
                BravevelFilter.CreateFaceReshapeFilter(),
                BravevelFilter.CreateLipstickFilter(),
                BravevelFilter.Create(BravevelFilter.BLUSHER_FILTER),
                BravevelFilter.Create(BravevelFilter.NOSE_SIZE_FILTER),
                BravevelFilter.Create(BravevelFilter.FACE_MORPH_FILTER)
        };
        // The linking runs later on the GL thread while sFilters is published below at once, so
        // setters may reach the filters before they are linked.
        gl.queueEvent(() -> {
            try {
                // Drops the direct source → sink link, so frames reach the sink only through the
                // chain.
                source.RemoveAllSinks();
                BravevelSource last = source;
                for (BravevelFilter filter : filters) {
                    // Clears links from any earlier chain, so each filter feeds only its
                    // successor.
                    filter.RemoveAllSinks();
                    // A filter without a native object is skipped, so the chain stays unbroken.
                    if (filter.getNativeClassID() != 0) {
                        last.AddSink(filter);
                        last = filter;
                    }
                }
                // The sinks hang off the last filter that was linked; if no filter had a native
                // object, last is still source and the direct link comes back.
                last.AddSink(sink);
                BravevelSinkSurface surface = gl.getSinkSurface();
                if (surface != null) {
                    last.AddSink(surface);
                }
            } catch (Throwable ignored) {
            }
        });
        sFilters = filters;
        return true;
    }

    /**
     * The root handed to BravevelFilterEngine.setBeautyFilters, or null.
     */
    static BravevelFilter getBeautyFilterGroup() {
        return filter(GROUP);
    }

    /**
     * Restores source → render sink (+ surface sink) on the current view's GL thread and destroys
     * the filters there once they are unlinked. Without a view they are unlinked and destroyed at
     * once.
     */
    static synchronized void destroyBeautyFilters() {
        BravevelFilter[] filters = sFilters;
        if (filters == null) {
            return;
        }
        // Cleared before the teardown is queued, so setters stop at once instead of reaching
        // filters that are about to be destroyed.
        sFilters = null;
        BravevelGLView gl = Bravevel.getCurrentGLView();
        Runnable teardown = () -> {
            try {
                BravevelSourceRawData source = gl == null ? null : gl.getSourceRawData();
                BravevelSinkRawData sink = gl == null ? null : gl.getSinkRender();
                if (source != null && sink != null) {
                    source.RemoveAllSinks();
                    source.AddSink(sink);
                    BravevelSinkSurface surface = gl.getSinkSurface();
                    if (surface != null) {
                        source.AddSink(surface);
                    }
                }
                // Every filter is unlinked before any is destroyed, so none is destroyed while
                // still registered as another filter's sink.
                for (BravevelFilter filter : filters) {
                    filter.RemoveAllSinks();
                }
                for (BravevelFilter filter : filters) {
                    filter.Destroy();
                }
            } catch (Throwable ignored) {
            }
        };
        if (gl != null) {
            gl.queueEvent(teardown);
        } else {
            // Without a view there is no GL thread to queue on, so the teardown runs on the
            // calling thread.
            teardown.run();
        }
    }

    private static BravevelFilter filter(int index) {
        // Read once into a local, so the null check and the index use the same array even if
        // destroyBeautyFilters clears sFilters in between.
        BravevelFilter[] filters = sFilters;
        return filters == null ? null : filters[index];
    }

    private static void change(int index, Consumer<BravevelFilter> change) {
        BravevelFilter filter = filter(index);
        if (filter != null) {
            change.accept(filter);
        }
    }

    /**
     * Reaches every filter, the group root at index 0 included.
     */
    private static void changeAll(Consumer<BravevelFilter> change) {
        BravevelFilter[] filters = sFilters;
        if (filters != null) {
            for (BravevelFilter filter : filters) {
                change.accept(filter);
            }
        }
    }

    /**
     * At least 212 floats (106 points), given to every filter of the group.
     */
    static void setFaceLandmarks(float[] landmarks) {
        changeAll(filter -> filter.SetFaceLandmarks(landmarks));
    }

    static void setFacePresent(boolean present) {
        // The boolean travels as an int property: true is 1, false is 0.
        changeAll(filter -> filter.SetProperty("face_present", present ? 1 : 0));
    }

    /**
     * 0 at 28 fps and above, 1 from 26 to 28, 2 below 26; the filters lower their quality as the
     * state rises.
     */
    static void applyThermalPreset(int thermalState) {
        changeAll(filter -> filter.SetProperty("thermal_state", thermalState));
    }

    static void applyFaceSlimming(float v) {
        // Slimming and eye zoom both go to the reshape filter at index 2.
        change(RESHAPE, reshape -> reshape.SetFaceSlimLevel(v));
    }

    static void applyEyeEnlargement(float v) {
        change(RESHAPE, reshape -> reshape.SetEyeZoomLevel(v));
    }

    static void applyNoseSize(float v) {
        change(NOSE, filter -> filter.SetProperty("nose_size", v));
    }

    static void applyLipstick(float red, float green, float blue, float intensity) {
        change(LIPSTICK, lipstick -> {
            // The colour goes as one three-float array property, then the blend level is set; with
            // no group neither is applied.
            lipstick.SetProperty("color", new float[]{red, green, blue});
            lipstick.SetBlendLevel(intensity);
        });
    }

    /**
     * 0 clears the lipstick and keeps its colour.
     */
    static void applyLipstick(float intensity) {
        change(LIPSTICK, lipstick -> lipstick.SetBlendLevel(intensity));
    }

    static void applyBlusher(float intensity) {
        change(BLUSHER, blusher -> blusher.SetBlendLevel(intensity));
    }

    static void applyMorphJawline(float v) {
        // Each morph setter sets one named float property on the face-morph filter at index 6.
        change(MORPH, filter -> filter.SetProperty("jawline", v));
    }

    static void applyMorphFaceSlim(float v) {
        change(MORPH, filter -> filter.SetProperty("face_slim", v));
    }

    static void applyMorphNoseSlim(float v) {
        change(MORPH, filter -> filter.SetProperty("nose_slim", v));
    }

    static void applyMorphEyeSize(float v) {
        change(MORPH, filter -> filter.SetProperty("eye_size", v));
    }

    static void applyMorphLipSize(float v) {
        change(MORPH, filter -> filter.SetProperty("lip_size", v));
    }

    /**
     * Signed: -1..1.
     */
    static void applyMorphChinSize(float v) {
        change(MORPH, filter -> filter.SetProperty("chin_size", v));
    }
}
