// Stand-in for Flutter's Android embedding (io.flutter.*); test/host-only, not shipped.
package io.flutter.plugin.platform;

import android.content.Context;
import io.flutter.plugin.common.MessageCodec;

/**
 * Drops the codec, unlike Flutter's, which getCreateArgsCodec() returns.
 */
public abstract class PlatformViewFactory {
    /** The codec decodes the creation params that Dart sends. */
    public PlatformViewFactory(MessageCodec<Object> createArgsCodec) {
    }

    /** {@code args} are the creation params, already decoded. */
    public abstract PlatformView create(Context context, int viewId, Object args);
}
