/*
 * Looks up three optional static BravevelSDK slot methods by reflection once, at class load, and
 * wraps them as a texture-frame handoff. shares reports the handoff usable only when all three
 * were found and the SDK returns true for the context. waitFor and complete then act on individual
 * slots.
 */
package com.example.bravevel_agora_bridge;

import android.opengl.GLES20;

import com.bravevel.effect.api.BravevelSDK;

import java.lang.reflect.Method;

final class SdkTextureFrames {
  private static final Method SHARE;
  private static final Method WAIT;
  private static final Method COMPLETE;

  static {
    Method share = null;
    Method wait = null;
    Method complete = null;
    try {
      share = BravevelSDK.class.getMethod("isAgoraShareContext", long.class);
      wait = BravevelSDK.class.getMethod("waitStreamFrame", int.class);
      complete = BravevelSDK.class.getMethod("completeStreamFrame", int.class);
    } catch (ReflectiveOperationException ignored) {
      // Missing methods leave the texture handoff unavailable.
    }
    SHARE = share;
    WAIT = wait;
    COMPLETE = complete;
  }

  static boolean shares(long graphicsContext) {
    // All three are required, so a caller that checks shares first never meets a partly present
    // protocol.
    if (SHARE == null || WAIT == null || COMPLETE == null) return false;
    try {
      return Boolean.TRUE.equals(SHARE.invoke(null, graphicsContext));
    } catch (ReflectiveOperationException | LinkageError ignored) {
      return false;
    }
  }

  /**
   * A missing method yields false, but invocation failures propagate to the caller, unlike in
   * shares.
   */
  static boolean waitFor(int slot) throws ReflectiveOperationException {
    return WAIT != null && Boolean.TRUE.equals(WAIT.invoke(null, slot));
  }

  static void complete(int slot) {
    try {
      if (COMPLETE == null) throw new IllegalStateException("Texture protocol unavailable");
      COMPLETE.invoke(null, slot);
    } catch (ReflectiveOperationException | LinkageError | IllegalStateException ignored) {
      // When completion cannot run, glFinish drains pending GL commands before the slot is
      // released directly.
      GLES20.glFinish();
      BravevelSDK.releaseStreamSlot(slot);
    }
  }
}
