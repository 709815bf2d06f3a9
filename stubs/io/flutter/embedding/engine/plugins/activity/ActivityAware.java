// Stand-in for Flutter's Android embedding (io.flutter.*); test/host-only, not shipped.
package io.flutter.embedding.engine.plugins.activity;

/** A plugin that Flutter also attaches to the host activity, between attach and detach. */
public interface ActivityAware {
    void onAttachedToActivity(ActivityPluginBinding binding);

    void onDetachedFromActivityForConfigChanges();

    void onReattachedToActivityForConfigChanges(ActivityPluginBinding binding);

    void onDetachedFromActivity();
}
