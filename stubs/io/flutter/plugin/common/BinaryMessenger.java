// Stand-in for Flutter's Android embedding (io.flutter.*); test/host-only, not shipped.
package io.flutter.plugin.common;

import java.nio.ByteBuffer;

/**
 * Flutter's also offers two-argument send and task-queue handlers.
 */
public interface BinaryMessenger {
    /** Sends {@code message} on {@code channel}; {@code callback} (may be null) gets the reply. */
    void send(String channel, ByteBuffer message, BinaryReply callback);

    /** A null handler unregisters the channel. */
    void setMessageHandler(String channel, BinaryMessageHandler handler);

    interface BinaryReply {
        void reply(ByteBuffer reply);
    }

    interface BinaryMessageHandler {
        void onMessage(ByteBuffer message, BinaryReply reply);
    }
}
