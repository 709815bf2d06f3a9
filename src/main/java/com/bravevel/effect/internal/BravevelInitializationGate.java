/*
 * Guards a setup action with a flag under the object's lock: runOnce sets it only after the action
 * returns normally, and reset clears it so the next call runs the setup again.
 */
package com.bravevel.effect.internal;

/**
 * Runs the SDK setup once. A setup that throws does not count as done, so a later Init retries
 * it; concurrent callers wait for the one running.
 */
final class BravevelInitializationGate {
    private boolean done;

    synchronized void runOnce(Runnable action) {
        if (done) {
            return;
        }
        action.run();
        done = true;
    }

    synchronized void reset() {
        done = false;
    }
}
