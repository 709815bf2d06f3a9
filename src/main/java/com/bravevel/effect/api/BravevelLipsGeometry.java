/*
 * Turns face landmark coordinates into a square mouth crop region (Roi), samples that region of an
 * ARGB frame into model-sized RGB floats, and turns four-channel per-pixel class scores into a
 * translucent ARGB overlay. fromLandmarks builds the Roi, RoiStabilizer damps its small
 * frame-to-frame jitter, crop feeds the model, and colors renders the scores. Between frames,
 * reusable and alignedPrior check whether an earlier pose is close enough to the current one.
 * poseTransform and bilinear sampling then warp the earlier result into the current crop. Masks
 * are row-major, with four interleaved channels per pixel unless a method says otherwise.
 */
package com.bravevel.effect.api;

import java.nio.Buffer;
import java.nio.FloatBuffer;

/**
 * Geometry helpers for the lips mask: the mouth ROI, crops into the model
 * resolution, temporal reuse of a recent compatible result and mask colouring.
 */
public final class BravevelLipsGeometry {
    /**
     * Default resolution for every overload that takes no size, so a default mask holds 128*128*4
     * floats.
     */
    public static final int SIZE = 128;
    public static final int TEMPORAL_SIZE = 96;

    /**
     * Landmark point indices whose bounding box, in frame pixels, sets the crop's extent; point i
     * is read from the floats at 2*i (u) and 2*i+1 (v).
     */
    private static final int[] MOUTH = {
            61, 146, 91, 181, 84, 17, 314, 405, 321, 375, 291, 308, 78, 95, 88,
            178, 87, 14, 317, 402, 318, 324, 0, 267, 37, 39, 40, 185, 191, 80,
            81, 82, 13, 312, 311, 310, 415, 310, 409, 270, 269, 267
    };

    private BravevelLipsGeometry() {
    }

    /**
     * Requires both poses to exist, to share the frame size and to lie 0 to 200 ms apart, and the
     * ratio, turn, openness and centre-shift limits below to all pass; smooth blends nothing
     * unless this is true.
     */
    public static boolean reusable(Roi previous, Roi current, long dtNanos) {
        if (previous == null || current == null || dtNanos < 0 || dtNanos > 200_000_000L
                || previous.width != current.width || previous.height != current.height) {
            return false;
        }
        // Any Roi from fromLandmarks has mouthWidth of at least 2, so this ratio is finite.
        float scale = current.mouthWidth / previous.mouthWidth;
        // atan2 of sin and cos wraps the angle difference into [-pi, pi], so angles 3.1 and -3.1
        // give a turn of about -0.08 rather than 6.2.
        double turn = Math.atan2(Math.sin(current.angle - previous.angle),
                Math.cos(current.angle - previous.angle));
        // The centre may move less than 35% of the previous crop side, so with side 100 a 34-pixel
        // shift passes and a 36-pixel one fails.
        return scale > 0.78f && scale < 1.28f
                && Math.abs(turn) < 0.28
                && Math.abs(current.openness - previous.openness) < 0.055f
                && Math.hypot(current.centerX - previous.centerX,
                current.centerY - previous.centerY) < previous.side * 0.35f;
    }

    /**
     * Blends the prior class scores, warped from the prior ROI into the current
     * one, into the current scores. The prior's weight decays exponentially
     * with the elapsed time.
     */
    public static float[] smooth(float[] current, float[] prior, Roi currentRoi,
                                 Roi priorRoi, long dtNanos, float strength) {
        return smooth(current, prior, currentRoi, priorRoi, dtNanos, strength, SIZE);
    }

    public static float[] smooth(float[] current, float[] prior, Roi currentRoi,
                                 Roi priorRoi, long dtNanos, float strength,
                                 int size) {
        validateMask(current, size);
        float[] smoothed = current.clone();
        if (prior == null || prior.length != current.length
                || strength <= 0 || !reusable(priorRoi, currentRoi, dtNanos)) {
            return smoothed;
        }
        // The prior's weight is the clamped strength raised to the elapsed time in units of 66.67
        // ms, so strength 0.5 gives 0.5 after 66.67 ms and 0.25 after 133 ms; strength is capped
        // at 0.65.
        float weight = (float) Math.pow(clamp(strength, 0f, 0.65f),
                dtNanos / 66_666_667.0);
        // From currentRoi to priorRoi, so it maps a point in the current frame to where that pose
        // point sat in the prior frame.
        float[] transform = poseTransform(currentRoi, priorRoi);
        for (int y = 0; y < size; y++) {
            for (int x = 0; x < size; x++) {
                int base = (y * size + x) * 4;
                int winner = winner(current, base);
                // Only pixels whose current winner is a lip class (1 or 2) are blended.
                if (winner == 0 || winner == 3) continue;
                // Frame coordinates of this output pixel's centre; the +0.5 turns sourcePixel's
                // pixel-index coordinate into a continuous one.
                float currentX = sourcePixel(currentRoi.x, currentRoi.side, x, size) + 0.5f;
                float currentY = sourcePixel(currentRoi.y, currentRoi.side, y, size) + 0.5f;
                // The mapped point is re-expressed in prior mask pixels: offset from the prior
                // crop corner, scaled by size/side, then shifted by -0.5 back to index
                // coordinates.
                float previousX = (transform[0] * currentX + transform[1] * currentY
                        + transform[2] - priorRoi.x) * size / priorRoi.side - 0.5f;
                float previousY = (transform[3] * currentX + transform[4] * currentY
                        + transform[5] - priorRoi.y) * size / priorRoi.side - 0.5f;
                // Pixels that map outside the prior mask keep their current scores; this bound
                // also keeps sample's four reads inside the array.
                if (previousX < 0 || previousY < 0
                        || previousX > size - 1 || previousY > size - 1) continue;
                for (int channel = 0; channel < 4; channel++) {
                    int index = base + channel;
                    // All four channels use the same weight, so a pixel's channels are blended as
                    // one.
                    smoothed[index] = current[index] * (1f - weight)
                            + sample(prior, previousX, previousY, channel, size) * weight;
                }
            }
        }
        return smoothed;
    }

    /**
     * Warps a single-channel lips mask from the prior ROI into the current ROI,
     * or returns null when the two poses are too far apart.
     */
    public static float[] alignedPrior(float[] prior, Roi priorRoi, Roi currentRoi,
                                        long dtNanos, int size) {
        validateSize(size);
        // Unlike smooth, the prior here is one float per pixel, and frames up to 300 ms apart are
        // accepted.
        if (prior == null || prior.length != size * size
                || priorRoi == null || currentRoi == null || dtNanos < 0
                || dtNanos > 300_000_000L
                || priorRoi.width != currentRoi.width
                || priorRoi.height != currentRoi.height) {
            return null;
        }
        float scale = currentRoi.mouthWidth / priorRoi.mouthWidth;
        double turn = Math.atan2(Math.sin(currentRoi.angle - priorRoi.angle),
                Math.cos(currentRoi.angle - priorRoi.angle));
        // Limits are looser than in reusable: scale 0.70 to 1.40, turn up to 0.35 rad, centre
        // shift up to half the prior side; openness is not compared.
        if (scale < 0.70f || scale > 1.40f || Math.abs(turn) > 0.35
                || Math.hypot(currentRoi.centerX - priorRoi.centerX,
                currentRoi.centerY - priorRoi.centerY) > priorRoi.side * 0.5f) {
            return null;
        }
        float[] transform = poseTransform(currentRoi, priorRoi);
        // Pixels whose mapped point falls outside the prior mask stay 0.
        float[] aligned = new float[size * size];
        for (int y = 0; y < size; y++) {
            for (int x = 0; x < size; x++) {
                float currentX = sourcePixel(currentRoi.x, currentRoi.side, x, size) + 0.5f;
                float currentY = sourcePixel(currentRoi.y, currentRoi.side, y, size) + 0.5f;
                float previousX = (transform[0] * currentX + transform[1] * currentY
                        + transform[2] - priorRoi.x) * size / priorRoi.side - 0.5f;
                float previousY = (transform[3] * currentX + transform[4] * currentY
                        + transform[5] - priorRoi.y) * size / priorRoi.side - 0.5f;
                if (previousX < 0 || previousY < 0
                        || previousX > size - 1 || previousY > size - 1) continue;
                // Bilinear weights: a point at (10.25, 4.5) takes 75% of column 10 and 25% of
                // column 11, mixed evenly between rows 4 and 5.
                int left = (int) previousX;
                int top = (int) previousY;
                int right = Math.min(left + 1, size - 1);
                int bottom = Math.min(top + 1, size - 1);
                float fx = previousX - left;
                float fy = previousY - top;
                aligned[y * size + x] =
                        (prior[top * size + left] * (1f - fx)
                                + prior[top * size + right] * fx) * (1f - fy)
                                + (prior[bottom * size + left] * (1f - fx)
                                + prior[bottom * size + right] * fx) * fy;
            }
        }
        return aligned;
    }

    /** Similarity transform (2x3, row-major) mapping source points around {@code from} onto {@code to}. */
    public static float[] poseTransform(Roi from, Roi to) {
        // Scale and rotation come from the mouthWidth ratio and the angle difference of the two
        // poses; the result is applied as x' = m0*x + m1*y + m2, y' = m3*x + m4*y + m5.
        float scale = to.mouthWidth / from.mouthWidth;
        double turn = to.angle - from.angle;
        float cos = scale * (float) Math.cos(turn);
        float sin = scale * (float) Math.sin(turn);
        // The translation is chosen so that from's centre lands exactly on to's centre once
        // rotation and scale are applied.
        float tx = sin * from.centerY + (to.centerX - cos * from.centerX);
        float ty = to.centerY - sin * from.centerX - cos * from.centerY;
        return new float[]{cos, -sin, tx, sin, cos, ty};
    }

    public static int winner(float[] mask, int base) {
        // Comparison is strict, so ties go to the lower channel; an all-equal pixel returns 0.
        int best = 0;
        for (int channel = 1; channel < 4; channel++)
            if (mask[base + channel] > mask[base + best]) best = channel;
        return best;
    }

    /**
     * Callers must pass 0 <= x, y <= size-1; right and bottom are clamped so the last row and
     * column sample themselves.
     */
    private static float sample(float[] mask, float x, float y, int channel, int size) {
        int left = (int) x;
        int top = (int) y;
        int right = Math.min(left + 1, size - 1);
        int bottom = Math.min(top + 1, size - 1);
        float fx = x - left;
        float fy = y - top;
        float topValue = mask[(top * size + left) * 4 + channel] * (1f - fx)
                + mask[(top * size + right) * 4 + channel] * fx;
        float bottomValue = mask[(bottom * size + left) * 4 + channel] * (1f - fx)
                + mask[(bottom * size + right) * 4 + channel] * fx;
        return topValue * (1f - fy) + bottomValue * fy;
    }

    public static Roi fromLandmarks(float[] landmarkUv, int width, int height) {
        // 832 floats are at least 416 (u, v) pairs, enough for every index read below; u and v are
        // scaled by width and height into frame pixels.
        if (landmarkUv == null || landmarkUv.length < 832 || width < 2 || height < 2) return null;
        float minX = Float.MAX_VALUE, maxX = -Float.MAX_VALUE;
        float minY = Float.MAX_VALUE, maxY = -Float.MAX_VALUE;
        for (int index : MOUTH) {
            float x = landmarkUv[index * 2] * width;
            float y = landmarkUv[index * 2 + 1] * height;
            // A NaN or infinite coordinate rejects the whole frame instead of distorting the
            // bounding box.
            if (!Float.isFinite(x) || !Float.isFinite(y)) return null;
            minX = Math.min(minX, x); maxX = Math.max(maxX, x);
            minY = Math.min(minY, y); maxY = Math.max(maxY, y);
        }
        // Floats 122/123 and 582/583 are points 61 and 291; their distance is mouthWidth, their
        // midpoint the centre and their direction the angle.
        double dx = (landmarkUv[582] - landmarkUv[122]) * width;
        double dy = (landmarkUv[583] - landmarkUv[123]) * height;
        float mouthWidth = (float) Math.hypot(dx, dy);
        float centerX = (landmarkUv[582] + landmarkUv[122]) * width * 0.5f;
        float centerY = (landmarkUv[583] + landmarkUv[123]) * height * 0.5f;
        // Also rejects a mouth narrower than 2 pixels, wider than the frame, or centred off the
        // frame.
        if (mouthWidth < 2f || mouthWidth > width
                || centerX < 0 || centerY < 0 || centerX >= width || centerY >= height) {
            return null;
        }
        // The square side is 1.6 times the larger bounding-box extent with a 24-pixel floor:
        // extents 60 by 30 give a side of 96.
        float side = Math.max(24f, Math.max(maxX - minX, maxY - minY) * 1.6f);
        if (side > Math.max(width, height) * 2) return null;
        float angle = (float) Math.atan2(dy, dx);
        // Openness is the distance between points 13 and 14 (floats 26 to 29) divided by
        // mouthWidth, so it does not depend on face size.
        float openness = (float) Math.hypot((landmarkUv[28] - landmarkUv[26]) * width,
                (landmarkUv[29] - landmarkUv[27]) * height) / mouthWidth;
        // x and y are the top-left corner of the square centred on the bounding box; the seam
        // point is the midpoint of points 13 and 14.
        return new Roi((minX + maxX - side) * 0.5f, (minY + maxY - side) * 0.5f,
                side, centerX, centerY, mouthWidth, angle, openness,
                (landmarkUv[26] + landmarkUv[28]) * width * 0.5f,
                (landmarkUv[27] + landmarkUv[29]) * height * 0.5f, width, height);
    }

    public static float sourcePixel(float origin, float side, int index) {
        return sourcePixel(origin, side, index, SIZE);
    }

    public static float sourcePixel(float origin, float side, int index, int size) {
        // Maps the centre of output pixel index to a source pixel-index coordinate: origin 100,
        // side 64, size 128, index 0 gives 100 + 0.25 - 0.5 = 99.75.
        return origin + (index + 0.5f) * side / size - 0.5f;
    }

    /** True when a sample lies below the mouth's center seam. */
    public static boolean lowerSide(Roi roi, float x, float y) {
        // The test vector is the mouth direction turned a quarter turn; with angle 0 it is (0, 1),
        // so points with larger y than the seam count as lower in image coordinates.
        float nx = (float) Math.sin(roi.angle), ny = (float) Math.cos(roi.angle);
        return -(x - roi.seamX) * nx + (y - roi.seamY) * ny > 0f;
    }

    public static float[] classesFromLips(float[] lips, Roi roi, int size) {
        validateSize(size);
        if (lips == null || lips.length != size * size || roi == null) {
            throw new IllegalArgumentException("Lips mask does not match resolution");
        }
        float[] out = new float[size * size * 4];
        for (int y = 0; y < size; y++) {
            float sy = sourcePixel(roi.y, roi.side, y, size);
            for (int x = 0; x < size; x++) {
                int pixel = y * size + x;
                int base = pixel * 4;
                // The clamp keeps the background and lip channels summing to 1 even when the input
                // lies outside [0, 1].
                float lip = clamp(lips[pixel], 0f, 1f);
                out[base] = 1f - lip;
                float sx = sourcePixel(roi.x, roi.side, x, size);
                // Lip mass goes wholly to channel 2 below the seam or channel 1 above it; channel
                // 3 is always 0.
                out[base + (lowerSide(roi, sx, sy) ? 2 : 1)] = lip;
            }
        }
        return out;
    }

    public static int[] colors(float[] lips, float[] classes, float strength,
                               boolean hasTemporal, boolean noAntiAlias,
                               boolean despeckle) {
        return colors(lips, classes, strength, hasTemporal, noAntiAlias,
                despeckle, SIZE);
    }

    /** Builds the final ARGB mask from the lip scores and the class winners. */
    public static int[] colors(float[] lips, float[] classes, float strength,
                               boolean hasTemporal, boolean noAntiAlias,
                               boolean despeckle, int size) {
        return colors(lips, classes, strength, hasTemporal, noAntiAlias,
                despeckle, size, false);
    }

    public static int[] colors(float[] lips, float[] classes, float strength,
                               boolean hasTemporal, boolean noAntiAlias,
                               boolean despeckle, int size,
                               boolean scoreLift) {
        validateMask(lips, size);
        validateMask(classes, size);
        int[] out = new int[size * size];
        for (int i = 0; i < out.length; i++) {
            int base = i * 4;
            // The lip score is the sum of channels 1 and 2 of the four-channel lips array.
            float lip = lips[base + 1] + lips[base + 2];
            if (!Float.isFinite(lip)) continue;
            // Here the lip score alone decides: with strength 0.5, softened is 0 at 0.3, 0.5 at
            // 0.5 and 1 at 0.7, then smoothstepped when hasTemporal is true, else a hard cut at
            // strength.
            if (scoreLift && !noAntiAlias) {
                // Soft threshold around strength; class winners are not consulted here.
                float softened = clamp((lip - (strength - 0.20f)) / 0.40f,
                        0f, 1f);
                float confidence = hasTemporal
                        ? softened * softened * (3f - 2f * softened)
                        : (lip >= strength ? 1f : 0f);
                // Alpha is the confidence scaled to at most 230 in the top byte, so full
                // confidence gives alpha 230 over the fixed RGB.
                if (!(confidence <= 0f)) {
                    out[i] = 0xFFD54F
                            | (Math.round(confidence * 230f) << 24);
                }
                continue;
            }
            int winner = winner(classes, base);
            if (winner != 1 && winner != 2) continue;
            // With noAntiAlias every pixel won by class 1 or 2 gets full alpha whatever its lip
            // score.
            if (!noAntiAlias && lip < strength) continue;
            float confidence = 1f;
            if (!noAntiAlias && hasTemporal) {
                float margin = 0.12f;
                // A 0.12 ramp above strength: strength 0.5 and lip 0.56 give confidence 0.5, alpha
                // 115.
                confidence = clamp((lip - strength) / margin, 0f, 1f);
            }
            out[i] = 0xFFD54F
                    | (Math.round(confidence * 230f) << 24);
        }
        // Drop isolated components of at most three pixels.
        if (despeckle && !noAntiAlias) {
            removeSpecks(out, size);
        }
        return out;
    }

    public static void crop(int[] source, Roi roi, FloatBuffer destination,
                            int[] argbPreview) {
        crop(source, roi, destination, argbPreview, SIZE);
    }

    public static void crop(int[] source, Roi roi, FloatBuffer destination,
                            int[] argbPreview, int size) {
        validateSize(size);
        // The buffer's limit must equal exactly size*size*3, so the whole buffer is written.
        if (destination == null || destination.limit() != size * size * 3) {
            throw new IllegalArgumentException("Lips input buffer does not match resolution");
        }
        float[] values = new float[size * size * 3];
        // Works through a float array so the bounds checks and sampling are shared with the array
        // overload.
        crop(source, roi, values, argbPreview, size);
        ((Buffer) destination).rewind();
        destination.put(values);
        ((Buffer) destination).rewind();
    }

    public static void crop(int[] source, Roi roi, float[] rgb, int[] argbPreview) {
        crop(source, roi, rgb, argbPreview, SIZE);
    }

    /** Bilinear crop of the ROI into interleaved RGB floats in [0, 1] and an opaque ARGB preview. */
    public static void crop(int[] source, Roi roi, float[] rgb, int[] argb, int size) {
        validateSize(size);
        int plane = size * size;
        // The source must be a full frame of width*height ARGB ints matching the Roi's frame size.
        if (roi == null || source == null || source.length != roi.width * roi.height
                || rgb == null || rgb.length != plane * 3
                || argb == null || argb.length != plane) {
            throw new IllegalArgumentException("Lips crop buffers do not match resolution");
        }
        int rgbIndex = 0;
        for (int y = 0; y < size; y++) {
            // Coordinates are clamped into the frame, so parts of the square beyond the frame edge
            // repeat the edge pixels.
            float py = clamp(sourcePixel(roi.y, roi.side, y, size), 0f, roi.height - 1);
            int top = (int) py;
            int bottom = Math.min(top + 1, roi.height - 1);
            float fy = py - top;
            for (int x = 0; x < size; x++) {
                float px = clamp(sourcePixel(roi.x, roi.side, x, size), 0f, roi.width - 1);
                int left = (int) px;
                int right = Math.min(left + 1, roi.width - 1);
                float fx = px - left;
                int p00 = source[top * roi.width + left];
                int p10 = source[top * roi.width + right];
                int p01 = source[bottom * roi.width + left];
                int p11 = source[bottom * roi.width + right];
                int pixel = 0xFF000000;
                int shift = 16;
                // Shifts 16, 8, 0 read red, green, blue, so rgb is interleaved R,G,B per pixel in
                // row-major order.
                while (shift >= 0) {
                    float c00 = (p00 >> shift) & 0xFF;
                    float c10 = (p10 >> shift) & 0xFF;
                    float c01 = (p01 >> shift) & 0xFF;
                    float c11 = (p11 >> shift) & 0xFF;
                    float c = (c00 * (1f - fx) + c10 * fx) * (1f - fy)
                            + (c01 * (1f - fx) + c11 * fx) * fy;
                    rgb[rgbIndex++] = c / 255f;
                    // Each channel rounds to at most 255, so it never spills into the neighbouring
                    // byte; alpha is fixed at 0xFF.
                    pixel |= Math.round(c) << shift;
                    shift -= 8;
                }
                argb[y * size + x] = pixel;
            }
        }
    }

    public static void validateSize(int size) {
        // Every public entry point with a size checks this range first.
        if (size < 32 || size > 512) {
            throw new IllegalArgumentException("Lips size must be 32..512");
        }
    }

    private static void validateMask(float[] mask, int size) {
        validateSize(size);
        if (mask == null || mask.length != size * size * 4) {
            throw new IllegalArgumentException("Lips probability buffer does not match resolution");
        }
    }

    private static void removeSpecks(int[] mask, int size) {
        // Each pixel enters the queue at most once because it is marked seen when queued, so a
        // queue as long as the mask is enough and the whole pass is linear.
        boolean[] seen = new boolean[mask.length];
        int[] queue = new int[mask.length];
        for (int start = 0; start < mask.length; start++) {
            if (seen[start] || mask[start] == 0) continue;
            int count = 0;
            queue[count++] = start;
            seen[start] = true;
            for (int at = 0; at < count; at++) {
                int item = queue[at];
                // Neighbours are the four edge-adjacent pixels; diagonal contact does not join
                // components.
                int x = item % size, y = item / size;
                for (int direction = 0; direction < 4; direction++) {
                    int nx = x + (direction == 0 ? -1 : direction == 1 ? 1 : 0);
                    int ny = y + (direction == 2 ? -1 : direction == 3 ? 1 : 0);
                    if (nx < 0 || ny < 0 || nx >= size
                            || ny >= size) continue;
                    int next = ny * size + nx;
                    if (!seen[next] && mask[next] != 0) {
                        seen[next] = true;
                        queue[count++] = next;
                    }
                }
            }
            // A component of one to three non-zero pixels is cleared; four or more survive.
            if (count <= 3) {
                for (int at = 0; at < count; at++) mask[queue[at]] = 0;
            }
        }
    }

    private static float clamp(float value, float min, float max) {
        return Math.max(min, Math.min(max, value));
    }

    /** Damps small ROI jitter between frames; larger moves are taken as they are. */
    public static final class RoiStabilizer {
        /**
         * Holds the last returned Roi, so each instance follows one frame stream; calls must come
         * in frame order.
         */
        private Roi last;
        public Roi apply(Roi current) {
            // A lost face forgets the history, so the next Roi is taken as is.
            if (current == null) { last = null; return null; }
            if (last == null || last.width != current.width || last.height != current.height) {
                last = current; return current;
            }
            float move = (float) Math.hypot(current.centerX - last.centerX,
                    current.centerY - last.centerY);
            // Smoothing happens only for small changes: with side 100, a centre move under 2
            // pixels and a side change under 6 pixels.
            if (move / last.side >= 0.02f
                    || Math.abs(current.side - last.side) / last.side >= 0.06f) {
                last = current;
                return current;
            }
            float a = 0.35f;
            // Only the crop square eases 35% toward the new one; the pose fields come straight
            // from current. Because last stores this eased Roi, later frames are compared against
            // it.
            last = new Roi(last.x + (current.x - last.x) * a,
                    last.y + (current.y - last.y) * a,
                    last.side + (current.side - last.side) * a,
                    current.centerX, current.centerY, current.mouthWidth, current.angle,
                    current.openness, current.seamX, current.seamY,
                    current.width, current.height);
            return last;
        }
        public void reset() { last = null; }
    }

    /**
     * Built only by fromLandmarks and RoiStabilizer; x, y and side give the square crop in frame
     * pixels, width and height the frame size.
     */
    public static final class Roi {
        public final float x, y, side, centerX, centerY, mouthWidth, angle;
        public final float openness, seamX, seamY;
        public final int width, height;

        private Roi(float x, float y, float side, float centerX, float centerY,
                    float mouthWidth, float angle, float openness, float seamX, float seamY,
                    int width, int height) {
            this.x = x; this.y = y; this.side = side;
            this.centerX = centerX; this.centerY = centerY;
            this.mouthWidth = mouthWidth; this.angle = angle;
            this.openness = openness; this.seamX = seamX; this.seamY = seamY;
            this.width = width; this.height = height;
        }
    }
}
