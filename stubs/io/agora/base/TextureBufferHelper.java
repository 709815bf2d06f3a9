// Stand-in for the Agora RTC SDK (test/host use only, not shipped).
package io.agora.base;

import android.graphics.Matrix;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import io.agora.base.internal.video.EglBase;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

/**
 * Owns a HandlerThread on which texture work runs (the real helper would make an EGL context current
 * there; the stand-in makes none). Wrapped texture buffers count as in use until fully released.
 */
public final class TextureBufferHelper {
  private final HandlerThread thread;
  private final Looper looper;
  private final Handler handler;
  private int buffersInUse;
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

  /** Runs {@code callable} on the helper thread, waits, and returns its result or rethrows its failure. */
  public <V> V invoke(Callable<V> callable) {
    if (callable == null) throw new IllegalArgumentException("callable is null");
    FutureTask<V> task = new FutureTask<>(callable);
    synchronized (this) {
      if (disposed) throw new IllegalStateException("TextureBufferHelper is disposed");
      if (Looper.myLooper() != looper && !handler.post(task)) {
        throw new IllegalStateException("TextureBufferHelper thread has quit");
      }
    }
    if (Looper.myLooper() == looper) task.run();
    boolean interrupted = false;
    try {
      while (true) {
        try {
          return task.get();
        } catch (InterruptedException e) {
          interrupted = true;
        }
      }
    } catch (ExecutionException e) {
      Throwable cause = e.getCause();
      if (cause instanceof RuntimeException) throw (RuntimeException) cause;
      if (cause instanceof Error) throw (Error) cause;
      throw new RuntimeException(cause);
    } finally {
      if (interrupted) Thread.currentThread().interrupt();
    }
  }

  public VideoFrame.TextureBuffer wrapTextureBuffer(int width, int height, VideoFrame.TextureBuffer.Type type,
      int textureId, Matrix transform) {
    if (width <= 0 || height <= 0) throw new IllegalArgumentException("bad size " + width + "x" + height);
    if (type == null) throw new IllegalArgumentException("type is null");
    if (textureId <= 0) throw new IllegalArgumentException("bad texture id " + textureId);
    synchronized (this) {
      if (disposed) throw new IllegalStateException("TextureBufferHelper is disposed");
      buffersInUse++;
    }
    return new Texture(width, height, type, textureId, transform == null ? new Matrix() : new Matrix(transform));
  }

  /** Quits the helper thread after work already posted; later invoke and wrap calls fail. */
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

  /** Test-only: wrapped texture buffers not yet fully released. */
  public synchronized int getBuffersInUse() {
    return buffersInUse;
  }

  private synchronized void returnBuffer() {
    buffersInUse--;
  }

  private final class Texture implements VideoFrame.TextureBuffer {
    private final int width;
    private final int height;
    private final Type type;
    private final int textureId;
    private final Matrix transform;
    private final RefCount refs = new RefCount(TextureBufferHelper.this::returnBuffer);

    Texture(int width, int height, Type type, int textureId, Matrix transform) {
      this.width = width;
      this.height = height;
      this.type = type;
      this.textureId = textureId;
      this.transform = transform;
    }

    @Override public int getWidth() { return width; }
    @Override public int getHeight() { return height; }
    @Override public Type getType() { return type; }
    @Override public int getTextureId() { return textureId; }
    @Override public Matrix getTransformMatrix() { return new Matrix(transform); }
    @Override public void retain() { refs.retain(); }
    @Override public void release() { refs.release(); }
  }
}
