// Stand-in for Flutter's Android embedding (io.flutter.*); test/host-only, not shipped.
package io.flutter.plugin.common;

/** A codec for a platform view's creation arguments. */
public interface MessageCodec<T> {
}
