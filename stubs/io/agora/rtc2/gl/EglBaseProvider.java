// Stand-in for the Agora RTC SDK (test/host use only, not shipped).
package io.agora.rtc2.gl;

import android.opengl.EGL14;
import android.opengl.EGLContext;

import io.agora.base.internal.video.EglBase;

/**
 * Process-wide root EGL. The stand-in creates no EGL context; its root adopts the first EGL14 context
 * found current on a calling thread and reports 0 until then (or when EGL is unavailable).
 */
public final class EglBaseProvider {
  private static final EglBaseProvider INSTANCE = new EglBaseProvider();

  private final EglBase root = new EglBase() {
    private final EglBase.Context context = new EglBase.Context() {
      private long handle;

      @Override public synchronized long getNativeEglContext() {
        if (handle == 0) handle = currentEglContext();
        return handle;
      }
    };

    @Override public EglBase.Context getEglBaseContext() {
      return context;
    }
  };

  private EglBaseProvider() {}

  public static EglBaseProvider instance() {
    return INSTANCE;
  }

  public EglBase getRootEglBase() {
    return root;
  }

  private static long currentEglContext() {
    try {
      EGLContext current = EGL14.eglGetCurrentContext();
      if (current == null || current.equals(EGL14.EGL_NO_CONTEXT)) return 0;
      return current.getNativeHandle();
    } catch (Throwable noEgl) {
      return 0;
    }
  }
}
