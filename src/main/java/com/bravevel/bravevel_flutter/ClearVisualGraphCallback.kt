package com.bravevel.bravevel_flutter

import com.bravevel.effect.BravevelEffects
import java.util.concurrent.CountDownLatch
import java.util.concurrent.atomic.AtomicBoolean

/** Counts down [completed] when the effect call finishes; an error also clears [succeeded]. */
internal class ClearVisualGraphCallback(
    private val completed: CountDownLatch,
    private val succeeded: AtomicBoolean,
) : BravevelEffects.EffectCallback {
    override fun onSuccess() {
        completed.countDown()
    }

    /**
     * Clears succeeded before counting down, so a thread released by the latch sees the failure.
     */
    override fun onError(errorMessage: String?) {
        succeeded.set(false)
        completed.countDown()
    }
}
