// Stand-in for the Agora RTC SDK (test/host use only, not shipped).
package io.agora.base;

import android.graphics.Matrix;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import io.agora.base.internal.video.EglBase;

/**
 * Owns a HandlerThread on which texture work runs (the real helper would make an EGL context current
 * there; the stand-in makes none).
 */
public final class TextureBufferHelper {
  private final HandlerThread thread;
  private final Looper looper;
  private final Handler handler;
  private boolean disposed;

  private TextureBufferHelper(String threadName) {
    thread = new HandlerThread(threadName);
    thread.start();
    looper = thread.getLooper();
    handler = new Handler(looper);
  }

  /** Returns null when there is no shared context to work in. */
  public static TextureBufferHelper create(String threadName, EglBase.Context sharedContext) {
    if (sharedContext == null) return null;
    return new TextureBufferHelper(threadName == null ? "TextureBufferHelper" : threadName);
  }

  public Handler getHandler() {
    return handler;
  }

  public VideoFrame.TextureBuffer wrapTextureBuffer(int width, int height, VideoFrame.TextureBuffer.Type type,
      int textureId, Matrix transform) {
    if (width <= 0 || height <= 0) throw new IllegalArgumentException("bad size " + width + "x" + height);
    if (type == null) throw new IllegalArgumentException("type is null");
    if (textureId <= 0) throw new IllegalArgumentException("bad texture id " + textureId);
    synchronized (this) {
      if (disposed) throw new IllegalStateException("TextureBufferHelper is disposed");
    }
    // This stub drops the type, texture id and transform, unlike the SDK's buffer, which returns
    // them through getType, getTextureId and getTransformMatrix.
    return new Texture(width, height);
  }

  /** Quits the helper thread after work already posted; later wrap calls fail. */
  public void dispose() {
    synchronized (this) {
      if (disposed) return;
      disposed = true;
    }
    thread.quitSafely();
    if (Looper.myLooper() != looper) {
      try {
        thread.join(5000);
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
      }
    }
  }

  private static final class Texture implements VideoFrame.TextureBuffer {
    private final int width;
    private final int height;
    private final RefCount refs = new RefCount(null);

    Texture(int width, int height) {
      this.width = width;
      this.height = height;
    }

    @Override public int getWidth() { return width; }
    @Override public int getHeight() { return height; }
    @Override public void release() { refs.release(); }
  }
}
