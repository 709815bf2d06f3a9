// Stand-in for Flutter's Android embedding (io.flutter.*); test/host-only, not shipped.
package io.flutter.plugin.platform;

import java.util.HashMap;
import java.util.Map;

/** Engine side: keeps factories by view type for the host to look up. */
public final class PlatformViewRegistryImpl implements PlatformViewRegistry {
    private final Map<String, PlatformViewFactory> factories = new HashMap<>();

    @Override
    public synchronized boolean registerViewFactory(String viewTypeId, PlatformViewFactory factory) {
        if (viewTypeId == null || factory == null) throw new IllegalArgumentException("viewTypeId and factory are required");
        if (factories.containsKey(viewTypeId)) return false;
        factories.put(viewTypeId, factory);
        return true;
    }

    /** The factory registered for {@code viewTypeId}, or null. */
    public synchronized PlatformViewFactory getFactory(String viewTypeId) {
        return factories.get(viewTypeId);
    }
}
