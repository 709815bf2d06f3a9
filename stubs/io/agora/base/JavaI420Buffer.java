// Stand-in for the Agora RTC SDK (test/host use only, not shipped).
package io.agora.base;

import java.nio.ByteBuffer;

/** I420 planes held in direct ByteBuffers; the release callback runs once the buffer is released. */
public final class JavaI420Buffer implements VideoFrame.I420Buffer {
  private final int width;
  private final int height;
  private final RefCount refs;

  private JavaI420Buffer(int width, int height, Runnable releaseCallback) {
    this.width = width;
    this.height = height;
    this.refs = new RefCount(releaseCallback);
  }

  public static JavaI420Buffer wrap(int width, int height, ByteBuffer dataY, int strideY, ByteBuffer dataU,
      int strideU, ByteBuffer dataV, int strideV, Runnable releaseCallback) {
    if (width <= 0 || height <= 0) throw new IllegalArgumentException("bad size " + width + "x" + height);
    int chromaWidth = (width + 1) / 2;
    int chromaHeight = (height + 1) / 2;
    checkPlane("Y", dataY, strideY, width, height);
    checkPlane("U", dataU, strideU, chromaWidth, chromaHeight);
    checkPlane("V", dataV, strideV, chromaWidth, chromaHeight);
    // The planes are checked and then dropped in this stub, so the buffer carries only its size;
    // the SDK's buffer keeps them and returns them through getDataY, getDataU and getDataV.
    return new JavaI420Buffer(width, height, releaseCallback);
  }

  /** Checks that one plane holds its rows from its current position. */
  private static void checkPlane(String name, ByteBuffer data, int stride, int rowBytes, int rows) {
    if (data == null) throw new IllegalArgumentException("plane " + name + " is null");
    if (!data.isDirect()) throw new IllegalArgumentException("plane " + name + " must be a direct buffer");
    if (stride < rowBytes) throw new IllegalArgumentException("plane " + name + " stride " + stride + " < " + rowBytes);
    long needed = (long) stride * (rows - 1) + rowBytes;
    if (data.remaining() < needed) {
      throw new IllegalArgumentException("plane " + name + " has " + data.remaining() + " bytes, needs " + needed);
    }
  }

  @Override public int getWidth() { return width; }
  @Override public int getHeight() { return height; }
  @Override public void release() { refs.release(); }
}
