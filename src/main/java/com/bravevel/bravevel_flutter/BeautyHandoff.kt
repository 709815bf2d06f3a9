package com.bravevel.bravevel_flutter

import android.os.Handler
import android.os.SystemClock
import io.flutter.plugin.common.MethodChannel
import java.lang.reflect.Field
import java.util.concurrent.Executor

/**
 * Holds back Flutter results while the SDK's built-in makeup handoff flag
 * (read by reflection) is set.
 */
object BeautyHandoff {

    /**
     * Resolved once. If the class or field is missing, this is null, so inFlight always reads
     * false and finish completes at once.
     */
    private val handoffField: Field? by lazy {
        try {
            val bravevelClass = Class.forName("com.bravevel.effect.internal.Bravevel")
            bravevelClass.getDeclaredField("sBuiltInMakeupHandoffInFlight").apply {
                isAccessible = true
            }
        } catch (_: Throwable) {
            null
        }
    }

    private val inFlight: Boolean
        get() {
            val field = handoffField ?: return false
            return try {
                field.getBoolean(null)
            } catch (_: Throwable) {
                false
            }
        }

    /**
     * Completes [result] with [value]. While the handoff is in flight, waits on [executor]
     * for up to two seconds and then posts the result to [main].
     */
    fun finish(
        executor: Executor,
        main: Handler,
        result: MethodChannel.Result,
        value: Any?,
    ) {
        if (!inFlight) {
            result.success(value)
            return
        }
        try {
            executor.execute {
                // Waits at most 2000 ms, checking every 20 ms. The result is still posted if the
                // flag is set at the deadline, or if the sleep is interrupted.
                val deadline = SystemClock.uptimeMillis() + 2000L
                while (inFlight && SystemClock.uptimeMillis() < deadline) {
                    try {
                        Thread.sleep(20)
                    } catch (_: InterruptedException) {
                        break
                    }
                }
                // The wait runs on the executor thread, so the completion is posted back to main.
                main.post {
                    try {
                        result.success(value)
                    } catch (_: Throwable) {
                    }
                }
            }
        } catch (_: Throwable) {
            // If the executor rejects the task, complete right away so the call is not left
            // unanswered.
            result.success(value)
        }
    }
}
