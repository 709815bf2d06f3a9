// Stand-in for the Agora RTC SDK (test/host use only, not shipped).
package io.agora.rtc2;

/** Engine events, delivered on the engine's callback thread. Override what you need. */
public abstract class IRtcEngineEventHandler {
  public static class RtcStats {}

  public void onJoinChannelSuccess(String channel, int uid, int elapsed) {}

  public void onError(int err) {}

  /**
   * The SDK's handler offers more callbacks.
   */
  public void onLeaveChannel(RtcStats stats) {}
}
