/*
 * Checks whether a named pipeline slot has emptied and answers one Flutter result when it has,
 * when the deadline passes, or when a check throws. Until one of those happens, each run reposts
 * itself on the plugin's main handler about every 16 ms. The deadline is compared against
 * SystemClock.uptimeMillis.
 */
package com.bravevel.bravevel_flutter

import android.os.SystemClock
import com.bravevel.effect.BravevelEffects
import com.bravevel.effect.BravevelEffectsEngine
import io.flutter.plugin.common.MethodChannel

/** Polls until the package slot named by [slot] is cleared or [deadline] passes. */
internal class PackageSlotPoll(
    private val slot: String,
    private val plugin: BravevelFlutterPlugin,
    private val result: MethodChannel.Result,
    private val booleanResult: Boolean,
    private val deadline: Long,
) : Runnable {
    override fun run() {
        try {
            val state = BravevelEffects.getCurrentPipelineState()
            // Effect-like slots also wait for the face sticker to go. Any unknown slot name falls
            // back to whether the engine reports any active effect.
            val cleared =
                when (slot) {
                    "filter" -> state.activeFilterPath.isNullOrBlank()
                    "effect", "beauty_effect", "game" ->
                        state.activeEffectPath.isNullOrBlank() &&
                            !plugin.faceStickerActive()
                    "background" -> state.activeBackgroundPackagePath.isNullOrBlank()
                    else -> !BravevelEffectsEngine.hasActiveEffect()
                }
            if (cleared) {
                // booleanResult picks the reply shape: true here and false on timeout, or null
                // here and a CLEAR_TIMEOUT error on timeout.
                result.success(if (booleanResult) true else null)
                return
            }
            if (SystemClock.uptimeMillis() >= deadline) {
                if (booleanResult) {
                    result.success(false)
                } else {
                    result.error("CLEAR_TIMEOUT", "Package slot did not clear in time", slot)
                }
                return
            }
            plugin.mainHandler.postDelayed(this, 16L)
        } catch (e: Throwable) {
            // A throw ends polling without reposting, and the slot name is passed as the error
            // details.
            result.error("CLEAR_ERROR", e.message, slot)
        }
    }
}
