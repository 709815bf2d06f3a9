// Stand-in for the Agora RTC SDK (test/host use only, not shipped).
package io.agora.rtc2.video;

/** Encoder settings. */
public class VideoEncoderConfiguration {
  /**
   * Each enum here holds one constant; the SDK's hold many more, such as other frame rates and
   * orientation modes.
   */
  public enum FRAME_RATE { FRAME_RATE_FPS_24 }

  public enum ORIENTATION_MODE { ORIENTATION_MODE_ADAPTIVE }

  public enum DEGRADATION_PREFERENCE { MAINTAIN_FRAMERATE }

  public enum MIRROR_MODE_TYPE { MIRROR_MODE_DISABLED }

  public enum COMPRESSION_PREFERENCE { PREFER_LOW_LATENCY }

  public static class VideoDimensions {
    public int width;
    public int height;

    public VideoDimensions(int width, int height) {
      this.width = width;
      this.height = height;
    }
  }

  public static class AdvanceOptions {
    public COMPRESSION_PREFERENCE compressionPreference;
  }

  public VideoDimensions dimensions;
  public FRAME_RATE frameRate;
  public int bitrate;
  public ORIENTATION_MODE orientationMode;
  public int minBitrate;
  public DEGRADATION_PREFERENCE degradationPrefer;
  public MIRROR_MODE_TYPE mirrorMode;
  public AdvanceOptions advanceOptions;

  public VideoEncoderConfiguration(VideoDimensions dimensions, FRAME_RATE frameRate, int bitrate,
      ORIENTATION_MODE orientationMode) {
    this.dimensions = dimensions;
    this.frameRate = frameRate;
    this.bitrate = bitrate;
    this.orientationMode = orientationMode;
  }
}
