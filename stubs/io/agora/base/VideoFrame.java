// Stand-in for the Agora RTC SDK (test/host use only, not shipped).
package io.agora.base;

/** A frame: a buffer plus rotation and capture time. Releasing the frame releases its buffer. */
public class VideoFrame {
  public interface Buffer {
    int getWidth();

    int getHeight();

    void release();
  }

  public interface I420Buffer extends Buffer {
  }

  public interface TextureBuffer extends Buffer {
    enum Type { OES, RGB }
  }

  private final Buffer buffer;
  private final long timestampNs;

  public VideoFrame(Buffer buffer, int rotation, long timestampNs) {
    if (buffer == null) throw new IllegalArgumentException("buffer is null");
    if (rotation % 90 != 0) throw new IllegalArgumentException("rotation must be a multiple of 90: " + rotation);
    // Rotation is checked but dropped here, unlike the SDK's frame, which returns it from
    // getRotation.
    this.buffer = buffer;
    this.timestampNs = timestampNs;
  }

  public Buffer getBuffer() {
    return buffer;
  }

  public long getTimestampNs() {
    return timestampNs;
  }

  public void release() {
    buffer.release();
  }
}
