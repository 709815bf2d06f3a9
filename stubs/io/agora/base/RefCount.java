// Stand-in for the Agora RTC SDK (test/host use only, not shipped).
package io.agora.base;

/** Reference count starting at 1; runs its callback exactly once when the count reaches 0. */
final class RefCount {
  private final Runnable onZero;
  private int count = 1;

  RefCount(Runnable onZero) {
    this.onZero = onZero;
  }

  void retain() {
    synchronized (this) {
      if (count <= 0) throw new IllegalStateException("retain() after the buffer was released");
      count++;
    }
  }

  void release() {
    synchronized (this) {
      if (count <= 0) throw new IllegalStateException("release() called more often than retain()");
      if (--count > 0) return;
    }
    if (onZero != null) onZero.run();
  }
}
