// Stand-in for the Agora RTC SDK (test/host use only, not shipped).
package io.agora.base;

/** A buffer's one reference: the first release runs the callback, a later one throws. */
final class RefCount {
  private final Runnable onZero;
  private boolean released;

  RefCount(Runnable onZero) {
    this.onZero = onZero;
  }

  /**
   * This stub offers no retain(), unlike the SDK.
   */
  void release() {
    synchronized (this) {
      if (released) throw new IllegalStateException("release() called after the buffer was released");
      released = true;
    }
    if (onZero != null) onZero.run();
  }
}
