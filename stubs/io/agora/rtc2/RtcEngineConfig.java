// Stand-in for the Agora RTC SDK (test/host use only, not shipped).
package io.agora.rtc2;

import android.content.Context;

/** Settings for RtcEngine.create; all three fields are required. */
public class RtcEngineConfig {
  public String mAppId;
  public Context mContext;
  public IRtcEngineEventHandler mEventHandler;
}
