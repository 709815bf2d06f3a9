/*
 * Receives asynchronously loaded filters, with an error set when loading fails.
 */
package com.bravevel.effect;

import java.util.List;

public interface FilterLoadCallback {
    void onResult(List<BravevelFilterInfo> filters, Throwable error);
}
