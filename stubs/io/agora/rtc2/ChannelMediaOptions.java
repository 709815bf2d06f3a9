// Stand-in for the Agora RTC SDK (test/host use only, not shipped).
package io.agora.rtc2;

/** Per-join options; null fields mean "leave unchanged". */
public class ChannelMediaOptions {
  public Integer clientRoleType;
  public Integer channelProfile;
  public Boolean publishCameraTrack;
  public Boolean publishCustomVideoTrack;
  public Boolean publishCustomAudioTrack;
  public Boolean autoSubscribeVideo;
  public Boolean autoSubscribeAudio;
}
