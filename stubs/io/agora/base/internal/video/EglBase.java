// Stand-in for the Agora RTC SDK (test/host use only, not shipped).
package io.agora.base.internal.video;

/** An EGL holder exposing the native handle of its context (0 when there is none). */
public interface EglBase {
  interface Context {
    long getNativeEglContext();
  }

  Context getEglBaseContext();
}
