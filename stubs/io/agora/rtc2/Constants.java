// Stand-in for the Agora RTC SDK (test/host use only, not shipped).
package io.agora.rtc2;

/** Constants; engine calls return 0 or the negated ERR_* code. */
public class Constants {
  public static final int CLIENT_ROLE_BROADCASTER = 1;
  public static final int CHANNEL_PROFILE_LIVE_BROADCASTING = 1;

  /** An argument is null, out of range or malformed. */
  public static final int ERR_INVALID_ARGUMENT = 2;
  /** The call is not allowed in the current state (e.g. joining while already in a channel). */
  public static final int ERR_REFUSED = 5;
  /** The engine has been destroyed. */
  public static final int ERR_NOT_INITIALIZED = 7;

  public enum ExternalVideoSourceType { VIDEO_FRAME, ENCODED_VIDEO_FRAME }
}
