// Stand-in for the Agora RTC SDK (test/host use only, not shipped).
package io.agora.rtc2;

import android.content.Context;
import android.util.Log;

import io.agora.base.VideoFrame;
import io.agora.rtc2.video.VideoEncoderConfiguration;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.atomic.AtomicLong;

/**
 * A local, server-less engine: one at a time, it keeps its settings, tracks channel membership and
 * counts the external frames it accepts. Events go to the configured handler on the engine's own
 * callback thread. int results are 0 on success or a negated {@link Constants} ERR_* code.
 */
public abstract class RtcEngine {
  private static final Object LOCK = new Object();
  private static final AtomicLong HANDLES = new AtomicLong(0x5A0000L);
  private static Engine current;

  RtcEngine() {}

  /**
   * Throws IllegalArgumentException when the config lacks an app id, context or handler; returns null
   * while another engine is alive (destroy it first).
   */
  public static RtcEngine create(RtcEngineConfig config) {
    if (config == null) throw new IllegalArgumentException("config is null");
    if (config.mAppId == null || config.mAppId.trim().isEmpty()) throw new IllegalArgumentException("mAppId is blank");
    if (config.mContext == null) throw new IllegalArgumentException("mContext is null");
    if (config.mEventHandler == null) throw new IllegalArgumentException("mEventHandler is null");
    synchronized (LOCK) {
      if (current != null) return null;
      current = new Engine(config);
      return current;
    }
  }

  /** Destroys the current engine, if any; calls on it then fail and no further events are posted. */
  public static void destroy() {
    Engine engine;
    synchronized (LOCK) {
      engine = current;
      current = null;
    }
    if (engine != null) engine.shutDown();
  }

  public abstract int enableVideo();

  public abstract int setParameters(String parameters);

  public abstract int setLocalVideoMirrorMode(int mode);

  public abstract int setVideoEncoderConfiguration(VideoEncoderConfiguration config);

  /** Stable, non-zero while the engine lives; 0 after destroy. */
  public abstract long getNativeHandle();

  public abstract int setExternalVideoSource(boolean enabled, boolean useTexture,
      Constants.ExternalVideoSourceType sourceType);

  public abstract int setClientRole(int role);

  /** uid 0 lets the engine assign one; the assigned uid is reported in onJoinChannelSuccess. */
  public abstract int joinChannel(String token, String channelId, int uid, ChannelMediaOptions options);

  public abstract int leaveChannel();

  /** Accepts (true) only once joined with a raw-frame external source enabled; the caller keeps ownership. */
  public abstract boolean pushExternalVideoFrame(VideoFrame frame);

  /** Milliseconds on the monotonic clock (the clock System.nanoTime reads). */
  public abstract long getCurrentMonotonicTimeInMs();

  /** Test-only: frames accepted by pushExternalVideoFrame. */
  public abstract int getPushedFrameCount();

  /** Test-only: buffer width of the last accepted frame (0 if none). */
  public abstract int getLastPushedWidth();

  /** Test-only: buffer height of the last accepted frame (0 if none). */
  public abstract int getLastPushedHeight();

  /** Test-only: timestamp of the last accepted frame (0 if none). */
  public abstract long getLastPushedTimestampNs();

  private static final class Engine extends RtcEngine {
    private static final String TAG = "RtcEngineStandIn";
    private static final int ROLE_AUDIENCE = 2;
    private static final int MAX_CHANNEL_LENGTH = 64;

    private final Context context;
    private final IRtcEngineEventHandler handler;
    private final String appId;
    /**
     * This stub draws handles from a counter, not from native engine memory, so native code can
     * make nothing of them; the SDK returns its native handle.
     */
    private final long nativeHandle = HANDLES.incrementAndGet();
    private final ExecutorService callbacks;

    private boolean destroyed;
    private boolean videoEnabled;
    private final Map<String, Object> parameters = new HashMap<>();
    private int mirrorMode;
    private VideoEncoderConfiguration encoderConfig;
    private int clientRole = ROLE_AUDIENCE;
    private boolean externalSource;
    private boolean externalUseTexture;
    private Constants.ExternalVideoSourceType externalType;

    private String channel;
    private int uid;
    private boolean joined;
    private long session;

    private int pushedCount;
    private int lastWidth;
    private int lastHeight;
    private long lastTimestampNs;

    Engine(RtcEngineConfig config) {
      appId = config.mAppId;
      context = config.mContext;
      handler = config.mEventHandler;
      callbacks = Executors.newSingleThreadExecutor(r -> new Thread(r, "agora-rtc-callbacks"));
    }

    synchronized void shutDown() {
      destroyed = true;
      channel = null;
      joined = false;
      session++;
      callbacks.shutdown(); // events already posted are still delivered
    }

    private void post(Runnable event) {
      callbacks.execute(() -> {
        try {
          event.run();
        } catch (RuntimeException e) {
          Log.e(TAG, "event handler threw", e);
        }
      });
    }

    @Override public synchronized int enableVideo() {
      if (destroyed) return -Constants.ERR_NOT_INITIALIZED;
      // Only a flag is set in this stub; the SDK starts its video module.
      videoEnabled = true;
      return 0;
    }

    /** Takes a JSON object and merges its keys into the engine's parameters. */
    @Override public synchronized int setParameters(String json) {
      if (destroyed) return -Constants.ERR_NOT_INITIALIZED;
      if (json == null || json.trim().isEmpty()) return -Constants.ERR_INVALID_ARGUMENT;
      try {
        JSONObject object = new JSONObject(json);
        Map<String, Object> parsed = new HashMap<>();
        for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
          String key = keys.next();
          parsed.put(key, object.get(key));
        }
        // Stored only: nothing in this stub reads the parameters back, while the SDK applies them.
        parameters.putAll(parsed);
        return 0;
      } catch (JSONException e) {
        return -Constants.ERR_INVALID_ARGUMENT;
      }
    }

    /** 0 = auto, 1 = mirrored, 2 = not mirrored. */
    @Override public synchronized int setLocalVideoMirrorMode(int mode) {
      if (destroyed) return -Constants.ERR_NOT_INITIALIZED;
      if (mode < 0 || mode > 2) return -Constants.ERR_INVALID_ARGUMENT;
      mirrorMode = mode;
      return 0;
    }

    @Override public synchronized int setVideoEncoderConfiguration(VideoEncoderConfiguration config) {
      if (destroyed) return -Constants.ERR_NOT_INITIALIZED;
      if (config == null || config.dimensions == null || config.dimensions.width <= 0
          || config.dimensions.height <= 0 || config.frameRate == null || config.orientationMode == null
          || config.bitrate < 0 || config.minBitrate < 0 || config.minBitrate > config.bitrate) {
        return -Constants.ERR_INVALID_ARGUMENT;
      }
      // This stub keeps the configuration but never encodes with it.
      encoderConfig = config;
      return 0;
    }

    @Override public synchronized long getNativeHandle() {
      return destroyed ? 0 : nativeHandle;
    }

    @Override public synchronized int setExternalVideoSource(boolean enabled, boolean useTexture,
        Constants.ExternalVideoSourceType sourceType) {
      if (destroyed) return -Constants.ERR_NOT_INITIALIZED;
      if (enabled && sourceType == null) return -Constants.ERR_INVALID_ARGUMENT;
      externalSource = enabled;
      externalUseTexture = enabled && useTexture;
      externalType = enabled ? sourceType : null;
      return 0;
    }

    @Override public synchronized int setClientRole(int role) {
      if (destroyed) return -Constants.ERR_NOT_INITIALIZED;
      if (role != Constants.CLIENT_ROLE_BROADCASTER && role != ROLE_AUDIENCE) return -Constants.ERR_INVALID_ARGUMENT;
      clientRole = role;
      return 0;
    }

    @Override public synchronized int joinChannel(String token, String channelId, int uid,
        ChannelMediaOptions options) {
      if (destroyed) return -Constants.ERR_NOT_INITIALIZED;
      if (!validChannel(channelId) || options == null) return -Constants.ERR_INVALID_ARGUMENT;
      Integer role = options.clientRoleType;
      if (role != null && role != Constants.CLIENT_ROLE_BROADCASTER && role != ROLE_AUDIENCE) {
        return -Constants.ERR_INVALID_ARGUMENT;
      }
      if (options.channelProfile != null && options.channelProfile < 0) return -Constants.ERR_INVALID_ARGUMENT;
      if (channel != null) return -Constants.ERR_REFUSED;
      if (role != null) clientRole = role;
      // This stub ignores the token and reaches no server, so any valid call succeeds; the SDK
      // uses the token to authenticate with its servers.
      int assigned = uid != 0 ? uid : ThreadLocalRandom.current().nextInt(1, Integer.MAX_VALUE);
      channel = channelId;
      this.uid = assigned;
      joined = false;
      long mine = ++session;
      long start = System.nanoTime();
      post(() -> {
        synchronized (this) {
          if (session != mine) return; // left or destroyed before the join completed
          joined = true;
        }
        // Here elapsed measures only the wait on the callback thread, not a network join.
        handler.onJoinChannelSuccess(channelId, assigned, (int) ((System.nanoTime() - start) / 1_000_000));
      });
      return 0;
    }

    /** Non-blank, at most 64 chars, printable ASCII without quotes, slashes or backslashes. */
    private static boolean validChannel(String id) {
      if (id == null || id.trim().isEmpty() || id.length() > MAX_CHANNEL_LENGTH) return false;
      for (int i = 0; i < id.length(); i++) {
        char c = id.charAt(i);
        if (c < 0x20 || c > 0x7E || c == '"' || c == '\'' || c == '\\' || c == '/' || c == '`') return false;
      }
      return true;
    }

    @Override public synchronized int leaveChannel() {
      if (destroyed) return -Constants.ERR_NOT_INITIALIZED;
      if (channel == null) return 0;
      channel = null;
      joined = false;
      session++;
      IRtcEngineEventHandler.RtcStats stats = new IRtcEngineEventHandler.RtcStats();
      // onLeaveChannel gets an empty RtcStats here, while the SDK fills it with session
      // statistics.
      post(() -> handler.onLeaveChannel(stats));
      return 0;
    }

    @Override public synchronized boolean pushExternalVideoFrame(VideoFrame frame) {
      if (destroyed || !joined || !externalSource
          || externalType != Constants.ExternalVideoSourceType.VIDEO_FRAME || frame == null) {
        return false;
      }
      VideoFrame.Buffer buffer = frame.getBuffer();
      if (buffer == null || buffer.getWidth() <= 0 || buffer.getHeight() <= 0) return false;
      // This stub only counts and notes accepted frames; the SDK encodes them and sends them into
      // the channel.
      pushedCount++;
      lastWidth = buffer.getWidth();
      lastHeight = buffer.getHeight();
      lastTimestampNs = frame.getTimestampNs();
      return true;
    }

    @Override public long getCurrentMonotonicTimeInMs() {
      return System.nanoTime() / 1_000_000;
    }

    @Override public synchronized int getPushedFrameCount() { return pushedCount; }
    @Override public synchronized int getLastPushedWidth() { return lastWidth; }
    @Override public synchronized int getLastPushedHeight() { return lastHeight; }
    @Override public synchronized long getLastPushedTimestampNs() { return lastTimestampNs; }
  }
}
