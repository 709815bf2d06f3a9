// Stand-in for Flutter's Android embedding (io.flutter.*); test/host-only, not shipped.
package io.flutter.plugin.common;

import java.util.Map;

public final class MethodCall {
    public final String method;
    public final Object arguments;

    public MethodCall(String method, Object arguments) {
        if (method == null) throw new IllegalArgumentException("method is null");
        this.method = method;
        this.arguments = arguments;
    }

    /** Value for {@code key} when arguments is a Map; null when there are no arguments. */
    @SuppressWarnings("unchecked")
    public <T> T argument(String key) {
        if (arguments == null) return null;
        // A JSONObject argument throws here, unlike Flutter's MethodCall, which reads it with
        // opt(key).
        return (T) asMap().get(key);
    }

    private Map<?, ?> asMap() {
        if (!(arguments instanceof Map)) {
            throw new ClassCastException("arguments of '" + method + "' are not a Map: " + arguments.getClass().getName());
        }
        return (Map<?, ?>) arguments;
    }
}
