/*
 * Builds 416 uv pairs all set to (cx, cy), then moves corners 61 and 291 by ±0.1 in u and lips 13
 * and 14 by ±0.02 in v.
 */
package com.bravevel.effect.api;

/** Face landmarks (uv pairs) with a level mouth 20% of the frame wide, centred at (cx, cy). */
final class LipsTestData {
    private LipsTestData() {
    }

    static float[] landmarks(float cx, float cy) {
        float[] uv = new float[832];
        for (int i = 0; i < uv.length; i += 2) {
            uv[i] = cx;
            uv[i + 1] = cy;
        }
        set(uv, 61, cx - 0.1f, cy);
        set(uv, 291, cx + 0.1f, cy);
        set(uv, 13, cx, cy - 0.02f);
        set(uv, 14, cx, cy + 0.02f);
        return uv;
    }

    private static void set(float[] uv, int index, float u, float v) {
        // Pair index i occupies element 2i for u and 2i+1 for v.
        uv[index * 2] = u;
        uv[index * 2 + 1] = v;
    }
}
