// Stand-in for the Agora RTC SDK (test/host use only, not shipped).
package io.agora.base;

import java.nio.ByteBuffer;

/** I420 planes held in direct ByteBuffers; the release callback runs once the last reference is released. */
public final class JavaI420Buffer implements VideoFrame.I420Buffer {
  private final int width;
  private final int height;
  private final ByteBuffer dataY;
  private final ByteBuffer dataU;
  private final ByteBuffer dataV;
  private final int strideY;
  private final int strideU;
  private final int strideV;
  private final RefCount refs;

  private JavaI420Buffer(int width, int height, ByteBuffer dataY, int strideY, ByteBuffer dataU, int strideU,
      ByteBuffer dataV, int strideV, Runnable releaseCallback) {
    this.width = width;
    this.height = height;
    this.dataY = dataY;
    this.dataU = dataU;
    this.dataV = dataV;
    this.strideY = strideY;
    this.strideU = strideU;
    this.strideV = strideV;
    this.refs = new RefCount(releaseCallback);
  }

  public static JavaI420Buffer wrap(int width, int height, ByteBuffer dataY, int strideY, ByteBuffer dataU,
      int strideU, ByteBuffer dataV, int strideV, Runnable releaseCallback) {
    if (width <= 0 || height <= 0) throw new IllegalArgumentException("bad size " + width + "x" + height);
    int chromaWidth = (width + 1) / 2;
    int chromaHeight = (height + 1) / 2;
    return new JavaI420Buffer(width, height,
        plane("Y", dataY, strideY, width, height), strideY,
        plane("U", dataU, strideU, chromaWidth, chromaHeight), strideU,
        plane("V", dataV, strideV, chromaWidth, chromaHeight), strideV,
        releaseCallback);
  }

  /** Checks one plane and returns a view of it from its current position. */
  private static ByteBuffer plane(String name, ByteBuffer data, int stride, int rowBytes, int rows) {
    if (data == null) throw new IllegalArgumentException("plane " + name + " is null");
    if (!data.isDirect()) throw new IllegalArgumentException("plane " + name + " must be a direct buffer");
    if (stride < rowBytes) throw new IllegalArgumentException("plane " + name + " stride " + stride + " < " + rowBytes);
    long needed = (long) stride * (rows - 1) + rowBytes;
    if (data.remaining() < needed) {
      throw new IllegalArgumentException("plane " + name + " has " + data.remaining() + " bytes, needs " + needed);
    }
    return data.slice();
  }

  @Override public int getWidth() { return width; }
  @Override public int getHeight() { return height; }
  @Override public ByteBuffer getDataY() { return dataY.slice(); }
  @Override public ByteBuffer getDataU() { return dataU.slice(); }
  @Override public ByteBuffer getDataV() { return dataV.slice(); }
  @Override public int getStrideY() { return strideY; }
  @Override public int getStrideU() { return strideU; }
  @Override public int getStrideV() { return strideV; }
  @Override public void retain() { refs.retain(); }
  @Override public void release() { refs.release(); }
}
