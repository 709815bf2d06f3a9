// Stand-in for the Agora RTC SDK (test/host use only, not shipped).
package io.agora.base;

import android.graphics.Matrix;

import java.nio.ByteBuffer;

/** A frame: a ref-counted buffer plus rotation and capture time. Releasing the frame releases its buffer. */
public class VideoFrame {
  public interface Buffer {
    int getWidth();

    int getHeight();

    void retain();

    void release();
  }

  public interface I420Buffer extends Buffer {
    ByteBuffer getDataY();

    ByteBuffer getDataU();

    ByteBuffer getDataV();

    int getStrideY();

    int getStrideU();

    int getStrideV();
  }

  public interface TextureBuffer extends Buffer {
    enum Type { OES, RGB }

    Type getType();

    int getTextureId();

    Matrix getTransformMatrix();
  }

  private final Buffer buffer;
  private final int rotation;
  private final long timestampNs;

  public VideoFrame(Buffer buffer, int rotation, long timestampNs) {
    if (buffer == null) throw new IllegalArgumentException("buffer is null");
    if (rotation % 90 != 0) throw new IllegalArgumentException("rotation must be a multiple of 90: " + rotation);
    this.buffer = buffer;
    this.rotation = rotation;
    this.timestampNs = timestampNs;
  }

  public Buffer getBuffer() {
    return buffer;
  }

  public int getRotation() {
    return rotation;
  }

  public long getTimestampNs() {
    return timestampNs;
  }

  public void release() {
    buffer.release();
  }
}
