// Stand-in for Flutter's Android embedding (io.flutter.*); test/host-only, not shipped.
package io.flutter.plugin.platform;

public interface PlatformViewRegistry {
    /** Returns false if a factory is already registered for {@code viewTypeId}. */
    boolean registerViewFactory(String viewTypeId, PlatformViewFactory factory);
}
