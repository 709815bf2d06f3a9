/*
 * Tracks verification generations with a counter, the current generation and an accepting flag,
 * all under the object's lock. A verification calls beginVerification, then acceptCallbacks or
 * rejectCallbacks with the generation it got, and callback paths ask accepts or isCurrent.
 */
package com.bravevel.effect.internal;

/**
 * Decides which licence callbacks may still write status. Each verification gets a new
 * generation; only the current one is delivered, and native status only while it is accepted.
 * Generations start at 1, so 0 never matches.
 */
final class BravevelLicenseCallbackGate {
    private long lastGeneration = 0L;
    private long current = 0L;
    private boolean accepting = false;

    /**
     * The new generation is current but not yet accepted, so local notices are delivered and
     * native ones are not.
     */
    synchronized long beginVerification() {
        // Pre-increment: after invalidate with lastGeneration 3, the next generation is 4, so
        // callbacks holding 3 stay stale.
        current = ++lastGeneration;
        accepting = false;
        return current;
    }

    synchronized void acceptCallbacks(long generation) {
        if (generation == current) {
            accepting = true;
        }
    }

    /**
     * The generation stays current, so the failure notice that follows is still delivered.
     */
    synchronized void rejectCallbacks(long generation) {
        if (generation == current) {
            accepting = false;
        }
    }

    /**
     * No earlier generation is current afterwards; later ones keep counting past them.
     */
    synchronized void invalidate() {
        current = 0L;
        accepting = false;
    }

    synchronized boolean accepts(long generation) {
        return generation != 0L && generation == current && accepting;
    }

    synchronized boolean isCurrent(long generation) {
        return generation != 0L && generation == current;
    }
}
